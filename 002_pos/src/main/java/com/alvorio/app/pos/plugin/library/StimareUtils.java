/*
 * Turns document templates into printer command text and maps printer status codes to readable
 * messages. processMediaFGL sends the template's raw text after stripping some control characters
 * and adding an end tag. processMediaSNP loads the template XML into DOTicketPrintTemplate, and
 * transformXML converts each text and barcode control into position, rotation, font and barcode
 * tags measured in dots at 300 DPI. Font names use underscore-separated numbers: font, width
 * multiplier, height multiplier.
 */
package com.alvorio.app.pos.plugin.library;

import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvString;
import com.alvorio.library.LOG;
import com.alvorio.library.PrnUtils;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOTicketPrintTemplate;
import com.alvorio.ticket.lookup.LkSNLogType;

public class StimareUtils {

    public static final String CLEAR_BUFFER = "<CB>";
    public static final String STATUS_REQUEST = "<S1>";

    // handshake STATUS REQUEST 
    public static final int TCK_ACK = 6;
    /**
     * Status bytes returned by the printer during the status handshake.
     */
    public static final int OUT_OF_PAPER = 0x10;
    public static final int NO_ERROR = 0x11;
    public static final int TCK_NACK = 0x15;
    public static final int WRONG_COMMAND = 0x19;
    public static final int NOTCH_ERROR = 0x20;
    public static final int HEADING_OVER_TEMPERATURE = 0x21;
    public static final int POWER_SUPPLY_VOLTAGE = 0x22;
    public static final int CUTTER_ERROR = 0x23;

    /**
     * Codes 100 to 103 do not overlap the handshake values above (6 and 0x10 to 0x23), so one int
     * can carry either kind.
     */
    public static final int PRINTER_TIMEOUT = 100;
    public static final int MULTIPLE_TRANSPONDERS_IN_RANGE = 101;
    public static final int PRINTER_ONLINE = 102;
    public static final int PRINTER_OFFLINE = 103;

    public static String getStatusMessage(int statusCode) {
        switch (statusCode) {
            case TCK_ACK:
                return "TICKET ACK";
            case OUT_OF_PAPER:
                return "OUT OF PAPER";
            case NO_ERROR:
                return "NO ERROR";
            case TCK_NACK:
                return "TCK NACK";
            case WRONG_COMMAND:
                return "WRONG COMMAND";
            case NOTCH_ERROR:
                return "NOTCH ERROR";
            case HEADING_OVER_TEMPERATURE:
                return "HEADING OVER TEMPERATURE ERROR";
            case POWER_SUPPLY_VOLTAGE:
                return "POWER SUPPLY VOLTAGE ERROR";
            case CUTTER_ERROR:
                return "CUTTER ERROR";
            case PRINTER_TIMEOUT:
                return "Printer timeout";
            case MULTIPLE_TRANSPONDERS_IN_RANGE:
                return "More than one transponder in range";
            case PRINTER_ONLINE:
                return "Printer online";
            case PRINTER_OFFLINE:
                return "Printer offline";
            default:
                // Any other code is shown by number, for example 0x30 gives "Unknown error: 48".
                return "Unknown error: " + statusCode;
        }
    }

    /**
     * Only NO_ERROR and TCK_ACK count as success; every other code, including PRINTER_ONLINE, does
     * not.
     */
    private static int[] goodStatusCodes = new int[]{NO_ERROR, TCK_ACK};

    public static boolean isGoodStatus(int statusCode) {
        return JvArray.contains(statusCode, goodStatusCodes);
    }

    public static String processMediaFGL(DODocTemplate template, boolean forceCut) {
        String str = template.DocData.getString();
        // strip unsupported control characters
        str = str.replaceAll("[\r\n\f\u001d]", "");
        String result = null;
        // If nothing is left, the method logs the template XML and returns null, so callers must
        // handle null.
        if (JvString.isSameString(str, "")) {
            LOG.warn(LkSNLogType.Hardware, "Print empty document \n" + template.getDocXML(), null, null);
        } else {
            if (forceCut) {
                // forceCut chooses the "<p>" or "<q>" end tag; this path then adds CRLF, which
                // transformXML does not.
                result = str + "<p>\r\n";
            } else {
                result = str + "<q>\r\n";
            }
        }
        return result;
    }

    public static String processMediaSNP(DODocTemplate template, boolean forceCut) {
        DOTicketPrintTemplate tckPrnTemplate = new DOTicketPrintTemplate();
        tckPrnTemplate.setDocXML(template.DocData.getString());
        return transformXML(tckPrnTemplate, forceCut);

    }

    public static String transformXML(DOTicketPrintTemplate template, boolean forceCut) {
        PrnUtils.NUnitOfMeasure UM = PrnUtils.getUnitOfMeasure(template);
        // Fixed resolution; every measure goes through measureToDots at 300 DPI in the template's
        // unit.
        int DPI = 300;
        int BaseRotation = 3;
        String resultStr = "";
        int fontNumber;
        for (DOTicketPrintTemplate.DOControlItem controlItem : template.ControlsList.getItems()) {
            if (JvString.isSameText(controlItem.ControlType.getString(), "text")) {
                // Font number
                fontNumber = DecodeBocaFontNumber(controlItem.FontName.getString());
                int fontMultW = DecodeBocaMultW(controlItem.FontName.getString());
                int fontMultH = DecodeBocaMultH(controlItem.FontName.getString());
                // Text uses four rotations: control Rotation 0 gives index 3, 1 gives 0, 2 gives 1
                // and 3 gives 2; a negative Rotation can give a negative index, and EncodeCoord
                // throws on it.
                int rotIndex = (BaseRotation + controlItem.Rotation.getInt()) % 4;
                String coordTag = EncodeCoord(UM, controlItem, template.Width.getFloat(), DPI, rotIndex, false);
                // One line per text control: position, font tag, then height and width multipliers
                // in that order, then the caption with the euro sign replaced.
                resultStr += coordTag
                        + "<F" + String.valueOf(fontNumber) + ">"
                        + "<HW" + String.valueOf(fontMultH) + ","
                        + String.valueOf(fontMultW) + ">"
                        + ReplaceStdSymbols(controlItem.Caption.getString())
                        + "\n";
            }
            if (JvString.isSameText(controlItem.ControlType.getString(), "barcode")) {
                // Barcodes use two orientations only: control Rotation 0 gives 1 (landscape, "L"),
                // Rotation 1 gives 0 (portrait, "P"). Rotation is carried by that letter, so
                // EncodeCoord is told to leave out the rotation tag.
                int rotIndex = (BaseRotation + controlItem.Rotation.getInt()) % 2;
                String coordTag = EncodeCoord(UM, controlItem, template.Width.getFloat(), DPI, rotIndex, true);
                String barcodeRot;
                long barcodeUnit;
                switch (rotIndex) {
                    case 0:
                        barcodeRot = "P";
                        // Bar unit is the control size in dots divided by 8 with integer
                        // truncation: 803 dots gives 100. Width is used in portrait and Height in
                        // landscape.
                        barcodeUnit = PrnUtils.measureToDots(controlItem.Width.getFloat(), UM, DPI) / 8;
                        break;
                    case 1:
                        barcodeRot = "L";
                        barcodeUnit = PrnUtils.measureToDots(controlItem.Height.getFloat(), UM, DPI) / 8;
                        break;
                    default:
                        barcodeRot = "P";
                        barcodeUnit = PrnUtils.measureToDots(controlItem.Width.getFloat(), UM, DPI) / 8;
                }
                PrnUtils.NBarcodeType barcodeType = PrnUtils.getBarcodeTypeFromStr(controlItem.BarcodeType.getString());
                String barcodeTypeChar;
                String barcodeDelimiter;
                String barcodeWidth;
                // CODE128B and any other type share the "O" code with "^" delimiters; interleaved
                // 2 of 5 uses ":" delimiters and "F" when the ratio is "1", otherwise "FX". A
                // module of "2" or "3" adds an X2 or X3 tag, and any other module adds nothing.
                switch (barcodeType) {
                    case BCCODE128B:
                        barcodeTypeChar = "O";
                        barcodeDelimiter = "^";
                        if ("2".equals(controlItem.BarcodeModule.getString())) {
                            barcodeWidth = "<X2>";
                        } else if ("3".equals(controlItem.BarcodeModule.getString())) {
                            barcodeWidth = "<X3>";
                        } else {
                            barcodeWidth = "";
                        }
                        break;
                    case BCCODE_2_5_INTERLEAVED:
                        barcodeDelimiter = ":";
                        if ("1".equals(controlItem.BarcodeRatio.getString())) {
                            barcodeTypeChar = "F";
                        } else {
                            barcodeTypeChar = "FX";
                        }
                        if ("2".equals(controlItem.BarcodeModule.getString())) {
                            barcodeWidth = "<X2>";
                        } else if ("3".equals(controlItem.BarcodeModule.getString())) {
                            barcodeWidth = "<X3>";
                        } else {
                            barcodeWidth = "";

                        }
                        break;
                    default:
                        barcodeTypeChar = "O";
                        barcodeDelimiter = "^";
                        if ("2".equals(controlItem.BarcodeModule.getString())) {
                            barcodeWidth = "<X2>";
                        } else if ("3".equals(controlItem.BarcodeModule.getString())) {
                            barcodeWidth = "<X3>";
                        } else {
                            barcodeWidth = "";

                        }

                }
                // Example line: coordinates, then "<OP100>", then "<X2>", then "^12345^" and a
                // newline.
                resultStr += coordTag
                        + "<" + barcodeTypeChar + barcodeRot + String.valueOf(barcodeUnit) + '>'
                        + barcodeWidth
                        + barcodeDelimiter + controlItem.Caption.getString() + barcodeDelimiter + "\n";
            }
        }
        if (forceCut) {
            // The end tag follows the last control with no newline.
            return resultStr += "<p>";
        } else {
            return resultStr += "<q>";
        }
    }

    // replaces the euro sign with the printer's euro code
    private static String ReplaceStdSymbols(String aText) {
        // Only this single character is remapped; other non-ASCII text is passed through
        // unchanged.
        return aText.replace('\u20ac', (char) 0xD5);
    }

    /**
     * Builds the row/column position tag of a control, preceded by its
     * rotation tag unless excludeRotation is set.
     */
    private static String EncodeCoord(PrnUtils.NUnitOfMeasure um, DOTicketPrintTemplate.DOControlItem controlItem, float width, int dpi, int rotation, boolean excludeRotation) {
        long r, c;
        // Row counts back from the template's right edge, column from the top: with width 80, Left
        // 10, control Width 20 and Height 5, index 0 gives row dots(50) and column dots(Top),
        // while index 2 gives row dots(70) and column dots(Top+5).
        switch (rotation) {
            case 0:
                r = PrnUtils.measureToDots(width - controlItem.Left.getFloat() - controlItem.Width.getFloat(), um, dpi);
                c = PrnUtils.measureToDots(controlItem.Top.getFloat(), um, dpi);
                break;
            case 1:
                r = PrnUtils.measureToDots(width - controlItem.Left.getFloat() - controlItem.Width.getFloat(), um, dpi);
                c = PrnUtils.measureToDots(controlItem.Top.getFloat() + controlItem.Height.getFloat(), um, dpi);
                break;
            case 2:
                r = PrnUtils.measureToDots(width - controlItem.Left.getFloat(), um, dpi);
                c = PrnUtils.measureToDots(controlItem.Top.getFloat() + controlItem.Height.getFloat(), um, dpi);
                break;
            case 3:
                r = PrnUtils.measureToDots(width - controlItem.Left.getFloat(), um, dpi);
                c = PrnUtils.measureToDots(controlItem.Top.getFloat(), um, dpi);
                break;
            default:
                // Only indexes 0 to 3 are mapped; any other value stops the whole transform with
                // this exception.
                throw new RuntimeException("rotation-coord (" + String.valueOf(rotation) + ") not yet implemented");
        }
        if (excludeRotation) {
            return "<RC" + String.valueOf(r) + "," + String.valueOf(c) + ">";
        }
        return getRotationTag(rotation) + "<RC" + String.valueOf(r) + "," + String.valueOf(c) + ">";
    }

    /**
     * The same 0 to 3 index as EncodeCoord, mapped to the printer's rotation tag.
     */
    private static String getRotationTag(int rotation) {
        switch (rotation) {
            case 0:
                return "<NR>";
            case 1:
                return "<RR>";
            case 2:
                return "<RU>";
            case 3:
                return "<RL>";
            default:
                throw new RuntimeException("rotation-tag (" + String.valueOf(rotation) + ") not yet implemented");
        }
    }

    /**
     * Estrae il numero font contenuto nella stringa selezionata
     *
     * @param fontName stringa
     * @return numero font (def.1)
     */
    private static int DecodeBocaFontNumber(String fontName) {
        // "3_2_1" gives font 3; a first part that is empty or not a number falls back to 1, so ""
        // and "Arial" both give 1.
        String[] arr = fontName.split("_");
        if (arr.length > 0) {
            try {
                return Integer.parseInt(arr[0]);
            } catch (Exception e) {
                // ritorna font di sistema
                return 1;
            }
        }
        return 1;
    }

    /**
     * Estrae il moltiplicatore di larghezza contenuto nella stringa
     * selezionata
     *
     * @param fontName stringa
     * @return moltiplicatore di larghezza (def.1)
     */
    private static int DecodeBocaMultW(String fontName) {
        // The second part, so "4_2" gives 2; a missing or non-numeric part gives 1.
        String[] arr = fontName.split("_");
        if (arr.length > 1) {
            try {
                return Integer.parseInt(arr[1]);
            } catch (Exception e) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Estrae il moltiplicatore di altezza contenuto nella stringa
     * selezionata
     *
     * @param fontName stringa
     * @return moltiplicatore di altezza (def.1)
     */
    private static int DecodeBocaMultH(String fontName) {
        // The third part, so "4_2" has none and gives 1, while "4_2_3" gives 3.
        String[] arr = fontName.split("_");
        if (arr.length > 2) {
            try {
                return Integer.parseInt(arr[2]);
            } catch (Exception e) {
                return 1;
            }
        }
        return 1;
    }

}
