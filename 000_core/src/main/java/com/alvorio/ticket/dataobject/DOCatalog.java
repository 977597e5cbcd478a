/*
 * Models one node of a catalog tree. Each DOCatalog carries its own identity, display settings and
 * the entity it points to. Its Nodes list holds child nodes of the same class, so the tree can
 * nest to any depth. ParentCatalogId stores the parent's id as a plain UUID, so a node refers to
 * its parent without holding it.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNButtonDisplayType;
import com.alvorio.ticket.lookup.LkSNCatalogType;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * A catalog node: a folder, or a button for an event, a product or a promotion, with its child
 * nodes.
 */
public class DOCatalog extends JvDocument {
    public final FtString BackgroundColor = new FtString(this);
    public final FtLookup<LkSNButtonDisplayType> ButtonDisplayType =
            new FtLookup<>(this, LkSNButtonDisplayType.class);
    public final FtUUID CatalogId = new FtUUID(this);
    public final FtString CatalogName = new FtString(this);
    public final FtString CatalogNameExt = new FtString(this);
    public final FtLookup<LkSNCatalogType> CatalogType = new FtLookup<>(this, LkSNCatalogType.class);
    /**
     * EntityId is read together with EntityType, which tells what kind of entity the id names.
     */
    public final FtUUID EntityId = new FtUUID(this);
    public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
    public final FtString ForegroundColor = new FtString(this);
    public final FtString IconName = new FtString(this);
    /**
     * Children are DOCatalog again, so a walk over the whole tree has to recurse through this
     * list.
     */
    public final FtList<DOCatalog> Nodes = new FtList<>(this, DOCatalog.class);
    public final FtUUID ParentCatalogId = new FtUUID(this);
    public final FtUUID ProfilePictureId = new FtUUID(this);
    public final FtBoolean ShowNameExt = new FtBoolean(this);

    public DOCatalog() {
    }

    public DOCatalog(JvNode parentNode) {
        super(parentNode);
    }
}
