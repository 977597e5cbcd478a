/*
 * Admission plugin that drives access points from a TMaster master host. Its settings JSON
 * supplies the host, and doInit starts a single TMasterServer for it. On each EVENT_NewApt it
 * locks every access point instance whose validator is not a TMasterSocketReader, so points not
 * bound by a master connection are locked.
 */
package com.alvorio.app.access.plugin;

import com.alvorio.app.access.library.TMasterServer;
import com.alvorio.app.access.library.TMasterSocketReader;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.entity.dataobject.DOPlgSettings_TMaster;
import com.alvorio.library.AccCtrlManager;
import com.alvorio.library.AptContainer;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNPluginType;

public class PlgAdmTMaster extends PluginBase implements JvEventDispatcher.Listener {

    /**
     * The same key that BLAccCtrl passes to PluginManager.registerClass.
     */
    public static final String pluginAK="8837AA50-A8D7-11E1-AFA6-0800200C9A66";

    
    ////Objects
    private TMasterServer server = null;
    /**
     * Stays null without settings, and TMasterServer then resolves it to the loopback address.
     */
    private String masterHost = null;
    
    
    ////Constructor
    @SuppressWarnings("OverridableMethodCallInConstructor")
    public PlgAdmTMaster(IvHR hr0){
        super(hr0,pluginAK,LkSNPluginType.AdmissionPlugin,"TMaster admission server","accesscontrol.png",new Class[0]);

        JvEventDispatcher.addListener("EVENT_NewApt",this);
    }
    
    
    @Override
    public void event(Object sender, String eventCode){
        //Lock the apt
        if(JvString.isSameText(eventCode,"EVENT_NewApt")){
            for(AptContainer cnt : AccCtrlManager.getAptContainers()){
                if(cnt.getAptInstance() == null) continue;
                Object validator = cnt.getAptInstance().getMediaCodeValidator();
                // The exact-class comparison means an instance of a TMasterSocketReader subclass
                // would also be locked.
                if(validator == null || !validator.getClass().equals(TMasterSocketReader.class)){
                    cnt.getAptInstance().setLocked(true);
                }
            }
        }
    }
    
    
    ////AbstractPlugin
    @Override
    protected void doLoadConfigProperties(DOPlugin plgInfo){
        // Settings are optional; without them masterHost keeps its previous value.
        if(!plgInfo.PluginSettings.isNull()){
            DOPlgSettings_TMaster settings = new DOPlgSettings_TMaster();
            settings.setJSONString(plgInfo.PluginSettings.getString());
            masterHost = settings.MasterHost.getString();
        }
    }

    @Override
    protected void doInit(){
        // Guards against a second server, which would try to bind the same port again.
        if(server == null){
            server = new TMasterServer(masterHost);
            server.start();
        }
        
        this.setStatus(PlgStatus.Active, "");

    }
    
    
}
