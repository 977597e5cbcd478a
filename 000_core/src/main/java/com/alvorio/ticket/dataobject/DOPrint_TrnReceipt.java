/*
 * Feeds a transaction receipt template. It holds the transaction header, an owner account and a
 * ship account loaded on demand, and lists of sold items, taxes, total modifiers and payments. The
 * nested types describe those list elements, and a sold item has its own option, performance and
 * tax lists. The header type is also used by DOPrint_Ticket and DOPrint_AutoGenDoc. All amounts
 * and texts are stored as given; no total is worked out here. isUndefined is the one method and
 * tells whether the receipt holds any data at all.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/** The data of a transaction receipt, as the receipt template reads it. */
public class DOPrint_TrnReceipt extends JvDocument {
    /**
     * Built with the receipt as parent through the header's parentNode constructor.
     */
    public final DOReceiptTransaction Transaction = new DOReceiptTransaction(this);
    /**
     * Both accounts use DODynAccount, so each starts with the downloaded flag off and the template
     * parser can load it by id when a template reads it.
     */
    public final DOPrint_Ticket.DODynAccount ResOwnerAccount = new DOPrint_Ticket.DODynAccount(this);
    public final DOPrint_Ticket.DODynAccount ResShipAccount = new DOPrint_Ticket.DODynAccount(this);
    public final FtList<DOSaleItemRecap> SaleItemList = new FtList<>(this, DOSaleItemRecap.class);
    /**
     * A receipt-level tax list, using the same DOReceiptItemTax type as each sold item's own
     * TaxList.
     */
    public final FtList<DOReceiptItemTax> TaxList = new FtList<>(this, DOReceiptItemTax.class);
    public final FtList<DOTotalModItem> TotalModList = new FtList<>(this, DOTotalModItem.class);
    /**
     * DOPaymentRecap here resolves to the nested class declared below, not to the top-level type
     * of the same name.
     */
    public final FtList<DOPaymentRecap> PaymentList = new FtList<>(this, DOPaymentRecap.class);

    /** The transaction header printed on receipts and tickets. */
    public static class DOReceiptTransaction extends JvDocument {
        public final FtString TransactionCode = new FtString(this);
        /**
         * The type is kept both as an LkSNTransactionType lookup and as printable text in
         * TransactionTypeDesc.
         */
        public final FtLookup<LkSNTransactionType> TransactionType =
                new FtLookup<>(this, LkSNTransactionType.class);
        public final FtString TransactionTypeDesc = new FtString(this);
        public final FtTimestamp TransactionDateTime = new FtTimestamp(this);
        public final FtDate TransactionFiscalDate = new FtDate(this);
        /**
         * LicenseId is an integer and LicenseCode a string; the two are set independently.
         */
        public final FtInteger LicenseId = new FtInteger(this);
        public final FtString LicenseCode = new FtString(this);
        public final FtInteger StationSerial = new FtInteger(this);
        public final FtInteger TransactionSerial = new FtInteger(this);
        public final FtString TDSSN = new FtString(this);
        public final FtString PNR = new FtString(this);
        public final FtString SaleCode = new FtString(this);
        public final FtString SaleCodeExt = new FtString(this);
        public final FtString Header = new FtString(this);
        /**
         * Stored as text, not as a flag, so a template prints whatever string is set.
         */
        public final FtString AlreadyPrinted = new FtString(this);
        /**
         * Also text, not a flag, like AlreadyPrinted.
         */
        public final FtString TrainingMode = new FtString(this);
        public final FtString LocationCode = new FtString(this);
        public final FtString LocationName = new FtString(this);
        public final FtString OpAreaCode = new FtString(this);
        public final FtString OpAreaName = new FtString(this);
        public final FtString WorkstationCode = new FtString(this);
        public final FtString WorkstationName = new FtString(this);
        public final FtString UserCode = new FtString(this);
        public final FtString UserName = new FtString(this);
        public final FtString SuperUserCode = new FtString(this);
        public final FtString SuperUserName = new FtString(this);
        /**
         * Owner and ship account names are copied here as strings, apart from the ResOwnerAccount
         * and ResShipAccount nodes on the receipt.
         */
        public final FtString AccountName = new FtString(this);
        public final FtString OwnerAccountName = new FtString(this);
        public final FtString OwnerAccountFirstName = new FtString(this);
        public final FtString OwnerAccountLastName = new FtString(this);
        public final FtString ShipAccountName = new FtString(this);
        public final FtString ShipAccountFirstName = new FtString(this);
        public final FtString ShipAccountLastName = new FtString(this);
        /**
         * SubTotal through PaymentBalance are stored amounts; none is derived from the items or
         * payments lists by this class.
         */
        public final FtCurrency SubTotal = new FtCurrency(this);
        public final FtCurrency TotalDiscount = new FtCurrency(this);
        public final FtCurrency TotalTax = new FtCurrency(this);
        public final FtCurrency TotalAmount = new FtCurrency(this);
        public final FtCurrency TotalDue = new FtCurrency(this);
        /**
         * Kept as its own amount; a rounding line can also appear among the receipt's TotalModList
         * entries.
         */
        public final FtCurrency CurrencyRounding = new FtCurrency(this);
        public final FtCurrency PaymentTendered = new FtCurrency(this);
        public final FtCurrency PaymentBalance = new FtCurrency(this);
        /**
         * The same DOMetaDataItem element type as DOPrint_Ticket's MetaDataList.
         */
        public final FtList<DOMetaDataItem> SaleMetaDataList = new FtList<>(this, DOMetaDataItem.class);

        public DOReceiptTransaction() {
        }

        public DOReceiptTransaction(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A sold item as receipts print it. */
    public static class DOSaleItemRecap extends JvDocument {
        public final FtString ProductCode = new FtString(this);
        public final FtString ProductName = new FtString(this);
        /**
         * Name, options name and options description each have an ITL string beside them, kept as
         * separate fields.
         */
        public final FtString ProductNameITL = new FtString(this);
        public final FtString OptionsName = new FtString(this);
        public final FtString OptionsNameITL = new FtString(this);
        public final FtString OptionsDesc = new FtString(this);
        public final FtString OptionsDescITL = new FtString(this);
        /**
         * An account id for the item's portfolio; DOPrint_AutoGenDoc's subclass of this type adds
         * the full account as a field.
         */
        public final FtUUID PortfolioAccountId = new FtUUID(this);
        public final FtUUID AutoGenDocTemplateId = new FtUUID(this);
        public final FtString EventCode = new FtString(this);
        public final FtString EventName = new FtString(this);
        public final FtString EventNameITL = new FtString(this);
        public final FtString LocationCode = new FtString(this);
        public final FtString LocationName = new FtString(this);
        /**
         * Performance times, duration and resource text repeat DOPrint_Ticket.DOPerformance's
         * fields; here they sit directly on the item.
         */
        public final FtTimestamp PerformanceDateTime = new FtTimestamp(this);
        public final FtTimestamp PerformanceDateTimeTo = new FtTimestamp(this);
        public final FtInteger PerformanceDurationMins = new FtInteger(this);
        public final FtString PerformanceResourceDesc = new FtString(this);
        /**
         * Unit fields are per-item values and Total fields are stored separately; nothing here
         * multiplies a unit by Quantity.
         */
        public final FtInteger Quantity = new FtInteger(this);
        public final FtCurrency UnitAmount = new FtCurrency(this);
        public final FtCurrency UnitDiscount = new FtCurrency(this);
        public final FtCurrency UnitTax = new FtCurrency(this);
        public final FtCurrency UnitGrossFull = new FtCurrency(this);
        public final FtCurrency UnitNetFull = new FtCurrency(this);
        public final FtCurrency UnitNetDisc = new FtCurrency(this);
        public final FtCurrency TotalAmount = new FtCurrency(this);
        public final FtCurrency TotalDiscount = new FtCurrency(this);
        public final FtCurrency TotalTax = new FtCurrency(this);
        public final FtCurrency TotalGrossFull = new FtCurrency(this);
        public final FtCurrency TotalNetFull = new FtCurrency(this);
        public final FtCurrency TotalNetDisc = new FtCurrency(this);
        /**
         * Each sold item carries its own options, performances and taxes as child lists.
         */
        public final FtList<DOReceiptItemOption> OptionList = new FtList<>(this, DOReceiptItemOption.class);
        public final FtList<DOReceiptItemPerf> PerformanceList = new FtList<>(this, DOReceiptItemPerf.class);
        public final FtList<DOReceiptItemTax> TaxList = new FtList<>(this, DOReceiptItemTax.class);

        public DOSaleItemRecap() {
        }

        public DOSaleItemRecap(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** An option of a sold item as receipts print it. */
    public static class DOReceiptItemOption extends JvDocument {
        public final FtString AttributeItemCode = new FtString(this);
        public final FtString AttributeItemName = new FtString(this);
        public final FtString AttributeItemNameExt = new FtString(this);
        public final FtString AttributeItemNameITL = new FtString(this);
        public final FtString AttributeItemDescITL = new FtString(this);
        /**
         * The price this option adds, stored as given.
         */
        public final FtCurrency OptionalPrice = new FtCurrency(this);

        public DOReceiptItemOption() {
        }

        public DOReceiptItemOption(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A performance of a sold item as receipts print it. */
    public static class DOReceiptItemPerf extends JvDocument {
        public final FtString EventCode = new FtString(this);
        public final FtString EventName = new FtString(this);
        public final FtString EventNameITL = new FtString(this);
        /**
         * A from-to pair of timestamps, with no duration field, unlike DOSaleItemRecap.
         */
        public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
        public final FtTimestamp DateTimeTo = new FtTimestamp(this);

        public DOReceiptItemPerf() {
        }

        public DOReceiptItemPerf(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A tax total as receipts print it. */
    public static class DOReceiptItemTax extends JvDocument {
        public final FtString TaxName = new FtString(this);
        /**
         * One named amount per entry; entries are not merged by name here.
         */
        public final FtCurrency TaxAmount = new FtCurrency(this);

        public DOReceiptItemTax() {
        }

        public DOReceiptItemTax(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A line that changes the total (rounding, discount) on a receipt. */
    public static class DOTotalModItem extends JvDocument {
        public final FtString Caption = new FtString(this);
        /**
         * The amount is shown under Caption; this class does not say whether it adds to or
         * subtracts from the total.
         */
        public final FtCurrency Amount = new FtCurrency(this);

        public DOTotalModItem() {
        }

        public DOTotalModItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A payment as receipts print it. */
    public static class DOPaymentRecap extends com.alvorio.ticket.dataobject.DOPaymentRecap {
        /**
         * The fully qualified name is needed because, inside DOPrint_TrnReceipt, the simple name
         * DOPaymentRecap means this nested class, and extending it would name the class itself.
         */
        public DOPaymentRecap() {
        }

        public DOPaymentRecap(JvNode parentNode) {
            super(parentNode);
        }
    }

    /**
     * Makes a standalone receipt document; the other constructor nests it under a parent.
     */
    public DOPrint_TrnReceipt() {
    }

    public DOPrint_TrnReceipt(JvNode parentNode) {
        super(parentNode);
    }

    /** True when no receipt was given: nothing in the document holds a value. */
    public boolean isUndefined() {
        // Delegates to the base isEmpty on each call, so the answer reflects the document's
        // contents at the moment it is asked.
        return isEmpty();
    }
}
