package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;

/**
 * The Entity command of the back office: the loading of one cached entity (DOEnt_Xxx) by class
 * and id.
 */
public class DOCmd_Entity extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString EntityClass = new FtString(this);
        public final FtUUID EntityId = new FtUUID(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final FtString EntityXML = new FtString(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }
    }
}
