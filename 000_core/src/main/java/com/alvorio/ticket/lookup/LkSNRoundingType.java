package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

import java.math.RoundingMode;

/**
 * Lookup table: how money amounts are rounded to the smallest denomination of a currency.
 */
public class LkSNRoundingType {
    public static final RoundingTypeItem Algebraic = new RoundingTypeItem(1, "Algebraic");
    public static final RoundingTypeItem Up = new RoundingTypeItem(2, "Round up");
    public static final RoundingTypeItem Down = new RoundingTypeItem(3, "Round down");

    /** A rounding type: how JvUtils.currencyRounding rounds amounts to a multiple of a denomination. */
    public static class RoundingTypeItem extends LookupItem {
        RoundingTypeItem(int code, String description) {
            super(LkSNRoundingType.class, code, description);
        }

        /** Up and down away from and toward zero; algebraic from the threshold (or half) on. */
        public RoundingMode getMode() {
            return this == Up ? RoundingMode.UP : this == Down ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        }
    }
}
