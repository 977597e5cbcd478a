/*
 * Declares the entity-lock exchange. The request holds an acquire and a release sub-request beside
 * a Command string, and each names an entity by id and entity type and carries a StrongLock flag.
 * Only acquiring has an answer node, which reports whether the lock was taken, together with a
 * DOLockInfo node.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOLockInfo;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The Lock command of the back office: locks on entities (sales, portfolios, vouchers) while a
 * workstation edits them.
 */
public class DOCmd_Lock extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        /**
         * Both sub-requests are final fields, so each is always built with the request, whatever
         * Command holds.
         */
        public final DOAcquireLockRequest AcquireLock = new DOAcquireLockRequest(this);
        public final FtString Command = new FtString(this);
        public final DOReleaseLockRequest ReleaseLock = new DOReleaseLockRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The AcquireLock request. */
        public static class DOAcquireLockRequest extends JvNode {
            public final FtUUID EntityId = new FtUUID(this);
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            public final FtBoolean StrongLock = new FtBoolean(this);

            public DOAcquireLockRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The ReleaseLock request. */
        public static class DOReleaseLockRequest extends JvNode {
            /**
             * The release request repeats the acquire fields, StrongLock included, in a separate
             * type, so a change to one class does not reach the other.
             */
            public final FtUUID EntityId = new FtUUID(this);
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            public final FtBoolean StrongLock = new FtBoolean(this);

            public DOReleaseLockRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        /**
         * DOAnswer holds only AcquireLock, so a release has no answer fields of its own in this
         * object.
         */
        public final DOAcquireLockAnswer AcquireLock = new DOAcquireLockAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to AcquireLock. */
        public static class DOAcquireLockAnswer extends JvNode {
            public final FtBoolean Acquired = new FtBoolean(this);
            /**
             * LockInfo is a final field built with the answer, so the node is present whether
             * Acquired is true or false.
             */
            public final DOLockInfo LockInfo = new DOLockInfo(this);

            public DOAcquireLockAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
