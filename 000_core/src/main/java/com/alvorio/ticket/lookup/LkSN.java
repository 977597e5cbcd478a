package com.alvorio.ticket.lookup;

import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.lookup.LookupTable;

/**
 * The LkSN lookup tables handled as objects, for code that finds items by a code it reads from
 * data (LkSN.EntityType.findItemByCode(...)).
 */
public class LkSN {
    public static final Table ActionStatus = new Table(LkSNActionStatus.class);
    public static final Table EntityType = new Table(LkSNEntityType.class);
    public static final Table ExtSystemType = new Table(LkSNExtSystemType.class);
    public static final RoundingTypeTable RoundingType = new RoundingTypeTable();
    public static final Table TransactionReason = new Table(LkSNTransactionReason.class);

    /** A lookup table that also finds items by a code given as text or held by a field. */
    public static class Table extends LookupTable {
        public Table(Class<?> lookupClass) {
            super(lookupClass);
        }

        /** The item whose code is the given text, or null. */
        public LookupItem findItemByCode(String code) {
            return getItemByCode(code);
        }

        /** The item whose code the field holds, or null when it is empty. */
        public LookupItem getItemByCode(JvFieldNode field) {
            return field == null || field.isNull() ? null : findItemByCode(field.getInt());
        }
    }

    /** The rounding type table, whose items are RoundingTypeItem. */
    public static class RoundingTypeTable extends Table {
        RoundingTypeTable() {
            super(LkSNRoundingType.class);
        }

        @Override
        public LkSNRoundingType.RoundingTypeItem findItemByCode(int code) {
            return (LkSNRoundingType.RoundingTypeItem) super.findItemByCode(code);
        }
    }
}
