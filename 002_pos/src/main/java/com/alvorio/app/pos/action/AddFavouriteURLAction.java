/*
 * System browser action that shows the favourite-URL form. It does not override its enabled state
 * and subscribes to no events.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.forms.FrmFavouriteURL;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;

import java.awt.event.ActionEvent;

public class AddFavouriteURLAction extends VgsBaseAction {

  public AddFavouriteURLAction(IvHR owner) {
    super(owner, "85E6AA50-9EA3-11E1-A8B0-0800200C9A66", "System", "3.System_Browser");
    setIconName("font-awesome-\uf005");
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Common.AddToFavourites.getText());
  }

  protected void doExecute(ActionEvent actionEvent) {
    FrmFavouriteURL frm = new FrmFavouriteURL(Application.hr);
    // The finally block frees the form even if showing it throws, so it is released on every path.
    try {
      frm.setVisible(true);
    } finally {
      frm.free();
    }
  }


}
