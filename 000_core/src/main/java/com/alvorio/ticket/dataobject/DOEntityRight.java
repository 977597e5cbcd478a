/*
 * Names one holder of a right by the pair of its entity id and entity type. The id alone does not
 * say what kind of entity it is.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNEntityType;

/** An entity (user, role, workstation ...) a right is given to. */
public class DOEntityRight extends JvDocument {
    public final FtUUID UsrEntityId = new FtUUID(this);
    public final FtLookup<LkSNEntityType> UsrEntityType = new FtLookup<>(this, LkSNEntityType.class);

    public DOEntityRight() {
    }

    public DOEntityRight(JvNode parentNode) {
        super(parentNode);
    }
}
