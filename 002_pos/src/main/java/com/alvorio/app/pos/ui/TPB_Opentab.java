/*
 * Task-pad body where the operator picks an open tab from a list (tabSale) or from a table view
 * (tabTable), and then creates, loads, pays, removes or prints a receipt for it. The current
 * selection is held in activeOpentab and activeTable, and each setter calls refreshFunctions so
 * that action visibility follows the selection. While the body is active, a listener registered
 * with OpentabManager re-renders the visible tab and the recap counters whenever a list refresh
 * arrives; deactivation unregisters it. Loading and removal run on a worker thread with the
 * loading state shown. Loading hands the tab to the shop cart controller before it advances the
 * sale flow or navigates back.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.IOpentabListener;
import com.alvorio.app.pos.library.OpentabManager;
import com.alvorio.app.pos.library.PrintListener;
import com.alvorio.app.pos.library.PrintReceiptThread;
import com.alvorio.cl.EAbort;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOLockInfo;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.lookup.LkSNRightOpenTab;
import com.alvorio.ticket.lookup.LkSNTableStatus;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.PanelDlg;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvShadeLabel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TPB_Opentab extends TaskPadTabContainer {

  private static final int MAX_PARTY_NUM = 30;
  /**
   * When true, a back button is added, Load, Pay, Remove and Print can become visible, and loading
   * without paying navigates back. When false, only New can be shown and any successful load
   * completes the opentab step at once.
   */
  private final boolean twoStepsProcess;
  public final OpentabTabSale tabSale;
  public final OpentabTabTable tabTable;
  private final OpentabsRecapPanel pOpentabsRecap = new OpentabsRecapPanel(this);
  public final JvAction aConfirm = new ConfirmAction(this);
  public final JvAction aCancel = new CancelAction(this);
  public final JvAction aNew = new NewOpentabAction(this);
  public final JvAction aLoad = new LoadOpentabAction(this);
  public final JvAction aPay = new PayOpentabAction(this);
  public final JvAction aRemove = new RemoveOpentabAction(this);
  public final JvAction aPrint = new PrintReceiptAction(this);
  public final JvAction aRefreshList = new RefreshListAction(this);
  /**
   * Registered in doActivate and removed in doDeactivate, so list refreshes only reach this body
   * while it is active.
   */
  private final transient OpentabListener listener = new OpentabListener(this);
  /**
   * Null means no tab is selected in the sale tab; assign it through setActiveOpentab so the
   * action visibility is recomputed.
   */
  private DOOpentabRef activeOpentab = null;
  private DOOpentabTable activeTable = null;

  public TPB_Opentab(IvHR owner, boolean twoStepsProcess) {
    super(owner);

    this.twoStepsProcess = twoStepsProcess;

    this.tabSale = new OpentabTabSale(this, twoStepsProcess);
    this.tabTable = new OpentabTabTable(this, twoStepsProcess);

    setApp(true);

    // Toolbar
    if (twoStepsProcess) {
      addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
    }
    addTool(new JvAppleBtn(this, aRefreshList), 1, 4, 1);
    addTool(pOpentabsRecap, 3, 4, 1);

    // Body
    addTab(tabSale);
    addTab(tabTable);
    // The sale (tab list) view is the one shown first.
    this.tabSale.setActive(true);
  }

  @Override
  protected void doActivate() {
    super.doActivate();
    // The listener is only attached from here on, so refreshes that happened while the body was
    // inactive were missed; the recap and the actions are therefore rebuilt right away.
    OpentabManager.addListener(listener);
    pOpentabsRecap.refreshOpentabRecapLables();
    refreshFunctions();
  }

  @Override
  protected void doDeactivate() {
    super.doDeactivate();
    OpentabManager.removeListener(listener);
  }

  public int getMAX_PARTY_NUM() {
    return MAX_PARTY_NUM;
  }

  @SuppressWarnings("serial")
  private class OpentabsRecapPanel extends BaseHeaderGroupBox {

    private final JvComponent pContent = new JvComponent(this);

    public OpentabsRecapPanel(IvHR owner) {
      super(owner);

      setLayout(new BorderLayout());
      add(pContent);
      pContent.setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
      pContent.setLayout(new JvGridLayout(10, 8));
      initLabel(lblTotOpentabsLabel, JvGridLayout.encode(0, 0, 8, 4), 1.8f, SwingConstants.LEFT);
      initLabel(lblTotTablesLabel, JvGridLayout.encode(0, 4, 8, 4), 1.8f, SwingConstants.LEFT);
      initLabel(lblTotOpentabsValue, JvGridLayout.encode(8, 0, 2, 4), 1.8f, SwingConstants.RIGHT);
      initLabel(lblTotTablesValue, JvGridLayout.encode(8, 4, 2, 4), 1.8f, SwingConstants.RIGHT);
    }

    /**
     * These field initializers run before the constructor body, so the labels already exist when
     * the constructor passes them to initLabel, even though they are declared after it.
     */
    private final JvShadeLabel lblTotOpentabsLabel = new JvShadeLabel(this, CFG.getLang().OpenTab.TotalOpentabs.getText());
    private final JvShadeLabel lblTotTablesLabel = new JvShadeLabel(this, CFG.getLang().OpenTab.TotalTables.getText());
    private final JvShadeLabel lblTotOpentabsValue = new JvShadeLabel(this);
    private final JvShadeLabel lblTotTablesValue = new JvShadeLabel(this);

    /**
     * Gives every recap label the same bold font scaled by fontMultiplier, plus the same text and
     * shade colours. Padding of MARGIN * 2 is placed on the aligned side: on the right for
     * right-aligned values and on the left for the left-aligned captions.
     */
    private void initLabel(JvShadeLabel lbl, String contraints, float fontMultiplier, int halign) {
      lbl.setFont(new Font("SansSerif", Font.BOLD, VgsDef.fontEM(fontMultiplier)));
      lbl.setFrontColor(JvColor.fromHex("1c1c1c"));
      lbl.setShadeColor(JvColor.fromHex("ffffff", 128));
      lbl.setHorizontalAlignment(halign);
      if (halign == SwingConstants.RIGHT) {
        lbl.setBorder(new EmptyBorder(0, 0, 0, MARGIN * 2));
      } else { // SwingConstants.LEFT
        lbl.setBorder(new EmptyBorder(0, MARGIN * 2, 0, 0));
      }
      pContent.add(contraints, lbl);
    }

    /**
     * The opentab total is the size of the manager's current list. The table total is asked of
     * OpentabManager for the five listed statuses only.
     */
    public void refreshOpentabRecapLables() {
      lblTotOpentabsValue.setText(String.valueOf(OpentabManager.getOpentabList().size()));
      lblTotTablesValue.setText(String.valueOf(
        OpentabManager.getTableQuantity(LkSNTableStatus.Available, LkSNTableStatus.Bill, LkSNTableStatus.Booked, LkSNTableStatus.InUse, LkSNTableStatus.ToBeCleaned)));
    }
  }

  /**
   * Returns true as soon as one of table, waiter, party number, owner or description differs;
   * other fields are not compared. Both arguments must be non-null. Owner and description are
   * compared as plain strings.
   */
  public boolean isOpentabChanged(DOOpentabRef originalTab, DOOpentabRef newTab) {
    return !originalTab.TableId.isSameString(newTab.TableId) ||
           !originalTab.WaiterId.isSameString(newTab.WaiterId) ||
           originalTab.PartyNumber.getInt() != newTab.PartyNumber.getInt() ||
           !JvString.isSameString(originalTab.Owner.getString(), newTab.Owner.getString()) ||
           !JvString.isSameString(originalTab.OpentabDesc.getString(), newTab.OpentabDesc.getString());
  }

  /**
   * In two-step mode, when the sale flow is already a reservation or an opentab, the cart is only
   * emptied and the tab loaded after the operator answers Yes; No leaves both untouched. In
   * single-step mode, or in any other flow, the tab is loaded directly and the cart is not emptied
   * here.
   */
  public void doLoadTab(DOOpentabRef opentab, boolean pay) {
    boolean askEmptyCart = SaleFlow.isReservation() || SaleFlow.isOpentab();
    if (askEmptyCart && twoStepsProcess) {
      IMsgDlgListener dialogListener = new MsgDlgAdapter() {

        @Override
        protected void doYes() {
          SaleFlow.shopCartController.emptyShopCart(true);
          loadOpentab(opentab, pay);
        }
      };
      MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(),
        CFG.getLang().OpenTab.ReplaceCartOpenTab.getText(), dialogListener, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
    } else {
      loadOpentab(opentab, pay);
    }
  }

  public void doRemoveTab(final String opentabId) {
    // Checked before the dialog opens, so a missing id fails at once instead of after the operator
    // confirms.
    if (opentabId == null) {
      throw new RuntimeException("opentabId cannot be null");
    }
    IMsgDlgListener dialogListener = new MsgDlgAdapter() {

      @Override
      protected void doYes() {
        removeOpentab(opentabId);
      }
    };
    MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(),
      CFG.getLang().Common.AreYouSure.getText(), dialogListener, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
  }

  public DOOpentabRef getActiveOpentab() {
    return activeOpentab;
  }

  public void setActiveOpentab(DOOpentabRef opentab) {
    activeOpentab = opentab;
    refreshFunctions();
  }

  public DOOpentabTable getActiveTable() {
    return activeTable;
  }

  public void setActiveTable(DOOpentabTable table) {
    activeTable = table;
    refreshFunctions();
  }

  /**
   * Runs on a worker thread. A tab without an OpentabId is first created through
   * OpentabManager.generateOpentab, and the result is copied into the caller's object so it gains
   * the generated id. Example: with twoStepsProcess true and pay false, a successful setOpentab
   * navigates back; with pay true it completes the opentab step.
   */
  private void loadOpentab(final DOOpentabRef opentab, final boolean pay) {
    JvThreadUtils.run(new Thread() {

      @Override
      public void run() {
        setLoading(true);
        try {
          // Passed to setOpentab. After a failure, a non-null LockId selects the lock-details
          // panel instead of the generic load error.
          DOLockInfo lockInfo = new DOLockInfo();

          if (opentab.OpentabId.isNull()) {
            opentab.assign(OpentabManager.generateOpentab(opentab));
          }

          if (!SaleFlow.shopCartController.setOpentab(opentab, lockInfo)) {
            if (!lockInfo.LockId.isNull()) {
              PanelDlg.show(new LockInfoPanel(null, lockInfo,
                CFG.getLang().Sale.SaleLockNotes.getText(lockInfo.EntityDesc.getEmptyString())));
            } else {
              MsgDlg.showError(CFG.getLang().Right.OpenTab.getText(),
                CFG.getLang().OpenTab.LoadOpentabError.getText(), null);
            }
            // Raised after the message is shown; the finally block still clears the loading state.
            EAbort.raise();
          } else if (!twoStepsProcess || pay) {
            SaleFlow.stepDone(SaleFlow.getStepOpentab());
          } else {
            getTaskPad().navigateBack();
          }

        } finally {
          setLoading(false);
        }
      }
    });
  }

  private void removeOpentab(final String opentabId) {
    JvThreadUtils.run(new Thread() {

      @Override
      public void run() {
        setLoading(true);
        try {
          // The sale tab's selection is cleared first, so it does not keep pointing at the tab
          // being removed.
          tabSale.resetSelection();
          OpentabManager.removeOpentab(opentabId);
        } finally {
          setLoading(false);
        }
      }
    });
  }

  /**
   * && binds tighter than || in these expressions. New shows when no tab is selected and either no
   * table is selected or the selected table has no tab. Load needs two-step mode plus a selected
   * tab, or a selected table that has a tab. Pay needs two-step mode and a tab that already has a
   * SaleId. Remove needs the sale tab active and a selected tab without a sale. Example: two-step
   * mode, sale tab, selected tab with a SaleId gives Load, Pay and Print visible, and New and
   * Remove hidden.
   */
  private void refreshFunctions() {
    aNew.setVisible(activeOpentab == null && (activeTable == null ||
      OpentabManager.getOpentabByTableId(activeTable.TableId.getString()).OpentabId.isNull()));
    aLoad.setVisible(twoStepsProcess && (activeOpentab != null ||
      activeTable != null && !OpentabManager.getOpentabByTableId(activeTable.TableId.getString()).OpentabId.isNull()));
    aPay.setVisible(twoStepsProcess && (activeOpentab != null && !activeOpentab.SaleId.isNull() ||
      activeTable != null && !OpentabManager.getOpentabByTableId(activeTable.TableId.getString()).SaleId.isNull()));
    aRemove.setVisible(twoStepsProcess && tabSale.isActive() && activeOpentab != null && activeOpentab.SaleId.isNull());
    aPrint.setVisible(aPay.isVisible());
  }

  @SuppressWarnings("serial")
  private class ConfirmAction extends JvAction {

    public ConfirmAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf00c");
      // The enabled state is fixed once, here: the action is disabled when the operator's OpenTab
      // right is the Forced lookup value.
      setEnabled(!CFG.getRights().OpenTab.isLookup(LkSNRightOpenTab.Forced));
    }

    @Override
    public void execute(ActionEvent e) {
      try {
        // Completes the opentab step without loading any tab. Failures are passed on through
        // JvUtils.rethrow.
        SaleFlow.stepDone(SaleFlow.getStepOpentab());
      } catch (Throwable t) {
        JvUtils.rethrow(t);
      }
    }
  }

  @SuppressWarnings("serial")
  private class CancelAction extends JvAction {

    public CancelAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf00d");
    }

    @Override
    public void execute(ActionEvent e) {
      try {
        SaleFlow.stepAborted(SaleFlow.getStepOpentab());
      } catch (Throwable t) {
        JvUtils.rethrow(t);
      }
    }
  }

  @SuppressWarnings("serial")
  private class NewOpentabAction extends JvAction {

    public NewOpentabAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf067");
    }

    @Override
    public void execute(ActionEvent e) {
      DOOpentabRef opentab = new DOOpentabRef();
      // The table is prefilled only from the table view, and only when the selected table is
      // Available and the manager returns an entry for it; otherwise the new tab starts without a
      // table. The confirmed tab has no OpentabId, so loadOpentab generates it first.
      if (tabTable.isActive() && activeTable != null &&
        activeTable.TableStatus.isLookup(LkSNTableStatus.Available) && OpentabManager.getOpentabByTableId(activeTable.TableId.getString()) != null) {
        opentab.TableId.assign(activeTable.TableId);
        opentab.TableName.assign(activeTable.TableName);
      }
      FrmOpentabDetails.execute(new FrmOpentabDetails.Adapter() {

        @Override
        public void confirmed(DOOpentabRef opentab) {
          doLoadTab(opentab, false);
        }
      }, opentab, LkSNTableStatus.Available);
    }
  }

  @SuppressWarnings("serial")
  private class LoadOpentabAction extends JvAction {

    public LoadOpentabAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf291");
    }

    @Override
    public void execute(ActionEvent e) {
      // The source of the tab depends on the active view: the sale view uses the selected tab, and
      // the table view uses the tab looked up by the selected table's id.
      if (tabSale.isActive()) {
        doLoadTab(activeOpentab, false);
      }
      if (tabTable.isActive()) {
        doLoadTab(OpentabManager.getOpentabByTableId(activeTable.TableId.getString()), false);
      }
    }
  }

  @SuppressWarnings("serial")
  private class PayOpentabAction extends JvAction {

    public PayOpentabAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf155");
    }

    @Override
    public void execute(ActionEvent e) {
      if (tabSale.isActive()) {
        // pay = true makes loadOpentab complete the opentab step even in two-step mode, instead of
        // navigating back.
        doLoadTab(activeOpentab, true);
      }
      if (tabTable.isActive()) {
        doLoadTab(OpentabManager.getOpentabByTableId(activeTable.TableId.getString()), true);
      }
    }
  }

  @SuppressWarnings("serial")
  private class RemoveOpentabAction extends JvAction {

    public RemoveOpentabAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf2ed");
    }

    @Override
    public void execute(ActionEvent e) {
      // Acts only from the sale view, which matches the visibility rule for Remove in
      // refreshFunctions.
      if (tabSale.isActive()) {
        doRemoveTab(activeOpentab.OpentabId.getString());
      }
    }
  }

  @SuppressWarnings("serial")
  private class PrintReceiptAction extends JvAction {

    public PrintReceiptAction(IvHR owner) {
      super(owner);
      setIconName("brdgly-receipt.png");
    }

    @Override
    public void execute(ActionEvent e) {
      String saleId = "";

      if (tabSale.isActive()) {
        saleId = activeOpentab.SaleId.getString();
      }
      if (tabTable.isActive()) {
        saleId = OpentabManager.getOpentabByTableId(activeTable.TableId.getString()).SaleId.getString();
      }
      DOPrint_TrnReceipt docReceipt = WsBO.transaction_GetPrintReceipt(null, saleId, false, true, false);
      docReceipt.Transaction.AlreadyPrinted.setString(JvString.replace(CFG.getRights().TrnReceiptAlreadyPrinted.getString(), "\u00a7", "\n"));
      doPrintReceipt(CFG.getRights().TrnReceipt_DocTemplateId.getString(), docReceipt);
    }

    private void doPrintReceipt(String docTemplateId, DOPrint_TrnReceipt docReceipt) {
      // The message panel is shown before the print thread starts, and both callbacks hide it, so
      // it closes whether printing succeeds or fails.
      FrmMain.getInstance().showMessagePanel(CFG.getLang().Receipt.PrintingReceipt.getText());
      JvThreadUtils.run(new PrintReceiptThread(docTemplateId, docReceipt, new PrintListener() {

        @Override
        public void printFailed() {
          FrmMain.getInstance().hideMessagePanel();
        }

        @Override
        public void printDone() {
          FrmMain.getInstance().hideMessagePanel();
        }
      }));
    }
  }

  @SuppressWarnings("serial")
  private class RefreshListAction extends JvAction {

    public RefreshListAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf2f1");
    }

    @Override
    public void execute(ActionEvent e) {
      if (tabSale.isActive()) {
        tabSale.opentabSearch(true, getActiveOpentab());
      }
      if (tabTable.isActive()) {
        tabTable.tableSearch(true, getActiveTable());
      }
    }
  }

  private class OpentabListener extends JvHRObject implements IOpentabListener {

    public OpentabListener(IvHR owner) {
      super(owner);
    }

    @Override
    public void opentabListRefreshed(List<DOOpentabRef> list) {
      // The refresh is ignored while the sale view is inactive or its toolbar's Done action is
      // visible. finally resets the loading state even if rendering throws.
      if (tabSale.isActive() && !tabSale.toolbar.aDone.isVisible()) {
        setLoading(true);
        try {
          pOpentabsRecap.refreshOpentabRecapLables();
          tabSale.renderOpentabList(list, activeOpentab);
        } finally {
          setLoading(false);
        }
      }
    }

    @Override
    public void tableListRefreshed(List<DOOpentabTable> list) {
      // Same rule as opentabListRefreshed, but for the table view; the current activeTable is
      // passed along to the renderer.
      if (tabTable.isActive() && !tabTable.toolbar.aDone.isVisible()) {
        setLoading(true);
        try {
          pOpentabsRecap.refreshOpentabRecapLables();
          tabTable.renderTableList(list, activeTable);
        } finally {
          setLoading(false);
        }
      }
    }
  }
}
