/*
 * Opens a POS browser form at the address taken from the PromoURL right, passed through
 * CFG.mediaServer. With no address it falls back to a form opened without one. Repeat clicks while
 * the form shows are ignored. It has no doRefreshEnabled override.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.forms.FrmPOSBrowser;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class OpenPromoAction extends VgsBaseAction {

    /**
     * Last opened form; repeat clicks while it is visible are ignored.
     */
    private FrmPOSBrowser frm = null;

    String pageURL = null;

    public OpenPromoAction(IvHR hr) {
        super(hr, "AC2D47DB-8BBA-4E98-B06C-146CFD1540FB", null, null);

        setIconName("browser.png");
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.Promo.getText());
    }

    @Override
    protected void doExecute(ActionEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (frm == null || !frm.isShowing()) {
            // Drops the closed form's reference before a new one is built.
            frm = null;

            // A null result here selects the no-address constructor.
            pageURL = CFG.mediaServer(CFG.getRights().PromoURL.getNullString());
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
