package com.alvorio.cl;

import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.lookup.LookupItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.Currency;

/**
 * Formats money of one currency: its symbol, its number of decimals and the decimal and thousand
 * separators. Money is a long in hundredths (1250 is 12.50); amounts are in currency units.
 * Symbol first: "€ 1.234,50".
 */
public class JvCurrency {
    private static JvCurrency defaultCurrency = null;

    private final String symbol;
    private final String isoCode;
    private final int decimals;
    private final String decimalSeparator;
    private final String thousandSeparator;

    public JvCurrency(String symbol, int decimals, String decimalSeparator, String thousandSeparator) {
        this(symbol, symbol, decimals, decimalSeparator, thousandSeparator);
    }

    /** isoCode is the currency's ISO 4217 code ("EUR"), shown instead of the symbol where asked. */
    public JvCurrency(String symbol, String isoCode, int decimals, String decimalSeparator, String thousandSeparator) {
        this.symbol = symbol == null ? "" : symbol.trim();
        this.isoCode = isoCode == null ? this.symbol : isoCode.trim();
        this.decimals = Math.max(0, decimals);
        this.decimalSeparator = decimalSeparator == null || decimalSeparator.isEmpty() ? "." : decimalSeparator;
        this.thousandSeparator = thousandSeparator == null ? "" : thousandSeparator;
    }

    /** The currency JvString.formatCurr uses: the one set with setDefault, else the system locale's. */
    public static synchronized JvCurrency getDefault() {
        if (defaultCurrency == null) {
            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
            Currency c = dfs.getCurrency();
            defaultCurrency = new JvCurrency(dfs.getCurrencySymbol(), c == null ? null : c.getCurrencyCode(),
                    c == null || c.getDefaultFractionDigits() < 0 ? 2
                    : c.getDefaultFractionDigits(), String.valueOf(dfs.getDecimalSeparator()), String.valueOf(dfs.getGroupingSeparator()));
        }
        return defaultCurrency;
    }

    /** Sets the main currency (the configuration does this once it knows it). */
    public static synchronized void setDefault(JvCurrency currency) {
        defaultCurrency = currency;
    }

    /** The money with the symbol. */
    public String format(long money) {
        return format(money, true);
    }

    public String format(long money, boolean showSymbol) {
        return format(BigDecimal.valueOf(money).movePointLeft(2), showSymbol);
    }

    /** An amount in currency units (12.5 is 12.50), with the symbol. */
    public String format(double amount) {
        return format(amount, true);
    }

    /** An amount in currency units (12.5 is 12.50). */
    public String format(double amount, boolean showSymbol) {
        return format(BigDecimal.valueOf(amount), showSymbol);
    }

    /** A money field with the symbol; an empty field gives "". */
    public String format(JvFieldNode field) {
        return field == null || field.isNull() ? "" : field instanceof FtCurrency ? format(field.getMoney(), true)
                : format(field.getDouble(), true);
    }

    /** As format(money), for an HTML page: escaped, with a non-breaking space after the symbol. */
    public String formatHtml(long money) {
        return JvString.escapeHtml(format(money, true)).replace(" ", "&nbsp;");
    }

    public String formatHtml(JvFieldNode field) {
        return JvString.escapeHtml(format(field)).replace(" ", "&nbsp;");
    }

    /**
     * A money field in a display form named by a lookup item (LkSNCurrencyFormat): an item named
     * like "ISOCode" shows the ISO code, one named "None" no sign, any other the symbol.
     */
    public String format(JvFieldNode field, LookupItem displayFormat) {
        if (field == null || field.isNull())
            return "";
        String name = displayFormat == null ? "" : displayFormat.getName().toLowerCase();
        if (name.contains("none"))
            return format(field.getMoney(), false);
        if (name.contains("iso"))
            return isoCode.isEmpty() ? format(field.getMoney(), false) : isoCode + " " + format(field.getMoney(), false);
        return format(field.getMoney(), true);
    }

    private String format(BigDecimal amount, boolean showSymbol) {
        BigDecimal v = amount.setScale(decimals, RoundingMode.HALF_UP);
        String digits = v.abs().toPlainString();
        int dot = digits.indexOf('.');
        String intPart = dot < 0 ? digits : digits.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intPart.length(); i++) {
            if (i > 0 && (intPart.length() - i) % 3 == 0)
                sb.append(thousandSeparator);
            sb.append(intPart.charAt(i));
        }
        if (dot >= 0)
            sb.append(decimalSeparator).append(digits.substring(dot + 1));
        String text = (v.signum() < 0 ? "-" : "") + sb;
        return showSymbol && !symbol.isEmpty() ? symbol + " " + text : text;
    }
}
