/*
 * Opens a POS browser form at the address taken from the BrowserURL right, passed through
 * CFG.mediaServer. When that yields null, the form opens with no address. The action is enabled
 * only with the POS_Browser right, and at most one form is shown at a time.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.forms.FrmPOSBrowser;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class OpenBrowserAction extends VgsBaseAction {

    /**
     * Last opened form; its visibility decides whether a click builds a new one.
     */
    private FrmPOSBrowser frm = null;

    String pageURL = null;

    public OpenBrowserAction(IvHR hr) {
        super(hr, "F34313E2-5E90-448C-BE48-08A0CF3EE5CC", "System", "3.System_Browser");

        setIconName("font-awesome-\uf0ac");
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.Browser.getText());
    }

    @Override
    protected void doExecute(ActionEvent e) {
    }

    @Override
    protected void doRefreshEnabled() {
        // Enablement depends on the POS_Browser right alone.
        setEnabled(CFG.getRights().POS_Browser.getBoolean());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (frm == null || !frm.isShowing()) {
            // Clears the reference to a closed form before a replacement is built.
            frm = null;
            // A null result selects the no-address constructor below.
            pageURL = CFG.mediaServer(CFG.getRights().BrowserURL.getNullString());
            if (pageURL == null) {
                frm = new FrmPOSBrowser(Application.hr, true);
            } else {
                frm = new FrmPOSBrowser(Application.hr, pageURL, true);
            }

            if (!frm.isShowing()) {
                frm.showForm();
            }
        }
    }

}
