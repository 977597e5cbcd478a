/*
 * Lists the performances of one event, grouped by day, with paging, a date and seat-availability
 * filter, and optional product and availability widgets on each row. The constructor calls
 * startSearch. startSearch queues a SearchThread, which calls the performance web service on a
 * background thread and hands the page to renderResult. renderResult appends one block per page on
 * the Swing event queue. OffsetAdapter requests the next page when the user scrolls near the end.
 * Changing the date or the filter calls resetResults, which clears the list and starts again at
 * page 1. The thread field makes sure only the newest search is drawn.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.PerfAvailability;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtTimestamp;
import com.alvorio.entity.dataobject.DOEnt_Catalog;
import com.alvorio.entity.dataobject.DOEnt_Event;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.service.dataobject.DOCmd_Performance;
import com.alvorio.ticket.dataobject.DOCatalog;
import com.alvorio.ticket.dataobject.DOEvent;
import com.alvorio.ticket.dataobject.DOPerformanceRef;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNProductStatus;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.TaskPadListDivider;
import com.alvorio.ui.TaskPadListItem;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvCursor;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PerfListPanel extends JvComponent  {
	/**
	 * Loads the event synchronously through OC. The catalog is loaded only when root1CatId is
	 * non-null, while root2CatId is kept as a plain id. Calling startSearch at the end means the
	 * first page is requested as soon as the panel exists.
	 */
	public PerfListPanel(IvHR nOwner, String perfTypeId, String root1CatId, String root2CatId,boolean showProducts, IPerformanceListener perfListener) {
		super (nOwner);
		eventId = perfTypeId;
		this.perfListener = perfListener;
		event = OC.getSync(DOEnt_Event.class, perfTypeId).Event;
		catalog = root1CatId == null ? null : OC.getSync(DOEnt_Catalog.class, root1CatId).Catalog;
		eventCatalogId = root2CatId;
		this.showProducts = showProducts;

		setLayout(new BorderLayout());
		add(pToolbar,BorderLayout.NORTH);
		add(pScrollPane,BorderLayout.CENTER);

		pScrollPane.getContent().setLayout(new JvBlockLayout());
		pScrollPane.addOffsetListener(new OffsetAdapter(PerfListPanel.this));
		// The title shows the selected date until the first page arrives and refreshTitle replaces
		// it with the first visible row's date.
		pToolbar.pTitle.setText(formatPerfDateTime(selDate));
		startSearch();
	}

	@Override
	protected void destroy() {
		// Clearing thread makes any search still running stale, so its renderResult call finds no
		// match and draws nothing.
		thread = null;
		super.destroy();
	}


	/**
	 * Listens to scroll-offset changes to load further pages and to keep the title on the date at
	 * the top of the view.
	 */
	private class OffsetAdapter extends JvHRObject implements IvChangeListener {
		public OffsetAdapter(IvHR nOwner) {
			super(nOwner);
		}

		@Override
		public void changed(Object src, Object o) {
			// Paging is blocked while a page is loading (pWaitItem set) or after a short or failed
			// page has set finished.
			if (pWaitItem == null)
				if (!finished) {
					//Carica altri dati se sta visualizzando l'ultimo componente
					int nDiff = (pScrollPane.getContent().getHeight() + pScrollPane.getOffsetY()) -  pScrollPane.getHeight();
					// Content height plus offset minus viewport height is the content left below
					// the view. For example, content 2000, offset -1500 and viewport 400 give 100,
					// which is under 200, so page pagePos+1 is requested.
					if (nDiff < 200) {
						pagePos++;
						startSearch();
					}
	        	}

			refreshTitle(null);
		}
	}

	private String formatPerfDateTime(JvDate2 dt) {
		return CFG.format(dt, VgsDef.LongDateFormat);
	}

	/**
	 * Chooses the title date in this order: the start date of the first visible row, then nIfNull,
	 * then selDate.
	 */
	private void refreshTitle(JvDate2 nIfNull) {
		TPLI_Performance fp = findFirstVisiblePerformance();
		JvDate2 dtFirstVisible = fp==null ? nIfNull == null ? selDate : nIfNull : fp.perf.DateTimeFrom.getDate2();
		pToolbar.pTitle.setText(formatPerfDateTime(dtFirstVisible));
	}

	/**
	 * Takes the screen point one pixel inside the scroll pane's top-left corner and walks down the
	 * component tree with getComponentAt until it reaches a performance row. It returns null when
	 * the walk hits empty space or a leaf component, because getComponentAt then returns null or
	 * the component itself.
	 */
	private TPLI_Performance findFirstVisiblePerformance() {
		try {
			Point ptScreen = new Point(1, 1);
			SwingUtilities.convertPointToScreen(ptScreen, pScrollPane);
			Component c = pScrollPane;
			while (true) {
				Point pt = new Point(ptScreen);
				SwingUtilities.convertPointFromScreen(pt, c);
				Component c2 = c.getComponentAt(pt);
				if ((c2 == null) || (c2 == c))
					return null;

				// A day divider counts as the row that follows it, so the title shows that row's
				// date while the divider is at the top.
				if (c2 instanceof PerformanceDivider)
					c2 = ((PerformanceDivider) c2).pFirstPerf;
				if (c2 instanceof TPLI_Performance)
					return (TPLI_Performance) c2;

				c = c2;
			}

		} catch (Throwable t) {
			// Any failure while converting points is only printed and treated as "no row", so
			// refreshTitle falls back to its other dates.
			t.printStackTrace();
			return null;
		}
	}


	/**
	 * Adds the spinner row only when none is present, so repeated calls do not stack spinners. A
	 * non-null pWaitItem also stops OffsetAdapter from paging until renderResult removes it.
	 */
	private void startSearch() {
		if (pWaitItem == null) {
			pWaitItem = new TPLI_Wait(PerfListPanel.this);
			JvComponent pRes = pScrollPane.getContent();
			if (pRes!=null)
				pRes.add(pWaitItem);
		}
		JvThreadUtils.eventQueueInvokeLater(new Thread() {
			@Override
			public void run() {
				// selDate and pagePos are read when the queued task runs, not when startSearch is
				// called. Assigning thread makes every earlier search stale.
				thread = new SearchThread(selDate.clone(), pagePos);
				thread.start();
			}
		});
	}

	/**
	 * Runs on the search thread, so all Swing work is moved to the event queue. arrList is null
	 * exactly when t is set.
	 */
	private void renderResult(final SearchThread thread, final ArrayList<DOPerformanceRef> arrList, final Throwable t) {
		// Controlla che il risultato si riferisca all'ultima richiesta...
		JvThreadUtils.eventQueueInvokeLater(new Thread() {
			@Override
			public void run() {
				// Drops results from any search that resetResults, destroy or a newer startSearch
				// has replaced.
				if (thread == PerfListPanel.this.thread) {
					PerfListPanel.this.thread = null;
					JvDate2 dtVisible = null;

					// Each page becomes its own block component, stacked under the blocks of
					// earlier pages by the content's JvBlockLayout.
					JvComponent pResult = new JvComponent(PerfListPanel.this);
					if (t != null) {
						pResult.setLayout(new BorderLayout());
						pResult.add(new TPLI_Error(pResult, CFG.getLang().Common.ConnectionError.getText()));
					} else {
						pResult.setLayout(new JvBlockLayout());
						//Inserisci i risultati
						for (DOPerformanceRef perf : arrList) {
							TPLI_Performance e = new TPLI_Performance(pResult, perf);
							// The first row's date is passed to refreshTitle as a fallback in case
							// no row is yet found at the top of the view.
							if (dtVisible == null)
								dtVisible = perf.DateTimeFrom.getDate2();

							//Se e' un cambio di data, inserisci un divider
							if (lastPerfDate != null)
								if (!lastPerfDate.isSameDay(perf.DateTimeFrom.getDate2())) {
									// lastPerfDate carries over between pages, so a divider also
									// appears at a page boundary when the day changes. After a
									// reset it is null, so the very first row never gets a divider
									// above it.
									pResult.add(new PerformanceDivider(pResult, e));
								}

							lastPerfDate = perf.DateTimeFrom.getDate2().getDatePart();
							pResult.add(e);
						}
						// A page shorter than recordPerPage ends paging. For example, 20 rows keep
						// paging and 7 rows stop it. If the last page holds exactly 20 rows, one
						// more request returns 0 rows.
						finished = (arrList.size() < recordPerPage);//marks loading ended.

						// An empty page, including an empty follow-up page, adds a "no
						// performances" row at the end of the list.
						if (arrList.size() == 0)
							pResult.add(new TPLI_NoPerf(pResult));
					}

					//Clear previous waitPanel
					JvComponent pRes = pScrollPane.getContent();
					// If the scroll content is missing, neither the spinner removal nor the new
					// block happens.
					if (pRes!=null) {
						if (pWaitItem != null) {
							pRes.remove(pWaitItem);
							pWaitItem.free();
							pWaitItem = null;
						}

						pScrollPane.getContent().add(pResult);
						pScrollPane.forceRepaint();
						refreshTitle(dtVisible);
					}
				}
			}
		});
	}

	private void resetResults() {
		// The component array is copied before removeAll so each removed component can still be
		// freed afterwards.
		Component[] comps = pScrollPane.getContent().getComponents().clone();
		pScrollPane.getContent().removeAll();
		for (Component c : comps)
			if (c instanceof IvHR)
  				((IvHR) c).free();

		// Resets the scroll offset, the spinner, the pending search, the divider tracking and the
		// page number (back to 1), then loads again.
		pScrollPane.setOffsetY(0);
		pWaitItem = null;
		thread = null;
		lastPerfDate = null;
		pagePos = 1;
		startSearch();
	}

	private void setSelDate(JvDate2 nDate) {
		// When the shop cart has no SupFiscalDate, a past date is moved forward to today. With one
		// set, past dates are allowed.
		if (SaleFlow.getShopCart().SupFiscalDate.isNull())
			if (nDate.isBefore(JvDate2.date()))
				nDate = JvDate2.date();


		// Choosing the same day again changes nothing, which keeps the loaded pages and the scroll
		// position.
		if ( (selDate == null) ||
			 (!nDate.isSameDay(selDate))) {
			selDate = nDate;
			pToolbar.refreshFiltersRecap();
			resetResults();
		}
	}

	/**
	 * Keeps the row that follows the divider so findFirstVisiblePerformance can map the divider to
	 * that row.
	 */
	private class PerformanceDivider extends TaskPadListDivider {
		private final TPLI_Performance pFirstPerf;
		public PerformanceDivider(IvHR nOwner, TPLI_Performance nFirstPerf) {
			super(nOwner, formatPerfDateTime(nFirstPerf.perf.DateTimeFrom.getDate2()));
			pFirstPerf = nFirstPerf;
		}
	}




	/**
	 * Holds the filter summary label on top and the date title below it.
	 */
	private class ToolbarPanel extends JvComponent {
		private final JvComponent       pFilterRecap = new JvComponent(ToolbarPanel.this);
		private final TaskPadListDivider pTitle =      new TaskPadListDivider(ToolbarPanel.this);
		private final JvLabel lblFilter = new JvLabel(ToolbarPanel.this);
		public ToolbarPanel(IvHR nOwner) {
			super(nOwner);
			setLayout(new BorderLayout());
			add(pFilterRecap, BorderLayout.NORTH);
			add(pTitle,       BorderLayout.CENTER);

			final int m = VgsDef.BoardBtn.ButtonMargin * 2;
			final Border brdPadding = new EmptyBorder(m, m, m, m);
			final Border brdBorder = VgsDef.FlatListItem.Border;

			pFilterRecap.setBorder(new CompoundBorder(brdBorder, brdPadding));
			pFilterRecap.setFillColor(Color.WHITE);
			pFilterRecap.setLayout(new BorderLayout());
			pFilterRecap.add(lblFilter);

			VgsDef.Text.SubTitleFont.assignTo(lblFilter);

			refreshFiltersRecap();
		}

		public void refreshFiltersRecap() {
			// This also runs from the ToolbarPanel constructor, before the selDate field
			// initializer has run, so selDate can be null here and today is used instead.
			String sSelDate = (selDate == null ? JvDate2.date() : selDate).format(VgsDef.ShortDateFormat);
			String text = CFG.getLang().Common.FromDate.getText() + ": <b>" + sSelDate + "</b>";

			// For the same reason filterType may still be null, and then no filter text is added.
			// The "all" filter also adds nothing. The min filter adds its text followed by the
			// quantity, for example "(3)".
			if (filterType!=null)
				if (filterType != filterType_All) {
					text += "   -   ";
					if (filterType == filterType_Max)
						text += "<b>" + CFG.getLang().Performance.FilterAvailMax.getText() + "</b>";
					else if (filterType == filterType_Min)
						text += "<b>" + CFG.getLang().Performance.FilterAvailMin.getText() + " (" + filterMinQuantity + ")</b>";
				}

			lblFilter.setText("<html>" + text + "</html>");
		}
	}



	/**
	 * Public so the host screen can place the filter button. Running it opens the FilterPanel
	 * popup.
	 */
	public final FilterAction aFilter = new FilterAction(PerfListPanel.this);



	/**
	 * The page size is sent to the service and is also used by renderResult to detect the last
	 * page.
	 */
	private final static int recordPerPage = 20;
	/**
	 * Only these three constants are ever assigned to filterType, which is why the toolbar can
	 * compare them by identity.
	 */
	private final static String filterType_All = "all";
	private final static String filterType_Min = "min";
	private final static String filterType_Max = "max";

	private final ToolbarPanel pToolbar = new ToolbarPanel(PerfListPanel.this);
	private final JvTouchScrollPane pScrollPane = new JvTouchScrollPane(PerfListPanel.this, new JvComponent(PerfListPanel.this));

	private final String eventId; //evento
	private final transient IPerformanceListener perfListener;
	private final DOEvent event;
	private final DOCatalog catalog;
	private final String eventCatalogId;
	private final boolean showProducts;

	/**
	 * The page number, starting at 1. OffsetAdapter increments it before each follow-up search.
	 */
	private int pagePos = 1;
	/**
	 * The search whose result may be drawn. renderResult compares against it by identity.
	 */
	private transient SearchThread thread = null;
	/**
	 * Non-null while a page is loading.
	 */
	private TPLI_Wait pWaitItem = null;
	private JvDate2 lastPerfDate = null;	//Data dell'ultima lista
	private JvDate2 selDate = JvDate2.date();

	/**
	 * Set by a short page or a failed search. Once true, OffsetAdapter requests no more pages.
	 */
	private boolean finished = false;

	/**
	 * The default filter is "min" with quantity 1.
	 */
	private int filterMinQuantity = 1; //min availability
	private String filterType = filterType_Min; //Max,Min,All
	/**
	 * Built once by the first SearchThread and reused for every later page and reset. It is
	 * assigned before renderResult is called, so each new row receives the list.
	 */
	private ArrayList<DOProduct> quickList = null;


	/**
	 * Captures the date and page number when it is created, so later changes do not affect a
	 * search already running.
	 */
	private class SearchThread extends Thread {
		private final JvDate2 dtFrom;
        private final int pagePos;
		public SearchThread(JvDate2 nDateFrom, int page) {
			super();
			dtFrom = nDateFrom.getDatePart();
		    pagePos = page;
			// The search starts at the fiscal switch hour of the selected day. For example, with
			// an hour of 6 it starts at 06:00 on that date.
			dtFrom.setHour(CFG.getRights().FiscalDateSwitchHour.getInt());
		}

		@Override
		public void run() {

			super.run();
			try {
				// Keeps the event's products that have no status or an on-sale status (regular or
				// online), loads each one synchronously, and sorts them by SnappUtils' sort text.
				if (quickList == null) {
					ArrayList<DOProduct> list = new ArrayList<>();
					for (DOEvent.DOProductItem prod : event.ProductList)
						if (prod.ProductStatus.isNull()
								|| prod.ProductStatus.isLookup(LkSNProductStatus.OnSale, LkSNProductStatus.OnSale_Online) ) {
							String productId = prod.ProductId.getString();
							list.add(OC.getSync(DOEnt_Product.class, productId).Product);
						}

					//Ordinamento
					Collections.sort(list, new Comparator<DOProduct>() {
						@Override
						public int compare(DOProduct o1, DOProduct o2) {
							return JvString.compareTo(
									SnappUtils.calcProductSortText(o1), SnappUtils.calcProductSortText(o2), true);
						}
					});

					quickList = list;
				}

				DOCmd_Performance req = new DOCmd_Performance();
					req.Request.Command                   .setString("Search");
				    req.Request.Search.EventId            .setString(eventId);
					req.Request.Search.SellableDateTimeFrom.setDate2(dtFrom);
					req.Request.Search.SellableOnly       .setBoolean(true);
					req.Request.Search.PagePos            .setInt(pagePos);
					req.Request.Search.RecordPerPage      .setInt(recordPerPage);

				// The max filter sends a seat minimum of 100000 and the min filter sends
				// filterMinQuantity. The "all" filter sends no seat minimum.
				if ((JvString.isSameString(filterType, filterType_Max)))
					req.Request.Search.SeatMinQuantity    .setInt(100000);
				else if ((JvString.isSameString(filterType, filterType_Min)))
					req.Request.Search.SeatMinQuantity    .setInt(filterMinQuantity);

				FtList<DOPerformanceRef> result = WsBO.performance(req).Answer.Search.PerformanceList;

				renderResult(this, result.getItems(), null);
			} catch (Throwable t) {
				t.printStackTrace();
				// Setting finished before rendering the error stops further page requests from
				// scrolling.
				finished = true; //avoid went on new search page
				renderResult(this, null, t);
			}
		}
	}


	/**
	 * The spinner row shown at the end of the list while a page loads.
	 */
	private class TPLI_Wait extends TaskPadListItem {
		private final JvWaitGlass pWait = new JvWaitGlass(TPLI_Wait.this);
		public TPLI_Wait(IvHR nOwner) {
			super(nOwner);


			setLayout(new BorderLayout());
			add(pWait);

			pWait.setBackground(Color.WHITE);
			pWait.setForeground(Color.BLACK);
			pWait.startAnimation();
		}
	}



	/**
	 * The row shown when a page comes back empty.
	 */
	private class TPLI_NoPerf extends TaskPadListItem {
		private final JvLabel label = new JvLabel(this, CFG.getLang().Performance.NoPerformances.getText());

		public TPLI_NoPerf(IvHR nOwner) {
			super(nOwner);

			setLayout(new BorderLayout());
			add(label);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.CENTER);
			VgsDef.Text.TitleFont.assignTo(label);
			label.setForeground(VgsDef.Text.SubTitleColor);
		}
	}


	/**
	 * The row shown when the search fails, with a warning icon and the connection-error text.
	 */
	private class TPLI_Error extends TaskPadListItem {
		private final JvLabel label = new JvLabel(this);
		public TPLI_Error(IvHR nOwner, String nMessage) {
			super(nOwner);

			setLayout(new BorderLayout());
			add(label);

			label.setText(nMessage);
			label.setIcon(JvImageCache.getIcon("warning.png", VgsDef.FlatListItem.IconSize));
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setVerticalAlignment(SwingConstants.CENTER);
			VgsDef.Text.TitleFont.assignTo(label);
			label.setForeground(VgsDef.Text.TitleColor);
		}
	}


	/**
	 * Shows free seats (available minus those in the shop cart) as a number over a bar. It is kept
	 * up to date by listening to the shared PerfAvailability entry for the performance. Clicking
	 * it opens a popup with the details.
	 */
	private class PerfAvailPanel extends JvComponent implements IvChangeListener {
		private final int barHeight = VgsDef.BoardBtn.ButtonMargin + 1;
		private final Color clrBar = JvColor.fromHex(JvCLDef.Colors.clrGreen);
		private final Color clrShadow = JvColor.fromHex(JvCLDef.Colors.clrGray);
		private final Color clrWarn = JvColor.fromHex(JvCLDef.Colors.clrOrange);
		private final Color clrError = JvColor.fromHex(JvCLDef.Colors.clrRed);

		private final JvLabel lblQuantity = new JvLabel(PerfAvailPanel.this);
		private final PerfAvailability.Performance ava;
		private final int soldOutWarnLimit;

		public PerfAvailPanel(IvHR nOwner, String performanceId, int soldOutWarnLimit) {
			super(nOwner);
			ava = PerfAvailability.getPerformance(performanceId);
			this.soldOutWarnLimit = soldOutWarnLimit;

			// Registers before requesting an update so every refresh reaches changed. destroy
			// removes the listener again.
			ava.addChangeListener(this);
			ava.startUpdateIfNeeded();
			changed(null, null);

			final int m = VgsDef.BoardBtn.ButtonMargin;
			setBorder(new EmptyBorder(m, m, m, m));
			setLayout(new BorderLayout());

			add(lblQuantity);
			lblQuantity.setBorder(new EmptyBorder(0, 0, barHeight * 2, 0));
			lblQuantity.setHorizontalAlignment(SwingConstants.CENTER);
			lblQuantity.setVerticalAlignment(SwingConstants.CENTER);
			VgsDef.Text.TitleFont.assignTo(lblQuantity);

			addMouseListener(new JvMouseAdapter() {
				@Override
				public void mouseEasyClicked(MouseEvent e) {
					BoardPopup.popup(PerfAvailPanel.this, new PerfAvailPopup(null, performanceId));
				}
			});

			changed(null, null);
		}

		@Override
		protected void destroy() {
			ava.removeChangeListener(this);
			super.destroy();
		}

		@Override
		public void changed(Object src, Object o) {
			// Passes each seat category on to the listener on every update, so the listener may
			// receive the same id many times.
			for (PerfAvailability.CatQty catqty : ava.getSplit())
				perfListener.putCategory(catqty.attributeItemId, catqty.name, catqty.color);

			// For example, 50 available and 3 in the cart show 47. Zero or less shows the sold-out
			// text.
			int qty = ava.getAvailable() - ava.getShopcart();
			lblQuantity.setText((qty > 0) ? qty + "" : CFG.getLang().Seat.SoldOut.getText());
			forceRepaint();

		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			Graphics2D g2 = (Graphics2D) g;

			float fAva = (ava.getAvailable() - ava.getShopcart());
			float fTot = ava.getTotal();

			int h = lblQuantity.getPreferredSize().height + barHeight;
			JvRectangle rMax = getInnerRect();
			// Places the bar a little below the vertically centred number. The label's bottom
			// border reserves space for it.
			rMax.y = (rMax.y + rMax.height + h) / 2 - barHeight * 2;
			rMax.height = barHeight;

			// The full-width track is grey while seats remain and red when none do.
			g2.setPaint((fAva > 0) ? clrShadow : clrError);
			g2.fill(rMax);

			if (ava!=null) {
				float fMaxWidth = rMax.width;
				JvRectangle rPos = new JvRectangle(rMax);
				// The filled part is proportional to free seats over total seats. For example,
				// width 100, 15 free and 60 total fill 25 px. That is 25%, so with a warning limit
				// of 30 the bar is orange.
				rPos.width = Math.round((fMaxWidth * (fAva / fTot)));
				g2.setPaint((fAva / fTot * 100 < soldOutWarnLimit) ? clrWarn : clrBar);
				g2.fill(rPos);
			}
		}
	}


	/**
	 * One performance row on a 100-column, 2-row grid. The clock icon uses columns 0–3, the times
	 * 4–9, the location 10–29, the description and resource 30–49, the availability panel 60–69 or
	 * 90–99, and the products 70–99.
	 */
	private class TPLI_Performance extends TaskPadListItem  {
		private final DOPerformanceRef perf;

		private final PerfQuickPanel pPerfQuick;

		private final JvFont fntTime = new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.3f);
		private final JvLabel lblClockIcon = new JvLabel(TPLI_Performance.this, JvFA.getIcon("font-awesome-\uf017", (int)(VgsDef.FlatListItem.IconSize*0.8), VgsDef.Text.SubTitleColor), SwingConstants.RIGHT);
		private final JvLabel lblTimeFrom = new JvLabel(TPLI_Performance.this);
		private final JvLabel lblTimeTo = new JvLabel(TPLI_Performance.this);
		private final JvLabel lblLocationMissing = new JvLabel(TPLI_Performance.this, CFG.getLang().Performance.LocationNotDefined.getText());
		private final JvLabel lblLocation = new JvLabel(TPLI_Performance.this);
		private final JvLabel lblAccessArea = new JvLabel(TPLI_Performance.this);
		private final JvLabel lblDescription = new JvLabel(TPLI_Performance.this);
		private final JvLabel lblResource = new JvLabel(TPLI_Performance.this);


		public TPLI_Performance(IvHR nOwner, DOPerformanceRef nPerf) {
			super(nOwner);
			perf = nPerf;

			pPerfQuick = showProducts ?
				new PerfQuickPanel(TPLI_Performance.this, quickList, perf, catalog, eventCatalogId, 2)
				: null;


			setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
			initTimeLabel(lblTimeFrom, nPerf.DateTimeFrom, SwingConstants.BOTTOM, false);
			// An end time on a later day than the start gets an asterisk. For example, 22:00–01:00
			// shows "01:00*".
			initTimeLabel(lblTimeTo, nPerf.DateTimeTo, SwingConstants.TOP, nPerf.DateTimeTo.getDate2().getDatePart().isAfter(nPerf.DateTimeFrom.getDate2().getDatePart()));

			lblLocation.setText(perf.LocationName.getString());
			lblAccessArea.setText(perf.AccessAreaName.getString());

			initLabel(lblResource, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.TOP);
			lblResource.setText(perf.MainResourceEntityName.getString());

			lblDescription.setText(perf.PerformanceDesc.getString());


			setLayout(new JvGridLayout(100, 2));
			add(JvGridLayout.encode(0, 0, 4, 2), lblClockIcon);
			add(JvGridLayout.encode(4, 0, 6, 1), lblTimeFrom);
			add(JvGridLayout.encode(4, 1, 6, 1), lblTimeTo);

			// Without an access area, one label spans both rows: the location name, or the
			// "location not defined" text when there is no location id.
			if (perf.AccessAreaId.isNull()) {
				initLabel(lblLocation, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.CENTER);
				initLabel(lblLocationMissing, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.CENTER);
				add(JvGridLayout.encode(10, 0, 20, 2), perf.LocationId.isNull() ? lblLocationMissing : lblLocation);
			}
			else {
				initLabel(lblLocation, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.BOTTOM);
				initLabel(lblAccessArea, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.TOP);
				add(JvGridLayout.encode(10, 0, 20, 1), lblLocation);
				add(JvGridLayout.encode(10, 1, 20, 1), lblAccessArea);
			}


			// The description and the resource share columns 30–49. Each spans both rows when it
			// is alone; otherwise the description is on top and the resource below.
			if (!perf.PerformanceDesc.isNull()) {
				if (perf.MainResourceEntityName.isNull()) {
					initLabel(lblDescription, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.CENTER);
					add(JvGridLayout.encode(30, 0, 20, 2), lblDescription);
				}
				else {
					initLabel(lblDescription, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, SwingConstants.BOTTOM);
					add(JvGridLayout.encode(30, 0, 20, 1), lblDescription);
				}
			}

			if (!perf.MainResourceEntityName.isNull()) {
				if (perf.PerformanceDesc.isNull()) {
					initLabel(lblResource, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.CENTER);
					add(JvGridLayout.encode(30, 0, 20, 2), lblResource);
				}
				else {
					initLabel(lblResource, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, SwingConstants.TOP);
					add(JvGridLayout.encode(30, 1, 20, 1), lblResource);
				}
			}

			// The availability panel is added only for performances with seat allocation. It moves
			// right when there is no product panel.
			if (perf.SeatAllocation.getBoolean())
				add(JvGridLayout.encode(showProducts ? 60 : 90, 0, 10, 2), new PerfAvailPanel(
						TPLI_Performance.this, perf.PerformanceId.getString(), perf.SoldOutWarnLimit.getInt()));

			if (showProducts)
				add(JvGridLayout.encode(70, 0, 30, 2), pPerfQuick);
		}

		private void initTimeLabel(JLabel lbl, FtTimestamp nTime, int nVAlign, boolean nAddAsterisk) {
			String text = JvDateUtils.format(nTime.getDate(), VgsDef.ShortTimeFormat);
			if (nAddAsterisk)
				text += "*"; //rimando al giorno dopo

			lbl.setForeground(VgsDef.Text.SubTitleColor);
			lbl.setFont(fntTime.getFont());
			lbl.setText(text);
			lbl.setVerticalAlignment(nVAlign);
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
		}

		private void initLabel(JLabel lbl, JvFont nFont, Color nColor, int nVAlign) {
			nFont.assignTo(lbl);
			lbl.setForeground(nColor);
			lbl.setVerticalAlignment(nVAlign);
			lbl.setBorder(new EmptyBorder(0, 5, 0, 5));
		}

		@Override
		protected void doClick() {
			// Tapping the row hands the performance to the listener.
			perfListener.performanceClick(perf);
		}
	}




	/**
	 * The filter popup. Picking a calendar date applies at once and closes the popup, while the
	 * availability choices apply only through the Apply button.
	 */
	public class FilterPanel extends JvComponent implements IvChangeListener {
		private final JvCalendar pCal = new JvCalendar(FilterPanel.this);
		private final AvailPanel pAvail = new AvailPanel(FilterPanel.this);


		public FilterPanel(IvHR nOwner) {
			super(nOwner);
			setOpaque(true);
			setBackground(Color.WHITE);


			setLayout(new BorderLayout());
			add(pCal, BorderLayout.CENTER);
			add(pAvail, BorderLayout.SOUTH);
			pCal.addDateChangeListener(FilterPanel.this);
			pCal.setPreferredSize(new Dimension(
					VgsDef.BoardBtn.ButtonSize*5,
					VgsDef.BoardBtn.ButtonSize*4));



		}

		@Override
		public void changed(Object arg0, Object arg1) {
			setSelDate(pCal.getDate2());
			aFilter.hidePopup();
		}

		/**
		 * A 5-column grid: the three choices take 2 columns, followed by the plus, minus and Apply
		 * buttons.
		 */
		private class AvailPanel extends JvComponent {
			private final CheckLabel lblAll = new CheckLabel(AvailPanel.this, CFG.getLang().Performance.FilterAvailAll.getText());
			private final CheckLabel lblMax = new CheckLabel(AvailPanel.this, CFG.getLang().Performance.FilterAvailMax.getText());
			private final CheckLabel lblMin = new CheckLabel(AvailPanel.this, CFG.getLang().Performance.FilterAvailMin.getText());


			private final JvComponent pLabels = new JvComponent(AvailPanel.this);
			private final JvAction aQtyPlus = new MinQuantityAction(AvailPanel.this, 1);
			private final JvAction aQtyMinus = new MinQuantityAction(AvailPanel.this, -1);
			/**
			 * A working copy of the quantity. It reaches filterMinQuantity only on Apply.
			 */
			private int minQuantity = 1;

			public AvailPanel(IvHR nOwner) {
				super(nOwner);

				final int m = VgsDef.BoardBtn.ButtonMargin;
				setBorder(new EmptyBorder(m, m, m, m));
				setLayout(new JvGridLayout(5, 1));
				setFillColor(Color.WHITE);

				JvAppleBtn btnQtyMinus = new JvAppleBtn(this, aQtyMinus);
				JvAppleBtn btnQtyPlus = new JvAppleBtn(this, aQtyPlus);
				btnQtyMinus.setIconSize(VgsDef.BoardBtn.IconSizeMedium);
				btnQtyPlus.setIconSize(VgsDef.BoardBtn.IconSizeMedium);


				pLabels.setLayout(new JvGridLayout(1, 3));
				pLabels.add(JvGridLayout.encode(0, 0, 1,1), lblAll);
				pLabels.add(JvGridLayout.encode(0, 1, 1,1), lblMax);
				pLabels.add(JvGridLayout.encode(0, 2, 1,1), lblMin);

				add(JvGridLayout.encode(0, 0, 2,1), pLabels);
				add(JvGridLayout.encode(2, 0, 1,1), btnQtyPlus);
				add(JvGridLayout.encode(3, 0, 1,1), btnQtyMinus);
				add(JvGridLayout.encode(4, 0, 1,1), new ApplyButton(this));

				setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
			}

			/**
			 * The plus and minus buttons work only while "min" is chosen, and the min label always
			 * shows the current working quantity.
			 */
			private void enableDisable() {
				aQtyPlus.setEnabled(lblMin.isChecked());
				aQtyMinus.setEnabled(lblMin.isChecked());
				lblMin.setText(CFG.getLang().Performance.FilterAvailMin.getText() + " (" + minQuantity + ")");
			}

			/**
			 * Behaves like a radio button among the three choices. The transparent icon takes the
			 * same space as the check icon, so the text does not shift when the choice changes.
			 */
			private class CheckLabel extends JvLabel {
				private final int IconSize = VgsDef.FlatListItem.IconSize;
				private final transient Icon emptyIcon = new ImageIcon(new BufferedImage(IconSize, IconSize, BufferedImage.TYPE_INT_ARGB));
				private boolean checked = false;

				public CheckLabel(IvHR nOwner, String nText) {
					super(nOwner, nText);
					VgsDef.Text.SectionFont.assignTo(this);
					setBorder(new EmptyBorder(6, 6, 6, 6));
					setCursor(JvCursor.HandCursor);
					setIcon(emptyIcon);
					addMouseListener(mouseAdapter);
				}

				private final transient JvMouseAdapter mouseAdapter = new JvMouseAdapter() {
					@Override
					public void mouseEasyClicked(MouseEvent e) {
						// Checks the clicked label and unchecks the other two.
						lblAll.setChecked(CheckLabel.this == lblAll);
						lblMax.setChecked(CheckLabel.this == lblMax);
						lblMin.setChecked(CheckLabel.this == lblMin);
					}
				};

				public boolean isChecked() {
					return checked;
				}

				public void setChecked(boolean checked) {
					// Acts only when the state really changes, so enableDisable runs only when a
					// choice flips.
					if (this.checked != checked) {
						this.checked = checked;

						if (checked)
						    setIcon(JvImageCache.getIcon("font-awesome-\uf00c", IconSize));
						else
							setIcon(emptyIcon);
						enableDisable();
					}
				}



			}


			private class MinQuantityAction extends JvAction {
				private final int delta;
				public MinQuantityAction(IvHR nOwner, int nDelta) {
					super(nOwner);
					delta = nDelta;
					if (delta > 0)
						setIconName("font-awesome-\uf067"); //+
					else
						setIconName("font-awesome-\uf068"); //-

				}

				@Override
				public void execute(ActionEvent arg0) {
					// The quantity never drops below 0. For example, pressing minus at 1 gives 0,
					// and pressing it again still gives 0.
					minQuantity = Math.max(0, minQuantity + delta);
					enableDisable();
				}


			}



			private class ApplyButton extends JvAppleBtn {
				public ApplyButton(IvHR nOwner) {
					super(nOwner);
					setText(CFG.getLang().Common.Apply.getText());
					setTextColor(Color.WHITE);
					setTextFont(VgsDef.Text.SectionFont.getFont());
					setBackground(VgsDef.BoardBtn.BGSelColor);
					setPreferredSize(0, VgsDef.FlatListItem.ItemHeight);
				}

				@Override
				protected void doClick() {
					// The quantity is copied even when "min" is not chosen. "max" takes priority
					// over "min", and with neither checked the filter is "all".
					filterMinQuantity = minQuantity;
					if  (lblMax.isChecked())
						filterType = filterType_Max;
					else if  (lblMin.isChecked())
						filterType = filterType_Min;
					else
						filterType = filterType_All;

					aFilter.hidePopup();
					pToolbar.refreshFiltersRecap();
					// Reloads from page 1 with the new filter. The recap was refreshed first, so
					// the toolbar matches the request.
					resetResults();
				}
			}
		}


	}




	/**
	 * Creates the FilterPanel once and reuses it on every later opening.
	 */
	private class FilterAction extends JvAction {

		private FilterPanel pFilter = null;
		public FilterAction(IvHR nOwner) {
			super(nOwner);
			setIconName("font-awesome-\uf0b0");
		}

		private void showPopup(ActionEvent e) {
			if (pFilter==null)
				pFilter = new FilterPanel(FilterAction.this);

			// Loads the controls from the applied filter, so edits left unapplied in an earlier
			// opening are discarded.
			pFilter.pAvail.minQuantity = filterMinQuantity;
			pFilter.pAvail.lblAll.setChecked(JvString.isSameText(filterType, filterType_All));
			pFilter.pAvail.lblMin.setChecked(JvString.isSameText(filterType, filterType_Min));
			pFilter.pAvail.lblMax.setChecked(JvString.isSameText(filterType, filterType_Max));
			// Called explicitly because setChecked calls enableDisable only when a state flips,
			// which would otherwise leave the quantity text out of date.
			pFilter.pAvail.enableDisable();

			BoardPopup.popup(e, pFilter);
		}

		/**
		 * Closes the board popup. It is used both after a date pick and after Apply.
		 */
		private void hidePopup() {
			BoardPopup.popout();
		}

		@Override
		public void execute(ActionEvent e) {
			showPopup(e);
		}
	}



	/**
	 * Implemented by the host. performanceClick receives a tapped row, and putCategory receives
	 * every seat category reported by availability updates.
	 */
	public interface IPerformanceListener {
		void performanceClick(DOPerformanceRef p);
		void putCategory(String uid, String description, String color);
	}



}
