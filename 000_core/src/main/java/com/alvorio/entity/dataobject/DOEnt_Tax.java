package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOTax;

/**
 * A tax entity: the tax document (code, name, rate or computing plugin) loaded by id.
 */
public class DOEnt_Tax extends DOEntBase {
    public final DOTax Tax = new DOTax(this);

    public DOEnt_Tax() {
    }

    public DOEnt_Tax(JvNode parentNode) {
        super(parentNode);
    }
}
