/*
 * Declares the media exchange. The request holds four sub-requests (search, external media code
 * check, lookup by media code and external media code pick) beside a Command string, and the
 * answer holds one sub-answer for each. Search filters by media, sale, transaction, portfolio or
 * default ticket id and by media code, and it pages its results. Its answer returns DOMediaRef
 * entries and a total count. The lookup returns one DOMediaRef, the existence check returns a
 * boolean, and the pick returns a media code for a performance and tag.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOMediaRef;

/**
 * The Media command of the back office: media searches, lookups by media code and external media
 * codes.
 */
public class DOCmd_Media extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * All four sub-requests are final fields, so each is built whenever the request is,
         * whatever Command holds.
         */
        public final FtString Command = new FtString(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);
        /**
         * Inside DORequest, this type name resolves to DORequest's own nested class, which carries
         * a media code. DOAnswer has a class with the same simple name that carries a boolean.
         */
        public final DOExternalMediaCodeExists ExternalMediaCodeExists = new DOExternalMediaCodeExists(this);
        public final DOLookupByMediaCodeRequest LookupByMediaCode = new DOLookupByMediaCodeRequest(this);
        public final DOPickExternalMediaCodeRequest PickExternalMediaCode = new DOPickExternalMediaCodeRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvDocument {
            public final FtUUID DefaultTicketId = new FtUUID(this);
            /**
             * GoodMediaOnly is an FtString, not an FtBoolean, so it is passed as text.
             */
            public final FtString GoodMediaOnly = new FtString(this);
            public final FtString MediaCode = new FtString(this);
            public final FtUUID MediaId = new FtUUID(this);
            /**
             * PagePos and RecordPerPage select one page, and the answer's TotalRecordCount gives
             * the full count across pages.
             */
            public final FtInteger PagePos = new FtInteger(this);
            public final FtUUID PortfolioId = new FtUUID(this);
            public final FtInteger RecordPerPage = new FtInteger(this);
            public final FtUUID SaleId = new FtUUID(this);
            public final FtUUID TransactionId = new FtUUID(this);

            /**
             * This no-argument constructor lets the search request be made on its own as a
             * JvDocument, which the other request nodes can't do, since each takes only a parent.
             */
            public DOSearchRequest() {
            }

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** An external media code exists. */
        public static class DOExternalMediaCodeExists extends JvNode {
            public final FtString MediaCode = new FtString(this);

            public DOExternalMediaCodeExists(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LookupByMediaCode request. */
        public static class DOLookupByMediaCodeRequest extends JvNode {
            public final FtString MediaCode = new FtString(this);
            /**
             * MediaData travels beside MediaCode in the lookup, and both are plain strings.
             */
            public final FtString MediaData = new FtString(this);

            public DOLookupByMediaCodeRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The PickExternalMediaCode request. */
        public static class DOPickExternalMediaCodeRequest extends JvNode {
            public final FtUUID PerformanceId = new FtUUID(this);
            public final FtUUID TagId = new FtUUID(this);

            public DOPickExternalMediaCodeRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOSearchAnswer Search = new DOSearchAnswer(this);
        /**
         * Inside DOAnswer this simple name resolves to DOAnswer's own nested class, the one
         * holding Exists, and not to the request class of the same name.
         */
        public final DOExternalMediaCodeExists ExternalMediaCodeExists = new DOExternalMediaCodeExists(this);
        public final DOLookupByMediaCodeAnswer LookupByMediaCode = new DOLookupByMediaCodeAnswer(this);
        public final DOPickExternalMediaCodeAnswer PickExternalMediaCode = new DOPickExternalMediaCodeAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * The search answer lists DOMediaRef entries, the same type that LookupByMediaCode
             * returns singly.
             */
            public final FtList<DOMediaRef> MediaList = new FtList<>(this, DOMediaRef.class, "Media");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** An external media code exists. */
        public static class DOExternalMediaCodeExists extends JvNode {
            public final FtBoolean Exists = new FtBoolean(this);

            public DOExternalMediaCodeExists(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LookupByMediaCode. */
        public static class DOLookupByMediaCodeAnswer extends JvNode {
            public final DOMediaRef Media = new DOMediaRef(this);

            public DOLookupByMediaCodeAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to PickExternalMediaCode. */
        public static class DOPickExternalMediaCodeAnswer extends JvNode {
            /**
             * The picked code comes back as a plain string, the same form the existence check and
             * the lookup take as input.
             */
            public final FtString MediaCode = new FtString(this);

            public DOPickExternalMediaCodeAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
