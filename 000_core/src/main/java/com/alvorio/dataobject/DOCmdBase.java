package com.alvorio.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The base of every back-office command document (DOCmd_Xxx). One document travels both ways: the
 * program fills the Header and the Request and posts the document's XML (getDocXML) with the
 * command code; the back office sends the same document back with the Answer filled and the Header
 * carrying the status (200 = ok), the error message and the session. A command that serves several
 * calls names the one it wants in Request.Command (the name of its Request and Answer sub-node).
 */
public abstract class DOCmdBase extends JvDocument {
    public static final String CMD_PREFIX = "DOCmd_";
    public static final int STATUS_OK = 200;

    public final DOHeader Header = new DOHeader(this);

    public DOCmdBase() {
    }

    public DOHeader getHeader() {
        return Header;
    }

    /** The command code: the class name without "DOCmd_" (DOCmd_Validate is "Validate"). */
    public String getCmdCode() {
        String name = getClass().getSimpleName();
        return name.startsWith(CMD_PREFIX) ? name.substring(CMD_PREFIX.length()) : name;
    }

    /** Who sends the command and how the back office answered it. */
    public static class DOHeader extends JvNode {
        public final FtUUID WorkstationId = new FtUUID(this);
        public final FtUUID UserAccountId = new FtUUID(this);
        public final FtTimestamp SystemTimestamp = new FtTimestamp(this);
        public final FtString Token = new FtString(this);
        public final FtString Session = new FtString(this);
        public final FtInteger StatusCode = new FtInteger(this);
        public final FtString ErrorMessage = new FtString(this);

        public DOHeader(JvNode parentNode) {
            super(parentNode);
        }
    }
}
