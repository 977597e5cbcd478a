package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: application error codes a back-office call answers with (the answer header's status code); they start at 1001 so they never meet the HTTP-like statuses (200 = ok).
 */
public class LkSNErrorCode {
    public static final LookupItem RemoteObjectNotFound = new LookupItem(1001, "Object not found");
    public static final LookupItem MediaNotInMemory = new LookupItem(1002, "Media not found");
    public static final LookupItem VoucherNotInMemory = new LookupItem(1003, "Voucher not found");
    public static final LookupItem ResourceSoldOut = new LookupItem(1004, "Resource sold out");
    public static final LookupItem TimestampError = new LookupItem(1005, "Workstation clock out of step with the server");
}
