/*
 * Entry object of the access-control app. initialize makes it the current app and switches logging
 * on for a LOG=true launch argument or debug mode. It then builds the monitor form once and runs
 * BLAccCtrl.init. It opens the broadcast websocket when the workstation right allows it, installs
 * the form as the main panel, and only then calls the base initialize. finalizeApp unloads every
 * access point.
 */
package com.alvorio.app.access.library;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.AppBase;
import com.alvorio.app.access.action.AccCtrlRestartAction;
import com.alvorio.app.access.forms.FrmMonitor;
import com.alvorio.broadcast.BroadcastWebsocketClient;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.AccCtrlManager;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.library.SnappUtils;

public class AppAccessCtrl extends AppBase{
    
    private FrmMonitor mainForm = null;
    
    //////////////////////////////////////////////////
    ////Actions
    public static final VgsBaseAction aAccCtrlRestart = registerAction(new AccCtrlRestartAction(Application.hr));

    private final BroadcastWebsocketClient broadcastClient = new BroadcastWebsocketClient();

    //////////////////////////////////////////////////////
    ////Constructor
    public AppAccessCtrl(IvHR hr0){
        super(hr0);
    }


    @Override
    public void initialize() {
        
        //Set this Object as the Main App Object
        Application.setCurrentApp(this);
        
        ////Log
        if(JvString.isSameText(Application.findLaunchArgParam("LOG"), "true") || Application.isDebugMode()){
            CFG.setLogActive(true);
        }
        
        if(mainForm == null) mainForm = new FrmMonitor(Application.hr);
        
        // Must come before the websocket check, because BLAccCtrl.init loads the current
        // workstation whose rights are read below.
        BLAccCtrl.init();

        if(CFG.getCurrWorkstation().Rights.WebSockets.getBoolean()){
            broadcastClient.initialize(SnappUtils.calcWebSocketURL(WsBO.getBaseUrl()));
        }
        
        FrmMain.getInstance().setMainPanel(mainForm);

        super.initialize();
    }

    
    @Override
    public void finalizeApp() {
        AccCtrlManager.unloadAllApts(null);
    }

}
