/*
 * Shows a dialog with one calendar that starts on the fiscal date from CFG. OK hides the dialog
 * and passes the date then shown to the listener's done; Cancel hides it and calls aborted. The
 * static execute builds the dialog with no owner and shows it, and a null listener just lets the
 * dialog close.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

public class FrmDatePicker extends BoardDialogBase
{
	private static final int FORM_WIDTH = 5;
	private static final int FORM_HEIGTH = 6;
	
	private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "calendar.png", null);
	private final JvComponent pBody = new JvComponent(this);
	private final JvComponent pFooter = new JvComponent(this);
	private final JvCalendar cal = new JvCalendar(this);
	private final JvAction aOk = new OkAction(this);
	private final JvAction aCancel = new CancelAction(this);
	private final transient IFrmDatePickerListener listener;
	
	public FrmDatePicker(IvHR owner, String title, IFrmDatePickerListener listener)
	{
		super(owner);
		this.listener = listener;
		pHeader.setTitle(title);
		setLayout(new BorderLayout());
		add(pHeader, BorderLayout.NORTH);
		add(pBody, BorderLayout.CENTER);
		add(pFooter, BorderLayout.SOUTH);
		
		int bs = VgsDef.BoardBtn.ButtonSize;
		// The body is square, ButtonSize times FORM_WIDTH on each side; with FORM_WIDTH 5 that is
		// five buttons across and down.
		pBody.setPreferredSize(bs * FORM_WIDTH, bs * FORM_WIDTH);
		// The footer is one button high; its width of 0 is irrelevant because BorderLayout
		// stretches the south region across the dialog.
		pFooter.setPreferredSize(0, bs);
		
		cal.setDate2(CFG.getFiscalDate());
		pBody.setLayout(new BorderLayout());
		pBody.add(cal);
		
		pFooter.setLayout(new FlowLayout());
		pFooter.add(new JvAppleBtn(this, aOk));
		pFooter.add(new JvAppleBtn(this, aCancel));
	}
	
	public static void execute(String title, IFrmDatePickerListener listener)
	{
		FrmDatePicker frm = new FrmDatePicker(null, title, listener);
		frm.showDialog();
	}
	
	/**
	 * The calendar is read at call time, so OK reports whatever date is shown when it is pressed.
	 */
	public JvDate2 getDate()
	{
		return cal.getDate2();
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
			// The dialog is hidden before the listener is told.
			hideDialog();
			if (listener != null)
				listener.done(getDate());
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
