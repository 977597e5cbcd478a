/*
 * Action that ends the application through Application.terminate(true) after the user confirms,
 * shows a localized caption and hint, and is disabled whenever the application version string is
 * "DEBUG".
 */
package com.alvorio.app.access.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class AccCtrlRestartAction extends VgsBaseAction {

    public AccCtrlRestartAction(IvHR hr0) {
        super(hr0, "b0118dbb-4f4e-47db-b2e0-45b117ce9696", null, null);
        setIconName("font-awesome-\uf363");
        setConfirmRequired(true);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.Restart.getText());
        setTextHint(CFG.getLang().Common.RestartHint.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        super.doRefreshEnabled();
        // Re-evaluated on each enable refresh, so the action is off only while the version reads
        // "DEBUG".
        setEnabled(!"DEBUG".equals(Application.getVersion()));
    }

    @Override
    protected void doExecute(ActionEvent evt) {
        Application.terminate(true);
    }

}
