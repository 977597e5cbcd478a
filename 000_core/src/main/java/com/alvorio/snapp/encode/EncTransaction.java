package com.alvorio.snapp.encode;

/**
 * The code of a transaction: license, station serial, fiscal day and transaction serial.
 */
public class EncTransaction extends EncDateBase {
    public EncTransaction(int licenseId, int stationSerial, long fiscalDateGMTMillis, int transactionSerial) {
        super(EncType.Transaction, licenseId, stationSerial, fiscalDateGMTMillis, transactionSerial);
    }

    public static String encode(int licenseId, int stationSerial, long fiscalDateGMTMillis, int transactionSerial) {
        return new EncTransaction(licenseId, stationSerial, fiscalDateGMTMillis, transactionSerial).getBarcode();
    }
}
