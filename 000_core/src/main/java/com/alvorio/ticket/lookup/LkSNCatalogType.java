package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: kind of a catalog node: a folder of other nodes or an entity (product, event, promotion ...).
 */
public class LkSNCatalogType {
    public static final LookupItem Folder = new LookupItem(1, "Folder");
    public static final LookupItem Entity = new LookupItem(2, "Entity");
}
