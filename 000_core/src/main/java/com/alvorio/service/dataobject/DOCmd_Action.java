/*
 * Models the action command's request and answer trees: a Command string plus one sub-node per
 * operation in the request, and same-named answer sub-nodes. Search pages the actions of one sale
 * through PagePos and RecordPerPage. Its answer returns action items with two statuses, two
 * timestamps and an id, plus a TotalRecordCount. LastResEmail identifies a sale by code and id and
 * answers only with an ActionId.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNActionStatus;

/**
 * The Action command of the back office: searches of actions (e-mails and other jobs) and the
 * order confirmation e-mail of the last reservation.
 */
public class DOCmd_Action extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Selects the operation; both operation sub-nodes are always present, whatever Command
         * holds.
         */
        public final FtString Command = new FtString(this);
        public final DOLastResEmail LastResEmail = new DOLastResEmail(this);
        public final DOSearchRequest Search = new DOSearchRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Search request. */
        public static class DOSearchRequest extends JvDocument {
            /**
             * With TotalRecordCount 45 and RecordPerPage 20 in the answer, the actions span 3
             * pages.
             */
            public final FtInteger PagePos = new FtInteger(this);
            public final FtInteger RecordPerPage = new FtInteger(this);
            /**
             * The search is scoped to one sale, by the same kind of id that LastResEmail carries.
             */
            public final FtUUID SaleId = new FtUUID(this);

            /**
             * The no-argument constructor builds the search without a parent node, unlike
             * DOLastResEmail.
             */
            public DOSearchRequest() {
            }

            public DOSearchRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A last res email. */
        public static class DOLastResEmail extends JvNode {
            /**
             * The sale is given both by its code and by its id.
             */
            public final FtString SaleCode = new FtString(this);
            public final FtUUID SaleId = new FtUUID(this);

            public DOLastResEmail(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOLastResEmailAnswer LastResEmail = new DOLastResEmailAnswer(this);
        public final DOSearchAnswer Search = new DOSearchAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * Items are DOActionItem nodes labelled Action, and TotalRecordCount is reported
             * beside the page.
             */
            public final FtList<DOActionItem> ActionList = new FtList<>(this, DOActionItem.class, "Action");
            public final FtInteger TotalRecordCount = new FtInteger(this);

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }

            /** An action item. */
            public static class DOActionItem extends JvNode {
                /**
                 * Each item carries two typed lookups: a general status from LkCommonStatus and an
                 * action-specific one from LkSNActionStatus.
                 */
                public final FtLookup<LkCommonStatus> CommonStatus = new FtLookup<>(this, LkCommonStatus.class);
                public final FtLookup<LkSNActionStatus> ActionStatus = new FtLookup<>(this, LkSNActionStatus.class);
                /**
                 * These are timestamps rather than dates, so they carry the time of day as well.
                 */
                public final FtTimestamp CloseDateTime = new FtTimestamp(this);
                public final FtTimestamp CreateDateTime = new FtTimestamp(this);
                public final FtUUID ActionId = new FtUUID(this);

                public DOActionItem(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }

        /** The answer to LastResEmail. */
        public static class DOLastResEmailAnswer extends JvNode {
            /**
             * Only the action id comes back; it can be matched against the ActionId of Search
             * answer items.
             */
            public final FtUUID ActionId = new FtUUID(this);

            public DOLastResEmailAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
