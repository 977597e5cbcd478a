/*
 * Lists the usage history of a portfolio or media, merging ticket usages and wallet usages into
 * one list sorted newest first inside a touch scroll pane. setPortfolioId reloads on a background
 * thread only when the id changes, disabling the refresh action meanwhile. setPortfolio loads on
 * the caller's thread. Either way refreshItems queries the web services and posts the rebuild of
 * the list items to the Swing event thread. The media id is read at load time: it chooses which
 * ticket usage search runs and marks ticket usages from other media orange.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.Application;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOTicketUsageRef;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TicketUsagePanel extends JvComponent {

	public TicketUsagePanel(IvHR owner){
		super(owner);
		setLayout(new BorderLayout());
		add(pContainer);
		pContainer.getContent().setLayout(new JvBlockLayout());
	}

	public void setPortfolioId(String portfolioId){
		// Ids that match as text cause no reload, which is why RefreshAction clears the field
		// first.
		if (!JvString.isSameText(this.portfolioId, portfolioId)){
			this.portfolioId = portfolioId;
			JvThreadUtils.run(new Thread() {
				@Override
				public void run(){
					// The refresh action shows loading and stays disabled during the load. The
					// finally block turns it back on even if a service call throws.
					aRefresh.setLoading(true);
					aRefresh.setEnabled(false);
					try{
						setPortfolio(portfolioId);
					}finally{
						aRefresh.setEnabled(true);
						aRefresh.setLoading(false);
					}
				}
			});
		}
	}

	/**
	 * Blocks the caller for the web service calls, unlike setPortfolioId.
	 */
	public void setPortfolio(String portfolioId){
		this.portfolioId = portfolioId;
		refreshItems();
	}

	public void setMediaId(String mediaId){
		// Triggers no reload. The value is used by the next refreshItems and by every ticket usage
		// item built after it.
		this.mediaId = mediaId;
	}

	private void refreshItems(){
		final ArrayList<JvDocument> list = new ArrayList<>();
		// With neither id set the list stays empty and only the "Not used" item is shown.
		if (portfolioId!=null || mediaId!=null){
			// A media id takes precedence for the ticket usage search, but wallet usages are still
			// added whenever a portfolio id is set. With both ids set, the list combines ticket
			// usages found by media with wallet usages found by portfolio.
			if (mediaId!=null){
				DOCmd_Portfolio.DOAnswer.DOSearchTicketUsageAnswer respTU = WsBO.portfolio_SearchTicketUsage(mediaId);
				list.addAll(respTU.TicketUsageList.<JvDocument> getItems());
			}else{
				DOCmd_Portfolio.DOAnswer.DOSearchTicketUsageAnswer respTU = WsBO.portfolio_SearchTicketUsageByPortfolioId(portfolioId);
				list.addAll(respTU.TicketUsageList.<JvDocument> getItems());
			}
			if (portfolioId != null) {
				DOCmd_Portfolio.DOAnswer.DOGetWalletUsageListAnswer respWU = WsBO.portfolio_GetWalletUsageList(portfolioId);
				list.addAll(respWU.WalletUsageList.<JvDocument> getItems());
			}
			// The arguments are compared in reverse (o2 against o1), which gives descending dates,
			// so the newest usage comes first.
			Collections.sort(list, new Comparator<JvDocument>() {

				@Override
				public int compare(JvDocument o1, JvDocument o2) {
					return getItemDateTime(o2).compareTo(getItemDateTime(o1));
				}
			});
		}
		// Only the Swing work happens on the event thread; the list was filled on the calling
		// thread and is not changed afterwards.
		SwingUtilities.invokeLater(new Thread() {
			@Override
			public void run(){
				if (pContainer.getContent() != null){
					pContainer.getContent().removeAndFreeAll();
					if (list.isEmpty())
						pContainer.getContent().add(new TPLI_NotUsed(TicketUsagePanel.this));
					else
						for (JvDocument elem : list)
							if (elem instanceof DOTicketUsageRef)
								pContainer.getContent().add(new TPLI_TicketUsage(TicketUsagePanel.this, (DOTicketUsageRef) elem));
							else if (elem instanceof DOPortfolio.DOWalletUsage)
								pContainer.getContent().add(new TPLI_WalletUsage(TicketUsagePanel.this, (DOPortfolio.DOWalletUsage) elem));
				}
				// Scrolls back to the top so the newest entry is visible after each reload.
				pContainer.setOffsetY(0);
				pContainer.revalidate();
				pContainer.repaint();
			}
		});
	}

	/**
	 * Supplies the sort key: usage time for ticket usages, log time for wallet usages, and a new
	 * JvDate2 for any other document type.
	 */
	private JvDate2 getItemDateTime(JvDocument elem){
		if (elem instanceof DOTicketUsageRef)
			return ((DOTicketUsageRef) elem).UsageDateTime.getDate2();
		else if (elem instanceof DOPortfolio.DOWalletUsage)
			return ((DOPortfolio.DOWalletUsage) elem).LogDateTime.getDate2();
		else
			return new JvDate2();
	}

	/**
	 * Title labels hug the bottom of their cell and subtitles the top, so each two-row pair reads
	 * as one block.
	 */
	private JvLabel createLabel(IvHR owner, boolean title, String text){
		JvLabel lbl = new JvLabel(owner, text);
		if (title){
			VgsDef.Text.TitleFont.assignTo(lbl);
			lbl.setForeground(VgsDef.Text.TitleColor);
			lbl.setVerticalAlignment(SwingConstants.BOTTOM);
		}else{
			VgsDef.Text.SubTitleFont.assignTo(lbl);
			lbl.setForeground(VgsDef.Text.SubTitleColor);
			lbl.setVerticalAlignment(SwingConstants.TOP);
		}
		return lbl;
	}

	private class TPLI_TicketUsage extends TaskPadListItem {
		public TPLI_TicketUsage(IvHR owner, DOTicketUsageRef usage){
			super(owner);
			this.usage = usage;
			// A 22-column, 2-row grid: the icon spans both rows in column 0, and each following
			// column group puts a title above a subtitle.
			setLayout(new JvGridLayout(22, 2));
			setSelectOnMouseDown(false);
			lblIcon.setIcon(JvImageCache.getIcon(usage.IconName.getString(), VgsDef.FlatListItem.IconSize));
			{
				String event, perf;
				// Product redemptions show the included product's name and code in place of the
				// event and performance time. The performance text is null when no start time is
				// set.
				if (usage.UsageType.isLookup(LkSNTicketUsageType.ProductRedeem)) {
					event = usage.IncProductName.getString();
					perf =  usage.IncProductCode.getString();
				}
				else {
					event = usage.EventName.getString();
					perf = usage.PerfDateTimeFrom.isNull() ? null : usage.PerfDateTimeFrom.getDate2().format(VgsDef.ShortDateTimeFormat);
				}
				add(JvGridLayout.encode(0, 0, 1, 2), lblIcon);
				add(JvGridLayout.encode(1, 0, 5, 1), createLabel(this, true, usage.UsageDateTime.getDate2().format(VgsDef.ShortDateTimeFormat)));
				add(JvGridLayout.encode(1, 1, 5, 1), createLabel(this, false, usage.ValidateResult.getLkValue().getDescription(CFG.getLang())));
				add(JvGridLayout.encode(6, 0, 6, 1), createLabel(this, true, usage.TicketCode.getString()));
				add(JvGridLayout.encode(6, 1, 6, 1), createLabel(this, false, usage.ProductName.getString()));
				add(JvGridLayout.encode(12, 0, 5, 1), createLabel(this, true, event));
				add(JvGridLayout.encode(12, 1, 5, 1), createLabel(this, false, perf));
				add(JvGridLayout.encode(17, 0, 5, 1), createLabel(this, true, usage.AccessAreaName.getString()));
				// Wallet charge in the main currency, followed by the reward point charge count
				// when it is above zero, as in "+2".
				String ppuCharge = CFG.formatMainCurr(usage.WalletCharge);
				if (usage.RewardPointChargesCount.getInt()>0)
					ppuCharge+= " +"+usage.RewardPointChargesCount.getInt();
				add(JvGridLayout.encode(17, 1, 5, 1), createLabel(this, false, ppuCharge));
			}
			// Ticket usages recorded on a media other than the panel's are marked orange, and so
			// are all ticket usages while no media id is set.
			if (!usage.MediaId.isSameString(mediaId))
				setStatusColor(Color.ORANGE);
			else
				setStatusColor(null);
			// Only usages with reward point charges get a hand cursor, and only they open the slot
			// log on click.
			if (usage.RewardPointChargesCount.getInt()>0)
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		@Override
		protected void doClick(){
			if (usage.RewardPointChargesCount.getInt()>0)
				DlgPortfolioSlotLog.showDialog(usage.TicketUsageId.getString());
		}
		
		private final JvLabel lblIcon = new JvLabel(this);
		private final DOTicketUsageRef usage;
	}

	private class TPLI_WalletUsage extends TaskPadListItem {
		public TPLI_WalletUsage(IvHR owner, DOPortfolio.DOWalletUsage usage){
			super(owner);
			this.usage = usage;
			setLayout(new JvGridLayout(22, 2));
			// Only transaction entries are selectable. They also get a chevron in the last column,
			// and a click slides in that transaction's detail from right to left.
			setSelectOnMouseDown(usage.EntityType.isLookup(LkSNEntityType.Transaction));
			add(JvGridLayout.encode(0, 0, 1, 2), new JvLabel(this, JvImageCache.getIcon(usage.IconName.getString(), VgsDef.FlatListItem.IconSize)));
			add(JvGridLayout.encode(1, 0, 5, 1), TicketUsagePanel.this.createLabel(this, true, usage.LogDateTime.getDate2().format(VgsDef.ShortDateTimeFormat)));
			add(JvGridLayout.encode(1, 1, 5, 1), TicketUsagePanel.this.createLabel(this, false, usage.TransactionType.isNull() ? "" : usage.TransactionType.getLkValue().getDescription(CFG.getLang())));
			add(JvGridLayout.encode(6, 0, 6, 1), TicketUsagePanel.this.createLabel(this, true, usage.EntityCode.getString()));
			add(JvGridLayout.encode(6, 1, 6, 1), TicketUsagePanel.this.createLabel(this, false, usage.UserAccountName.getString()));
			add(JvGridLayout.encode(12, 0, 6, 1), TicketUsagePanel.this.createLabel(this, true, usage.LocationName.getString()));
			add(JvGridLayout.encode(12, 1, 6, 1), TicketUsagePanel.this.createLabel(this, false, usage.WorkstationName.getString()));
			// The amount is right-aligned in columns 18 to 20, leaving column 21 for the chevron.
			add(JvGridLayout.encode(18, 0, 3, 1), createLabel(this, true, CFG.getMainCurrencyFormatter().format(usage.Amount), SwingConstants.RIGHT));

			if (usage.EntityType.isLookup(LkSNEntityType.Transaction)) {
				JvLabel lblDetailIcon = new JvLabel(this, JvFA.getIcon("font-awesome-\uf054", VgsDef.FlatListItem.IconSize, new Color(0, 0, 0, 96)));
				lblDetailIcon.setHorizontalAlignment(SwingConstants.RIGHT);
				add(JvGridLayout.encode(21, 0, 1, 2), lblDetailIcon);
			}
		}

		@Override
		protected void doClick(){
			if (usage.EntityType.isLookup(LkSNEntityType.Transaction))
				Application.tpMain.setActiveBody(new TPB_TrnDetail(this, usage.TransactionId.getString()), JvSlidablePanel.AnimationEffect.R2L, true);
		}

		/**
		 * Wraps the panel's label factory and adds horizontal alignment.
		 */
		private JvLabel createLabel(IvHR owner, boolean title, String text, int hAlign){
			JvLabel lbl = TicketUsagePanel.this.createLabel(owner, title, text);
			lbl.setHorizontalAlignment(hAlign);
			return lbl;
		}

		private final DOPortfolio.DOWalletUsage usage;
	}

	private class TPLI_NotUsed extends TaskPadListItem {
		public TPLI_NotUsed(IvHR owner){
			super(owner);
			// Built with the title style, then recoloured to the subtitle colour and centred in
			// both directions.
			JvLabel lbl = createLabel(this, true, null);
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			lbl.setVerticalAlignment(SwingConstants.CENTER);
			lbl.setForeground(VgsDef.Text.SubTitleColor);
			lbl.setText("Not used");
			setLayout(new BorderLayout());
			add(lbl);
		}
	}

	public class RefreshAction extends JvAction {
		public RefreshAction(IvHR owner){
			super(owner);
			setIconName("font-awesome-\uf021");
		}

		@Override
		public void execute(ActionEvent e){
			// Clear the current id so setPortfolioId reloads the same portfolio
			String id = portfolioId;
			portfolioId = null;
			setPortfolioId(id);
		}
	}
	public final RefreshAction aRefresh = new RefreshAction(this);
	/**
	 * The scroll pane wraps a plain component that holds the list items in a block layout set by
	 * the constructor.
	 */
	private final JvTouchScrollPane pContainer = new JvTouchScrollPane(this, new JvComponent(this));
	private String portfolioId = null;
	private String mediaId = null;
}
