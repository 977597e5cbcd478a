package com.alvorio.cl.document;

import com.alvorio.cl.lookup.LookupItem;

/**
 * A field holding an item of a lookup table (a class of LookupItem constants, such as
 * LkSNTicketStatus). It is stored and written as the item's code.
 */
public class FtLookup<T> extends JvFieldNode {
    private final Class<T> lookupClass;

    public FtLookup(JvNode parentNode, Class<T> lookupClass) {
        super(parentNode);
        this.lookupClass = lookupClass;
    }

    @Override
    protected Object convert(Object v) {
        if (v instanceof LookupItem)
            return v;
        int code;
        if (v instanceof Number)
            code = ((Number) v).intValue();
        else {
            String s = v.toString().trim();
            if (s.isEmpty())
                return null;
            code = Integer.parseInt(s);
        }
        LookupItem item = LookupItem.findByCode(lookupClass, code);
        return item != null ? item : new LookupItem(lookupClass, code, Integer.toString(code));
    }

    public LookupItem getLkValue() {
        return (LookupItem) getValue();
    }

    public void setLkValue(LookupItem item) {
        setValue(item);
    }

    public boolean isLookup(LookupItem... items) {
        LookupItem v = getLkValue();
        return v != null && v.isLookup(items);
    }

    /** The item's description in the language (its default description when lang is null), or "" when empty. */
    public String getLookupDesc(com.alvorio.dataobject.DOWsLang.DOLangItem lang) {
        LookupItem v = getLkValue();
        return v == null ? "" : v.getDescription(lang);
    }

    /** The item's default description, or "" when empty. */
    public String getLookupDesc() {
        return getLookupDesc(null);
    }

    @Override
    public String getDisplayText() {
        return isNull() ? null : getLookupDesc();
    }

    /** The item's description in the loaded language, or "" when empty. */
    public String getHtmlLookupDesc(com.alvorio.dataobject.DOWsLang.DOLangItem lang) {
        LookupItem v = getLkValue();
        return v == null ? "" : v.getHtmlDescription(lang);
    }
}
