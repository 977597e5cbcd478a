package com.alvorio.service.dataobject;

import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNSeatHoldStatus;

/**
 * The Hold command of the back office: seat holds on performances and their status changes.
 * Hold takes (or, with the HoldId of the cart, replaces) the seats of the cart's seated items: the
 * seats picked by hand, and free seats of the item's category up to its quantity; the answer
 * names the hold and the seats held per item. HoldStatus then keeps (Hold), fixes for the sale
 * (Freeze) or gives back (Released) the seats of the hold.
 */
public class DOCmd_Hold extends DOCmdBase {
    public final DORequest Request = new DORequest(this);
    public final DOAnswer Answer = new DOAnswer(this);

    /** What the program sends. */
    public static class DORequest extends JvNode {
        public final FtString Command = new FtString(this);
        public final DOHoldRequest Hold = new DOHoldRequest(this);
        public final DOHoldStatusRequest HoldStatus = new DOHoldStatusRequest(this);

        public DORequest(JvNode parentNode) {
            super(parentNode);
        }

        /** The Hold request: the seats wanted, per cart item and performance. */
        public static class DOHoldRequest extends JvNode {
            /** The hold to change (the cart's HoldId); empty for a new hold. */
            public final FtUUID HoldId = new FtUUID(this);
            public final FtList<DOHoldItem> ItemList = new FtList<>(this, DOHoldItem.class, "Item");

            public DOHoldRequest(JvNode parentNode) {
                super(parentNode);
            }
        }

        /** The HoldStatus request. */
        public static class DOHoldStatusRequest extends JvNode {
            public final FtUUID HoldId = new FtUUID(this);
            public final FtLookup<LkSNSeatHoldStatus> HoldStatus = new FtLookup<>(this, LkSNSeatHoldStatus.class);

            public DOHoldStatusRequest(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /** What the back office answers. */
    public static class DOAnswer extends JvNode {
        public final DOHoldAnswer Hold = new DOHoldAnswer(this);

        public DOAnswer(JvNode parentNode) {
            super(parentNode);
        }

        /** The answer to Hold: the hold's id and the items with the seats held for them. */
        public static class DOHoldAnswer extends JvNode {
            public final FtUUID HoldId = new FtUUID(this);
            public final FtList<DOHoldItem> ItemList = new FtList<>(this, DOHoldItem.class, "Item");

            public DOHoldAnswer(JvNode parentNode) {
                super(parentNode);
            }
        }
    }

    /**
     * The seats of one cart item on one performance: asked for (Quantity, seats picked by hand in
     * SeatList with ManualPick) and, in the answer, held (SeatList with the seats' names, SeatMapId
     * the performance's seat map).
     */
    public static class DOHoldItem extends JvNode {
        public final FtUUID ShopCartItemId = new FtUUID(this);
        public final FtUUID PerformanceId = new FtUUID(this);
        public final FtUUID SeatMapId = new FtUUID(this);
        public final FtUUID SeatCategoryId = new FtUUID(this);
        public final FtInteger Quantity = new FtInteger(this);
        public final FtList<DOShopCart.DOShopCartItem.DOCartSeat> SeatList =
                new FtList<>(this, DOShopCart.DOShopCartItem.DOCartSeat.class, "Seat");

        public DOHoldItem(JvNode parentNode) {
            super(parentNode);
        }
    }
}
