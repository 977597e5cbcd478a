/*
 * Carries two ticket operations. GetMembershipLimitQty asks, for a product on a portfolio, how
 * many units are given in total and how many are left. Search returns a page of DOTicketRef items
 * with a count. Both request sub-nodes extend JvDocument, so each can also be built without a
 * parent, while the answer nodes are plain JvNode children. Request.Command stands beside both
 * sub-nodes, which are built at construction.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOTicketRef;

/**
 * The Ticket command of the back office: ticket searches and membership limits.
 */
public class DOCmd_Ticket extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOGetMembershipLimitQtyRequest GetMembershipLimitQty = new DOGetMembershipLimitQtyRequest(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The GetMembershipLimitQty request: a product taken on a membership (its portfolio). */
        public static class DOGetMembershipLimitQtyRequest extends JvDocument {
            public final FtUUID PortfolioId = new FtUUID(this);
            public final FtUUID ProductId = new FtUUID(this);

            /**
             * The no-argument constructor builds the request with no parent, as a document of its
             * own.
             */
            public DOGetMembershipLimitQtyRequest() {
            }

            public DOGetMembershipLimitQtyRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvDocument {
            public final FtInteger PagePos = new FtInteger(this);
            public final FtUUID PortfolioId = new FtUUID(this);
            /**
             * PagePos and RecordPerPage choose the page, and the answer's TotalRecordCount is a
             * count kept apart from the items in TicketList.
             */
            public final FtInteger RecordPerPage = new FtInteger(this);
            public final FtUUID UpgradeTicketId = new FtUUID(this);

            public DOSearchRequest() {
            }

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOGetMembershipLimitQtyAnswer GetMembershipLimitQty = new DOGetMembershipLimitQtyAnswer(this);
        public final DOSearchAnswer Search = new DOSearchAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to GetMembershipLimitQty: units of the product the membership gives, and those left. */
        public static class DOGetMembershipLimitQtyAnswer extends JvNode {
            /**
             * The units already taken follow as QtyTotal minus QtyAvailable; for example, 10 minus
             * 3 gives 7.
             */
            public final FtInteger QtyTotal = new FtInteger(this);
            public final FtInteger QtyAvailable = new FtInteger(this);

            public DOGetMembershipLimitQtyAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            public final FtList<DOTicketRef> TicketList = new FtList<>(this, DOTicketRef.class, "Ticket");
            /**
             * The transaction search answer calls its count RecordCount, but this one is named
             * TotalRecordCount.
             */
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
