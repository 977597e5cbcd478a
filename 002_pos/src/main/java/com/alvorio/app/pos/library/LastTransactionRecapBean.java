/*
 * Holds a summary of the last transaction: its identifiers, type, date text and four amounts. All
 * fields are final and set once in the constructor. It also gives a one-line text of the payment
 * amounts.
 */
package com.alvorio.app.pos.library;

import com.alvorio.library.CFG;

public class LastTransactionRecapBean {
    public final String PNR;
    public final String accountDisplayName;
    public final String transType;
    public final String dateTime;
    public final long total;
    public final long due;
    public final long tendered;
    public final long balance;

    public LastTransactionRecapBean(String PNR, String accountDisplayName, String dateTime, String transType,
                                    long total, long due, long tendered, long balance) {
        this.PNR = PNR;
        this.accountDisplayName = accountDisplayName;
        this.dateTime = dateTime;
        this.transType = transType;
        this.total = total;
        this.due = due;
        this.tendered = tendered;
        this.balance = balance;
    }

    /**
     * Formats due, tendered and balance with the main currency formatter. Total, PNR, account
     * name, type and date are not part of this text.
     */
    public String getRecapTxt() {
        return "Due: " + CFG.getMainCurrencyFormatter().format(due) +
                " Tendered: " + CFG.getMainCurrencyFormatter().format(tendered) +
                " Balance: " + CFG.getMainCurrencyFormatter().format(balance);
    }
}
