/*
 * Describes the document template command. The request carries a Command string and a
 * LoadDynDataSource node that names an entity by id and LkSNEntityType. The answer returns a
 * DODynBase for that load, plus a Search list of templates, each with its id, name and icon name.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DODynBase;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The DocTemplate command of the back office: the document templates (reports) the workstation
 * may run and their dynamic data sources.
 */
public class DOCmd_DocTemplate extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Command selects the operation the back office runs.
         */
        public final FtString Command = new FtString(this);
        public final DOLoadDynDataSourceRequest LoadDynDataSource = new DOLoadDynDataSourceRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The LoadDynDataSource request. */
        public static class DOLoadDynDataSourceRequest extends JvNode {
            /**
             * The entity is named by a plain UUID together with its type lookup.
             */
            public final FtUUID EntityId = new FtUUID(this);
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);

            public DOLoadDynDataSourceRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * The loaded data source comes back as a DODynBase object directly, not wrapped in an
         * answer node.
         */
        public final DODynBase LoadDynDataSource = new DODynBase(this);
        public final DOSearchAnswer Search = new DOSearchAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Search. */
        public static class DOSearchAnswer extends JvNode {
            /**
             * Templates are listed as DOSearchItem entries labelled DocTemplate.
             */
            public final FtList<DOSearchItem> DocTemplateList = new FtList<>(this, DOSearchItem.class, "DocTemplate");

            public DOSearchAnswer(JvNode parentNode) {
                super(parentNode);
            }

            /** A search item. */
            public static class DOSearchItem extends JvNode {
                public final FtUUID DocTemplateId = new FtUUID(this);
                public final FtString DocTemplateName = new FtString(this);
                /**
                 * Each entry carries an icon name string beside the template id and name.
                 */
                public final FtString IconName = new FtString(this);

                public DOSearchItem(JvNode parentNode) {
                    super(parentNode);
                }
            }
        }
    }
}
