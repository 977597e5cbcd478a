package com.alvorio.library;

import com.alvorio.cl.JvDate2;
import com.alvorio.ticket.dataobject.DOCurrency;
import com.alvorio.ticket.library.SnappUtils;

/**
 * Formats the values a document template shows (amounts, dates) the way the workstation is set
 * up: main currency, separators of the rights, language of the user.
 */
public class DocTemplateFormatter {

    /** An amount (hundredths) of the main currency. */
    public String formatMoney(long money) {
        return CFG.formatMainCurr(money);
    }

    /** An amount (hundredths) of the currency with the given ISO code. */
    public String formatMoney(long money, String currencyISO) {
        DOCurrency c = CFG.findCurrency(currencyISO);
        if (c == null)
            return CFG.formatMainCurr(money);
        return SnappUtils.getJvCurrency(c, CFG.getRights().DecimalSeparator.getString(),
                CFG.getRights().ThousandSeparator.getString()).format(money, true);
    }

    public String formatDate(JvDate2 date, String pattern) {
        return CFG.format(date, pattern);
    }
}
