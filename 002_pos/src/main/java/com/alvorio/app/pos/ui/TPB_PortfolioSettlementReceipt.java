/*
 * Shows a portfolio settlement receipt as a task-pad page with a tab container. A back button and
 * a header titled with the language text for the portfolio settlement transaction type sit in the
 * tool area. Three tabs hold the receipt detail, the receipt cons view and the selectable promos,
 * added in that order.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.vcl.JvAppleBtn;

public class TPB_PortfolioSettlementReceipt extends TaskPadTabContainer {

    private final HeaderTitle pHeader = new HeaderTitle(this, CFG.getLang().Lookup.TransactionType.PortfolioSettlement.getText());
    public final TabPortfolioSettlementReceiptDetail tabReceiptDetail = new TabPortfolioSettlementReceiptDetail(this);
    public final TabPortfolioSettlementReceiptCons tabReceiptCons = new TabPortfolioSettlementReceiptCons(this);
    public final TabSelectablePromo tabPromo = new TabSelectablePromo(this);

    public TPB_PortfolioSettlementReceipt(IvHR owner) {
        super(owner);

        this.addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        this.addTool(pHeader, 6, 2, 1);

        this.addTab(tabReceiptDetail);
        this.addTab(tabReceiptCons);
        this.addTab(tabPromo);
    }
}
