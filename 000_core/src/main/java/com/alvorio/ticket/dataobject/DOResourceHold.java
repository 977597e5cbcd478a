package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A resource held for a time slot while the sale is made. */
public class DOResourceHold extends JvDocument {
    public final FtUUID ResourceHoldId = new FtUUID(this);
    public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
    public final FtTimestamp DateTimeTo = new FtTimestamp(this);

    public DOResourceHold() {
    }

    public DOResourceHold(JvNode parentNode) {
        super(parentNode);
    }
}
