/*
 * Static startup sequence for access control. It loads the workstation and its language, registers
 * the TMaster plugin class, then loads plugins and access points from configuration. Every access
 * point container is handed to both the application and the broadcast manager. Finally it starts
 * the transaction upload thread and initializes the rotations counter.
 */
package com.alvorio.app.access.library;

import com.alvorio.Application;
import com.alvorio.app.access.plugin.PlgAdmTMaster;
import com.alvorio.broadcast.AptBroadcastManager;
import com.alvorio.library.AccCtrlManager;
import com.alvorio.library.AptContainer;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.RotationsCounter;
import com.alvorio.library.TransactionUploadTask;
import com.alvorio.plugin.PluginManager;

public class BLAccCtrl{
    
    ///////////////////////////////////////////////////////////////////////////////
    ////Aux/Internal Tasks
    ///////////////////////////////////////////////////////////////////////////////
    private static final TransactionUploadTask transactionUploadTask = new TransactionUploadTask();
    
    ///////////////////////////////////////////
    ////init
    public static void init(){
        
        //Gets Workstation Info
        BL.loadCurrWorkstation();
        // Falls back to "en" when the workstation has no language set.
        BL.loadLang(CFG.getCurrWorkstation().Rights.LangISO.isNull(new String[] { "en" }));

        // Registered before loadPluginsFromCfg so a configuration entry naming this key can create
        // the plugin.
        PluginManager.registerClass(PlgAdmTMaster.class, "8837AA50-A8D7-11E1-AFA6-0800200C9A66");

        //Loads registered plugins
        PluginManager.loadPluginsFromCfg(Application.hr,false);
        
        //Loads all access points
        AccCtrlManager.loadAptsFromCfg(Application.hr,false);

        AptBroadcastManager.initialize();
        for(AptContainer aptCont : AccCtrlManager.getAptContainers()){
            Application.addAptContainer(aptCont);
            AptBroadcastManager.addAptContainer(aptCont);
        }
        
        // Calling start on a thread that is already running would throw, so a second init leaves
        // the running task alone.
        if(!transactionUploadTask.isAlive()){
            transactionUploadTask.start();
        }
        
        RotationsCounter.initialize();
    }
}
