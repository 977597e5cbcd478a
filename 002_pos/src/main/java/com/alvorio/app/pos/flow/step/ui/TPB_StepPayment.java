/*
 * Builds the payment step's task-pad body for the point-of-sale flow. It shows a scrollable list
 * with one card per payment split of the cart, framed by a due-amount header row and a
 * tendered/balance footer, and above it an optional panel with either a refund warning or the
 * original payments of a voided or cancelled transaction. Split cards are rebuilt on the event
 * queue whenever the step reports a selection or item change. A toolkit-wide key listener, active
 * only while this step is the flow's active step, turns digit, decimal, backspace, delete and
 * enter keys into edits of the selected split's EditAmount and EditMode fields. Activation
 * recomputes the original payments and picks the header panel; deactivation frees the split cards.
 */
package com.alvorio.app.pos.flow.step.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.StepPayment;
import com.alvorio.app.pos.ui.ErrorMessagePanel;
import com.alvorio.app.pos.ui.TPB_PayToolBar;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.AmountChangeAdapter;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPaymentRecap;
import com.alvorio.ticket.lookup.LkSNPaymentFunction;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvDBLabel;
import com.alvorio.vcl.JvDBShadeLabel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TPB_StepPayment extends TaskPadBody
{

  /**
   * Shown as the top panel whenever the step is a refund; built once and reused on every
   * activation.
   */
  private final ErrorMessagePanel pWarningMessage = new ErrorMessagePanel(this, CFG.getLang().Payment.RefundMessage.getText());
  /**
   * Rows are rebuilt through setPaymentMethods on each activation of a void or cancellation
   * transaction.
   */
  private final PayMethodsRecapPanel pOrigPayMethods = new PayMethodsRecapPanel(this);
  /**
   * Assigned in the constructor rather than inline because SplitListPanel's constructor uses
   * stepPayment, which is set only in the constructor body; an inline initializer would run before
   * that assignment and see null.
   */
  private final SplitListPanel pSplitList;
  private StepPayment stepPayment;
  /**
   * Read from the cart's reservation WishedDeposit flag on each activation; when set, Enter on a
   * split with no amount does not fill in the balance.
   */
  private boolean deposit = false;
  /**
   * The key listener asks this toolbar whether detail mode is on and which payment type it shows,
   * to decide whether keys go to the split amount.
   */
  private TPB_PayToolBar tpbPayToolBar;
  /**
   * Component currently in the content pane's NORTH slot, or null; only setHeaderPanel's queued
   * task changes it.
   */
  private JvComponent pHeader = null;

  /**
   * Order matters here: stepPayment is set before pSplitList is built, and the toolbar is created
   * for the same step. Refund steps get only a refund title; other steps get a payment title plus,
   * when the rights name a main payment function, a button bound to its action.
   */
  public TPB_StepPayment(IvHR owner, StepPayment step)
  {
    super(owner);
    this.stepPayment = step;

    pSplitList = new SplitListPanel(this);
    tpbPayToolBar = new TPB_PayToolBar(this, stepPayment);
    setTPBChildToolBar(tpbPayToolBar);

    // Twice the board button margin; the header and footer panels of the split list use the same
    // value.
    final int m = VgsDef.BoardBtn.ButtonMargin * 2;
    getContentPane().setBorder(new EmptyBorder(m, m, m, m));
    getContentPane().setLayout(new BorderLayout());
    // The list sits in the CENTER slot of a BorderLayout, leaving NORTH free for the panel chosen
    // by setHeaderPanel.
    getContentPane().add(new JvTouchScrollPane(this, new JvRoundPanel(this, pSplitList)));

    if (stepPayment.isRefund())
    {
      addTool(new HeaderTitle(this, CFG.getLang().Payment.Refund.getText()), 8, 2, 1);
    }
    else
    {
      addTool(new HeaderTitle(this, CFG.getLang().Payment.Payment.getText()), 8, 2, 1);

      // Null when no right matches, in which case no extra button is added.
      final JvAction mainPaymentFunction = findMainPaymentFunctionAction();
      if (mainPaymentFunction != null)
      {
        addTool(new JvAppleBtn(this, mainPaymentFunction), 1, 4, 1);
      }
    }
  }

  /**
   * Tests the MainPaymentFunction right against four payment functions in a fixed order and
   * returns the action of the first match; the tax-in-invoice action comes from the selection
   * step, the other three from this payment step.
   */
  private JvAction findMainPaymentFunctionAction()
  {
    if (CFG.getRights().MainPaymentFunction.isLookup(LkSNPaymentFunction.TaxInInvoice))
    {
      return SaleFlow.getStepSelection().aTaxInInvoice;
    }
    if (CFG.getRights().MainPaymentFunction.isLookup(LkSNPaymentFunction.OrderSplit))
    {
      return stepPayment.aOrderSplitAction;
    }
    if (CFG.getRights().MainPaymentFunction.isLookup(LkSNPaymentFunction.MembershipPoint))
    {
      return stepPayment.aMembershipPointAction;
    }
    if (CFG.getRights().MainPaymentFunction.isLookup(LkSNPaymentFunction.OverAllDiscount))
    {
      return stepPayment.aOverAllDiscount;
    }
    return null;
  }

  @Override
  protected void doActivate()
  {
    super.doActivate();
    // Refreshes the cards first so the list matches the cart the step now shows; the refresh
    // itself runs later on the event queue.
    pSplitList.refreshItemPanels();

    // Read on each activation; ItemPanels built earlier keep the hint text they chose when
    // constructed.
    deposit = SaleFlow.getShopCart().Reservation.WishedDeposit.getBoolean();

    LookupItem transType = SaleFlow.getShopCart().Transaction.TransactionType.getLkValue();
    // For void and cancellation transactions, the original payments are recalculated on every
    // activation, before the header that lists them is chosen; other sales have none (those of
    // the sale before do not stay).
    if (transType.isLookup(LkSNTransactionType.TicketVoid,
                           LkSNTransactionType.TicketCancellation,
                           LkSNTransactionType.SaleVoid,
                           LkSNTransactionType.SaleCancellation))
    {
      SaleFlow.getStepPayment().getOriginalPaymentList().calcOrigPayMethods();
    }
    else
    {
      SaleFlow.getStepPayment().getOriginalPaymentList().clear();
    }

    // The refund warning takes priority over the original payments recap, so a refund that is also
    // a void or cancellation shows only the warning; plain sales pass null to remove any header.
    if (stepPayment.isRefund())
    {
      setHeaderPanel(pWarningMessage);
    }
    else if (transType.isLookup(LkSNTransactionType.TicketVoid,
                                LkSNTransactionType.TicketCancellation,
                                LkSNTransactionType.SaleVoid,
                                LkSNTransactionType.SaleCancellation))
    {
      // Rows are built later on the event queue from this same list, after calcOrigPayMethods
      // above has refilled it.
      pOrigPayMethods.setPaymentMethods(SaleFlow.getStepPayment().getOriginalPaymentList());
      setHeaderPanel(pOrigPayMethods);
    }
    else
    {
      setHeaderPanel(null);
    }

    // Moves keyboard focus to the main window so no control from the previous step keeps it.
    FrmMain.getInstance().requestFocusInWindow();
  }

  @Override
  protected void doDeactivate()
  {
    super.doDeactivate();
    // Queued with invokeLater so the cards are freed after the events already waiting on the
    // queue; the Thread object is only used as a Runnable and is never started.
    SwingUtilities.invokeLater(new Thread()
                               {
                                 @Override
                                 public void run()
                                 {
                                   for (SplitListPanel.ItemPanel pSplit : pSplitList.getSplitItemPanels())
                                   {
                                     pSplit.free();
                                   }
                                 }
                               });
  }

  /**
   * Replaces the NORTH component with pNewHeader, or leaves the slot empty when it is null, and
   * does nothing when the panel is already the current one. Removal, add, repaint and the pHeader
   * update all run in the same queued task, so the tracked header matches what is in the pane.
   */
  private void setHeaderPanel(final JvComponent pNewHeader)
  {
    if (pHeader != pNewHeader)
    {
      JvThreadUtils.eventQueueInvokeLater(new Thread()
      {
        @Override
        public void run()
        {
          if (pHeader != null)
          {
            getContentPane().remove(pHeader);
          }
          if (pNewHeader != null)
          {
            getContentPane().add(pNewHeader, BorderLayout.NORTH);
          }
          forceRepaint();
          pHeader = pNewHeader;
        }
      });
    }
  }

  /**
   * Stacks the due header, one ItemPanel per split and the tendered/balance footer in a block
   * layout; refreshItemPanels keeps the footer as the last child. It registers on the step for
   * selection and item changes, plus a toolkit-wide key listener that destroy removes again.
   */
  public class SplitListPanel extends JvComponent
  {

    private final HeaderPanel pHeader = new HeaderPanel(this);
    private final FooterPanel pFooter = new FooterPanel(this);

    public SplitListPanel(IvHR owner)
    {
      super(owner);

      setLayout(new JvBlockLayout());
      add(pHeader);
      add(pFooter);

      // Selection changes update each card's selected flag before refreshing; item changes only
      // refresh.
      stepPayment.addSelChangeListener(selItemChangeAdapter);
      stepPayment.addItemChangeListener(itemChangeAdapter);

      // A toolkit listener receives key events for every component of the application, not only
      // this panel, which is why eventDispatched first checks that the payment step is active.
      Toolkit.getDefaultToolkit().addAWTEventListener(appEventListener, AWTEvent.KEY_EVENT_MASK);

      refreshItemPanels();
    }

    @Override
    protected void destroy()
    {
      Toolkit.getDefaultToolkit().removeAWTEventListener(appEventListener);
      super.destroy();
    }

    /**
     * A card is selected exactly when its split is the same object as the step's selected split;
     * the refresh afterwards adds cards for splits that have none yet.
     */
    private final transient IvDataChangeListener selItemChangeAdapter = new JvDataChangeAdapter(this)
    {
      @Override
      public void dataChanged(Object source, final JvNode field)
      {
        for (ItemPanel pSplit : SplitListPanel.this.getSplitItemPanels())
        {
          pSplit.setSelected(pSplit.getSplit() == stepPayment.getSelSplit());
        }

        SplitListPanel.this.refreshItemPanels();
      }
    };
    private final transient IvDataChangeListener itemChangeAdapter = new JvDataChangeAdapter(this)
    {
      @Override
      public void dataChanged(Object source, final JvNode field)
      {
        SplitListPanel.this.refreshItemPanels();
      }
    };

    /**
     * Runs for every key event in the application. It first makes sure an empty split exists to
     * type into, then passes only suitable key presses to handleKeyEvent.
     */
    private final transient AWTEventListener appEventListener = new AWTEventListener()
    {
      @Override
      public void eventDispatched(AWTEvent event)
      {
        if (SaleFlow.getActiveStep() != stepPayment)
        {
          return;
        }

        DOPayment.Split selSplit = stepPayment.getSelSplit();

        // When isTenderedEnough returns false and either nothing is selected or the selected split
        // already has a payment method, a new split is appended to the cart's SplitList with a
        // 16-hex-character random SplitId and becomes the selection. For example, after a cash
        // split is confirmed but the total is still short, the next key event adds and selects a
        // fresh empty split. This runs for any key event type, including releases, before the
        // filter below.
        if (!stepPayment.isTenderedEnough() && (selSplit == null || !selSplit.PayMethodId.isNull()))
        {
          DOPayment.Split split = (DOPayment.Split)SaleFlow.getShopCart().Payments.SplitList.add();
          split.SplitId.setString(JvString.generateRandomHex(16));
          stepPayment.setSelSplit(split);
          selSplit = split;
        }

        // Keys are handled only on key press, while no dark overlay covers the main frame, and
        // only for a selected split with no payment method yet, that is, one still waiting for its
        // amount.
        if (!FrmMain.getInstance().isDarkLayerVisible() && event.getID() == KeyEvent.KEY_PRESSED && event instanceof KeyEvent && selSplit != null && selSplit.PayMethodId.isNull())
        {
          KeyEvent ke = (KeyEvent)event;

          // In detail mode Enter is left to the toolbar.
          if (tpbPayToolBar.isDetailMode() && ke.getKeyCode() == KeyEvent.VK_ENTER)
          {
            return;
          }

          LookupItem paymentType = tpbPayToolBar.getDetailPaymentType();
          boolean currency = paymentType == null ? false : paymentType.isLookup(LkSNPaymentType.ForeignCurrency);
          // In detail mode the other keys are also left to the toolbar, except when its payment
          // type is foreign currency, where digits still edit the split amount.
          if (tpbPayToolBar.isDetailMode() && !currency)
          {
            return;
          }

          handleKeyEvent(ke);
        }
      }
    };

    /**
     * The first key of a new entry starts from an empty amount, so pressing the separator after a
     * confirmed amount leaves only the separator. A second separator in the same entry beeps and
     * keeps the text, e.g. "12" becomes "12" plus the separator, and another press on that text
     * only beeps.
     */
    private void decimalPressed(DOPayment.Split selSplit)
    {
      if (!selSplit.EditMode.getBoolean())
      {
        selSplit.EditAmount.setString("");
      }
      selSplit.EditMode.setBoolean(true);

      String s = JvString.getEmpty(selSplit.EditAmount.getString());
      if (s.indexOf(VgsDef.DecimalSeparator) >= 0)
      {
        Toolkit.getDefaultToolkit().beep();
      }
      else
      {
        selSplit.EditAmount.setString(selSplit.EditAmount.getString() + VgsDef.DecimalSeparator);
      }
    }

    /**
     * In edit mode removes the last character; outside edit mode clears the text. Edit mode ends
     * once the text is empty, e.g. "12" gives "1", then "" and edit mode off, which shows the
     * amount label again.
     */
    private void backspacePressed(DOPayment.Split selSplit)
    {
      if (selSplit.EditMode.getBoolean())
      {
        String s = JvString.getEmpty(selSplit.EditAmount.getString());
        if (s.length() > 0)
        {
          s = s.substring(0, s.length() - 1);
        }
        selSplit.EditAmount.setString(s);
      }
      else
      {
        selSplit.EditAmount.setString("");
      }
      selSplit.EditMode.setBoolean(selSplit.EditAmount.getEmptyString().length() > 0);
    }

    /**
     * Clears the typed text and leaves edit mode, so the card shows the stored amount instead of
     * the edit label.
     */
    private void deletePressed(DOPayment.Split selSplit)
    {
      selSplit.EditAmount.setString("");
      selSplit.EditMode.setBoolean(false);
    }

    /**
     * With text being typed, the step flushes it and applies the flushed amount only when
     * flushAmount returns true. With no edit and no amount yet, the whole remaining balance is
     * applied, unless the sale is a deposit, where nothing happens. Otherwise the split's current
     * amount is applied again.
     */
    private void enterPressed(DOPayment.Split selSplit)
    {
      if (selSplit.EditMode.getBoolean())
      {
        if (stepPayment.flushAmount())
        {
          stepPayment.setAmount(stepPayment.getFlushedAmount());
        }
      }
      else if (selSplit.Amount.isNull())
      {
        if (!deposit)
        {
          stepPayment.setAmount(stepPayment.getDOPayment().Balance.getMoney());
        }
      }
      else
      {
        stepPayment.setAmount(selSplit.Amount.getMoney());
      }
    }

    /**
     * Null is not editable; a split with no status or with status ToBeApproved or Approved is, and
     * any other status is not. Non-editable splits beep on keys, hide the remove button and paint
     * grey.
     */
    public boolean isEditable(DOPayment.Split splitToCheck)
    {
      return splitToCheck != null && (splitToCheck.Status.isNull() || splitToCheck.Status.isLookup(LkSNPaymentStatus.ToBeApproved, LkSNPaymentStatus.Approved));
    }

    /**
     * Reads the selection again, since the listener may just have created and selected a new
     * split.
     */
    private void handleKeyEvent(KeyEvent e)
    {
      DOPayment.Split selSplit = stepPayment.getSelSplit();

      if (selSplit != null && isEditable(selSplit))
      {
        switch (e.getKeyCode())
        {
          case KeyEvent.VK_DECIMAL:
          case KeyEvent.VK_COMMA:
            decimalPressed(selSplit);
            break;
          case KeyEvent.VK_BACK_SPACE: // remove last char
            backspacePressed(selSplit);
            break;

          case KeyEvent.VK_DELETE: // clear amount
            deletePressed(selSplit);
            break;
          case KeyEvent.VK_NUMPAD0:
          case KeyEvent.VK_NUMPAD1:
          case KeyEvent.VK_NUMPAD2:
          case KeyEvent.VK_NUMPAD3:
          case KeyEvent.VK_NUMPAD4:
          case KeyEvent.VK_NUMPAD5:
          case KeyEvent.VK_NUMPAD6:
          case KeyEvent.VK_NUMPAD7:
          case KeyEvent.VK_NUMPAD8:
          case KeyEvent.VK_NUMPAD9:
          case KeyEvent.VK_0:
          case KeyEvent.VK_1:
          case KeyEvent.VK_2:
          case KeyEvent.VK_3:
          case KeyEvent.VK_4:
          case KeyEvent.VK_5:
          case KeyEvent.VK_6:
          case KeyEvent.VK_7:
          case KeyEvent.VK_8:
          case KeyEvent.VK_9:
            // The consumed check keeps a digit already handled elsewhere from being appended
            // twice. The key character is appended, so numpad and top-row digits give the same
            // text: with the amount shown as 20, pressing 5 then 0 gives EditAmount "5" and then
            // "50".
            if (!e.isConsumed())
            {
              if (!selSplit.EditMode.getBoolean())
              {
                selSplit.EditAmount.setString("");
              }
              selSplit.EditMode.setBoolean(true);
              selSplit.EditAmount.setString(selSplit.EditAmount.getString() + e.getKeyChar());
              e.consume();
            }
            break;
          case KeyEvent.VK_ENTER:
            // Enter acts only when the EnableEnterOnPayment right is set; otherwise it is ignored.
            if (CFG.getRights().EnableEnterOnPayment.getBoolean())
            {
              enterPressed(selSplit);
            }
            break;
          // other keys are bypassed
        }
      }
      else
      {
        // Any key, including ones that would be ignored, beeps when no split is selected or the
        // selected one is not editable.
        Toolkit.getDefaultToolkit().beep();
      }
    }

    /**
     * Compares by identity against the children that are ItemPanels; returns null when the split
     * has no card yet.
     */
    private ItemPanel findSplitPanel(DOPayment.Split split)
    {
      for (Component comp : getComponents())
      {
        if (comp instanceof ItemPanel)
        {
          ItemPanel pSplit = (ItemPanel)comp;
          if (pSplit.getSplit() == split)
          {
            return pSplit;
          }
        }
      }
      return null;
    }

    /**
     * Returns a new list of the current cards in child order, so callers can free cards while the
     * component list changes.
     */
    private ArrayList<ItemPanel> getSplitItemPanels()
    {
      ArrayList<ItemPanel> result = new ArrayList<>();
      for (Component comp : getComponents())
      {
        if (comp instanceof ItemPanel)
        {
          result.add((ItemPanel)comp);
        }
      }
      return result;
    }

    /**
     * Membership is by identity in the payment's SplitList, not by SplitId.
     */
    private boolean isItemInCart(DOPayment.Split split)
    {
      for (DOPayment.Split s : stepPayment.getDOPayment().SplitList.getItems())
      {
        if (s == split)
        {
          return true;
        }
      }
      return false;
    }

    /**
     * Queued on the event queue. It frees cards whose split is no longer in the cart, then adds a
     * card for each split without one, in cart order, with its selected flag set at creation.
     * Existing cards are kept, so their selection changes only through selItemChangeAdapter.
     */
    private void refreshItemPanels()
    {
      JvThreadUtils.eventQueueInvokeLater(new Thread()
      {
        @Override
        public void run()
        {
          ItemPanel pSplit;

          for (ItemPanel split : getSplitItemPanels())
          {
            if (!isItemInCart(split.split))
            {
              split.free();
            }
          }

          for (DOPayment.Split split : stepPayment.getDOPayment().SplitList.getItems())
          {
            pSplit = findSplitPanel(split);

            if (pSplit == null)
            {
              pSplit = new ItemPanel(TPB_StepPayment.this, split);
              pSplit.setSelected(split == stepPayment.getSelSplit());
              add(pSplit);
            }
          }

          // Newly added cards land after the footer, so the footer is moved back to the last child
          // to stay at the bottom; the header stays first because it was added first and is never
          // moved.
          setComponentZOrder(pFooter, getComponentCount() - 1);

          forceRepaint();
        }
      });
    }

    /**
     * Base of the header and footer rows: fixed raised-item height, a vertical gradient with a
     * light top line and a dark bottom line, and initLabel for white shaded labels with an 8-pixel
     * side margin.
     */
    private class FixedPanel extends JvComponent
    {

      protected final transient Border brdMargin = new EmptyBorder(0, 8, 0, 8);

      public FixedPanel(IvHR owner)
      {
        super(owner);
        setPreferredSize(new Dimension(0, VgsDef.RaisedListItem.ItemHeight));
      }

      @Override
      protected void paintComponent(Graphics g)
      {
        JvGraphics.fillVertGradient(g, new Rectangle(getSize()), JvColor.fromHex("707784"), JvColor.fromHex("4d5462"));
        g.setColor(JvColor.fromHex("ffffff", 32));
        g.drawLine(0, 0, getWidth() - 1, 0);
        g.setColor(JvColor.fromHex("000000", 32));
        g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
      }

      protected JvShadeLabel initLabel(JvShadeLabel lbl, JvFont font, int hAlign, int vAlign)
      {
        font.assignTo(lbl);
        lbl.setHorizontalAlignment(hAlign);
        lbl.setVerticalAlignment(vAlign);
        lbl.setFrontColor(Color.WHITE);
        lbl.setShadeColor(JvColor.alpha(Color.BLACK, 128));
        lbl.setBorder(brdMargin);
        return lbl;
      }
    }

    private class HeaderPanel extends FixedPanel
    {

      /**
       * Left cell of the two-column header row; the right cell holds the due amount.
       */
      private final JvShadeLabel lblDueLabel = new JvShadeLabel(HeaderPanel.this, CFG.getLang().Payment.TotalDue.getText());
      private final JvShadeLabel lblDueAmount = new JvShadeLabel(HeaderPanel.this);

      public HeaderPanel(IvHR owner)
      {
        super(owner);

        final int m = VgsDef.BoardBtn.ButtonMargin * 2;
        setBorder(new EmptyBorder(m, m, m, m));
        setLayout(new JvGridLayout(2, 1));

        add(JvGridLayout.encode(0, 0, 1, 1), initLabel(lblDueLabel, VgsDef.Text.TitleFont, SwingConstants.LEFT, SwingConstants.CENTER));
        add(JvGridLayout.encode(1, 0, 1, 1), initLabel(lblDueAmount, VgsDef.Text.TitleFont, SwingConstants.RIGHT, SwingConstants.CENTER));

        // Bound to the payment's Due field so the label follows later changes of the due amount.
        AmountChangeAdapter.bind(stepPayment.getDOPayment().Due, lblDueAmount);
      }
    }

    /**
     * Two-by-two grid: the tendered row is aligned to the bottom of its cell and the balance row
     * to the top, so both rows sit close to the line between them. The balance amount sits on the
     * east side of its own panel and has a double line drawn above it.
     */
    private class FooterPanel extends FixedPanel
    {

      private final JvShadeLabel lblTenderedLabel = new JvShadeLabel(FooterPanel.this, CFG.getLang().Payment.TotalTendered.getText());
      private final JvShadeLabel lblTenderedAmount = new JvShadeLabel(FooterPanel.this);
      private final JvShadeLabel lblBalanceLabel = new JvShadeLabel(FooterPanel.this, CFG.getLang().Payment.TotalBalance.getText());
      private final JvShadeLabel lblBalanceAmount = new JvShadeLabel(FooterPanel.this);

      public FooterPanel(IvHR owner)
      {
        super(owner);

        JvComponent pBalance = new JvComponent(FooterPanel.this);
        pBalance.setLayout(new BorderLayout());

        pBalance.add(lblBalanceAmount, BorderLayout.EAST);

        initLabel(lblBalanceAmount, VgsDef.Text.TitleFont, SwingConstants.RIGHT, SwingConstants.TOP);

        final Border brdLine = new CompoundBorder(new MatteBorder(1, 0, 0, 0, JvColor.fromHex("000000", 64)), new MatteBorder(1, 0, 0, 0, JvColor.fromHex("ffffff", 64)));

        // Borders from outside in: a 2-pixel gap, then the dark and light lines, then the side
        // margin, so the lines span the amount text and its margins.
        lblBalanceAmount.setBorder(new CompoundBorder(new CompoundBorder(new EmptyBorder(2, 0, 0, 0), brdLine), brdMargin));

        AmountChangeAdapter.bind(stepPayment.getDOPayment().Balance, lblBalanceAmount);

        initLabel(lblBalanceLabel, VgsDef.Text.TitleFont, SwingConstants.LEFT, SwingConstants.TOP);

        lblBalanceLabel.setBorder(new CompoundBorder(brdMargin, new EmptyBorder(4, 0, 0, 0)));

        AmountChangeAdapter.bind(stepPayment.getDOPayment().Tendered, lblTenderedAmount);

        initLabel(lblTenderedLabel, VgsDef.Text.SectionFont, SwingConstants.LEFT, SwingConstants.BOTTOM);

        lblTenderedLabel.setBorder(new CompoundBorder(brdMargin, new EmptyBorder(0, 0, 2, 0)));

        initLabel(lblTenderedAmount, VgsDef.Text.SectionFont, SwingConstants.RIGHT, SwingConstants.BOTTOM);

        lblTenderedAmount.setBorder(new CompoundBorder(brdMargin, new EmptyBorder(0, 0, 2, 0)));

        final int m = VgsDef.BoardBtn.ButtonMargin * 2;
        setBorder(new EmptyBorder(0, m, 0, m));
        setLayout(new JvGridLayout(2, 2));

        add(JvGridLayout.encode(0, 0, 1, 1), lblTenderedLabel);
        add(JvGridLayout.encode(1, 0, 1, 1), lblTenderedAmount);
        add(JvGridLayout.encode(0, 1, 1, 1), lblBalanceLabel);
        add(JvGridLayout.encode(1, 1, 1, 1), pBalance);
      }
    }

    /**
     * One card per split. The upper pLabels area holds the icon, name, detail, amount, edit text
     * and hint on overlapping grid cells; the lower pButtons area holds the remove and detail
     * buttons. refreshVisibility decides which of these show.
     */
    private class ItemPanel extends JvComponent
    {

      private final JvComponent pLabels = new JvComponent(ItemPanel.this);
      private final JvComponent pButtons = new JvComponent(ItemPanel.this);
      private final DOPayment.Split split;
      private final JLabel lblStatusIcon = new JLabel();
      private final JvDBShadeLabel lblPayMethodName = new JvDBShadeLabel(ItemPanel.this);
      private final JvShadeLabel lblAmount = new JvShadeLabel(ItemPanel.this);
      private final JvDBLabel lblPaymentDetail = new JvDBLabel(ItemPanel.this);
      private final JvDBLabel lblAmountDetail = new JvDBLabel(ItemPanel.this);
      private final JvShadeLabel lblHint = new JvShadeLabel(ItemPanel.this, CFG.getLang().Payment.SelectPaymentHint.getText());
      private final JvDBLabel lblAmountEdit = new JvDBLabel(ItemPanel.this);
      private final JvAction aRemove = new RemoveAction(ItemPanel.this);
      private final JvAppleBtn btnRemove;
      private final JvAction aDetail = new DetailAction(ItemPanel.this);
      private final JvAppleBtn btnDetail;

      public ItemPanel(IvHR owner, DOPayment.Split split)
      {
        super(owner);

        this.split = split;
        btnRemove = new JvAppleBtn(ItemPanel.this, aRemove);
        btnDetail = new JvAppleBtn(ItemPanel.this, aDetail);

        setLayout(new JvBlockLayout());
        setCursor(JvCursor.HandCursor);
        addMouseListener(new ThisMouseListener());

        add(pLabels);
        add(pButtons);

        // Uses the given file name when IconName is null, so a new split still gets an icon.
        lblStatusIcon.setIcon(JvImageCache.getIcon(split.IconName.isNull("pay_cash.png"), VgsDef.FlatListItem.IconSize));

        initLabel(lblPayMethodName, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.LEFT, SwingConstants.BOTTOM);
        initLabel(lblAmount, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.RIGHT, SwingConstants.BOTTOM);
        initLabel(lblPaymentDetail, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.LEFT, SwingConstants.TOP);
        initLabel(lblAmountDetail, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.RIGHT, SwingConstants.TOP);

        initLabel(lblAmountEdit, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.RIGHT, SwingConstants.BOTTOM);

        // The hint is chosen once at construction: for a deposit with a nonzero tendered amount it
        // asks the user to select or confirm a method.
        if (deposit && stepPayment.getDOPayment().Tendered.getMoney() != 0)
        {
          lblHint.setText(CFG.getLang().Payment.SelectOrConfirmPaymentMethod.getText());
        }
        initLabel(lblHint, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.CENTER, SwingConstants.CENTER);

        lblAmountEdit.setIcon(JvFA.getIcon("font-awesome-\uf040", 16, Color.BLACK));

        lblPayMethodName.setField(split.PayMethodName);
        lblPaymentDetail.setField(split.DescDetail1);
        lblAmountDetail.setField(split.DescDetail2);
        lblAmountEdit.setField(split.EditAmount);

        AmountChangeAdapter.bind(split.Amount, lblAmount);

        pLabels.setBorder(new EmptyBorder(10, 10, 10, 10));
        pLabels.setPreferredSize(new Dimension(0, VgsDef.RaisedListItem.ItemHeight));
        // Thirty columns by two rows: the icon takes two columns over both rows, name and detail
        // twenty columns, the amounts the last eight. lblAmount and lblAmountEdit share a cell and
        // only one of them shows; the hint spans the whole grid and shows only for empty splits.
        pLabels.setLayout(new JvGridLayout(30, 2));

        pLabels.add(JvGridLayout.encode(0, 0, 2, 2), lblStatusIcon);
        pLabels.add(JvGridLayout.encode(2, 0, 20, 1), lblPayMethodName);
        pLabels.add(JvGridLayout.encode(2, 1, 20, 1), lblPaymentDetail);
        pLabels.add(JvGridLayout.encode(22, 0, 8, 1), lblAmount);
        pLabels.add(JvGridLayout.encode(22, 0, 8, 1), lblAmountEdit);
        pLabels.add(JvGridLayout.encode(22, 1, 8, 1), lblAmountDetail);
        pLabels.add(JvGridLayout.encode(0, 0, 30, 2), lblHint);

        pButtons.setPreferredSize(new Dimension(0, VgsDef.FlatListItem.ItemHeight));
        pButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        initButton(btnRemove, "font-awesome-\uf2ed");
        initButton(btnDetail, "font-awesome-\uf054");

        // Keeps the icon in step with IconName; a node that is not a field gives a null icon name.
        split.IconName.addDataChangeListener(new JvDataChangeAdapter(this)
        {
          @Override
          public void dataChanged(Object source, final JvNode field)
          {
            String iconName = field instanceof JvFieldNode ? ((JvFieldNode)field).getString() : null;
            lblStatusIcon.setIcon(JvImageCache.getIcon(iconName, VgsDef.FlatListItem.IconSize));
          }
        });

        // Edit mode changes swap the stored-amount label for the edit label and back.
        split.EditMode.addDataChangeListener(new JvDataChangeAdapter(this)
        {
          @Override
          public void dataChanged(Object source, JvNode field)
          {
            refreshVisibility();
          }
        });

        // Disabled when the card is built, so the detail button does not react.
        aDetail.setEnabled(false);

        refreshVisibility();
      }

      private void initLabel(JLabel lbl, JvFont font, Color color, int halign, int valign)
      {
        font.assignTo(lbl);
        lbl.setBorder(new EmptyBorder(0, 6, 0, 6));
        lbl.setForeground(color);
        lbl.setHorizontalAlignment(halign);
        lbl.setVerticalAlignment(valign);
      }

      private void initLabel(JvShadeLabel lbl, JvFont font, Color color, int halign, int valign)
      {
        font.assignTo(lbl);
        lbl.setBorder(new EmptyBorder(0, 6, 0, 6));
        lbl.setFrontColor(JvColor.fromHex("1c1c1c"));
        lbl.setShadeColor(JvColor.alpha(Color.WHITE, 128));
        lbl.setHorizontalAlignment(halign);
        lbl.setVerticalAlignment(valign);
      }

      private void initButton(JvAppleBtn btn, String iconName)
      {
        // Buttons are one and a half list-item heights wide and one high; the icon size follows
        // the screen height.
        Dimension btn_size = new Dimension((int)(VgsDef.FlatListItem.ItemHeight * 1.5), VgsDef.FlatListItem.ItemHeight);
        btn.setBackground(VgsDef.BoardBtn.BGColor);
        btn.setIcon(JvImageCache.getIcon(iconName, JvGraphics.getScreenHeight() / 27));
        btn.setPreferredSize(btn_size);
        pButtons.add(btn);
      }

      public DOPayment.Split getSplit()
      {
        return split;
      }

      /**
       * A split with no payment method shows only the hint, plus the edit label while typing. The
       * button row shows only for a selected split that has a method, and within it the remove
       * button only for an editable split. Runs at construction, on EditMode changes and on
       * selection changes.
       */
      private void refreshVisibility()
      {
        boolean empty = split.PayMethodId.isNull();
        lblStatusIcon.setVisible(!empty);
        lblPayMethodName.setVisible(!empty);
        lblPaymentDetail.setVisible(!empty);
        lblAmount.setVisible(!empty && !split.EditMode.getBoolean());
        lblAmountDetail.setVisible(!empty);
        lblAmountEdit.setVisible(split.EditMode.getBoolean());
        lblHint.setVisible(empty);
        pButtons.setVisible(!empty && isSelected());
        btnRemove.setVisible(isEditable(split));
      }

      /**
       * A click selects this card's split through the step; the step's selection listener then
       * sets the selected flag on every card.
       */
      private class ThisMouseListener extends JvMouseAdapter
      {
        @Override
        public void mouseEasyClicked(MouseEvent e)
        {
          stepPayment.setSelSplit(getSplit());
        }
      }

      public boolean isSelected()
      {
        return selected;
      }

      private boolean selected = false;

      /**
       * Does nothing when the value is unchanged. A selected card gets the default cursor; an
       * unselected ToBeApproved card gets the hand cursor, any other unselected card the default
       * one.
       */
      public void setSelected(boolean value)
      {
        if (selected != value)
        {
          selected = value;
          refreshVisibility();
          if (selected)
          {
            setCursor(Cursor.getDefaultCursor());
          }
          else if ((split != null) && split.Status.getLkValue() == LkSNPaymentStatus.ToBeApproved)
          {
            setCursor(JvCursor.HandCursor);
          }
          else
          {
            setCursor(Cursor.getDefaultCursor());
          }
          repaint();
        }
      }

      /**
       * The background is chosen by state in order: selected colours first, then grey for a
       * non-editable split, else the light default. The status icon is also set here on each
       * paint: ToBeApproved uses the split's own icon, Approved, Failed and Voided use fixed font
       * icons, and Voided also replaces the detail text with the voided wording built from
       * DescDetail1.
       */
      @Override
      protected void paintComponent(Graphics g)
      {
        Color clrFrom = JvColor.fromHex("f2f2f2");
        Color clrTo = JvColor.fromHex("cecece");

        if (isSelected())
        {
          clrFrom = VgsDef.FlatListItem.SelBGFromColor;
          clrTo = VgsDef.FlatListItem.SelBGToColor;
        }
        else if (!isEditable(split))
        {
          clrFrom = JvColor.fromHex("CECECE");
          clrTo = JvColor.fromHex("9B9B9B");
        }
        JvGraphics.fillVertGradient(g, new Rectangle(getSize()), clrFrom, clrTo);
        g.setColor(JvColor.fromHex("ffffff", 32));
        g.drawLine(0, 0, getWidth() - 1, 0);
        g.setColor(JvColor.fromHex("000000", 32));
        g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);

        if (split != null)
        {
          if (split.Status.getLkValue() == LkSNPaymentStatus.ToBeApproved)
          {
            lblStatusIcon.setIcon(JvImageCache.getIcon(split.IconName.getString(), VgsDef.FlatListItem.IconSize));
          }
          else if (split.Status.getLkValue() == LkSNPaymentStatus.Approved)
          {
            lblStatusIcon.setIcon(JvFA.getIcon("font-awesome-\uf00c", VgsDef.FlatListItem.IconSize, JvColor.fromHex(JvCLDef.Colors.clrGreen)));
          }
          else if (split.Status.getLkValue() == LkSNPaymentStatus.Failed)
          {
            lblStatusIcon.setIcon(JvFA.getIcon("font-awesome-\uf00d", VgsDef.FlatListItem.IconSize, JvColor.fromHex(JvCLDef.Colors.clrRed)));
          }
          else if (split.Status.getLkValue() == LkSNPaymentStatus.Voided)
          {
            lblPaymentDetail.setText(CFG.getLang().Auth.Voided.getText(split.DescDetail1.getString()));
            lblStatusIcon.setIcon(JvFA.getIcon("font-awesome-\uf00d", VgsDef.FlatListItem.IconSize, Color.BLACK));
          }
        }
      }

      /**
       * Removes the split through the step; its card goes once refreshItemPanels finds the split
       * no longer in the cart.
       */
      private class RemoveAction extends JvAction
      {

        public RemoveAction(IvHR owner)
        {
          super(owner);
        }

        @Override
        public void execute(ActionEvent e)
        {
          stepPayment.removeSplit(split);
        }
      }

      private class DetailAction extends JvAction
      {

        public DetailAction(IvHR owner)
        {
          super(owner);
        }

        @Override
        public void execute(ActionEvent e)
        {
        }
      }
    }
  }

  /**
   * Warning-coloured panel with a title and one text line per original payment of the transaction.
   */
  private class PayMethodsRecapPanel extends JvComponent
  {

    private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().Payment.OriginalPayments.getText() + ":");
    private final JvComponent pBody = new JvComponent(this);

    public PayMethodsRecapPanel(IvHR owner)
    {
      super(owner);

      int m = VgsDef.BoardBtn.ButtonMargin * 2;
      setBorder(new EmptyBorder(m, m, m, m));
      setFillColor(VgsDef.Board.WarnBGColor);
      setLayout(new JvBlockLayout());
      add(lblTitle);
      add(pBody);

      VgsDef.Text.TitleFont.assignTo(lblTitle);
      lblTitle.setBorder(new EmptyBorder(0, 0, m, 0));

      pBody.setLayout(new JvBlockLayout());
    }

    /**
     * Rows are rebuilt on the event queue; removeAndFreeAll drops the previous rows first so
     * repeated activations do not stack them.
     */
    public void setPaymentMethods(final List<DOPaymentRecap> paymentMethods)
    {
      JvThreadUtils.eventQueueInvokeLater(new Thread()
      {
        @Override
        public void run()
        {
          pBody.removeAndFreeAll();
          for (DOPaymentRecap paym : paymentMethods)
          {
            pBody.add(new PayMethodItem(pBody, paym));
          }
        }
      });
    }

    /**
     * Text is the description and the amount in the main currency; credit card payments add the
     * card type and masked number in between, as "desc - type: masked number - amount".
     */
    private class PayMethodItem extends JvLabel
    {

      public PayMethodItem(IvHR owner, DOPaymentRecap paymRecap)
      {
        super(owner);
        String text = paymRecap.PaymentDesc.getString() + " - " + CFG.formatMainCurr(paymRecap.PaymentAmount.getMoney());
        if (paymRecap.PaymentType.isLookup(LkSNPaymentType.CreditCard))
        {
          text = paymRecap.PaymentDesc.getString() + " - " + paymRecap.CreditCard.CardType.getString() + ": " + paymRecap.CreditCard.MaskedCardNumber.getString() + " - " + CFG.formatMainCurr(paymRecap.PaymentAmount.getMoney());
        }
        setText(text);
        VgsDef.Text.SubTitleFont.assignTo(this);
      }
    }
  }
}
