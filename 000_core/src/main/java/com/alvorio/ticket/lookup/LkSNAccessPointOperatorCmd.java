package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: command an operator gives with a media validation at an access point.
 */
public class LkSNAccessPointOperatorCmd {
    public static final LookupItem UseTicket = new LookupItem(1, "Use ticket");
    public static final LookupItem Override = new LookupItem(2, "Override");
}
