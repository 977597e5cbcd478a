/*
 * Shows a media's ticket usages in a tab that appears only when the media belongs to a portfolio.
 * updateMedia stores the ids and marks the tab uninitialized. The next activation, or a forced
 * one, loads the usage panel on a background thread. A refresh tool is added to the toolbar on
 * normal activation and removed on deactivation.
 */
package com.alvorio.app.pos.ui.media;

import com.alvorio.app.pos.ui.TicketUsagePanel;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.BorderLayout;

public class MediaTabUsages extends TaskPadTabContent {

	public MediaTabUsages(TaskPadTabContainer container) {
		super(container);
		setTitle(CFG.getLang().Ticket.Usages.getText());
		setIconName("font-awesome-" + '\uf062', true);
		setVisible(false);
		setToolbar(new TaskPadBody(this){
			
		});
		setLayout(new BorderLayout());
		// pUsages already exists here because field initializers run before the constructor body.
		add(pUsages);
	}

	private final TicketUsagePanel pUsages = new TicketUsagePanel(this);
	/**
	 * The button is built from the panel's refresh action, so it must be declared after pUsages.
	 */
	private final JvAppleBtn btnRefresh = new JvAppleBtn(this, pUsages.aRefresh);
	private String portfolioId = null;
	private String mediaId = null;
	private boolean initialized = false;

	public void updateMedia(DOMediaRef media, String mediaCode, String mediaData){
		setVisible(!media.PortfolioId.isNull());
		// Resetting the flag makes the next activation reload the panel for the new media.
		initialized = false;
		portfolioId = media.PortfolioId.getString();
		mediaId = media.MediaId.getString();
	}

	@Override
	protected void doActivate(boolean force) {
		super.doActivate(force);
		// Loads only when a portfolio is known and the panel is stale or a reload is forced; the
		// indicator is switched on before the thread starts so it shows at once.
		if ((portfolioId != null) && (!initialized || force)){
			getTabContainer().setLoading(true);
			JvThreadUtils.run(new Thread(){
				@Override
				public void run() {
					getTabContainer().setLoading(true);
					try {
						pUsages.setMediaId(mediaId);
						pUsages.setPortfolio(portfolioId);
						initialized = true;
					} finally {
						getTabContainer().setLoading(false);
					}
				}
			});
		}
		// Forced activations only reload, so the refresh tool is added just once per normal
		// activation and doDeactivate removes it.
		if (!force){
			addTool(btnRefresh, 1, 4, 1);
		}
	}

	@Override
	protected void doDeactivate() {
		super.doDeactivate();
		removeTool(btnRefresh);
	}

}
