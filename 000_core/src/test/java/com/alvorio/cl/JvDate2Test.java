package com.alvorio.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.lookup.LookupItem;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * JvDateUtils: the day's start, intersecting spans and the time in GMT.
 */
public class JvDate2Test {

    @Test
    public void dateUtils() {
        GregorianCalendar c = JvDateUtils.resetTime(new GregorianCalendar(2024, Calendar.MARCH, 3, 15, 20));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(3, c.get(Calendar.DAY_OF_MONTH));

        JvDate2 h9 = JvDate2.encodeDate(2024, 1, 1).addHours(9);
        // spans that only touch do not intersect
        assertTrue(JvDateUtils.intersect(h9, h9.addHours(2), h9.addHours(1), h9.addHours(3)));
        assertFalse(JvDateUtils.intersect(h9, h9.addHours(1), h9.addHours(1), h9.addHours(2)));

        // 12:00 in UTC is 12:00Z whatever the workstation's zone
        JvDate2 noon = JvDate2.encodeDate(2024, 6, 1).addHours(12);
        long utc = JvDateUtils.dateTimeToGMT(noon, new LookupItem(JvDate2Test.class, 1, "UTC"));
        assertEquals(java.time.Instant.parse("2024-06-01T12:00:00Z").toEpochMilli(), utc);
        assertEquals(noon.getGMTInMills(), JvDateUtils.dateTimeToGMT(noon, null));
    }
}
