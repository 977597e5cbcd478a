package com.alvorio.entity.dataobject;

import com.alvorio.cl.document.JvNode;
import com.alvorio.ticket.dataobject.DOPromoRule;

/**
 * A promotion rule entity: the rule document loaded by id.
 */
public class DOEnt_PromoRule extends DOEntBase {
    public final DOPromoRule PromoRule = new DOPromoRule(this);

    public DOEnt_PromoRule() {
    }

    public DOEnt_PromoRule(JvNode parentNode) {
        super(parentNode);
    }
}
