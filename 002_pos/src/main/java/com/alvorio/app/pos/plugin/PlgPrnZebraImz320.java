/*
 * Drives a receipt printer over a COM port. Settings supply the port name and baud rate, doInit
 * opens the connection and sends an initialization sequence, and doProcessDoc turns a receipt
 * template into port writes. The receipt text is scanned for BARCODE and QRCODE tags and for
 * &#hex; byte escapes, and the earliest one is always handled first. The plain text before it is
 * written as is, and each tag becomes a ZPL command wrapped between switches of the
 * device.languages setting to zpl and back to line_print. Text left after the last tag is written
 * at the end. All writes go through the shared port field, so doInit must succeed before anything
 * can print.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvComPort;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOPlgSettings_Zebra_iMZ320;
import com.alvorio.library.COMPortManager;
import com.alvorio.library.LOG;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.util.Arrays;

/**
 * This module is used to configure, communicate and control a zebra imz320 printer
 * via a COM port
 */
public class PlgPrnZebraImz320 extends PlgPrnBase{

	public static final String pluginClassAlias = "prn_zebra_imz320";
	private String portName;
	private int baudRate;
	/**
	 * Set only in doInit; stays null if the connection cannot be opened.
	 */
	private JvComPort thePort	= null;
	private final String linePrintCmd = "! U1 setvar \"device.languages\" \"line_print\"";
	private final String zplPrintCmd = "! U1 setvar \"device.languages\" \"zpl\" ";
	private final String initCmd = "^XA~TA000~JSN^LT0^MNN^MTD^PON^PMN^LH0,0^JMA^PR10,10~SD25^JUS^LRN^CI0^XZ";
	private final String prefix128BrcCmd = " ^XA ^MMT ^PW575 ^LL0102 ^JUS ^LS0 ^BY2,,50 ^FT481,51 ";
	private final String prefixQrBrcCmd = " ^XA ^FT250,0 ^BQN,2,5 ^FDMM,A";
	
	public PlgPrnZebraImz320(IvHR owner) {
		super(owner, pluginClassAlias, LkSNPluginType.Device, "Zebra iMZ320 printer", "");
	}

	@Override
	protected void doLoadConfigProperties(DOPlugin plgInfo) {
		// With no stored settings, portName stays null and baudRate stays 0.
		if (!plgInfo.PluginSettings.isNull()) {
			DOPlgSettings_Zebra_iMZ320 settings = new DOPlgSettings_Zebra_iMZ320();
			settings.setJSONString(plgInfo.PluginSettings.getString());
			portName = settings.PortName.getString();
			baudRate = settings.BaudRate.getInt();
		}
	}
	
	@Override
	protected void doInit() {
		try {
			thePort = COMPortManager.getConnectionForPort(portName, baudRate, 8, 1, 0, false);
			thePort.addConnListener(new ComPortListener(this));
			//Send init command
			sendInitCommand();
			// sendInitCommand logs and swallows its own write errors, so the plugin is still
			// marked Active when only that step fails.
			setStatus(PluginBase.PlgStatus.Active,"");
		} catch (Throwable t) {
			t.printStackTrace();
			setStatus(PluginBase.PlgStatus.Error, JvUtils.getErrorMessage(t));
		}
	}

	@Override
	protected String[] doGetMediaCodes() {
		// No media codes are reported; canReadMediaCodes also answers false.
		return new String[0];
	}
	
	@Override
	protected void doProcessDoc(DODocTemplate template, boolean forceCut, String docIdentifier) {
		// TODO Cut the doc!!!

		if (template.DocEditorType.getLkValue().isLookup(new LookupItem[]{LkSNDocEditorType.Receipt})) {
			String docTxt = template.DocData.getString();
			// Two characters are substituted and line feeds become CR LF before any tag is parsed.
			docTxt = docTxt.replaceAll("\u20ac", "\u00d5");
			docTxt = docTxt.replaceAll("\u20b1", "P");
			docTxt = docTxt.replaceAll("\n","\r\n");
			int barcodeTagPos = 0;
			int bytesTagPos = 0;
			int qrcodeTagPos = 0;
			// Each pass consumes one tag or escape and everything before it, so docTxt shrinks
			// until none of the three markers is found. Example: "A<BARCODE 123>B&#41;" prints "A"
			// and barcode "123", leaving "B&#41;"; the next pass prints "B" and the byte 0x41,
			// leaving an empty string.
			while (true) {
				barcodeTagPos = docTxt.indexOf("<BARCODE");
				bytesTagPos = docTxt.indexOf("&#");
				qrcodeTagPos = docTxt.indexOf("<QRCODE");
				// When all three markers are present, sorting their positions picks the earliest;
				// the branches below cover one or two missing markers, where -1 means absent.
				if (barcodeTagPos>=0 && bytesTagPos>=0 && qrcodeTagPos>=0) {
					//In case all exist whithin docTxt, use the one placed in the first position
					int[] tags = new int[]{barcodeTagPos, bytesTagPos, qrcodeTagPos};
					Arrays.sort(tags);
					if(tags[0]==barcodeTagPos){
						docTxt = parseBarcode(barcodeTagPos, docTxt);
					} else if(tags[0]==bytesTagPos){
						docTxt = parseBytes(bytesTagPos, docTxt);
					} else {
						docTxt = parseQrcode(qrcodeTagPos, docTxt);
					}
				} else if (bytesTagPos>=0 && (barcodeTagPos<0 || bytesTagPos<barcodeTagPos) && (qrcodeTagPos<0 || bytesTagPos<qrcodeTagPos)) {
					docTxt = parseBytes(bytesTagPos, docTxt);
				} else if (barcodeTagPos >= 0 && (qrcodeTagPos<0 || barcodeTagPos<qrcodeTagPos)) {
					docTxt = parseBarcode(barcodeTagPos, docTxt);
				} else if (qrcodeTagPos >= 0) {
					docTxt = parseQrcode(qrcodeTagPos, docTxt);
				} else{ 
					break;
				}
			}
			// This is the text after the last marker, or the whole text when there were no
			// markers.
			if (docTxt.length()>0) {
				printText(docTxt);
			}
		} else {
			// Only Receipt templates are printable.
			throw new RuntimeException("Invalid media template");
		}
	}

	private String parseQrcode(int tagPos, String docTxt) {
		// A tag at position 0 has no leading text to print.
		if (tagPos>0) {
			String textToPrint = docTxt.substring(0, tagPos);
			docTxt = docTxt.substring(tagPos, docTxt.length());
			printText(textToPrint);
		}
		int qrcodeEnd = docTxt.indexOf(">");
		// Takes the tag body without '<' and '>', e.g. "QRCODE ACME" from "<QRCODE ACME>"; a tag
		// with no '>' makes indexOf return -1 and substring throw.
		String qrcodeTag = docTxt.substring(1,qrcodeEnd);
		printQrcode(qrcodeTag);
		// Returns what follows the tag so the caller's loop continues from there.
		return docTxt.substring(qrcodeEnd+1, docTxt.length());
	}
	
	private String parseBarcode(int tagPos, String docTxt) {
		if (tagPos>0) {
			String textToPrint = docTxt.substring(0, tagPos);
			docTxt = docTxt.substring(tagPos, docTxt.length());
			printText(textToPrint);
		}
		int barcodeEnd = docTxt.indexOf(">");
		// Same shape as parseQrcode: "<BARCODE 123>" yields "BARCODE 123".
		String barcodeTag = docTxt.substring(1,barcodeEnd);
		printBarcode(barcodeTag);
		return docTxt.substring(barcodeEnd+1, docTxt.length());
	}

	private String parseBytes(int tagPos, String docTxt) {
		if (tagPos>0) {
			String textToPrint = docTxt.substring(0, tagPos);
			docTxt = docTxt.substring(tagPos, docTxt.length());
			printText(textToPrint);
		}
		int specialCharEnd = docTxt.indexOf(";");
		// Takes the hex digits between "&#" and ';': "&#41;" gives "41", which is written as raw
		// bytes.
		String sSpecialChar = docTxt.substring(2,specialCharEnd);
		byte[] bytes = JvString.hexStringToByteArray(sSpecialChar);
		printBytes(bytes);
		return docTxt.substring(specialCharEnd+1, docTxt.length());
	}

	private void printBarcode(String barcodeTag) {
		// Skips the 8 characters of "BARCODE ", so "BARCODE 123" leaves "123" as the barcode data.
		String barcodeData = barcodeTag.substring(8, barcodeTag.length());
		StringBuffer barcode128Cmd = new StringBuffer(prefix128BrcCmd).append("  ^BCI,,Y,N ^FD>:"+barcodeData+"^FS ^XZ");
		try {
			// The printer is switched to ZPL for the barcode command and back to line printing
			// afterwards, so that the plain text that follows prints as lines again.
			thePort.write(zplPrintCmd.getBytes());
			thePort.write(barcode128Cmd.toString().getBytes());
			thePort.write(linePrintCmd.getBytes());
		} catch (Throwable e) {
			LOG.error(e);
			// Write errors are logged and rethrown, which stops the rest of the document.
			throw JvUtils.rethrow(e);
		}
	}
	
	private void sendInitCommand(){
		try {
			thePort.write(zplPrintCmd.getBytes());
			thePort.write(initCmd.getBytes());
			thePort.write(linePrintCmd.getBytes());
		} catch (Throwable e) {
			// Unlike the print methods, this one only logs its failures.
			LOG.error(e);
		}
	}
	
	private void printQrcode(String qrcodeTag) {
		// Drops the 7 characters of "QRCODE ", so "QRCODE ACME" leaves "ACME".
		String qrcodeData = qrcodeTag.substring(7, qrcodeTag.length());
		StringBuffer qrcodeCmd = new StringBuffer(prefixQrBrcCmd).append(qrcodeData).append("^FS ^XZ");
		try {
			thePort.write(zplPrintCmd.getBytes());
			thePort.write(qrcodeCmd.toString().getBytes());
			thePort.write(linePrintCmd.getBytes());
		} catch (Throwable e) {
			LOG.error(e);
			throw JvUtils.rethrow(e);
		}
	}
	
	private void printText(String textToPrint) {
		// Empty text, for example between two adjacent tags, sends nothing.
		if (!textToPrint.isEmpty()) {
			try {
				// getBytes encodes with the platform default charset.
				thePort.write(textToPrint.getBytes());
			} catch (Throwable e) {
				LOG.error(e);
				throw JvUtils.rethrow(e);
			}
		}
	}

	private void printBytes(byte[] bytes) {
		// An empty hex string yields no bytes, so nothing is written.
		if (bytes.length>0) {
			thePort.write(bytes);
		}
	}

	public void test() {
		// Opens a window for manual test prints through this plugin.
		PlgPrnZebraImz320TestForm frm = new PlgPrnZebraImz320TestForm(this);
		frm.setVisible(true);
	}
	
	@Override
	public void finalize() {
	}
	
	//region InternalListeners

	//Prints the data read from the device to the console
	private class ComPortListener extends JvHRObject implements JvComPort.IComPortListener {
		public ComPortListener(IvHR owner) {
			super(owner);
		}

		@Override
		public void byteRead(byte[] data) {
			// Arrays.toString shows the bytes as signed decimals, e.g. [65, 66].
			System.out.println(Arrays.toString(data));
		}
	}

	//endregion

	@Override
	public boolean canReadMediaCodes() {
		return false;
	}
}
