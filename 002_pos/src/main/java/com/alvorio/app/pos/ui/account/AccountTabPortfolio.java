/*
 * Shows, as a tab of an account task pad, a paged grid of the portfolios linked to that account,
 * and opens the portfolio body for a clicked row. The inner helper's performeSearch requests one
 * page from the portfolio web service, filtered by the account id, and returns the items with the
 * total count. The first search is deferred until the tab's first activation, and the tab stays
 * hidden while the account's portfolio count is zero.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.app.pos.ui.TPB_Portfolio;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOPortfolioRef;
import com.alvorio.ui.ITouchGridHelper;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridRow;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * لیست پرتفولیوهای یک شخص را نمایش می‌دهد
 */
public class AccountTabPortfolio extends TaskPadTabContent {

    // *
    // Variable Declaration
    // *
    private final transient JvTableDef tabledef = new JvTableDef(this.getClass(), "PortfolioTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
    /**
     * tabledef must stay declared above, because field initializers run in order and the grid
     * takes it at construction. The helper reads account only during a search, after the
     * constructor has set it.
     */
    private final TouchGrid<DOPortfolioRef> pGrid = new TouchGrid<>(this, new PortfolioGridHelper(), tabledef);
    private final DOAccount account;
    private boolean initialized = false;

    // *
    // Event Handlers
    // *
    private class PortfolioGridHelper implements ITouchGridHelper<DOPortfolioRef> {

        @Override
        public TouchGridRow<DOPortfolioRef> createRow(DOPortfolioRef doc) {
            return null;
        }

        @Override
        public void rowClicked(TouchGridRow<DOPortfolioRef> row) {
            // Opens the portfolio body with the clicked row's portfolio id, sliding in from right
            // to left.
            getTabContainer().getTaskPad().setActiveBody(new TPB_Portfolio(null, row.getDoc().PortfolioId.getString()), JvSlidablePanel.AnimationEffect.R2L, true);
        }

        @Override
        public void dataLoaded(boolean byParentScroll) {
        }

        @Override
        public void checkedChanged() {
        }

        @Override
        public LookupItem findCommonStatus(DOPortfolioRef doc) {
            return null;
        }

        @Override
        public String getCellCustomValue(DOPortfolioRef doc, String fieldName, String defaultValue) {
            // Every column shows the grid's default text; no column is customized.
            return defaultValue;
        }

        /**
         * اگر در ستون‌ها کامپوننت
         * تعریف شده باشد.
         */
        @Override
        public Component getCellCustomComponent(DOPortfolioRef doc, String fieldName) {
            return null;
        }

        /**
         * این متد جهت جستجو
         * و نمایش اطلاعات جدول
         * اجرا میشود.
         */
        @Override
        public SearchBridgeBean<DOPortfolioRef> performeSearch(int pagePos, int recordPerPage) {

            DOCmd_Portfolio.DORequest.DOSearchRequest reqDO = new DOCmd_Portfolio.DORequest.DOSearchRequest();

            // فیلد های اولیه
            reqDO.PagePos.setInt(pagePos);
            // The page position and size come from the grid for each page it requests; the only
            // filter is the account id.
            reqDO.RecordPerPage.setInt(recordPerPage);

            // فیلد های فیلتر کننده
            reqDO.AccountId.setString(account.AccountId.getString());

            DOCmd_Portfolio.DOAnswer.DOSearchAnswer ansDO = WsBO.portfolio_Search(reqDO);

            SearchBridgeBean<DOPortfolioRef> result = new SearchBridgeBean<>();

            result.items = ansDO.PortfolioList.getItems();
            // TotalRecordCount is the service's count for the whole search, kept apart from the
            // items of this page.
            result.recordCount = ansDO.TotalRecordCount.getInt();
            return result;
        }
    }

    public AccountTabPortfolio(TaskPadTabContainer taskPadTabContainer, DOAccount account) {
        super(taskPadTabContainer);

        this.account = account;

        setTitle(CFG.getLang().Common.Portfolios.getText());
        setIconName("font-awesome-\uf07c");
        setToolbar(new TaskPadBody(this));

        setLayout(new BorderLayout());
        add(pGrid);

        // Re-evaluates visibility whenever PortfolioCount changes, so the tab appears once the
        // account gets portfolios and disappears when the count drops to zero.
        account.PortfolioCount.addDataChangeListener(new JvDataChangeAdapter(this) {

            @Override
            public void dataChanged(Object src, JvNode node) {
                refreshVisibility();
            }
        });
        refreshVisibility();
    }

    @Override
    protected void doActivate(boolean anyChange) {
        super.doActivate(anyChange);
        if (!initialized) {
            // Guarded by initialized so the search runs only on the first activation; later
            // activations keep the loaded rows.
            pGrid.resetSearch();
            initialized = true;
        }
    }

    public void refreshVisibility() {
        // For example, a PortfolioCount of 0 hides the tab, while 1 or more shows it.
        setVisible(account != null && account.PortfolioCount.getInt() > 0);
    }
}
