package com.alvorio.ticket.lookup;

/**
 * Lookup table: right on installment contracts. Levels are ordered: Void includes Cancel.
 */
public class LkSNRightInstallmentContract {
    public static final SNRightLookupItem Cancel = new SNRightLookupItem(1, "Cancel contracts");
    public static final SNRightLookupItem Void = new SNRightLookupItem(2, "Cancel and void contracts");
}
