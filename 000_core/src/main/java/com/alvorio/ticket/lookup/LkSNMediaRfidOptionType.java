package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: whether a printer reads the RFID code of a media while printing it.
 */
public class LkSNMediaRfidOptionType {
    public static final LookupItem ReadRfidWhenSupported = new LookupItem(1, "Read RFID when supported");
}
