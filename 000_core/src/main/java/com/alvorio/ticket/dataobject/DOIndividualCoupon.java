package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A coupon issued to one holder: the media code it is redeemed with and the promotion it gives. */
public class DOIndividualCoupon extends JvDocument {
    public final FtString MediaCode = new FtString(this);
    public final FtUUID PromoRuleId = new FtUUID(this);

    public DOIndividualCoupon() {
    }

    public DOIndividualCoupon(JvNode parentNode) {
        super(parentNode);
    }
}
