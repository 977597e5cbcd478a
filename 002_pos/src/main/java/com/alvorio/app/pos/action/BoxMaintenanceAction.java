/*
 * Operation action that opens the box maintenance page, enabled only while connected. When no box
 * fiscal date is set, the starting-fund check runs first and the page opens from its callback.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.forms.FrmBoxStartingFund;
import com.alvorio.app.pos.ui.TPB_BoxMaintenance;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

public class BoxMaintenanceAction extends VgsBaseAction {

  public BoxMaintenanceAction(IvHR owner) {
    super(owner, "FB2981AE-04CB-410C-A09D-2FDDC52876EA", "Operation", "3.Operation_Misc");
    setIconName("brdgly-safebox.png");
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Box.BoxMaintenance.getText());
  }

  @Override
  protected void doRefreshEnabled() {
    setEnabled(WsBO.isConnected());
  }

  protected void doExecute(ActionEvent actionEvent) {
    // Does nothing when the maintenance page is already the active body, so repeated clicks do not
    // stack new pages.
    if (!Application.tpMain.isActiveBody(TPB_BoxMaintenance.class)) {
      // Without a fiscal date, the page is opened only from the checked callback, so it appears
      // only if the fund check reports back through it.
      if (CFG.getBoxFiscalDate() == null) {
        FrmBoxStartingFund.checkStartingFund(new FrmBoxStartingFund.AdapterFund() {
          @Override
          public void checked() {
            Application.tpMain.setActiveBody(new TPB_BoxMaintenance(null), JvSlidablePanel.AnimationEffect.R2L, true);
          }
        }, true);
      } else {
        // A fiscal date is already set, so the page opens directly without the fund check.
        Application.tpMain.setActiveBody(new TPB_BoxMaintenance(null), JvSlidablePanel.AnimationEffect.R2L, true);
      }
    }
  }

}
