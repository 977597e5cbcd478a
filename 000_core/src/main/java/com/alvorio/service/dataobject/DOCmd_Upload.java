package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.lookup.LkSNUploadType;

/**
 * The Upload command of the back office: the upload of a posted document (a transaction) the
 * server processes later.
 */
public class DOCmd_Upload extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final DOAddRequest Add = new DOAddRequest(this);
        public final FtString Command = new FtString(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Add request. */
        public static class DOAddRequest extends JvNode {
            public final FtString MsgRequest = new FtString(this);
            public final FtUUID UploadId = new FtUUID(this);
            public final FtLookup<LkSNUploadType> UploadType = new FtLookup<>(this, LkSNUploadType.class);

            public DOAddRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }
}
