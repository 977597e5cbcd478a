package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DODocTemplate;

/**
 * A document template entity: the template used to print receipts, tickets and reports.
 */
public class DOEnt_DocTemplate extends DOEntBase {
    public final DODocTemplate DocTemplate = new DODocTemplate(this);

    public DOEnt_DocTemplate() {
    }

    public DOEnt_DocTemplate(JvNode parentNode) {
        super(parentNode);
    }
}
