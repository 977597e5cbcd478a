/*
 * Builds codes with the Enc* encoders, reads them back through EncDateBase.setBarcode, and
 * compares type, parts and text. A code is a fixed-width row of digit fields ending in a Luhn
 * check digit. Decoding rejects bad check digits, wrong lengths and unreadable input with
 * EEncoding, and encoders reject values that do not fit their fields.
 */
package com.alvorio.snapp.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.alvorio.cl.JvDate2;

import org.junit.Test;

/**
 * The printed codes: each kind encodes and decodes back to the same parts, carries its type, and
 * rejects wrong input.
 */
public class EncodeTest {
    private final long day = JvDate2.encodeDate(2024, 5, 10).getGMTInMills();

    /**
     * setBarcode parses the code and throws EEncoding when it cannot.
     */
    private static EncDateBase decode(String code) {
        EncDateBase e = new EncDateBase();
        e.setBarcode(code);
        return e;
    }

    @Test
    public void ticketRoundTrip() {
        String code = new EncTicket(123, 45, day, 6789).getBarcode();
        // The fields for type, license, station, day, serial and check take 1 + 5 + 4 + 5 + 7 + 1
        // digits, which gives 23.
        assertEquals(23, code.length());
        EncDateBase e = decode(code);
        assertEquals(EncType.Ticket, e.getEncType());
        assertEquals(123, e.licenseId);
        assertEquals(45, e.stationSerial);
        assertEquals(6789, e.serial);
        assertEquals(code, e.getBarcode());
        // any time of the same day gives the same code, the next day another
        assertEquals(code, new EncTicket(123, 45, day + 13 * 3600000L, 6789).getBarcode());
        assertNotEquals(code, new EncTicket(123, 45, JvDate2.encodeDate(2024, 5, 11).getGMTInMills(), 6789).getBarcode());
        // training and test prints carry a letter in front
        assertEquals(EncType.Ticket, decode("T" + code).getEncType());
    }

    @Test
    public void layoutOfPrintedCodes() {
        // type, license, station, day since 2000-01-01 (8896 is 2024-05-10), serial, Luhn digit
        assertEquals("1" + "00123" + "0045" + "08896" + "0006789" + "6", new EncTicket(123, 45, day, 6789).getBarcode());
        // reservations: type, license, year after 2000, station, serial, Luhn digit
        assertEquals("4" + "00012" + "24" + "0003" + "0000157" + "5", new EncReservation(12, 3, 2024, 157).getBarcode());
        // Working from the right and doubling every second digit, starting with the last one,
        // gives 2, 7, 7, 9, 6, 7, 4, 9, 9, 7 (16 and 18 are reduced to 7 and 9). These sum to 67,
        // so the check digit is 3.
        assertEquals('3', EncDateBase.luhn("7992739871"));
    }

    @Test
    public void kindsAreTold() {
        assertEquals(EncType.Coupon, decode(new EncCoupon(1, 2, day, 3).getBarcode()).getEncType());
        String trn = EncTransaction.encode(1, 2, day, 3);
        assertEquals(EncType.Transaction, decode(trn).getEncType());
        String res = EncReservation.encode(1, 2, day, 3);
        assertEquals(EncType.Reservation, decode(res).getEncType());
        // The same inputs give different codes, each carrying its own type.
        assertNotEquals(trn, res);
    }

    @Test
    public void reservationByYear() {
        EncReservation r = new EncReservation(12, 3, 2024, 157);
        assertEquals("12-2024-3-157", r.getEasyCode());
        // Given a day in milliseconds, encode keeps only its year, so the code matches the one
        // built from 2024.
        assertEquals(r.getBarcode(), EncReservation.encode(12, 3, day, 157));
        EncDateBase e = decode(r.getBarcode());
        assertEquals(2024, e.dayOrYear);
        assertEquals(157, e.serial);
        // The fields take 1 + 5 + 2 + 4 + 7 + 1 digits, which gives 20.
        assertEquals(20, r.getBarcode().length());
    }

    @Test
    public void wrongInputIsRejected() {
        String code = new EncTicket(1, 2, day, 3).getBarcode();
        char last = code.charAt(code.length() - 1);
        // Raises the check digit by one modulo 10, so a final 9 becomes 0.
        String typo = code.substring(0, code.length() - 1) + (char) ('0' + (last - '0' + 1) % 10);
        // Each of these must fail: a wrong check digit, a code missing its first digit, 9 in place
        // of the type digit, letters, an empty string and null.
        for (String bad : new String[] { typo, code.substring(1), "9" + code.substring(1), "ABC", "", null }) {
            try {
                decode(bad);
                fail("decoded " + bad);
            } catch (EEncoding e) {
                // expected
            }
        }
        try {
            // 1999 lies before 2000, so the year-after-2000 field cannot hold it.
            new EncReservation(1, 2, 1999, 3);
            fail("year out of range");
        } catch (EEncoding e) {
            // expected
        }
        try {
            // 100000 needs six digits, one more than the five-digit license field holds.
            new EncTicket(100000, 2, day, 3);
            fail("license out of range");
        } catch (EEncoding e) {
            // expected
        }
    }
}
