package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A time slot of a resource and how many are free in it. */
public class DOResourceAvailSlot extends JvDocument {
    public final FtTimestamp DateTimeFrom = new FtTimestamp(this);
    public final FtTimestamp DateTimeTo = new FtTimestamp(this);
    public final FtInteger Quantity = new FtInteger(this);

    public DOResourceAvailSlot() {
    }

    public DOResourceAvailSlot(JvNode parentNode) {
        super(parentNode);
    }
}
