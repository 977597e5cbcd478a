/*
 * Shows a dialog with a From calendar and a To calendar side by side, both starting on the fiscal
 * date. Two change listeners keep From from ever being after To: when one calendar passes the
 * other, the other is moved to match. OK hides the dialog and passes both dates to the listener's
 * done, and Cancel hides it and calls aborted. Either callback is skipped when the listener is
 * null.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class FrmDateRangePicker extends BoardDialogBase
{
	private static final int FORM_WIDTH = 10;
	private static final int FORM_HEIGTH = 6;
	
	private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "calendar.png", null);
	private final JvComponent pBody = new JvComponent(this);
	private final JvComponent pFooter = new JvComponent(this);
	private final JvComponent pDateFrom = new JvComponent(this);
	private final JvComponent pDateTo = new JvComponent(this);
	private final JvLabel lblDateFrom = createLabel(CFG.getLang().Common.FromDate.getText());
	private final JvLabel lblDateTo = createLabel(CFG.getLang().Common.ToDate.getText());
	private final JvCalendar calFrom = new JvCalendar(this);
	private final JvCalendar calTo = new JvCalendar(this);
	private final JvAction aOk = new OkAction(this);
	private final JvAction aCancel = new CancelAction(this);
	private final transient IFrmDateRangePickerListener listener;
	
	public FrmDateRangePicker(IvHR owner, String title, IFrmDateRangePickerListener listener)
	{
		super(owner);
		this.listener = listener;
		pHeader.setTitle(title);
		setLayout(new BorderLayout());
		add(pHeader, BorderLayout.NORTH);
		add(pBody, BorderLayout.CENTER);
		add(pFooter, BorderLayout.SOUTH);
		
		int bs = VgsDef.BoardBtn.ButtonSize;
		// With FORM_WIDTH 10 the body is ten buttons wide and 10 / 2 = 5 buttons high, so each
		// calendar gets about a five-by-five area.
		pBody.setPreferredSize(bs * FORM_WIDTH, bs * (FORM_WIDTH / 2));
		pFooter.setPreferredSize(0, bs);
		
		// A two-cell grid places From in the cell encoded (0,0) and To in the cell encoded (1,0).
		pBody.setLayout(new JvGridLayout(2, 1, VgsDef.BoardBtn.ButtonMargin, 0));
		pBody.add(JvGridLayout.encode(0, 0, 1, 1), pDateFrom);
		pBody.add(JvGridLayout.encode(1, 0, 1, 1), pDateTo);
		
		pDateFrom.setLayout(new BorderLayout());
		pDateFrom.add(lblDateFrom, BorderLayout.NORTH);
		pDateFrom.add(calFrom, BorderLayout.CENTER);
		
		pDateTo.setLayout(new BorderLayout());
		pDateTo.add(lblDateTo, BorderLayout.NORTH);
		pDateTo.add(calTo, BorderLayout.CENTER);
		
		// Both From and To start on the fiscal date. The listeners are
		// added afterwards, so setting these start values does not trigger them.
		calFrom.setDate2(CFG.getFiscalDate());
		calTo.setDate2(CFG.getFiscalDate());
		calFrom.addDateChangeListener(dateFrom_ChangeAdapter);
		calTo.addDateChangeListener(dateTo_ChangeAdapter);
		
		pFooter.setLayout(new FlowLayout());
		pFooter.add(new JvAppleBtn(this, aOk));
		pFooter.add(new JvAppleBtn(this, aCancel));
	}
	
	public static void execute(String title, IFrmDateRangePickerListener listener)
	{
		FrmDateRangePicker frm = new FrmDateRangePicker(null, title, listener);
		frm.showDialog();
	}	

	private JvLabel createLabel(String text)
	{
		// Each heading is centred, uses the section font and is padded by twice the button margin.
		JvLabel lbl = new JvLabel(this, text, SwingConstants.CENTER);
		VgsDef.Text.SectionFont.assignTo(lbl);
		int m = VgsDef.BoardBtn.ButtonMargin * 2;
		lbl.setBorder(new EmptyBorder(m, m, m, m));
		return lbl;
	}
	
	/**
	 * Field initializers run before the constructor body, so both adapters already exist when the
	 * constructor registers them.
	 */
	private transient IvChangeListener dateFrom_ChangeAdapter = new JvChangeAdapter(this)
	{
		public void changed(Object source, Object item)
		{
			// For example, moving From to the 12th while To is on the 10th sets To to the 12th. If
			// that change fires To's listener, it finds the dates equal and changes nothing, so
			// the two listeners cannot loop.
			if (calFrom.getDate2().isAfter(calTo.getDate2()))
				calTo.setDate2(calFrom.getDate2());
		}		
	};
	private transient IvChangeListener dateTo_ChangeAdapter = new JvChangeAdapter(this)
	{
		public void changed(Object source, Object item)
		{
			// This mirrors From's rule: moving To before From pulls From back to the same date.
			if (calFrom.getDate2().isAfter(calTo.getDate2()))
				calFrom.setDate2(calTo.getDate2());
		}		
	};
	
	public JvDate2 getDateFrom()
	{
		return calFrom.getDate2();
	}
	
	public JvDate2 getDateTo()
	{
		return calTo.getDate2();
	}
	
	private class OkAction extends JvAction
	{
		public OkAction(IvHR owner)
		{
			super(owner);
			setIconName("font-awesome-\uf00c");
		}
		
		public void execute(ActionEvent e)
		{
			// The dialog is hidden before the listener receives the range.
			hideDialog();
			if (listener != null)
				listener.done(getDateFrom(), getDateTo());
		}
	}
	
	private class CancelAction extends JvAction
	{
		public CancelAction(IvHR owner)
		{
			super(owner);
			setIconName("font-awesome-\uf00d");
		}
		
		public void execute(ActionEvent e)
		{
			hideDialog();
			if (listener != null)
				listener.aborted();
		}
	}
}
