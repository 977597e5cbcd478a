package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvNode;

/**
 * The cached list entity of the promotion rules, with the product each rule is sold as.
 */
public class DOEnt_PromoRuleList extends DOEntBase {
    public final FtList<DOPromoRuleItem> PromoRuleList = new FtList<>(this, DOPromoRuleItem.class, "PromoRule");

    public DOEnt_PromoRuleList() {
    }

    public DOEnt_PromoRuleList(JvNode parentNode) {
        super(parentNode);
    }

    /** A promo rule item. */
    public static class DOPromoRuleItem extends JvNode {
        public final FtUUID ProductId = new FtUUID(this);

        public DOPromoRuleItem(JvNode parentNode) {
            super(parentNode);
        }
    }
}
