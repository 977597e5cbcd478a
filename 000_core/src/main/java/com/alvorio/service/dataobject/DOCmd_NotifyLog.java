package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.snapp.dataobject.DOSaveNotifyLogRequest;

/**
 * The NotifyLog command of the back office: the notification logs the program posts.
 */
public class DOCmd_NotifyLog extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOSaveNotifyLogRequest SaveNotifyLog = new DOSaveNotifyLogRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }
}
