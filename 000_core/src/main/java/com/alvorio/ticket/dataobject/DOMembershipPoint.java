/*
 * Describes one kind of membership point by id, name and icon, with the figures tied to it. These
 * are a threshold, an exchange rate, a smallest denomination and a decimal count, plus a validity
 * date range and a ValidForPayment flag.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtDate;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;

/** A kind of membership points and how it converts to money. */
public class DOMembershipPoint extends JvDocument {
    /**
     * AlgebraicThreshold, ExchangeRate and SmallestDenomination are all currency fields, while
     * RoundDecimals is an integer count of decimals.
     */
    public final FtCurrency AlgebraicThreshold = new FtCurrency(this);
    public final FtCurrency ExchangeRate = new FtCurrency(this);
    public final FtString IconName = new FtString(this);
    public final FtUUID MembershipPointId = new FtUUID(this);
    public final FtString MembershipPointName = new FtString(this);
    public final FtInteger RoundDecimals = new FtInteger(this);
    public final FtCurrency SmallestDenomination = new FtCurrency(this);
    public final FtDate ValidDateFrom = new FtDate(this);
    public final FtDate ValidDateTo = new FtDate(this);
    public final FtBoolean ValidForPayment = new FtBoolean(this);

    public DOMembershipPoint() {
    }

    public DOMembershipPoint(JvNode parentNode) {
        super(parentNode);
    }
}
