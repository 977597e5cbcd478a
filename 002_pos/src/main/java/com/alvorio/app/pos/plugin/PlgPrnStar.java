package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvComPort;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOPlgSettings_Star;
import com.alvorio.library.COMPortManager;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.util.Arrays;

public class PlgPrnStar extends PlgPrnBase {

	public static final String pluginClassAlias = "prn_star";
	private JvComPort thePort = null;
	private String portName;
	private int baudRate;
	
	public PlgPrnStar(IvHR owner) {
		super(owner, pluginClassAlias, LkSNPluginType.Device, "Star printer", "");
	}

	// ---------------------------------------------------------------------------
	@Override
	protected void doLoadConfigProperties(DOPlugin plgInfo) {
		
		if(!plgInfo.PluginSettings.isNull()) {
			DOPlgSettings_Star settings = new DOPlgSettings_Star();
			settings.setJSONString(plgInfo.PluginSettings.getString());
		
			portName 	= settings.PortName.getString();
			baudRate 	= settings.BaudRate.getInt();
		}
	}

	@Override
	protected void doInit() {
		
		try {
			thePort = COMPortManager.getConnectionForPort(portName, baudRate, 8, 1, 0, true);
			thePort.addConnListener(new ComPortListener(this));

			String str = "\u001Bt\u0002"; // ESC t 2 - cod 850
			thePort.write(str.getBytes());
			
			
			setStatus(PlgStatus.Active, "");
		}
		catch (Throwable t) {
			t.printStackTrace();
			setStatus(PlgStatus.Error, JvUtils.getErrorMessage(t));
		}
	}
	
	private static class ComPortListener extends JvHRObject implements JvComPort.IComPortListener {

		public ComPortListener(IvHR owner) {
			super(owner);
		}

		@Override
		public void byteRead(byte[] data) {
			System.out.println(Arrays.toString(data));
		}
	}
	
	protected String[] doGetMediaCodes() {
		String[] result = new String[0];
		// data scanning - not implemented!
		return result;
	}

	@Override
	public boolean canReadMediaCodes() {
		return false;
	}
	
	@Override
	protected void doProcessDoc(DODocTemplate template, boolean forceCut, String docIdentifier) {
		String docTxt;
		int barcodePos = 0, specialCharPos = 0;
		
		if (template.DocEditorType.getLkValue().isLookup(LkSNDocEditorType.Receipt)){

			docTxt = template.DocData.getString();
			
			//replace € and Pesos sign
			String euro = "\u00d5";
			docTxt = docTxt.replaceAll("\u20ac", euro);
			docTxt = docTxt.replaceAll("\u20b1", "P");

			// parse text and process barcodes
			while(true) {
								
				// search for barcode tags <BARCODE xxxx>
				barcodePos = docTxt.indexOf("<BARCODE");
				// search for special characters, syntax is &#xx;
				specialCharPos = docTxt.indexOf("&#");
				
				if ((barcodePos < 0) || (specialCharPos < 0)) {
					
					if (specialCharPos >= 0) {
						docTxt = parseBytes(specialCharPos, docTxt);
						continue;
					}
					
					if (barcodePos < 0)
						break;
					
					docTxt = parseBarcode(barcodePos, docTxt);
					continue;
				}
				
				if (barcodePos < specialCharPos) 
					docTxt = parseBarcode(barcodePos, docTxt);
				else	
					docTxt = parseBytes(specialCharPos, docTxt);
			}

			if (docTxt.length() > 0) 
				printText(docTxt);
		}
		else {
			throw new RuntimeException("Invalid media template");
		}
	}
	
	private String parseBarcode(int tagPos, String docTxt) {
		if (tagPos > 0) {
			// there is some text to be printed first
			String textToPrint = docTxt.substring(0, tagPos);
			docTxt = docTxt.substring(tagPos, docTxt.length());
			printText(textToPrint);
		}
		
		int barcodeEnd = docTxt.indexOf(">");
		String barcodeTag = docTxt.substring(1, barcodeEnd);
		printBarcode(barcodeTag);
		
		return docTxt.substring(barcodeEnd + 1, docTxt.length());
	}
	
	private String parseBytes(int tagPos, String docTxt) {
		if (tagPos > 0) {
			// there is some text to be printed first
			String textToPrint = docTxt.substring(0, tagPos);
			docTxt = docTxt.substring(tagPos, docTxt.length());
			printText(textToPrint);
		}
		
		int specialCharEnd = docTxt.indexOf(";");
		String sSpecialChar = docTxt.substring(2, specialCharEnd);
		byte[] bytes = JvString.hexStringToByteArray(sSpecialChar);
		printBytes(bytes);		

		return docTxt.substring(specialCharEnd + 1, docTxt.length());
	}
	
	private void printBarcode(String barcodeTag) {

		String barcodeData = barcodeTag.substring(8, barcodeTag.length());
		String barcodeCmd = "" + (char)29 + (char)'k' + (char)'I' + (char)barcodeData.length() + barcodeData + "\n"; // Code128
		
		try {
			thePort.write(barcodeCmd.getBytes());
		} catch (Throwable e) {
			throw JvUtils.rethrow(e);
		}
	}
	
	private void printText(String textToPrint) {
		if (!textToPrint.isEmpty())
			try {
				thePort.write(textToPrint.getBytes());
			} catch (Throwable e) {
				throw JvUtils.rethrow(e);
			}
	}
	
	private void printBytes(byte[] bytes) {
		if (bytes.length > 0)
			thePort.write(bytes);		
	}
	
	
	@Override
	public void test() {
		PlgPrnStarTestForm frm = new PlgPrnStarTestForm(this);
		frm.setVisible(true);		
	}

	@Override
	public void finalize() {
	}

}
