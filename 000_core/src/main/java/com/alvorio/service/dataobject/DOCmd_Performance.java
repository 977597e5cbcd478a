/*
 * Describes, as a tree of typed fields, the request and answer of a command with two request
 * kinds: a performance search and a paged search of the accounts booked on one performance. The
 * Request node carries a Command string and both request sub-nodes. The Answer node carries one
 * answer sub-node for each. Every field is created with its enclosing node as parent, so the tree
 * is complete once the command object is built.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOBookedAccountRef;
import com.alvorio.ticket.dataobject.DOPerformanceRef;

/**
 * The Performance command of the back office: performance searches and the accounts booked on a
 * performance.
 */
public class DOCmd_Performance extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * A plain string beside the two request sub-nodes; both sub-nodes are built regardless of
         * its value.
         */
        public final FtString Command = new FtString(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);
        public final DOSearchBookedAccountRequest SearchBookedAccount = new DOSearchBookedAccountRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvNode {
            /**
             * The search is narrowed by event, a minimum seat count, a sellable-from timestamp and
             * a sellable-only flag. PagePos and RecordPerPage page it, yet DOSearchAnswer has no
             * TotalRecordCount, unlike the SearchBookedAccount answer.
             */
            public final FtUUID EventId = new FtUUID(this);
            public final FtInteger PagePos = new FtInteger(this);
            public final FtInteger RecordPerPage = new FtInteger(this);
            public final FtInteger SeatMinQuantity = new FtInteger(this);
            public final FtTimestamp SellableDateTimeFrom = new FtTimestamp(this);
            public final FtBoolean SellableOnly = new FtBoolean(this);

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SearchBookedAccount request. */
        public static class DOSearchBookedAccountRequest extends JvNode {
            public final FtInteger PagePos = new FtInteger(this);
            /**
             * One performance id plus the paging pair; the answer pairs the page of accounts with
             * TotalRecordCount.
             */
            public final FtUUID PerformanceId = new FtUUID(this);
            public final FtInteger RecordPerPage = new FtInteger(this);

            public DOSearchBookedAccountRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * The answer fields are declared in a different order from the request fields; that order
         * only decides the order in which the sub-nodes are constructed.
         */
        public final DOSearchBookedAccountAnswer SearchBookedAccount = new DOSearchBookedAccountAnswer(this);
        public final DOSearchAnswer Search = new DOSearchAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to SearchBookedAccount. */
        public static class DOSearchBookedAccountAnswer extends JvNode {
            public final FtList<DOBookedAccountRef> AccountList = new FtList<>(this, DOBookedAccountRef.class, "Account");
            /**
             * Sent beside the page in AccountList; it belongs to the whole search, not to the
             * returned page.
             */
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchBookedAccountAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * Items are DOPerformanceRef under the item name "Performance".
             */
            public final FtList<DOPerformanceRef> PerformanceList = new FtList<>(this, DOPerformanceRef.class, "Performance");

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
