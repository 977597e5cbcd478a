/*
 * Shows a board dialog where a note is edited in a text area and then either accepted or
 * discarded. The constructor lays out a title, the text area filled with the given note, and a
 * footer with an accept button and a cancel button. execute builds the dialog with no owner and
 * shows it. Only the accept button reports back: it passes the current text to the listener's
 * changed, then hides the dialog. Cancel hides the dialog without any callback.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.border.EmptyBorder;

public class FrmNoteEdit extends BoardDialogBase {
	/**
	 * Both footer buttons share this size, which is twice as wide as a standard board button and
	 * one button tall.
	 */
	private final Dimension buttonSize = new Dimension(
		VgsDef.BoardBtn.ButtonSize * 2,
		VgsDef.BoardBtn.ButtonSize
	);
	
	private final BoardDialogTitle pHeader = new BoardDialogTitle(
		this, "font-awesome-\uf040", CFG.getLang().Common.Note.getText()
	);
	
	private final JvComponent pBody = new JvComponent(this);
	private final JvTextArea pTextArea = new JvTextArea(this);
	
	private final JvComponent pFooter = new JvComponent(this);
	private final AddButton btnAdd = new AddButton(this);
	private final CancelButton btnCancel = new CancelButton(this);
	
	private final transient IFrmNoteEditListener listener;
	
	public FrmNoteEdit(final IvHR owner, final String note, final IFrmNoteEditListener listener) {
		super(owner);
				
		this.listener = listener;
		
		setLayout(new BorderLayout());
		add(pHeader, BorderLayout.NORTH);
		add(pBody, BorderLayout.CENTER);
		add(pFooter, BorderLayout.SOUTH);
		
		int m = VgsDef.BoardBtn.ButtonMargin;
		
		// body
		pBody.setBorder(new EmptyBorder(m, m, m, m));
		// The body asks for seven button widths by four button heights. The text area fills the
		// body's BorderLayout center, so this sets the room it has for typing.
		pBody.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 7, VgsDef.BoardBtn.ButtonSize * 4);
		pBody.setLayout(new BorderLayout());
		pBody.add(pTextArea);
		VgsDef.Text.TextFieldFont.assignTo(pTextArea);
		pTextArea.setText(note);
		
		// footer
		pFooter.setPreferredSize(0, VgsDef.BoardBtn.ButtonSize);
		pFooter.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		pFooter.add(btnAdd);
		pFooter.add(btnCancel);
	}
	
	public static void execute(final String note, final IFrmNoteEditListener listener) {
		FrmNoteEdit frm = new FrmNoteEdit(null, note, listener);
		frm.showDialog();
	}
	
	@Override public void showDialog() {
		super.showDialog();
		// Focus is requested after the base show, so typing goes into the text area once the
		// dialog is up.
		pTextArea.requestFocusInWindow();
	}
	
	private class AddButton extends JvAppleBtn {
		public AddButton(final IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
			setPreferredSize(buttonSize);
		}
		
		@Override protected void doClick() {
			// A null listener is allowed; the dialog still closes.
			if (listener != null)
				listener.changed(pTextArea.getText());
			
			hideDialog();
		}
	}
	
	private class CancelButton extends JvAppleBtn {
		public CancelButton(final IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
			setPreferredSize(buttonSize);
		}
		
		@Override protected void doClick() {
			hideDialog();
		}
	}
}
