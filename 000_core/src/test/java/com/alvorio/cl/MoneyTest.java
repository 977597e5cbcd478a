/*
 * Checks money held as an integer count of cents. strToMoney parses amounts with a comma or dot,
 * and sqlMoney writes them with a dot and two decimals. JvCurrency formats with its symbol, number
 * of decimals and separators. JvUtils.round and currencyRounding round cent amounts. The default
 * currency is global, so the test that changes it restores it in finally.
 */
package com.alvorio.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.document.FtCurrency;

import java.math.RoundingMode;

import org.junit.Test;

/**
 * Money: reading and writing amounts, currency formatting and rounding to decimals and
 * denominations.
 */
public class MoneyTest {

    @Test
    public void textToMoney() {
        // A comma or a dot is accepted as decimal separator and surrounding spaces are ignored:
        // "12,50" and " 12.5 " both give 1250.
        assertEquals(1250, JvString.strToMoney("12,50"));
        assertEquals(1250, JvString.strToMoney(" 12.5 "));
        assertEquals(-5, JvString.strToMoney("-0.05"));
        assertEquals(1, JvString.strToMoney("0.005")); // half up
        assertEquals("12.50", JvString.sqlMoney(1250));
        assertEquals("-0.07", JvString.sqlMoney(-7));
        assertEquals(1999, JvString.strToMoney(JvString.sqlMoney(1999)));
        assertTrue(JvString.tryStrToFloat("3,2"));
        assertFalse(JvString.tryStrToFloat("3x"));
        FtCurrency note = new FtCurrency();
        note.setMoney(5000);
        assertEquals("a money field reads in currency units", 50, note.getInt());
        assertEquals(50f, note.getFloat(), 0);
    }

    @Test(expected = NumberFormatException.class)
    public void badAmountIsAnError() {
        JvString.strToMoney("twelve");
    }

    @Test
    public void currencyFormat() {
        // Symbol, decimals, decimal separator, grouping separator: 123456789 cents format as "€
        // 1.234.567,89".
        JvCurrency eur = new JvCurrency("€", 2, ",", ".");
        assertEquals("€ 1.234.567,89", eur.format(123456789L));
        assertEquals("1.234.567,89", eur.format(123456789L, false));
        assertEquals("-0,05", eur.format(-5L, false));
        assertEquals("€ 12,50", eur.format(12.5, true));
        // The HTML form joins symbol and amount with &nbsp;.
        assertEquals("€&nbsp;12,50", eur.formatHtml(1250));

        JvCurrency points = new JvCurrency("pt", 0, ".", ",");
        assertEquals("13", points.format(1250L, false)); // 12.50 rounds half up to 13
        // 100000 cents is 1000 units, grouped with "," and shown with no decimals.
        assertEquals("pt 1,000", points.format(100000L));
        // The double overloads take units, not cents: 0.125 with three decimals stays "0.125",
        // just as 12.5 became "12,50" above.
        assertEquals("0.125", new JvCurrency("", 3, ".", "").format(0.125, false));

        FtCurrency f = new FtCurrency();
        // An unset currency field formats as empty text, not as zero.
        assertEquals("", eur.format(f));
        f.setMoney(99);
        assertEquals("€ 0,99", eur.format(f));

        // Swapped and restored in finally, since the default is shared by every caller of
        // formatCurr and currToStr.
        JvCurrency old = JvCurrency.getDefault();
        try {
            JvCurrency.setDefault(eur);
            assertEquals("€ 12,50", JvString.formatCurr(1250));
            assertEquals("12,50", JvString.currToStr(1250L));
            f.setMoney(1250);
            assertEquals("12,50", f.getDisplayText());
        } finally {
            JvCurrency.setDefault(old);
        }
    }

    @Test
    public void roundToDecimals() {
        // The second argument is the decimals kept from a cent amount: 1249 stays at 2, becomes
        // 1250 at 1 and 1200 at 0, while 1250 rounds half away from zero to 1300 and -1250 to
        // -1300.
        assertEquals(1249, JvUtils.round(1249, 2));
        assertEquals(1250, JvUtils.round(1249, 1));
        assertEquals(1200, JvUtils.round(1249, 0));
        assertEquals(1300, JvUtils.round(1250, 0));
        assertEquals(-1300, JvUtils.round(-1250, 0));
    }

    @Test
    public void roundToDenomination() {
        // With denomination 5, 1237 goes to 1240 or 1235 by mode: UP moves away from zero (-1237
        // to -1240), CEILING toward plus (-1237 to -1235), and HALF_UP by the remainder (2 down, 3
        // up).
        assertEquals(1240, JvUtils.currencyRounding(1237, 5, 0, RoundingMode.UP));
        assertEquals(1235, JvUtils.currencyRounding(1237, 5, 0, RoundingMode.DOWN));
        assertEquals(-1240, JvUtils.currencyRounding(-1237, 5, 0, RoundingMode.UP));
        assertEquals(-1235, JvUtils.currencyRounding(-1237, 5, 0, RoundingMode.CEILING));
        assertEquals(1240, JvUtils.currencyRounding(1238, 5, 0, RoundingMode.HALF_UP));
        assertEquals(1235, JvUtils.currencyRounding(1237, 5, 0, RoundingMode.HALF_UP));
        assertEquals(1230, JvUtils.currencyRounding(1232, 5, 3, RoundingMode.HALF_UP));
        assertEquals(1235, JvUtils.currencyRounding(1233, 5, 3, RoundingMode.HALF_UP));
        // A multiple of the denomination is kept even under UP, and denomination 0 leaves the
        // amount as it is.
        assertEquals(1240, JvUtils.currencyRounding(1240, 5, 0, RoundingMode.UP));
        assertEquals(1237, JvUtils.currencyRounding(1237, 0, 0, RoundingMode.UP));
        // 1000 at rate 1.25 to a 50-cent denomination, rounded up
        assertEquals(1250, JvUtils.currencyRounding(Math.round(1000 * 1.25f), 50, 0, RoundingMode.UP));
        // 1001 × 1.25 = 1251.25, which rounds to 1251 and then up to the next 50 cents, 1300.
        assertEquals(1300, JvUtils.currencyRounding(Math.round(1001 * 1.25f), 50, 0, RoundingMode.UP));
    }
}
