/*
 * Shows a one-day booking grid for a resource-based product and turns a chosen start time into a
 * resource hold plus a cart line. The constructor builds 24 hour panels, each split into minute
 * cells by the product's time rounding. startSearch loads the day's availability slots on a worker
 * thread into availList, then every cell recomputes its busy and avail flags against the current
 * required quantity and duration. Clicking an hour opens a popup of start buttons, and a chosen
 * button calls doAddToCart. While the pad is active, schedule-change events for the shown day
 * trigger another search, and the first search can offer the earliest free start.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.JvEventAdapter;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.library.ResourceTimeRounding;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOResourceAvailSlot;
import com.alvorio.ticket.dataobject.DOResourceHold;
import com.alvorio.ticket.library.EventResourceScheduleChanged;
import com.alvorio.ticket.lookup.LkSNResourceStepType;
import com.alvorio.ui.BoardPopup;
import com.alvorio.ui.HeaderTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TPB_Resource extends TaskPadBody {

	private final JvFont fntMinute = new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.3f);

	private final HeaderTitle pHeaderTitle = new HeaderTitle(this);
	/**
	 * Each date button shifts activeDate by its delta in days; refreshTitle disables the prior
	 * button so browsing cannot go before today.
	 */
	private final DateAction aMovePrior = new DateAction(this, "font-awesome-\uf053", -1);
	private final DateAction aMoveNext = new DateAction(this, "font-awesome-\uf054", 1);

	private final JvComponent pHeader = new JvComponent(this);
	private final QuantityAction aQuantityAdd = new QuantityAction(this, "font-awesome-\uf067", 1);
	private final QuantityAction aQuantityRemove = new QuantityAction(this, "font-awesome-\uf068", -1);
	private final QuantityPanel pRequiredQuantity = new QuantityPanel(this, CFG.getLang().Common.Quantity.getText());

	private final DurationAction aDurationAdd = new DurationAction(this, "font-awesome-\uf067", 1);
	private final DurationAction aDurationRemove = new DurationAction(this, "font-awesome-\uf068", -1);
	private final QuantityPanel pDurationQuantity = new QuantityPanel(this, "Duration");

	private final DOProduct product;
	private final HourView pHourView;
	/**
	 * Replaced as a whole by each search and read by every MinPanel.updateAvail; it holds only
	 * slots fetched for activeDate.
	 */
	private ArrayList<DOResourceAvailSlot> availList = new ArrayList<DOResourceAvailSlot>();

	private int requiredQuantity = 0;
	private int durationQuantity = 0;
	/**
	 * Span of one booking in milliseconds, derived in setDurationQuantity; recalcDateTimes adds it
	 * to a cell's start to get the booking end.
	 */
	private int durationMillis = 0;
	private JvDate2 activeDate = JvDate2.date();
	/**
	 * Cleared after the first completed search, so the first-available dialog is offered at most
	 * once per pad.
	 */
	private boolean firstAvailable = false;

	public TPB_Resource(IvHR owner, DOProduct product, boolean firstAvailable) {
		super(owner);
		this.product = product;
		// Built here and not as a field initializer because HourPanel reads product.TimeRounding,
		// and product is only assigned in the line above.
		this.pHourView = new HourView(this);
		this.firstAvailable = firstAvailable;

		setWaitBackground(new Color(255, 255, 255, 0));
		setWaitForeground(Color.BLACK);

		addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
		addTool(new JvAppleBtn(this, aMoveNext), 1, 4, 1);
		addTool(new JvAppleBtn(this, aMovePrior),	1, 4, 1);
		addTool(pHeaderTitle, 4, 4, 1);

		getContentPane().setLayout(new JvGridLayout(1, 7));
		getContentPane().add(JvGridLayout.encode(0, 0, 1, 1), pHeader);
		getContentPane().add(JvGridLayout.encode(0, 1, 1, 6), pHourView);

		pHeader.setFillColor(VgsDef.FlatListItem.HeaderColor);
		pHeader.setLayout(new JvGridLayout(8, 1));
		pHeader.add(JvGridLayout.encode(0, 0, 1, 1), new JvAppleBtn(this, aQuantityRemove));
		pHeader.add(JvGridLayout.encode(1, 0, 1, 1), pRequiredQuantity);
		pHeader.add(JvGridLayout.encode(2, 0, 1, 1), new JvAppleBtn(this, aQuantityAdd));

		pHeader.add(JvGridLayout.encode(5, 0, 1, 1), new JvAppleBtn(this, aDurationRemove));
		pHeader.add(JvGridLayout.encode(6, 0, 1, 1), pDurationQuantity);
		pHeader.add(JvGridLayout.encode(7, 0, 1, 1), new JvAppleBtn(this, aDurationAdd));

		// Both counters start at 0, so setting 1 passes the change check and fills the label. A
		// default step quantity of 0 would leave the duration label empty and durationMillis at 0.
		setRequiredQuantity(1);
		setDurationQuantity(product.DefaultStepQuantity.getInt());
	}

	@Override
	protected void doActivate() {
		super.doActivate();

		refreshTitle();
		startSearch();
		// The listener is registered only while the pad is active and removed in doDeactivate, so
		// hidden pads do not reload.
		JvEventDispatcher.addListener("EVENT_ResourceScheduleChanged", resourceScheduleChangedAdapter);
	}

	@Override
	protected void doDeactivate() {
		super.doDeactivate();
		JvEventDispatcher.removeListener("EVENT_ResourceScheduleChanged", resourceScheduleChangedAdapter);
	}

	private final transient JvEventAdapter resourceScheduleChangedAdapter = new JvEventAdapter(this) {
		public void event(Object sender, String eventCode) {
			// The instanceof test already rejects null; any other sender type is ignored.
			if ((sender != null) && (sender instanceof EventResourceScheduleChanged)) {
				boolean reload;
				EventResourceScheduleChanged rsc = (EventResourceScheduleChanged)sender;
				// With activeDate as day D: an event from D-1 22:00 to D 01:00 starts before D and
				// ends after it, so it reloads. An event starting D 14:00 reloads because it
				// starts before D+1. An event missing either bound always reloads.
				if ((rsc.dateTimeFrom != null) && (rsc.dateTimeTo != null)) {
					if (rsc.dateTimeFrom.isBefore(activeDate)) {
						reload = rsc.dateTimeTo.isAfter(activeDate);
					} else {
						// The event starts on or after activeDate, so it reloads only when it also
						// starts before the next day begins.
						reload = rsc.dateTimeFrom.isBefore(activeDate.addDays(1));
					}
				} else {
					reload = true;
				}
				if (reload) {
					startSearch();
				}
			}
		}
	};

	private void refreshTitle() {
		pHeaderTitle.setTitle(CFG.format(activeDate, VgsDef.LongDateFormat));
		// Disabled once activeDate is no longer after today's date.
		aMovePrior.setEnabled(activeDate.isAfter(JvDate2.date()));
	}

	private void startSearch() {
		// The loading state is cleared in the finally block even when the web service call throws.
		setLoading(true);
		JvThreadUtils.run(new Thread() {
			public void run() {
				try {
					// Both range ends are activeDate, so a single day is requested per search.
					availList = WsBO.Resource.getProductResourceAvailability(product.ProductId.getString(), activeDate, activeDate);
					pHourView.updateAvail();

					if (firstAvailable) {
						// Must follow updateAvail, because findFirstAvailable reads the avail
						// flags that updateAvail sets.
						searchFirstAvailable();
						firstAvailable = false;
					}
				} finally {
					setLoading(false);
				}
			}
		});
	}

	/**
	 * Walks hours and then cells in creation order, so it returns the earliest cell of the day
	 * whose avail flag is set, or null when none is.
	 */
	private MinPanel findFirstAvailable() {
		for (HourPanel pHour : pHourView.hourPanels) {
			for (MinPanel pMin : pHour.minPanels) {
				if (pMin.isAvail()) {
					return pMin;
				}
			}
		}
		return null;
	}

	private void searchFirstAvailable() {
		MinPanel pMin = findFirstAvailable();
		if (pMin == null) {
			// With no free cell the user only sees a warning and stays on the grid.
			MsgDlg.showDialog("warning.png", CFG.getLang().Resource.NotAvailable.getText(), CFG.getLang().Resource.NotAvailableExt.getText(), null, new MsgDlgBtn[] { MsgDlgBtn.btnOk });
		} else {
			final MsgDlgBtn btnAccept = new MsgDlgBtn("font-awesome-\uf00c", null, null);
			final MsgDlgBtn btnManual = new MsgDlgBtn("font-awesome-\uf133", null, null);
			final MsgDlgBtn btnCancel = new MsgDlgBtn("font-awesome-\uf00d", null, null);

			// Accept books the offered cell and leaves the pad; Cancel leaves without booking; the
			// manual button falls through both branches, so the user stays to pick a time.
			final IMsgDlgListener dlgListener = new IMsgDlgListener() {
				@Override public void btnClicked(MsgDlgBtn btn) {
					if (btn == btnAccept) {
						doAddToCart(pMin.getDateTimeFrom(), pMin.getDateTimeDuration());
						getTaskPad().navigateBack();
					} else if (btn == btnCancel) {
						getTaskPad().navigateBack();
					}
				}
			};

			final String sTime = CFG.format(pMin.getDateTimeFrom(), VgsDef.ShortTimeFormat);
			MsgDlg.showDialog("info.png", CFG.getLang().Resource.NotAvailableFirstAt.getText(new String[] { sTime }), CFG.getLang().Common.SelectOneOption.getText(), dlgListener, new MsgDlgBtn[] { btnAccept, btnManual, btnCancel });
		}
	}

	/**
	 * dtDuration is the booking end (cell start plus durationMillis), not a length. The hold is
	 * placed first and its range drives the cart call and the event. For 2 units over 3 steps the
	 * cart gets 3 steps and a quantity of 6. Dispatching the event makes this pad and any other
	 * active listener reload if the held range overlaps its day.
	 */
	private void doAddToCart(JvDate2 dtFrom, JvDate2 dtDuration) {
		setLoading(true);
		JvThreadUtils.run(new Thread() {
			public void run() {
				try {
					final DOResourceHold resourceHold = WsBO.Resource.hold(product.ProductId.getString(), dtFrom, dtDuration, requiredQuantity);
					SaleFlow.getStepSelection().asyncAddToCart(null, product, null, null, resourceHold, durationQuantity, requiredQuantity * durationQuantity, null);
					EventResourceScheduleChanged.dispatch(resourceHold.DateTimeFrom.getDate2(), resourceHold.DateTimeTo.getDate2());
				} finally {
					setLoading(false);
				}
			}
		});
	}

	public int getRequiredQuantity() {
		return requiredQuantity;
	}

	/**
	 * No lower bound is checked here; enableDisable keeps the remove action off at 1, and the add
	 * action is never disabled.
	 */
	public void setRequiredQuantity(int value) {
		if (requiredQuantity != value) {
			requiredQuantity = value;
			pRequiredQuantity.setValue("" + value);
			enableDisable();
			pHourView.updateAvail();
		}
	}

	public int getDurationQuantity() {
		return durationQuantity;
	}

	public void setDurationQuantity(int value) {
		if (durationQuantity != value) {
			durationQuantity = value;

			// Example: step type Hour, PriceStepValue 2, value 3 gives 6 steps, 6*3600000 =
			// 21600000 ms and label "6h". For a step type other than Day, Hour or Minute,
			// durationMillis keeps its old value and the label has no unit. The product is
			// computed in int arithmetic.
			final int priceStepValue = product.PriceStepValue.isNull() ? 1 : product.PriceStepValue.getInt();
			LookupItem durationType = product.PriceStepType.getLkValue();

			String s = "";
			if (durationType.isLookup(new LookupItem[] { LkSNResourceStepType.Day })) {
				durationMillis = (value * priceStepValue) * 24 * 60 * 60 * 1000;
				s = "d";
			} else if (durationType.isLookup(new LookupItem[] { LkSNResourceStepType.Hour })) {
				durationMillis = (value * priceStepValue) * 60 * 60 * 1000;
				s = "h";
			} else if (durationType.isLookup(new LookupItem[] { LkSNResourceStepType.Minute })) {
				durationMillis = (value * priceStepValue) * 60 * 1000;
				s = "m";
			}
			pDurationQuantity.setValue((value * priceStepValue) + s);
			enableDisable();

			pHourView.updateAvail();
		}
	}

	private void enableDisable() {
		aQuantityRemove.setEnabled(requiredQuantity > 1);
		// The duration cannot be lowered below MinStepQuantity, or below 1 when that field is
		// null.
		aDurationRemove.setEnabled(durationQuantity > (product.MinStepQuantity.isNull() ? 1 : product.MinStepQuantity.getInt()));
	}

	// ------------------------------------------------------------------------
	// -- actions

	private class DateAction extends JvAction {
		private final int delta;
		public DateAction(IvHR owner, String iconName, int delta) {
			super(owner);
			this.delta = delta;
			setIconName(iconName);
		}
		@Override public void execute(ActionEvent e) {
			// Forward moves have no limit; only moving back is restricted, by refreshTitle.
			activeDate = activeDate.addDays(delta);
			refreshTitle();
			startSearch();
		}
	}

	private class QuantityAction extends JvAction {
		private final int delta;
		public QuantityAction(IvHR owner, String iconName, int delta) {
			super(owner);
			this.delta = delta;
			setIconName(iconName);
		}
		@Override public void execute(ActionEvent e) {
			setRequiredQuantity(requiredQuantity + delta);
		}
	}

	private class DurationAction extends JvAction {
		private final int delta;
		public DurationAction(IvHR owner, String iconName, int delta) {
			super(owner);
			this.delta = delta;
			setIconName(iconName);
		}
		@Override public void execute(ActionEvent e) {
			setDurationQuantity(durationQuantity + delta);
		}
	}

	// ------------------------------------------------------------------------
	// -- components

	private class QuantityPanel extends JvComponent {
		private final JvLabel lblTitle = new JvLabel(this, "", JvLabel.CENTER);
		private final JvLabel lblValue = new JvLabel(this, "", JvLabel.CENTER);

		public QuantityPanel(IvHR owner, String title) {
			super(owner);
			setLayout(qtyLayoutManager);
			add(lblTitle);
			add(lblValue);

			lblTitle.setBorder(new EmptyBorder(VgsDef.BoardBtn.ButtonMargin * 3, 0, 0, 0));
			lblTitle.setText(title);
			lblTitle.setVerticalAlignment(JvLabel.TOP);
			lblTitle.setForeground(JvColor.fromHex("999999"));
			new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.3f).assignTo(lblTitle);

			lblValue.setForeground(JvColor.fromHex("333333"));
			new JvFont(VgsDef.Text.FontName, Font.BOLD, 3.0f).assignTo(lblValue);
		}

		private final transient JvAbstractLayout qtyLayoutManager = new JvAbstractLayout() {
			@Override protected void doResize(Container parent) {
				lblTitle.setBounds(QuantityPanel.this.getInnerRect());
				lblValue.setBounds(QuantityPanel.this.getInnerRect());
			}
		};

		public void setValue(String value) {
			lblValue.setText(value);
		}
	}

	/**
	 * Lays the 24 hours out 4 columns by 6 rows; hour i goes to column i%4, row i/4, so hour 13
	 * lands in column 1, row 3.
	 */
	private class HourView extends JvComponent {
		private final ArrayList<HourPanel> hourPanels = new ArrayList<HourPanel>();

		public HourView(IvHR owner) {
			super(owner);

			final int cols = 4;
			final int rows = 6;

			setLayout(new JvGridLayout(cols, rows));
			for (int i = 0; i < 24; i++) {
				HourPanel pHour = new HourPanel(this, i);
				hourPanels.add(pHour);
				add(JvGridLayout.encode(i % cols, i / cols, 1, 1), pHour);
			}
		}

		public void updateAvail() {
			for (HourPanel pHour : hourPanels) {
				pHour.updateAvail();
			}
		}
	}

	private class HourPanel extends JvComponent {
		private final ArrayList<MinPanel> minPanels = new ArrayList<MinPanel>();
		private final JvLabel lblHour = new JvLabel(this, "", JvLabel.CENTER);
		private final JvComponent pBody = new JvComponent(this);
		private final int hh;

		public HourPanel(IvHR owner, int hh) {
			super(owner);
			this.hh = hh;

			// Used only to render the hour label; the cells take their real dates from activeDate
			// in recalcDateTimes, so date navigation does not rebuild the panels.
			final JvDate2 dateTime = activeDate.clone();
			dateTime.setTimePart(hh, 0, 0, 0);
			
			setBorder(new MatteBorder(0, 0, 1, 1, VgsDef.FlatListItem.BorderColor));
			setFillColor(Color.WHITE);
			addMouseListener(hourMouseAdapter);

			setLayout(new BorderLayout());
			add(lblHour, BorderLayout.NORTH);
			add(pBody, BorderLayout.CENTER);

			int m = VgsDef.BoardBtn.ButtonMargin;
			lblHour.setBorder(new EmptyBorder(m, 0, m, 0));
			lblHour.setText(CFG.format(dateTime, VgsDef.ShortTimeFormat));
			lblHour.setVerticalAlignment(JvLabel.TOP);
			new JvFont(VgsDef.Text.FontName, Font.BOLD, 1.3f).assignTo(lblHour);

			// Cell i covers minutes i*unit up to i*unit+unit of the hour; with 2 columns, 2 rows
			// and a 15-minute unit the cells start at 00, 15, 30 and 45.
			final ResourceTimeRounding rtr = new ResourceTimeRounding(product.TimeRounding.getLkValue());
			pBody.setLayout(new JvGridLayout(rtr.cols, rtr.rows));
			for (int r = 0; r < rtr.rows; r++) {
				for (int c = 0; c < rtr.cols; c++) {
					int i = (r * rtr.cols) + c;
					MinPanel pMin = new MinPanel(this, hh, i * rtr.unit, (i * rtr.unit) + rtr.unit);
					minPanels.add(pMin);
					pBody.add(JvGridLayout.encode(c, r, 1, 1), pMin);
				}
			}
		}

		public void updateAvail() {
			// The hour label is highlighted only for the current hour and only while today is
			// shown.
			if (JvDate2.date().isSameDay(activeDate) && (JvDate2.now().getHour() == hh)) {
				lblHour.setForeground(VgsDef.BoardBtn.BGSelColor);
			} else {
				lblHour.setForeground(Color.BLACK);
			}

			for (MinPanel pMin : minPanels) {
				pMin.updateAvail();
			}
		}

		private final transient JvMouseAdapter hourMouseAdapter = new JvMouseAdapter() {
			@Override public void mouseEasyClicked(MouseEvent e) {
				// Takes a snapshot of every cell's start, end and avail flag at click time; the
				// popup opens only if at least one cell is available.
				ArrayList<MinuteBean> list = new ArrayList<MinuteBean>();
				boolean active = false;
				for (MinPanel pMin : minPanels) {
					list.add(new MinuteBean(pMin.getDateTimeFrom(), pMin.getDateTimeDuration(), pMin.isAvail()));
					if (pMin.isAvail()) {
						active = true;
					}
				}
				if (active) {
					BoardPopup.popup(lblHour, new PopupHour(null, list));
				}
			}
		};
	}

	/**
	 * Immutable copy of one cell's state, so the popup does not depend on later updates of the
	 * cell.
	 */
	public static class MinuteBean implements Serializable {
		public final JvDate2 dtFrom;
		public final JvDate2 dtDuration;
		public final boolean enabled;
		public MinuteBean(JvDate2 dtFrom, JvDate2 dtDuration, boolean enabled) {
			this.dtFrom = dtFrom;
			this.dtDuration = dtDuration;
			this.enabled = enabled;
		}
	}

	private class MinPanel extends JvComponent {
		private final JvLabel lbl = new JvLabel(this, "", JvLabel.CENTER);
		private final int hh;
		private final int mmFrom;
		private final int mmTo;
		/**
		 * Starts busy and unavailable, so a cell shows the busy colors until its first
		 * updateAvail.
		 */
		private boolean busy = true;
		private boolean avail = false;
		private JvDate2 dtFrom = null;
		private JvDate2 dtTo = null;
		private JvDate2 dtDuration = null;

		public MinPanel(IvHR owner, int hh, int mmFrom, int mmTo) {
			super(owner);
			this.hh = hh;
			this.mmFrom = mmFrom;
			this.mmTo = mmTo;

			setLayout(new BorderLayout());
			add(lbl);

			lbl.setText(JvString.leadZero(mmFrom, 2));
			fntMinute.assignTo(lbl);

			recalcDateTimes();
			refreshColors();
		}

		private void recalcDateTimes() {
			// Cell times are recomputed from activeDate on each update, which moves them to the
			// new day after date navigation.
			dtFrom = activeDate.clone();
			dtFrom.setTimePart(hh, mmFrom, 0, 0);
			dtTo = activeDate.clone();
			dtTo.setTimePart(hh, mmTo, 0, 0);
			dtDuration = dtFrom.addMSecs(durationMillis);
		}

		public void updateAvail() {
			recalcDateTimes();

			// A cell whose end is already past is always busy and unavailable, whatever the slots
			// say.
			if (dtTo.isBefore(JvDate2.now())) {
				setBusy(true);
				setAvail(false);
			} else {
				int slotAvail = 0;
				int durationAvail = 0;
				boolean slotFirst = true;
				boolean durationFirst = true;

				// slotAvail is the largest quantity among slots overlapping the cell itself, while
				// durationAvail is the smallest among slots overlapping the whole booking span.
				// Example with required 2, cell 10:00-10:15, booking to 11:00, slots 10:00-10:30
				// qty 3 and 10:30-11:00 qty 1: slotAvail 3 so not busy, durationAvail 1 so not
				// avail. If no slot overlaps, both stay 0.
				for (DOResourceAvailSlot slot: availList) {
					if (JvDateUtils.intersect(dtFrom, dtTo, slot.DateTimeFrom.getDate2(), slot.DateTimeTo.getDate2())) {
						if (slotFirst) {
							slotAvail = slot.Quantity.getInt();
							slotFirst = false;
						} else {
							slotAvail = Math.max(slotAvail, slot.Quantity.getInt());
						}
					}

					if (JvDateUtils.intersect(dtFrom, dtDuration, slot.DateTimeFrom.getDate2(), slot.DateTimeTo.getDate2())) {
						if (durationFirst) {
							durationAvail = slot.Quantity.getInt();
							durationFirst = false;
						} else {
							durationAvail = Math.min(durationAvail, slot.Quantity.getInt());
						}
					}
				}

				setBusy(slotAvail < requiredQuantity);
				setAvail(durationAvail >= requiredQuantity);
			}
		}

		/**
		 * Red text marks any cell that cannot be booked; the header fill additionally marks cells
		 * short of capacity in their own interval.
		 */
		private void refreshColors() {
			if (busy || (! avail)) {
				lbl.setForeground(JvColor.fromHex("f90000"));
			} else {
				lbl.setForeground(JvColor.fromHex("666666"));
			}
			if (busy) {
				setFillColor(VgsDef.FlatListItem.HeaderColor);
			} else {
				setFillColor(Color.WHITE);
			}
		}

		/**
		 * Colors are repainted only when the flag actually changes.
		 */
		public void setBusy(boolean busy) {
			if (this.busy != busy) {
				this.busy = busy;
				refreshColors();
			}
		}

		public boolean isAvail() {
			return avail;
		}

		public void setAvail(boolean avail) {
			if (this.avail != avail) {
				this.avail = avail;
				refreshColors();
			}
		}

		public JvDate2 getDateTimeFrom() {
			return dtFrom;
		}

		public JvDate2 getDateTimeDuration() {
			return dtDuration;
		}
	}

	public class PopupHour extends JvComponent {
		private final JvLabel lblTitle = new JvLabel(this, CFG.getLang().Resource.SelectStartingTime.getText(), JvLabel.CENTER);
		private final JvComponent pBody = new JvComponent(this);
		public PopupHour(IvHR owner, ArrayList<MinuteBean> list) {
			super(owner);
			setLayout(new BorderLayout());
			add(lblTitle, BorderLayout.NORTH);
			add(pBody, BorderLayout.CENTER);

			int m = VgsDef.BoardBtn.ButtonMargin * 2;
			lblTitle.setBorder(new EmptyBorder(m, m, m, m));
			VgsDef.Text.TitleFont.assignTo(lblTitle);

			ResourceTimeRounding rtr = new ResourceTimeRounding(product.TimeRounding.getLkValue());
			// Uses the same column and row counts as an hour panel, so the popup buttons mirror
			// the hour's cell layout.
			pBody.setPreferredSize(VgsDef.BoardBtn.ButtonSize * rtr.cols, VgsDef.BoardBtn.ButtonSize * rtr.rows);
			pBody.setLayout(new JvGridLayout(rtr.cols, rtr.rows));
			for (int i = 0; i < list.size(); i++) {
				// Beans arrive in cell creation order, so index i maps to column i%cols and row
				// i/cols as in HourPanel.
				pBody.add(JvGridLayout.encode(i % rtr.cols, i / rtr.cols, 1, 1), new PopupMinButton(this, list.get(i)));
			}
		}
	}

	private class PopupMinButton extends JvAppleBtn {
		private final MinuteBean bean;
		public PopupMinButton(IvHR owner, MinuteBean bean) {
			super(owner);
			this.bean = bean;

			VgsDef.Text.TitleFont.assignTo(this);
			setText(CFG.format(bean.dtFrom, VgsDef.ShortTimeFormat));
			// Cells that were not available when the hour was clicked show as disabled buttons.
			setEnabled(bean.enabled);
		}

		@Override protected void doClick() {
			// The popup is closed before the hold starts, so the background booking runs with the
			// grid visible.
			BoardPopup.popout();
			doAddToCart(bean.dtFrom, bean.dtDuration);
		}
	}
}
