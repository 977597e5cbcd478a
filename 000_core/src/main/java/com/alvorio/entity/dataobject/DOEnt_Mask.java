package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOMask;

/**
 * A mask entity: the metadata mask (the set of metadata fields) loaded by id.
 */
public class DOEnt_Mask extends DOEntBase {
    public final DOMask Mask = new DOMask(this);

    public DOEnt_Mask() {
    }

    public DOEnt_Mask(JvNode parentNode) {
        super(parentNode);
    }
}
