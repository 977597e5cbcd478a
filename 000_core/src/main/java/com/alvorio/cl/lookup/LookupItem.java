package com.alvorio.cl.lookup;

import com.alvorio.cl.document.FtITL;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOWsLang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One item of a lookup table. A lookup table is a class whose public static LookupItem constants
 * are its items (LkSNTicketStatus.Active, ...); an item knows its table from the class that builds
 * it, and its name from the constant that holds it.
 */
public class LookupItem {
    private static final Map<Class<?>, List<LookupItem>> tables = new ConcurrentHashMap<>();
    private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Class<?> lookupClass;
    private final int code;
    private final String description;
    private String name = null;

    /** An item of the table class that calls this constructor. */
    public LookupItem(int code, String description) {
        this(walker.getCallerClass(), code, description);
    }

    public LookupItem(Class<?> lookupClass, int code, String description) {
        this.lookupClass = lookupClass;
        this.code = code;
        this.description = description;
    }

    public Class<?> getLookupClass() {
        return lookupClass;
    }

    public int getCode() {
        return code;
    }

    /** The name of the constant that holds this item, or its code when it is not a constant. */
    public String getName() {
        if (name == null) {
            getItems(lookupClass);
            if (name == null)
                name = Integer.toString(code);
        }
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The language's text for this item (lang.Lookup.<table>.<item>), else the default description. */
    public String getDescription(DOWsLang.DOLangItem lang) {
        if (lang != null) {
            JvNode node = lang.findNode("Lookup." + getTableName() + "." + getName());
            if (node instanceof FtITL && !((FtITL) node).isNull())
                return ((FtITL) node).getText();
        }
        return description;
    }

    public String getHtmlDescription() {
        return getHtmlDescription(null);
    }

    public String getHtmlDescription(DOWsLang.DOLangItem lang) {
        return getDescription(lang).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The table's name: its class name without the Lk/LkSN prefix. */
    public String getTableName() {
        String n = lookupClass.getSimpleName();
        return n.startsWith("LkSN") ? n.substring(4) : n.startsWith("Lk") ? n.substring(2) : n;
    }

    /** True when this item is one of items. */
    public boolean isLookup(LookupItem... items) {
        for (LookupItem item : items)
            if (equals(item))
                return true;
        return false;
    }

    /** True when the field holds this item. */
    public boolean check(FtLookup<?> field) {
        return field != null && field.isLookup(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof LookupItem))
            return false;
        LookupItem o = (LookupItem) obj;
        return o.code == code && o.lookupClass == lookupClass;
    }

    @Override
    public int hashCode() {
        return lookupClass.hashCode() * 31 + code;
    }

    @Override
    public String toString() {
        return description;
    }

    /** The items of a lookup table class, in declaration order. */
    public static List<LookupItem> getItems(Class<?> lookupClass) {
        return tables.computeIfAbsent(lookupClass, c -> {
            List<LookupItem> list = new ArrayList<>();
            for (Field f : c.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && LookupItem.class.isAssignableFrom(f.getType())) {
                    try {
                        LookupItem item = (LookupItem) f.get(null);
                        if (item != null) {
                            if (item.name == null)
                                item.name = f.getName();
                            list.add(item);
                        }
                    } catch (IllegalAccessException e) {
                        // not public: not an item
                    }
                }
            }
            return list;
        });
    }

    /** The item of a lookup table with the given code, or null. */
    public static LookupItem findByCode(Class<?> lookupClass, int code) {
        for (LookupItem item : getItems(lookupClass))
            if (item.code == code)
                return item;
        return null;
    }
}
