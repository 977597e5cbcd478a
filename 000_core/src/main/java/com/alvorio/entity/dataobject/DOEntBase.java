package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/**
 * The base of every entity the object cache loads from the back office and keeps on disk
 * (DOEnt_Product, DOEnt_Workstation, ...).
 */
public class DOEntBase extends JvDocument {
    public DOEntBase() {
    }

    public DOEntBase(JvNode parentNode) {
        super(parentNode);
    }
}
