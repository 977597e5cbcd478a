/*
 * Builds a task-pad screen for one portfolio, given by id. Construction starts a worker thread
 * that looks the portfolio up through the web service and assembles media and ticket list items
 * off the event thread. It then queues the swap of that content into the profile tab onto the
 * Swing event thread. That step also places a header with account name and wallet balance, and
 * reveals the usages tab only when wallet or ticket usages exist. A side toolbar offers
 * set-membership and cashout, each handing the loaded portfolio to the sale flow's selection step
 * and returning the main task pad to its default view. Clicking a media item rebinds two shared
 * media actions to it and pops them up as a menu.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TaskPadTitleItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFunctionPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.NvSubIcon;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TPB_Portfolio extends TaskPadTabContainer
{
  /**
   * Tabs exist as field initializers, before the constructor adds them.
   */
  private final TabProfile    tabProfile    = new TabProfile   (this);
  private final TabUsages     tabUsages     = new TabUsages(this);
  /**
   * Sits in the profile tab's center; each load replaces its whole content.
   */
  private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this);
  private final String portfolioId;
  private final JvAction aSetMembership = new SetMembershipAction(this);
  private final JvAction aCashout    = new CashoutAction(this);
  /**
   * Two action objects shared by every media item; a media click rebinds them to the clicked media
   * before showing them.
   */
  private final MediaAction[] mediaActions = this.createMediaActions();
  
  /**
   * Header panel of the latest load; an earlier one is freed before being replaced.
   */
  private PortfolioPanel pPortfolio = null;
  /**
   * Written by the loader thread and read by the membership, cashout and media actions; null until
   * the lookup returns, and the actions use whatever it holds when they run.
   */
  private DOPortfolio portfolioDO = null;
  private final TPB_PortfolioToolbar tpbRecapToolbar = new TPB_PortfolioToolbar(this);


  public TPB_Portfolio(IvHR owner, String portfolioId)
  {
    super(owner);
    this.portfolioId = portfolioId;
    
    this.addTool(new JvAppleBtn  (this, aBackAction       ), 1, 2, 1);
    this.addTool(new HeaderTitle (this, CFG.getLang().Common.Portfolio.getText()),     6, 2, 1);

    this.addTab(tabProfile);
    this.addTab(tabUsages);
    
    tabProfile.setLayout(new BorderLayout());
    tabProfile.add(pScroll, BorderLayout.CENTER);
    
    // Attaches the toolbar holding the set-membership and cashout functions to this screen.
    this.setTPBChildToolBar(tpbRecapToolbar);
    
    // Loading starts last, after both tabs and the scroll pane are in place, because the queued UI
    // update adds into them.
    startSearch();
  }
  
  
  private class SetMembershipAction extends JvAction
  {

    public SetMembershipAction(IvHR owner)
    {
      super(owner);
      this.setIconName("brdgly-membership.png");
      this.setCaption     (CFG.getLang().Account.SetMembership.getText());
      this.setTextHint    (CFG.getLang().Portfolio.SetMembershipHint.getText());
    }

    @Override
    public void execute(ActionEvent e)
    {
      // Passes the loaded portfolio to the sale flow as the membership portfolio, then switches
      // the main task pad to its default view.
      SaleFlow.getStepSelection().setMembershipPortfolio(portfolioDO);
      Application.tpMain.goToDefault();
    }
    
  }

  private class CashoutAction extends JvAction
  {

    public CashoutAction(IvHR owner)
    {
      super(owner);
      this.setIconName   ("font-awesome-\uf155");
      this.setCaption     (CFG.getLang().Common.Settlement.getText());
      this.setTextHint    (CFG.getLang().Portfolio.PortfolioSettlementHint.getText());
      this.setSubIcon    (NvSubIcon.ActionCheckout);
    }

    @Override
    public void execute(ActionEvent e)
    {
      // Same pattern as set-membership, with null as the second argument of setCashoutWallet.
      SaleFlow.getStepSelection().setCashoutWallet(portfolioDO, null);
      Application.tpMain.goToDefault();
    }
    
  }

  private void startSearch()
  {
    // Cleared in the finally below on the worker thread. That can happen before the queued UI
    // update has run, and it also happens when the lookup or panel building throws.
    this.setLoading(true);
    JvThreadUtils.run(new Thread(){

      @Override
      public void run()
      {
        try
        {
          // Blocking lookup done on the worker thread, away from the Swing event thread.
          portfolioDO = WsBO.portfolio_LookupByPortfolioId(portfolioId);

          // Content is assembled here on the worker thread and attached to the visible scroll pane
          // only inside the invokeLater block.
          final JvComponent newContent = new JvComponent(TPB_Portfolio.this);
          newContent.setLayout(new JvBlockLayout());
          // MEDIA
          newContent.add(
            new TaskPadTitleItem(
              TPB_Portfolio.this, 
              CFG.getLang().Common.Medias.getText(), 
              "media.png", 
              null
            )
          );
          // One panel per media, in list order; an empty list leaves just the title item.
          for(DOPortfolio.DOMedia mediaDO: portfolioDO.MediaList.getItems())
          {
            newContent.add(new MediaPanel(TPB_Portfolio.this, portfolioDO, mediaDO));
          }
          // TICKET
          newContent.add(
            new TaskPadTitleItem(
              TPB_Portfolio.this, 
              CFG.getLang().Ticket.Tickets.getText(), 
              "ticket-new.png", 
              null
            )
          );
          // One panel per ticket, in list order, after the media section.
          for(DOPortfolio.DOTicket ticketDO: portfolioDO.TicketList.getItems())
          {
            newContent.add(new TicketPanel(TPB_Portfolio.this, ticketDO));
          }

          // TICKET USAGEs
          final TicketUsagePanel pUsage = new TicketUsagePanel(TPB_Portfolio.this);
          // Prepared here but added to the usages tab only if usages exist.
          pUsage.setPortfolio(portfolioId);
          
          // Screen changes are queued onto the Swing event thread. The Thread object serves only
          // as a Runnable there and is never started.
          SwingUtilities.invokeLater(new Thread() {

            @Override
            public void run()
            {
              // On the first load pPortfolio is null and there is nothing to free.
              if(pPortfolio != null)
              {
                pPortfolio.free();
              }
              pPortfolio = new PortfolioPanel(TPB_Portfolio.this, portfolioDO);
              tabProfile.add(pPortfolio, BorderLayout.NORTH);
              // Media
              final JvComponent oldContent = pScroll.getContent();
              pScroll.setContent(newContent);
              if(oldContent != null)
              {
                oldContent.free();
              }
              // usage
              if(
                (!portfolioDO.WalletUsageList.isEmpty())
                ||
                (!portfolioDO.TicketUsageList.isEmpty())
              )
              {
                // Only when the portfolio has wallet or ticket usages is the tab laid out, filled
                // and shown; otherwise it stays hidden as TabUsages left it.
                tabUsages.setLayout (new BorderLayout());
                tabUsages.add       (pUsage);
                tabUsages.setVisible(true);
              }
            }
          });
        }
        finally
        {
          setLoading(false);
        }
      }
    });
  }
  
  private MediaAction[] createMediaActions()
  {
    // Index 0 is recycle and index 1 reissue; the popup receives the array in this order.
    MediaAction[] result = new MediaAction[2];
    result[0] = new MediaAction(this, AppPOS.aMediaRecycle, LkSNTransactionType.MediaRecycle);
    result[1] = new MediaAction(this, AppPOS.aMediaReissue, LkSNTransactionType.MediaReissue);
    return result;
  }
  
  /**
   * Wraps an application-level media action. It copies caption, icon, sub-icon and hint once,
   * mirrors enabled and visible state on each refresh, and on execute adds the bound media to the
   * cart with its own transaction type.
   */
  private class MediaAction extends JvAction
  {
    private final JvAction srcAction;
    private final LookupItem transactionType;
    /**
     * Shadows the outer portfolioDO; it holds the portfolio bound by the latest refreshStatus
     * call.
     */
    private DOPortfolio portfolioDO = null;
    private DOPortfolio.DOMedia mediaDO    = null;

    public MediaAction(
      IvHR owner, 
      JvAction srcAction,
      LookupItem transactionType
    )
    {
      super(owner);
      this.srcAction       = srcAction;
      this.transactionType = transactionType;
      this.setCaption (srcAction.getCaption());
      this.setIconName(srcAction.getIconName());
      this.setSubIcon (srcAction.getSubIcon());
      this.setTextHint(srcAction.getTextHint());
    }
    
    /**
     * Must run before execute: until then both bound fields are null and execute would pass nulls
     * to addMediaToCart.
     */
    private void refreshStatus(DOPortfolio portfolioDO, DOPortfolio.DOMedia mediaDO)
    {
      this.portfolioDO = portfolioDO;
      this.mediaDO = mediaDO;
      
      // Source state is read at each refresh, so changes to the application action show the next
      // time a media menu opens.
      this.setEnabled(srcAction.isEnabled());
      this.setVisible(srcAction.isVisible());
    }

    @Override
    public void execute(ActionEvent e)
    {
      SaleFlow.getStepSelection().addMediaToCart(
        mediaDO, 
        portfolioDO, 
        transactionType
      );
    }
    
  }
  
  private class PortfolioPanel extends TaskPadListItem
  {
    /**
     * Used as the panel height and as both sides of the profile picture, making the picture
     * square.
     */
    private final int h = VgsDef.BoardBtn.ButtonSize;
    private final ProfilePicturePanel pProfilePicture = new ProfilePicturePanel(this);
    private final JvComponent pInfo             = new JvComponent(this);

    public PortfolioPanel(IvHR owner, DOPortfolio portfolioDO)
    {
      super(owner);
      this.setSelectOnMouseDown(false);
      this.setPreferredSize (0, h);
      this.setBorder(null);
      this.setLayout(new BorderLayout());
      this.add(pProfilePicture, BorderLayout.WEST);
      this.add(pInfo          , BorderLayout.CENTER);
      // Icon
      pProfilePicture.setPreferredSize       (h,h);
      pProfilePicture.setIconName            (portfolioDO.IconName.getString());
      pProfilePicture.setProfilePictureId    (portfolioDO.AccountProfilePictureId.getString());
      // info
      {
        int m = VgsDef.BoardBtn.ButtonMargin;
        pInfo.setBorder(
          new javax.swing.border.EmptyBorder(m, m, m, m)
        );
      }
      pInfo.setLayout         (new JvGridLayout(1, 2));
      pInfo.add               (
        JvGridLayout.encode(0, 0, 1, 1), 
        createLBL(portfolioDO.AccountName.getString(), true)
      );
      pInfo.add               (
        JvGridLayout.encode(0, 1, 1, 1), 
        createLBL(CFG.formatMainCurr(portfolioDO.WalletBalance), false)
      );
    }
  }
  
  private class MediaPanel extends TaskPadListItem
  {
    private final JvLabel lblMenu = new JvLabel(this, JvFA.getIcon("font-awesome-\uf0c9", VgsDef.FlatListItem.IconSize, new Color(0,0,0,64)), 4);
    private final DOPortfolio portfolioDO; 
    private final DOPortfolio.DOMedia mediaDO;

    public MediaPanel(IvHR owner, DOPortfolio portfolioDO, DOPortfolio.DOMedia mediaDO)
    {
      super(owner);
      this.portfolioDO = portfolioDO;
      this.mediaDO    = mediaDO;
      
      // Gathers every media code of this media, later joined with a comma and space into one
      // label.
      String[] mediaCodes = new String[]{};
      for(DOPortfolio.DOMediaCode mcDO: mediaDO.MediaCodeList.getItems())
      {
        mediaCodes = JvArray.add(mcDO.MediaCode.getString(), mediaCodes);
      }
      
      this.setLayout (new JvGridLayout(22, 2));
      this.add(
        JvGridLayout.encode( 0, 0,  1,2), 
        new JvLabel(
          this, 
          JvImageCache.getIcon(mediaDO.IconName.getString(), VgsDef.FlatListItem.IconSize)
        )
      );
      
      this.add(
        JvGridLayout.encode( 1, 0,  7, 1), 
        createLBL(mediaDO.MediaCalcCode.getString()       , true)
      );
      
      this.add(
        JvGridLayout.encode( 1, 1,  7, 1), 
        createLBL(mediaDO.MediaStatus.getLkValue().getDescription(CFG.getLang()), false)
      );
      
      this.add(
        JvGridLayout.encode( 8, 0, 13, 2), 
        createLBL(JvArray.arrayToString(mediaCodes, ", ")     , false, 2, 0)
      );
      
      this.add(
        JvGridLayout.encode(21, 0, 1, 2), 
        lblMenu
      );
    }

    @Override
    protected void doClick()
    {
      // Rebinds both shared actions to this media and portfolio just before the popup, because the
      // same action objects serve every media item.
      for(int i = 0; i < mediaActions.length; i++)
      {
        mediaActions[i].refreshStatus(portfolioDO, mediaDO);
      }
      BoardPopup.popup(lblMenu, mediaActions);
    }
    
    
  }
  
  private class TicketPanel extends TaskPadListItem
  {

    public TicketPanel(IvHR owner, DOPortfolio.DOTicket ticketDO)
    {
      super(owner);
      
      // Fallback when the ticket has no performance; otherwise only the first performance in its
      // list is formatted.
      String sPerf = "no performance";
      if(ticketDO.PerformanceList.getSize() > 0)
      {
        sPerf = CFG.formatPerformanceRef(
          (DOPerformanceRef)ticketDO.PerformanceList.getItem(0)
        );
      }
      
      this.setLayout (new JvGridLayout(22, 2));
      this.add(
        JvGridLayout.encode( 0, 0,  1,2), 
        new JvLabel(
          this, 
          JvImageCache.getIcon(ticketDO.IconName.getString(), VgsDef.FlatListItem.IconSize)
        )
      );
      
      this.add(
        JvGridLayout.encode( 1, 0,  6, 1), 
        createLBL(ticketDO.TicketCode.getString()       , true)
      );
      
      this.add(
        JvGridLayout.encode( 1, 1,  6, 1), 
        createLBL(ticketDO.TicketStatus.getLkValue().getDescription(CFG.getLang()), false)
      );

      this.add(
        JvGridLayout.encode(7, 0, 11, 1), 
        createLBL("[" + ticketDO.ProductCode.getString() + "] " + ticketDO.ProductName.getString(), true)
      );

      this.add(
        JvGridLayout.encode(7, 1, 12, 1), 
        createLBL(sPerf, false)
      );

      // Shows the group total, unit amount times group quantity; for example 12.50 with quantity 3
      // shows 37.50 in the main currency.
      this.add(
        JvGridLayout.encode(18,0, 4, 1), 
        createLBL(
          CFG.formatMainCurr(
            ticketDO.UnitAmount.getMoney() * ticketDO.GroupQuantity.getInt()
          ), 
          true, 
          4, 
          3
        )
      );

      this.add(
        JvGridLayout.encode(19,1, 3, 1), 
        createLBL(ticketDO.GroupQuantity.getString(),   false, 4, 1)
      );

    }
    
  }
  
  /**
   * Toolbar body: a scrollable rounded panel stacking one function panel for set-membership and
   * one for cashout, both bound to the outer screen's actions.
   */
  private class TPB_PortfolioToolbar extends TaskPadBody
  {
    private final JvComponent pBody = new JvComponent(this);
    private final JvRoundPanel pRound  = new JvRoundPanel(this, pBody);
    private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this, pRound);
    public TPB_PortfolioToolbar(IvHR owner)
    {
      super(owner);
      int m = VgsDef.BoardBtn.ButtonMargin;
      this.getContentPane().setBorder(new EmptyBorder(m, m, m, m));
      
      this.getContentPane().setLayout(new BorderLayout());
      this.getContentPane().add(pScroll);
      
      pBody.setLayout(new JvBlockLayout());
      // Set membership
      pBody.add(
        new JvFunctionPanel(
          this,
          aSetMembership
        )
      );
      pBody.add(
        new JvFunctionPanel(
          this,
          aCashout
        )
      );
     
    }

  }
  
  private class TabProfile extends TaskPadTabContent
  {
    public TabProfile(TaskPadTabContainer container)
    {
      super(container);
      this.setTitle   (CFG.getLang().Common.Profile.getText());
      this.setIconName("profile.png");
    }
  }
  
  private class TabUsages extends TaskPadTabContent
  {
    public TabUsages(TaskPadTabContainer container)
    {
      super(container);
      this.setTitle   (CFG.getLang().Ticket.Usages.getText());
      this.setIconName("media.png");
      // Hidden until the loader finds wallet or ticket usages.
      this.setVisible  (false);
    }
  }
}
