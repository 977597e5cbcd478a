/*
 * Holds a flat list of DODocTemplateRef items, each added under the item name "DocTemplate", with
 * no other fields on the entity.
 */
package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DODocTemplateRef;

/**
 * The list of document templates offered for order confirmations.
 */
public class DOEnt_OrderConfTemplateList extends DOEntBase {
    /**
     * Items are references to templates, not full DODocTemplate documents.
     */
    public final FtList<DODocTemplateRef> DocTemplateList = new FtList<>(this, DODocTemplateRef.class, "DocTemplate");

    public DOEnt_OrderConfTemplateList() {
    }

    public DOEnt_OrderConfTemplateList(JvNode parentNode) {
        super(parentNode);
    }
}
