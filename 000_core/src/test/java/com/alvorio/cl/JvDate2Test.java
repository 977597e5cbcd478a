package com.alvorio.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.lookup.LookupItem;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * JvDate2 and JvDateUtils: calendar arithmetic, comparisons, parts, formats and the XML form.
 */
public class JvDate2Test {

    @Test
    public void arithmeticKeepsTheOriginal() {
        JvDate2 d = JvDate2.encodeDate(2024, 2, 28);
        JvDate2 next = d.addDays(1);
        assertEquals("2024-02-28", d.getXMLDate());
        assertEquals("2024-02-29", next.getXMLDate());
        assertEquals("2024-03-01", d.addDays(2).getXMLDate());
        assertEquals("2023-12-31", JvDate2.encodeDate(2024, 1, 1).addDays(-1).getXMLDate());
        assertEquals("2024-02-28T01:30:05", d.addHours(1).addMins(30).addSecs(5).getXMLDateTime());
        assertEquals(1500, d.addMSecs(1500).getGMTInMills() - d.getGMTInMills());
    }

    @Test
    public void partsAndTimeOfDay() {
        JvDate2 d = JvDate2.encodeDate(2025, 9, 1);
        assertEquals(2025, d.getYear());
        assertEquals(9, d.getMonth());
        assertEquals(1, d.getDay());
        assertEquals("2025-09-30", d.getEndOfMonth().getXMLDate());
        assertEquals("2024-02-29", JvDate2.encodeDate(2024, 2, 10).getEndOfMonth().getXMLDate());

        JvDate2 t = d.clone();
        t.setTimePart(10, 47, 33, 0);
        assertEquals(10, t.getHour());
        assertEquals(47, t.getMin());
        assertEquals(0, d.getHour()); // the clone is separate
        assertEquals(d, t.getDatePart());
        assertTrue(t.isSameDay(d));
        assertTrue(JvDate2.isSameDay(null, null));
        assertFalse(JvDate2.isSameDate(d, null));
        assertFalse(t.isSameDay(d.addDays(1)));
    }

    @Test
    public void comparisons() {
        JvDate2 a = JvDate2.encodeDate(2024, 5, 1);
        JvDate2 b = a.addSecs(1);
        assertTrue(b.isAfter(a));
        assertTrue(a.isBefore(b));
        assertTrue(a.isBeforeOrEquals(a.clone()));
        assertTrue(a.isAfterOrEquals(a.clone()));
        assertFalse(a.isAfter(a.clone()));
        assertTrue(a.compareTo(b) < 0);
        assertTrue(JvDate2.date().isBeforeOrEquals(JvDate2.now()));
    }

    @Test
    public void formatsAndXml() {
        JvDate2 d = JvDate2.encodeDate(2024, 7, 4);
        d.setTimePart(9, 5, 0, 0);
        assertEquals("04/07/2024 09:05", d.format("dd/MM/yyyy HH:mm"));
        assertEquals("2024-07-04T09:05:00", d.getXMLDateTime());
        assertEquals(d, JvDate2.createByXML(d.getXMLDateTime()));
        assertEquals(d.getDatePart(), JvDate2.createByXML("2024-07-04"));
        assertNull(JvDate2.createByXML(""));
        assertEquals(d, JvDate2.createByGMTMills(d.getGMTInMills()));
        assertEquals("", JvDateUtils.format((java.util.Date) null, "dd/MM/yyyy"));
        assertEquals("04/07/2024", JvDateUtils.format(d.getDate(), "dd/MM/yyyy"));
    }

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

        assertEquals("850 ms", JvDateUtils.getSmoothTime(850));
        assertEquals("4m 05s", JvDateUtils.getSmoothTime(245000));
    }
}
