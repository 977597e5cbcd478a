/*
 * System action that opens the APT stress test page; its caption is fixed text rather than a
 * localized string.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TPB_AptStressTest;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

public class AptStressTestAction extends VgsBaseAction {

  public AptStressTestAction(IvHR owner) {
    super(owner, "E8696A43-33CB-4D0D-8589-1D8B39F4FE9F", "System", "1.System_Misc");
    setIconName("font-awesome-\uf1e2");
    setCaption("APT Stress Test");
  }

  @Override
  protected void doRefreshEnabled() {
    // This toggles visibility rather than the enabled state: the action is shown to superusers or
    // when the configuration flags a test system, and hidden otherwise.
    setVisible(CFG.getRights().SuperUser.getBoolean() || CFG.Config.TestSystem.getBoolean());
  }

  protected void doExecute(ActionEvent actionEvent) {
    Application.tpMain.setActiveBody(new TPB_AptStressTest(null), JvSlidablePanel.AnimationEffect.R2L, true);
  }
}
