package com.alvorio.snapp.encode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * A numeric barcode that identifies something printed by a workstation: its kind, the license,
 * the workstation's serial, a day (or a year) and a serial number. All digits:
 *
 * <pre>
 * day codes:  T LLLLL SSSS DDDDD NNNNNNN C   (23 digits)
 * year codes: T LLLLL YY SSSS NNNNNNN C      (20 digits, reservations)
 * </pre>
 *
 * T is the type digit (EncType), L the license id, S the station serial, D the day counted from
 * 2000-01-01 (local calendar), YY the year after 2000, N the serial and C a Luhn check digit of
 * the digits before it. Decoding (setBarcode) also accepts the one-letter training ("S") or test
 * ("T") prefix.
 */
public class EncDateBase {
    private static final LocalDate BASE = LocalDate.of(2000, 1, 1);
    static final int MAX_LICENSE = 99999;
    static final int MAX_STATION = 9999;
    static final int MAX_SERIAL = 9999999;

    protected EncType encType = null;
    protected int licenseId;
    protected int stationSerial;
    /** Days after 2000-01-01, or for year codes the year. */
    protected int dayOrYear;
    protected int serial;

    /** An empty code, to be filled by setBarcode. */
    public EncDateBase() {
    }

    /** A day code; gmtMillis is any time of the day (milliseconds since 1970 GMT). */
    protected EncDateBase(EncType type, int licenseId, int stationSerial, long gmtMillis, int serial) {
        this(type, licenseId, stationSerial, type.isYearBased() ? toDate(gmtMillis).getYear() : (int) (toDate(gmtMillis).toEpochDay() - BASE.toEpochDay()),
                serial);
    }

    /** A code from its parts; dayOrYear is the year for year codes, else the day number. */
    protected EncDateBase(EncType type, int licenseId, int stationSerial, int dayOrYear, int serial) {
        this.encType = type;
        this.licenseId = licenseId;
        this.stationSerial = stationSerial;
        this.dayOrYear = dayOrYear;
        this.serial = serial;
        range("license", licenseId, 0, MAX_LICENSE);
        range("station serial", stationSerial, 0, MAX_STATION);
        range("serial", serial, 0, MAX_SERIAL);
        if (type.isYearBased())
            range("year", dayOrYear, 2000, 2099);
        else
            range("day", dayOrYear, 0, 99999);
    }

    private static LocalDate toDate(long gmtMillis) {
        return Instant.ofEpochMilli(gmtMillis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static void range(String what, int v, int min, int max) {
        if (v < min || v > max)
            throw new EEncoding("Cannot encode " + what + " " + v + " (allowed " + min + "-" + max + ")");
    }

    public EncType getEncType() {
        return encType;
    }

    public String getBarcode() {
        if (encType == null)
            throw new EEncoding("No code");
        StringBuilder sb = new StringBuilder().append(encType.getDigit()).append(pad(licenseId, 5));
        if (encType.isYearBased())
            sb.append(pad(dayOrYear - 2000, 2)).append(pad(stationSerial, 4));
        else
            sb.append(pad(stationSerial, 4)).append(pad(dayOrYear, 5));
        sb.append(pad(serial, 7));
        return sb.append(luhn(sb)).toString();
    }

    /** Decodes a barcode; throws EEncoding when it is not one. */
    public void setBarcode(String barcode) {
        String code = barcode == null ? "" : barcode.trim();
        if (code.length() > 0 && (code.charAt(0) == 'S' || code.charAt(0) == 'T'))
            code = code.substring(1);
        EncType type = code.isEmpty() ? null : EncType.byDigit(code.charAt(0));
        if (type == null || !code.matches("\\d+") || code.length() != (type.isYearBased() ? 20 : 23))
            throw new EEncoding("Not a code: " + barcode);
        if (luhn(code.substring(0, code.length() - 1)) != code.charAt(code.length() - 1))
            throw new EEncoding("Wrong check digit: " + barcode);
        encType = type;
        licenseId = num(code, 1, 6);
        if (type.isYearBased()) {
            dayOrYear = 2000 + num(code, 6, 8);
            stationSerial = num(code, 8, 12);
        } else {
            stationSerial = num(code, 6, 10);
            dayOrYear = num(code, 10, 15);
        }
        serial = num(code, code.length() - 8, code.length() - 1);
    }

    private static int num(String s, int from, int to) {
        return Integer.parseInt(s.substring(from, to));
    }

    private static String pad(int v, int len) {
        String s = Integer.toString(v);
        return "0".repeat(Math.max(0, len - s.length())) + s;
    }

    /** The Luhn check digit of the digits. */
    static char luhn(CharSequence digits) {
        int sum = 0;
        boolean dbl = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9)
                    d -= 9;
            }
            sum += d;
            dbl = !dbl;
        }
        return (char) ('0' + (10 - sum % 10) % 10);
    }
}
