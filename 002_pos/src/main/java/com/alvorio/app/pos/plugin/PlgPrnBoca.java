/*
 * Drives a ticket printer over one of four link types chosen by the loaded config, and keeps the
 * plugin status in step with the bytes the printer sends back. doLoadConfigProperties fills the
 * settings fields, then doInit builds the IBocaComm2 link, which reports back through
 * connStatusChanged and incomingData. Every byte received goes through processPrinterStatus, which
 * updates the shared printerReady and printerStatus fields. doProcessDoc renders a template to a
 * command string, and doPrint writes it and polls for the completion byte. While it does,
 * printingTicket is raised so that incomingData leaves the replies to the polling loop.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.app.pos.plugin.library.BocaCommDriver;
import com.alvorio.app.pos.plugin.library.BocaCommHID;
import com.alvorio.app.pos.plugin.library.BocaCommSerial;
import com.alvorio.app.pos.plugin.library.BocaCommTCP2;
import com.alvorio.app.pos.plugin.library.BocaUtils;
import com.alvorio.app.pos.plugin.library.IBocaComm2;
import com.alvorio.app.pos.plugin.library.IBocaCommListener;
import com.alvorio.cl.EHardwareException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOPlgSettings_Boca;
import com.alvorio.library.CFG;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNPluginType;

public class PlgPrnBoca extends PlgPrnBase implements IBocaCommListener {
    
    public static final String pluginClassAlias = "prn_boca";
    
    /**
     * Null until doInit picks a link type, and it stays null for interface types other than 1 to
     * 4; the public entry points check it first and do nothing without it.
     */
    private IBocaComm2 bocaComm;
    
    private String portName = "";
    private String printerName = "";
    private int baudRate = 9600;
    /**
     * Selects the link in doInit: 1 is TCP to hostName and hostPort, 2 is serial on portName at
     * baudRate, 3 is the named printer driver and 4 is HID; the default 0 builds none.
     */
    private int interfaceType = 0;
    private String hostName = "";
    private int hostPort = 9100;
    /**
     * When set, doProcessDoc treats every document as if forceCut had been requested.
     */
    private boolean cutAllTickets = false;
    
    /**
     * True while doPrint waits for the printer's reply, so that incomingData leaves incoming bytes
     * for doPrint's own read loop.
     */
    private boolean printingTicket = false;
    /**
     * Last byte from the printer that is not 0x11, 0x13 or 0x06; it is the code passed to
     * BocaUtils for status messages, and 0 means none has been stored.
     */
    private byte printerStatus = 0;
    /**
     * A 0x13 byte sets this false and a 0x11 byte sets it true; doPrint refuses to start while it
     * is false.
     */
    private boolean printerReady = true;
    
    public PlgPrnBoca( IvHR owner ) {
        super( owner, pluginClassAlias, LkSNPluginType.Device, "Boca printer", "" );
    }
    
    @Override
    protected void doLoadConfigProperties( DOPlugin plgInfo ) {
        // All values come from the plugin's JSON settings string and take effect on the next
        // doInit.
        DOPlgSettings_Boca settings = new DOPlgSettings_Boca();
        settings.setJSONString( plgInfo.PluginSettings.getString() );
        interfaceType = settings.InterfaceType.getInt();
        printerName = settings.PrinterName.getString();
        portName = settings.PortName.getString();
        baudRate = settings.BaudRate.getInt();
        hostName = settings.HostName.getString();
        hostPort = settings.HostPort.getInt();
        cutAllTickets = settings.CutAllTickets.getBoolean();
    }
    
    @Override
    protected void doInit() {
        try {
            // The Warning status stays until the link reports a connection through
            // connStatusChanged.
            setStatus( PlgStatus.Warning, CFG.getLang().Framework.WaitingInit.getText() );
            switch( interfaceType ) {
                case 1:
                    bocaComm = new BocaCommTCP2( hostName, hostPort, this );
                    break;
                case 2:
                    bocaComm = new BocaCommSerial( this, portName, baudRate, 8, 1, 0, this );
                    break;
                case 3:
                    bocaComm = new BocaCommDriver( printerName, this );
                    break;
                case 4:
                    bocaComm = new BocaCommHID( this );
                    break;
            }
        } catch( Exception e ) {
            // A constructor that throws leaves bocaComm unassigned, and its message becomes the
            // error status.
            setStatus( PlgStatus.Error, e.getMessage() );
            e.printStackTrace();
        }
    }
    
    @Override
    public void finalizePlugin() {
        if( bocaComm != null ) {
            bocaComm.finalizeComm();
        }
    }
    
    public String getPrinterName() {
        return printerName;
    }
    
    @Override
    public void connStatusChanged( boolean isConnected, boolean isErrorStatus, String errorMessage ) {
        if( isConnected ) {
            setStatus( PlgStatus.Active, "" );
            if( bocaComm != null ) {
                // Write failures are swallowed here, so the status stays Active even if the status
                // requests do not go out.
                try {
                    bocaComm.write( "<ppe>".getBytes( "US-ASCII" ), 1000 ); //Enable printer status request
                    bocaComm.write( "<S1>".getBytes( "US-ASCII" ), 1000 ); //One-off status request 
                } catch( Throwable t ) {
                }
            }
        } else if( isErrorStatus ) {
            setStatus( PlgStatus.Error, errorMessage );
        } else {
            setStatus( PlgStatus.Warning, errorMessage );
        }
    }
    
    @Override
    public void incomingData() {
        // While a ticket prints, doPrint reads the link itself; skipping here keeps its completion
        // byte from being consumed by this callback.
        if( bocaComm != null && !printingTicket ) {
            byte[] data = bocaComm.read();
            for( byte b : data ) {
                processPrinterStatus( b );
            }
        }
    }
    
    /**
     * Example: the bytes 0x42 and then 0x13 first store 0x42, then mark the printer not ready with
     * the message for 0x42. A 0x11 byte clears the buffer and makes it ready and Active again;
     * 0x06 changes nothing here and matters only to doPrint.
     */
    private void processPrinterStatus( byte status ) {
        if( status == 0x11 ) {
            try {
                bocaComm.write( "<CB>".getBytes( "US-ASCII" ) ); //Clear buffer
            } catch( Throwable t ) {
            }
            printerReady = true;
            setStatus( PlgStatus.Active, "" );
        } else if( status == 0x13 ) {
            printerReady = false;
            setStatus( PlgStatus.Warning, BocaUtils.getStatusMessage( printerStatus ) );
        } else if( status != 0x06 ) {
            printerStatus = status;
        }
    }
    
    /**
     * Writes the bytes as given, without waiting for a reply or checking printer status; it does
     * nothing without a link.
     */
    public void sendRawData( byte[] data ) {
        if( bocaComm != null ) {
            bocaComm.write( data );
        }
    }
    
    /**
     * Returns normally only once a 0x06 byte arrives within 5000 ms of the write; a printer marked
     * not ready fails at once with its status message, and with no link it returns without
     * printing.
     */
    public void doPrint( String templateText ) {
        printingTicket = true;
        try {
            if( bocaComm != null ) {
                // This throw is outside the inner try, so only the finally block runs for it.
                if( !printerReady ) {
                    throw new EHardwareException( BocaUtils.getStatusMessage( printerStatus ), false );
                }
                try {
                    boolean printDone = false;
                    bocaComm.write( templateText.getBytes( "US-ASCII" ) );
                    long start = System.currentTimeMillis();
                    // Empty reads sleep 10 ms between polls. Every byte of a buffer is processed
                    // before the loop ends, so status bytes that arrive with the completion byte
                    // still update printerStatus.
                    do {
                        byte[] readBuff = bocaComm.read();
                        if( readBuff.length == 0 ) {
                            JvThreadUtils.sleep( 10 );
                        } else {
                            for( byte b : readBuff ) {
                                processPrinterStatus( b );
                                if( b == 0x06 ) {
                                    printDone = true;
                                }
                            }
                            if( printDone ) {
                                break;
                            }
                        }
                    } while( System.currentTimeMillis() < (start + 5000) );
                    if( !printDone ) {
                        throw new RuntimeException( "BOCA printer: " + BocaUtils.getStatusMessage( printerStatus ) );
                    }
                    return;
                } catch( Throwable t ) {
                    // On a timeout or write failure, pending input is drained first so that a late
                    // status byte reaches printerStatus. A stored status then gives an
                    // EHardwareException whose flag is true for good or warning codes; otherwise
                    // the original failure is rethrown.
                    printingTicket = false;
                    incomingData();
                    if( printerStatus != 0 ) {
                        throw new EHardwareException(
                                "BOCA printer: " + BocaUtils.getStatusMessage( printerStatus ),
                                BocaUtils.isGoodStatus( printerStatus ) || BocaUtils.isWarningStatus( printerStatus ) );
                    } else {
                        JvUtils.rethrow( t );
                    }
                }
            }
        } finally {
            // Runs on success too, so replies that arrived after the completion byte are processed
            // once printingTicket is false.
            printingTicket = false;
            incomingData();
        }
    }
    
    @Override
    protected void doProcessDoc( DODocTemplate template, boolean forceCut, String docIdentifier ) {
        // forceCut is a local parameter, so overriding it does not affect the caller.
        if( cutAllTickets ) {
            forceCut = true;
        }
        String str = null;
        // FGL and SNP templates, media or voucher, are rendered by the matching BocaUtils method;
        // a null result prints nothing, and other editor types fail.
        if( template.DocEditorType.isLookup( LkSNDocEditorType.MediaFGL, LkSNDocEditorType.VoucherFGL ) ) {
            str = BocaUtils.processMediaFGL( template, forceCut );
        } else if( template.DocEditorType.isLookup( LkSNDocEditorType.MediaSNP, LkSNDocEditorType.VoucherSNP ) ) {
            str = BocaUtils.processMediaSNP( template, forceCut );
        } else {
            throw new EHardwareException( "Unhandled DocEditorType: " + template.DocEditorType.getLkValue(), false );
        }
        if( str != null ) {
            doPrint( str );
        }
    }
    
    @Override
    protected String[] doGetMediaCodes() {
        return new String[0];
    }
    
    @Override
    public boolean canReadMediaCodes() {
        return false;
    }
    
    @Override
    public void test() {
        PlgPrnBocaTestForm frm = new PlgPrnBocaTestForm( this );
        frm.setVisible( true );
    }
    
}
