/*
 * Prints receipt text on a device reached through native VgsDevicesConnector calls, keyed by the
 * configured device name. doLoadConfigProperties reads that name and a flag for cp-950 text, and
 * doInit opens the device and sets the status. doProcessDoc sends one receipt, and finalizePlugin
 * releases the device. Each native call that can fail fills a 255-byte native buffer with an error
 * text, which is read back as a wide string.
 */
package com.alvorio.app.pos.plugin;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.alvorio.app.pos.plugin.library.VgsDevicesConnector;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOPlgSettings_JavaPOS;
import com.alvorio.plugin.PlgPrnBase;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNDocEditorType;
import com.alvorio.ticket.lookup.LkSNPluginType;

public class PlgPrnEpson extends PlgPrnBase {
    
    public static final String pluginClassAlias = "prn_epson";
    
    /**
     * Null until settings are loaded; it is the key passed to every native call.
     */
    private String deviceName;
    
    private boolean chinese;
    
    public PlgPrnEpson( IvHR owner ) {
        super( owner, pluginClassAlias, LkSNPluginType.Device, "OPOS printer", "" );
    }
    
    public String getPrinterName() {
        return deviceName;
    }
    
    @Override
    protected void doLoadConfigProperties( DOPlugin plgInfo ) {
        // With no settings stored, deviceName stays null and chinese stays false.
        if( !plgInfo.PluginSettings.isNull() ) {
            DOPlgSettings_JavaPOS settings = new DOPlgSettings_JavaPOS();
            settings.setJSONString( plgInfo.PluginSettings.getString() );
            deviceName = settings.DeviceName.getString();
            chinese = settings.Chinese.getBoolean();
        }
    }
    
    @Override
    protected void doInit() {
        try {
            // Native buffer the connector fills with its error text on failure; it is read from
            // offset 0 as a wide string.
            Pointer pErrorMsg = new Memory( 255 );
            if( VgsDevicesConnector.OPOSPrnOpenCom( deviceName, pErrorMsg ) ) {
                setStatus( PlgStatus.Active, "" );
            } else {
                setStatus( PlgStatus.Error, pErrorMsg.getWideString( 0 ) );
            }
        } catch( Throwable t ) {
            t.printStackTrace();
            setStatus( PlgStatus.Error, JvUtils.getErrorMessage( t ) );
        }
    }
    
    @Override
    protected void doProcessDoc( DODocTemplate template, boolean forceCut, String docIdentifier ) {
        // Only receipt templates are accepted; anything else fails with a RuntimeException.
        if( template.DocEditorType.getLkValue().isLookup( LkSNDocEditorType.Receipt ) ) {
            Pointer pErrorMsg = new Memory( 255 );
            try {
                String docTxt = template.DocData.getString();
                if( forceCut ) {
                    // The cut tag goes after all of the document text, so the cut follows the last
                    // line.
                    docTxt = docTxt + "<CUT>";
                }
                if( chinese ) {
                    // Carry the cp-950 encoded bytes one per char in an ISO-8859-1 string
                    byte[] iso936Data = docTxt.getBytes( "x-windows-950" );
                    docTxt = new String( iso936Data, "ISO-8859-1" );
                }
                if( !VgsDevicesConnector.OPOSPrnProcessDoc( deviceName, docTxt, pErrorMsg ) ) {
                    throw new RuntimeException( pErrorMsg.getWideString( 0 ) );
                }
            } catch( Throwable t ) {
                // The stack trace is printed, and then the same Throwable is rethrown to the
                // caller.
                t.printStackTrace();
                JvUtils.rethrow( t );
            }
        } else {
            throw new RuntimeException( "Invalid media template" );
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
        PlgPrnEpsonTestForm frm = new PlgPrnEpsonTestForm( this );
        frm.setVisible( true );
    }
    
    @Override
    public void finalizePlugin() {
        try {
            // Release runs only after a successful init, and super.finalizePlugin runs only when
            // the release call does not throw; a failure becomes an Error status instead.
            if( isInitialized() ) {
                VgsDevicesConnector.OPOSPrnReleaseCom( deviceName );
                super.finalizePlugin();
            }
        } catch( Throwable t ) {
            t.printStackTrace();
            setStatus( PlgStatus.Error, JvUtils.getErrorMessage( t ) );
        }
    }
    
}
