/*
 * Describes the sale channel search as a tree of nodes. The command object owns Request and
 * Answer, each nested node is built with its enclosing node as parent, and typed fields (FtString,
 * FtLookup, FtList) hold the values. The caller fills Request.Command and
 * Request.Search.SaleChannelType, and reads the channels back from Answer.Search.SaleChannelList.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.lookup.LkSNSaleChannelType;

/**
 * The SaleChannel command of the back office: sale channel searches.
 */
public class DOCmd_SaleChannel extends DOCmdBase {
    /**
     * Both halves are final and created with the command as parent when the command is
     * constructed, so neither is ever null.
     */
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvNode {
            public final FtLookup<LkSNSaleChannelType> SaleChannelType = new FtLookup<>(this, LkSNSaleChannelType.class);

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
            /**
             * Items are DOSaleChannel nodes; the list is given the item class and the name
             * SaleChannel, not items already built.
             */
            public final FtList<DOSaleChannel> SaleChannelList = new FtList<>(this, DOSaleChannel.class, "SaleChannel");

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
