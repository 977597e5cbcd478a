package com.alvorio.ticket.library;

import com.alvorio.ticket.dataobject.DOPromoRule;

/**
 * A promotion the cart qualifies for: the rule, how many times it applies now and the saving
 * those applications give.
 */
public class ApplicablePromoRule {

    public final DOPromoRule rule;
    public final int quantity;
    private final long maxSaving;

    public ApplicablePromoRule(DOPromoRule rule, int quantity, long maxSaving) {
        this.rule = rule;
        this.quantity = quantity;
        this.maxSaving = maxSaving;
    }

    /** The saving (hundredths) of applying the rule quantity times. */
    public long getMaxSaving() {
        return maxSaving;
    }
}
