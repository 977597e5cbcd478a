package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: result of a media validation at an access point. Codes below 100 let the holder
 * through, codes from 200 up deny the passage; 999 is a system error (no answer).
 */
public class LkSNValidateResult {
    public static final LookupItem Good = new LookupItem(1, "Good");
    public static final LookupItem Denied = new LookupItem(200, "Denied");
    public static final LookupItem MediaNotFound = new LookupItem(201, "Media not found");
    public static final LookupItem SystemError = new LookupItem(999, "System error");

    private static final int FIRST_DENIED = 100;

    /** True when the result lets the holder through. */
    public static boolean isGood(LookupItem result) {
        return result != null && result.getCode() > 0 && result.getCode() < FIRST_DENIED;
    }
}
