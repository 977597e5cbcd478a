/*
 * Shows the details of the shop-cart item currently selected in the sale flow, in a task pad with
 * an info tab and a seat-map tab. Selection and hold events call enableDisable, which reads the
 * selection and passes it to setItem. A different item queues the creation of one
 * item-type-specific SCID panel in the info tab, and the previous panel is freed first. The nested
 * panel classes show one row per item detail, with actions that attach media, an account, a wallet
 * deposit, a biometric template or a description. The most recently edited detail is kept as
 * lastDetail and broadcast to every registered detail panel so each can refresh its copy action.
 */
package com.alvorio.app.pos.ui.shopcart;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.library.AccountSearchBean;
import com.alvorio.app.pos.library.BLPos;
import com.alvorio.app.pos.library.BLPosRight;
import com.alvorio.app.pos.ui.DlgBiometric;
import com.alvorio.app.pos.ui.IDlgBiometricListener;
import com.alvorio.app.pos.ui.ISearchListener;
import com.alvorio.app.pos.ui.TabShopCartSeatMap;
import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.app.pos.ui.account.TPB_AccountSearch;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvDataChangeListener;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvLockMap;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmInput;
import com.alvorio.forms.FrmInputAdapter;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOBiometric;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOCartSeat;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOProductOption;
import com.alvorio.ticket.dataobject.DOShopCart.DOShopCartItem.DOShopCartItemDetail;
import com.alvorio.ticket.library.ShopCartController;
import com.alvorio.ticket.lookup.LkSNBiometricCheckLevel;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.ticket.lookup.LkSNShopCartItemType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Container with a back button, a title, a save button and two tabs; the seat tab is visible only
 * for items that have a seat map.
 */
public class TPB_ShopCartItemDetails extends TaskPadTabContainer{
  private final HeaderTitle pTitle             = new HeaderTitle(this, CFG.getLang().Common.ShopCartDetail.getText());
  /**
   * Shared toolbar: TabInfo uses it as its toolbar, and its pDeDup panel is handed to
   * SCID_MatrixCell.
   */
  private final MatrixCellToolbar toolbar      = new MatrixCellToolbar(this);
  private final TabInfo tabInfo                = new TabInfo(this);
  private final TabShopCartSeatMap tabSeat     = new TabShopCartSeatMap(this);
  
  /**
   * Flushes the active SCID's data; it does nothing when no SCID is active.
   */
  private final JvAction aSaveAccount          = new SaveAccountAction(this);
  
  /**
   * The single type-specific panel currently inside tabInfo. It is freed and replaced on each
   * container rebuild, and it stays null when the item matches none of the handled types.
   */
  private SCID_Base activeSCID                 = null;
  /**
   * Compared by identity in setItem, so selecting the same object again triggers no rebuild.
   */
  private DOShopCartItem item                  = null;
  /**
   * The detail that last received media or an account through setMedia or setAccount;
   * CopyLastDetailsAction copies from it.
   */
  private DOShopCartItemDetail lastDetail;
  /**
   * Detail panels add themselves in their constructor and remove themselves in destroy, so freed
   * panels stop being refreshed.
   */
  private List<ILastDetailListener> lastDetailListeners = new ArrayList<ILastDetailListener>();
  /**
   * Prompt text built by WalletAction.showAmountDialog; the same text is reused as the error
   * message when the amount is below the minimum top-up.
   */
  private String hint;
  
  /**
   * Registers for selection and hold events, then calls enableDisable once so the current
   * selection is shown without waiting for an event.
   */
  public TPB_ShopCartItemDetails(IvHR owner){
    super(owner);
       
    addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
    addTool(pTitle, 6, 2, 1);
    addTool(new JvAppleBtn(this, aSaveAccount),1,4,1);
    
    addTab(tabInfo);
    addTab(tabSeat);
    
    JvEventDispatcher.addListener("EVENT_SelChanged" , enableDisableAdapter);
    JvEventDispatcher.addListener("EVENT_HoldChanged", enableDisableAdapter); 
    enableDisable();
  }
 
  /**
   * Listeners are notified only when the reference changes; setting the same detail twice notifies
   * once. Each listener reacts by calling refreshInfo.
   */
  private void setLastDetail(DOShopCartItemDetail lastDetail){
    if(this.lastDetail != lastDetail){
      this.lastDetail = lastDetail;
      for(ILastDetailListener deltailListener:lastDetailListeners) deltailListener.lastDetailChanged();
    }
  }
  /**
   * Hands the panel swap to JvThreadUtils.eventQueueInvokeLater instead of doing it inside
   * setItem.
   */
  private void createContainer(DOShopCartItem item){
    JvThreadUtils.eventQueueInvokeLater(new CreateContainerThread(this,item));
  }
  /**
   * Captures the item when the task is queued, so a later setItem does not change which item this
   * run builds for.
   */
  private class CreateContainerThread extends Thread{
    private final DOShopCartItem item;
    
    public CreateContainerThread(IvHR parent, DOShopCartItem item){
      this.item = item;
    }
    @Override
    public void run(){
      super.run();
      // The old panel is freed before a new one is added, so tabInfo holds at most one SCID.
      if(activeSCID != null){
        activeSCID.free();
        activeSCID = null;
      }
      // The order of checks decides the panel. A MatrixCell item comes first, then any item while
      // the sale flow is a voucher issue, then Portfolio, then Media. For example, a Portfolio
      // item during a VoucherIssue transaction gets SCID_VoucherIssue. Any other item type leaves
      // activeSCID null.
      if(item.ShopCartItemType.isLookup(LkSNShopCartItemType.MatrixCell    )) activeSCID = new SCID_MatrixCell(   TPB_ShopCartItemDetails.this,item,toolbar.pDeDup);
      else if(SaleFlow.isTransactionType(LkSNTransactionType.VoucherIssue)) activeSCID = new SCID_VoucherIssue(TPB_ShopCartItemDetails.this, item);
      else if(item.ShopCartItemType.isLookup(LkSNShopCartItemType.Portfolio )) activeSCID = new SCID_Portfolio(   TPB_ShopCartItemDetails.this,item);
      else if(item.ShopCartItemType. isLookup(LkSNShopCartItemType.Media    )) activeSCID = new SCID_Media(       TPB_ShopCartItemDetails.this,item);
      if(activeSCID!=null) TPB_ShopCartItemDetails.this.tabInfo.add(activeSCID);
    }
  }
  
  /**
   * Pulls the selected item from the sale flow and applies it; a null selection makes setItem
   * navigate back. The seat tab is shown only when the item has a SeatMapId.
   */
  private void enableDisable(){
    DOShopCartItem item = SaleFlow.getStepSelection().getSelItem();
    setItem(item);
    tabSeat.setVisible(item!=null && !item.SeatMapId.isNull());    
    // If the active tab has just been hidden, for example the seat tab after selecting an item
    // without a seat map, the view falls back to tabInfo.
    if(!getActiveTab2().isVisible()) setActiveTab(tabInfo);
    refreshTools();
  }
  /**
   * The active SCID gets the back action first. If its doBackAction returns true it has handled
   * the action, and the default navigation is skipped.
   */
  @Override
  protected void doBackAction(){
    boolean defaultBack = true;
    if(activeSCID!=null) if(activeSCID.doBackAction()) defaultBack=false;
    if(defaultBack) super.doBackAction();
  }
  /**
   * One adapter serves both dispatcher events; each event re-reads the selection through
   * enableDisable.
   */
  private final transient JvEventDispatcher.Listener enableDisableAdapter = new JvEventAdapter(this){
    @Override public void event(Object sender, String eventCode){enableDisable(); }
    
  };
  
  public SCID_Base getActiveSCID() { return activeSCID; }

  public DOShopCartItem getItem() { return item; }
  /**
   * A null item navigates the main task pad back. A new item rebuilds the info container and
   * notifies the seat tab. Passing the same object does nothing.
   */
  public void setItem(DOShopCartItem item){
    if(this.item != item){
      this.item = item;
      if(item==null) Application.tpMain.navigateBack();
      else{
        createContainer(item);          
        tabSeat.activeItemChanged(); 
      }
    }
  }
  
  /**
   * A vertical list of rounded panels, one per detail of its item. It listens for
   * EVENT_QuantityChanged to keep the panels in step with the item's detail list.
   */
  private class ItemDetailPanelList extends JvComponent implements JvEventDispatcher.Listener{
    /**
     * Links each detail to its wrapper panel, so a quantity change can find panels to free and
     * details that have no panel yet.
     */
    private final JvLockMap<DOShopCartItemDetail, JvRoundPanel> map = new JvLockMap<DOShopCartItemDetail, JvRoundPanel>();
    private final DOShopCartItem item;
    /**
     * The one selected detail panel or null, kept by ItemDetailPanel.setSelected.
     */
    private ItemDetailPanel selectedDetail = null;
    
    public ItemDetailPanelList(IvHR owner, DOShopCartItem item){
      super(owner);      
      this.item = item;
      
      setLayout(new JvBlockLayout());
      for(DOShopCartItemDetail detail:item.ItemDetailList.getItems()){
        add(createItemPanel(detail));
      }
      JvEventDispatcher.addListener("EVENT_QuantityChanged", this);
    }
    /**
     * Only the first panel built while nothing is selected starts selected. With three details,
     * the first panel's setSelected(true) sets selectedDetail, so the second and third start
     * unselected.
     */
    private JvRoundPanel createItemPanel(DOShopCartItemDetail detail){
      JvRoundPanel roundPanel = new JvRoundPanel(this); 
      ItemDetailPanel itemDetailPanel = new ItemDetailPanel(roundPanel, this, item, detail);
      roundPanel.setContent(itemDetailPanel); 
      map.put(detail, roundPanel);
      if(selectedDetail==null) itemDetailPanel.setSelected(true);
      return roundPanel;
    }
    /**
     * Identity comparison by a linear scan of the item's current detail list.
     */
    private boolean detailExists(DOShopCartItemDetail detail){
      for(DOShopCartItemDetail d:item.ItemDetailList.getItems()) if(d==detail) return true;
      return false;
    }
    /**
     * Ignores events from other items. Details that are no longer in the item are gathered in tbd
     * before their panels are freed. A second pass adds panels for details that have no panel in
     * the map.
     */
    public void event(Object sender, String eventCode){
      if(sender==item && "EVENT_QuantityChanged".equals(eventCode)){
        // free panels of removed details, then add panels for new details
        ArrayList<DOShopCartItemDetail> tbd = new ArrayList<DOShopCartItemDetail>();
        for(DOShopCartItemDetail detail:map.keySet()) {
          if(!detailExists(detail)) tbd.add(detail);
        }
        for(DOShopCartItemDetail detail:tbd){
          JvRoundPanel roundPanel = map.get(detail);
          if(roundPanel!=null) roundPanel.free();
        }
        for(DOShopCartItemDetail detail:item.ItemDetailList.getItems()){
          JvRoundPanel roundPanel = map.get(detail);
          if(roundPanel==null) add(createItemPanel(detail));
        }
      }
    }
  }
  
  /**
   * One detail row: pInfo shows labels, and the pButtons action bar is visible only while the row
   * is selected.
   */
  private class ItemDetailPanel extends JvComponent implements ILastDetailListener{
    private final JvAction aAddMedia = new AddMediaAction(this);      
    private final JvAppleBtn btnAddMedia = new JvAppleBtn(this, aAddMedia);
    private final JvAction aAddBiometric = new AddBiometricAction(this);
    private final JvAppleBtn btnAddBiometric = new JvAppleBtn(this, aAddBiometric);
    private final JvAction aCopyLastDetails = new CopyLastDetailsAction(this);
    private final JvAppleBtn btnCopyLastDetails = new JvAppleBtn(this, aCopyLastDetails);
    private final SearchAccountAction aSearchAccount= new SearchAccountAction(this);
    private final JvAppleBtn btnSearchAccount= new JvAppleBtn(this,aSearchAccount);
    private final JvAction aWallet = new WalletAction(this);
    private final JvAppleBtn btnWallet = new JvAppleBtn(this, aWallet);
    private final JvAction aVariableDescription = new VariableDescriptionAction(this);
    private final JvAppleBtn btnVariableDescription = new JvAppleBtn(this, aVariableDescription);
    private final JvAction aClear   = new ClearAction(this);
    private final JvAppleBtn btnClear = new JvAppleBtn(this, aClear); 
    private final JvComponent pInfo = new JvComponent(this);
    private final JvComponent pButtons = new JvComponent(this);
    private final JLabel lblPosition = createLabel(null, VgsDef.Text.TitleFont, VgsDef.Text.SubTitleColor, JLabel.CENTER);
    private final JLabel lblAccountInfo = createLabel("account_prs.png", VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, JLabel.LEFT);
    private final JLabel lblMediaCode = createLabel("media.png", VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, JLabel.LEFT);
    private final JLabel lblSeat = createLabel("chair.png", VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, JLabel.LEFT);
    private final JLabel lblWalletBalance = createLabel("wallet.png",  VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, JLabel.RIGHT);
    private final JLabel lblWalletDeposit = createLabel("add.png",  VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, JLabel.RIGHT);
    private final JLabel lblOptions = createLabel(null, VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, JLabel.LEFT);
    private final JLabel lblValidity = createLabel(null, VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, JLabel.LEFT);
    private final JLabel lblFirstUsageValidity = createLabel(null, VgsDef.Text.SubTitleFont, VgsDef.Text.TitleColor, JLabel.LEFT);
    
    private final ItemDetailPanelList pList;
    private final DOShopCartItem item;
    private final DOShopCartItemDetail detail;
    
    /**
     * A single listener instance, reused for every biometric enroll dialog opened from this row.
     */
    private final transient DlgBiometricAdapter dlgBiometricAdapter = new DlgBiometricAdapter();
    
    private boolean selected = false;  
    /**
     * The labels are filled and the action states set before the listeners are attached. The
     * quantity listener frees this row when its detail leaves the item, a click toggles selection,
     * and a note-count change refreshes the account icon badge.
     */
    public ItemDetailPanel(IvHR owner, ItemDetailPanelList pList, DOShopCartItem item, DOShopCartItemDetail detail){
      super(owner);

      this.pList = pList;
      this.item = item;
      this.detail = detail;
      
      setLayout(new JvBlockLayout());
      add(pInfo);
      add(pButtons);

      initInfoPanel();
      initButtonsPanel();
      refreshInfo();
      
      item.Quantity.addDataChangeListener(new QuantityChangeAdapter(this));      
      addMouseListener(new ThisMouseAdapter());     
      TPB_ShopCartItemDetails.this.lastDetailListeners.add(this);
      detail.AccountNoteCount.addDataChangeListener(new JvDataChangeAdapter(this){
        @Override public void dataChanged(Object source, JvNode field){ aSearchAccount.recalcIcon();}        
      });
      // The action's own constructor ran before detail was assigned, so the icon is recalculated
      // here now that detail is set.
      aSearchAccount.recalcIcon();
    }   
    /**
     * The grid has 20 columns and 2 rows. Position spans both rows at the left, account and media
     * are stacked beside it, options and date/seat texts sit in the middle, and wallet amounts sit
     * at the right. The border uses twice the button margin.
     */
    private void initInfoPanel(){
      int m = VgsDef.BoardBtn.ButtonMargin * 2;
      pInfo.setPreferredSize(new Dimension(0, VgsDef.FlatListItem.ItemHeight));
      pInfo.setLayout(new JvGridLayout(20,2));
      pInfo.setBorder(new EmptyBorder(m,m,m,m));
      pInfo.add(JvGridLayout.encode(0,0,1,2), lblPosition);
      pInfo.add(JvGridLayout.encode(1,0,7,1), lblAccountInfo);
      pInfo.add(JvGridLayout.encode(1,1,7,1), lblMediaCode);
      pInfo.add(JvGridLayout.encode(8,0,8,1), lblOptions);
      pInfo.add(JvGridLayout.encode(8,1,8,1), lblSeat);
      // lblSeat, lblValidity and lblFirstUsageValidity share one cell. refreshInfo shows at most
      // one of them, in the priority seat, then validity, then first usage.
      pInfo.add(JvGridLayout.encode(8,1,8,1), lblValidity);
      pInfo.add(JvGridLayout.encode(8,1,8,1), lblFirstUsageValidity);
      pInfo.add(JvGridLayout.encode(16,0,4,1), lblWalletBalance);
      pInfo.add(JvGridLayout.encode(16,1,4,1), lblWalletDeposit);
      // The wallet labels are right-aligned with their text placed left of the icon.
      lblWalletBalance.setHorizontalTextPosition(JLabel.LEFT);
      lblWalletDeposit.setHorizontalTextPosition(JLabel.LEFT);
    }
    
    /**
     * Rebuilds the bar from scratch through removeAll, so repeated calls from refreshInfo do not
     * pile up buttons. The biometric and description buttons take the next slot only while
     * visible, and Clear always sits in the last column. For example, with biometric hidden and
     * description visible: media 0, account 1, wallet 2, description 3, copy 4, clear 7.
     */
    private void initButtonsPanel(){
      JvThreadUtils.eventQueueInvokeLater(new Thread(){
        @Override public void run(){
          pButtons.setPreferredSize(new Dimension(0, VgsDef.FlatListItem.ItemHeight));
          pButtons.setLayout(new JvGridLayout(8,1));
          // Uses the selected state at the time the queued task runs.
          pButtons.setVisible(selected);  
          pButtons.removeAll();
          int i=0;
          pButtons.add(JvGridLayout.encode(i++,0,1,1), btnAddMedia);
          pButtons.add(JvGridLayout.encode(i++,0,1,1), btnSearchAccount);
          pButtons.add(JvGridLayout.encode(i++,0,1,1), btnWallet);          
          if(btnAddBiometric.isVisible()) pButtons.add(JvGridLayout.encode(i++,0,1,1), btnAddBiometric);
          if (btnVariableDescription.isVisible()) pButtons.add(JvGridLayout.encode(i++,0,1,1), btnVariableDescription);
          pButtons.add(JvGridLayout.encode(i++,0,1,1), btnCopyLastDetails);
          pButtons.add(JvGridLayout.encode(7,0,1,1), btnClear);
          // Integer division; a 1080-pixel screen gives 43-pixel icons.
          int iconSize = VgsDef.ScreenHeight / 25;
          btnAddMedia.setIconSize(iconSize);
          btnSearchAccount.setIconSize(iconSize);
          btnWallet.setIconSize(iconSize);
          btnAddBiometric.setIconSize(iconSize);
          btnVariableDescription.setIconSize(iconSize);
          btnCopyLastDetails.setIconSize(iconSize);
          btnClear.setIconSize(iconSize);
        }
      });
    }
    /**
     * Recomputes every label and action state from detail. It is called after each edit and
     * whenever lastDetail changes.
     */
    private void refreshInfo(){
      lblPosition.setText(detail.Position.getString());
      
      // When the detail has no own account, it falls back to the account the controller inherits
      // for the item. A null result displays the anonymous-account text.
      String accountId   = detail.AccountId.isNull(  SaleFlow.shopCartController.inheritAccountId(item));
      String accountName = detail.AccountName.isNull(SaleFlow.shopCartController.inheritAccountName(item));
      if(accountId==null){
        lblAccountInfo.setText(CFG.getLang().Account.AnonymousAccount.getText());
        lblAccountInfo.setForeground(VgsDef.Text.SubTitleColor);
      }else{
        lblAccountInfo.setText(accountName);
        lblAccountInfo.setForeground(VgsDef.Text.TitleColor);
      }
      // Multiple codes are joined with ", ". With no codes, the new-media text is shown.
      if(JvArray.isEmpty(detail.MediaCodeRef.getArray())) lblMediaCode.setText(CFG.getLang().Common.NewMedia.getText());
      else                                                lblMediaCode.setText(JvArray.arrayToString(detail.MediaCodeRef.getArray(),", "));
    
      // Only items with seat allocation show seats. Seat names are joined with " - ", and an empty
      // seat list shows the not-selected text.
      lblSeat.setVisible(ShopCartController.isItemSeatAllocation(item));
      if(lblSeat.isVisible()){
        if(detail.SeatList.isEmpty()) lblSeat.setText(CFG.getLang().Common.NotSelected.getText());
        else {
          String s = "";
          for(DOCartSeat seat:detail.SeatList) {
            if (s.length()>0) s+=" - ";
            s+=seat.SeatName.getEmptyString();
          }
          lblSeat.setText(s);
        }
      }
      // Shown only when no seat label is visible and at least one bound exists. Both bounds use
      // the from-to text; otherwise the single bound is appended to the from or to text.
      lblValidity.setVisible(!lblSeat.isVisible() && (!detail.ValidDateFrom.isNull() || !detail.ValidDateTo.isNull()));
      if(lblValidity.isVisible()) {
        if(!detail.ValidDateFrom.isNull()) {
          if(!detail.ValidDateTo.isNull())
            lblValidity.setText(CFG.getLang().Common.ValidFromTo.getText( new String[]{CFG.format(detail.ValidDateFrom.getDate2(), VgsDef.ShortDateFormat), CFG.format(detail.ValidDateTo.getDate2(), VgsDef.ShortDateFormat)}));
          else 
            lblValidity.setText(CFG.getLang().Common.ValidFrom.getText()+" " + CFG.format(detail.ValidDateFrom.getDate2(), VgsDef.ShortDateFormat));
        }else lblValidity.setText(CFG.getLang().Common.ValidTo.getText()+" " + CFG.format(detail.ValidDateTo.getDate2(), VgsDef.ShortDateFormat));
      }
      // Same rule as validity, but it also yields to a visible validity label.
      lblFirstUsageValidity.setVisible(!lblSeat.isVisible() && !lblValidity.isVisible() && (!detail.FirstUsageDateFrom.isNull() || !detail.FirstUsageDateTo.isNull()));
      if(lblFirstUsageValidity.isVisible()) {
        if(!detail.FirstUsageDateFrom.isNull()) {
          if(!detail.FirstUsageDateTo.isNull())
            lblFirstUsageValidity.setText(CFG.getLang().Common.FirstUsageFromTo.getText( new String[]{CFG.format(detail.FirstUsageDateFrom.getDate2(), VgsDef.ShortDateFormat), CFG.format(detail.FirstUsageDateTo.getDate2(), VgsDef.ShortDateFormat)}));
          else 
            lblFirstUsageValidity.setText(CFG.getLang().Common.FirstUsageFrom.getText()+" " + CFG.format(detail.FirstUsageDateFrom.getDate2(), VgsDef.ShortDateFormat));
        }else lblFirstUsageValidity.setText(CFG.getLang().Common.FirstUsageTo.getText()+" " + CFG.format(detail.FirstUsageDateTo.getDate2(), VgsDef.ShortDateFormat));
      }
      // Balance and deposit are shown together whenever either amount is nonzero.
      boolean wallet = detail.WalletBalance.getMoney()!=0 || detail.WalletDeposit.getMoney()!=0;
      lblWalletBalance.setVisible(wallet);
      lblWalletBalance.setText(CFG.getMainCurrencyFormatter().format(detail.WalletBalance));
      lblWalletDeposit.setVisible(wallet);      
      lblWalletDeposit.setText(CFG.getMainCurrencyFormatter().format(detail.WalletDeposit));
      
      // Option names are joined with ", ", and a nonzero optional price is appended in
      // parentheses. A ticket description is prefixed with " - " as separator; for example,
      // description D and option A give "D - A".
      String options = "";
      for(DOProductOption option:item.OptionList.getItems()){
        if(options.length()>0) options+=", ";
        options+=option.AttributeItemName.getEmptyString();
        if(option.OptionalPrice.getMoney()!=0) options+= " ("+JvString.formatCurr(option.OptionalPrice.getMoney())+")";
      }
      if(!detail.TicketDescription.isNull()){
        if(options.length()>0) options = " - "+options;
        options = detail.TicketDescription.getString()+options;
      }
      lblOptions.setText(options);
      
      // Most actions need an editable cart. Adding media is also blocked when the item forces
      // media generation. Account search stays enabled on a read-only cart when the detail already
      // has an account, which opens the edit view. Copy is enabled only when a last detail exists
      // and it is not this one.
      aAddMedia.setEnabled(SaleFlow.shopCartController.isShopCartEditable() && !item.ForceMediaGeneration.getBoolean());
      aSearchAccount.setEnabled(SaleFlow.shopCartController.isShopCartEditable() || !detail.AccountId.isNull());
      aWallet.setEnabled(SaleFlow.shopCartController.isShopCartEditable());
      aClear.setEnabled(SaleFlow.shopCartController.isShopCartEditable());
      aCopyLastDetails.setEnabled(lastDetail!=null && lastDetail!=detail);
      // Enrollment is enabled only while the account has no biometric template. It is visible only
      // with the biometric right and a check level other than None.
      aAddBiometric.setEnabled(SaleFlow.shopCartController.isShopCartEditable() && detail.AccountBioTemplateCount.getInt()==0);
      aAddBiometric.setVisible(CFG.getRights().Biometric.getBoolean() && !item.BiometricCheckLevel.isNull() && !item.BiometricCheckLevel.isLookup(LkSNBiometricCheckLevel.None));
      aVariableDescription.setEnabled(SaleFlow.shopCartController.isShopCartEditable());      
      aVariableDescription.setVisible( item.VariableDescription.getBoolean() == true);
      // Rebuilds the bar so visibility changes of the optional buttons take effect.
      initButtonsPanel();
    }
    
    /**
     * The icon is drawn at one third of the board button icon size.
     */
    private JLabel createLabel(String iconName, JvFont font, Color color, int hAlign){
      JLabel lbl = new JLabel();
      font.assignTo(lbl);
      lbl.setForeground(color);
      lbl.setHorizontalAlignment(hAlign);
      if(iconName!=null) lbl.setIcon(JvImageCache.getIcon(iconName, VgsDef.BoardBtn.IconSize /3));
      return lbl;
    }
    
    private class QuantityChangeAdapter extends JvHRObject implements IvDataChangeListener{
      public QuantityChangeAdapter(IvHR owner){
        super(owner);
      }
      /**
       * Any quantity change rechecks membership by identity; a row whose detail was removed frees
       * itself.
       */
      @Override public void dataChanged(Object source, JvNode field){
        boolean found = false;
        for(DOShopCartItemDetail d:item.ItemDetailList.getItems()) if(d==detail){found=true;break;}
        if(!found) ItemDetailPanel.this.free();
      }
    }
    
    private class ThisMouseAdapter extends JvMouseAdapter {
      @Override public void mouseEasyClicked(MouseEvent e) {
        super.mouseEasyClicked(e);
        setSelected(!selected);
      }
    }
    
    /**
     * Deselecting the previous row happens under a lock on the outer instance. Trace: with A
     * selected, B.setSelected(true) calls A.setSelected(false), which clears selectedDetail and
     * hides A's bar; then selectedDetail becomes B.
     */
    public void setSelected(boolean selected){
      if(this.selected!=selected){
        synchronized(TPB_ShopCartItemDetails.this){
          if(selected){
            if(pList.selectedDetail!=null) pList.selectedDetail.setSelected(false);
            pList.selectedDetail = this;
          }else pList.selectedDetail=null;
        }
        this.selected = selected;
        pButtons.setVisible(selected);
        revalidate();
        repaint();
      }
    }
    
    /**
     * The controller is called only when the amount actually changes, so clearing an already-zero
     * deposit makes no call.
     */
    private void updateWalletDeposit(long amount){
      long oldValue = detail.WalletDeposit.getMoney();
      if(oldValue != amount) SaleFlow.shopCartController.updateDetailWalletDeposit(item, detail, amount);
    }
    /**
     * The selected row gets a vertical gradient; unselected rows are filled white.
     */
    @Override protected void paintComponent(Graphics g) {
      if(selected) JvGraphics.fillVertGradient(g, getOuterRect(),JvColor.fromHex("f9f9f9"), JvColor.fromHex("dadada"));
      else{
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }
    private class AddMediaAction extends JvAction{
      public AddMediaAction(IvHR owner){
        super(owner);
        setIconName("font-awesome-\uf463");
      }
      @Override public void execute(ActionEvent e){
        FrmMediaPickup.execute(true, true, true, true, new FrmMediaPickupAdapter(){
          // A code found among external media is rejected before anything is stored. During
          // upgrade or downgrade, a known media must belong to the portfolio's account.
          @Override public void mediaRead(String mediaCode, String mediaData, DOMediaRef mediaRef, boolean manualInput){
            if(WsBO.media_ExternalMediaCodeExists(mediaCode)) throw new EUserException(CFG.getLang().Media.MadiaCodeFoundInExtMedia.getText());
            if(SaleFlow.shopCartController.isTransactionType(LkSNTransactionType.UpgradeDowngrade)){
              // For upgrade/downgrade a known media must belong to the portfolio's account; a
              // portfolio without an account accepts any media.
              boolean sameAccount = item.Portfolio.AccountId.isNull() || mediaRef==null || item.Portfolio.AccountId.isSameString(mediaRef.AccountId);
              if (!sameAccount) throw new EUserException(CFG.getLang().Account.MediaLinkedToAnotherAccountError.getText());
            }
            setMedia(mediaCode, mediaData, mediaRef);
            
            // The total is the deposit the controller computes for the media's main portfolio plus
            // its existing balance. Example: cap 100, balance 80, computed deposit 30 gives 110,
            // so this detail's deposit is reset to 0 and a message is shown. Unknown media keeps
            // the total at 0.
            long totalWalletAmount = 0;
            if (mediaRef!=null) totalWalletAmount = SaleFlow.shopCartController.calculateWalletDeposit(mediaRef.MainPortfolioId.getString()) + mediaRef.WalletBalance.getMoney();
            if(totalWalletAmount > CFG.getRights().WalletCap.getMoney()){
              SaleFlow.shopCartController.updateDetailWalletDeposit(item, detail, 0);
              MsgDlg.showMessage(CFG.getLang().Common.WalletDepositError.getText());
            }
            refreshInfo();
          }          
        });
      }
    }
    
    /**
     * Unknown media (mediaRef null) is recorded once in MediaCodeNew. Known media copies the
     * portfolio, account and wallet balance, gets a fresh portfolio group, clears MediaCodeNew and
     * links to the portfolio. In both cases the code is added once to MediaCodeRef, and this
     * detail becomes lastDetail, which refreshes every row.
     */
    private void setMedia(String mediaCode, String mediaData, DOMediaRef mediaRef){
      if(mediaRef==null) {
        if(!detail.MediaCodeNew.contains(mediaCode)) detail.MediaCodeNew.addString(mediaCode);
      } else{
        detail.PortfolioGroup.setString(BLPos.generatePortfolioGroup());
        detail.PortfolioId.assign(mediaRef.PortfolioId);
        detail.MainPortfolioId.assign(mediaRef.MainPortfolioId);
        detail.AccountId.assign(mediaRef.AccountId);
        detail.AccountCode.assign(mediaRef.AccountCode);
        detail.AccountName.assign(mediaRef.AccountName);
        detail.WalletBalance.assign(mediaRef.WalletBalance);
        detail.MediaCodeNew.setString(null);
        detail.LinkToPortfolio.setBoolean(true);        
      }
      if(!detail.MediaCodeRef.contains(mediaCode) && mediaCode!=null) detail.MediaCodeRef.addString(mediaCode);
      detail.MediaData.setString(mediaData);
      TPB_ShopCartItemDetails.this.setLastDetail(detail);
    }
    private class DlgBiometricAdapter implements IDlgBiometricListener{
      @Override public void biometricTemplateAcquired(byte[] bioTemplate, LookupItem bioType){
        setBiometricTemplate(bioTemplate,bioType);
      }
      /**
       * The verification result is not used by this enrollment flow.
       */
      @Override public void biometricVerificationResult(boolean isValid){ }
    }
    /**
     * Replaces any earlier templates, so the detail holds exactly one biometric entry afterwards.
     */
    private void setBiometricTemplate(byte[] bioTemplate, LookupItem bioType){
      detail.BiometricList.clear();
      DOBiometric biometric = (DOBiometric)detail.BiometricList.add();
      biometric.BiometricType.setLkValue(bioType);
      biometric.Template.setBytes(bioTemplate);
    }
    private class AddBiometricAction extends JvAction{
      public AddBiometricAction(IvHR owner){
        super(owner);
        setIconName("brdgly-biometric.png");
      }
      @Override public void execute(ActionEvent e){
        DlgBiometric.showEnrollDialog(item.ProductName.getString(), detail.AccountName.getString(), dlgBiometricAdapter);  
      }
    }
    /**
     * With no own or inherited account, it opens account search filtered by the product's account
     * category and with this action as listener. Otherwise it opens the edit view for that
     * account. done applies the chosen account.
     */
    private class SearchAccountAction extends JvAction implements ISearchListener<AccountSearchBean>{
      public SearchAccountAction(IvHR owner){
        super(owner);
        recalcIcon();
      }
      /**
       * The null check matters because this action is created in a field initializer, before the
       * row's detail has been assigned.
       */
      private void recalcIcon() {
        setIconName("font-awesome-\uf007");
        setSubIcon(detail != null && detail.AccountNoteCount.getInt() > 0 ? NvSubIcon.Note : NvSubIcon.None);
      }
      @Override public void execute(ActionEvent e){
        String accountId = detail.AccountId.isNull(SaleFlow.shopCartController.inheritAccountId(item));
        if (accountId==null) getTaskPad().setActiveBody(new TPB_AccountSearch(null,item.ProductAccountCategoryId.getString(),this), JvSlidablePanel.AnimationEffect.R2L, true);
        else getTaskPad().setActiveBody(new TPB_AccountEdit(null,accountId,null), JvSlidablePanel.AnimationEffect.R2L, true);
      }
      @Override public void done(AccountSearchBean obj){
        setAccount(obj.account);
        refreshInfo();
      }     
    }
    /**
     * The read-right check throws before any field is written, so a denied account leaves the
     * detail unchanged. On success, the detail links to the portfolio and becomes lastDetail.
     */
    private void setAccount(DOAccountRef account){
      if(!LkSNRightLevel.Read.check(BLPosRight.getEntityRightLevel(account)))throw new EUserException(CFG.getLang().Common.PermissionDenied.getText());
      detail.AccountId.assign(account.AccountId);
      detail.AccountCode.assign(account.AccountCode);
      detail.AccountName.assign(account.DisplayName);
      detail.AccountFirstName.assign(account.FirstName);
      detail.AccountLastName.assign(account.LastName);
      detail.LinkToPortfolio.setBoolean(true);
      detail.AccountBioTemplateCount.assign(account.BiometricTemplateCount);
      detail.AccountNoteCount.assign(account.NoteCount);
      TPB_ShopCartItemDetails.this.setLastDetail(detail);
    }
    private class VariableDescriptionAction extends JvAction{
      public VariableDescriptionAction(IvHR owner){
        super(owner);
        setIconName("brdgly-description.png");
      }
      @Override public void execute(ActionEvent e){
        FrmInput.execute(getIconName(), CFG.getLang().Product.VariableDescription.getText(), null, detail.TicketDescription.getString(), new FrmInputAdapter(){
          @Override public void done(String text){
            // The input is trimmed and passed through JvString.getNull before it is stored.
            // refreshInfo adds the description to the options text only when the field is not
            // null.
            detail.TicketDescription.setString(JvString.getNull(JvString.getEmpty(text).trim()));
            refreshInfo();
          }
        });
      }
    } 
    
    private class CopyLastDetailsAction extends JvAction{
      public CopyLastDetailsAction(IvHR owner){
        super(owner);
        setIconName("font-awesome-\uf24d");
      }
      /**
       * Copies the account, portfolio, wallet balance and media fields from lastDetail. Wallet
       * deposit, biometric data and description are not copied. The row refreshes even when there
       * is nothing to copy.
       */
      @Override public void execute(ActionEvent e){
        if(lastDetail!=null){
          detail.AccountId.assign(lastDetail.AccountId);
          detail.AccountCode.assign(lastDetail.AccountCode);
          detail.AccountName.assign(lastDetail.AccountName);
          detail.PortfolioGroup.assign(lastDetail.PortfolioGroup);
          detail.PortfolioId.assign(lastDetail.PortfolioId);
          detail.MainPortfolioId.assign(lastDetail.MainPortfolioId);          
          detail.AccountId.assign(lastDetail.AccountId);
          detail.AccountCode.assign(lastDetail.AccountCode);
          detail.AccountName.assign(lastDetail.AccountName);
          detail.AccountBioTemplateCount.assign(lastDetail.AccountBioTemplateCount);
          detail.AccountNoteCount.assign(lastDetail.AccountNoteCount);
          detail.WalletBalance.assign(lastDetail.WalletBalance);
          detail.MediaCodeNew.assign(lastDetail.MediaCodeNew);
          detail.MediaCodeRef.assign(lastDetail.MediaCodeRef);
          detail.MediaData.assign(lastDetail.MediaData);
        }
        refreshInfo();
      }
    }
    
    private class ClearAction extends JvAction{
      public ClearAction(IvHR owner){
        super(owner);
        setIconName("font-awesome-\uf12d");
      }
      /**
       * Clears the account, portfolio, media and balance fields. The deposit goes through
       * updateWalletDeposit so the controller records it. Description and biometric data are kept.
       */
      @Override public void execute(ActionEvent e){
        detail.PortfolioGroup.setString(null);
        detail.PortfolioId.setString(null);
        detail.MainPortfolioId.setString(null);
        detail.AccountId.setString(null);
        detail.AccountCode.setString(null);
        detail.AccountName.setString(null);
        detail.AccountBioTemplateCount.setString(null);
        detail.AccountNoteCount.setString(null);
        detail.MediaCodeNew.setString(null);
        detail.MediaCodeRef.setString(null);
        detail.WalletBalance.setString(null);
        detail.MediaData.setString(null);
        updateWalletDeposit(0L);
        refreshInfo();
      }
    }
    private class WalletAction extends JvAction{
      public WalletAction(IvHR owner){
        super(owner);
        setIconName("font-awesome-\uf155");
      }
      /**
       * With a minimum top-up configured, the hint shows that formatted minimum; otherwise it is
       * the plain amount text.
       */
      private void showAmountDialog(String defaultText){
        if(CFG.getRights().WalletMinimumTopup.isNull()) hint=CFG.getLang().Common.Amount.getText();
        else hint = CFG.getLang().Common.MinimumAmount.getText(new String[]{JvString.formatCurr(CFG.getRights().WalletMinimumTopup.getMoney())});
        
        FrmInput.execute("wallet.png", CFG.getLang().Common.Amount.getText(), hint, defaultText, new FrmInputAdapter(){
          @Override public void done(String text){
            // A comma is accepted as decimal separator, so "12,50" parses as 12.50. Unparseable
            // text becomes 0. The minimum is checked before zero, so with a minimum set, bad input
            // reports the hint. Entering the current deposit changes nothing.
            long amount = FtCurrency.encodeMoney(JvString.strToFloatDef(JvString.replace(text,",","."), 0));
            if(!CFG.getRights().WalletMinimumTopup.isNull() && amount<CFG.getRights().WalletMinimumTopup.getMoney()) throw new EUserException(hint);
            if(amount==0) throw new EUserException(CFG.getLang().Common.InvalidAmount.getText());
            if(amount==detail.WalletDeposit.getMoney()) return;
            // The cap is checked with the portfolio, the current deposit, the new amount and the
            // balance before the deposit is written.
            SaleFlow.shopCartController.checkWalletCap(detail.MainPortfolioId.getString(), detail.WalletDeposit.getMoney(), amount, detail.WalletBalance.getMoney());
            updateWalletDeposit(amount);
            refreshInfo();
          }          
        });
      }
      @Override public void execute(ActionEvent e){
        showAmountDialog("");
      }
    }

    /**
     * Called for every registered row when lastDetail changes, so each row re-evaluates its copy
     * action.
     */
    public void lastDetailChanged(){
      refreshInfo();
    }
    
    /**
     * Unregisters first, so later lastDetail changes no longer reach this freed row.
     */
    @Override protected void destroy(){
      TPB_ShopCartItemDetails.this.lastDetailListeners.remove(this);
      super.destroy();
    }
  }  
  private class SaveAccountAction extends JvAction{
    public SaveAccountAction(IvHR owner){
      super(owner);
      setIconName("save.png");      
    }
    @Override public void execute(ActionEvent e){
      if(TPB_ShopCartItemDetails.this.activeSCID!=null) TPB_ShopCartItemDetails.this.activeSCID.flushData();
    }
  }
  /**
   * Info tab holding the active SCID in its BorderLayout and showing the shared toolbar.
   */
  private class TabInfo extends TaskPadTabContent{
    public TabInfo(TaskPadTabContainer container){
      super(container);
      setTitle(CFG.getLang().Common.Info.getText());
      setIconName("font-awesome-\uf05a");
      setToolbar(toolbar);
      setLayout(new BorderLayout());
    }
  }
  /**
   * Toolbar body whose pDeDup panel is given to SCID_MatrixCell to fill.
   */
  private class MatrixCellToolbar extends TaskPadBody{
    private final JvComponent pDeDup = new JvComponent(this);
    
    public MatrixCellToolbar(IvHR owner){
      super(owner);
      
      setLayout(new BorderLayout());
      add(pDeDup);
    }
  }
  /**
   * Implemented by detail rows to react when lastDetail changes.
   */
  private interface ILastDetailListener{
    void lastDetailChanged();
  }
}
