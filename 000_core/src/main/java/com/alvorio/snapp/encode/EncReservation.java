package com.alvorio.snapp.encode;

/**
 * The code of a reservation (a sale): license, year, station serial and serial. Besides the
 * barcode it has an easy form to read out or type: "license-year-station-serial", e.g.
 * "12-2024-3-157".
 */
public class EncReservation extends EncDateBase {
    public EncReservation(int licenseId, int stationSerial, int year, int serial) {
        super(EncType.Reservation, licenseId, stationSerial, year, serial);
    }

    /** The barcode of the reservation of the fiscal date's year. */
    public static String encode(int licenseId, int stationSerial, long fiscalDateGMTMillis, int serial) {
        return new EncDateBase(EncType.Reservation, licenseId, stationSerial, fiscalDateGMTMillis, serial).getBarcode();
    }

    public String getEasyCode() {
        return licenseId + "-" + dayOrYear + "-" + stationSerial + "-" + serial;
    }
}
