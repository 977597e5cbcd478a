/*
 * Carries the fiscal seal operations. CheckProduct asks two flags about a product, GetSealsAndSave
 * sends a list of seal requests for a workstation, GetSiaeData reads the seal of one media,
 * IsVoidAllowed checks one ticket, and ReissueSeals and VoidSealsPrintError act on seal codes.
 * Request.Command sits beside one sub-node per operation, all built at construction. Only three
 * operations have their own answer node, and the answer-level SealList holds DOSiaeFullDetail
 * items.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOSiaeFullDetail;

/**
 * The Siae command of the back office: fiscal seals of tickets: checks, seal requests, reissues
 * and voids.
 */
public class DOCmd_Siae extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final DOCheckProductRequest CheckProduct = new DOCheckProductRequest(this);
        public final FtString Command = new FtString(this);
        public final DOGetSealsAndSaveRequest GetSealsAndSave = new DOGetSealsAndSaveRequest(this);
        public final DOGetSiaeDataRequest GetSiaeData = new DOGetSiaeDataRequest(this);
        public final DOIsVoidAllowedRequest IsVoidAllowed = new DOIsVoidAllowedRequest(this);
        public final DOReissueSealsRequest ReissueSeals = new DOReissueSealsRequest(this);
        public final DOVoidSealsPrintErrorRequest VoidSealsPrintError = new DOVoidSealsPrintErrorRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** One seal asked for: the ticket's media code, product, performance and price. */
        public static class DOSealRequest extends JvDocument {
            public final FtString MediaCode = new FtString(this);
            public final FtUUID PerformanceId = new FtUUID(this);
            /**
             * Prevendita and TotalPrice are two separate currency amounts per seal, and nothing
             * here derives one from the other.
             */
            public final FtCurrency Prevendita = new FtCurrency(this);
            public final FtUUID ProductId = new FtUUID(this);
            public final FtCurrency TotalPrice = new FtCurrency(this);

            /**
             * Builds the seal request with no parent.
             */
            public DOSealRequest() {
            }

            public DOSealRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The CheckProduct request. */
        public static class DOCheckProductRequest extends JvNode {
            public final FtUUID ProductId = new FtUUID(this);

            public DOCheckProductRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetSealsAndSave request. */
        public static class DOGetSealsAndSaveRequest extends JvNode {
            /**
             * Each list item is a DOSealRequest, so one call asks for several seals at once, all
             * under the single WorkstationId.
             */
            public final FtList<DOSealRequest> SealList = new FtList<>(this, DOSealRequest.class, "Seal");
            /**
             * TaxInInvoice is one flag for the whole list, not one per seal.
             */
            public final FtBoolean TaxInInvoice = new FtBoolean(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOGetSealsAndSaveRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GetSiaeData request. */
        public static class DOGetSiaeDataRequest extends JvNode {
            /**
             * Seal data is looked up by media id, while IsVoidAllowed takes a ticket id.
             */
            public final FtUUID MediaId = new FtUUID(this);

            public DOGetSiaeDataRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The IsVoidAllowed request. */
        public static class DOIsVoidAllowedRequest extends JvNode {
            public final FtUUID TicketId = new FtUUID(this);

            public DOIsVoidAllowedRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The ReissueSeals request. */
        public static class DOReissueSealsRequest extends JvNode {
            /**
             * Seals are named here by their code strings, not by the ids used elsewhere in this
             * command.
             */
            public final FtStringArray SealCodes = new FtStringArray(this);

            public DOReissueSealsRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The VoidSealsPrintError request. */
        public static class DOVoidSealsPrintErrorRequest extends JvNode {
            /**
             * Same shape as the ReissueSeals request, but a separate type.
             */
            public final FtStringArray SealCodes = new FtStringArray(this);

            public DOVoidSealsPrintErrorRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOCheckProductAnswer CheckProduct = new DOCheckProductAnswer(this);
        public final DOGetSiaeDataAnswer GetSiaeData = new DOGetSiaeDataAnswer(this);
        public final DOIsVoidAllowedAnswer IsVoidAllowed = new DOIsVoidAllowedAnswer(this);
        /**
         * The seal list lives on the answer itself, not under an operation node; GetSealsAndSave,
         * ReissueSeals and VoidSealsPrintError have no answer node of their own.
         */
        public final FtList<DOSiaeFullDetail> SealList = new FtList<>(this, DOSiaeFullDetail.class, "Seal");

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to CheckProduct. */
        public static class DOCheckProductAnswer extends JvNode {
            /**
             * These are two independent flags, so a product may be marked with one, both or
             * neither.
             */
            public final FtBoolean IsSIAE = new FtBoolean(this);
            public final FtBoolean IsSmaterializzato = new FtBoolean(this);

            public DOCheckProductAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to IsVoidAllowed. */
        public static class DOIsVoidAllowedAnswer extends JvNode {
            public final FtBoolean IsAllowed = new FtBoolean(this);
            public final FtString Message = new FtString(this);

            public DOIsVoidAllowedAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GetSiaeData. */
        public static class DOGetSiaeDataAnswer extends JvNode {
            /**
             * A single DOSiaeFullDetail, the same type as the items of the answer's SealList.
             */
            public final DOSiaeFullDetail Seal = new DOSiaeFullDetail(this);

            public DOGetSiaeDataAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
