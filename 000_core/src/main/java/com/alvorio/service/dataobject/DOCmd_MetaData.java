/*
 * Declares the metadata exchange. LoadMetaData names an entity by id and type and gets back a list
 * of DOMetaDataItem entries. RandomRegenerate names an entity type and a meta field and gets back
 * one string value. Both sub-requests sit beside a Command string, and each sub-answer has the
 * same name as its request.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The MetaData command of the back office: the metadata of an entity and the regeneration of
 * random metadata values.
 */
public class DOCmd_MetaData extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Both sub-requests are final fields, so each is always built with the request, whatever
         * Command holds.
         */
        public final FtString Command = new FtString(this);
        public final DOLoadMetaDataRequest LoadMetaData = new DOLoadMetaDataRequest(this);
        /**
         * Here DORandomRegenerate is DORequest's nested class, which holds an entity type and a
         * field id. DOAnswer has its own class with that simple name, which holds a Value.
         */
        public final DORandomRegenerate RandomRegenerate = new DORandomRegenerate(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The LoadMetaData request. */
        public static class DOLoadMetaDataRequest extends JvNode {
            public final FtUUID EntityId = new FtUUID(this);
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);

            public DOLoadMetaDataRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A random regenerate. */
        public static class DORandomRegenerate extends JvNode {
            /**
             * Regeneration names an entity type and a meta field but, unlike LoadMetaData, no
             * entity id.
             */
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            public final FtUUID MetaFieldId = new FtUUID(this);

            public DORandomRegenerate(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOLoadMetaDataAnswer LoadMetaData = new DOLoadMetaDataAnswer(this);
        /**
         * Within DOAnswer this name resolves to DOAnswer's nested class, so this field holds the
         * Value node and not the request node.
         */
        public final DORandomRegenerate RandomRegenerate = new DORandomRegenerate(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to LoadMetaData. */
        public static class DOLoadMetaDataAnswer extends JvNode {
            public final FtList<DOMetaDataItem> MetaDataList = new FtList<>(this, DOMetaDataItem.class, "MetaData");

            public DOLoadMetaDataAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** A random regenerate. */
        public static class DORandomRegenerate extends JvNode {
            /**
             * The regenerated value comes back as one plain string.
             */
            public final FtString Value = new FtString(this);

            public DORandomRegenerate(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
