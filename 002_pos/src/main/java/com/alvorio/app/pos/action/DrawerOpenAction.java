/*
 * Opens the cash drawer on demand and writes a warning-level operational log entry naming the
 * current user. The action is enabled only when the user holds the CashDrawerManual right and at
 * least one PlgCdwBase plugin is loaded. The listener on EVENT_AppPosInitialized repeats that
 * check once the POS has initialized, not only at construction.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.plugin.PlgCdwBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNLogDataType;
import com.alvorio.ticket.lookup.LkSNLogLevel;
import com.alvorio.ticket.lookup.LkSNLogType;

import java.awt.event.ActionEvent;

public class DrawerOpenAction extends VgsBaseAction {
    public DrawerOpenAction(IvHR parent) {
        super(parent, "7ac38330-696e-11e4-9803-0800200c9a66","Operation","3.Operation_Misc");
        setIconName("brdgly-opendrawer.png");
        JvEventDispatcher.addListener("EVENT_AppPosInitialized", refreshEventAdapter);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.CashDrawerOpenFunction.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // Both conditions must hold. An empty plugin list keeps the action disabled even for a
        // user who has the right.
        setEnabled(CFG.getRights().CashDrawerManual.getBoolean() && !PluginManager.getPluginsInstanceOf(PlgCdwBase.class).isEmpty());
    }

    @Override
    protected void doExecute(ActionEvent e) {
        // The log entry is written before the open is requested. The account name fills the
        // language text's single parameter, and the entity type and workstation id tie the entry
        // to this workstation.
        CFG.log(
                LkSNLogType.Operational,
                LkSNLogLevel.Warn,
                LkSNLogDataType.PlainText,
                CFG.getLang().Common.CashDrawerOpenLog.getText(new String[]{
                        CFG.getCurrUser().AccountName.getString()
                    }),
                0,
                LkSNEntityType.Workstation,
                CFG.getCurrWorkstation().WorkstationId.getString()
        );
        
        // The open is asynchronous, so doExecute returns without waiting for the drawer.
        AppPOS.cashDrawerAsyncOpen(true);
    }
}
