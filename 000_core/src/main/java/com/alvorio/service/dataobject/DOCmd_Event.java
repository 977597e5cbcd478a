/*
 * Describes the event search exchange. The request carries a Command string and a Search node with
 * free text and paging, and the answer returns the matching events as DOEventRef items labelled
 * Event.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOEventRef;

/**
 * The Event command of the back office: event searches.
 */
public class DOCmd_Event extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Command selects the operation, and Search is the only operation node here.
         */
        public final FtString Command = new FtString(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvNode {
            public final FtString FullText = new FtString(this);
            /**
             * PagePos and RecordPerPage page the results, but unlike the account and action
             * searches the answer carries no TotalRecordCount.
             */
            public final FtInteger PagePos = new FtInteger(this);
            public final FtInteger RecordPerPage = new FtInteger(this);

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOSearchAnswer Search = new DOSearchAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            public final FtList<DOEventRef> EventList = new FtList<>(this, DOEventRef.class, "Event");

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
