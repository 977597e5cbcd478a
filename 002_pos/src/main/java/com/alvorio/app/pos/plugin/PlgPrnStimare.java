/*
 * Drives a Stimare ticket printer over TCP, serial or USB. MediaFGL and MediaSNP templates are
 * converted by StimareUtils and written out, and reply bytes are read until an acknowledge arrives
 * or 7 s pass. Status bytes that arrive at other times reach processPrinterStatus through
 * incomingData, which keeps printerReady and the plugin status current. A WatchdogThread polls
 * with <S1> and arms a StatusTimer; any incoming data disarms it, otherwise the status becomes
 * Error. With RFID enabled, doGetMediaCodes switches the link with <COM2>, waits for a UID, then
 * switches back with <COM1>.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.app.pos.plugin.library.BocaCommSerial;
import com.alvorio.app.pos.plugin.library.BocaCommTCP2;
import com.alvorio.app.pos.plugin.library.FeigRfid;
import com.alvorio.app.pos.plugin.library.IBocaComm2;
import com.alvorio.app.pos.plugin.library.IBocaCommListener;
import com.alvorio.app.pos.plugin.library.StimareCommUSB;
import com.alvorio.app.pos.plugin.library.StimareUtils;
import com.alvorio.cl.EHardwareException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOPlgSettings_Stimare;
import com.alvorio.library.LOG;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class PlgPrnStimare extends PlgPrnBase implements IBocaCommListener {
	
	public final static String pluginClassAlias = "prn_stimare";
	
	private IBocaComm2 bocaComm;
	private String portName = "";
	private int baudRate = 9600;
	/**
	 * 1 is TCP, 2 is serial and 3 is USB, as chosen in doInit; any other value leaves bocaComm
	 * null.
	 */
	private int interfaceType = 0;
	private String hostName = "";
	private int hostPort = 9100;
	private boolean rfidEnabled = false;
	private boolean cutAllTickets = false;
	/**
	 * Set while doPrint is reading the reply stream itself, so incomingData leaves the status
	 * bytes to doPrint's read loop.
	 */
	private boolean printingTicket = false;
	
	private byte printerStatus = 0x00;
	/**
	 * Cleared by any status byte that StimareUtils does not judge good, and set again only by
	 * 0x11. doPrint and doGetMediaCodes throw while it is false.
	 */
	private boolean printerReady = true;	
	
	private FeigRfid rfid = new FeigRfid();
	/**
	 * While true, incomingData passes received bytes to the RFID parser instead of the status
	 * handler, and the watchdog skips its poll.
	 */
	private boolean waitingUIDAnswer = false;
	private String lastUID = null;
	private int rfidError = 0;
	
	private final StatusTimer statusTimer = new StatusTimer();
	private final WatchdogThread watchdogThread = new WatchdogThread();

	public PlgPrnStimare(IvHR owner) {
		super(owner, pluginClassAlias, LkSNPluginType.Device, "Stimare printer", "");
	}

	/**
	 * Deadline checker that wakes every 1 ms. Once schedule(delay) has armed it, if the deadline
	 * passes before stopCounting is called, it sets Error "Watchdog timeout" once and disarms
	 * itself.
	 */
	private class StatusTimer extends Thread {
		private boolean terminated = false;
		private long expiration = 0;
		private boolean counting = false;
		
		public StatusTimer() {
			setPriority(Thread.MIN_PRIORITY);
			setName(this.getClass().getSimpleName());
			start();
		}
		
		public void run() {
			while (!terminated) {
				if (counting) {
					if (System.currentTimeMillis() >= expiration) {
						setStatus(PlgStatus.Error, "Watchdog timeout");
						counting = false;
					}
				}
				JvThreadUtils.sleep(1);
			}
		}
		
		public void terminate() {
			terminated = true;
		}
		
		public void stopCounting() {
			counting = false;
		}
		
		public void schedule(long delay) {
			expiration = System.currentTimeMillis() + delay;
			counting = true;
		}
	}
		
	/**
	 * Every freq ms while active, arms statusTimer for 1500 ms and sends <S1>. The reply reaches
	 * incomingData, whose resetWatchDog disarms the timer and moves the next poll 2 s ahead.
	 * Example: a poll at t=0 with no reply by t=1500 gives Error "Watchdog timeout".
	 */
	private class WatchdogThread extends Thread {

		private long nextRead = 0;
		private int freq = 2000;
		private boolean terminated = false;
		private boolean active = false;
		
		public WatchdogThread() {
			setPriority(Thread.MIN_PRIORITY);
			setName(this.getClass().getSimpleName());
			start();
		}
		
		public void run() {
			while (!terminated) {
				
				if (active) {
					if (nextRead <= System.currentTimeMillis()) {
						try {
							// if we are already waiting for a reply skip sending watchdog
							if (!waitingUIDAnswer) {
									statusTimer.schedule(1500);
									sendCommand("<S1>".getBytes(StandardCharsets.US_ASCII));
							}	
						} catch (Throwable t)  {
							setStatus(PlgStatus.Error, JvUtils.getErrorMessage(t));
							t.printStackTrace();
						}					
						// The next poll is rescheduled even after a failure, so a broken link is
						// retried every 2 s rather than in a tight loop.
						reset();
					}
				}
				JvThreadUtils.sleep(10);
			}
		}
		
		public void terminate() {
			terminated = true;
		}
		
		public void reset() {
			nextRead = System.currentTimeMillis() + freq;
		}
		
		public void setActive(boolean value) {
			active = value;
		}
	}	

	// --------------------------------------------------------------------------
	// IBocaCommListener
	// --------------------------------------------------------------------------
	@Override
	public synchronized void connStatusChanged(boolean isConnected, boolean isError, String errorMsg) {

		// On connect, the link is pointed at the printer channel and <CB> is sent; doPrint uses
		// the same command to reset communications after a failed print.
		if (isConnected) {
			//printer connected, device ready
			if (bocaComm != null)
				try {
					selectPrinterCommunication();
					
					sendCommand("<CB>".getBytes(StandardCharsets.US_ASCII));
					
				} catch (Throwable t) {
					setStatus(PlgStatus.Error, JvUtils.getErrorMessage(t));
				}
		}
		else {
			//printer disconnected
			statusTimer.stopCounting();
			// The timer was stopped above, so a pending poll cannot replace this status with a
			// watchdog timeout. isError chooses between Error and Warning.
			if (isError) {
				setStatus(PlgStatus.Error, errorMsg);
			}
			else {
				setStatus(PlgStatus.Warning, errorMsg);
			}
		}
	}					
	
	private void sendCommand(byte[] command) {
		bocaComm.write(command);
	}
	
	private void selectPrinterCommunication() {
		// Clearing the flag sends later incoming data back to status handling; the single read
		// throws away the reply to the channel switch.
		waitingUIDAnswer = false;
		if (bocaComm != null)
			try {
				sendCommand("<COM1>".getBytes("US-ASCII"));
				bocaComm.read(); // clear answer
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
	}
	
	private void selectRFIDCommunication() {

		if (bocaComm != null)
			try {
				sendCommand("<COM2>".getBytes("US-ASCII"));
				bocaComm.read(); // clear answer
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}		
	}

	
	// --------------------------------------------------------------------------
	// PlgPrnBase
	// --------------------------------------------------------------------------

	@Override
	protected void doLoadConfigProperties(DOPlugin plgInfo) {
		DOPlgSettings_Stimare settings = new DOPlgSettings_Stimare();
		
		settings.setJSONString(plgInfo.PluginSettings.getString());
		
		interfaceType	= settings.InterfaceType.getInt();
		portName 		= settings.PortName.getString();
		baudRate 		= settings.BaudRate.getInt();
		
		hostName		= settings.HostName.getString();
		hostPort		= settings.HostPort.getInt();
		
		cutAllTickets	= settings.CutAllTickets.getBoolean();
		rfidEnabled		= settings.RFIDEnabled.getBoolean();

	}

	@Override
	protected void doInit() {

		try {
			switch (interfaceType) {
				case 1:
					// TCP communication
					bocaComm = new BocaCommTCP2(hostName, hostPort, this);
					break;
				case 2:
					// direct serial port communication
					bocaComm = new BocaCommSerial(this, portName, baudRate, 8, 1, 0, this);
					break;
				case 3:
					// USB communication
					bocaComm = new StimareCommUSB(this);
					break;
			}
			
			watchdogThread.setActive(true);
			
		}
		catch (Exception e) {
			setStatus(PlgStatus.Error, e.getMessage());
			e.printStackTrace();
		}

	}

	public void doPrint(String templateText) {
		printingTicket = true;
		try {
			if (bocaComm != null) {
				
				if (!printerReady) {
					throw new EHardwareException(StimareUtils.getStatusMessage(printerStatus), false);
				}
				
				try {
					boolean printDone = false;
					sendCommand(templateText.getBytes(StandardCharsets.UTF_8));
					
					long start = System.currentTimeMillis();
					// Preset to 0x64 so that a timeout with no reply still leaves a nonzero
					// status, which the catch below turns into an EHardwareException.
					printerStatus = (byte)0x64;
					// Polls for up to 7000 ms, sleeping 10 ms whenever nothing has arrived. Every
					// byte goes to processPrinterStatus, and 0x06 marks the job as accepted.
					// Example: reply bytes [0x11, 0x06] set the plugin Active and end the loop.
					while (System.currentTimeMillis() < start + 7000) {
						byte[] readBuff = bocaComm.read();
						if (readBuff.length == 0) JvThreadUtils.sleep(10);
						else	{
							for (byte b: readBuff) {
								processPrinterStatus(b);
								if (b == 0x06)
									printDone = true;
								
							}
							if (printDone) break;
						}
					}

					if (!printDone) {
						// print not done, reset printer communications
						sendCommand("<CB>".getBytes(StandardCharsets.US_ASCII));
						
						// This exception is caught just below, where a nonzero printerStatus is
						// reported as an EHardwareException.
						throw new RuntimeException("Stimare printer: " + StimareUtils.getStatusMessage(printerStatus));
					}
				}
				catch (Throwable t)  {
					if (printerStatus != 0)
						throw new EHardwareException("Stimare printer: " + StimareUtils.getStatusMessage(printerStatus), StimareUtils.isGoodStatus(printerStatus));
					else
						JvUtils.rethrow(t);
				}
			}
		}
		finally {
			// The flag is cleared before <S1> is sent, so incomingData treats the reply as status,
			// whether the print succeeded or failed.
			printingTicket = false;
			// always request status
			if (bocaComm != null)
				sendCommand("<S1>".getBytes(StandardCharsets.US_ASCII));
		}
	}
	
	/**
	 * 0x06 is an acknowledge and leaves printerStatus unchanged; any other byte except 0x11 is
	 * stored as the current status.
	 */
	private void processPrinterStatus(byte status) {
		// process printer status
		if (status == 0x11) {
			printerReady = true;
			setStatus(PlgStatus.Active, "");
		}
		else {
			if (status == 0x06)
				return;
			
			printerStatus = status;
			if (!StimareUtils.isGoodStatus(printerStatus)) {
				printerReady = false;
				setStatus(PlgStatus.Error, StimareUtils.getStatusMessage(printerStatus));
			}
		}
	}
	
	@Override
	protected void doProcessDoc(DODocTemplate template, boolean forceCut, String docIdentifier) {

		
		try {
			// Polling is paused so that <S1> replies cannot mix with doPrint's wait for the
			// acknowledge; the finally block turns it back on even if printing throws.
			watchdogThread.setActive(false); // stop polling when printing
			
			// The CutAllTickets setting overrides the forceCut value passed in by the caller.
			if (cutAllTickets)
				forceCut = true;
			
			String str = null;
			
			if (template.DocEditorType.getLkValue().isLookup(LkSNDocEditorType.MediaFGL)) {
				str = StimareUtils.processMediaFGL(template, forceCut);	
			}
			else if (template.DocEditorType.getLkValue().isLookup(LkSNDocEditorType.MediaSNP)) {
				str = StimareUtils.processMediaSNP(template, forceCut);	
			}
			
			// Other editor types leave str null, so nothing is sent.
			if (str != null) 
				doPrint(str);
		}
		finally {
			watchdogThread.setActive(true);
		}
	}	

	@Override
	public void test() {
		PlgPrnStimareTestForm frm = new PlgPrnStimareTestForm(this);
		frm.setVisible(true);		
	}
	
	@Override
	protected String[] doGetMediaCodes() {
		// blocking IO sending RFID code and waiting for reply, max waiting time 10 sec
		
		
		String[] result = new String[0];
		
		if ((bocaComm != null) && rfidEnabled) {
			
			if (!printerReady)
				throw new EHardwareException(StimareUtils.getStatusMessage(printerStatus), false);
			
			
			try {
				watchdogThread.setActive(false);
				selectRFIDCommunication();
	
				try {
					rfidError = 0;
					waitingUIDAnswer = true;
					lastUID = null;					
					byte[] bt = rfid.prepareInventoryRequest();
					LOG.localTrace(getDescription(), "--> " + JvString.byteArrayToHexString(bt));
					sendCommand(bt);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				
				
				// Waits up to 199 times 50 ms, about 9.95 s, and stops early once incomingData
				// clears waitingUIDAnswer.
				for (int i = 1; (i < 200) && waitingUIDAnswer; i++) {
					JvThreadUtils.sleep(50);
				}
				waitingUIDAnswer = false;
				
				rfid.clearBuffer();
				FeigRfid.UIDAnswer rfidRes = new FeigRfid.UIDAnswer();
				rfidRes.UID = lastUID;
				rfidRes.errorCode = rfidError;
				
				// rfidError is nonzero only when incomingData received reply code 102, which it
				// stores as 101.
				if (rfidRes.errorCode != 0)
					throw new EHardwareException("STIMARE printer: " + StimareUtils.getStatusMessage(rfidRes.errorCode), true);
				
				// When no UID was read, the link returns to the printer and a VOID ticket is
				// printed; the null UID is then still added to the result.
				if (rfidRes.UID == null) {
					selectPrinterCommunication();
					doPrint("<RC100,100><F2><HW4,2>VOID VOID VOID<p>");
				}
				
				result = JvArray.add(rfidRes.UID, result);
				
			}
			finally {
				// Runs on every exit path, so the link always ends on the printer channel with
				// polling turned back on.
				selectPrinterCommunication();
				watchdogThread.setActive(true);
			}
		}
		
		return result;
	}	
	
	@Override
	public boolean canReadMediaCodes() {
		return rfidEnabled;
	}


	@Override
	public void incomingData() {
		
		// Any received data counts as a sign of life for the watchdog.
		resetWatchDog();
		
		if (bocaComm != null) {
		
			if (waitingUIDAnswer) {
				try {
					byte[] message = bocaComm.read();
					LOG.localTrace(getDescription(), "<-- " + JvString.byteArrayToHexString(message));

					FeigRfid.UIDAnswer res = rfid.processUIDAnswer(message);
					// A positive code ends the wait. Codes below 100, zero included, take the UID
					// from this reply and clear rfidError.
					if (res.errorCode > 0) {
						// done or errorCode
						waitingUIDAnswer = false;
					}

					// no error - assign UID, else keep old
					if (res.errorCode < 100) {
						rfidError = 0;
						lastUID = res.UID;
					}
					else
						if (res.errorCode == 102)
							rfidError = 101;		

				}
				catch (Exception e) {
					e.printStackTrace();
					waitingUIDAnswer = false;
				}
			}
			else {
				// During a print, bytes are left unread here so that doPrint's own loop can read
				// them.
				if (!printingTicket) {
					// normal case, data is printer status
					byte[] data = bocaComm.read();
					LOG.localTrace(getDescription(), "<-- " + JvString.byteArrayToHexString(data));
					
					for (byte b: data) {
						processPrinterStatus(b);
					}
				}
			}
		}
	}

		
	@Override
	public void finalizePlugin() {
		// Both threads are told to stop before the connection is finalized.
		statusTimer.terminate();
		watchdogThread.terminate();
		
		if (bocaComm != null)
			bocaComm.finalizeComm();
		
		super.finalizePlugin();
	}	

	/**
	 * Writes the bytes unchanged, and does nothing when no connection was created.
	 */
	public void sendRawData(byte[] data) {
		if (bocaComm != null)
			sendCommand(data);
	}

	private void resetWatchDog() {
		statusTimer.stopCounting();
		watchdogThread.reset();
	}	
	
}
