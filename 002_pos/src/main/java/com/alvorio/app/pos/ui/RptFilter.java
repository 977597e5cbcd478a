/*
 * Slide-out filter panel that lets the user pick a from/to date range for a sales report and
 * writes it into the report body's sale request. Each CalBtn shows one end of the range. Clicking
 * a button slides the shared calendar into view and records that button in selCalBtn. The next day
 * click in that calendar stores the date in both the button and the request, keeps the from-date
 * no later than the to-date, and asks the report body to refresh its filter conditions. The clear
 * action empties both ends of the range the same way.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDateUtils;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvMouseAdapter;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtITL;
import com.alvorio.library.CFG;
import com.alvorio.ui.GroupTitle;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.Action;

public class RptFilter extends JvSlidablePanel {
	private final RptBaseBody tpbActivity;
	private final JvCalendar pCal;
	private final JvComponent pEmptyCal;
	private final JvSlidablePanel pCalSlide;
	private final CalBtn btnDateFrom;
	private final CalBtn btnDateTo;
	private final transient DayClickAdapter dayClickAdapter;
	/**
	 * Holds the button whose calendar is open, or null when the empty panel is showing; the
	 * day-click handler and each button's refresh read it.
	 */
	private CalBtn selCalBtn = null;

	public RptFilter(IvHR owner, RptBaseBody tpbActivity) {
		super(owner);
		this.tpbActivity = tpbActivity;

		setFillColor(VgsDef.Board.PanelBGColor);
		// On the seven by seven grid, the title spans row 0, the clear button and both date
		// buttons share row 1, and the calendar slide area fills columns 2 to 5 of rows 2 to 6.
		setLayout(new JvGridLayout(7, 7));
		pCal = new JvCalendar(this);
		pEmptyCal = new JvComponent(this);
		pCalSlide = new JvSlidablePanel(this);
		btnDateFrom = new CalBtn(this, CFG.getLang().Common.FromDate, CFG.getLang().Common.From);
		btnDateTo = new CalBtn(this, CFG.getLang().Common.ToDate, CFG.getLang().Common.To);
		dayClickAdapter = new DayClickAdapter(this);

		add(JvGridLayout.encode(1, 0, 5, 1)
			, new GroupTitle(CFG.getLang().Common.DateRange, "calendar.png"));
		// aDateClear is already set here because field initializers run before the constructor
		// body.
		createButton(1, 1, aDateClear);
		add(JvGridLayout.encode(2, 1, 2, 1), btnDateFrom);
		add(JvGridLayout.encode(4, 1, 2, 1), btnDateTo);
		add(JvGridLayout.encode(2, 2, 4, 5), pCalSlide);

		pCal.addDayClickListener(dayClickAdapter);
		pCalSlide.setFillColor(VgsDef.Board.PanelBGColor);
		pEmptyCal.setFillColor(VgsDef.Board.PanelBGColor);
	}

	public RptBaseBody getActivityTPB() {
		return tpbActivity;
	}

	private JvAppleBtn createButton(int col, int row, Action action) {
		JvAppleBtn btn = new JvAppleBtn(this, action);
		add(JvGridLayout.encode(col, row, 1, 1), btn);
		return btn;
	}

	private class DayClickAdapter extends JvHRObject implements IvChangeListener {
		public DayClickAdapter(IvHR owner) {
			super(owner);
		}

		@Override
		public void changed(Object source, Object item) {
			// A day click counts only while the calendar is the visible content; a click that
			// arrives after it has slid away changes nothing.
			if (pCalSlide.getContent() == pCal) {
				pCalSlide.slide(pEmptyCal, JvSlidablePanel.AnimationEffect.B2T);

				// A from-date later than the current to-date pulls the to-date up to match: with
				// to on the 5th, picking the 10th as from sets both to the 10th. The to-date
				// branch mirrors this by pulling the from-date down.
				if (selCalBtn == btnDateFrom) {
					btnDateFrom.setDate(pCal.getDate());
					getActivityTPB().reportSaleREQ.ReportSale.DateFrom.setDate(pCal.getDate().getTime());
					if (btnDateTo.getDate() != null) {
						if (btnDateTo.getDate().compareTo(btnDateFrom.getDate()) < 0) {
							btnDateTo.setDate(btnDateFrom.getDate());
							getActivityTPB().reportSaleREQ.ReportSale.DateTo.setDate(btnDateFrom.getDate().getTime());
						}
					}
				} else 
				if (selCalBtn == btnDateTo) {
					btnDateTo.setDate(pCal.getDate());
					getActivityTPB().reportSaleREQ.ReportSale.DateTo.setDate(pCal.getDate().getTime());
					if (btnDateFrom.getDate() != null) {
						if (btnDateFrom.getDate().compareTo(btnDateTo.getDate()) > 0) {
							btnDateFrom.setDate(btnDateTo.getDate());
							getActivityTPB().reportSaleREQ.ReportSale.DateFrom.setDate(btnDateTo.getDate().getTime());
						}
					}
				}

				getActivityTPB().refreshFilterConditions();

				// The selection is cleared before the old button refreshes, so that button drops
				// its black selected background.
				CalBtn oldsel = selCalBtn;
				selCalBtn = null;
				if (oldsel != null) {
					oldsel.refresh();
				}
			}
		}
	}

	public void refreshFilterConditions() {
	}

	private final transient Action aDateClear = new DateClearAction(this);

	private class DateClearAction extends JvAction {
		public DateClearAction(IvHR owner) {
			super(owner);
			putValue(Action.NAME, CFG.getLang().Common.Clear.getText());
			putValue("ICONNAME", "delete.png");
		}

		@Override
		public void execute(ActionEvent e) {
			// Clearing both ends removes the date limits from the request and returns both buttons
			// to the not-set text.
			btnDateFrom.setDate(null);
			btnDateTo.setDate(null);
			getActivityTPB().reportSaleREQ.ReportSale.DateFrom.setDate(null);
			getActivityTPB().reportSaleREQ.ReportSale.DateTo.setDate(null);
			getActivityTPB().refreshFilterConditions();
		}
	}

	private class CalBtn extends JvAppleBtn {
		private final String textPiece;
		private Calendar date = null;

		public CalBtn(IvHR owner, FtITL caption, FtITL textPiece) {
			super(owner);
			setIconName("calendar.png");
			setCaption(caption.getText());
			this.textPiece = textPiece.getText();
			refresh();
			addMouseListener(new ThisMouseAdapter());
		}

		private void refresh() {
			// A selected button shows black, a button with a date shows the selected-button
			// colour, and an empty one shows the board background.
			if (selCalBtn == this) {
				setBackground(Color.BLACK);
			} else if (date != null) {
				setBackground(VgsDef.BoardBtn.BGSelColor);
			} else {
				setBackground(VgsDef.Board.BackgroundColor);
			}
			String s = CFG.getLang().Common.NotSet.getText().toLowerCase();
			if (date != null) {
				s = JvDateUtils.format(date, VgsDef.ShortDateFormat);
			}
			// The caption text is the piece, a colon and a line break, then either the
			// short-format date or the lower-cased not-set text.
			setText(textPiece + ":\n" + s);
		}

		private class ThisMouseAdapter extends JvMouseAdapter {
			@Override
			public void mouseEasyClicked(MouseEvent e) {
				// A second click on the open button closes the calendar; a click on the other
				// button moves the selection without closing it first.
				if (selCalBtn == CalBtn.this) {
					pCalSlide.slide(pEmptyCal, JvSlidablePanel.AnimationEffect.B2T);
					selCalBtn = null;
				} else {
					CalBtn oldsel = selCalBtn;
					// When the button has no date, the calendar opens on whatever date it showed
					// last.
					if (date != null) {
						pCal.setDate(date);
					}
					pCalSlide.slide(pCal, JvSlidablePanel.AnimationEffect.T2B);
					selCalBtn = CalBtn.this;
					if (oldsel != null) {
						oldsel.refresh();
					}
				}
				refresh();
			}
		}

		public Calendar getDate() {
			return date;
		}

		public void setDate(Calendar date) {
			this.date = date;
			refresh();
		}
	}
}
