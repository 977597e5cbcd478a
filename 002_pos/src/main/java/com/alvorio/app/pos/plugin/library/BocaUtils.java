/*
 * Static helpers for printer command text. They map numeric status codes to messages and to good
 * or warning groups, and they turn document templates into command strings. processMediaFGL cleans
 * raw template text and appends a terminator tag. processMediaSNP parses the template XML into a
 * DOTicketPrintTemplate, and transformXML writes a position tag and then font or barcode tags for
 * each text or barcode control. A forceCut of true ends the output in "<p>"; false ends it in
 * "<q>".
 */
package com.alvorio.app.pos.plugin.library;

import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvString;
import com.alvorio.library.LOG;
import com.alvorio.library.PrnUtils;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOTicketPrintTemplate;
import com.alvorio.ticket.lookup.LkSNLogType;

public class BocaUtils
{
	public static final String CLEAR_BUFFER = "<CB>";

	//helper constants
	public static final int REJECT_BIN_WARNING = 1;
	public static final int REJECT_BIN_ERROR = 2;
	public static final int PAPER_JAM_PATH_1 = 3;
	public static final int PAPER_JAM_PATH_2 = 4;
	public static final int TEST_BUTTON_TICKET_ACK = 5;
	public static final int TCK_ACK = 6;
	public static final int WRONG_FILE_IDENTIFIER_DURING_UPDATE = 7;
	public static final int INVALID_CHECKSUM = 8;
	public static final int VALID_CHECKSUM = 9;
	public static final int OUT_OF_PAPER_PATH_1 = 10;
	public static final int OUT_OF_PAPER_PATH_2 = 11;
	public static final int PAPER_LOADED_PATH_1 = 12;
	public static final int PAPER_LOADED_PATH_2 = 13;
	public static final int ESCROW_JAM = 14;
	public static final int LOW_PAPER = 15;
	public static final int OUT_OF_PAPER = 16;
	public static final int X_ON = 17;
	public static final int POWER_ON = 18;
	public static final int X_OFF = 19;
	public static final int BAD_FLASH_MEMORY = 20;
	public static final int NAK = 21;
	public static final int RIBBON_LOW = 22;
	public static final int RIBBON_OUT = 23;
	public static final int PAPER_JAM = 24;
	public static final int ILLEGAL_DATA = 25;
	public static final int POWERUP_PROBLEM = 26;
	/**
	 * No constant uses 27, so getStatusMessage(27) returns "Unknown error".
	 */
	public static final int DOWNLOADING_ERROR = 28;
	public static final int CUTTER_JAM = 29;
	public static final int CUTJAM_PATH1 = 30; //= STUCK_TICKET
	public static final int CUTJAM_PATH2 = 31;
	public static final int PRINTER_TIMEOUT = 100;
	public static final int MULTIPLE_TRANSPONDERS_IN_RANGE = 101;
	public static final int PRINTER_ONLINE = 102;
	public static final int PRINTER_OFFLINE = 103;

	/**
	 * A code in neither list, for example REJECT_BIN_ERROR, NAK or PRINTER_OFFLINE, makes
	 * isGoodStatus and isWarningStatus both return false.
	 */
	private static int[] goodStatusCodes = { TEST_BUTTON_TICKET_ACK, TCK_ACK, VALID_CHECKSUM, PAPER_LOADED_PATH_1,
											 PAPER_LOADED_PATH_2, ESCROW_JAM, POWER_ON, RIBBON_LOW,
											 CUTTER_JAM, CUTJAM_PATH1, CUTJAM_PATH2 };

	private static int[] warningStatusCodes = { REJECT_BIN_WARNING, PAPER_JAM_PATH_1, PAPER_JAM_PATH_2,
												OUT_OF_PAPER_PATH_1, OUT_OF_PAPER_PATH_2, LOW_PAPER, X_ON, RIBBON_OUT,
												PAPER_JAM, OUT_OF_PAPER };

	/**
	 * Returns fixed English text. Any code not listed, including negative values, gives "Unknown
	 * error".
	 */
	public static String getStatusMessage(int aStatusCode)
	{
		switch (aStatusCode) {
			case REJECT_BIN_WARNING: return "REJECT BIN WARNING";
			case REJECT_BIN_ERROR: return "REJECT BIN ERROR";
			case PAPER_JAM_PATH_1: return "PAPER JAM PATH 1";
			case PAPER_JAM_PATH_2: return "PAPER JAM PATH 2";
			case TEST_BUTTON_TICKET_ACK: return "TEST BUTTON TICKET ACK";
			case TCK_ACK: return "TICKET ACK";
			case WRONG_FILE_IDENTIFIER_DURING_UPDATE: return "WRONG FILE IDENTIFIER DURING UPDATE";
			case INVALID_CHECKSUM: return "INVALID CHECKSUM";
			case VALID_CHECKSUM: return "VALID CHECKSUM";
			case OUT_OF_PAPER_PATH_1: return "OUT OF PAPER PATH 1";
			case OUT_OF_PAPER_PATH_2: return "OUT OF PAPER PATH 2";
			case PAPER_LOADED_PATH_1: return "PAPER LOADED PATH 1";
			case PAPER_LOADED_PATH_2: return "PAPER LOADED PATH 2";
			case ESCROW_JAM: return "ESCROW JAM";
			case LOW_PAPER: return "LOW PAPER";
			case OUT_OF_PAPER: return "OUT OF PAPER";
			case X_ON: return "X-ON";
			case POWER_ON: return "POWER ON";
			case X_OFF: return "X-OFF";
			case BAD_FLASH_MEMORY: return "BAD FLASH MEMORY";
			case NAK: return "NAK (illegal print command)";
			case RIBBON_LOW: return "RIBBON LOW";
			case RIBBON_OUT: return "RIBBON OUT";
			case PAPER_JAM: return "PAPER JAM";
			case ILLEGAL_DATA: return "ILLEGAL DATA";
			case POWERUP_PROBLEM: return "POWERUP PROBLEM";
			case DOWNLOADING_ERROR: return "DOWNLOADING ERROR";
			case CUTTER_JAM: return "CUTTER JAM";
			case CUTJAM_PATH1: return "STUCK TICKET or CUTJAM PATH1";
			case CUTJAM_PATH2: return "CUTJAM PATH2";
			case PRINTER_TIMEOUT: return "Printer timeout";
			case MULTIPLE_TRANSPONDERS_IN_RANGE: return "More than one transponder in range";
			case PRINTER_ONLINE: return "Printer online";
			case PRINTER_OFFLINE: return "Printer offline";
			default: return "Unknown error";
		}
	}

	public static boolean isGoodStatus(int aStatusCode) {
		return JvArray.contains(aStatusCode, goodStatusCodes);
	}

	public static boolean isWarningStatus(int aStatusCode) {
		return JvArray.contains(aStatusCode, warningStatusCodes);
	}

	public static String processMediaFGL(DODocTemplate aTemplate, boolean forceCut)
	{
		String rc = null;
		// Removes CR, LF, form feed and the 0x1D control character. Example: "<RC10,20>Hi\r\n"
		// with forceCut becomes "<RC10,20>Hi<p>\r\n".
		String fglStr = aTemplate.DocData.getString().replaceAll("[\r\n\f\u001D]", "");
		// Empty text is logged together with the template XML, and null is returned, so callers
		// must handle null.
		if(JvString.isSameString(fglStr, "")){
			LOG.warn(LkSNLogType.Hardware, "Print empty document \n" + aTemplate.getDocXML(), null, null);
		}else if(forceCut){
			rc = fglStr + "<p>\r\n";
		}else{
			rc = fglStr + "<q>\r\n";
		}

		return rc;
	}

	public static String processMediaSNP(DODocTemplate aTemplate, boolean forceCut) {
		DOTicketPrintTemplate TmpPrnTemplate = new DOTicketPrintTemplate();
		// The template's DocData string is parsed as the print template XML.
		TmpPrnTemplate.setDocXML(aTemplate.DocData.getString());
		return transformXML(TmpPrnTemplate, forceCut);
	}

	public static String transformXML(DOTicketPrintTemplate aTemplate, boolean forceCut)
	{
		PrnUtils.NUnitOfMeasure UM = PrnUtils.getUnitOfMeasure(aTemplate);
		// Every conversion to dots uses a fixed 300 DPI. BaseRotation shifts each control's own
		// rotation before the tags are chosen.
		int DPI = 300;
		int BaseRotation = 3;
		String resultStr = "";

		for (DOTicketPrintTemplate.DOControlItem controlItem : aTemplate.ControlsList.getItems()) {

			if (JvString.isSameText(controlItem.ControlType.getString(), "text")) {
				int fontNumber = DecodeBocaFontNumber(controlItem.FontName.getString());
				int fontMultW = DecodeBocaMultW(controlItem.FontName.getString());
				int fontMultH = DecodeBocaMultH(controlItem.FontName.getString());
				// Example: control rotation 0 gives (3+0)%4 = 3, which emits "<RL>"; rotation 1
				// gives 0, which emits "<NR>". A negative rotation such as -4 gives -1 in Java,
				// and EncodeCoord then throws.
				int rotIndex = (BaseRotation + controlItem.Rotation.getInt()) % 4;
				String coordTag = EncodeCoord(UM, controlItem, aTemplate.Width.getFloat(), DPI, rotIndex, false);
				// Example: font name "3_2_1" produces "<F3><HW1,2>". The HW tag takes the height
				// multiplier first and then the width multiplier.
				resultStr += coordTag +
						'<' + 'F' + String.valueOf(fontNumber) + "><" + "HW" + String.valueOf(fontMultH) +
						"," + String.valueOf(fontMultW) + ">" + ReplaceStdSymbols(controlItem.Caption.getString()) + "\n";
			}

			if (JvString.isSameText(controlItem.ControlType.getString(), "barcode")) {
				// Barcodes use %2, so only 0 or 1 is possible. Control rotation 0 gives 1, which
				// is "L" with the height, and rotation 1 gives 0, which is "P" with the width.
				int rotIndex = (BaseRotation + controlItem.Rotation.getInt()) % 2;
				String coordTag = EncodeCoord(UM, controlItem, aTemplate.Width.getFloat(), DPI, rotIndex, true);
				String rot, delimiter, mult, rotatio;
				long lnc;
				switch (rotIndex) //X-dimension = width/8
				{
					// The X-dimension is the size in dots divided by 8 using integer division; for
					// example, 240 dots gives 30.
					case 1: rot = "L"; lnc = PrnUtils.measureToDots(controlItem.Height.getFloat(), UM, DPI) / 8;
							break;
					default:rot = "P"; lnc = PrnUtils.measureToDots(controlItem.Width.getFloat(), UM, DPI) / 8;
				}

				rotatio = "";
				PrnUtils.NBarcodeType fBarcodeType = PrnUtils.getBarcodeTypeFromStr(controlItem.BarcodeType.getString());
				switch (fBarcodeType)
				{
					// Interleaved 2-of-5 uses the ":" delimiter and "F" for ratio "1", otherwise
					// "FX". Every other type uses "O" and "^". In all branches module "2" or "3"
					// adds "<X2>" or "<X3>".
					case BCCODE_2_5_INTERLEAVED: delimiter = ":";
						if ("1".equals(controlItem.BarcodeRatio.getString()))
							rotatio = "F";
						else
							rotatio = "FX";
						if ("2".equals(controlItem.BarcodeModule.getString()))
							mult = "<X2>";
						else if ("3".equals(controlItem.BarcodeModule.getString()))
							mult = "<X3>";
						else
							mult = "";
						break;
					case BCCODE128B: rotatio = "O"; delimiter = "^";
						if ("2".equals(controlItem.BarcodeModule.getString()))
							mult = "<X2>";
						else if ("3".equals(controlItem.BarcodeModule.getString()))
							mult = "<X3>";
						else
							mult = "";
						break;
					default: rotatio = "O"; delimiter = "^";
						if ("2".equals(controlItem.BarcodeModule.getString()))
							mult = "<X2>";
						else if ("3".equals(controlItem.BarcodeModule.getString()))
							mult = "<X3>";
						else
							mult = "";
				}
				// Example: rotatio "O", rot "P", lnc 30, mult "<X2>" and caption "123" give
				// "<RC..><OP30><X2>^123^". Unlike text captions, barcode captions skip
				// ReplaceStdSymbols.
				resultStr += coordTag + "<" + rotatio + rot + String.valueOf(lnc) + '>' + mult + delimiter + controlItem.Caption.getString() + delimiter + "\n";
			}
		}

		// Unlike processMediaFGL, no CRLF follows the terminator here.
		if(forceCut)
			return resultStr + "<p>";
		else
			return resultStr + "<q>";
	}

	private static String ReplaceStdSymbols(String aText)
	{
		// Only the euro sign is remapped, to U+00D5. All other characters pass through unchanged.
		return (aText.replace('\u20ac', '\u00D5'));
	}

	/**
	 * The row is measured in dots from the template's right edge, and the column from the top or
	 * the bottom edge, depending on rotation. Example: width 50, Left 10 and control Width 20 at
	 * rotation 0 give r = dots(20) and c = dots(Top). Rotations 2 and 3 use width - Left instead.
	 * Any value outside 0 to 3 throws.
	 */
	private static String EncodeCoord(PrnUtils.NUnitOfMeasure um, DOTicketPrintTemplate.DOControlItem controlItem, float width, int dpi, int rotation, boolean excludeRotation)
	{
		long r = 0;
		long c = 0;
		switch (rotation)
		{
			case 0: r = PrnUtils.measureToDots(width - controlItem.Left.getFloat() - controlItem.Width.getFloat(), um, dpi);
					c = PrnUtils.measureToDots(controlItem.Top.getFloat(), um, dpi);
				break;
			case 1: r = PrnUtils.measureToDots(width - controlItem.Left.getFloat() - controlItem.Width.getFloat(), um, dpi);
					c = PrnUtils.measureToDots(controlItem.Top.getFloat() + controlItem.Height.getFloat(), um, dpi);
				break;
			case 2: r = PrnUtils.measureToDots(width - controlItem.Left.getFloat(), um, dpi);
					c = PrnUtils.measureToDots(controlItem.Top.getFloat() + controlItem.Height.getFloat(), um, dpi);
				break;
			case 3: r = PrnUtils.measureToDots(width - controlItem.Left.getFloat(), um, dpi);
					c = PrnUtils.measureToDots(controlItem.Top.getFloat(), um, dpi);
				break;
			default:
				throw new RuntimeException("rotation-coord (" + String.valueOf(rotation) + ") not yet implemented");
		}

		// Barcodes pass true, so they get only the "<RC..>" tag without a rotation tag.
		if (excludeRotation) return "<RC" + String.valueOf(r) + "," + String.valueOf(c) + '>';
		else return getRotationTag(rotation) + "<RC" + String.valueOf(r) + "," + String.valueOf(c) + '>';
	}

	private static String getRotationTag(int rotation)
	{
		switch (rotation)
		{
			case 0: return "<NR>";
			case 1: return "<RR>";
			case 2: return "<RU>";
			case 3: return "<RL>";
			default:
				throw new RuntimeException("rotation-tag (" + String.valueOf(rotation) + ") not yet implemented");
		}
	}

	/**
	 * Font names have the form "number_multW_multH". A missing or non-numeric part defaults to 1;
	 * for example, "" gives [""], parseInt fails, and the result is 1.
	 */
	private static int DecodeBocaFontNumber(String aFontName)
	{
		String[] arr = aFontName.split("_");
		if (arr.length > 0) {
			try
			{
				return Integer.parseInt(arr[0]);
			} catch (Exception e) {
				return 1;
			}
		} else return 1;
	}

	/**
	 * For example, "2_x" fails to parse its second part, so the width multiplier is 1.
	 */
	private static int DecodeBocaMultW(String aFontName)
	{
		String[] arr = aFontName.split("_");
		if (arr.length > 1) {
			try {
				return Integer.parseInt(arr[1]);
			} catch (Exception e) {
				return 1;
			}
		} else return 1;
	}

	private static int DecodeBocaMultH(String aFontName)
	{
		String[] arr = aFontName.split("_");
		// Needs at least three parts, so "3_2" gives a height multiplier of 1.
		if (arr.length > 2) {
			try {
				return Integer.parseInt(arr[2]);
			} catch (Exception e) {
				return 1;
			}
		} else return 1;
	}
}
