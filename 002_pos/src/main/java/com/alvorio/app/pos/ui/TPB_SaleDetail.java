/*
 * Shows one sale, identified by saleId, in tabs. The constructor sets up the back button and a
 * please-wait header. Then initialize loads the sale on a worker thread into the shared sale field
 * and adds a Recap tab, a Transactions tab and, only when the sale has payments, a Payments tab.
 * Finally it retitles the header with the sale code. Both inner tab classes read sale directly, so
 * they can only be built after it is loaded.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.library.SearchBridgeBean;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOSale;
import com.alvorio.ticket.dataobject.DOTransactionRef;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.TaskPadTabContainer;
import com.alvorio.ui.TaskPadTabContent;
import com.alvorio.ui.TouchGrid;
import com.alvorio.ui.TouchGridAdapter;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.BorderLayout;

import javax.swing.border.EmptyBorder;

public class TPB_SaleDetail extends TaskPadTabContainer {

	/** ---- Header Section ---- */
	private final HeaderTitle pHeader = new HeaderTitle(this, CFG.getLang().Common.PleaseWait.getText());

	private final String saleId;
	/**
	 * Null until the worker thread loads it; the tabs read their data from here.
	 */
	private DOSale sale = null;

	public TPB_SaleDetail(IvHR owner, String saleId) {
		super(owner);
		this.saleId = saleId;

		setApp(true);

		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(pHeader, 6, 2, 1);

		initialize();
	}

	private void initialize() {
		setLoading(true);
		JvThreadUtils.run(new Thread() {
			@Override
			public void run() {
				try {
					// The sale must be assigned before any tab is created, because the tab
					// constructors and the transaction grid read it at once.
					sale = WsBO.sale_LoadEntSale(saleId).Sale;

					addTab(new TabRecap(TPB_SaleDetail.this));
					addTab(new TabTransaction(TPB_SaleDetail.this));
					// A sale with an empty PaymentList gets no Payments tab, so it shows two tabs
					// instead of three.
					if (!sale.PaymentList.isEmpty())
						addTab(new TabPayments(TPB_SaleDetail.this, sale.PaymentList.getItems()));

					pHeader.setTitle(sale.SaleCode.getString());
				} finally {
					// Runs in finally so the loading state ends even when loading the sale or
					// building the tabs throws.
					setLoading(false);
				}
			}
		});
	}

	/**
	 * A read-only summary of the loaded sale, laid out as labelled rows in a pref editor inside a
	 * scroll pane.
	 */
	private class TabRecap extends TaskPadTabContent {

		/** ---- Body Section ---- */
		private final JvTouchScrollPane pScrollPanel = new JvTouchScrollPane(this);

		public TabRecap(TaskPadTabContainer container) {
			super(container);

			// Interface Settings
			setTitle(CFG.getLang().Common.Recap.getText());
			setIconName("profile.png");

			// Body Settings
			pScrollPanel.setBorder(new EmptyBorder(VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin,
					VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin));

			// Load Data
			setLayout(new BorderLayout());
			add(pScrollPanel);

			DOPref pref = new DOPref();

			// Rows are grouped by blank-named categories: identity and status come first, then an
			// optional purge-lock row, then time, place and user, then quantity and amounts.
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Sale.PNR.getText(), sale.SaleCode.getString());
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.Flags.getText(), sale.Flags.getString());
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.Status.getText(),
					sale.SaleStatus.getLookupDesc(CFG.getLang()));
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().SaleChannel.SaleChannel.getText(),
					sale.SaleChannelName.isNull(CFG.getLang().Common.Default.getText()));
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Account.Account.getText(),
					sale.AccountName.isNull(CFG.getLang().Account.AnonymousAccount.getText()));
			
			// The purge-lock row, with its own category, appears only when AutoPurge is true.
			if (sale.AutoPurge.getBoolean()) {
				JvPrefUtils.addPrefCategory(pref, "");
				JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.PurgeLock.getText(),
						CFG.getLang().Common.Active.getText());
			}

			JvPrefUtils.addPrefCategory(pref, "");
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.DateTime.getText(),
					CFG.format(sale.SaleDateTime.getDate2(), VgsDef.ShortDateTimeFormat));
			// Location, operating area and workstation names are joined into one value, with the
			// same separator between each pair.
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.Workstation.getText(),
					sale.LocationName.getEmptyString() + " \uFFFD " + sale.OpAreaName.getEmptyString() + " \uFFFD "
							+ sale.WorkstationName.getEmptyString());
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.User.getText(), sale.UserAccountName.getString());

			JvPrefUtils.addPrefCategory(pref, "");
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Common.Quantity.getText(), sale.ItemCount.getString());
			// All three amounts go through the main currency formatter, so they share one display
			// format.
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.TotalAmount.getText(),
					CFG.getMainCurrencyFormatter().format(sale.TotalAmount));
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.TotalTax.getText(),
					CFG.getMainCurrencyFormatter().format(sale.TotalTax));
			JvPrefUtils.addPrefLabel(pref, null, CFG.getLang().Reservation.PaidAmount.getText(),
					CFG.getMainCurrencyFormatter().format(sale.PaidAmount));

			pScrollPanel
					.setContent(new JvPrefEditorComplex(this, CFG.getLang(), null, null, pref.Fields.getItems()));
		}
	}

	private class TabTransaction extends TaskPadTabContent {

		/** ---- Body Section ---- */
		private final JvTableDef tabledef = new JvTableDef(getClass(), "TransactionTable.xml", "main",
				VgsDef.FlatListItem.ItemHeight / 2);
		private final TouchGrid<DOTransactionRef> pGrid = new TouchGrid<DOTransactionRef>(this, new GridHelper(this),
				tabledef);

		public TabTransaction(TaskPadTabContainer container) {
			super(container);

			// Interface Settings
			setTitle(CFG.getLang().Common.Transactions.getText());
			setIconName("transaction.png");

			// Body Settings
			pGrid.startSearch();

			// Load Data
			setLayout(new BorderLayout());
			add(pGrid);
		}

		// ----------------------------------------------------------------------------------------------------------
		// TRANSACTION GRID LISTENER
		// ----------------------------------------------------------------------------------------------------------

		private class GridHelper extends TouchGridAdapter<DOTransactionRef> {

			public GridHelper(IvHR owner) {
				super(owner);
			}

			@Override
			public SearchBridgeBean<DOTransactionRef> performeSearch(int pagePos, int recordPerPage) {
				// Transactions come from the already loaded sale
				SearchBridgeBean<DOTransactionRef> result = new SearchBridgeBean<DOTransactionRef>();
				// No service call is made and no paging is done. Every transaction of the sale is
				// returned whatever pagePos and recordPerPage are, and recordCount equals the list
				// size; for example, 7 transactions give recordCount 7.
				result.items = sale.TransactionList.getItems();
				result.recordCount = result.items.size();

				return result;
			}
		}
	}
}
