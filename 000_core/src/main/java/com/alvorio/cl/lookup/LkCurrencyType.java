package com.alvorio.cl.lookup;

/**
 * Lookup table: kind of a currency the workstation accepts: the main (book-keeping) currency or a foreign one.
 */
public class LkCurrencyType {
    public static final LookupItem Main = new LookupItem(1, "Main currency");
    public static final LookupItem Foreign = new LookupItem(2, "Foreign currency");
}
