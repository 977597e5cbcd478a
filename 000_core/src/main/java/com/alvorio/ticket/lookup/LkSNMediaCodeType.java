package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a media code.
 */
public class LkSNMediaCodeType {
    public static final LookupItem Default = new LookupItem(1, "Barcode");
    public static final LookupItem RFID = new LookupItem(2, "RFID");
}
