/*
 * Carries one message: its id, its creation time, the creating user's name, a title and a body,
 * plus two flags, ForcePopupDialog and ReadByUser.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A message sent to the workstation by the back office. */
public class DOMessage extends JvDocument {
    public final FtUUID MessageId = new FtUUID(this);
    public final FtTimestamp CreateDateTime = new FtTimestamp(this);
    public final FtString CreateUserAccountName = new FtString(this);
    public final FtBoolean ForcePopupDialog = new FtBoolean(this);
    public final FtString Message = new FtString(this);
    public final FtString MessageName = new FtString(this);
    /**
     * ReadByUser is stored on the message document itself, not in any separate list of readers.
     */
    public final FtBoolean ReadByUser = new FtBoolean(this);

    public DOMessage() {
    }

    public DOMessage(JvNode parentNode) {
        super(parentNode);
    }
}
