/*
 * Lists every type of POS transaction, each as a LookupItem with its own code from 1 to 23. Codes
 * carry no ranges or groups, so a type is identified only by its own item and not by a span of
 * codes.
 */
package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: type of a POS transaction.
 */
public class LkSNTransactionType {
    /**
     * Named Normal, but its caption reads Sale.
     */
    public static final LookupItem Normal = new LookupItem(1, "Sale");
    /**
     * Its reasons are group 2 of LkSNTransactionReason (codes 201 to 203); the group number equals
     * this code here, but MediaReissue shows the two need not match.
     */
    public static final LookupItem SaleVoid = new LookupItem(2, "Sale void");
    /**
     * Void and cancellation are separate types with separate codes: 2 and 3 for sales, 4 and 5 for
     * tickets.
     */
    public static final LookupItem SaleCancellation = new LookupItem(3, "Sale cancellation");
    public static final LookupItem TicketVoid = new LookupItem(4, "Ticket void");
    public static final LookupItem TicketCancellation = new LookupItem(5, "Ticket cancellation");
    public static final LookupItem UpgradeDowngrade = new LookupItem(6, "Upgrade/downgrade");
    public static final LookupItem TicketRenew = new LookupItem(7, "Ticket renewal");
    public static final LookupItem TicketPerformance = new LookupItem(8, "Performance change");
    public static final LookupItem MediaPrint = new LookupItem(9, "Media print");
    /**
     * Its reasons are group 1 of LkSNTransactionReason (codes 101 to 104), so getGroup(1), not
     * getGroup(10), returns them.
     */
    public static final LookupItem MediaReissue = new LookupItem(10, "Media reissue");
    public static final LookupItem MediaRecycle = new LookupItem(11, "Media recycle");
    public static final LookupItem PortfolioMerge = new LookupItem(12, "Portfolio merge");
    public static final LookupItem PortfolioSettlement = new LookupItem(13, "Portfolio settlement");
    public static final LookupItem GoodsReturn = new LookupItem(14, "Goods return");
    public static final LookupItem VoucherIssue = new LookupItem(15, "Voucher issue");
    public static final LookupItem VoucherRedeem = new LookupItem(16, "Voucher redemption");
    /**
     * Code 17 here is separate from code 7 of the cart item CreditSettlement in
     * LkSNShopCartItemType.
     */
    public static final LookupItem CreditSettlement = new LookupItem(17, "Credit settlement");
    public static final LookupItem DepositOnAccount = new LookupItem(18, "Deposit on account");
    public static final LookupItem ForeignExchange = new LookupItem(19, "Foreign currency exchange");
    /**
     * Cancel is 20 and void is 21 here, which is the reverse of the sale and ticket pairs, where
     * void comes first.
     */
    public static final LookupItem InstContrCancel = new LookupItem(20, "Installment contract cancellation");
    public static final LookupItem InstContrVoid = new LookupItem(21, "Installment contract void");
    public static final LookupItem ResourceHandOver = new LookupItem(22, "Resource hand-over");
    public static final LookupItem ResourceReturn = new LookupItem(23, "Resource return");
}
