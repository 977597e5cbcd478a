package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOProductFamily;

/**
 * A product family entity: the family document loaded by id.
 */
public class DOEnt_ProductFamily extends DOEntBase {
    public final DOProductFamily ProductFamily = new DOProductFamily(this);

    public DOEnt_ProductFamily() {
    }

    public DOEnt_ProductFamily(JvNode parentNode) {
        super(parentNode);
    }
}
