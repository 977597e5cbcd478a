package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOCatalog;

/**
 * A catalog entity: the catalog tree loaded by id.
 */
public class DOEnt_Catalog extends DOEntBase {
    public final DOCatalog Catalog = new DOCatalog(this);

    public DOEnt_Catalog() {
    }

    public DOEnt_Catalog(JvNode parentNode) {
        super(parentNode);
    }
}
