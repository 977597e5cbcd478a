/*
 * Describes the cache refresh exchange. The request sends the last sequence number seen and the
 * entity types of interest. The answer lists changed entities, each with id, type, an
 * insert/update flag and its own sequence, plus HasMoreData and MostRecentSequence.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The EntityChange command of the back office: the entities changed since a sequence number, so
 * the local cache can refresh them.
 */
public class DOCmd_EntityChange extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtInteger LastSequence = new FtInteger(this);
        /**
         * An integer array of type codes, so one request can cover several entity types.
         */
        public final FtIntArray EntityTypes = new FtIntArray(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final FtList<DOEntity> EntityList = new FtList<>(this, DOEntity.class, "Entity");
        /**
         * HasMoreData and MostRecentSequence let a caller tell whether another request starting
         * from a newer sequence is needed.
         */
        public final FtBoolean HasMoreData = new FtBoolean(this);
        public final FtInteger MostRecentSequence = new FtInteger(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** An entity. */
        public static class DOEntity extends JvNode {
            public final FtUUID EntityId = new FtUUID(this);
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            /**
             * InsertUpdate is one boolean per entity, so each change is reported as one of two
             * states.
             */
            public final FtBoolean InsertUpdate = new FtBoolean(this);
            public final FtInteger Sequence = new FtInteger(this);

            public DOEntity(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
