/*
 * Builds a task-pad screen for one performance of an event. The header holds a back button, a
 * clickable title box that slides in an event recap, and, only when the performance uses seat
 * allocation, an availability panel keyed by the performance id. Two tabs follow. The first lists
 * the event's products as ticket buttons. The second lists accounts booked on the performance,
 * fetched page by page from the performance web service. The inner classes read the event,
 * performance and catalog ids captured by the constructor, and clicking an account row opens that
 * account for editing.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.ui.account.TPB_AccountEdit;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Performance;
import com.alvorio.ticket.dataobject.DOBookedAccountRef;
import com.alvorio.ticket.dataobject.DOEvent;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.ui.ButtonListPanel;
import com.alvorio.ui.ProfilePicturePanel;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridAdapter;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TPB_Performance extends TaskPadTabContainer
{
  /**
   * Event whose name titles the screen, whose product list fills the product tab and which the
   * recap body is given on each title click.
   */
  private final DOEvent event;
  /**
   * Performance shown: its id keys the availability panel and the booked-account search, and its
   * AccountId picks the highlighted row.
   */
  private final DOPerformanceRef perf;
  private final EventTitleBox titleBox;
  private final TabProduct tabProduct;
  private final TabAccount tabAccount;
  /**
   * Both catalog ids are passed unchanged to every ticket button.
   */
  private final String rootCatalogId, eventCatalogId;
  
  /**
   * Created on the first title-box click and reused on later clicks, so repeated clicks do not
   * build a new recap each time.
   */
  private TPB_EventInfo tpbEventRecap = null; 

  public TPB_Performance(
    IvHR owner,
    DOEvent event,
    DOPerformanceRef perf,
    String rootCatalogId,
    String eventCatalogId
  )
  {
    super(owner);
    this.event = event;
    this.perf = perf;
    this.rootCatalogId = rootCatalogId;
    this.eventCatalogId = eventCatalogId;
    
    this.setTitle(event.EventName.getString());
    // Subtitle is the short date-time of the performance start, a dash, then the location name.
    this.setSubTitle(
      JvDateUtils.format(perf.DateTimeFrom.getDate(), VgsDef.ShortDateTimeFormat) 
      +
      " - " +
      perf.LocationName.getString()
    );
    // EVENT INFO
    titleBox = new EventTitleBox(this, event, perf);
    titleBox.setCursor(JvCursor.HandCursor);
    titleBox.addMouseListener(new TitleBoxMouseAdapter());
    
    
    this.addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
    this.addTool(titleBox,                          3, 2, 1);
    // Without seat allocation the header keeps only the back button and title box.
    if(perf.SeatAllocation.getBoolean())
    {
      PerfAvailPanel pPerfAvail = new PerfAvailPanel(this, perf.PerformanceId.getString());
      pPerfAvail.setCursor(JvCursor.HandCursor);
      pPerfAvail.addMouseListener(new SeatStatusMouseAdapter());
      
      this.addTool(
        new BaseHeaderGroupBox(this, pPerfAvail),
        4, 
        2, 
        1
      );
    }
    
    // Adding the product tab before the account tab fixes their order.
    tabProduct = new TabProduct        (this);
    this.addTab(tabProduct);

    tabAccount = new TabAccount        (this);
    this.addTab(tabAccount);
  }

  @Override
  protected void doInitialize()
  {
    super.doInitialize();
  }
  
  private class TitleBoxMouseAdapter extends JvMouseAdapter
  {

    @Override
    public void mouseEasyClicked(MouseEvent e)
    {
      if(tpbEventRecap == null)
      {
        tpbEventRecap = new TPB_EventInfo(TPB_Performance.this);
      }
      // Called on every click, not only on creation, so a reused recap is always handed this
      // screen's event.
      tpbEventRecap.setEvent(event);
      getTaskPad().setActiveBody(tpbEventRecap, JvSlidablePanel.AnimationEffect.R2L, true);
    }
  }
  
  private class SeatStatusMouseAdapter extends JvMouseAdapter
  {

    @Override
    public void mouseEasyClicked(MouseEvent e)
    {
      
    }
  }
  
  private class TabProduct extends TaskPadTabContent
  {
    private final ButtonListPanel pProductList = new ButtonListPanel(this, 4, 7);

    public TabProduct(TaskPadTabContainer container)
    {
      super(container);
      this.setTitle   (CFG.getLang().Product.ProductTypes.getText());
      this.setIconName("font-awesome-\uf02b");
      this.setLayout(new BorderLayout());
      this.add(pProductList);
      // One ticket button per event product, in list order. Each gets the product id, both catalog
      // ids and the performance. An empty product list leaves the panel without buttons.
      for(DOEvent.DOProductItem prod: event.ProductList.getItems())
      {
        pProductList.addButton(
          new BtnTicket(this, prod.ProductId.getString(), rootCatalogId, eventCatalogId, perf)
        );
      }
    }

  }
  
  private class TabAccount extends TaskPadTabContent
  {
    private final TouchGrid<DOBookedAccountRef> grid;

    public TabAccount(TaskPadTabContainer container)
    {
      super(container);
      // touchGridHelper is declared further down but is an instance field initializer, so it has
      // already run when this constructor body executes.
      grid = new TouchGrid(this, touchGridHelper, null);
      // Text the grid shows when the search returns no accounts.
      grid.setNoRecordsText(CFG.getLang().Common.None.getText());
      this.setTitle   (CFG.getLang().Account.Persons.getText());
      this.setIconName("font-awesome-\uf2bb");
      this.setLayout(new BorderLayout());
      this.add(grid);
    }

    @Override
    protected void doActivate(boolean force)
    {
      super.doActivate(force);
      // Runs after base activation on every activation, forced or not, so each visit restarts the
      // grid's search.
      grid.resetSearch();
    }
 
    
    private final transient TouchGridAdapter<DOBookedAccountRef> touchGridHelper = new TouchGridAdapter<DOBookedAccountRef>(this)
    {

      // Builds a SearchBookedAccount command for this performance with the grid's page position
      // and page size. It calls the performance service on the calling thread and copies the
      // answer's account list and total count into the bean the grid pages with.
      public SearchBridgeBean<DOBookedAccountRef> performeSearch(int pagePos, int recordPerPage)
      {
        DOCmd_Performance reqDO = new DOCmd_Performance();
        reqDO.Request.Command.setString("SearchBookedAccount");
        reqDO.Request.SearchBookedAccount.PerformanceId.assign(perf.PerformanceId);
        reqDO.Request.SearchBookedAccount.PagePos          .setInt(pagePos);
        reqDO.Request.SearchBookedAccount.RecordPerPage    .setInt(recordPerPage);
        DOCmd_Performance ansDO = WsBO.performance(reqDO);

        SearchBridgeBean<DOBookedAccountRef> result = new SearchBridgeBean();
        result.items       = ansDO.Answer.SearchBookedAccount.AccountList    .getItems();
        // items holds only the requested page, while recordCount is the service's total across all
        // pages.
        result.recordCount = ansDO.Answer.SearchBookedAccount.TotalRecordCount.getInt();
        return result;
      }

      @Override
      public TouchGridRow<DOBookedAccountRef> createRow(DOBookedAccountRef doc)
      {
        return new AccountItem(doc);
      }

    };

    private class AccountItem extends TouchGridRow<DOBookedAccountRef>
    {
      private final ProfilePicturePanel pIcon = new ProfilePicturePanel(this);
      private final JvComponent pData = new JvComponent(this);
      /**
       * The three labels are created for every row; the two in-park labels are added to the layout
       * only for accounts currently in the location.
       */
      private final JvLabel lblAccount      = createLBL(null, true);
      private final JvLabel lblInPark       = createLBL(CFG.getLang().Common.InPark.getText(), true, 4, 3);
      private final JvLabel lblLastEntryTime = createLBL(null, false, 4, 1);
      private final DOBookedAccountRef account;

      public AccountItem(DOBookedAccountRef accountDO)
      {
        super(grid, null, accountDO);
        account = accountDO;
        this.setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
        this.setLayout(new BorderLayout());
        this.add(pIcon, BorderLayout.WEST);
        this.add(pData, BorderLayout.CENTER);
        pIcon.setPreferredSize(VgsDef.FlatListItem.ItemHeight, VgsDef.FlatListItem.ItemHeight);
        pIcon.setIconName(accountDO.IconName.getString());
        pIcon.setProfilePictureId(accountDO.ProfilePictureId.getString());
        // data
        pData.setLayout(new JvGridLayout(20, 2));
        pData.setBorder(new EmptyBorder(0, VgsDef.BoardBtn.ButtonMargin, 0, VgsDef.BoardBtn.ButtonMargin));
        
        pData.add(JvGridLayout.encode( 0, 0,                    16,1), lblAccount);
        pData.add(JvGridLayout.encode( 0, 1,                    16,1), createLBL(accountDO.CategoryRecursiveName.getString(), false));
        // Accounts not in the location leave the right-hand cells empty and skip formatting the
        // last entry time.
        if(accountDO.InLocation.getBoolean())
        {
          pData.add(JvGridLayout.encode(16, 0, 4,1), lblInPark);
          pData.add(JvGridLayout.encode(16, 1, 4,1), lblLastEntryTime);
          lblLastEntryTime.setText(
            CFG.format(
              accountDO.LocationLastEntry.getDate2(), 
              VgsDef.ShortDateTimeFormat
            )
          );
        }
        lblAccount.setText(accountDO.AccountName.getString());
        // highlight the account the performance belongs to
        if(accountDO.AccountId.isSameString(perf.AccountId))
        {
          lblAccount.setForeground(Color.RED);
        }
      }

      /**
       * Opens account editing for this row's account id, sliding in right to left; the first and
       * third constructor arguments are null.
       */
      protected void doClick()
      {
        getTaskPad().setActiveBody(
          new TPB_AccountEdit(null, account.AccountId.getString(), null),
          JvSlidablePanel.AnimationEffect.R2L, 
          true
        );
      }
      
      
    }
  }

}
