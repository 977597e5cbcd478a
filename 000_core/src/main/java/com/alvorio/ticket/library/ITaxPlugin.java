package com.alvorio.ticket.library;

import com.alvorio.ticket.dataobject.DOTax;

/**
 * Computes a tax that is not a plain rate (a tax plugin's calculator, see PlgTaxPosBase).
 */
public interface ITaxPlugin {

    /** The tax (hundredths) due on a net amount (hundredths). */
    long calcTax(DOTax tax, long netAmount);
}
