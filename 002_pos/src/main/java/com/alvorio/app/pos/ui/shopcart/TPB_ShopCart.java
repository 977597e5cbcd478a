/*
 * Builds the point-of-sale shopping-cart pane from the cart that SaleFlow holds. It rebuilds a
 * nested list of item rows, grouped by performance, and keeps a totals header, recap strips and
 * status footers in step through the cart's data-change listeners and dispatcher events. While the
 * cart has no items, no supervisor account and no open tab, the body shows the notification center
 * instead of the item list, and a title replaces the totals. Each panel registers its listeners in
 * its own constructor and reads SaleFlow.getShopCart() again on every refresh, so every view
 * reflects the same cart. Menu actions open popups, switch the main task pad to other bodies, or
 * run web-service calls on background threads.
 */
package com.alvorio.app.pos.ui.shopcart;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.flow.step.StepSelection;
import com.alvorio.app.pos.flow.step.ui.TPB_StepSurvey;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.forms.FrmNoteEdit;
import com.alvorio.app.pos.forms.IFrmNoteEditListener;
import com.alvorio.app.pos.library.AccountEditBean;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.app.pos.library.BLPosRight;
import com.alvorio.app.pos.ui.ErrorMessagePanel;
import com.alvorio.app.pos.ui.ISearchListener;
import com.alvorio.app.pos.ui.NotificationCenterPanel;
import com.alvorio.app.pos.ui.ShopCartQuantityPopupPanel;
import com.alvorio.app.pos.ui.TPB_ActionList;
import com.alvorio.app.pos.ui.TPB_Email;
import com.alvorio.app.pos.ui.TPB_PortfolioSettlementReceipt;
import com.alvorio.app.pos.ui.TPB_ResInfo;
import com.alvorio.app.pos.ui.TPB_ResSplit;
import com.alvorio.app.pos.ui.TPB_SaleMediaReissue;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtITL;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.JvActionNode;
import com.alvorio.cl.document.JvDBFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_User.DOUser;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.AmountChangeAdapter;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.MembershipPointChangeAdapter;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginContainer;
import com.alvorio.plugin.PluginManager;
import com.alvorio.service.dataobject.DOCmd_Sale.DOAnswer.DOFindAnswer;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMembershipRef;
import com.alvorio.ticket.dataobject.DOMessage;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOPortfolioRef;
import com.alvorio.ticket.dataobject.DOSaleChannel;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOShopCart.DONewMedia;
import com.alvorio.ticket.dataobject.DOShopCart.DOReservation;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.dataobject.DOSurvey;
import com.alvorio.ticket.library.SaleUtils;
import com.alvorio.ticket.library.ShopCartController;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ticket.lookup.LkSNRightProductRefundUsed;
import com.alvorio.ticket.lookup.LkSNSaleFlowType;
import com.alvorio.ticket.lookup.LkSNSaleStatus;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNSurveySaleType;
import com.alvorio.ticket.lookup.LkSNSurveyType;
import com.alvorio.ticket.lookup.LkSNTransactionReason;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.ui.BaseHeaderPanel;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgAdapter;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListDivider;
import com.alvorio.ui.TaskPadToolContainer;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvButtonStyle;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvDBLabel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvLabelColorMap;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvSlidablePanel.AnimationEffect;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.NvSubIcon;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.JTextComponent;

/**
 * Extends TaskPadBody: header widgets go in through addTool and the pane itself into
 * getContentPane(). The panels are inner classes so they can reach the shared actions and panels
 * declared below.
 */
@SuppressWarnings({"deprecation", "serial"})
public class TPB_ShopCart extends TaskPadBody {
  // Toggles whether pNotificationCenter also lists read notifications, and marks its own selected
  // state with a sub-icon.
  public final ToggleReadNotificationsAction aToggleReadNotifications = new ToggleReadNotificationsAction(this);

  //---private
  private final StepSelection stepSelection = SaleFlow.getStepSelection();
  // Starts hidden; refreshShopCartVisibility shows it exactly when it hides pTitle, so the header
  // shows either the cart totals or the notification title.
  private final TotalPanel pTotal = new TotalPanel(this);
  private final HeaderTitle pTitle = new HeaderTitle(this, CFG.getLang().Common.NotificationCenter.getText());
  // The root list follows the cart's top-level Items. Passing true also adds the
  // supervisor/fiscal-date panel at its top, which nested lists do not get.
  private final ItemListPanel pItemList = new ItemListPanel(this, SaleFlow.getShopCart().Items, true);
  private final NotificationCenterPanel pNotificationCenter = new NotificationCenterPanel(this);
  // Starts with the notification center as content; refreshShopCartVisibility swaps in pItemList
  // once the cart has content.
  private final JvTouchScrollPane pBody = new JvTouchScrollPane(this, pNotificationCenter);

  //actions
  private final MenuAction aMenu = new MenuAction(this);
  // Each action is created once and reused by the popups that MenuAction and ResRecapAction build
  // on every click. Most register their own listeners on the shared cart in their constructors.
  private final ResInfoAction aResInfo = new ResInfoAction(this);
  private final ResRecapAction aResRecap = new ResRecapAction(this);
  private final ResNotesAction aResNotes = new ResNotesAction(this);
  private final ResSurveyAction aResSurvey = new ResSurveyAction(this);
  private final ResActionsAction aResActions = new ResActionsAction(this);
  private final ResAutoPurgeAction aResAutoPurge = new ResAutoPurgeAction(this);
  private final ResSplitAction aResSplit = new ResSplitAction(Application.hr);
  private final AccRecapAction aAccRecap = new AccRecapAction(this);
  private final MembershipAccRecapAction aMembershipAccRecap = new MembershipAccRecapAction(this);
  private final ResDeleteAction aResDelete = new ResDeleteAction(this);
  private final OrderLookupAction aOrderLookup = new OrderLookupAction(this);
  private final ResMediaReissueAction aResMediaReissue = new ResMediaReissueAction(this);

  //footer
  private final JvComponent pFooter = new JvComponent(this);
  // pResRecap and pMembershipRecap become header tools, pOpentabRecap is placed inside
  // OpentabStatusPanel, and only the two status panels go into the footer.
  private final ResRecapPanel pResRecap = new ResRecapPanel(this);
  private final OpentabRecapPanel pOpentabRecap = new OpentabRecapPanel(this);
  private final MembershipRecapPanel pMembershipRecap = new MembershipRecapPanel(this);
  private final TransactionTypePanel pTransactionType = new TransactionTypePanel(this);
  private final ResStatusPanel pResStatus = new ResStatusPanel(this);
  // Must stay declared after pOpentabRecap. OpentabStatusPanel's constructor adds that field, and
  // field initializers run in source order, so with the order swapped it would see null.
  private final OpentabStatusPanel pOpentabStatus = new OpentabStatusPanel(this);

  public TPB_ShopCart(IvHR owner) {
    super(owner);

    //---layout
    getContentPane().setLayout(new BorderLayout());
    // The transaction-type banner goes on top and stays hidden for normal sales; the scrollable
    // body fills the centre.
    getContentPane().add(pTransactionType, BorderLayout.NORTH);
    getContentPane().add(pBody, BorderLayout.CENTER);

    //---layout footer
    pFooter.setLayout(new JvBlockLayout());
    getContentPane().add(pFooter, BorderLayout.SOUTH);
    pFooter.add(pResStatus);
    pFooter.add(pOpentabStatus);

    //---colors
    setFillColor(Color.WHITE);

    //---diverse
    pBody.addMouseListener(new BodyMouseAdapter());

    // Only the totals are hidden here. Which of totals and title shows is decided at the end of
    // the constructor by refreshShopCartVisibility.
    pTotal.setVisible(false);
    addTool(pTotal, 3, 4, 1);

    addTool(pTitle, 2, 2, 1);
    addTool(new JvAppleBtn(this, aMenu), 1, 2, 3);
    addTool(pResRecap, 2, 2, 3);
    addTool(new JvAppleBtn(this, aResInfo), 1, 4, 3);

    addTool(pMembershipRecap, 2, 2, 3);

    // Sale, open-tab, account and membership changes all re-run refreshResTools. The membership
    // product id also feeds its own adapter, which only updates the membership-account action.
    SaleFlow.getShopCart().Reservation.SaleId.addDataChangeListener(resChangeAdapter);
    SaleFlow.getShopCart().Opentab.OpentabId.addDataChangeListener(resChangeAdapter);
    SaleFlow.getShopCart().AccountId.addDataChangeListener(resChangeAdapter);
    SaleFlow.getShopCart().MembershipTicket.ProductId.addDataChangeListener(membAkChangeAdapter);
    SaleFlow.getShopCart().MembershipTicket.addDataChangeListener(resChangeAdapter);
    SaleFlow.getShopCart().VoucherIssue.AccountId.addDataChangeListener(voucherIssueChangeAdapter);
    // Run once by hand so tool visibility matches the current cart before any change event
    // arrives.
    resChangeAdapter.dataChanged(null, null);

    // A toolkit-wide hook: Up and Down move the cart selection whichever component has the focus,
    // not only when this pane has it.
    Toolkit.getDefaultToolkit().addAWTEventListener(appEventListener, AWTEvent.KEY_EVENT_MASK);
    // Both events re-check the loading indicator and which recap, void and reissue actions are
    // enabled.
    JvEventDispatcher.addListener("EVENT_ShopCartLoading", shopCartLoadingAdapter);
    JvEventDispatcher.addListener("EVENT_StepChanged", shopCartLoadingAdapter);
    getShopCart().addDataChangeListener(shopCartChangeAdapter);

    // The training-mode watermark is drawn in paintComponent, so a mode switch only needs a
    // repaint.
    JvEventDispatcher.addListener("EVENT_TrainingModeChanged", new JvEventAdapter(this) {
      @Override
      public void event(Object sender, String eventCode) {
        repaint();
      }
    });

    // Messages and plugin status can change the choice between notification center and item list,
    // even while the cart itself stays the same.
    JvEventDispatcher.addListener("EVENT_MessagesChanged", refreshShopCartVisibilityAdapter);
    JvEventDispatcher.addListener("EVENT_PluginChanged", refreshShopCartVisibilityAdapter);
    refreshShopCartVisibility();
  }

  // Ignored while the main form shows its dark layer, and for any event other than a key press.
  // Nothing happens when the cart's top-level list is empty.
  private final transient AWTEventListener appEventListener = new AWTEventListener() {
    @Override
    public void eventDispatched(AWTEvent event) {
      if (!FrmMain.getInstance().isDarkLayerVisible())
        if (event.getID() == KeyEvent.KEY_PRESSED)
          if (event instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent)event;
            if (!getShopCart().Items.isEmpty()) {
              DOShopCartItem selItem = SaleFlow.getStepSelection().getSelItem();
              // list is the FtList that holds the selected item. It stays null without a
              // selection, but it is only read in the branches where a selection exists.
              FtList<DOShopCartItem> list = null;
              if (selItem != null)
                list = (FtList<DOShopCartItem>)selItem.getParentNode();
              // Up selects the previous sibling; from the first sibling it climbs to the parent
              // item. With A{a1,a2} selected at a1, Up selects A. With nothing selected, Up
              // selects the first top-level item.
              if (ke.getKeyCode() == KeyEvent.VK_UP) {
                //---up
                if (selItem == null)
                  SaleFlow.getStepSelection().setSelItem(getShopCart().Items.getItem(0));
                else {
                  int idx = list.getItems().indexOf(selItem);
                  if (idx > 0)
                    SaleFlow.getStepSelection().setSelItem(list.getItem(idx - 1));
                  else {
                    // When no parent item is found, the selection stays where it is.
                    DOShopCartItem parentItem = SnappUtils.findParentItem(selItem);
                    if (parentItem != null)
                      SaleFlow.getStepSelection().setSelItem(parentItem);
                  }
                }
              } else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
                //---down
                if (selItem == null)
                  SaleFlow.getStepSelection().setSelItem(getShopCart().Items.getItem(getShopCart().Items.getSize() - 1));
                else {
                  int idx = list.getItems().indexOf(selItem);
                  // Down selects the next sibling; from the last sibling it selects the parent's
                  // next sibling. With A{a1,a2},B selected at a2, Down selects B. It never steps
                  // into a child list, and with nothing selected it jumps to the last top-level
                  // item.
                  if (idx < list.getSize() - 1) {
                    SaleFlow.getStepSelection().setSelItem(list.getItem(idx + 1));
                  } else {
                    DOShopCartItem parentItem = SnappUtils.findParentItem(selItem);
                    if (parentItem != null) {
                      // list now becomes the parent's own list, so idx is looked up among the
                      // parent's siblings rather than the child's.
                      list = (FtList<DOShopCartItem>)parentItem.getParentNode();
                      idx = list.getItems().indexOf(parentItem);
                      if (idx < list.getSize() - 1)
                        SaleFlow.getStepSelection().setSelItem(list.getItem(idx + 1));
                    }
                  }
                }
              }
            }
          }
    }//eventDispatched
  };//appEventListener

  // res means the cart has an account; membership is only considered when there is none. The info
  // action needs a sale id to be enabled, and it and the recap panel show for either an account or
  // a sale. Example: a loaded sale with no account gives res=false, so info is enabled and visible
  // and the recap shows.
  private void refreshResTools() {
    boolean res = !getShopCart().AccountId.isNull();
    boolean membership = !res && !getShopCart().MembershipTicket.TicketId.isNull();
    aResInfo.setEnabled(!getShopCart().Reservation.SaleId.isNull());
    aResInfo.setVisible(res || aResInfo.isEnabled());
    pResRecap.setVisible(res || aResInfo.isEnabled());
    // At most one footer shows: the open-tab status needs isReservation() to be false.
    pResStatus.setVisible(SaleFlow.isReservation());
    pOpentabStatus.setVisible(!SaleFlow.isReservation() && SaleFlow.isOpentab());
    pMembershipRecap.setVisible(membership);
    refreshTools();
  }

  // Reads SaleFlow's cart on every call rather than keeping a reference, so the static helpers and
  // nested classes always use the cart SaleFlow holds now.
  private static DOShopCart getShopCart() {
    return SaleFlow.getShopCart();
  }

  //---mouse adapters
  private class BodyMouseAdapter extends JvMouseAdapter {
    @Override
    public void mouseEasyClicked(MouseEvent e) {
      SaleFlow.getStepSelection().setSelItem(null);
    }
  }

  //---data change listeners
  private final transient IvDataChangeListener resChangeAdapter = new JvDataChangeAdapter(this) {
    @Override
    public void dataChanged(Object source, JvNode field) {
      refreshResTools();
    }
  };

  // Registered on the voucher-issue account id and behaves like resChangeAdapter.
  private final transient IvDataChangeListener voucherIssueChangeAdapter = new JvDataChangeAdapter(this) {
    @Override
    public void dataChanged(Object source, JvNode field) {
      refreshResTools();
    }
  };

  private final transient MembAkChangeAdapter membAkChangeAdapter = new MembAkChangeAdapter(this);

  // Shows the membership-account action only when the cart has a membership ticket and no account,
  // then lays the tools out again.
  private class MembAkChangeAdapter extends JvHRObject implements IvDataChangeListener {
    public MembAkChangeAdapter(IvHR owner) {
      super(owner);
    }

    @Override
    public void dataChanged(Object source, JvNode field) {
      boolean inres = !SaleFlow.getShopCart().AccountId.isNull();
      aMembershipAccRecap.setVisible(!inres && !SaleFlow.getShopCart().MembershipTicket.TicketId.isNull());
      refreshTools();
    }
  }

  //---event adapters
  private final transient JvEventAdapter shopCartLoadingAdapter = new JvEventAdapter(this) {
    @Override
    public void event(Object sender, String eventCode) {
      setLoading(stepSelection.isLoading());
      boolean selection = SaleFlow.getActiveStep() == SaleFlow.getStepSelection();
      aResRecap.setEnabled(selection);
      aAccRecap.setEnabled(selection);
      aMembershipAccRecap.setEnabled(selection);
      // Delete and reissue recompute their own enabled state from the sale status and the user's
      // rights.
      aResDelete.refreshEnabled();
      aResMediaReissue.refreshEnabled();
    }
  };

  private final transient JvEventAdapter refreshShopCartVisibilityAdapter = new JvEventAdapter(this) {
    @Override
    public void event(Object sender, String eventCode) {
      refreshShopCartVisibility();
    }
  };

  // Posted to the event queue, so the listeners that call it may run off the Swing thread, and
  // several calls in a row each run later in order.
  private void refreshShopCartVisibility() {
    JvThreadUtils.eventQueueInvokeLater(new Runnable() {
      @Override
      public void run() {
        //---show as notification center?
        boolean intrn = !SaleFlow.getStepSelection().isShopCartEmpty() || !getShopCart().SupUserAccountId.isNull() || SaleFlow.isOpentab();
        // notify only matters when intrn is false. It narrows the title to 2 columns so a
        // notification tool can sit beside it.
        boolean notify = false;
        if (!intrn) {
          // Any pending message is enough to set notify. Without messages, it depends on the
          // plugin loop below.
          ArrayList<DOMessage> messages = BL.messageSyncThread.getMessages();
          if (messages == null || messages.isEmpty()) {
            boolean plgAvailable = false;
            // notify becomes true when any plugin is in a state other than Active or Disabled. All
            // plugin containers are scanned, because the group filter passed is null.
            for (PluginContainer plg : PluginManager.getPluginContainersByGroup(null)) {
              if (plg.getStatus() != PluginBase.PlgStatus.Active && plg.getStatus() != PluginBase.PlgStatus.Disabled) {
                plgAvailable = true;
                break;
              }
            }
            notify = plgAvailable;
          } else {
            //---there are messages
            notify = true;
          }
        }
        //---diverse
        pTotal.setVisible(intrn);
        pTitle.setVisible(!intrn);
        // The title's tool container is found by identity and its width set: 2 columns with
        // notify, otherwise 3.
        for (TaskPadToolContainer cont : getTools())
          if (cont.getComponent() == pTitle) {
            cont.setDesiredCols(notify ? 2 : 3);
          }
        refreshTools();
        // == binds tighter than ^, so this reads (showing notifications) XOR (!intrn) and is true
        // only when the content is wrong. Example: notifications shown and intrn=true gives
        // true^false, so pItemList is swapped in; notifications shown and intrn=false gives
        // true^true, so nothing changes.
        if (pBody.getContent() == pNotificationCenter ^ !intrn) {
          if (intrn)
            pBody.setContent(pItemList);
          else
            pBody.setContent(pNotificationCenter);
          pBody.forceRepaint();
        }
      }
    });
  }

  // Any change anywhere in the cart tree re-runs the visibility check, which is why it is deferred
  // to the event queue.
  private final transient JvDataChangeAdapter shopCartChangeAdapter = new JvDataChangeAdapter(this) {
    @Override
    public void dataChanged(Object source, JvNode field) {
      refreshShopCartVisibility();
    }
  };

  // Draws a large grey watermark over the background. Swing paints children after paintComponent,
  // so item rows and tools cover it.
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    // Training mode wins when both are on; with neither, text stays null and nothing extra is
    // drawn.
    String text = null;
    if (BL.getActionMan().aTrainingMode.isSelected())
      text = "TRAINING\nMODE";
    else if (CFG.Config.TestSystem.getBoolean())
      text = "TEST\nMODE";
    if (text != null) {
      g.setFont(VgsDef.Text.TitleFont.getFont().deriveFont(80F));
      g.setColor(JvColor.fromHex("dedede"));
      JvGraphics.textRect(g, text, getInnerRect());
    }
  }

  // One-line group title "event - location - date/time" for items of a single performance; the
  // layout below shrinks the location first and then the event to fit.
  private static class PerformanceGroupDivider extends TaskPadListDivider {
    //---private
    private final JvLabel lblEventName = createLabel(this);
    private final JvLabel lblEventSep = createLabel(this);
    private final JvLabel lblLocationName = createLabel(this);
    private final JvLabel lblLocationSep = createLabel(this);
    private final JvLabel lblDateTime = createLabel(this);

    public PerformanceGroupDivider(IvHR owner, DOPerformanceRef perf) {
      super(owner);

      //---layout
      setLayout(thisLayoutManager);
      add(lblEventName);
      add(lblEventSep);
      add(lblLocationName);
      add(lblLocationSep);
      add(lblDateTime);

      //---diverse
      lblEventName.setText(perf.EventName.getEmptyString());
      lblEventSep.setText(" - ");
      lblLocationName.setText(perf.LocationName.getEmptyString());
      lblLocationSep.setText(" - ");
      // Formatted with the configured short date-time format; this label is never shrunk.
      lblDateTime.setText(CFG.format(perf.DateTimeFrom.getDate2(), VgsDef.ShortDateTimeFormat));
    }

    /**
     * Called from the field initializers, after the super constructor has run, so the font
     * inherited from TaskPadListDivider is already set when it is assigned to each label.
     */
    private JvLabel createLabel(IvHR owner) {
      JvLabel lbl = new JvLabel(owner);
      font.assignTo(lbl);
      return lbl;
    }

    /**
     * Preferred width is 0, so the parent decides the width; the height is the date label's height
     * plus the insets.
     */
    private final transient JvAbstractLayout thisLayoutManager = new JvAbstractLayout() {
      @Override
      public Dimension preferredLayoutSize(Container parent) {
        Insets ins = getInsets();
        return new Dimension(0, lblDateTime.getPreferredSize().height + ins.top + ins.bottom);
      }

      private void positionLabel(JvLabel lbl, int left, int top, int width) {
        Dimension ps = lbl.getPreferredSize();
        lbl.setBounds(left, top, width, ps.height);
      }

      // Widths start at the preferred sizes. When the total is too wide by d, the location loses d
      // unless that leaves less than minw, in which case it and its separator drop to 0; the event
      // is then treated the same way.
      @Override
      protected void doResize(Container parent) {
        Insets ins = getInsets();
        int totw = getWidth() - ins.left - ins.right;
        int minw = VgsDef.BoardBtn.ButtonMargin * 4;

        int ew, esw, lw, lsw, tw;
        ew = lblEventName.getPreferredSize().width;
        esw = lblEventSep.getPreferredSize().width;
        lw = lblLocationName.getPreferredSize().width;
        lsw = lblLocationSep.getPreferredSize().width;
        tw = lblDateTime.getPreferredSize().width;

        // Example with minw 20 and totw 300: preferred widths 120+20+100+20+110=370, so d=70 and
        // location becomes 30, giving exactly 300. With location at 60, 60-70<20 drops it, leaving
        // 250.
        if (ew + esw + lw + lsw + tw > totw) {
          int d = ew + esw + lw + lsw + tw - totw;
          //---drop location
          if (lw - d < minw) {
            lw = 0;
            lsw = 0;
          } else {
            lw -= d;
          }
          //---drop event
          if (ew + esw + lw + lsw + tw > totw) {
            d = ew + esw + lw + lsw + tw - totw;
            if (ew - d < minw) {
              ew = 0;
              esw = 0;
            } else {
              ew -= d;
            }
          }
        }//widths calc

        //---position components
        int l = ins.left;
        int t = ins.top;
        positionLabel(lblEventName, l, t, ew);
        l += ew;
        positionLabel(lblEventSep, l, t, esw);
        l += esw;
        positionLabel(lblLocationName, l, t, lw);
        l += lw;
        positionLabel(lblLocationSep, l, t, lsw);
        l += lsw;
        positionLabel(lblDateTime, l, t, tw);
      }//doResize
    };
  }//PerformanceGroupDivider

  // Groups the item rows that share an item type and, for tickets and matrix cells, the same
  // performances and resource hold. The title is the first child and the rows follow it.
  private static class PerformancePanel extends JvComponent {
    //---public
    private final LookupItem itemType;
    private final String[] performanceIDs;
    private final String resourceHoldId;

    //---private
    private final TaskPadListDivider pTitle;

    public PerformancePanel(IvHR owner, LookupItem itemType, DOShopCartItem item) {
      super(owner);

      this.itemType = itemType;
      // Performance ids and hold id are captured once, so the grouping key stays fixed even if the
      // first item changes later.
      this.performanceIDs = ShopCartController.getPerformanceIDs(item);
      this.resourceHoldId = item.ResourceHoldId.getString();

      // Promo rules, portfolios, held resources, or any count of performances other than one get a
      // generic grouping title; only a single plain performance gets the event/location/date
      // divider.
      if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.PromoRule, LkSNShopCartItemType.Portfolio)
          || !item.ResourceHoldId.isNull() || item.PerformanceList.getItems().size() != 1)
        pTitle = new TaskPadListDivider(this, StepSelection.getItemGroupingDesc(item));
      else
        pTitle = new PerformanceGroupDivider(this, (DOPerformanceRef)item.PerformanceList.getItem(0));

      //---layout
      setLayout(new JvBlockLayout());
      add(pTitle);
    }

    /**
     * Scans the children and keeps only ItemPanels, which skips the title divider.
     */
    public List<ItemPanel> getItemPanels() {
      List<ItemPanel> result = new ArrayList<>();
      for (Component comp : getComponents())
        if (comp instanceof ItemPanel)
          result.add((ItemPanel)comp);
      return result;
    }

    public void addItemPanel(ItemPanel pItem) {
      add(pItem);
      revalidate();
      repaint();
    }

    /**
     * Hidden before removal so the row stops painting at once, before the revalidate runs.
     */
    public void removeItemPanel(ItemPanel pItem) {
      pItem.setVisible(false);
      remove(pItem);
      revalidate();
      repaint();
    }

    public ItemPanel findItemPanel(DOShopCartItem sci) {
      for (ItemPanel pItem : getItemPanels())
        if (pItem.getItem() == sci)
          return pItem;
      return null;
    }

    /**
     * Same count of performance ids, equal ids after sorting compared with JvString.isSameText,
     * and the same resource hold string. Example: stored {P2,P1} and item {P1,P2} both sort to
     * {P1,P2} and match, provided the hold ids are also equal.
     */
    public boolean isSamePerf(DOShopCartItem item) {
      String[] perfIDs = ShopCartController.getPerformanceIDs(item);
      if (JvArray.size(performanceIDs) != JvArray.size(perfIDs))
        return false;
      else {
        // Sorts both arrays in place, including the panel's own field; that field is only ever
        // used for this comparison.
        Arrays.sort(performanceIDs);
        Arrays.sort(perfIDs);
        for (int i = 0; i < JvArray.size(perfIDs); i++)
          if (!JvString.isSameText(perfIDs[i], performanceIDs[i]))
            return false;
      }

      if (!item.ResourceHoldId.isSameString(resourceHoldId))
        return false;

      return true;
    }
  }

  // Red-style notice at the top of the root list showing the supervisor and, when set, the
  // correction fiscal date. It refreshes on rights and fiscal-date events.
  private static class SupFiscalDatePanel extends ErrorMessagePanel {
    public SupFiscalDatePanel(IvHR owner) {
      super(owner);

      JvEventDispatcher.addListener("EVENT_RightsChanged", changeAdapter);
      JvEventDispatcher.addListener("EVENT_SupFiscalDateChanged", changeAdapter);
      changeAdapter.event(null, null);
    }

    /**
     * Hidden without a supervisor user. Otherwise it shows "Supervisor: name" and, when the cart's
     * SupFiscalDate is set, a second line with the transaction-correction date.
     */
    private final transient JvEventAdapter changeAdapter = new JvEventAdapter(this) {
      @Override
      public void event(Object sender, String eventCode) {
        DOUser supUser = CFG.getSupUser();
        if (supUser == null) {
          setVisible(false);
        } else {
          String s = CFG.getLang().Common.Supervisor.getText() + ": " + supUser.AccountName.getString();
          if (!getShopCart().SupFiscalDate.isNull())
            s += "\n" + CFG.getLang().Sale.TransactionCorrection.getText() + ": " + getShopCart().SupFiscalDate.getDate2().format(VgsDef.ShortDateFormat);
          setText(s);
          setVisible(true);
        }
      }
    };
  }

  //---list panel
  private class ItemListPanel extends JvComponent {
    //---private
    private final FtList<DOShopCartItem> itemList;
    private SupFiscalDatePanel pSupFiscalDate = null;

    /**
     * Mirrors one FtList of cart items as PerformancePanels holding ItemPanels. Nested ItemPanels
     * create their own non-root ItemListPanel for item.Items, so the tree of panels follows the
     * tree of items.
     */
    public ItemListPanel(IvHR owner, FtList<DOShopCartItem> itemList, boolean root) {
      super(owner);

      this.itemList = itemList;

      //---layout
      setLayout(new JvBlockLayout());

      if (root) {
        pSupFiscalDate = new SupFiscalDatePanel(this);
        add(pSupFiscalDate);
      }

      // Built once here and rebuilt on each EVENT_ItemChanged; there is no per-field listener on
      // the list itself.
      refreshItemPanels();
      JvEventDispatcher.addListener("EVENT_ItemChanged", new JvEventAdapter(this) {
        @Override
        public void event(Object sender, String eventCode) {
          refreshItemPanels();
        }
      });
    }

    /**
     * Reconciles panels with the list on the Swing thread in three passes: remove stale rows, add
     * missing rows, then free empty groups. Existing ItemPanels are reused, so selection and
     * button state survive a refresh.
     */
    private void refreshItemPanels() {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // A row is stale when its item is no longer in the list (checked by identity) or no
          // longer matches its group's performances. A moved item is then re-added to its matching
          // group in the next pass of the same run.
          for (PerformancePanel pPerf : getPerformancePanels()) {
            //---Remove obsolete ItemPanels
            for (ItemPanel pItem : pPerf.getItemPanels())
              if (!isItemInList(pItem.item) || !pPerf.isSamePerf(pItem.item)) {
                pPerf.removeItemPanel(pItem);
                pItem.free();
              }
          }//for

          //---Add New ItemPanels
          itemList.lockDoc();
          try {
            for (DOShopCartItem item : itemList.getItems()) {
              ItemPanel pItem = findItemPanel(item);
              if (pItem == null) {
                // A new group panel is created only when no existing group accepts the item, and
                // it is appended after the existing children.
                PerformancePanel pPerf = findPerformancePanel(item);
                if (pPerf == null) {
                  pPerf = new PerformancePanel(ItemListPanel.this, item.ShopCartItemType.getLkValue(), item);
                  add(pPerf);
                }
                pItem = new ItemPanel(ItemListPanel.this, item);
                pPerf.addItemPanel(pItem);
              }
            }//for item
          } finally {
            itemList.unlockDoc();
          }

          //---Remove PerformancePanels without ItemPanels
          for (PerformancePanel pPerf : getPerformancePanels())
            if (pPerf.getItemPanels().size() <= 0)
              pPerf.free();

          //---visibility
          setVisible(getComponentCount() > 0);
          if (getComponentCount() == 0)
            pBody.setOffsetY(0);

          //---repaint
          forceRepaint();
        }//run
      });
    }

    //---private methods
    private ItemPanel findItemPanel(DOShopCartItem item) {
      // Looks the row up only inside the group this item would join. An item whose row sits in a
      // different group is not found, so a new row is made.
      PerformancePanel pPerf = findPerformancePanel(item);
      if (pPerf == null)
        return null;
      else
        return pPerf.findItemPanel(item);
    }

    /**
     * Compares by identity, not equality, so a replaced but equal item object counts as gone.
     */
    private boolean isItemInList(DOShopCartItem item) {
      for (DOShopCartItem i : itemList.getItems())
        if (i == item)
          return true;
      return false;
    }

    private ArrayList<PerformancePanel> getPerformancePanels() {
      ArrayList<PerformancePanel> result = new ArrayList<>();
      for (Component comp : getComponents())
        if (comp instanceof PerformancePanel)
          result.add((PerformancePanel)comp);
      return result;
    }

    /**
     * Type must match the group's type. Matrix cells and tickets also need the same performances
     * and hold; portfolios, vouchers, promo rules, media and credit settlements group by type
     * alone; any other type gets null and therefore a new group.
     */
    private PerformancePanel findPerformancePanel(DOShopCartItem sci) {
      for (PerformancePanel pPerf : getPerformancePanels())
        if (sci.ShopCartItemType.isLookup(pPerf.itemType))
          if (sci.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell, LkSNShopCartItemType.Ticket) && pPerf.isSamePerf(sci))
            return pPerf;
          else if (sci.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio, LkSNShopCartItemType.Voucher, LkSNShopCartItemType.PromoRule, LkSNShopCartItemType.Media, LkSNShopCartItemType.CreditSettlement))
            return pPerf;
      return null;
    }
  }//ItemListPanel

  // One cart item: a data row followed by an indented list of its child items, which can nest
  // further.
  private class ItemPanel extends JvComponent {
    //---private
    private final StepSelection stepSelection = SaleFlow.getStepSelection();

    //---public
    private final DOShopCartItem item;
    private final DataPanel pData;
    private final ItemListPanel pSubItems;

    public ItemPanel(IvHR owner, DOShopCartItem item) {
      super(owner);

      this.item = item;
      pData = new DataPanel(this, item);
      pSubItems = new ItemListPanel(this, item.Items, false);

      setBorder(VgsDef.FlatListItem.Border);

      setLayout(new JvBlockLayout());
      add(pData);
      add(pSubItems);

      // The children list gets a left margin of 6 margins plus a thin left and bottom rule,
      // marking the nesting level.
      int m = VgsDef.BoardBtn.ButtonMargin;
      Border brdMargin = new EmptyBorder(m, m * 6, m, 0);
      Border brdLine = new MatteBorder(0, 1, 1, 0, JvColor.fromHex("717d85"));
      pSubItems.setBorder(new CompoundBorder(brdMargin, brdLine));
    }

    public DOShopCartItem getItem() {
      return item;
    }

    //---data panel
    private class DataPanel extends JvComponent {
      //---private
      private final LabelsPanel pLabels;
      private final ButtonsPanel pButtons;
      /**
       * Saves the labels' colours before painting them white on selection, and restores them on
       * deselection.
       */
      private final transient JvLabelColorMap colorMap;//labels hilite

      //---public
      private boolean selected = false;

      /**
       * Labels on top and a row of buttons below; the buttons are only visible while this row is
       * selected.
       */
      public DataPanel(IvHR owner, DOShopCartItem item) {
        super(owner);

        pLabels = new LabelsPanel(this, item);
        pButtons = new ButtonsPanel(this, item);
        colorMap = new JvLabelColorMap(this, pLabels);

        //---layout
        setLayout(new JvBlockLayout());
        add(pLabels);
        add(pButtons);

        //---listeners
        addMouseListener(new ThisMouseAdapter());

        //---diverse
        selected = item != stepSelection.getSelItem();
        setSelected(!selected);
        // Every row listens to EVENT_SelChanged and compares its own item with the selection by
        // identity.
        JvEventDispatcher.addListener("EVENT_SelChanged", new SelChangeAdapter(this));
      }

      //---mouse adapters
      private class ThisMouseAdapter extends JvMouseAdapter {
        @Override
        public void mouseEasyClicked(MouseEvent e) {
          stepSelection.setSelItem(getItem());
        }
      }

      //---event adapters
      private class SelChangeAdapter extends JvHRObject implements JvEventDispatcher.Listener {
        public SelChangeAdapter(IvHR owner) {
          super(owner);
        }

        @Override
        public void event(Object sender, String eventCode) {
          setSelected(item == stepSelection.getSelItem());
        }
      }//SelChangeAdapter

      //---public
      public void setSelected(boolean selected) {
        // Does nothing when the state is unchanged, which keeps recordColorMap from being called
        // twice; a second call would record the already white colours.
        if (this.selected != selected) {
          this.selected = selected;

          if (selected)
            colorMap.recordColorMap(Color.WHITE);
          else
            colorMap.restoreColorMap();
          pButtons.setVisible(selected);
          revalidate();
          repaint();
        }//if diff
      }

      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The selection gradient is painted over the background behind the labels.
        if (selected)
          JvGraphics.fillVertGradient(g, getInnerRect(), VgsDef.FlatListItem.SelBGFromColor, VgsDef.FlatListItem.SelBGToColor);
      }

      //---labels panel
      private class LabelsPanel extends JvComponent {
        //---private
        private final JLabel lblIcon = new JLabel();
        private final JvDBLabel lblProductName = new JvDBLabel(this);
        private final JvDBLabel lblProductCode = new JvDBLabel(this);
        private final JvLabel lblUnitPrice = new JvLabel(this);
        private final JvDBLabel lblQuantity = new JvDBLabel(this);
        private final JvLabel lblTotalPrice = new JvLabel(this);
        private final JvComponent pQtyButton = new JvComponent(this);

        /**
         * Fixed-height row on a 20×2 grid: icon, name over code on the left, and quantity, total
         * and unit price on the right. Labels are bound to item fields so they update themselves.
         */
        public LabelsPanel(IvHR owner, final DOShopCartItem item) {
          super(owner);

          JvFont fntTitle = new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.3F);
          JvFont fntSubTitle = new JvFont(VgsDef.Text.FontName, Font.PLAIN, 1.15F);

          //---diverse
          lblIcon.setIcon(getIcon());
          // Icon name and sub-icon changes both rebuild the icon through getIcon.
          item.IconName.addDataChangeListener(iconNameChangeAdapter);
          item.SubIcon.addDataChangeListener(iconNameChangeAdapter);
          initLabel(lblUnitPrice, fntSubTitle, VgsDef.Text.SubTitleColor, SwingConstants.RIGHT, SwingConstants.TOP);
          initLabel(lblQuantity, item.Quantity, fntTitle, VgsDef.Text.TitleColor, SwingConstants.RIGHT, SwingConstants.BOTTOM);
          initLabel(lblTotalPrice, fntTitle, VgsDef.Text.TitleColor, SwingConstants.RIGHT, SwingConstants.BOTTOM);
          // Items paid with membership points show the point name as title and the product name as
          // subtitle; other items show product name over product code.
          if (item.PromoMembershipPoints.MembershipPointId.isNull()) {
            initLabel(lblProductName, item.ProductName, fntTitle, VgsDef.Text.TitleColor, SwingConstants.LEFT, SwingConstants.TOP);
            initLabel(lblProductCode, item.ProductCode, fntSubTitle, VgsDef.Text.SubTitleColor, SwingConstants.LEFT, SwingConstants.BOTTOM);
          } else {
            initLabel(lblProductName, item.PromoMembershipPoints.MembershipPointName, fntTitle, VgsDef.Text.TitleColor, SwingConstants.LEFT, SwingConstants.TOP);
            initLabel(lblProductCode, item.ProductName, fntSubTitle, VgsDef.Text.SubTitleColor, SwingConstants.LEFT, SwingConstants.BOTTOM);
          }

          // The rights flag picks net or gross amounts for both unit and total price.
          boolean netPrices = CFG.getRights().ShowNetPrices.getBoolean();

          if (item.PromoMembershipPoints.MembershipPointId.isNull()) {
            AmountChangeAdapter.bind(netPrices ? item.UnitNetFull : item.UnitGrossFull, lblUnitPrice);
          } else {
            // Point items show the points total in the unit-price slot instead of an amount.
            MembershipPointChangeAdapter.bind(item.PromoMembershipPoints.MembershipPointId.getString(), item.PromoMembershipPoints.TotalPoints, lblUnitPrice);
          }

          AmountChangeAdapter.bind(netPrices ? item.TotalNetFull : item.TotalGrossFull, lblTotalPrice);

          //---border
          int m = VgsDef.BoardBtn.ButtonMargin;
          setBorder(new EmptyBorder(m * 2, m * 2, m * 2, m * 2));

          //---layout
          setLayout(new JvGridLayout(20, 2));
          // Columns 0–1 hold the icon over both rows, 2–12 the name, 13–14 the quantity, and 15–19
          // the total on row 0 and the unit price on row 1.
          add(JvGridLayout.encode(0, 0, 2, 2), lblIcon);
          add(JvGridLayout.encode(2, 0, 11, 1), lblProductName);
          add(JvGridLayout.encode(13, 0, 2, 1), lblQuantity);
          add(JvGridLayout.encode(2, 1, 8, 1), lblProductCode);
          add(JvGridLayout.encode(15, 1, 5, 1), lblUnitPrice);
          add(JvGridLayout.encode(15, 0, 5, 1), lblTotalPrice);
          // A transparent overlay covering columns 13–19 on both rows, so a click on quantity or
          // prices reaches its mouse handler.
          add(JvGridLayout.encode(13, 0, 7, 2), pQtyButton);

          //---visibility
          if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio, LkSNShopCartItemType.Media)) {
            lblQuantity.setVisible(false);
            lblUnitPrice.setVisible(false);
          }
          if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Media))
            lblTotalPrice.setVisible(false);

          //---listeners
          pQtyButton.addMouseListener(new JvMouseAdapter() {
            @Override
            public void mouseEasyClicked(MouseEvent e) {
              // The quantity popup only opens on a second click: the cart must be editable, this
              // item already selected, the selection step active, the item a matrix cell, and plus
              // or minus enabled. Any other click just selects the item.
              if (SaleFlow.shopCartController.isShopCartEditable() && stepSelection.getSelItem() == getItem() && stepSelection.isActive()) {
                if (getItem().ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell) && (getItem().ActionMinus.Enabled.getBoolean() || getItem().ActionPlus.Enabled.getBoolean())) {
                  BoardPopup.popup(lblQuantity, new ShopCartQuantityPopupPanel(null, item, pButtons.aTrash));
                  return;
                }
              }
              stepSelection.setSelItem(getItem());
            }
          });
        }

        /**
         * Width 0 leaves the width to the parent's block layout; the height is the fixed list item
         * height.
         */
        @Override
        public Dimension getPreferredSize() {
          return new Dimension(0, VgsDef.FlatListItem.ItemHeight);
        }

        private void initLabel(JvLabel lbl, JvFont font, Color color, int hAlign, int vAlign) {
          font.assignTo(lbl);
          lbl.setForeground(color);
          lbl.setHorizontalAlignment(hAlign);
          lbl.setVerticalAlignment(vAlign);
          add(lbl);
        }

        /**
         * Styles the label like the plain overload, then binds it to the field so its text follows
         * the data.
         */
        private void initLabel(JvDBLabel lbl, JvDBFieldNode field, JvFont font, Color color, int hAlign, int vAlign) {
          initLabel(lbl, font, color, hAlign, vAlign);
          lbl.setField(field);
        }

        /**
         * An empty sub-icon field maps to NvSubIcon.None; otherwise the stored string must name an
         * NvSubIcon constant for valueOf.
         */
        private Icon getIcon() {
          NvSubIcon subIcon = item.SubIcon.isNull() ? NvSubIcon.None : NvSubIcon.valueOf(item.SubIcon.getString());
          return JvImageCache.getIcon(item.IconName.getString(), VgsDef.FlatListItem.IconSize, subIcon);
        }

        private final transient IconNameChangeAdapter iconNameChangeAdapter = new IconNameChangeAdapter(this);

        private class IconNameChangeAdapter extends JvHRObject implements IvDataChangeListener {
          public IconNameChangeAdapter(IvHR owner) {
            super(owner);
          }

          @Override
          public void dataChanged(Object source, JvNode field) {
            lblIcon.setIcon(getIcon());
          }
        }
      }//LabelsPanel

      //---buttons panel
      private class ButtonsPanel extends JvComponent {
        //---params
        private final Dimension btn_size = new Dimension((int)(VgsDef.FlatListItem.ItemHeight * 1.5), VgsDef.FlatListItem.ItemHeight);

        //---private
        private final DOShopCartItem item;
        private final JvAction aPlus;
        private final JvAppleBtn btnPlus;
        private final JvAction aMinus;
        private final JvAppleBtn btnMinus;
        private final JvAction aTrash;
        private final JvAppleBtn btnTrash;
        private final JvAction aPortfolio;
        private final JvAppleBtn btnPortfolio;
        private final JvAction aDetails;
        private final JvAppleBtn btnDetails;
        private final JvAction aAddDeposit;
        private final JvAppleBtn btnAddDeposit;
        private final JvAction aAddAccount;
        private final JvAppleBtn btnAddAccount;
        private final JvAction aAddMedia;
        private final JvAppleBtn btnAddMedia;
        /**
         * True when the minus slot acts as trash; set by updateMinusAsTrash and read by
         * MinusAction.execute.
         */
        private boolean minusAsTrash = false;

        /**
         * Up to four buttons in a 4×1 grid, chosen by reorderButtons according to the item type.
         * Each action is bound to one of the item's action nodes, which drive its enabled state.
         */
        public ButtonsPanel(IvHR owner, DOShopCartItem item) {
          super(owner);

          this.item = item;

          //---layout
          setLayout(new JvGridLayout(4, 1));

          // aMinus must be assigned before aTrash. updateMinusAsTrash runs only once both fields
          // are set, and it is called explicitly below after all are created.
          aPlus = new PlusAction(this);
          btnPlus = initButton(aPlus);

          aMinus = new MinusAction(this);
          btnMinus = initButton(aMinus);

          aTrash = new TrashAction(this);
          btnTrash = initButton(aTrash);

          aPortfolio = new PortfolioAction(this);
          btnPortfolio = initButton(aPortfolio);

          aDetails = new DetailsAction(this);
          btnDetails = initButton(aDetails);

          aAddDeposit = new AddDepositAction(this);
          btnAddDeposit = initButton(aAddDeposit);

          aAddAccount = new AddAccountAction(this);
          btnAddAccount = initButton(aAddAccount);

          aAddMedia = new AddMediaAction(this);
          btnAddMedia = initButton(aAddMedia);

          //---colors
          btnPortfolio.setSelBGColor(JvColor.fromHex("#fecc00"));

          //---diverse
          reorderButtons();
          // The first layout and the minus/trash state are set here. A later change of the
          // portfolio account only re-runs the layout.
          updateMinusAsTrash();
          item.Portfolio.AccountId.addDataChangeListener(accountChangeAdapter);
        }

        @Override
        public Dimension getPreferredSize() {
          return new Dimension(0, VgsDef.FlatListItem.ItemHeight);
        }

        /**
         * Each button is 1.5 item heights wide and one item height tall, with the icon size scaled
         * from the screen height (height/27).
         */
        private JvAppleBtn initButton(Action action) {
          JvAppleBtn btn = new JvAppleBtn(this, action);
          btn.setPreferredSize(btn_size);
          btn.setIconSize(VgsDef.ScreenHeight / 27);
          return btn;
        }

        /**
         * Only top-level matrix cells, with no parent item, show the portfolio button, which then
         * takes the trash slot.
         */
        private boolean isShowPortfolioButton() {
          return item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell) && SnappUtils.findParentItem(item) == null;
        }

        /**
         * Slot 0 and 1: a portfolio without an account, outside a portfolio merge, gets
         * add-account; otherwise add-media; then add-deposit. Media gets add-media and
         * add-account; every other type gets plus and minus. Slot 2 is portfolio or trash, and
         * slot 3 is details.
         */
        private void reorderButtons() {
          removeAll();
          if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio)) {
            if (item.Portfolio.AccountId.isNull() && !getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioMerge))
              add(JvGridLayout.encode(0, 0, 1, 1), btnAddAccount);
            else
              add(JvGridLayout.encode(0, 0, 1, 1), btnAddMedia);
            add(JvGridLayout.encode(1, 0, 1, 1), btnAddDeposit);
          } else if (item.ShopCartItemType.isLookup(LkSNShopCartItemType.Media)) {
            add(JvGridLayout.encode(0, 0, 1, 1), btnAddMedia);
            add(JvGridLayout.encode(1, 0, 1, 1), btnAddAccount);
          } else {
            add(JvGridLayout.encode(0, 0, 1, 1), btnPlus);
            add(JvGridLayout.encode(1, 0, 1, 1), btnMinus);
          }
          if (isShowPortfolioButton())
            add(JvGridLayout.encode(2, 0, 1, 1), btnPortfolio);
          else
            add(JvGridLayout.encode(2, 0, 1, 1), btnTrash);
          add(JvGridLayout.encode(3, 0, 1, 1), btnDetails);
        }

        //---event adapters
        private final transient JvDataChangeAdapter accountChangeAdapter = new JvDataChangeAdapter(this) {
          @Override
          public void dataChanged(Object source, JvNode field) {
            reorderButtons();
          }
        };

        //---actions
        private class AddDepositAction extends JvAction {
          public AddDepositAction(IvHR owner) {
            super(owner);
            // Enabled state comes from the item's action node.
            addBinding(item.ActionAddDeposit);
            setIconName("font-awesome-\uf155");
          }

          @Override
          public void execute(ActionEvent e) {
            SaleFlow.getStepSelection().pickupItemDeposit();
          }
        }

        private class AddAccountAction extends JvAction {
          public AddAccountAction(IvHR owner) {
            super(owner);
            addBinding(item.ActionAddAccount);
            setIconName("font-awesome-\uf007");
          }

          @Override
          public void execute(ActionEvent e) {
            SaleFlow.getStepSelection().pickupItemAccount(true);
          }
        }

        private class AddMediaAction extends JvAction {
          //---private
          private String lastMediaCode;

          public AddMediaAction(IvHR owner) {
            super(owner);
            addBinding(item.ActionAddMedia);
            setIconName("font-awesome-\uf463");
          }

          @Override
          public void execute(ActionEvent e) {
            // notMedia fills the first and third flags of the picker for every item type except
            // media.
            final boolean notMedia = !item.ShopCartItemType.isLookup(LkSNShopCartItemType.Media);
            String[] assignedCodes = null;
            // In a portfolio sale flow, the codes already on other portfolio items
            // (comma-separated in ProductCode) are collected and passed to the picker. Outside
            // that flow assignedCodes stays null.
            if (getShopCart().SaleFlowType.isLookup(LkSNSaleFlowType.Portfolio)) {
              assignedCodes = new String[0];
              for (DOShopCartItem sci : getShopCart().Items.getItems())
                if (item != sci && sci.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio))
                  assignedCodes = JvArray.add(JvArray.stringToArray(sci.ProductCode.getEmptyString(), ","), assignedCodes);
            }

            // Unknown media codes are allowed except in a portfolio merge.
            boolean allowNotExsitingMedia = !getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioMerge);

            FrmMediaPickup.execute(notMedia, allowNotExsitingMedia, notMedia, true, assignedCodes, new FrmMediaPickupAdapter() {
              //---confirmation dialog buttons
              private final MsgDlgBtn btnReplace = new MsgDlgBtn("font-awesome-\uf021", CFG.getLang().Common.Replace.getText(), null);
              private final MsgDlgBtn btnAdd = new MsgDlgBtn("add.png", CFG.getLang().Common.Add.getText(), null);
              // Uses lastMediaCode, which mediaRead stores just before opening the dialog, because
              // the dialog's callback receives only the button.
              private IMsgDlgListener dlgListener = new IMsgDlgListener() {
                @Override
                public void btnClicked(MsgDlgBtn btn) {
                  // Replace drops every new media on the item and keeps only this code, so
                  // ProductCode becomes exactly that code.
                  if (btn == btnReplace) {
                    item.NewMediaList.clear();
                    final DONewMedia newMediaDO = item.NewMediaList.add();
                    newMediaDO.MediaCode.setString(lastMediaCode);
                    SaleFlow.getStepSelection().fillExternalDocTemplateId(newMediaDO);
                    item.ProductCode.setString(lastMediaCode);
                  } else if (btn == btnAdd) {
                    // Add appends. Example: ProductCode "A1" plus a read "B2" gives "A1,B2", and a
                    // second new-media entry.
                    final DONewMedia newMediaDO = item.NewMediaList.add();
                    newMediaDO.MediaCode.setString(lastMediaCode);
                    SaleFlow.getStepSelection().fillExternalDocTemplateId(newMediaDO);
                    item.ProductCode.setString(item.ProductCode.getEmptyString() + "," + lastMediaCode);
                  }
                }//btnClicked
              };//dlgListener

              //---frmmediapickup listener
              @Override
              public void mediaRead(String mediaCode, String mediaData, DOMediaRef mediaRef, boolean manualInput) {
                // No media record was found. When the item already has codes, a new code asks
                // whether to replace or add, and a code already in the list does nothing.
                if (mediaRef == null) {
                  if (!item.ProductCode.isNull()) {
                    String[] codes = JvArray.stringToArray(item.ProductCode.getEmptyString(), ",");
                    if (!JvArray.contains(mediaCode, codes)) {
                      lastMediaCode = mediaCode;
                      MsgDlg.showDialog("question.png", CFG.getLang().Common.Media.getText(), CFG.getLang().Common.MediaAlreadyAssigned.getText(), dlgListener, btnReplace, btnAdd, MsgDlgBtn.btnAbort);
                    }
                  } else {
                    // A portfolio merge needs an existing media, so an unknown code is rejected
                    // here.
                    if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioMerge))
                      throw new EUserException(CFG.getLang().Media.UnknownMediaCode.getText());
                    DONewMedia newMediaDO = item.NewMediaList.add();
                    newMediaDO.MediaCode.setString(mediaCode);
                    SaleFlow.getStepSelection().fillExternalDocTemplateId(newMediaDO);
                    // ProductCode is empty in this branch, so the result is just the new code.
                    item.ProductCode.setString(item.ProductCode.getEmptyString() + mediaCode);
                  }
                } else {
                  // The accounts count as the same when either side has no account or both ids
                  // match.
                  boolean sameAccount = item.Portfolio.AccountId.isNull() || mediaRef.AccountId.isNull() || item.Portfolio.AccountId.isSameString(mediaRef.AccountId);
                  // The item has no portfolio yet, so the media's portfolio is looked up and added
                  // to the cart. Without a portfolio id, or when the lookup returns null, nothing
                  // is added.
                  if (item.Portfolio.PortfolioId.isNull() && sameAccount) {
                    //---portfolio não existe, adicionar em seu lugar
                    DOPortfolio portfolio = null;
                    if (!mediaRef.PortfolioId.isNull())
                      portfolio = WsBO.portfolio_LookupByPortfolioId(mediaRef.PortfolioId.getString());
                    if (portfolio != null)
                      SaleFlow.getStepSelection().addPortfolioToCart(portfolio, mediaCode, null);
                  } else if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioMerge)) {
                    // In a merge, a media of the item's own account is only accepted when both
                    // sides are anonymous and belong to different portfolios; any other
                    // same-account case throws.
                    if (mediaRef.AccountId.isSameString(item.Portfolio.AccountId.getString()))
                      if (!isValidPortfolio(mediaRef, item.Portfolio))
                        throw new EUserException(CFG.getLang().Account.MediaLinkedToAnotherAccountError.getText());

                    // The merge source is kept in the first detail, which is created when the item
                    // has none, so a second scan overwrites the first.
                    DOShopCartItemDetail detail;
                    if (item.ItemDetailList.getSize() > 0)
                      detail = item.ItemDetailList.getItem(0);
                    else
                      detail = item.ItemDetailList.add();
                    detail.MergeMediaCode.setString(mediaCode);
                    // ProductCode becomes "code - name", or the anonymous-account text when the
                    // media has no account.
                    item.ProductCode.setString(mediaCode + " - ");
                    if (mediaRef.AccountId.isNull())
                      item.ProductCode.setString(item.ProductCode.getString() + CFG.getLang().Account.AnonymousAccount.getText());
                    else
                      item.ProductCode.setString(item.ProductCode.getString() + mediaRef.AccountName.getString());
                  } else {
                    // Outside a merge, an item that already has a portfolio only accepts a media
                    // of a compatible account; otherwise this throws and nothing is changed.
                    if (!sameAccount)
                      throw new EUserException(CFG.getLang().Account.MediaLinkedToAnotherAccountError.getText());
                  }
                }
              }//mediaRead

              // True only when both media and portfolio have no account and the portfolio ids
              // differ.
              private boolean isValidPortfolio(DOMediaRef mediaRef, DOPortfolioRef portfolio) {
                //---verify if Anon -> Anon
                return mediaRef.AccountId.isNull() && portfolio.AccountId.isNull() && !mediaRef.PortfolioId.isSameString(portfolio.PortfolioId);
              }
            });
          }
        }//AddMediaAction

        /**
         * Calls that arrive before both actions are assigned are skipped. When the portfolio
         * button takes the trash slot and trash is enabled but minus is not (for example, at the
         * lowest quantity), minus takes the trash icon and enabled state.
         */
        private void updateMinusAsTrash() {
          if (aMinus != null && aTrash != null) {
            minusAsTrash = isShowPortfolioButton() && item.ActionTrash.Enabled.getBoolean() && !item.ActionMinus.Enabled.getBoolean();
            aMinus.setIconName(minusAsTrash ? aTrash.getIconName() : "font-awesome-\uf068");
            aMinus.setEnabled(minusAsTrash ? aTrash.isEnabled() : item.ActionMinus.Enabled.getBoolean());
          }
        }

        private class PlusAction extends JvAction {
          public PlusAction(IvHR owner) {
            super(owner);
            addBinding(item.ActionPlus);
            setIconName("font-awesome-\uf067");
            putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ADD));
          }

          @Override
          public void execute(ActionEvent e) {
            // e is null or the command is "click" when the button is pressed. A keypad accelerator
            // is ignored while a text component has the focus, so typing "+" in a field does not
            // change the quantity.
            boolean mouseEvent = e == null || JvString.isSameString(e.getActionCommand(), "click");
            if (mouseEvent || !(FrmMain.getInstance().getWindow().getFocusOwner() instanceof JTextComponent))
              stepSelection.editItemQuantity(item, item.QuantityStep.getInt());
          }
        }

        private class MinusAction extends JvAction {
          public MinusAction(IvHR owner) {
            super(owner);
            addBinding(item.ActionMinus);
            setIconName("font-awesome-\uf068");
            putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_SUBTRACT));
          }

          @Override
          public void execute(ActionEvent e) {
            boolean mouseEvent = e == null || JvString.isSameString(e.getActionCommand(), "click");
            // Same focus rule as plus. In trash mode the event is forwarded to the trash action;
            // otherwise the quantity drops by one step.
            if (mouseEvent || !(FrmMain.getInstance().getWindow().getFocusOwner() instanceof JTextComponent))
              if (minusAsTrash)
                aTrash.execute(e);
              else
                stepSelection.editItemQuantity(item, -item.QuantityStep.getInt());
          }

          /**
           * Runs after the bound node updates this action, so the trash mode follows changes to
           * the minus node's enabled flag.
           */
          @Override
          protected void updateFromActionNode(JvActionNode node) {
            super.updateFromActionNode(node);
            updateMinusAsTrash();
          }
        }

        private class TrashAction extends JvAction {
          public TrashAction(IvHR owner) {
            super(owner);
            addBinding(item.ActionTrash);
            setIconName("font-awesome-\uf2ed");
          }

          @Override
          public void execute(ActionEvent e) {
            // Removal is deferred to a later event-queue turn, so it runs after the current click
            // handling has finished.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                stepSelection.removeItem(item);
              }
            });
          }

          @Override
          protected void updateFromActionNode(JvActionNode node) {
            super.updateFromActionNode(node);
            updateMinusAsTrash();
          }
        }

        private class PortfolioAction extends JvAction {
          public PortfolioAction(IvHR owner) {
            super(owner);
            addBinding(item.ActionPortfolioView);
            setIconName("font-awesome-\uf07c");
          }

          @Override
          public void execute(ActionEvent e) {
            // Toggles the item's portfolio view against the node's current selected flag, on a
            // later event-queue turn.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                SaleFlow.shopCartController.setItemPortfolioView(item, !item.ActionPortfolioView.Selected.getBoolean());
              }
            });
          }
        }

        private class DetailsAction extends JvAction {
          public DetailsAction(IvHR owner) {
            super(owner);
            addBinding(item.ActionDetails);
            setIconName("font-awesome-\uf054");
            putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_INSERT));
          }

          @Override
          public void execute(ActionEvent e) {
            SaleFlow.getStepSelection().showShopCartDetailPanel(true);
          }
        }
      }//ButtonsPanel
    }//DataPanel
  }

  // Footer for open tabs: the recap spans three of four columns, and the fourth holds the
  // status-view button.
  private class OpentabStatusPanel extends BaseHeaderPanel {
    public OpentabStatusPanel(IvHR owner) {
      super(owner);

      //---init panel
      setLayout(new JvGridLayout(4, 1));
      setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
      setVisible(false);
      add(JvGridLayout.encode(0, 0, 3, 1), pOpentabRecap);
      //---create buttons
      initButton(3, stepSelection.aSystem_OpentabStatusView);
    }

    private JvAppleBtn initButton(int pos, Action action) {
      JvAppleBtn btn = new JvAppleBtn(this, action);
      btn.setBackground(VgsDef.Board.BackgroundColor);
      add(JvGridLayout.encode(pos, 0, 1, 1), btn);
      return btn;
    }
  }

  // Footer for reservations: approve, pay, print and validate buttons, with deposit, batch and
  // batch-option buttons placed in the same cells 1–3.
  private class ResStatusPanel extends JvComponent {
    //---private
    private final DOReservation resDO = SaleFlow.getShopCart().Reservation;
    /**
     * The initial text is replaced by batchChangeAdapter at the end of the constructor.
     */
    private final JvLabel lblBatch = new JvLabel(this, "10", SwingConstants.CENTER);

    //---public
    private final JvAppleBtn btnOpt;

    public ResStatusPanel(IvHR owner) {
      super(owner);

      //---init panel
      setLayout(new JvGridLayout(4, 1));
      setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
      setVisible(false);
      setFillColor(VgsDef.Board.BackgroundColor);
      //---create buttons
      initButton(0, stepSelection.aSystem_ResStatusApp);
      initButton(1, stepSelection.aSystem_ResStatusPay);
      initButton(2, stepSelection.aSystem_ResStatusPrn);
      initButton(3, stepSelection.aSystem_ResStatusVal);
      // These three share cells 1–3 with the pay, print and validate buttons added just before,
      // and use green when selected.
      initButton(1, stepSelection.aSystem_ResStatusDep, JvColor.fromHex(JvCLDef.Colors.clrGreen));
      initButton(2, stepSelection.aSystem_ResStatusBat, JvColor.fromHex(JvCLDef.Colors.clrGreen));
      btnOpt = initButton(3, stepSelection.aSystem_ResBatchOpt, JvColor.fromHex(JvCLDef.Colors.clrGreen));
      // The batch-option button gets a border layout so the batch label fills it.
      btnOpt.setLayout(new java.awt.BorderLayout());
      btnOpt.add(lblBatch);

      //---button content border
      int m = VgsDef.BoardBtn.ButtonMargin;
      lblBatch.setBorder(new EmptyBorder(0, 0, m * 2, 0));

      //---colors
      lblBatch.setForeground(Color.WHITE);

      //---fonts
      new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.4F).assignTo(lblBatch);

      //---event adapters
      resDO.BatchDate.addDataChangeListener(batchChangeAdapter);
      resDO.BatchNumber.addDataChangeListener(batchChangeAdapter);
      // Run once so the label shows the current batch before any change.
      batchChangeAdapter.dataChanged(null, null);
    }

    //---private
    private JvAppleBtn initButton(int pos, Action action, Color selBGColor) {
      JvAppleBtn btn = new JvAppleBtn(this, action);
      if (selBGColor != null)
        btn.setSelBGColor(selBGColor);
      btn.setStyle(JvButtonStyle.Flat);
      add(JvGridLayout.encode(pos, 0, 1, 1), btn);
      return btn;
    }

    private JvAppleBtn initButton(int pos, Action action) {
      return initButton(pos, action, null);
    }

    //---event adapters
    private final transient JvDataChangeAdapter batchChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        // Two centred lines: the batch date in short date format and "#" plus the number, for
        // example a date line over "#12".
        lblBatch.setText("<html><center>" + CFG.format(resDO.BatchDate.getDate2(), VgsDef.ShortDateFormat) + "<br>#" + resDO.BatchNumber.getInt() + "</center></html>");
      }
    };
  }//ResStatusPanel

  //---actions
  private class ResRecapAction extends JvAction implements IvDataChangeListener {
    /**
     * Its short description follows the sale code and status through the listeners added here.
     */
    public ResRecapAction(IvHR owner) {
      super(owner);
      setIconName("order.png");
      setCaption(CFG.getLang().Common.Sale.getText());
      SaleFlow.getShopCart().Reservation.SaleCode.addDataChangeListener(this);
      SaleFlow.getShopCart().Reservation.SaleStatus.addDataChangeListener(this);
    }

    /**
     * The description is the sale code, with the deleted-status text on a second line for deleted
     * sales.
     */
    @Override
    public void dataChanged(Object source, JvNode field) {
      DOShopCart shopCart = SaleFlow.getShopCart();
      String desc = shopCart.Reservation.SaleCode.getDisplayText();
      if (shopCart.Reservation.SaleStatus.isLookup(LkSNSaleStatus.Deleted))
        desc += "\n(" + CFG.getLang().Reservation.Status_Deleted.getText() + ")";
      putValue(Action.SHORT_DESCRIPTION, desc);
    }

    /**
     * Account-bound entries (notes, survey, actions, auto-purge) appear only with an account; void
     * is always listed; info only with a sale id.
     */
    @Override
    public void execute(ActionEvent e) {
      ArrayList<JvAction> arr = new ArrayList<>();
      if (!getShopCart().AccountId.isNull()) {
        arr.add(aResNotes);
        arr.add(aResSurvey);
        arr.add(aResActions);
        arr.add(aResAutoPurge);
      }
      arr.add(aResDelete);
      if (!getShopCart().Reservation.SaleId.isNull())
        arr.add(aResInfo);
      // Re-read before the popup so the auto-purge caption and icon show the current AutoPurge
      // value.
      aResAutoPurge.initText();
      BoardPopup.popup(e, arr.toArray(new JvAction[arr.size()]));
    }
  }

  // Opens the reservation info body. Its icon is recomputed whenever the reservation's note count
  // changes.
  private class ResInfoAction extends JvAction {
    public ResInfoAction(IvHR owner) {
      super(owner);

      getShopCart().Reservation.NoteCount.addDataChangeListener(new JvDataChangeAdapter(this) {
        @Override
        public void dataChanged(Object source, JvNode field) {
          recalcIcon();
        }
      });
      recalcIcon();
    }

    /**
     * Sets the same icon and sub-icon on every call, whatever the note count.
     */
    private void recalcIcon() {
      setIconName("font-awesome-\uf05a");
      setSubIcon(NvSubIcon.TransformNegative);
    }

    @Override
    public void execute(ActionEvent e) {
      // Does nothing when the info body is already active, so pressing the button twice does not
      // stack it.
      if (!Application.tpMain.isActiveBody(TPB_ResInfo.class))
        Application.tpMain.setActiveBody(new TPB_ResInfo(null), AnimationEffect.R2L, true);
    }
  }//ResInfoAction

  private class ResNotesAction extends JvAction {
    public ResNotesAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf040");
    }

    @Override
    protected void initText() {
      super.initText();
      setCaption(CFG.getLang().Common.Notes.getText());
      setTextHint(CFG.getLang().Reservation.NotesHint.getText());
    }

    @Override
    public void execute(ActionEvent e) {
      // Edits the pending new note, starting from its current text; the edited text is written
      // back only through the callback.
      FrmNoteEdit.execute(getShopCart().Reservation.NewNote.getString(), new IFrmNoteEditListener() {
        @Override
        public void changed(String note) {
          getShopCart().Reservation.NewNote.setString(note);
        }
      });
    }
  }

  private class ResSurveyAction extends JvAction implements IvDataChangeListener {
    //---private
    private TPB_StepSurvey tpbSurvey = null;

    public ResSurveyAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf15c");
      SaleFlow.getShopCart().AccountId.addDataChangeListener(this);
      setVisible(false);
      // Visible only when the survey setup has at least one sale survey for all sales or for
      // reservations; the loop stops at the first match.
      for (DOSurvey survey : CFG.getSurveySetup().SurveyList)
        if (survey.SurveyType.isLookup(LkSNSurveyType.Sale))
          if (survey.SaleRules.SaleType.isLookup(LkSNSurveySaleType.All, LkSNSurveySaleType.Reservation)) {
            setVisible(true);
            break;
          }
    }

    @Override
    protected void initText() {
      super.initText();
      setCaption(CFG.getLang().Common.SurveySetup.getText());
    }

    /**
     * When the account is cleared while the survey body this action opened is active, the task pad
     * navigates back.
     */
    @Override
    public void dataChanged(Object source, JvNode field) {
      if (SaleFlow.getShopCart().AccountId.isNull())
        if (tpbSurvey != null && Application.tpMain.getActiveBody() == tpbSurvey)
          Application.tpMain.navigateBack();
    }

    @Override
    public void execute(ActionEvent e) {
      // A fresh survey body is created on each click, and the reference is kept for the check
      // above.
      tpbSurvey = new TPB_StepSurvey(null, LkSNEntityType.Sale, false);
      Application.tpMain.setActiveBody(tpbSurvey, AnimationEffect.R2L, true);
    }
  }//ResSurveyAction

  private class ResActionsAction extends JvAction implements IvDataChangeListener {
    public ResActionsAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf0e0");
      SaleFlow.getShopCart().AccountId.addDataChangeListener(this);
    }

    @Override
    protected void initText() {
      super.initText();
      setCaption(CFG.getLang().Reservation.Actions.getText());
      setTextHint(CFG.getLang().Reservation.ActionsHint.getText());
    }

    @Override
    public void dataChanged(Object source, JvNode field) {
      // Clearing the account also closes an action-list or email body that is showing, by going to
      // the default body.
      if (SaleFlow.getShopCart().AccountId.isNull()) {
        TaskPadBody tpb = Application.tpMain.getActiveBody();
        if (tpb instanceof TPB_ActionList || tpb instanceof TPB_Email)
          Application.tpMain.goToDefault();
      }
    }

    @Override
    public void execute(ActionEvent e) {
      Application.tpMain.setActiveBody(new TPB_ActionList(null, SaleFlow.getShopCart().Reservation.SaleId.getString()), AnimationEffect.R2L, true);
    }
  }//ResActionsAction

  private class ResAutoPurgeAction extends JvAction {
    public ResAutoPurgeAction(IvHR owner) {
      super(owner);
    }

    /**
     * Icon and hint depend on the current AutoPurge flag, so this is called again before each
     * popup.
     */
    @Override
    protected void initText() {
      super.initText();
      setCaption(CFG.getLang().Reservation.PurgeLock.getText());
      if (SaleFlow.getShopCart().Reservation.AutoPurge.getBoolean()) {
        setIconName("round_blue_exclamation.png");
        setTextHint(CFG.getLang().Reservation.PurgeLock_Activate.getText());
      } else {
        setIconName("round_red_exclamation.png");
        setTextHint(CFG.getLang().Reservation.PurgeLock_Deactivate.getText());
      }
    }

    @Override
    public void execute(ActionEvent e) {
      // Flips the flag; the new caption appears the next time a popup calls initText.
      SaleFlow.getShopCart().Reservation.AutoPurge.setBoolean(!SaleFlow.getShopCart().Reservation.AutoPurge.getBoolean());
    }
  }//ResAutoPurgeAction

  // A dialog button that carries the void reason it stands for; enabled comes from the user's
  // rights.
  private static class SaleVoidMsgBtn extends MsgDlgBtn {
    public final LookupItem transactionReason;

    public SaleVoidMsgBtn(LookupItem transactionReason, boolean enabled) {
      super(null, null, transactionReason.getDescription(CFG.getLang()));
      this.transactionReason = transactionReason;
      this.enabled = enabled;
    }
  }


  private class ResDeleteAction extends JvAction implements IvDataChangeListener {
    public ResDeleteAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf00d");
      SaleFlow.getShopCart().Reservation.SaleStatus.addDataChangeListener(this);
      JvEventDispatcher.addListener("EVENT_RightsChanged", refreshEnabledEventAdapter);
    }

    @Override
    protected void initText() {
      super.initText();
      setCaption(CFG.getLang().Common.Void.getText());
      setTextHint(CFG.getLang().Lookup.TransactionType.SaleVoid.getText());
    }

    /**
     * Enabled only for a sale in Normal status when the user's right level on the cart's entity
     * passes the Delete check.
     */
    @Override
    protected void doRefreshEnabled() {
      setEnabled(getShopCart().Reservation.SaleStatus.isLookup(LkSNSaleStatus.Normal) && LkSNRightLevel.Delete.check(BLPosRight.getEntityRightLevel(SaleFlow.getShopCart())));
    }

    @Override
    public void dataChanged(Object source, JvNode field) {
      refreshEnabled();
    }

    /**
     * Sales with voided tickets need the matching right. Without used tickets the void goes
     * straight to a full refund; otherwise the user picks unused-only, partial or full, and
     * partial and full are enabled by the refund rights.
     */
    @Override
    public void execute(ActionEvent e) {
      if (!CFG.getRights().SaleVoidWithVoidedTickets.getBoolean())
        if (getShopCart().Reservation.VoidedTicketCount.getInt() > 0)
          throw new EUserException(CFG.getLang().Reservation.CannotDeleteSaleWithVoidedTicketError.getText());

      if (TPB_ShopCart.getShopCart().Reservation.ActiveUsedTicketCount.getInt() == 0) {
        asyncLoadVoidShopCart(LkSNTransactionReason.SaleVoid_FullRefund);
      } else {
        SaleVoidMsgBtn btnUnusedOnly = new SaleVoidMsgBtn(LkSNTransactionReason.SaleVoid_UnusedOnly, true);
        SaleVoidMsgBtn btnPartial = new SaleVoidMsgBtn(LkSNTransactionReason.SaleVoid_PartialRefund, LkSNRightProductRefundUsed.UsedPartial.check(CFG.getRights().ProductRefundUsed));
        SaleVoidMsgBtn btnFull = new SaleVoidMsgBtn(LkSNTransactionReason.SaleVoid_FullRefund, LkSNRightProductRefundUsed.UsedFull.check(CFG.getRights().ProductRefundUsed));

        // Only SaleVoidMsgBtn clicks act, so the No button closes the dialog without voiding.
        IMsgDlgListener listener = new MsgDlgAdapter() {
          @Override
          public void btnClicked(MsgDlgBtn btn) {
            if (btn instanceof SaleVoidMsgBtn)
              asyncLoadVoidShopCart(((SaleVoidMsgBtn)btn).transactionReason);
          }
        };

        MsgDlg.showDialog(
            "warning.png",
            CFG.getLang().Ticket.AlreadyUsed.getText(),
            CFG.getLang().Sale.SaleRefundMessage.getText(),
            listener,
            btnUnusedOnly, btnPartial, btnFull, MsgDlgBtn.btnNo);
      }
    }

    /**
     * Runs on a worker thread: loads the void cart from the server, copies the supervisor date and
     * account from the current cart, loads it and checks out. The wait panel is hidden in finally,
     * even when a call throws.
     */
    private void asyncLoadVoidShopCart(final LookupItem transactionReason) {
      JvThreadUtils.run(new Thread() {
        @Override
        public void run() {
          FrmMain.getInstance().showMessagePanel(CFG.getLang().Common.PleaseWait.getText());
          try {
            DOShopCart oldCart = TPB_ShopCart.getShopCart();
            String saleId = oldCart.Reservation.SaleId.getString();
            DOShopCart shopCart = WsBO.sale_LoadVoidShopCart(saleId, transactionReason);
            // The supervisor fields are taken from the old cart before loadShopCart replaces it.
            shopCart.SupFiscalDate.assign(oldCart.SupFiscalDate);
            shopCart.SupUserAccountId.assign(oldCart.SupUserAccountId);
            shopCart.SupUserAccountName.assign(oldCart.SupUserAccountName);
            SaleFlow.getStepSelection().loadShopCart(shopCart);
            SaleFlow.getStepSelection().checkOut();
          } finally {
            FrmMain.getInstance().hideMessagePanel();
          }
        }
      });
    }
  }//ResDeleteAction

  // Shows the account name as hint and is visible only while the cart has an account; done writes
  // the edited account back through stepSelection.
  private class AccRecapAction extends JvAction implements IvDataChangeListener, ISearchListener<AccountEditBean> {
    public AccRecapAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf2c2");
      setCaption(CFG.getLang().Account.Account.getText());
      getShopCart().AccountId.addDataChangeListener(this);
      getShopCart().AccountCode.addDataChangeListener(this);
      getShopCart().AccountName.addDataChangeListener(this);
      // Run once so hint and visibility match the cart at construction.
      dataChanged(null, null);
    }

    @Override
    public void dataChanged(Object source, JvNode field) {
      setTextHint(getShopCart().AccountName.getString());
      setVisible(!getShopCart().AccountId.isNull());
    }

    /**
     * Passes itself as the search listener, so done is called with the result of the edit.
     */
    @Override
    public void execute(ActionEvent e) {
      Application.tpMain.setActiveBody(new TPB_AccountEdit(TPB_ShopCart.this.getTaskPad(),
          SaleFlow.getShopCart().AccountId.getString(), this), AnimationEffect.R2L);
    }

    @Override
    public void done(AccountEditBean aeb) {
      stepSelection.setOwnerAccount(aeb.account);
    }
  }

  // Membership twin of AccRecapAction: it edits the membership ticket's account and stores the
  // result as the membership account.
  private class MembershipAccRecapAction extends JvAction implements IvDataChangeListener, ISearchListener<AccountEditBean> {
    public MembershipAccRecapAction(IvHR owner) {
      super(owner);
      setIconName("membership.png");
      setCaption(CFG.getLang().Common.Membership.getText());
      getShopCart().MembershipTicket.TicketId.addDataChangeListener(this);
      getShopCart().MembershipTicket.ProductCode.addDataChangeListener(this);
      getShopCart().MembershipTicket.ProductName.addDataChangeListener(this);
      dataChanged(null, null);
    }

    @Override
    public void dataChanged(Object source, JvNode field) {
      setTextHint(getShopCart().MembershipTicket.ProductName.getString());
      setVisible(!getShopCart().MembershipTicket.TicketId.isNull());
    }

    @Override
    public void execute(ActionEvent e) {
      Application.tpMain.setActiveBody(new TPB_AccountEdit(TPB_ShopCart.this.getTaskPad(),
          getShopCart().MembershipTicket.AccountId.getString(), this), AnimationEffect.R2L);
    }

    @Override
    public void done(AccountEditBean aeb) {
      stepSelection.setMembershipAccount(aeb.account);
    }
  }

  // Asks for a sale code and searches for it on a worker thread, loading the first match.
  private class OrderLookupAction extends JvAction {
    public OrderLookupAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf002");
    }

    @Override
    protected void initText() {
      super.initText();
      setCaption(CFG.getLang().Common.Lookup.getText());
      setTextHint(CFG.getLang().Sale.OrderLookupHint.getText());
    }

    @Override
    public void execute(ActionEvent e) {
      FrmInput.execute(
          "font-awesome-\uf002",
          CFG.getLang().Common.Lookup.getText(),
          CFG.getLang().Common.SaleVoidHint.getText(), "", new FrmInputAdapter() {
            public void done(String text) {
              // Only text that JvString.getNull does not turn into null starts a search; otherwise
              // the dialog closes with no effect.
              if (JvString.getNull(text) != null)
                JvThreadUtils.run(new SearchThread(text));
            }
          }
      );
    }

    private class SearchThread extends Thread {
      //---private
      private final String code;

      public SearchThread(String code) {
        this.code = code;
      }

      /**
       * The wait panel is hidden in finally. A search with no results throws a user error instead
       * of changing the cart.
       */
      @Override
      public void run() {
        FrmMain.getInstance().showMessagePanel();
        try {
          FrmMain.getInstance().setMessageText(CFG.getLang().Common.PleaseWait.getText());
          FtList<DOFindAnswer> list = WsBO.sale_find(code);
          if (list.getSize() == 0) {
            throw new EUserException(CFG.getLang().Sale.OrderNotFoundError.getText());
          }
          // With several matches only the first is loaded.
          SaleFlow.getStepSelection().loadShopCart(list.getItem(0).SaleId.getString());
        } finally {
          FrmMain.getInstance().hideMessagePanel();
        }
      }
    }
  }

  // Opens the media reissue body for the current sale; it is re-checked on rights changes.
  private class ResMediaReissueAction extends JvAction {
    public ResMediaReissueAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf02f");
      JvEventDispatcher.addListener("EVENT_RightsChanged", refreshEnabledEventAdapter);
    }

    @Override
    protected void initText() {
      super.initText();
      setCaption(CFG.getLang().Common.MediaReissueAction.getText());
      setTextHint(CFG.getLang().Common.MediaReissueActionSaleHint.getText());
    }

    /**
     * Enabled only for a sale in Normal status when the user has the media-reissue right.
     */
    @Override
    protected void doRefreshEnabled() {
      super.doRefreshEnabled();
      setEnabled(getShopCart().Reservation.SaleStatus.isLookup(LkSNSaleStatus.Normal) && CFG.getRights().MediaReissue.getBoolean());
    }

    @Override
    public void execute(ActionEvent e) {
      // The sale id is read before the cart is emptied, so the reissue body gets the id of the
      // sale that was loaded.
      String saleId = getShopCart().Reservation.SaleId.getString();
      SaleFlow.getStepSelection().emptyShopCart();
      Application.tpMain.setActiveBody(new TPB_SaleMediaReissue(null, saleId), AnimationEffect.R2L, true);
    }
  }

  private class ResSplitAction extends JvAction {
    public ResSplitAction(IvHR owner) {
      super(owner);
      setCaption(CFG.getLang().Lookup.TransactionType.Split.getText());
      setTextHint(CFG.getLang().Reservation.ReservationSplitHint.getText());
      setIconName("brdgly-split.png");
    }

    @Override
    public void execute(ActionEvent e) {
      // Opens the split body for the current cart.
      Application.tpMain.setActiveBody(new TPB_ResSplit(null, getShopCart()), AnimationEffect.R2L, true);
    }//execute
  }//ResSplitAction

  // Builds the header menu from the cart's state on every click.
  private class MenuAction extends JvAction {
    public MenuAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf0c9");
      setSubIcon(NvSubIcon.TransformNegative);
    }

    @Override
    public void execute(ActionEvent e) {
      // Example: a sale with no account, not an open tab, gives notes, reissue, split, void,
      // account and membership; without a sale, lookup and the two recent lists replace reissue,
      // split and void.
      ArrayList<JvAction> arr = new ArrayList<>();
      boolean sale = !getShopCart().Reservation.SaleId.isNull();
      boolean opentab = !getShopCart().Opentab.OpentabId.isNull();
      boolean account = !getShopCart().AccountId.isNull();
      arr.add(aResNotes);
      // Survey, actions and auto-purge need both a sale and an account.
      if (sale && account) {
        arr.add(aResSurvey);
        arr.add(aResActions);
        arr.add(aResAutoPurge);
      }
      if (sale) {
        arr.add(aResMediaReissue);
        // Splitting is offered only when the sale is not an open tab.
        if (!opentab)
          arr.add(aResSplit);
        arr.add(aResDelete);
      } else {
        arr.add(aOrderLookup);
        arr.add(AppPOS.aResRecent);
        arr.add(AppPOS.aAccRecent);
      }
      arr.add(aAccRecap);
      arr.add(aMembershipAccRecap);
      // Refreshed so the auto-purge entry shows the current flag.
      aResAutoPurge.initText();
      if (arr.size() > 0)
        BoardPopup.popup(e, arr.toArray(new JvAction[arr.size()]));
    }
  }//MenuAction

  private class ToggleReadNotificationsAction extends JvAction {
    public ToggleReadNotificationsAction(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf075");
      setCaption(CFG.getLang().Common.NotificationToggleTitle.getText());
      setTextHint(CFG.getLang().Common.NotificationToggleHint.getText());
      refreshIconName();
    }

    /**
     * The Ok sub-icon marks the selected state; null removes it.
     */
    private void refreshIconName() {
      setSubIcon(isSelected() ? NvSubIcon.Ok : null);
    }

    /**
     * Overridden so every change of selection, not only a click, refreshes the sub-icon.
     */
    @Override
    public void setSelected(boolean value) {
      super.setSelected(value);
      refreshIconName();
    }

    /**
     * Toggles, then passes the new state to the notification center.
     */
    @Override
    public void execute(ActionEvent e) {
      setSelected(!isSelected());
      pNotificationCenter.setShowReadNotifications(isSelected());
    }
  }

  //---footer panels
  private class RecapPanelBase extends JvComponent {
    public RecapPanelBase(IvHR owner) {
      super(owner);
    }

    /**
     * Draws a translucent white (alpha 25) rounded box inset by one margin, with a corner radius
     * of two margins.
     */
    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2 = (Graphics2D)g;
      int m = VgsDef.BoardBtn.ButtonMargin;
      JvRectangle r = new JvRectangle(0, 0, getWidth(), getHeight());
      r.inflate(-m, -m);
      g2.setPaint(new Color(255, 255, 255, 25));
      g2.fill(JvGraphics.createFillRoundRect(r, m * 2));
    }
  }

  private class OpentabRecapPanel extends RecapPanelBase {
    //labels
    private final JvLabel lblSerial = new JvLabel(this);
    private final JvLabel lblStatus = new JvLabel(this);
    private final JvLabel lblTable = new JvLabel(this);

    //items
    private final RecapItemPanel pSerial = new RecapItemPanel(this, CFG.getLang().Common.Code, lblSerial, false);
    private final RecapItemPanel pStatus = new RecapItemPanel(this, CFG.getLang().Common.Status, lblStatus, false);
    private final RecapItemPanel pTable = new RecapItemPanel(this, CFG.getLang().Common.Table, lblTable, false);

    /**
     * Code, table and status side by side on a single row.
     */
    public OpentabRecapPanel(IvHR owner) {
      super(owner);

      //---diverse
      int m = VgsDef.BoardBtn.ButtonMargin * 2;
      setBorder(new EmptyBorder(m, m, m, m));
      setLayout(new JvGridLayout(1, 3));
      add(JvGridLayout.encode(0, 0, 1, 1), pSerial);
      add(JvGridLayout.encode(0, 1, 1, 1), pTable);
      add(JvGridLayout.encode(0, 2, 1, 1), pStatus);
      setVisible(true);

      // The labels change only when one of these open-tab fields changes.
      getShopCart().Opentab.OpentabPrefix.addDataChangeListener(opentabPrefixChangeAdapter);
      getShopCart().Opentab.OpentabSerial.addDataChangeListener(opentabPrefixChangeAdapter);
      getShopCart().Opentab.OpentabCode.addDataChangeListener(opentabPrefixChangeAdapter);
      getShopCart().Opentab.TableName.addDataChangeListener(opentabTableChangeAdapter);
      getShopCart().Opentab.OpentabStatus.addDataChangeListener(opentabStatusChangeAdapter);
    }

    //---data change listeners
    private final transient IvDataChangeListener opentabPrefixChangeAdapter = new JvDataChangeAdapter(this) {
      // A tab without a prefix shows the "New" text; otherwise it shows the tab code.
      @Override
      public void dataChanged(Object source, JvNode field) {
        if (getShopCart().Opentab.OpentabPrefix.isNull())
          lblSerial.setText(CFG.getLang().Common.New.getText());
        else
          lblSerial.setText(getShopCart().Opentab.OpentabCode.getString());
      }
    };

    private final transient IvDataChangeListener opentabTableChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        // Without a table name, an em dash is shown.
        if (getShopCart().Opentab.TableName.isNull())
          lblTable.setText(Character.toString('\u2014'));
        else
          lblTable.setText(getShopCart().Opentab.TableName.getString());
      }
    };

    private final transient IvDataChangeListener opentabStatusChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        // The status label shows the lookup's HTML description of the open-tab status.
        lblStatus.setText(getShopCart().Opentab.OpentabStatus.getHtmlLookupDesc(CFG.getLang()));
      }
    };
  }

  // Five fields (sale code, status, sale channel, account, membership) on a single row in the
  // header; all but the channel hide when there is neither an account nor a sale.
  private class ResRecapPanel extends RecapPanelBase {
    //labels
    private final JvLabel lblPNR = new JvLabel(this);
    private final JvLabel lblStatus = new JvLabel(this);
    private final JvLabel lblSaleChannel = new JvLabel(this);
    private final JvLabel lblAccount = new JvLabel(this);
    private final JvLabel lblMemberShip = new JvLabel(this);

    //items
    private final RecapItemPanel pPNR = new RecapItemPanel(this, CFG.getLang().Sale.PNR, lblPNR, true);
    private final RecapItemPanel pStatus = new RecapItemPanel(this, CFG.getLang().Common.Status, lblStatus, true);
    private final RecapItemPanel pSaleChannel = new RecapItemPanel(this, CFG.getLang().SaleChannel.SaleChannel, lblSaleChannel, true);
    private final RecapItemPanel pAccount = new RecapItemPanel(this, CFG.getLang().Account.Account, lblAccount, true);
    private final RecapItemPanel pMemberShip = new RecapItemPanel(this, CFG.getLang().Common.Membership, lblMemberShip, true);

    public ResRecapPanel(IvHR owner) {
      super(owner);
      setFillColor(VgsDef.Board.BackgroundColor); // the colour of the sale's status tools, under the white texts

      //---diverse
      int m = VgsDef.BoardBtn.ButtonMargin * 2;
      setBorder(new EmptyBorder(m, m, m, m));
      setLayout(new JvGridLayout(1, 5));
      add(JvGridLayout.encode(0, 0, 1, 1), pPNR);
      add(JvGridLayout.encode(0, 1, 1, 1), pStatus);
      add(JvGridLayout.encode(0, 2, 1, 1), pSaleChannel);
      add(JvGridLayout.encode(0, 3, 1, 1), pAccount);
      add(JvGridLayout.encode(0, 4, 1, 1), pMemberShip);
      // Each field has its own listener that updates its label and then visibility; all are run
      // once at the end of the constructor.
      getShopCart().Reservation.SaleCode.addDataChangeListener(pnrChangeAdapter);
      getShopCart().Reservation.SaleStatus.addDataChangeListener(statusChangeAdapter);
      getShopCart().Reservation.Approved.addDataChangeListener(statusChangeAdapter);
      getShopCart().Reservation.Validated.addDataChangeListener(statusChangeAdapter);
      getShopCart().AccountId.addDataChangeListener(accountChangeAdapter);
      getShopCart().AccountName.addDataChangeListener(accountChangeAdapter);
      getShopCart().MembershipTicket.TicketId.addDataChangeListener(membershipChangeAdapter);
      getShopCart().MembershipTicket.ProductName.addDataChangeListener(membershipChangeAdapter);
      JvEventDispatcher.addListener("EVENT_SaleChannelChanged", saleChannelChangeAdapter);

      //---refresh
      pnrChangeAdapter.dataChanged(null, null);
      statusChangeAdapter.dataChanged(null, null);
      accountChangeAdapter.dataChanged(null, null);
      membershipChangeAdapter.dataChanged(null, null);
      saleChannelChangeAdapter.event(null, null);
      refreshVisibility();
    }

    //---data change listeners
    private final transient IvDataChangeListener pnrChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        // An unsaved sale has no code, so the "New" text is shown.
        if (getShopCart().Reservation.SaleCode.isNull())
          lblPNR.setText(CFG.getLang().Common.New.getText());
        else
          lblPNR.setText(getShopCart().Reservation.SaleCode.getString());
        refreshVisibility();
      }
    };

    private final transient IvDataChangeListener statusChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        // The status text combines the sale status with the approved, paid and validated flags.
        // Paid is read but not listened to, so it only updates when another listened field
        // changes.
        lblStatus.setText(SaleUtils.getSaleStatusText(CFG.getLang(), getShopCart().Reservation.SaleStatus.getLkValue(),
            getShopCart().Reservation.Approved.getBoolean(), getShopCart().Reservation.Paid.getBoolean(), getShopCart().Reservation.Validated.getBoolean()));
        refreshVisibility();
      }
    };

    private final transient IvDataChangeListener accountChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        if (getShopCart().AccountId.isNull())
          lblAccount.setText("-");
        else
          lblAccount.setText(getShopCart().AccountName.getString());
        refreshVisibility();
      }
    };

    private final transient IvDataChangeListener membershipChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        if (getShopCart().MembershipTicket.TicketId.isNull())
          lblMemberShip.setText("-");
        else
          lblMemberShip.setText(getShopCart().MembershipTicket.ProductName.getString());
        refreshVisibility();
      }
    };

    private final transient JvEventAdapter saleChannelChangeAdapter = new JvEventAdapter(this) {
      @Override
      public void event(Object sender, String eventCode) {
        // No channel id shows the default text. An id not found in the configuration leaves the
        // label as it was.
        if (stepSelection.getSaleChannelId() == null) {
          lblSaleChannel.setText(CFG.getLang().Common.Default.getText());
        } else {
          DOSaleChannel scDO = CFG.findSaleChannel(stepSelection.getSaleChannelId());
          if (scDO != null) {
            lblSaleChannel.setText(scDO.SaleChannelName.getString());
          }
        }
        refreshVisibility();
      }
    };

    //---private methods
    private void refreshVisibility() {
      // The account or a sale id shows every field except the sale channel, which stays visible.
      boolean res = !getShopCart().AccountId.isNull() || !getShopCart().Reservation.SaleId.isNull();
      pPNR.setVisible(res);
      pStatus.setVisible(res);
      pAccount.setVisible(res);
      pMemberShip.setVisible(res);
    }
  }//ResRecapPanel

  // Title and value share the same bounds on one line: the title keeps its default left alignment
  // and the value is right-aligned, so they meet only on very narrow widths.
  private class RecapItemPanel extends JvComponent {
    //---private
    private final JvLabel lblTitle = new JvLabel(this);
    private final JvLabel lblValue;

    public RecapItemPanel(IvHR owner, FtITL title, JvLabel lbl, boolean white) {
      super(owner);

      //---diverse
      lblValue = lbl;

      //---layout
      setLayout(new JvAbstractLayout() {
        @Override
        public Dimension preferredLayoutSize(Container parent) {
          int h = Math.max(lblTitle.getPreferredSize().height, lblValue.getPreferredSize().height);
          return new Dimension(0, h);
        }

        // Both labels get the full width and the taller of the two preferred heights.
        @Override
        protected void doResize(Container parent) {
          Dimension d = preferredLayoutSize(parent);
          lblTitle.setBounds(0, 0, getWidth(), d.height);
          lblValue.setBounds(0, 0, getWidth(), d.height);
        }
      });
      add(lblTitle);
      add(lblValue);

      //---colors
      if (white) {
        // white is for dark backgrounds (white text, title slightly transparent); otherwise black.
        lblTitle.setForeground(new Color(255, 255, 255, 200));
      } else {
        lblTitle.setForeground(new Color(0, 0, 0, 200));
      }

      //---diverse
      lblTitle.setText(title.getText());
      lblTitle.setFont(new Font(VgsDef.Text.FontName, Font.PLAIN, VgsDef.fontEM(1.1F)));
      lblValue.setHorizontalAlignment(SwingConstants.RIGHT);
      if (white) {
        lblValue.setForeground(Color.WHITE);
      } else {
        lblValue.setForeground(Color.BLACK);
      }
      lblValue.setFont(new Font(VgsDef.Text.FontName, Font.BOLD, VgsDef.fontEM(1.1F)));
    }

  }//RecapItemPanel

  // Account, membership product, ticket code and validity dates of the membership ticket,
  // refreshed on any change under that node.
  private class MembershipRecapPanel extends RecapPanelBase {
    //labels
    private final JvLabel lblAccount = new JvLabel(this);
    private final JvLabel lblTicket = new JvLabel(this);
    private final JvLabel lblProduct = new JvLabel(this);
    private final JvLabel lblValidTo = new JvLabel(this);
    private final JvLabel lblValidFrom = new JvLabel(this);

    //items
    private final RecapItemPanel pAccount = new RecapItemPanel(this, CFG.getLang().Account.Account, lblAccount, true);
    private final RecapItemPanel pTicket = new RecapItemPanel(this, CFG.getLang().Common.Code, lblTicket, true);
    private final RecapItemPanel pProduct = new RecapItemPanel(this, CFG.getLang().Common.Membership, lblProduct, true);
    private final RecapItemPanel pValidTo = new RecapItemPanel(this, CFG.getLang().Common.ValidTo, lblValidTo, true);
    private final RecapItemPanel pValidFrom = new RecapItemPanel(this, CFG.getLang().Common.ValidFrom, lblValidFrom, true);

    public MembershipRecapPanel(IvHR owner) {
      super(owner);
      setFillColor(VgsDef.Board.BackgroundColor);

      //---diverse
      int m = VgsDef.BoardBtn.ButtonMargin * 2;
      setBorder(new EmptyBorder(m, m, m, m));
      setLayout(new JvGridLayout(1, 5));
      add(JvGridLayout.encode(0, 0, 1, 1), pAccount);
      add(JvGridLayout.encode(0, 1, 1, 1), pProduct);
      add(JvGridLayout.encode(0, 2, 1, 1), pTicket);
      add(JvGridLayout.encode(0, 3, 1, 1), pValidFrom);
      add(JvGridLayout.encode(0, 4, 1, 1), pValidTo);
      // No initial refresh: the labels are empty until the membership ticket first changes.
      getShopCart().MembershipTicket.addDataChangeListener(dataChangeAdapter);
    }

    //---data change listeners
    private final transient IvDataChangeListener dataChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        DOMembershipRef mr = getShopCart().MembershipTicket;
        // A missing id shows "-"; missing dates show the unlimited text.
        lblAccount.setText(mr.AccountId.isNull() ? "-" : mr.AccountName.getString());
        lblTicket.setText(mr.TicketId.isNull() ? "-" : mr.TicketCode.getString());
        lblProduct.setText(mr.ProductId.isNull() ? "-" : mr.ProductName.getString());
        lblValidFrom.setText(mr.ValidDateFrom.isNull() ? CFG.getLang().Common.Unlimited.getText() : mr.ValidDateFrom.format(VgsDef.ShortDateFormat, CFG.getLocale()));
        lblValidTo.setText(mr.ValidDateTo.isNull() ? CFG.getLang().Common.Unlimited.getText() : mr.ValidDateTo.format(VgsDef.ShortDateFormat, CFG.getLocale()));
      }
    };
  }

  //---ShopCart totals
  private class TotalPanel extends BaseHeaderGroupBox {
    //---private
    private final JvShadeLabel lblSubtotalLabel = new JvShadeLabel(this, CFG.getLang().Common.SubTotal.getText());
    private final JvShadeLabel lblTaxLabel = new JvShadeLabel(this, CFG.getLang().Product.Taxes.getText());
    private final JvShadeLabel lblDepositLabel = new JvShadeLabel(this, CFG.getLang().Payment.PaidAmount.getText());
    private final JvShadeLabel lblTotalLabel = new JvShadeLabel(this, CFG.getLang().Payment.TotalDue.getText());
    private final JvShadeLabel lblSubtotalValue = new JvShadeLabel(this);
    private final JvShadeLabel lblTaxValue = new JvShadeLabel(this);
    private final JvShadeLabel lblDepositValue = new JvShadeLabel(this);
    private final JvShadeLabel lblTotalValue = new JvShadeLabel(this);

    /**
     * Subtotal, taxes, paid and total due on a 10×9 grid; labels on the left half, amounts on the
     * right, with total due taking 3 rows and a larger font. Amounts follow the cart through
     * AmountChangeAdapter.
     */
    public TotalPanel(IvHR owner) {
      super(owner);

      //---diverse
      setLayout(new JvGridLayout(10, 9));
      initLabel(lblSubtotalLabel, JvGridLayout.encode(0, 0, 5, 2), 1.3F, SwingConstants.LEFT);
      initLabel(lblTaxLabel, JvGridLayout.encode(0, 2, 5, 2), 1.3F, SwingConstants.LEFT);
      initLabel(lblDepositLabel, JvGridLayout.encode(0, 4, 5, 2), 1.3F, SwingConstants.LEFT);
      initLabel(lblTotalLabel, JvGridLayout.encode(0, 6, 5, 3), 1.8F, SwingConstants.LEFT);
      initLabel(lblSubtotalValue, JvGridLayout.encode(5, 0, 5, 2), 1.3F, SwingConstants.RIGHT);
      initLabel(lblTaxValue, JvGridLayout.encode(5, 2, 5, 2), 1.3F, SwingConstants.RIGHT);
      initLabel(lblDepositValue, JvGridLayout.encode(5, 4, 5, 2), 1.3F, SwingConstants.RIGHT);
      initLabel(lblTotalValue, JvGridLayout.encode(5, 6, 5, 3), 1.8F, SwingConstants.RIGHT);

      AmountChangeAdapter.bind(SaleFlow.getShopCart().SubTotal, lblSubtotalValue);
      AmountChangeAdapter.bind(SaleFlow.getShopCart().TotalTax, lblTaxValue);
      AmountChangeAdapter.bind(SaleFlow.getShopCart().Reservation.PaidAmount, lblDepositValue);
      AmountChangeAdapter.bind(SaleFlow.getShopCart().TotalDue, lblTotalValue);

      addMouseListener(totalMouseAdapter);
    }

    //---private
    private void initLabel(JvShadeLabel lbl, String contraints, float fontMultiplier, int halign) {
      lbl.setFont(new Font(Font.SANS_SERIF, Font.BOLD, VgsDef.fontEM(fontMultiplier)));
      lbl.setFrontColor(JvColor.fromHex("1c1c1c"));
      lbl.setShadeColor(JvColor.fromHex("ffffff", 128));
      lbl.setHorizontalAlignment(halign);
      // Labels are padded on the side they align to, 2×MARGIN away from the edge.
      if (halign == SwingConstants.RIGHT)
        lbl.setBorder(new EmptyBorder(0, 0, 0, MARGIN * 2));
      else
        lbl.setBorder(new EmptyBorder(0, MARGIN * 2, 0, 0));
      add(contraints, lbl);
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Insets ins = getInsets();
      // Separator at 71% of the height above the bottom inset. Example: height 200 with bottom
      // inset 10 gives round(190×0.71)=135.
      int y = Math.round((getHeight() - ins.bottom) * 0.71F);
      g.setColor(clrBorder);
      g.drawLine(ins.left + MARGIN, y, getWidth() - ins.right - MARGIN, y);
    }

    private final transient JvMouseAdapter totalMouseAdapter = new JvMouseAdapter() {
      @Override
      public void mouseEasyClicked(MouseEvent e) {
        super.mouseEasyClicked(e);

        // Only portfolio settlements react to a click: it opens the settlement receipt unless that
        // body is already active.
        if (getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.PortfolioSettlement))
          if (!Application.tpMain.isActiveBody(TPB_PortfolioSettlementReceipt.class)) {
            Application.tpMain.setActiveBody(new TPB_PortfolioSettlementReceipt(null), AnimationEffect.R2L, true);
          }
      }
    };
  }//TotalPanel

  // Warning banner above the body naming the transaction type, or the tax-exempt note for normal
  // sales.
  private class TransactionTypePanel extends JvComponent {
    //---private
    private final JvLabel lbl = new JvLabel(this, "", SwingConstants.CENTER);

    public TransactionTypePanel(IvHR owner) {
      super(owner);

      //---border
      final int m = VgsDef.BoardBtn.ButtonMargin;
      Border brdPadding = new EmptyBorder(m, m, m, m);
      Border brdBorder = new MatteBorder(0, 0, 1, 0, new Color(0, 0, 0, 64));

      //---setup
      setBorder(new CompoundBorder(brdBorder, brdPadding));
      setFillColor(VgsDef.Board.WarnBGColor);
      lbl.setForeground(new Color(0, 0, 0, 192));
      setLayout(new BorderLayout());
      add(lbl);
      VgsDef.Text.SectionFont.assignTo(lbl);
      // Starts hidden and changes only when the transaction type or tax-exempt flag changes.
      setVisible(false);
      getShopCart().Transaction.TransactionType.addDataChangeListener(trntypeChangeAdapter);
      getShopCart().TaxExempt.addDataChangeListener(trntypeChangeAdapter);
    }

    //---data change listeners
    private final transient IvDataChangeListener trntypeChangeAdapter = new JvDataChangeAdapter(this) {
      @Override
      public void dataChanged(Object source, JvNode field) {
        LookupItem type = getShopCart().Transaction.TransactionType.getLkValue();
        boolean visible = true;
        // A null or Normal type shows the banner only for tax-exempt carts; any other type shows
        // its description.
        if (type == null || type.isLookup(LkSNTransactionType.Normal)) {
          if (getShopCart().TaxExempt.getBoolean()) {
            lbl.setText(CFG.getLang().Sale.TaxExempt.getText());
          } else {
            visible = false;
          }
        } else {
          lbl.setText(type.getDescription(CFG.getLang()));
        }
        setVisible(visible);
      }
    };
  }//TransactionTypePanel

}//TPB_ShopCart
