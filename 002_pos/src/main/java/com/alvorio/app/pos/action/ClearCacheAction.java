/*
 * Resets the client-side caches, but only after the operator confirms in a dialog. The action is
 * enabled only while WsBO reports a connection. doExecute shows an OK/Cancel prompt. Its shared
 * listener invalidates everything in OC and raises CacheUpdateThread's force-init flag when OK is
 * clicked; Cancel leaves the caches untouched.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.library.CacheUpdateThread;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;

import java.awt.event.ActionEvent;

public class ClearCacheAction extends VgsBaseAction {
    public ClearCacheAction(IvHR parent) {
        super(parent,"CAB48023-C875-4072-BBB1-8A9C08D536A0", "System", "2.System_Cache");
        setIconName("font-awesome-\uf0e7");
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().System.ResetCache.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // This is re-evaluated each time the base class refreshes enablement, so the action stays
        // disabled while offline.
        setEnabled(WsBO.isConnected());
    }

    /**
     * One listener instance is kept for every dialog this action opens; any button other than
     * btnOk is ignored.
     */
    private transient IMsgDlgListener dlgListener = new MsgDlgAdapter() {
        @Override
        protected void doBtnClicked(MsgDlgBtn joption) {
            if (joption == MsgDlgBtn.btnOk) {
                OC.invalidateAll();
                // The force-init flag is raised only after the invalidation above has completed.
                CacheUpdateThread.setForceInit(true);
            }
        }
    };

    @Override
    protected void doExecute(ActionEvent e) {
        // The reset caption doubles as the dialog title, and the two buttons are offered in OK,
        // Cancel order.
        MsgDlg.showDialog(
                null,
                CFG.getLang().System.ResetCache.getText(),
                CFG.getLang().Common.AreYouSure.getText(),
                dlgListener,
                new MsgDlgBtn[]{MsgDlgBtn.btnOk, MsgDlgBtn.btnCancel}
        );
    }
}
