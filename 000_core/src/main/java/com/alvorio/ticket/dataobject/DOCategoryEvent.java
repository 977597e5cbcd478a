/*
 * Holds a category's events as one field, an array of id strings, rather than as a list of nested
 * records.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The events of a category. */
public class DOCategoryEvent extends JvDocument {
    public final FtStringArray EventIDs = new FtStringArray(this);

    public DOCategoryEvent() {
    }

    public DOCategoryEvent(JvNode parentNode) {
        super(parentNode);
    }
}
