/*
 * Drives a cash drawer through the native device connector, addressing it by a device name read
 * from the plugin's JSON settings. Settings must be loaded before init, which opens communication
 * and sets the status to Active or Error. Opening the drawer, and releasing communication on
 * finalize, reuse the same name. Native error text comes back in a 255-byte buffer and is read as
 * a wide string.
 */
package com.alvorio.app.pos.plugin;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.alvorio.app.pos.plugin.library.VgsDevicesConnector;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;
import com.alvorio.entity.dataobject.DOPlgSettings_JavaPOS;
import com.alvorio.library.CFG;
import com.alvorio.plugin.PlgCdwBase;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNPluginType;
import com.alvorio.ticket.lookup.LkSNRightBoxCashDrawer;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;

public class PlgCdwEpson extends PlgCdwBase {

    /**
     * Class alias constant
     */
    public static final String pluginClassAlias = "cdw_epson";    
    
    private String deviceName;

    /**
     * Constructor
     * @param owner
     */
    public PlgCdwEpson(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPluginType.Device, "OPOS cash drawer", "");
    }

    public String getDeviceName() {
        return deviceName;
    }       
    /**
     * Plugin specific do Load
     * @param plgInfo
     */
    @Override
    protected void doLoadConfigProperties(DOPlugin plgInfo) {
        // With no settings the device name keeps its previous value, which is null on a fresh
        // instance.
        if (!plgInfo.PluginSettings.isNull()) {
            DOPlgSettings_JavaPOS settings = new DOPlgSettings_JavaPOS();
            settings.setJSONString(plgInfo.PluginSettings.getString());
            deviceName = settings.DeviceName.getString();
        }
    }
    
    /**
     * Do init (plugin specific)
     */
    @Override
    protected void doInit() {
        Pointer pErrorMsg = new Memory(255);
        try {
            if (VgsDevicesConnector.OPOSCdwOpenCom(deviceName, pErrorMsg)) {
                setStatus(PlgStatus.Active, "");
            } else {
                // When the open call returns false, the buffer's text becomes the status message.
                setStatus(PlgStatus.Error, pErrorMsg.getWideString(0));    
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Any throwable, including errors from the native call, ends as an Error status rather
            // than propagating out of init.
            setStatus(PlgStatus.Error, JvUtils.getErrorMessage(t));
        }
    }

    @Override
    protected void doOpenDrawer() {
        Pointer pErrorMsg = new Memory(255);
        if (!VgsDevicesConnector.OPOSCdwOpenDrawer(deviceName, pErrorMsg)) {
            // Unlike init, a failed open is raised to the caller as a RuntimeException carrying
            // the native message.
            throw new RuntimeException(pErrorMsg.getWideString(0));    
        }
    }    
        
    @Override
    public void test() {
        // The interactive test form is offered only when the user's rights allow manual drawer
        // opening through either rights field.
        if (CFG.getRights().CashDrawerManual.getBoolean() || CFG.getRights().BoxCashDrawer.isLookup(LkSNRightBoxCashDrawer.Manual)) {
            PlgCdwEpsonTestForm frm = new PlgCdwEpsonTestForm(this);
            frm.setVisible(true); 
        } else {
            MsgDlg.showDialog("info.png", CFG.getLang().Plugin.Test.getText(), CFG.getLang().Plugin.TestNotAvailable.getText(), null,
                MsgDlgBtn.btnOk);            
        }
    }

    @Override
    public void finalizePlugin() {
        try {
            // Communication is released and the base finalization runs only for an initialized
            // plugin; any failure becomes an Error status.
            if (isInitialized()) {
                VgsDevicesConnector.OPOSCdwReleaseCom(deviceName);
                super.finalizePlugin(); 
            }
        } catch (Throwable t) {
            t.printStackTrace();
            setStatus(PlgStatus.Error, JvUtils.getErrorMessage(t));
        }        
    }         
}
