/*
 * Declares the workstation message exchange. It has a Search request by user account and
 * workstation and a SetAsRead request naming one message, both beside a Command string. Only
 * Search has an answer node, which returns a list of DOMessage entries together with a
 * BoxCashLimitWarn flag.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOMessage;

/**
 * The Message command of the back office: the messages sent to the workstation.
 */
public class DOCmd_Message extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Both sub-requests are final fields built with the request, whatever Command holds.
         */
        public final FtString Command = new FtString(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);
        public final DOSetAsReadRequest SetAsRead = new DOSetAsReadRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvNode {
            public final FtUUID UserAccountId = new FtUUID(this);
            public final FtUUID WorkstationId = new FtUUID(this);

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The SetAsRead request. */
        public static class DOSetAsReadRequest extends JvNode {
            /**
             * SetAsRead names a single message by id, so marking several messages takes one
             * request each.
             */
            public final FtUUID MessageId = new FtUUID(this);

            public DOSetAsReadRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * DOAnswer holds only Search, so SetAsRead has no answer fields of its own here.
         */
        public final DOSearchAnswer Search = new DOSearchAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * The warning flag travels beside the message list in the same answer, as its own
             * field and not as a message entry.
             */
            public final FtBoolean BoxCashLimitWarn = new FtBoolean(this);
            public final FtList<DOMessage> MessageList = new FtList<>(this, DOMessage.class, "Message");

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
