/*
 * Describes the Save operation of the rights command. The request names an owning entity by ID and
 * lookup type, and carries a list of DORight entries, each a typed right and its value as text.
 * The answer node holds no fields. All nodes are built eagerly with their container as parent.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRightType;

/**
 * The Right command of the back office: the saving of rights (the toolbar layout of a
 * workstation or user, for one).
 */
public class DOCmd_Right extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOSaveRequest Save = new DOSaveRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Save request. */
        public static class DOSaveRequest extends JvDocument {
            /**
             * EntityId and EntityType together name the owner of the rights being saved.
             */
            public final FtUUID EntityId = new FtUUID(this);
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            /**
             * Holds any number of DORight items. DORight is declared at the command level, not
             * inside DORequest.
             */
            public final FtList<DORight> RightList = new FtList<>(this, DORight.class, "Right");

            /**
             * Lets the Save request be built with no parent, which only this class offers in this
             * file because it extends JvDocument.
             */
            public DOSaveRequest() {
            }

            public DOSaveRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * The answer has only a constructor and no fields.
         */
        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** A right. */
    public static class DORight extends JvNode {
        /**
         * Each right is a lookup-typed kind paired with a free string value, so any value type is
         * carried as text.
         */
        public final FtLookup<LkSNRightType> RightType = new FtLookup<>(this, LkSNRightType.class);
        public final FtString RightValue = new FtString(this);

        public DORight(JvNode parentNode) {
            super(parentNode);
        }
    }
}
