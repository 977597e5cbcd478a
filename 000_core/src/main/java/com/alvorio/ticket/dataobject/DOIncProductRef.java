/*
 * Tracks a product included in a ticket with two integer counts: QtyTotal, the number included,
 * and QtyAvailable, the number still left.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A product included in a ticket, with how many are left. */
public class DOIncProductRef extends JvDocument {
    public final FtUUID ProductId = new FtUUID(this);
    public final FtInteger QtyTotal = new FtInteger(this);
    public final FtInteger QtyAvailable = new FtInteger(this);

    public DOIncProductRef() {
    }

    public DOIncProductRef(JvNode parentNode) {
        super(parentNode);
    }
}
