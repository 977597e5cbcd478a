/*
 * Opens the back-office admin pages in a POS browser form whose address is built from the
 * configured system URL. doExecute is left empty and the work is done in the actionPerformed
 * override. Clicks while the form is still showing do nothing.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.forms.FrmPOSBrowser;
import com.alvorio.cl.IvHR;
import com.alvorio.forms.FrmBrowser;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class OpenBackOfficeAction extends VgsBaseAction {

    /**
     * Form from the last open, kept so that a repeat click while it is visible creates no second
     * one.
     */
    private FrmBrowser frm = null;

    String pageURL = null;

    public OpenBackOfficeAction(IvHR hr) {
        super(hr, "C316DD10-9DC1-11E1-A8B0-0800200C9A66", "System", "3.System_Browser");

        setIconName("font-awesome-\uf013");
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.BackOffice.getText());
    }

    @Override
    protected void doExecute(ActionEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // A new form is built only when none exists yet or the previous one has been closed.
        if (frm == null || !frm.isShowing()) {
            // The page address is the configured SystemUrl with /admin appended.
            pageURL = CFG.Config.SystemUrl.getString() + "/admin";

            // auto-login
            pageURL += "?page=login&action=login&log=admin&pwd=password";

            frm = new FrmPOSBrowser(Application.hr, pageURL, true);
            if (!frm.isShowing()) {
                frm.showForm();
            }
        }
    }

}
