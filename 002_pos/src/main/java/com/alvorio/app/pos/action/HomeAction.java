/*
 * Sends both the main and the toolbar task pads back to their default views. The button is visible
 * and enabled only while the selection step is current.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;

import java.awt.event.ActionEvent;

public class HomeAction extends VgsBaseAction implements JvEventDispatcher.Listener {
  public HomeAction(IvHR parent) {
    super(parent, "E5F40C29-C130-4F5B-B60A-F61C2E2C7F58", null, null);
    setIconName("font-awesome-\uf015");
    // The action registers itself rather than refreshEventAdapter, so event() sets visibility as
    // well as enablement.
    JvEventDispatcher.addListener("EVENT_StepChanged", this);
  }

  @Override
  protected void doExecute(ActionEvent e) {
    // Each pad is null-checked separately, so a missing pad does not stop the other from
    // resetting.
    if (Application.tpMain != null) {
      Application.tpMain.goToDefault();
    }

    if (Application.tpToolbar != null) {
      Application.tpToolbar.goToDefault();
    }
  }

  @Override
  public void event(Object sender, String eventCode) {
    // The test compares by identity: a step change sent by any other step hides and disables the
    // button.
    boolean sel = sender == SaleFlow.getStepSelection();
    setEnabled(sel);
    setVisible(sel);
  }
}
