package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: status of a ticket or media. Codes are ranged: below 50 good, 50 to 99 blocked
 * (the media can be reissued), above 100 void.
 */
public class LkSNTicketStatus {
    public static final LookupItem Active = new LookupItem(1, "Active");
    public static final LookupItem Inactive = new LookupItem(2, "Inactive");
    public static final LookupItem Blocked = new LookupItem(50, "Blocked");
    public static final LookupItem BlockedDamaged = new LookupItem(51, "Blocked: damaged");
    public static final LookupItem BlockedLost = new LookupItem(52, "Blocked: lost");
    public static final LookupItem BlockedStolen = new LookupItem(53, "Blocked: stolen");
    public static final LookupItem BlockedFinalDelivery = new LookupItem(54, "Blocked: final delivery");
    public static final LookupItem Voided = new LookupItem(101, "Voided");
    public static final LookupItem SystemVoid = new LookupItem(102, "System void");
    public static final LookupItem Recycled = new LookupItem(103, "Recycled");

    private static final int FIRST_BLOCKED = 50;
    private static final int LAST_BLOCKED = 99;
    private static final int LAST_NOT_VOID = 100;

    /** True for a good (usable) status. */
    public static boolean isGood(LookupItem status) {
        return status != null && status.getCode() < FIRST_BLOCKED;
    }

    /** True for a blocked status (blocked, damaged, lost, stolen, final delivery). */
    public static boolean isMediaBlocked(LookupItem status) {
        return status != null && status.getCode() >= FIRST_BLOCKED && status.getCode() <= LAST_BLOCKED;
    }

    /** True for a void status. */
    public static boolean isBad(LookupItem status) {
        return status != null && status.getCode() > LAST_NOT_VOID;
    }
}
