/*
 * Groups products under one shown button with its own name, extended name, status, picture and
 * colours, and holds the products as a list. The status uses the same lookup class as
 * DOProduct.ProductStatus.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNProductStatus;

/** A family of products shown as one button. */
public class DOProductFamily extends JvDocument {
    public final FtString ProductFamilyName = new FtString(this);
    public final FtString ProductFamilyNameExt = new FtString(this);
    public final FtBoolean ShowNameExt = new FtBoolean(this);
    public final FtLookup<LkSNProductStatus> ProductFamilyStatus =
            new FtLookup<>(this, LkSNProductStatus.class);
    public final FtUUID ProfilePictureId = new FtUUID(this);
    public final FtString BackgroundColor = new FtString(this);
    public final FtString ForegroundColor = new FtString(this);
    /**
     * The list's element type is the nested DOProductItem below, not DOEvent.DOProductItem itself,
     * though the nested class adds no fields.
     */
    public final FtList<DOProductItem> ProductList = new FtList<>(this, DOProductItem.class);

    /** A product of the family. */
    public static class DOProductItem extends DOEvent.DOProductItem {
        /**
         * Both constructors only pass through to DOEvent.DOProductItem, so a family entry has
         * exactly the fields of an event's product item.
         */
        public DOProductItem() {
        }

        public DOProductItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOProductFamily() {
    }

    public DOProductFamily(JvNode parentNode) {
        super(parentNode);
    }
}
