/*
 * Records one chosen material as the same ProductBOMId and MaterialProductId pair that
 * DOProduct.DOMaterial holds, without names.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A material chosen for a cart item detail. */
public class DOSelectedMaterial extends JvDocument {
    public final FtUUID ProductBOMId = new FtUUID(this);
    public final FtUUID MaterialProductId = new FtUUID(this);

    public DOSelectedMaterial() {
    }

    public DOSelectedMaterial(JvNode parentNode) {
        super(parentNode);
    }
}
