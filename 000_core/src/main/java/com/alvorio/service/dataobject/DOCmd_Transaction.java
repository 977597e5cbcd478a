/*
 * Carries four transaction operations. Search finds transactions by code strings with paging, Load
 * fetches one full DOTransaction by id, GetPrintReceipt returns receipt print data for a
 * transaction or sale, and GetMediaSpoolerMedias lists print medias for a workstation and fiscal
 * date, filtered by document template IDs. Each operation has a request sub-node and an answer
 * sub-node of matching name, all built when the command is constructed, and Request.Command stands
 * beside them. Answers reuse shared ticket data objects (DOTransactionRef, DOTransaction,
 * DOPrint_TrnReceipt and DOPrint_Ticket) as their payloads.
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
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.dataobject.DOTransactionRef;
import com.alvorio.ticket.lookup.LkSNMediaType;

/**
 * The Transaction command of the back office: transaction searches, loading, receipts and the
 * medias of the media spooler.
 */
public class DOCmd_Transaction extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);
        public final DOGetMediaSpoolerMediasRequest GetMediaSpoolerMedias = new DOGetMediaSpoolerMediasRequest(this);
        public final DOGetPrintReceiptRequest GetPrintReceipt = new DOGetPrintReceiptRequest(this);
        public final DOLoadRequest Load = new DOLoadRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvNode {
            /**
             * The search filters by strings, not by ids: the transaction Code and the
             * LocationCode, MediaCode, OpAreaCode and WorkstationCode.
             */
            public final FtString Code = new FtString(this);
            public final FtString LocationCode = new FtString(this);
            public final FtString MediaCode = new FtString(this);
            public final FtString OpAreaCode = new FtString(this);
            /**
             * PagePos and RecordPerPage pick the page; the answer gives RecordCount, not the
             * TotalRecordCount name used by the sale and ticket searches.
             */
            public final FtInteger PagePos = new FtInteger(this);
            public final FtInteger RecordPerPage = new FtInteger(this);
            public final FtString WorkstationCode = new FtString(this);

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetMediaSpoolerMedias request. */
        public static class DOGetMediaSpoolerMediasRequest extends JvNode {
            /**
             * DocTemplateIDs are strings here, while each returned DOPrintMedia carries its
             * DocTemplateId as a UUID.
             */
            public final FtStringArray DocTemplateIDs = new FtStringArray(this);
            public final FtDate FiscalDate = new FtDate(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOGetMediaSpoolerMediasRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetPrintReceipt request. */
        public static class DOGetPrintReceiptRequest extends JvNode {
            /**
             * Three independent flags travel with the receipt request: GiftReceipt, PaymentDetails
             * and Reprint.
             */
            public final FtBoolean GiftReceipt = new FtBoolean(this);
            public final FtBoolean PaymentDetails = new FtBoolean(this);
            public final FtBoolean Reprint = new FtBoolean(this);
            /**
             * The request holds both a SaleId and a TransactionId.
             */
            public final FtUUID SaleId = new FtUUID(this);
            public final FtUUID TransactionId = new FtUUID(this);

            public DOGetPrintReceiptRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The Load request. */
        public static class DOLoadRequest extends JvNode {
            /**
             * Loading takes a TransactionId, whereas the search takes codes.
             */
            public final FtUUID TransactionId = new FtUUID(this);

            public DOLoadRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOSearchAnswer Search = new DOSearchAnswer(this);
        public final DOGetMediaSpoolerMediasAnswer GetMediaSpoolerMedias = new DOGetMediaSpoolerMediasAnswer(this);
        public final DOGetPrintReceiptAnswer GetPrintReceipt = new DOGetPrintReceiptAnswer(this);
        public final DOLoadAnswer Load = new DOLoadAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to GetMediaSpoolerMedias. */
        public static class DOGetMediaSpoolerMediasAnswer extends JvNode {
            /**
             * The spooler answer reports only whether more results exist, not a total, and its
             * request has no page fields, so this flag is the caller's only sign of further
             * medias.
             */
            public final FtBoolean MoreResultAvailable = new FtBoolean(this);
            public final FtList<DOPrintMedia> PrintMediaList = new FtList<>(this, DOPrintMedia.class, "PrintMedia");

            public DOGetMediaSpoolerMediasAnswer(JvNode parentNode) {
                super(parentNode);
            }

            /** A print media. */
            public static class DOPrintMedia extends JvNode {
                /**
                 * Each media carries its print data as a DOPrint_Ticket, whatever its MediaType.
                 */
                public final DOPrint_Ticket DataSource = new DOPrint_Ticket(this);
                public final FtUUID DocTemplateId = new FtUUID(this);
                public final FtBoolean ExclusiveUse = new FtBoolean(this);
                public final FtUUID MediaId = new FtUUID(this);
                public final FtLookup<LkSNMediaType> MediaType = new FtLookup<>(this, LkSNMediaType.class);
                /**
                 * PortfolioId and SaleId tie the media to its portfolio and sale.
                 */
                public final FtUUID PortfolioId = new FtUUID(this);
                public final FtUUID SaleId = new FtUUID(this);

                public DOPrintMedia(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            public final FtInteger RecordCount = new FtInteger(this);
            public final FtList<DOTransactionRef> TransactionList = new FtList<>(this, DOTransactionRef.class, "Transaction");

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetPrintReceipt. */
        public static class DOGetPrintReceiptAnswer extends JvNode {
            /**
             * The receipt is a DOPrint_TrnReceipt node built with this answer as parent.
             */
            public final DOPrint_TrnReceipt Receipt = new DOPrint_TrnReceipt(this);

            public DOGetPrintReceiptAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to Load. */
        public static class DOLoadAnswer extends JvNode {
            /**
             * Load returns the whole DOTransaction, while Search returns only DOTransactionRef
             * items.
             */
            public final DOTransaction Transaction = new DOTransaction(this);

            public DOLoadAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
