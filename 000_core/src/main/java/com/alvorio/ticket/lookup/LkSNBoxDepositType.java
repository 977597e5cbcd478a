package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a cash box movement (deposit) of a workstation box.
 */
public class LkSNBoxDepositType {
    public static final LookupItem InitialFund = new LookupItem(1, "Initial fund");
    public static final LookupItem CashAdd = new LookupItem(2, "Cash add");
    public static final LookupItem CashLift = new LookupItem(3, "Cash lift");
    public static final LookupItem FinalClose = new LookupItem(4, "Final close");
    public static final LookupItem CashDrawerManuallyOpened = new LookupItem(5, "Cash drawer opened manually");
}
