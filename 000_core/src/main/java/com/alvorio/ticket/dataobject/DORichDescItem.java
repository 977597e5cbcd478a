package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A part of a product's rich description (a caption and a text). */
public class DORichDescItem extends JvDocument {
    public final FtString Caption = new FtString(this);
    public final FtString Description = new FtString(this);

    public DORichDescItem() {
    }

    public DORichDescItem(JvNode parentNode) {
        super(parentNode);
    }
}
