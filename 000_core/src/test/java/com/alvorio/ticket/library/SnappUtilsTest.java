/*
 * Tests SnappUtils.findProductPrice, which picks a price from a product's price list by sale
 * channel and then adjusts it for days booked in advance or for a performance delta. The default
 * time zone is switched to Europe/Rome for the test and restored in finally, because the default
 * is JVM-wide state. The chosen dates straddle a daylight saving change, so the advance check has
 * to count calendar days rather than elapsed hours.
 */
package com.alvorio.ticket.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvorio.cl.JvDate2;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.lookup.LkSNDeltaPriceType;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;

/** The product price for channel, date, days in advance and performance delta. */
public class SnappUtilsTest {
    /**
     * Two distinct channel ids; only the fact that they differ matters to the assertions.
     */
    private static final String WEB = "00000000-0000-0000-0001-000000000001";
    private static final String BOX = "00000000-0000-0000-0001-000000000002";

    /**
     * A null channel builds a price that, as the asserts show, applies to any channel that has no
     * price of its own.
     */
    private static DOProduct.DOPrice price(String channel, long amount) {
        DOProduct.DOPrice p = new DOProduct.DOPrice();
        p.SaleChannelId.setString(channel);
        p.Price.setMoney(amount);
        return p;
    }

    @Test
    public void findProductPrice() {
        TimeZone tz = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            DOProduct.DOPriceAdvance early = new DOProduct.DOPriceAdvance();
            early.Price.setMoney(800);
            // Applies from one day before the visit onward.
            early.DaysAdvanceFrom.setInt(1);
            JvDate2 sat = JvDate2.encodeDate(2024, 3, 30); // the clocks go forward that night
            JvDate2 sun = JvDate2.encodeDate(2024, 3, 31);

            assertEquals("the channel's price wins", 1200, SnappUtils.findProductPrice(Arrays.asList(price(null, 1000), price(WEB, 1200)),
                    null, WEB, null, null, sat, null, null, null).getMoney());
            assertEquals(1000, SnappUtils.findProductPrice(Arrays.asList(price(null, 1000), price(WEB, 1200)),
                    null, BOX, null, null, sat, null, null, null).getMoney());
            // With only a WEB price, a BOX sale finds no price and gets null rather than a
            // fallback.
            assertNull(SnappUtils.findProductPrice(Collections.singletonList(price(WEB, 1200)), null, BOX, null, null, sat, null, null, null));
            // Sale on the Saturday and visit on the Sunday: only 23 hours apart, yet counted as
            // one day, so the 800 advance price applies.
            assertEquals("a day ahead, over a 23 hour day", 800, SnappUtils.findProductPrice(Collections.singletonList(price(null, 1000)),
                    Collections.singletonList(early), null, null, null, sat, sun, null, null).getMoney());
            // A Percentage delta of 1000 adds 10 percent here: 1000 + 100 = 1100.
            assertEquals("plus 10 percent", 1100, SnappUtils.findProductPrice(Collections.singletonList(price(null, 1000)), null, null, null,
                    null, sat, sat, LkSNDeltaPriceType.Percentage, 1000L).getMoney());
        } finally {
            TimeZone.setDefault(tz);
        }
    }
}
