/*
 * Shows one portfolio's wallet activity as a scrollable list and can print a recap receipt of it.
 * The constructor starts a background load through WsBO. endSearch stores the returned list and
 * enables the receipt action. It then builds a fresh content component with one row per activity,
 * plus an indented sale-item block for transaction entries, and swaps it into the scroll pane on
 * the Swing event thread. The receipt action reads the stored activityList, so it prints only
 * after a load has completed, summing the activities into a print data object handed to
 * PrintReceiptThread.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.PrintReceiptThread;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.dataobject.DOWalletActivity;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TPB_WalletActivity extends TaskPadBody
{
  /**
   * Created disabled; endSearch enables it once activityList holds data.
   */
  private final ReceiptAction aReceipt =new ReceiptAction(this);
  private final JvTouchScrollPane pScroll =new JvTouchScrollPane(this,null);

  private final String portfolioId;
  /**
   * Stays null until the first load finishes; ReceiptAction checks this before building a receipt.
   */
  private ArrayList<DOWalletActivity> activityList =null;

  public TPB_WalletActivity(IvHR owner, String portfolioId0)
  {
    super(owner);
    portfolioId =portfolioId0;

    addTool(new JvAppleBtn(this,aBackAction  ),1,2,1);
    addTool(new HeaderTitle(this,"Wallet activity"),6,2,1);
    addTool(new JvAppleBtn(this,aReceipt),1,4,1);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(pScroll);
    // Called last so the tools and the scroll pane already exist when endSearch swaps in content.
    startSearch();
  }
  
  private void startSearch()
  {
    setLoading(true);
    // The web service call runs off the UI thread. The finally block clears the loading state even
    // if the call throws; in that case endSearch is never reached and activityList stays null.
    JvThreadUtils.run(new Thread() {
      @Override
      public void run()
      {
        try {
          endSearch(WsBO.portfolio_GetWalletActivity(portfolioId,null));
        }
        finally {
          setLoading(false);
        }
      }
    });
  }
  private void endSearch(DOCmd_Portfolio.DOAnswer.DOGetWalletActivityAnswer ansDO)
  {
    activityList =ansDO.ActivityList.getItems();
    aReceipt.setEnabled(true);
    
    // The new component tree is built on the worker thread and only attached to the scroll pane
    // later, inside invokeLater.
    final JvComponent newContent =new JvComponent(this);
    newContent.setFillColor(Color.WHITE);
    newContent.setLayout(new JvBlockLayout());
    for (DOWalletActivity activityDO : ansDO.ActivityList.getItems()) {
      newContent.add(new ActivityPanel(newContent,activityDO));
      // Only entries of entity type Transaction get the sale-item block beneath their row; all
      // others show as a single row.
      if (activityDO.EntityType.isLookup(new LookupItem[] {LkSNEntityType.Transaction})) {
        newContent.add(new TransactionPanel(newContent,activityDO));
      }
    }
    SwingUtilities.invokeLater(new Thread() {
      @Override
      public void run()
      {
        // The previous content is freed before being replaced, so repeated loads do not keep old
        // trees alive.
        JvComponent oldContent=pScroll.getContent();
        if(oldContent!=null)
          oldContent.free();
        pScroll.setContent(newContent);
        pScroll.forceRepaint();
      }
    });
  }

  private class ActivityPanel extends TaskPadListItem
  {
    public ActivityPanel(IvHR owner, DOWalletActivity activityDO)
    {
      super(owner);
      setLayout(new JvGridLayout(22,2));

      add(JvGridLayout.encode(0,0,1,2),new JvLabel(this,JvImageCache.getIcon(activityDO.IconName.  getString(),VgsDef.FlatListItem.IconSize)));
      add(JvGridLayout.encode(1,0,6,1),createLBL (activityDO.EntityCode.    getString(),true));
      add(JvGridLayout.encode(1,1,6,1),createLBL (CFG.format(activityDO.LogDateTime.getDate2(),VgsDef.ShortDateTimeFormat),false));
      add(JvGridLayout.encode(7,0,10,1),createLBL (activityDO.LocationName.getString(),true));
      add(JvGridLayout.encode(7,1,10,1),createLBL (activityDO.WorkstationName.getString(),false));
      JvLabel lblAmount=createLBL (CFG.formatMainCurr(activityDO.Amount),true,4,0);
      // Negative amounts use the error color, e.g. -5.00 is drawn in that color while 5.00 keeps
      // the default.
      if(activityDO.Amount.getMoney()<0)
        lblAmount.setForeground(VgsDef.Text.ErrorColor);
      add(JvGridLayout.encode(20,0,2,1),lblAmount);
    }
  }

  private class TransactionPanel extends JvComponent
  {
    public TransactionPanel(IvHR owner, DOWalletActivity activityDO)
    {
      super(owner);
      // The 50-pixel left inset indents the sale items under their activity row.
      setBorder(new EmptyBorder(0,50,0,VgsDef.BoardBtn.ButtonMargin));
      setLayout(new JvBlockLayout());
      for (DOWalletActivity.DOWalletSaleItem siDO : activityDO.Transaction.SaleItemList.getItems()) {
        add(new SaleItemPanel(this,siDO));
      }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      JvRectangle r=getInnerRect();
      // Fills the inner rectangle light grey, then draws a border line on its last pixel row to
      // separate it from the next activity.
      g.setColor(JvColor.fromHex("f4f4f4"));
      g.fillRect(r.x,r.y,r.width,r.height);
      g.setColor(VgsDef.FlatListItem.BorderColor);
      g.drawLine(r.x,r.y+r.height-1,r.x+r.width,r.y+r.height-1);
    }

  }

  private class SaleItemPanel extends JvComponent
  {
    public SaleItemPanel(IvHR owner, DOWalletActivity.DOWalletSaleItem siDO)
    {
      super(owner);
      // Each sale-item row is half the normal list item height.
      setPreferredSize(0,Math.round(VgsDef.FlatListItem.ItemHeight*0.5f));
      setLayout(new JvGridLayout(20,1));
      
      add(JvGridLayout.encode(0 ,0,10,1),createLabel(siDO.ProductName.getString(),SwingConstants.LEFT));
      // For example, quantity 2 and unit amount 3.50 give "2 x " followed by the formatted 3.50.
      add(JvGridLayout.encode(12,0,4 ,1),createLabel(siDO.Quantity.getInt()+" x "+CFG.formatMainCurr(siDO.UnitAmount),SwingConstants.RIGHT));
      add(JvGridLayout.encode(16,0,4 ,1),createLabel(CFG.formatMainCurr(siDO.TotalAmount),SwingConstants.RIGHT));
    }

    private JvLabel createLabel(String text, int hAlign)
    {
      JvLabel lbl=new JvLabel(this,text,hAlign);
      int m=VgsDef.BoardBtn.ButtonMargin;
      lbl.setBorder(new EmptyBorder(m,m,m,m));
      VgsDef.Text.SectionFont.assignTo(lbl);
      return lbl;
    }
  }
  private class ReceiptAction extends JvAction
  {

    public ReceiptAction(IvHR owner)
    {
      super(owner);
      setIconName("receipt.png");
      setCaption(CFG.getLang().Receipt.Receipt.getText());
      setEnabled(false);
    }

    @Override
    public void execute(ActionEvent e)
    {
      // Clicks before any load has completed do nothing.
      if(activityList!=null) {
        DOPrint_TrnReceipt receiptDO=new DOPrint_TrnReceipt();
        // Header fields come from the current fiscal date, time, workstation and user, not from
        // the activities themselves.
        receiptDO.Transaction.TransactionFiscalDate.setDate2(CFG.getFiscalDate());
        receiptDO.Transaction.TransactionDateTime.setDate2(JvDate2.now());
        receiptDO.Transaction.WorkstationCode.assign(CFG.getCurrWorkstation().WorkstationCode);
        receiptDO.Transaction.WorkstationName.assign(CFG.getCurrWorkstation().WorkstationName);
        receiptDO.Transaction.LocationCode.assign(CFG.getCurrWorkstation().LocationCodeExt);
        receiptDO.Transaction.LocationName.assign(CFG.getCurrWorkstation().LocationName);
        receiptDO.Transaction.OpAreaCode.assign(CFG.getCurrWorkstation().OpAreaCodeExt);
        receiptDO.Transaction.OpAreaName.assign(CFG.getCurrWorkstation().OpAreaName);
        receiptDO.Transaction.UserName.assign(CFG.getCurrUser().UserName);
        
        for (DOWalletActivity activityDO : activityList) {
          // The total is the signed sum of every activity amount, e.g. a +20.00 deposit and a
          // -8.00 payment give 12.00.
          receiptDO.Transaction.TotalAmount.setMoney(receiptDO.Transaction.TotalAmount.getMoney()+activityDO.Amount.getMoney());
          // Each activity takes exactly one branch. A positive amount becomes one Deposit line. A
          // non-positive settlement becomes one Settlement line. Every other non-positive entry
          // expands into its sale items.
          if (activityDO.Amount.getMoney()>0) {
            DOPrint_TrnReceipt.DOSaleItemRecap sirDO=receiptDO.SaleItemList.add();
            sirDO.ProductName.setString(CFG.getLang().Common.Deposit.getText());
            sirDO.TotalAmount.assign(activityDO.Amount);
          }
          else if (activityDO.Transaction.TransactionType.isLookup(new LookupItem[] {LkSNTransactionType.PortfolioSettlement})) {
            DOPrint_TrnReceipt.DOSaleItemRecap sirDO=receiptDO.SaleItemList.add();
            sirDO.ProductName.setString(CFG.getLang().Common.Settlement.getText());
            sirDO.TotalAmount.assign(activityDO.Amount);
          }
          else {
            // Wallet payments: sale item amounts are printed with inverted sign
            for (DOWalletActivity.DOWalletSaleItem wsiDO : activityDO.Transaction.SaleItemList.getItems()) {
              DOPrint_TrnReceipt.DOSaleItemRecap sirDO=receiptDO.SaleItemList.add();
              sirDO.assign(wsiDO);
              // Multiplying by -1 flips whatever sign is stored, e.g. 8.00 becomes -8.00. Unit and
              // total tax are flipped the same way.
              sirDO.UnitAmount.setMoney(sirDO.UnitAmount.getMoney()*-1);
              sirDO.UnitTax.   setMoney(sirDO.UnitTax.   getMoney()*-1);
              sirDO.TotalAmount.setMoney(sirDO.TotalAmount.getMoney()*-1);
              sirDO.TotalTax.  setMoney(sirDO.TotalTax.  getMoney()*-1);
            }
          }
        }
        // Header tax is forced to zero and the subtotal equals the signed total, so the receipt
        // shows no tax split at header level.
        receiptDO.Transaction.TotalTax.setMoney(0);
        receiptDO.Transaction.SubTotal.assign(receiptDO.Transaction.TotalAmount);
        // Printing runs on its own thread, using the document template id taken from the current
        // rights.
        new PrintReceiptThread(CFG.getRights().TrnReceipt_DocTemplateId.getString(),receiptDO,null).start();
      }
    }
  }
}
