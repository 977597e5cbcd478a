/*
 * Wraps a single UUID, LocationAccountId, as a document that can be built alone or under a parent
 * node.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A location an entity belongs to. */
public class DOLocationOwner extends JvDocument {
    public final FtUUID LocationAccountId = new FtUUID(this);

    public DOLocationOwner() {
    }

    public DOLocationOwner(JvNode parentNode) {
        super(parentNode);
    }
}
