/*
 * Describes an event as flat fields plus one nested list. The flat fields give its identity and
 * names, status, cross-platform link, sale window, picture, colors and tag ids. ProductList then
 * holds a DOProductItem for each product. Each product item carries its own id, name and status
 * lookup, so a product's state is read from its item, apart from EventStatus.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtStringArray;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.lookup.LkSNCrossEventStatus;
import com.alvorio.ticket.lookup.LkSNEventStatus;
import com.alvorio.ticket.lookup.LkSNProductStatus;

/** An event: what it is, when it is on sale, its products. */
public class DOEvent extends JvDocument {
    public final FtUUID EventId = new FtUUID(this);
    public final FtString EventName = new FtString(this);
    public final FtString EventNameExt = new FtString(this);
    /**
     * ShowNameExt is a flag stored beside EventNameExt; the extended name is kept whether or not
     * the flag is set.
     */
    public final FtBoolean ShowNameExt = new FtBoolean(this);
    public final FtLookup<LkSNEventStatus> EventStatus = new FtLookup<>(this, LkSNEventStatus.class);
    public final FtLookup<LkSNCrossEventStatus> CrossEventStatus =
            new FtLookup<>(this, LkSNCrossEventStatus.class);
    public final FtUUID CrossPlatformId = new FtUUID(this);
    /**
     * The sale window is held as FtDate values, unlike the FtTimestamp fields used for moments in
     * other records.
     */
    public final FtDate OnSaleFrom = new FtDate(this);
    public final FtDate OnSaleTo = new FtDate(this);
    public final FtUUID ProfilePictureId = new FtUUID(this);
    public final FtString BackgroundColor = new FtString(this);
    public final FtString ForegroundColor = new FtString(this);
    /**
     * Tags are held as an array of id strings, not as nested records.
     */
    public final FtStringArray TagIDs = new FtStringArray(this);
    public final FtList<DOProductItem> ProductList = new FtList<>(this, DOProductItem.class);

    /** A product of the event. */
    public static class DOProductItem extends JvDocument {
        public final FtUUID ProductId = new FtUUID(this);
        public final FtString ProductName = new FtString(this);
        public final FtLookup<LkSNProductStatus> ProductStatus = new FtLookup<>(this, LkSNProductStatus.class);

        public DOProductItem() {
        }

        public DOProductItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOEvent() {
    }

    public DOEvent(JvNode parentNode) {
        super(parentNode);
    }
}
