package com.alvorio.cl.lookup;

import java.util.List;

/**
 * A lookup table handled as an object (LkSN.EntityType, ...): finds the items of its class.
 */
public class LookupTable {
    private final Class<?> lookupClass;

    public LookupTable(Class<?> lookupClass) {
        this.lookupClass = lookupClass;
    }

    public Class<?> getLookupClass() {
        return lookupClass;
    }

    public List<LookupItem> getItems() {
        return LookupItem.getItems(lookupClass);
    }

    /** The item with this code, or null. */
    public LookupItem findItemByCode(int code) {
        return LookupItem.findByCode(lookupClass, code);
    }

    /** The item whose code is the given text, or null. */
    public LookupItem getItemByCode(String code) {
        try {
            return findItemByCode(Integer.parseInt(code.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }
}
