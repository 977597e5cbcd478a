package com.alvorio.ticket.lookup;

/**
 * Lookup table: right to redeem products (virtual access point, included products). Levels are
 * ordered: All (online and offline) includes Online.
 */
public class LkSNRightProductRedemption {
    public static final SNRightLookupItem Online = new SNRightLookupItem(1, "Online only");
    public static final SNRightLookupItem All = new SNRightLookupItem(2, "Online and offline");
}
