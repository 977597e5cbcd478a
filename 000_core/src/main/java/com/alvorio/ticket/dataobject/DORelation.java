/*
 * Names one kind of link between accounts in both directions under a single RelationId, with
 * RelationName for one side and ReverseRelationName for the other.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A kind of relation between two accounts. */
public class DORelation extends JvDocument {
    public final FtUUID RelationId = new FtUUID(this);
    public final FtString RelationName = new FtString(this);
    public final FtString ReverseRelationName = new FtString(this);

    public DORelation() {
    }

    public DORelation(JvNode parentNode) {
        super(parentNode);
    }
}
