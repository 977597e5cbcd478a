/*
 * Shows, as a tab of an account task pad, a paged grid of the installment contracts that belong to
 * that account. Clicking a row opens that contract's own body. The grid calls back into the inner
 * helper, whose performeSearch asks the installment web service for one page filtered by the
 * account id and hands the items and total count back to the grid. The first search waits until
 * the tab is first activated, and the tab hides itself whenever the account's installment contract
 * count is zero.
 */
package com.alvorio.app.pos.ui.account;

import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Installment;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOInstallmentContractRef;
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
 * لیست قراردادهای قسطی یک شخص را نمایش می‌دهد
 */
public class AccountTabInstallment extends TaskPadTabContent {

    // *
    // Variable Declaration
    // *
    private final transient JvTableDef tabledef = new JvTableDef(this.getClass(), "InstContractTable.xml", "main", VgsDef.FlatListItem.ItemHeight / 2);
    /**
     * Field initializers run in textual order, so tabledef must stay above this line or the grid
     * would receive null. The helper only reads account when a search runs, which is after the
     * constructor has assigned it.
     */
    private final TouchGrid<DOInstallmentContractRef> pGrid = new TouchGrid<>(this, new InstContractGridHelper(), tabledef);
    private final DOAccount account;
    /**
     * Becomes true after the first activation, so later activations keep the rows already loaded
     * instead of searching again.
     */
    private boolean initialized = false;

    // *
    // Event Handlers
    // *
    private class InstContractGridHelper implements ITouchGridHelper<DOInstallmentContractRef> {

        @Override
        public TouchGridRow<DOInstallmentContractRef> createRow(DOInstallmentContractRef doc) {
            return null;
        }

        @Override
        public void rowClicked(TouchGridRow<DOInstallmentContractRef> row) {
            // Slides in the contract body from right to left, passing the clicked row's contract
            // id.
            getTabContainer().getTaskPad().setActiveBody(new TPB_InstallmentContract(null, row.getDoc().InstallmentContractId.getString()), JvSlidablePanel.AnimationEffect.R2L, true);
        }

        @Override
        public void dataLoaded(boolean byParentScroll) {
        }

        @Override
        public void checkedChanged() {
        }

        @Override
        public LookupItem findCommonStatus(DOInstallmentContractRef doc) {
            return doc.CommonStatus.getLkValue();
        }

        /**
         * ستون وضعیت قرارداد را با شرح lookup آن نمایش می‌دهد
         */
        @Override
        public String getCellCustomValue(DOInstallmentContractRef doc, String fieldName, String defaultValue) {
            // Only the contract status column is replaced: its stored lookup value is shown as the
            // description in the language from CFG, and every other column keeps the grid's
            // default text.
            if (JvString.isSameText(fieldName, doc.InstallmentContractStatus.getNodeName())) {
                return doc.InstallmentContractStatus.getLookupDesc(CFG.getLang());
            } else {
                return defaultValue;
            }
        }

        /**
         * اگر در ستون‌ها کامپوننت
         * تعریف شده باشد.
         */
        @Override
        public Component getCellCustomComponent(DOInstallmentContractRef doc, String fieldName) {
            return null;
        }

        /**
         * این متد جهت جستجو
         * و نمایش اطلاعات جدول
         * اجرا میشود.
         */
        @Override
        public SearchBridgeBean<DOInstallmentContractRef> performeSearch(int pagePos, int recordPerPage) {

            // pagePos and recordPerPage come from the grid, so the same method serves the first
            // page and each later one; the account id is the only filter.
            DOCmd_Installment.DORequest.DOSearchContractRequest reqDO = new DOCmd_Installment.DORequest.DOSearchContractRequest();

            // فیلد های اولیه
            reqDO.PagePos.setInt(pagePos);
            reqDO.RecordPerPage.setInt(recordPerPage);

            // فیلد های فیلتر کننده
            reqDO.AccountId.setString(account.AccountId.getString());

            DOCmd_Installment.DOAnswer.DOSearchContractAnswer ansDO = WsBO.installment_SearchContract(reqDO);

            SearchBridgeBean<DOInstallmentContractRef> result = new SearchBridgeBean<>();

            result.items = ansDO.InstallmentContractList.getItems();
            // TotalRecordCount is the count reported by the service for the whole search, kept
            // separate from the items of this page.
            result.recordCount = ansDO.TotalRecordCount.getInt();
            return result;
        }
    }

    public AccountTabInstallment(TaskPadTabContainer taskPadTabContainer, DOAccount account) {
        super(taskPadTabContainer);

        this.account = account;

        setTitle(CFG.getLang().Installment.InstallmentContracts.getText());
        setIconName("font-awesome-\uf09d");
        setToolbar(new TaskPadBody(this));

        setLayout(new BorderLayout());
        add(pGrid);

        // Keeps visibility in step with the count, so the tab appears or disappears whenever the
        // account's contract count changes after construction.
        account.InstallmentContractCount.addDataChangeListener(new JvDataChangeAdapter(this) {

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
            // Runs the initial search lazily, on first activation rather than at construction.
            pGrid.resetSearch();
            initialized = true;
        }
    }

    public void refreshVisibility() {
        // Visible only with an account whose count is above zero: a count of 0 hides the tab,
        // while 1 or more shows it.
        setVisible(account != null && account.InstallmentContractCount.getInt() > 0);
    }
}
