package com.alvorio.cl.lookup;

/**
 * Lookup table: category of a cash fund denomination counted in the box: banknotes, coins or coin rolls.
 */
public class LkFundCategory {
    public static final LookupItem Banknotes = new LookupItem(1, "Banknotes");
    public static final LookupItem Coins = new LookupItem(2, "Coins");
    public static final LookupItem Rolls = new LookupItem(3, "Coin rolls");
}
