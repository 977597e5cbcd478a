package com.alvorio.library;

import com.alvorio.ticket.dataobject.DOTicketPrintTemplate;

/**
 * Helpers of the ticket printer drivers: the unit a print template measures in, its conversion
 * to printer dots, and the barcode type a template control names.
 */
public class PrnUtils {

    public enum NUnitOfMeasure {
        Millimeters, Inches, Points, Dots
    }

    public enum NBarcodeType {
        BCCODE128B, BCCODE_2_5_INTERLEAVED, BCCODE39, BCEAN13, BCQRCODE
    }

    /** The template's unit (UnitOfMeasure "mm", "in", "pt", "dot"); millimetres when not set. */
    public static NUnitOfMeasure getUnitOfMeasure(DOTicketPrintTemplate template) {
        String um = template.UnitOfMeasure.getEmptyString().trim().toLowerCase();
        if (um.startsWith("in"))
            return NUnitOfMeasure.Inches;
        if (um.startsWith("pt") || um.startsWith("point"))
            return NUnitOfMeasure.Points;
        if (um.startsWith("dot") || um.startsWith("px"))
            return NUnitOfMeasure.Dots;
        return NUnitOfMeasure.Millimeters;
    }

    /** A length in the unit as printer dots at the resolution (rounded). */
    public static int measureToDots(float value, NUnitOfMeasure um, int dpi) {
        double inches;
        switch (um) {
            case Inches:
                inches = value;
                break;
            case Points:
                inches = value / 72.0;
                break;
            case Dots:
                return Math.round(value);
            default:
                inches = value / 25.4;
        }
        return (int) Math.round(inches * dpi);
    }

    /** The barcode type a control names ("Code128", "Interleaved2of5", "Code39", "EAN13", "QR"). */
    public static NBarcodeType getBarcodeTypeFromStr(String s) {
        String t = s == null ? "" : s.replaceAll("[^0-9A-Za-z]", "").toLowerCase();
        if (t.contains("interleaved") || t.equals("i2of5") || t.equals("itf") || t.contains("25"))
            return NBarcodeType.BCCODE_2_5_INTERLEAVED;
        if (t.startsWith("code39") || t.equals("39"))
            return NBarcodeType.BCCODE39;
        if (t.startsWith("ean13") || t.equals("ean"))
            return NBarcodeType.BCEAN13;
        if (t.startsWith("qr"))
            return NBarcodeType.BCQRCODE;
        return NBarcodeType.BCCODE128B;
    }
}
