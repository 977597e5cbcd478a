/*
 * Describes the Save operation of the repository command and its answer. The request names the
 * owning entity by ID and lookup type, and carries a file name, the content and a profile picture
 * flag. The answer returns a RepositoryId. Request and Answer are built with the command as parent
 * at construction, and each builds its single operation node in turn.
 */
package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * The Repository command of the back office: the repository of files and pictures (a profile
 * picture, for one).
 */
public class DOCmd_Repository extends DOCmdBase {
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
        public static class DOSaveRequest extends JvNode {
            /**
             * The content is a string field, so any binary file has to be put into text form
             * before it is set here.
             */
            public final FtString DocData = new FtString(this);
            /**
             * EntityId and EntityType together name the owner; neither is checked against the
             * other in this class.
             */
            public final FtUUID EntityId = new FtUUID(this);
            public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
            public final FtString FileName = new FtString(this);
            /**
             * A separate flag rather than a distinct entity type, so the same request shape serves
             * ordinary files and profile pictures.
             */
            public final FtBoolean ProfilePicture = new FtBoolean(this);

            public DOSaveRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOSaveAnswer Save = new DOSaveAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Save. */
        public static class DOSaveAnswer extends JvNode {
            /**
             * The only field in the answer, so the result of Save is reduced to one identifier.
             */
            public final FtUUID RepositoryId = new FtUUID(this);

            public DOSaveAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }
}
