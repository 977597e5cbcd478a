/*
 * Wraps a NumPadPanel in a board dialog with a title header and reports either the entered number
 * or an abort to an IListener. The panel's done callback is deferred with invokeLater. The
 * deferred code sets numPadDone and then calls listener.done. destroy calls listener.aborted only
 * while that flag is still false, so a completed entry is not also reported as aborted. Adapter
 * supplies empty defaults so callers override only the callback they need.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.app.pos.ui.NumPadPanel;
import com.alvorio.cl.IvHR;
import com.alvorio.forms.FrmMain;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FrmNumPad extends BoardDialogBase {	
	private final JvComponent pContent = new JvComponent(this);
	private NumPadPanel numPad = null;
	
	private final boolean integerOnly;
	private final String title;
	private final String iconName;
	private final transient IListener listener;
	private boolean numPadDone = false;
	
	public FrmNumPad(final IvHR owner, String iconName, final String title, final boolean integerOnly, final IListener listener)	{
		super(owner);
		
		this.title = title;
		this.iconName = iconName;
		this.integerOnly = integerOnly;
		this.listener = listener;
		
		setEscapeClose(true);
		setLayout(new BorderLayout());

		final BoardDialogTitle pHeader = new BoardDialogTitle(this, this.iconName, this.title);
		add(pHeader, BorderLayout.NORTH);
		
		// Content
		add(pContent, BorderLayout.CENTER);
		
		// NumPad
		numPad = new NumPadPanel(this, this.integerOnly, numPadAdapter);
		numPad.initDisplay();

		pContent.setLayout(new JvBlockLayout());
		pContent.setBorder(new EmptyBorder(margin, margin, margin, margin));
		pContent.add(numPad);
	}
	
	@Override protected void destroy() {
		super.destroy();
		
		// Any destroy before numPadDone has been set is reported as an abort; a null listener is
		// skipped.
		if (!numPadDone && listener != null)
			listener.aborted();
	}
	
	private final transient NumPadPanel.NumPadPanelListener numPadAdapter = new NumPadPanel.NumPadPanelListener() {
		@Override public void done(final float value) {
			SwingUtilities.invokeLater(new Thread() {
				@Override public void run() {
					// The flag is set before the listener runs, so a later destroy of the dialog
					// sees the entry as completed.
					numPadDone = true; // prevent aborted() call on destroy
					if (listener != null)
						listener.done(value);
				}
			});
		}
	};
	
	// Static execute
	public static void execute(final String title, final String icon, final boolean integerOnly, final IListener listener) {
		FrmNumPad frm = new FrmNumPad(null, title, icon, integerOnly, listener);
		// This dialog is shown through the main form's showForm rather than showDialog, and
		// doBeforeShow is called first.
		frm.doBeforeShow();
		FrmMain.getInstance().showForm(frm, true, true, true);
	}
	
	/**
	 * A no-op IListener for callers that care about only one of the two callbacks.
	 */
	public static class Adapter implements IListener {
		@Override public void done(final float value) { }
		@Override public void aborted() { }
	}
	// Listener
	public static interface IListener {
		public abstract void done(final float value);
		public abstract void aborted();
	}
}
