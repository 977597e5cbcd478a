package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: reason of a transaction. Reasons are grouped by the transaction they belong to;
 * a reason's code is group * 100 + its number (group 1: media reissue, group 2: sale void).
 */
public class LkSNTransactionReason {
    public static final LookupItem DamagedReissue = new LookupItem(101, "Damaged media");
    public static final LookupItem LostReissue = new LookupItem(102, "Lost media");
    public static final LookupItem StolenReissue = new LookupItem(103, "Stolen media");
    public static final LookupItem FinalDeliveryReissue = new LookupItem(104, "Final delivery");
    public static final LookupItem SaleVoid_FullRefund = new LookupItem(201, "Full refund");
    public static final LookupItem SaleVoid_UnusedOnly = new LookupItem(202, "Unused items only");
    public static final LookupItem SaleVoid_PartialRefund = new LookupItem(203, "Partial refund");

    /** The codes of the reasons of one group, in table order. */
    public static int[] getGroup(int group) {
        return LookupItem.getItems(LkSNTransactionReason.class).stream()
                .mapToInt(LookupItem::getCode)
                .filter(code -> code / 100 == group)
                .toArray();
    }
}
