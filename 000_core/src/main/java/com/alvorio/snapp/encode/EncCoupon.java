package com.alvorio.snapp.encode;

/**
 * The barcode of a promotion coupon: as a ticket's, of type Coupon.
 */
public class EncCoupon extends EncDateBase {
    public EncCoupon(int licenseId, int stationSerial, long fiscalDateGMTMillis, int mediaSerial) {
        super(EncType.Coupon, licenseId, stationSerial, fiscalDateGMTMillis, mediaSerial);
    }
}
