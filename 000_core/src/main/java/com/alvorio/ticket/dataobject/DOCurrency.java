/*
 * Describes one currency as typed fields. These give its codes, name and type, whether it is the
 * main currency, its exchange rate, and the rounding settings. CurrencyDetailList lists the notes
 * and coins as DOCurrencyDetail records, each an amount with a fund category lookup.
 */
package com.alvorio.ticket.dataobject;

import com.alvorio.cl.document.FtBoolean;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.FtInteger;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtLookup;
import com.alvorio.cl.document.FtString;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkCurrencyType;
import com.alvorio.cl.lookup.LkFundCategory;
import com.alvorio.ticket.lookup.LkSNRoundingType;

/** A currency the workstation takes, with its exchange rate and rounding. */
public class DOCurrency extends JvDocument {
    public final FtCurrency AlgebraicThreshold = new FtCurrency(this);
    public final FtList<DOCurrencyDetail> CurrencyDetailList = new FtList<>(this, DOCurrencyDetail.class);
    public final FtString CurrencyName = new FtString(this);
    public final FtLookup<LkCurrencyType> CurrencyType = new FtLookup<>(this, LkCurrencyType.class);
    public final FtCurrency ExchangeRate = new FtCurrency(this);
    public final FtString ISOCode = new FtString(this);
    /**
     * The numeric ISO code is held as a string, so a leading zero, as in a code like 036, is kept.
     */
    public final FtString ISOCodeNumeric = new FtString(this);
    public final FtString IconName = new FtString(this);
    public final FtBoolean MainCurrency = new FtBoolean(this);
    public final FtInteger RoundDecimals = new FtInteger(this);
    public final FtLookup<LkSNRoundingType> RoundingType = new FtLookup<>(this, LkSNRoundingType.class);
    public final FtCurrency SmallestDenomination = new FtCurrency(this);
    /** The sign shown with amounts ("€"); the ISO code stands in when empty. */
    public final FtString Symbol = new FtString(this);

    /** A note or coin of the currency. */
    public static class DOCurrencyDetail extends JvDocument {
        public final FtCurrency Amount = new FtCurrency(this);
        public final FtLookup<LkFundCategory> FundCategory = new FtLookup<>(this, LkFundCategory.class);

        public DOCurrencyDetail() {
        }

        public DOCurrencyDetail(JvNode parentNode) {
            super(parentNode);
        }
    }

    public DOCurrency() {
    }

    /**
     * Hands the parent node to JvDocument, so the currency can be built as a child of another
     * node.
     */
    public DOCurrency(JvNode parentNode) {
        super(parentNode);
    }
}
