/*
 * Wraps one DOCategory node whose CategoryList holds more DOCategory nodes, so a category tree of
 * any depth hangs under the single Category field. Every field is built with `this` as its parent,
 * and Java runs field initializers only after the super constructor returns, so a node is already
 * attached to its parent before its own fields register with it. The no-argument constructor makes
 * a standalone entity; the other one hangs the entity under an existing node.
 */
package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNEntityType;

/**
 * A category entity: a category with its sub-categories, as the category tree of products,
 * events and accounts is browsed.
 */
public class DOEnt_Category extends DOEntBase {
    public final DOCategory Category = new DOCategory(this);

    public DOEnt_Category() {
    }

    public DOEnt_Category(JvNode parentNode) {
        super(parentNode);
    }

    /** A category. */
    public static class DOCategory extends JvNode {
        public final FtString BackgroundColor = new FtString(this);
        public final FtUUID CategoryId = new FtUUID(this);
        /**
         * The item type is DOCategory itself, so nesting recurses through this field; a category
         * with no items here has no sub-categories.
         */
        public final FtList<DOCategory> CategoryList = new FtList<>(this, DOCategory.class, "Category");
        public final FtString CategoryName = new FtString(this);
        public final FtString CategoryNameExt = new FtString(this);
        /**
         * The entity type is a lookup typed by LkSNEntityType rather than a free string.
         */
        public final FtLookup<LkSNEntityType> EntityType = new FtLookup<>(this, LkSNEntityType.class);
        public final FtString ForegroundColor = new FtString(this);
        /**
         * Unlike CategoryId and ProfilePictureId, which are UUID fields, the location account,
         * mask and tag ids are kept as string arrays.
         */
        public final FtStringArray LocationAccountIDs = new FtStringArray(this);
        public final FtStringArray MaskIDs = new FtStringArray(this);
        public final FtUUID ProfilePictureId = new FtUUID(this);
        public final FtBoolean ShowNameExt = new FtBoolean(this);
        public final FtStringArray TagIDs = new FtStringArray(this);

        public DOCategory(JvNode parentNode) {
            super(parentNode);
        }
    }
}
