package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: time zone of a performance; the description is the zone id (JvDateUtils.dateTimeToGMT).
 */
public class LkSNTimeZone {
    public static final LookupItem UTC = new LookupItem(1, "UTC");
    public static final LookupItem EuropeLondon = new LookupItem(2, "Europe/London");
    public static final LookupItem EuropeRome = new LookupItem(3, "Europe/Rome");
    public static final LookupItem AmericaNewYork = new LookupItem(4, "America/New_York");
}
