/*
 * Hosts a ticket-usage panel that fills the whole content area, with two toolbar buttons: one for
 * the inherited back action and one for the panel's own refresh action. A portfolio id can be
 * handed to the panel either in the constructor or later.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;

public class TPB_TicketUsage extends TaskPadBody {
    private final TicketUsagePanel pTicketUsage;

    public TPB_TicketUsage(IvHR owner) {
        super(owner);
        pTicketUsage = new TicketUsagePanel(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pTicketUsage);

        this.addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        this.addTool(new JvAppleBtn(this, pTicketUsage.aRefresh), 1, 4, 1);
    }

    public TPB_TicketUsage(IvHR owner, String PortfolioId) {
        this(owner);
        // This constructor uses the panel's setPortfolio, while the setter below uses the panel's
        // separate setPortfolioId method.
        pTicketUsage.setPortfolio(PortfolioId);
    }

    public void setPortfolioId(String portfolioId) {
        pTicketUsage.setPortfolioId(portfolioId);
    }
}
