package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** The cart items that can be paid with one kind of membership points, and what that costs. */
public class DOMembershipPointPayableItems extends JvDocument {
    public final FtUUID MembershipPointId = new FtUUID(this);
    public final FtList<DOPayableItem> PayableItemList = new FtList<>(this, DOPayableItem.class);
    public final FtCurrency TotalAmount = new FtCurrency(this);
    public final FtCurrency TotalPoints = new FtCurrency(this);

    /** An item payable with the points. */
    public static class DOPayableItem extends JvDocument {
        public final FtUUID PortfolioId = new FtUUID(this);

        public DOPayableItem() {
        }

        public DOPayableItem(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOMembershipPointPayableItems() {
    }

    public DOMembershipPointPayableItems(JvNode parentNode) {
        super(parentNode);
    }
}
