/*
 * Carries only what a list needs to show an event: its id, code, name and icon name. It has no
 * products or sale dates.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** An event in a list. */
public class DOEventRef extends JvDocument {
    public final FtUUID EventId = new FtUUID(this);
    public final FtString EventCode = new FtString(this);
    public final FtString EventName = new FtString(this);
    public final FtString IconName = new FtString(this);

    public DOEventRef() {
    }

    public DOEventRef(JvNode parentNode) {
        super(parentNode);
    }
}
