/*
 * Opens the email panel for the sale code stored in the LastSaleCode config value. The action is
 * enabled while connected and when LkSNRightLevel.Read accepts the user's Reservations right.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TPB_Email;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

public class LastResEmailAction extends VgsBaseAction {
  public LastResEmailAction(IvHR parent) {
    super(parent, "C378D9BE-224F-42C6-838C-5BC8EC6D1693", "Operation", "3.Operation_Misc");
    setIconName("font-awesome-\uf0e0");
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Reservation.LastEmail.getText());
  }

  @Override
  protected void doRefreshEnabled() {
    setEnabled(
      WsBO.isConnected()
      && LkSNRightLevel.Read.check(CFG.getRights().Reservations.getLogin())
    );
  }

  @Override
  protected void doExecute(ActionEvent e) {
    TaskPadBody active = Application.tpMain.getActiveBody();
    // When an email panel is already active nothing happens. Otherwise the web service is called
    // before the panel is built.
    if (active == null || !(active instanceof TPB_Email)) {
      // This is a synchronous WsBO call on the thread running doExecute. The returned ActionId is
      // the only value handed to the new TPB_Email.
      String actionId = WsBO.action_LastResEmail(null, CFG.Config.LastSaleCode.getString()).ActionId.getString();

      Application.tpMain.setActiveBody(
        new TPB_Email(null, actionId),
        JvSlidablePanel.AnimationEffect.R2L
      );
    }
  }
}
