/*
 * Cart action that sets a membership portfolio on the sale step selection, found through a media
 * reference's portfolio id. If a media was supplied through setMedia, it is used directly on a
 * background thread. Otherwise a media pickup form is opened and the media it reads is used. Both
 * setMedia and the item-changed event trigger doRefreshEnabled, which reads the shared media and
 * manualInput fields.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.lookup.LkSNTicketStatus;

import java.awt.event.ActionEvent;

public class AddMembershipAction extends VgsBaseAction {

  private final boolean isSystemAction;
  /**
   * Starts true, so until setMedia passes false the ManualInput right is required for the action
   * to be enabled.
   */
  private boolean manualInput = true;
  /**
   * Marked transient so the held media is excluded when the action is serialized.
   */
  private transient DOMediaRef media = null;

  public AddMembershipAction(IvHR owner, boolean isSystemAction) {
    super(owner, "834B4B26-D54E-45A4-8A4B-575DBFAF2F21", "Cart", "6.Cart_Misc");
    setIconName("brdgly-membership.png");
    this.isSystemAction = isSystemAction;
    JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Action.AddMember.getText());
  }

  @Override
  protected void doRefreshEnabled() {
    // The base rule needs all of these: the ManualInput right or no manual input, a system action
    // or a supplied media, a connection, and no open tab. For example, isSystemAction false with
    // media null gives false no matter what else holds.
    boolean en = (CFG.getRights().ManualInput.getBoolean() || !manualInput) && (isSystemAction || media != null) && WsBO.isConnected() && !SaleFlow.isOpentab();
    // With a media present, a bad ticket status disables the action. Otherwise it needs at least
    // one active privilege card, so a count of 0 also disables it.
    if (en && media != null) {
      if (LkSNTicketStatus.isBad(media.MediaStatus.getLkValue())) {
        en = false;
      } else {
        en = media.ActivePrivilegeCardCount.getInt() > 0;
      }
    }
    setEnabled(en);
  }

  protected void doExecute(ActionEvent evt) {
    if (media != null) {
      // The portfolio lookup runs on a separate thread. setLoading(false) sits in finally, so the
      // loading state is cleared even if the lookup throws.
      JvThreadUtils.run(new Thread() {
        @Override
        public void run() {
          setLoading(true);
          try {
            doAddMembership(media);
            // Navigation back happens only when doAddMembership returns normally; an exception
            // skips it.
            Application.tpMain.navigateBack();
          } finally {
            setLoading(false);
          }
        }
      });
    } else {
      FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter() {
        @Override
        public void mediaRead(String mediaCode, String mediaType, DOMediaRef pMedia, boolean manualInput) {
          doAddMembership(pMedia);
        }
      });
    }
  }

  private void doAddMembership(DOMediaRef pMedia) {
    // Media without a portfolio id, or whose id finds no portfolio, leave the selection as it was.
    if (!pMedia.PortfolioId.isNull()) {
      final DOPortfolio portfolio = WsBO.portfolio_LookupByPortfolioId(pMedia.PortfolioId.getString());
      if (portfolio != null)
        SaleFlow.getStepSelection().setMembershipPortfolio(portfolio);
    }
    pMedia = null;
  }


  /**
   * Stores the media and its input mode, then recomputes the enabled state at once so the new
   * media's status and card count take effect.
   */
  public void setMedia(DOMediaRef media, boolean manualInput) {
    this.media = media;
    this.manualInput = manualInput;
    refreshEnabled();
  }

}
