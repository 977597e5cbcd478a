package com.alvorio.snapp.encode;

/**
 * The barcode of a ticket (a media): license, station serial, encode day and media serial.
 */
public class EncTicket extends EncDateBase {
    public EncTicket(int licenseId, int stationSerial, long fiscalDateGMTMillis, int mediaSerial) {
        super(EncType.Ticket, licenseId, stationSerial, fiscalDateGMTMillis, mediaSerial);
    }
}
