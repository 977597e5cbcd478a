/*
 * Describes, as a tree of typed fields, the request and answer of a command that deletes, creates,
 * loads and updates open tabs and loads the tables of an operating area. The command object owns
 * one Request node and one Answer node. Request holds a Command string beside one sub-node per
 * request kind. Answer holds sub-nodes only for GenerateOpentab, LoadOpentabs and LoadTables.
 * Every field and sub-node is created with its enclosing node as parent, so the whole tree exists
 * once the command object is built.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;
import com.alvorio.ticket.lookup.LkSNOpentabStatus;

/**
 * The Opentab command of the back office: open tabs and tables of an operating area.
 */
public class DOCmd_Opentab extends DOCmdBase {
    /**
     * Field initializers run after the base constructor returns and in declaration order, so
     * Request is built before Answer; both take this command object as parent.
     */
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * A plain string kept beside the five request sub-nodes; nothing in construction reads it,
         * so all five sub-nodes are built whatever its value.
         */
        public final FtString Command = new FtString(this);
        public final DODeleteOpentabRequest DeleteOpentab = new DODeleteOpentabRequest(this);
        public final DOGenerateOpentabRequest GenerateOpentab = new DOGenerateOpentabRequest(this);
        public final DOLoadOpentabsRequest LoadOpentabs = new DOLoadOpentabsRequest(this);
        public final DOLoadTablesRequest LoadTables = new DOLoadTablesRequest(this);
        public final DOUpdateOpentabRequest UpdateOpentab = new DOUpdateOpentabRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The DeleteOpentab request. */
        public static class DODeleteOpentabRequest extends JvNode {
            /**
             * The area and the tab id together name the tab to delete; DOAnswer has no sub-node
             * for this request.
             */
            public final FtUUID OpAreaId = new FtUUID(this);
            public final FtUUID OpentabId = new FtUUID(this);

            public DODeleteOpentabRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The GenerateOpentab request. */
        public static class DOGenerateOpentabRequest extends JvNode {
            /**
             * The time window is given as two timestamps; nothing in this class orders or checks
             * them.
             */
            public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
            public final FtTimestamp DateTimeTo = new FtTimestamp(this);
            public final FtUUID OpAreaId = new FtUUID(this);
            public final FtString OpentabDesc = new FtString(this);
            public final FtString Owner = new FtString(this);
            public final FtInteger PartyNumber = new FtInteger(this);
            public final FtUUID TableId = new FtUUID(this);
            public final FtUUID WaiterId = new FtUUID(this);

            public DOGenerateOpentabRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LoadOpentabs request. */
        public static class DOLoadOpentabsRequest extends JvNode {
            public final FtUUID OpAreaId = new FtUUID(this);
            public final FtUUID OpentabId = new FtUUID(this);
            /**
             * The lookup class is passed beside the type argument because generics are erased at
             * runtime, so this token is the only way the field can know its lookup type.
             */
            public final FtLookup<LkSNOpentabStatus> OpentabStatus = new FtLookup<>(this, LkSNOpentabStatus.class);
            public final FtUUID TableId = new FtUUID(this);
            public final FtUUID WaiterId = new FtUUID(this);

            public DOLoadOpentabsRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The LoadTables request. */
        public static class DOLoadTablesRequest extends JvNode {
            public final FtUUID OpAreaId = new FtUUID(this);

            public DOLoadTablesRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The UpdateOpentab request. */
        public static class DOUpdateOpentabRequest extends JvNode {
            /**
             * Carries a whole DOOpentabRef, the same type that LoadOpentabs returns in its list
             * and GenerateOpentab returns, so a loaded entry already has the shape this request
             * takes; DOAnswer has no sub-node for it.
             */
            public final DOOpentabRef Opentab = new DOOpentabRef(this);

            public DOUpdateOpentabRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * Only three of the five request kinds have an answer sub-node here: DeleteOpentab and
         * UpdateOpentab have none.
         */
        public final DOGenerateOpentabAnswer GenerateOpentab = new DOGenerateOpentabAnswer(this);
        public final DOLoadOpentabsAnswer LoadOpentabs = new DOLoadOpentabsAnswer(this);
        public final DOLoadTablesAnswer LoadTables = new DOLoadTablesAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to LoadOpentabs. */
        public static class DOLoadOpentabsAnswer extends JvNode {
            /**
             * The list gets its element class and the item name "OpenTab"; that name has a capital
             * T, unlike the Opentab type and field names, so it does not follow a rename of them.
             */
            public final FtList<DOOpentabRef> OpenTabList = new FtList<>(this, DOOpentabRef.class, "OpenTab");

            public DOLoadOpentabsAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to GenerateOpentab. */
        public static class DOGenerateOpentabAnswer extends JvNode {
            public final DOOpentabRef Opentab = new DOOpentabRef(this);

            public DOGenerateOpentabAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The answer to LoadTables. */
        public static class DOLoadTablesAnswer extends JvNode {
            /**
             * Tables come back as DOOpentabTable items under the item name "Table".
             */
            public final FtList<DOOpentabTable> TableList = new FtList<>(this, DOOpentabTable.class, "Table");

            public DOLoadTablesAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
