/*
 * Describes one guest product with its display data and two counters, QtyTotal and QtyEncoded. How
 * many are left follows from these two counters.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A guest product a portfolio may hand out, with how many are left. */
public class DOGuestProductType extends JvDocument {
    public final FtUUID ProductId = new FtUUID(this);
    public final FtString ProductName = new FtString(this);
    public final FtString IconName = new FtString(this);
    public final FtUUID ProfilePictureId = new FtUUID(this);
    public final FtInteger QtyTotal = new FtInteger(this);
    /**
     * No field stores the remaining count; it has to be worked out from QtyTotal and QtyEncoded.
     */
    public final FtInteger QtyEncoded = new FtInteger(this);

    public DOGuestProductType() {
    }

    public DOGuestProductType(JvNode parentNode) {
        super(parentNode);
    }
}
