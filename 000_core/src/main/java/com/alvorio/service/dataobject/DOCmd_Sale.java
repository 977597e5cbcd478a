/*
 * Describes the sale command as a fixed tree. The request has seven operation nodes: find by code,
 * unprinted media, payment receipt, entity sale load, void cart load, batch search and order
 * confirmation. The answer has six members; Find is a list of sale IDs rather than a single node.
 * The Request and Answer nodes are built with the command as parent at construction, and each
 * builds all of its members eagerly.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOPrint_Ticket;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.dataobject.DOSale;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNMediaType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionReason;

/**
 * The Sale command of the back office: sales: finding, loading, void carts, not printed medias,
 * payment receipts, batches and order confirmations.
 */
public class DOCmd_Sale extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Seven operation nodes are built beside this string regardless of its value.
         */
        public final FtString Command = new FtString(this);
        public final DOFindRequest Find = new DOFindRequest(this);
        public final DOGetNotPrintedMediasRequest GetNotPrintedMedias = new DOGetNotPrintedMediasRequest(this);
        public final DOGetPaymentPrintReceiptRequest GetPaymentPrintReceipt = new DOGetPaymentPrintReceiptRequest(this);
        public final DOLoadEntSaleRequest LoadEntSale = new DOLoadEntSaleRequest(this);
        public final DOLoadVoidShopCartRequest LoadVoidShopCart = new DOLoadVoidShopCartRequest(this);
        public final DOSearchBatchRequest SearchBatch = new DOSearchBatchRequest(this);
        public final DOSendOrderConfirmationRequest SendOrderConfirmation = new DOSendOrderConfirmationRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Find request. */
        public static class DOFindRequest extends JvNode {
            /**
             * The only request that names a sale by code rather than by SaleId; the answer turns
             * the code into one or more UUIDs.
             */
            public final FtString SaleCode = new FtString(this);

            public DOFindRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetNotPrintedMedias request. */
        public static class DOGetNotPrintedMediasRequest extends JvNode {
            /**
             * Keyed by sale UUID; the answer lists the media of that sale with their print data.
             */
            public final FtUUID SaleId = new FtUUID(this);

            public DOGetNotPrintedMediasRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetPaymentPrintReceipt request. */
        public static class DOGetPaymentPrintReceiptRequest extends JvNode {
            /**
             * Keyed by payment rather than sale, so a receipt is fetched per payment.
             */
            public final FtUUID PaymentId = new FtUUID(this);

            public DOGetPaymentPrintReceiptRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LoadEntSale request. */
        public static class DOLoadEntSaleRequest extends JvNode {
            public final FtUUID SaleId = new FtUUID(this);

            public DOLoadEntSaleRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LoadVoidShopCart request. */
        public static class DOLoadVoidShopCartRequest extends JvNode {
            /**
             * The lookup class is passed as a literal because the generic argument is erased at
             * run time.
             */
            public final FtUUID SaleId = new FtUUID(this);
            public final FtLookup<LkSNTransactionReason> TransactionReason = new FtLookup<>(this, LkSNTransactionReason.class);

            public DOLoadVoidShopCartRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SearchBatch request. */
        public static class DOSearchBatchRequest extends JvNode {
            /**
             * A date plus an integer number together pick the batch; the answer returns sale IDs
             * as strings.
             */
            public final FtDate BatchDate = new FtDate(this);
            public final FtInteger BatchNumber = new FtInteger(this);

            public DOSearchBatchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SendOrderConfirmation request. */
        public static class DOSendOrderConfirmationRequest extends JvNode {
            /**
             * DOAnswer has no node for this operation.
             */
            public final FtUUID DocTemplateId = new FtUUID(this);
            public final FtString EmailAddress = new FtString(this);
            /**
             * Language code held as a plain string, not a lookup, so its value is not checked
             * here.
             */
            public final FtString LangISO = new FtString(this);
            public final FtUUID SaleId = new FtUUID(this);
            /**
             * This boolean shares its name with the operation node in DORequest, but the two are
             * separate fields in separate classes. It and SendPaymentLink are independent, so both
             * may be true, or both false.
             */
            public final FtBoolean SendOrderConfirmation = new FtBoolean(this);
            public final FtBoolean SendPaymentLink = new FtBoolean(this);

            public DOSendOrderConfirmationRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * Unlike the other answers, Find is a list: a code matching two sales would fill two
         * DOFindAnswer entries, each with its own SaleId.
         */
        public final FtList<DOFindAnswer> FindList = new FtList<>(this, DOFindAnswer.class, "Find");
        public final DOGetNotPrintedMediasAnswer GetNotPrintedMedias = new DOGetNotPrintedMediasAnswer(this);
        public final DOGetPaymentPrintReceiptAnswer GetPaymentPrintReceipt = new DOGetPaymentPrintReceiptAnswer(this);
        public final DOLoadEntSaleAnswer LoadEntSale = new DOLoadEntSaleAnswer(this);
        public final DOLoadVoidShopCartAnswer LoadVoidShopCart = new DOLoadVoidShopCartAnswer(this);
        public final DOSearchBatchAnswer SearchBatch = new DOSearchBatchAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Find. */
        public static class DOFindAnswer extends JvNode {
            public final FtUUID SaleId = new FtUUID(this);

            public DOFindAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetNotPrintedMedias. */
        public static class DOGetNotPrintedMediasAnswer extends JvNode {
            /**
             * One DOPrintMedia entry per media; an empty list is a valid shape.
             */
            public final FtList<DOPrintMedia> MediaList = new FtList<>(this, DOPrintMedia.class, "Media");

            public DOGetNotPrintedMediasAnswer(JvNode parentNode) {
                super(parentNode);
            }

            /** A print media. */
            public static class DOPrintMedia extends JvNode {
                /**
                 * Each media carries its own DOPrint_Ticket data node, built as its child.
                 */
                public final DOPrint_Ticket DataSource = new DOPrint_Ticket(this);
                /**
                 * Template IDs are a string array, so one media can name several templates, as
                 * strings rather than UUIDs.
                 */
                public final FtStringArray DocTemplateIDs = new FtStringArray(this);
                public final FtBoolean ExclusiveUse = new FtBoolean(this);
                public final FtUUID MediaId = new FtUUID(this);
                public final FtLookup<LkSNTicketStatus> MediaStatus = new FtLookup<>(this, LkSNTicketStatus.class);
                public final FtLookup<LkSNMediaType> MediaType = new FtLookup<>(this, LkSNMediaType.class);
                public final FtUUID PortfolioId = new FtUUID(this);

                public DOPrintMedia(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }

        /** The answer to GetPaymentPrintReceipt. */
        public static class DOGetPaymentPrintReceiptAnswer extends JvNode {
            /**
             * One template ID plus a receipt data node, unlike the media answer, which keeps an
             * array of template IDs per item.
             */
            public final FtUUID DocTemplateId = new FtUUID(this);
            public final DOPrint_TrnReceipt Template = new DOPrint_TrnReceipt(this);

            public DOGetPaymentPrintReceiptAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LoadEntSale. */
        public static class DOLoadEntSaleAnswer extends JvNode {
            /**
             * The whole sale comes back as a DOSale node built as a child here.
             */
            public final DOSale Sale = new DOSale(this);

            public DOLoadEntSaleAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LoadVoidShopCart. */
        public static class DOLoadVoidShopCartAnswer extends JvNode {
            /**
             * Returns a DOShopCart node, not a DOSale, for the sale named in the void request.
             */
            public final DOShopCart ShopCart = new DOShopCart(this);

            public DOLoadVoidShopCartAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to SearchBatch. */
        public static class DOSearchBatchAnswer extends JvNode {
            /**
             * Sale IDs come back as strings, while the Find answer returns them as UUIDs.
             */
            public final FtStringArray SaleIDs = new FtStringArray(this);

            public DOSearchBatchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
