/*
 * Shows a detailed receipt for the current shop cart, with one panel per cart item keyed by its
 * portfolio id. Each panel lists that portfolio's wallet activity and the item's child cart lines.
 * refreshPortfolioList runs on construction and on every "EVENT_ItemChanged" event. It compares
 * portfolioPanelList with the cart while holding the cart lock, and it refreshes existing panels
 * in place. Panel removals and additions are queued onto the Swing event thread. Each new
 * PortfolioPanel shows a wait indicator and loads its wallet activity on a background thread. It
 * then renders on the event thread either the transactions or an error panel. When the cart
 * becomes empty, the tab triggers the active body's back action.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.ticket.dataobject.DODiscount;
import com.alvorio.ticket.dataobject.DOPromoRule;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOWalletActivity;
import com.alvorio.ticket.lookup.LkSNProductType;
import com.alvorio.ui.TaskPadListDivider;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TaskPadTitleItem;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TabPortfolioSettlementReceiptDetail extends TaskPadTabContent {
	private final JvComponent							pBody;
	private final JvTouchScrollPane						pScroll;
	/**
	 * One entry per portfolio currently shown, kept in the same order as the panels inside pBody.
	 */
	private final ArrayList<PortfolioPanel>				portfolioPanelList;
	/**
	 * This one padding border is shared by the transaction titles, extra lines and item lines.
	 */
	private final transient Border						brdItem;

	public TabPortfolioSettlementReceiptDetail(final TaskPadTabContainer container) {
		super(container);

		pBody = new JvComponent(this);
		pScroll = new JvTouchScrollPane(this, pBody);
		portfolioPanelList = new ArrayList<PortfolioPanel>();
		brdItem = new EmptyBorder(3, 10, 3, 10);

		setIconName("receipt.png");
		setTitle(CFG.getLang().Receipt.ReceiptDetail.getText());

		setLayout(new BorderLayout());
		add(pScroll);

		// body
		pBody.setLayout(new JvBlockLayout());

		// listener
		JvEventDispatcher.addListener("EVENT_ItemChanged", new JvEventAdapter(this) {
			@Override
			public void event(Object sender, String eventCode) {
				refreshPortfolioList();
			}
		});

		// generate
		refreshPortfolioList();
	}

	/**
	 * Matches portfolio ids with JvString.isSameText and returns the first match, or null if none
	 * matches.
	 */
	private PortfolioPanel findPortfolioPanel(final String portfolioId) {
		for (PortfolioPanel pPortfolio : portfolioPanelList) {
			if (JvString.isSameText(pPortfolio.getPortfolioId(), portfolioId)) {
				return pPortfolio;
			}
		}
		return null;
	}

	/**
	 * Returns the first cart item whose portfolio id matches, or null if none does. A null result
	 * means the panel's portfolio has left the cart.
	 */
	private DOShopCart.DOShopCartItem findShopCartItem(final String portfolioId) {
		for (DOShopCart.DOShopCartItem item : SaleFlow.getShopCart().Items.getItems()) {
			if (item.Portfolio.PortfolioId.isSameString(portfolioId)) {
				return item;
			}
		}
		return null;
	}

	private void refreshPortfolioList() {
		final ArrayList<PortfolioPanel> lDel = new ArrayList<PortfolioPanel>();
		final ArrayList<DOShopCart.DOShopCartItem> lAdd = new ArrayList<DOShopCart.DOShopCartItem>();

		// The lock is held only while the cart is being read. The finally block releases it even
		// if the scan throws.
		SaleFlow.getShopCart().lockDoc();
		try {
			// check delete
			for (PortfolioPanel pPortfolio : portfolioPanelList) {
				if (findShopCartItem(pPortfolio.getPortfolioId()) == null) {
					lDel.add(pPortfolio);
				}
			}

			// check changed
			for (DOShopCart.DOShopCartItem item : SaleFlow.getShopCart().Items.getItems()) {
				String portfolioId = item.Portfolio.PortfolioId.getString();
				PortfolioPanel pPortfolio = findPortfolioPanel(portfolioId);
				if (pPortfolio == null) {
					lAdd.add(item);
				} else {
					// An existing panel only has its child lines rebuilt; its wallet transactions
					// are not fetched again.
					pPortfolio.refreshSubItems();
				}
			}
		} finally {
			SaleFlow.getShopCart().unlockDoc();
		}

		// sync
		if (!lDel.isEmpty() || !lAdd.isEmpty()) {
			SwingUtilities.invokeLater(new Thread() {
				@Override
				public void run() {
					for (PortfolioPanel pPortfolio : lDel) {
						portfolioPanelList.remove(pPortfolio);
						pBody.remove(pPortfolio);
					}

					for (DOShopCart.DOShopCartItem item : lAdd) {
						// The check is repeated because an earlier queued run may have created
						// this panel after lAdd was computed.
						PortfolioPanel pPortfolio = findPortfolioPanel(item.Portfolio.PortfolioId.getString());
						if (pPortfolio == null) {
							pPortfolio = new PortfolioPanel(TabPortfolioSettlementReceiptDetail.this, item);
							portfolioPanelList.add(pPortfolio);
							pBody.add(pPortfolio);
						}
					}

					forceRepaint();
				}
			});
		}

		// if list empty, go back
		if (SaleFlow.getStepSelection().isShopCartEmpty()) {
			getTabContainer().getTaskPad().getActiveBody().aBackAction.execute(null);
		}
	}

	private class PortfolioPanel extends JvComponent {
		private final JvWaitGlass				pWait;
		private final TaskPadListDivider		pTitle;
		private final JvComponent				pTransactionList;
		private final JvComponent				pExtraList;
		private final DOShopCart.DOShopCartItem	portfolioItem;

		public PortfolioPanel(IvHR owner, final DOShopCart.DOShopCartItem portfolioItem) {
			super(owner);

			pWait = new JvWaitGlass(this);
			pTitle = new TaskPadListDivider(this);
			pTransactionList = new JvComponent(this);
			pExtraList = new JvComponent(this);
			this.portfolioItem = portfolioItem;

			// wait panel
			setLayout(new JvBlockLayout());
			// Until the search finishes, the panel holds only the animated wait indicator, one
			// button tall.
			add(pWait);
			pWait.setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
			pWait.startAnimation();

			// transaction list
			pTransactionList.setLayout(new JvBlockLayout());

			// extra list
			pExtraList.setLayout(new JvBlockLayout());
			// The bottom line separates the child cart lines from the next portfolio panel.
			pExtraList.setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));

			// call service
			doAsyncSearch();
		}

		private void renderResult(final ArrayList<DOWalletActivity> list, final Throwable error) {
			SwingUtilities.invokeLater(new Thread() {
				@Override
				public void run() {
					// The wait indicator is stopped and removed on both the error path and the
					// success path.
					pWait.stopAnimation();
					remove(pWait);

					if (error != null) {
						add(new ErrorPanel(PortfolioPanel.this, error));
					} else {
						// The title, transaction list and extra list are attached only on success,
						// so a failed panel shows just the error.
						add(pTitle);
						add(pTransactionList);
						add(pExtraList);

						// The title is the portfolio's account name, with the anonymous-account
						// caption passed to isNull.
						pTitle.setText(portfolioItem.Portfolio.AccountName.isNull(CFG.getLang().Account.AnonymousAccount.getText()));
						for (DOWalletActivity activityDO : list) {
							pTransactionList.add(new TransactionPanel(PortfolioPanel.this, activityDO, getPortfolioId()));
						}
						// This fills the child cart lines for the first time after the
						// transactions have been added.
						refreshSubItems();
					}
					forceRepaint();
				}
			});
		}

		private void doAsyncSearch() {
			JvThreadUtils.run(new Thread() {
				@Override
				public void run() {
					try {
						// PromoRule items skip the wallet lookup; for them only the wait indicator
						// is removed.
						if (!portfolioItem.ProductType.isLookup(LkSNProductType.PromoRule)) {
							renderResult(SaleFlow.getWalletActivity(portfolioItem.Portfolio.PortfolioId.getString()), null);
						} else {
							SwingUtilities.invokeLater(new Thread() {
								@Override
								public void run() {
									pWait.stopAnimation();
									remove(pWait);
									forceRepaint();
								}
							});
						}
					} catch (Throwable t) {
						// Any failure, including one thrown by the lookup, is logged and rendered
						// as an error panel.
						LOG.error(t);
						renderResult(null, t);
					}
				}
			});
		}

		private void refreshSubItems() {
			SwingUtilities.invokeLater(new Thread() {
				@Override
				public void run() {
					// The list is cleared and rebuilt from the item's current children, so
					// repeated refreshes never add duplicate lines.
					pExtraList.removeAll();
					for (DOShopCart.DOShopCartItem child : portfolioItem.Items.getItems()) {
						// Example caption: a child with name "Locker" and code "LK1" gives "Locker
						// (LK1)".
						String caption = child.ProductName.getString() + " (" + child.ProductCode.getString() + ")";
						pExtraList.add(new ExtraPanel(PortfolioPanel.this, caption, child.TotalAmount.getMoney()));
					}
					forceRepaint();
				}
			});
		}

		public String getPortfolioId() {
			return portfolioItem.Portfolio.PortfolioId.getString();
		}
	}

	/**
	 * Shows the generic error caption with an error icon; the throwable itself is not displayed.
	 */
	private class ErrorPanel extends TaskPadTitleItem {
		public ErrorPanel(final IvHR owner, final Throwable t) {
			super(owner, CFG.getLang().Common.GenericError.getText(), "error.png", null);
		}
	}

	private class TransactionPanel extends JvComponent {
		private final JvFont				font;
		private final JvLabel				lblTransactionTitle;
		private final JvComponent			pItemList;

		public TransactionPanel(IvHR owner, final DOWalletActivity activityDO, final String portfolioId) {
			super(owner);

			font = new JvFont(VgsDef.Text.FontName, Font.BOLD, (float)1.2);
			lblTransactionTitle = new JvLabel(this);
			pItemList = new JvComponent(this);

			// layout
			setFillColor(Color.WHITE);
			setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
			setLayout(new JvBlockLayout());
			add(lblTransactionTitle);
			add(pItemList);

			// title
			font.assignTo(lblTransactionTitle);
			activityDO.LogDateTime.setDisplayFormat(VgsDef.ShortDateTimeFormat);
			lblTransactionTitle.setBorder(brdItem);
			// The title joins entity code, short date-time, location and workstation, separated by
			// "  -  ".
			lblTransactionTitle.setText(
					activityDO.EntityCode.getString() + "  -  " + activityDO.LogDateTime.getDisplayText() + "  -  " + activityDO.LocationName.getString()
							+ "  -  " + activityDO.WorkstationName.getString());

			// item
			pItemList.setLayout(new JvBlockLayout());

			// detail
			for (DOWalletActivity.DOWalletSaleItem siDO : activityDO.Transaction.SaleItemList.getItems()) {
				String sQuantity;
				String sTotal;

				// Rounding-discount lines with a zero unit gross amount are skipped entirely.
				if (siDO.ProductCode.isSameString("#DISCROUND") && siDO.UnitGrossFull.getMoney() == 0) {
					continue;
				} else {
					int quantity = 1;
					quantity = siDO.Quantity.getInt();

					// The line total is the unit gross amount times the quantity, while the "n x"
					// text shows UnitAmount. For example, quantity 2 with a unit gross of 500
					// gives a total of 1000.
					long amount = siDO.UnitGrossFull.getMoney() * quantity;
					long unitAmount = siDO.UnitAmount.getMoney();

					// A wallet deposit into this same portfolio is shown negated. In the example
					// above, the line would read "2 x -unit" with a total of -1000.
					if (siDO.ProductCode.isSameString("#WDEPOSIT") && siDO.PortfolioId.isSameString(portfolioId)) {
						amount = amount * -1;
						unitAmount = unitAmount * -1;
					}

					sQuantity = quantity + " x " + CFG.formatMainCurr(unitAmount);
					sTotal = CFG.formatMainCurr(amount);
				}
				pItemList.add(new ItemPanel(this, siDO.ProductName.getString(), sQuantity, sTotal));
			}

			long amount = activityDO.Amount.getMoney();
			// Activities with a performance id get a "1 x amount" line named after the event.
			// Other activities get a line named by the slot log type with no quantity text.
			if (!activityDO.TicketUsage.PerformanceId.isNull()) {
				String sQuantity = "1 x " + CFG.formatMainCurr(amount);
				String sTotal = CFG.formatMainCurr(amount);
				pItemList.add(new ItemPanel(this, activityDO.TicketUsage.EventName.getString(), sQuantity, sTotal));
			} else {
				String sTotal = CFG.formatMainCurr(amount);
				pItemList.add(new ItemPanel(this, activityDO.PortfolioSlotLogType.getLookupDesc(CFG.getLang()), "", sTotal));
			}

			for (DODiscount disc : activityDO.Transaction.DiscountList.getItems()) {
				DOPromoRule promo = SaleFlow.shopCartController.getPromoRule(disc.PromoProductId.getString());
				// Discounts whose promo product has no known promo rule are not shown; the others
				// appear as negative amounts.
				if (promo != null) {
					String sTotal = CFG.formatMainCurr(disc.DiscountAmount.getMoney() * -1);
					pItemList.add(new ItemPanel(this, promo.ProductName.getString(), "", sTotal));
				}
			}
		}
	}

	private class ExtraPanel extends JvComponent {
		private final JvFont				font;
		private final JvLabel				lblCaption;
		private final JvLabel				lblTotal;

		public ExtraPanel(IvHR owner, final String caption, final long total) {
			super(owner);

			font = new JvFont(VgsDef.Text.FontName, Font.BOLD, (float)1.2);
			lblCaption = new JvLabel(this, "", SwingConstants.LEFT);
			lblTotal = new JvLabel(this, "", SwingConstants.RIGHT);

			setFillColor(Color.WHITE);
			setBorder(brdItem);
			setLayout(new BorderLayout());
			add(lblCaption, BorderLayout.CENTER);
			add(lblTotal, BorderLayout.EAST);

			font.assignTo(lblCaption);
			lblCaption.setText(caption);
			font.assignTo(lblTotal);
			lblTotal.setText(CFG.formatMainCurr(total));
		}
	}

	private class ItemPanel extends JvComponent {
		private final JvFont				fntPlain;
		private final JvFont				fntBold;
		private final JvLabel				lblProductName;
		private final JvLabel				lblQuantity;
		private final JvLabel				lblTotal;

		public ItemPanel(IvHR owner, final String sProductName, final String sQuantity, final String sTotal) {
			super(owner);

			fntPlain = new JvFont(VgsDef.Text.FontName, Font.PLAIN, (float)1.2);
			fntBold = new JvFont(VgsDef.Text.FontName, Font.BOLD, (float)1.2);
			lblProductName = new JvLabel(this, "", SwingConstants.LEFT);
			lblQuantity = new JvLabel(this, "", SwingConstants.RIGHT);
			lblTotal = new JvLabel(this, "", SwingConstants.RIGHT);

			setBorder(brdItem);
			// Nine grid columns: the name spans five, the quantity text three, and the bold total
			// one.
			setLayout(new JvGridLayout(9, 1));
			add(JvGridLayout.encode(0, 0, 5, 1), lblProductName);
			add(JvGridLayout.encode(5, 0, 3, 1), lblQuantity);
			add(JvGridLayout.encode(8, 0, 1, 1), lblTotal);

			// name
			fntPlain.assignTo(lblProductName);
			lblProductName.setText(sProductName);

			// quantity
			fntPlain.assignTo(lblQuantity);
			lblQuantity.setText(sQuantity);

			// total
			fntBold.assignTo(lblTotal);
			lblTotal.setText(sTotal);
		}

		@Override
		public Dimension getPreferredSize() {
			// The height is the tallest of the three labels plus the border insets, and the width
			// is reported as 0.
			int h = lblProductName.getPreferredSize().height;
			h = Math.max(h, lblQuantity.getPreferredSize().height);
			h = Math.max(h, lblTotal.getPreferredSize().height);

			Insets ins = getInsets();
			return new Dimension(0, h + ins.top + ins.bottom);
		}
	}
}
