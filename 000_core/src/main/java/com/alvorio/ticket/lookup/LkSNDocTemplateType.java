package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: purpose of a document template; Receipt has the same code as LkSNDocEditorType.Receipt.
 */
public class LkSNDocTemplateType {
    public static final LookupItem Receipt = new LookupItem(1, "Receipt");
    public static final LookupItem OrderConfirmation = new LookupItem(2, "Order confirmation");
}
