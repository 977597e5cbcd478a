/*
 * Records one wallet movement: which entity moved, when and where, the log type and the amount,
 * plus two nested groups for the ticket usage and the transaction behind it. TicketUsage and
 * Transaction are plain JvNode groups created with the activity as parent, so each activity has
 * exactly one of each rather than list items. The transaction group holds lists of sale items and
 * discounts, and each sale item in turn carries its own per-unit taxes and discounts.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNPortfolioSlotLogType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/** A movement of a wallet (or membership points) in a portfolio settlement. */
public class DOWalletActivity extends JvDocument {
    /**
     * EntityType is a lookup saying which kind of entity EntityCode belongs to; IconName is plain
     * text.
     */
    public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
    public final FtString EntityCode = new FtString(this);
    public final FtString IconName = new FtString(this);
    public final FtTimestamp LogDateTime = new FtTimestamp(this);
    public final FtLookup<LkSNPortfolioSlotLogType> PortfolioSlotLogType =
            new FtLookup<>(this, LkSNPortfolioSlotLogType.class);
    public final FtCurrency Amount = new FtCurrency(this);
    public final FtString LocationName = new FtString(this);
    public final FtString WorkstationName = new FtString(this);
    /**
     * Both groups are final fields built in place, so code reading an activity never finds the
     * group itself null.
     */
    public final DOTicketUsage TicketUsage = new DOTicketUsage(this);
    public final DOActivityTransaction Transaction = new DOActivityTransaction(this);

    /** The ticket usage that charged the wallet. */
    public static class DOTicketUsage extends JvNode {
        public final FtUUID EventId = new FtUUID(this);
        public final FtString EventName = new FtString(this);
        public final FtUUID PerformanceId = new FtUUID(this);

        public DOTicketUsage(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** The transaction that moved the wallet. */
    public static class DOActivityTransaction extends JvNode {
        public final FtLookup<LkSNTransactionType> TransactionType =
                new FtLookup<>(this, LkSNTransactionType.class);
        public final FtList<DOWalletSaleItem> SaleItemList = new FtList<>(this, DOWalletSaleItem.class);
        /**
         * Discounts appear at two levels: this list on the whole transaction and UnitDiscountList
         * on each sale item.
         */
        public final FtList<DODiscount> DiscountList = new FtList<>(this, DODiscount.class);

        public DOActivityTransaction(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** An item of the transaction that moved a wallet. */
    public static class DOWalletSaleItem extends JvDocument {
        public final FtString ProductCode = new FtString(this);
        public final FtString ProductName = new FtString(this);
        public final FtUUID PrintGroupId = new FtUUID(this);
        public final FtString PrintGroupName = new FtString(this);
        public final FtUUID PortfolioId = new FtUUID(this);
        public final FtInteger Quantity = new FtInteger(this);
        /**
         * Each amount comes as a unit and a total value: the charged amount, gross and net at full
         * price, and net after discount; none is derived from another here.
         */
        public final FtCurrency UnitAmount = new FtCurrency(this);
        public final FtCurrency UnitGrossFull = new FtCurrency(this);
        public final FtCurrency UnitNetFull = new FtCurrency(this);
        public final FtCurrency UnitNetDisc = new FtCurrency(this);
        public final FtCurrency TotalAmount = new FtCurrency(this);
        public final FtCurrency TotalGrossFull = new FtCurrency(this);
        public final FtCurrency TotalNetFull = new FtCurrency(this);
        public final FtCurrency TotalNetDisc = new FtCurrency(this);
        public final FtList<DOUnitTax> UnitTaxList = new FtList<>(this, DOUnitTax.class);
        public final FtList<DODiscount> UnitDiscountList = new FtList<>(this, DODiscount.class);

        public DOWalletSaleItem() {
        }

        public DOWalletSaleItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOWalletActivity() {
    }

    public DOWalletActivity(JvNode parentNode) {
        super(parentNode);
    }
}
