package com.alvorio.ticket.lookup;

import com.alvorio.cl.lookup.LookupItem;

/**
 * Lookup table: how money amounts are rounded to the smallest denomination of a currency.
 */
public class LkSNRoundingType {
    public static final RoundingTypeItem Algebraic = new RoundingTypeItem(1, "Algebraic");
    public static final RoundingTypeItem Up = new RoundingTypeItem(2, "Round up");
    public static final RoundingTypeItem Down = new RoundingTypeItem(3, "Round down");

    /** A rounding type: rounds amounts (long hundredths) to a multiple of a denomination. */
    public static class RoundingTypeItem extends LookupItem {
        RoundingTypeItem(int code, String description) {
            super(LkSNRoundingType.class, code, description);
        }

        /**
         * The amount rounded to a multiple of smallestDenomination, symmetric around zero. Algebraic
         * rounds up from algebraicThreshold on (half the denomination when the threshold is not set).
         */
        public long round(long amount, long smallestDenomination, long algebraicThreshold) {
            if (smallestDenomination <= 1)
                return amount;
            long abs = Math.abs(amount);
            long rest = abs % smallestDenomination;
            long down = abs - rest;
            long result;
            if (rest == 0 || this == Down)
                result = down;
            else if (this == Up)
                result = down + smallestDenomination;
            else {
                long threshold = algebraicThreshold > 0 ? algebraicThreshold : (smallestDenomination + 1) / 2;
                result = rest >= threshold ? down + smallestDenomination : down;
            }
            return amount < 0 ? -result : result;
        }
    }
}
