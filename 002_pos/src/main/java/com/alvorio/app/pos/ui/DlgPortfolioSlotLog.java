/*
 * Shows a dialog listing one entity's wallet usage entries. The constructor lays out a title, a
 * scrolling body and a close button, puts a wait animation in the body and starts the search. The
 * search asks the web service for the usage list by entity id and passes the items to
 * renderResult. An empty list closes the dialog. Otherwise, on the Swing event thread, the wait
 * animation is freed and one MembershipPanel row is added per entry. pWait is shared state between
 * the constructor and that Swing task, and it is null once results are shown.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCurrency;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOMembershipPoint;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class DlgPortfolioSlotLog extends BoardDialogBase {
  private final BoardDialogTitle  pTitle          = new BoardDialogTitle(this, "membershippoint.png", CFG.getLang().Common.PPU.getText());
  private final JvTouchScrollPane pBody           = new JvTouchScrollPane(this, new JvComponent(this));
  private final JvAction          aClose          = new CloseAction(this);
  private final BoardDialogButtonPanel pButtons   = new BoardDialogButtonPanel(this, new JvAction[]{aClose});
  private final String                 entityId;
  /**
   * Not final because renderResult frees the wait glass and sets this to null once rows arrive.
   */
  private JvWaitGlass                  pWait = new JvWaitGlass(this);

  public DlgPortfolioSlotLog(IvHR owner, String entityId) {
    super(owner);
    this.entityId = entityId;

    setLayout(new BorderLayout());
    add(pTitle,   BorderLayout.NORTH);
    add(pBody,    BorderLayout.CENTER);
    add(pButtons, BorderLayout.SOUTH);

    VgsDef.Text.TitleFont.assignTo(pTitle);
    pTitle.setBorder(new EmptyBorder(0,0,margin,0));

    // The body is sized to six button sizes wide and five tall, whatever the number of rows.
    pBody.setPreferredSize(VgsDef.BoardBtn.ButtonSize*6, VgsDef.BoardBtn.ButtonSize*5);
    pBody.getContent().setLayout(new JvBlockLayout());
    pBody.getContent().add(pWait);
    // Only the height (one button size) is set; the width is left at 0.
    pWait.setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
    pWait.setBackground(new Color(0,0,0,0)); // transparent
    pWait.setForeground(Color.BLACK);
    pWait.startAnimation();

    // The search is started from the constructor, before the caller reaches showDialog, so the
    // fetch runs alongside the dialog being shown.
    startSearch();
  }

  /**
   * Builds the dialog with a null owner and shows it; the search is already running by then.
   */
  public static void showDialog(String entityId) {
    DlgPortfolioSlotLog dlg = new DlgPortfolioSlotLog(null, entityId);
    dlg.showDialog();
  }

  /**
   * Hands a Thread to JvThreadUtils.run; its run method does the web-service lookup by entityId
   * and then passes the resulting items to renderResult.
   */
  private void startSearch() {
    JvThreadUtils.run(new Thread() {
      @Override
      public void run() {
        DOCmd_Portfolio.DORequest.DOGetWalletUsageListRequest  reqDO = new DOCmd_Portfolio.DORequest.DOGetWalletUsageListRequest();
        reqDO.EntityId.setString(entityId);
        // The answer comes from the service call keyed by entityId, and only its WalletUsageList
        // items are used.
        DOCmd_Portfolio.DOAnswer.DOGetWalletUsageListAnswer    ansDO = WsBO.portfolio_GetWalletUsageListByEntityId(entityId);
        renderResult(ansDO.WalletUsageList.getItems());
      }
    });
  }

  /**
   * An empty list closes the dialog instead of leaving an empty body. A non-empty list is rendered
   * through SwingUtilities.invokeLater, with the Thread object used only as the Runnable.
   */
  private void renderResult(ArrayList<DOPortfolio.DOWalletUsage> list) {
    if (list.isEmpty()) {
      hideDialog();
    } else {
      SwingUtilities.invokeLater(new Thread() {
        @Override
        public void run() {
          // The wait glass is freed and dropped before the rows are appended, so the animation
          // does not stay above the results.
          pWait.free();
          pWait = null;
          // Rows are added to the block layout in the order the service returned them.
          for (DOPortfolio.DOWalletUsage walletUsage : list) {
            pBody.getContent().add(new MembershipPanel(DlgPortfolioSlotLog.this, walletUsage));
          }
          // Forces a repaint so the rows added after layout become visible.
          DlgPortfolioSlotLog.this.forceRepaint();
        }
      });
    }
  }

  /**
   * One row per usage entry, with the point name on the left and the formatted amount taking the
   * rest of the width, right-aligned.
   */
  private class MembershipPanel extends TaskPadListItem {
    private final JvComponent pMembership = new JvComponent(this);
    private final JvLabel lblMembershipPointName = createLabel(VgsDef.Text.TextFieldFont, VgsDef.Text.TitleColor, SwingConstants.LEFT, SwingConstants.CENTER);
    private final JvLabel lblBalance = createLabel(VgsDef.Text.TextFieldFont, VgsDef.Text.TitleColor, SwingConstants.RIGHT, SwingConstants.CENTER);

    public MembershipPanel(IvHR owner, DOPortfolio.DOWalletUsage walletUsage) {
      super(owner);
      setCheckedColored(false);
      setBorder(new MatteBorder(0,0,1,0, VgsDef.FlatListItem.BorderColor));

      setLayout(new BorderLayout());
      add(pMembership, BorderLayout.CENTER);

      pMembership.setLayout(new BorderLayout());
      pMembership.add(lblMembershipPointName, BorderLayout.WEST);
      pMembership.add(lblBalance,             BorderLayout.CENTER);

      lblMembershipPointName.setText(walletUsage.MembershipPointName.getString());

      // The balance is filled only when the membership point id is known to CFG; otherwise the
      // balance label stays empty.
      DOMembershipPoint memPoint = CFG.findMembershipPoint(walletUsage.MembershipPointId.getString());
      if (memPoint != null) {
        JvCurrency formatter = SnappUtils.getJvCurrency(memPoint, CFG.getRights().DecimalSeparator.getString(), CFG.getRights().ThousandSeparator.getString());
        // The amount is negated before formatting with the point's currency and the configured
        // separators, so an Amount of -5 is shown as 5 and 5 as -5.
        lblBalance.setText(formatter.format(-(walletUsage.Amount.getMoney()), false));
      }
    }

    /**
     * Creates an empty label with the given font, colour and alignments and a margin on its left
     * and right sides.
     */
    private JvLabel createLabel(JvFont font, Color color, int hAlign, int vAlign) {
      JvLabel lbl = new JvLabel(this, "", hAlign);
      lbl.setForeground(color);
      lbl.setVerticalAlignment(vAlign);
      lbl.setBorder(new EmptyBorder(0, margin,0,margin));
      font.assignTo(lbl);
      return lbl;
    }
  }

  /**
   * The dialog's only button action; it just hides the dialog.
   */
  private class CloseAction extends JvAction {
    public CloseAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf00d");
    }

    @Override
    public void execute(ActionEvent e) {
      hideDialog();
    }
  }
}
