package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.snapp.dataobject.DOSaveNotifyLogRequest;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.lookup.LkSNExtSystemType;
import com.alvorio.ticket.lookup.LkSNMediaCodeType;
import com.alvorio.ticket.lookup.LkSNMediaType;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTaxCalcType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;

/**
 * The PostTransaction command of the back office: the transaction the program posts after a
 * sale: the items, medias, portfolios, payments and notification logs.
 */
public class DOCmd_PostTransaction extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtUUID AccountId = new FtUUID(this);
        public final FtBoolean Approved = new FtBoolean(this);
        /** The print batch (day and number) the reservation is put in, to be printed later. */
        public final FtDate BatchDate = new FtDate(this);
        public final FtInteger BatchNumber = new FtInteger(this);
        /** The credit payments a credit settlement pays. */
        public final FtStringArray CreditPaymentIDs = new FtStringArray(this);
        /** The installment contract a cancellation or void ends. */
        public final FtUUID InstallmentContractId = new FtUUID(this);
        /** The order confirmation the customer asked for at checkout: sent by e-mail to the address. */
        public final FtBoolean SendOrderConfirmation = new FtBoolean(this);
        public final FtString ReceiptEmailAddress = new FtString(this);
        public final FtString ReceiptLangISO = new FtString(this);
        public final FtUUID OrderDocTemplateId = new FtUUID(this);
        /** The open tab whose sale this is. */
        public final FtUUID OpentabId = new FtUUID(this);
        /** The resource bookings a hand-over or return works on. */
        public final FtStringArray ResourceScheduleIDs = new FtStringArray(this);
        public final FtInteger DurationPrint = new FtInteger(this);
        public final FtBoolean Encoded = new FtBoolean(this);
        public final FtList<DOMediaCode> MediaCodeList = new FtList<>(this, DOMediaCode.class, "MediaCode");
        public final FtStringArray MediaPrintSuccessIDs = new FtStringArray(this);
        public final FtBoolean Paid = new FtBoolean(this);
        public final FtList<DOSalePayment> PaymentList = new FtList<>(this, DOSalePayment.class, "Payment");
        public final FtList<DOPortfolio> PortfolioList = new FtList<>(this, DOPortfolio.class, "Portfolio");
        public final FtBoolean Printed = new FtBoolean(this);
        public final FtBoolean ReconciledTransaction = new FtBoolean(this);
        public final FtString SaleCodeExt = new FtString(this);
        public final FtUUID SaleId = new FtUUID(this);
        public final FtList<DOSaleItem> SaleItemList = new FtList<>(this, DOSaleItem.class, "SaleItem");
        /** The sale a split takes its units from (the new sale points back to it). */
        public final FtUUID SplitSaleId = new FtUUID(this);
        public final FtList<DOSaveNotifyLogRequest.DONotifyLogItem> SaveNotifyLogList = new FtList<>(this, DOSaveNotifyLogRequest.DONotifyLogItem.class, "SaveNotifyLog");
        public final FtTimestamp TransactionDateTime = new FtTimestamp(this);
        public final FtDate TransactionFiscalDate = new FtDate(this);
        public final FtInteger TransactionSerial = new FtInteger(this);
        /** Why the work is done (LkSNTransactionReason: a reissued media damaged, lost ...). */
        public final FtInteger TransactionReason = new FtInteger(this);
        public final FtLookup<LkSNTransactionType> TransactionType = new FtLookup<>(this, LkSNTransactionType.class);
        public final FtUUID UserAccountId = new FtUUID(this);
        public final FtBoolean Validated = new FtBoolean(this);
        public final FtUUID WorkstationId = new FtUUID(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** A media. */
        public static class DOMedia extends JvDocument {
            public final FtUUID DocTemplateId = new FtUUID(this);
            public final FtTimestamp EncodeDateTime = new FtTimestamp(this);
            public final FtDate EncodeFiscalDate = new FtDate(this);
            public final FtBoolean ExclusiveUse = new FtBoolean(this);
            public final FtString ExtFiscalCode = new FtString(this);
            public final FtLookup<LkSNExtSystemType> ExtSystemType = new FtLookup<>(this, LkSNExtSystemType.class);
            public final FtList<DOMediaCode> MediaCodeList = new FtList<>(this, DOMediaCode.class, "MediaCode");
            public final FtBoolean MediaPrinted = new FtBoolean(this);
            public final FtInteger MediaSerial = new FtInteger(this);
            public final FtLookup<LkSNTicketStatus> MediaStatus = new FtLookup<>(this, LkSNTicketStatus.class);
            public final FtLookup<LkSNMediaType> MediaType = new FtLookup<>(this, LkSNMediaType.class);

            public DOMedia() {
            }

            public DOMedia(JvNode parentNode) {
                super(parentNode);
            }

            /** A media code. */
            public static class DOMediaCode extends JvNode {
                public final FtString MediaCode = new FtString(this);
                public final FtLookup<LkSNMediaCodeType> MediaCodeType = new FtLookup<>(this, LkSNMediaCodeType.class);

                public DOMediaCode(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }

        /** A media code. */
        public static class DOMediaCode extends JvNode {
            public final FtString MediaCode = new FtString(this);
            public final FtLookup<LkSNMediaCodeType> MediaCodeType = new FtLookup<>(this, LkSNMediaCodeType.class);
            public final FtUUID MediaId = new FtUUID(this);

            public DOMediaCode(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A portfolio. */
        public static class DOPortfolio extends JvDocument {
            public final FtList<DOMedia> MediaList = new FtList<>(this, DOMedia.class, "Media");
            public final FtStringArray MediaPrintFailedIDs = new FtStringArray(this);
            /** A portfolio merge: the media whose portfolio joins this one. */
            public final FtString MergeMediaCode = new FtString(this);
            public final FtString PortfolioGroup = new FtString(this);
            public final FtUUID PortfolioId = new FtUUID(this);

            public DOPortfolio() {
            }

            public DOPortfolio(JvNode parentNode) {
                super(parentNode);
            }
        }

        /**
         * A sale item. A line of a portfolio ticket (void, upgrade, renew, performance change) names
         * the ticket, a voucher line the voucher it redeems; the lines under them (the upgrade or
         * renewal product, the products redeemed) name the same ticket or voucher.
         */
        public static class DOSaleItem extends JvNode {
            public final FtLookup<LkSNShopCartItemType> ShopCartItemType = new FtLookup<>(this, LkSNShopCartItemType.class);
            public final FtStringArray Performances = new FtStringArray(this);
            public final FtUUID ProductId = new FtUUID(this);
            /** An installment paid by this line: its contract and number. */
            public final FtString InstallmentContractCode = new FtString(this);
            public final FtInteger InstallmentNumber = new FtInteger(this);
            public final FtInteger Quantity = new FtInteger(this);
            public final FtList<DOSaleItemDetail> SaleItemDetailList = new FtList<>(this, DOSaleItemDetail.class, "SaleItemDetail");
            public final FtLookup<LkSNTaxCalcType> TaxCalcType = new FtLookup<>(this, LkSNTaxCalcType.class);
            public final FtUUID TicketId = new FtUUID(this);
            public final FtUUID VoucherId = new FtUUID(this);
            public final FtString VoucherCode = new FtString(this);
            public final FtCurrency TotalAmount = new FtCurrency(this);
            public final FtCurrency UnitAmount = new FtCurrency(this);
            public final FtCurrency UnitRawPrice = new FtCurrency(this);

            public DOSaleItem(JvNode parentNode) {
                super(parentNode);
            }

            /** A sale item detail. */
            public static class DOSaleItemDetail extends JvNode {
                public final FtString ExtFiscalCode = new FtString(this);
                public final FtString PortfolioGroup = new FtString(this);
                public final FtInteger Position = new FtInteger(this);

                public DOSaleItemDetail(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }
}
