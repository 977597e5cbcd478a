package com.alvorio.ticket.lookup;

import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.lookup.LookupItem;

/**
 * An item of a right table whose codes are ordered levels (LkSNRightLevel, ...): a granted level
 * includes every lower one, so check() passes when the granted code is at least this item's code.
 */
public class SNRightLookupItem extends LookupItem {
    private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** An item of the right table class that calls this constructor. */
    public SNRightLookupItem(int code, String description) {
        super(walker.getCallerClass(), code, description);
    }

    /** True when the granted level is this level or a higher one. */
    public boolean check(LookupItem granted) {
        return granted != null && granted.getCode() >= getCode();
    }

    /** True when the field grants this level or a higher one. */
    @Override
    public boolean check(FtLookup<?> field) {
        return field != null && check(field.getLkValue());
    }
}
