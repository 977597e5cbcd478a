/*
 * Builds a modal dialog where the user enters a URL, a short description and a new-window choice,
 * and on OK turns them into a BtnFavouriteURL added to the toolbar grid. Edits to the URL field go
 * through TextChangeAdapter, which clears any shown error and enables OK only while
 * JvString.getNull of the URL text is not null. OkAction checks the URL again, creates the button
 * and hides the dialog. On failure the dialog stays open and shows the message through showError.
 * refreshFormSize runs after each change that can alter the preferred size, so the dialog stays
 * centred on the application area.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.Application;
import com.alvorio.app.pos.ui.BtnFavouriteURL;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.ui.TPB_Toolbar;
import com.alvorio.vcl.IvChangeListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvAppleDialog;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvCheckBox;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class FrmFavouriteURL extends JvAppleDialog {
	private final JvComponent pContent = new JvComponent(this);
	private final JvShadeLabel lblTitle = new JvShadeLabel(this, "Favorite URL");
	private final JvTouchEdit txtURL = new JvTouchEdit(this);
	private final JvTouchEdit txtDescr = new JvTouchEdit(this);
	private final JvCheckBox chkNewWindow = new JvCheckBox("Open in a new window");
	private final JvShadeLabel lblError = new JvShadeLabel(this, "Error");
	
	private final JvComponent pBtnContainer = new JvComponent(this);
	private final JvAction aOk = new OkAction(this);
	private final JvAction aCancel = new CancelAction(this);
	private final JvAppleBtn btnOk = new JvAppleBtn(this, aOk);
	private final JvAppleBtn btnCancel = new JvAppleBtn(this, aCancel);
	
	public FrmFavouriteURL(IvHR owner) {
		super(owner);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pContent, BorderLayout.CENTER);
		getContentPane().add(pBtnContainer, BorderLayout.SOUTH);
		
		pContent.setLayout(new JvBlockLayout());
		pContent.setBorder(new EmptyBorder(10, 10, 10, 10));
		pContent.add(lblTitle);
		pContent.add(txtURL);
		pContent.add(txtDescr);
		pContent.add(chkNewWindow);
		pContent.add(lblError);
	
		VgsDef.Text.TitleFont.assignTo(lblTitle);
		lblTitle.setBorder(new EmptyBorder(0, 0, 20, 0));
		lblTitle.setFrontColor(Color.WHITE);
		lblTitle.setShadeColor(JvColor.fromHex("000000", 128));
		lblTitle.setHorizontalAlignment(SwingConstants.CENTER);
		
		VgsDef.Text.SectionFont.assignTo(txtURL);
		txtURL.setBorder(new EmptyBorder(0, 0, 20, 0));
		txtURL.setTextHint("Insert a URL");
		txtURL.addChangeListener(new TextChangeAdapter(txtURL));
		txtURL.setDefaultFocus(true);
		
		VgsDef.Text.SectionFont.assignTo(txtDescr);
		txtDescr.setBorder(new EmptyBorder(0, 0, 20, 0));
		txtDescr.setTextHint("Insert a short description");
		
		VgsDef.Text.SectionFont.assignTo(chkNewWindow);
		chkNewWindow.setForeground(Color.WHITE);
		
		VgsDef.Text.SectionFont.assignTo(lblError);
		lblError.setFrontColor(Color.RED);
		lblError.setShadeColor(JvColor.fromHex("000000", 128));
		lblError.setVisible(false);
		

		pBtnContainer.setLayout(new FlowLayout(FlowLayout.CENTER));
		pBtnContainer.add(btnOk);
		pBtnContainer.add(btnCancel);
		
		initButton(btnOk);
		initButton(btnCancel);
		
		// OK starts disabled, and only TextChangeAdapter turns it on once the URL field has text.
		aOk.setEnabled(false);
		refreshFormSize();
	}
	
	/**
	 * Prefills both fields after the full base setup, then resizes because the filled text can
	 * change the content pane's preferred size.
	 */
	public FrmFavouriteURL(IvHR owner, String url, String descr) {
		this(owner);
		txtURL.setText(url);
		txtDescr.setText(descr);
		refreshFormSize();
	}
	
	private void initButton(JvAppleBtn btn) {
		btn.setPreferredSize(new Dimension(VgsDef.BoardBtn.ButtonSize, VgsDef.BoardBtn.ButtonSize));
		btn.setBackgroundColor("001230");
	}
	
	/**
	 * Takes the content pane's preferred size, widens it to at least 700 pixels and centres it in
	 * Application.getAppRect(). Example: an app rect at x 0 with width 1920 and a preferred width
	 * of 500 gives width 700 and x = (1920 - 700) / 2 = 610. Height is never clamped, so y uses
	 * the preferred height as it is.
	 */
	private void refreshFormSize() {
		Rectangle r = new Rectangle(getContentPane().getPreferredSize());
		final Rectangle rApp = Application.getAppRect();
		if (r.width < 700) {
			r.width = 700;
		}
		r.x = rApp.x + ((rApp.width - r.width) / 2);
		r.y = rApp.y + ((rApp.height - r.height) / 2);
		setBounds(r);
	}
	
	/**
	 * Shows the label and resizes before beeping, because the label was hidden at construction and
	 * its text may need more room.
	 */
	private void showError(String text) {
		lblError.setText(text);
		lblError.setVisible(true);
		refreshFormSize();
		Toolkit.getDefaultToolkit().beep();
	}
	
	//*************************
	// TEXT CHANGE ADAPTER
	//     for URL edit
	//*************************
	private class TextChangeAdapter extends JvHRObject implements IvChangeListener {

		public TextChangeAdapter(IvHR owner) {
			super(owner);
		}

		@Override
		public void changed(Object source, Object item) {
			// Any edit of the URL hides an earlier error, so an old message does not stay next to
			// new input.
			if (lblError.isVisible()) {
				lblError.setVisible(false);
			}
			aOk.setEnabled(JvString.getNull(txtURL.getText()) != null);
		}
	}
	
	/**
	 * If the application toolbar is null, the button is created but added to no grid here, and the
	 * caller still hides the dialog as on success.
	 */
	private void createFavourite(String url, String description, boolean newWindow) {
		final BtnFavouriteURL btn = new BtnFavouriteURL(Application.hr, url, newWindow, description);
		final TPB_Toolbar tb = Application.tpToolbar.getToolbar();
		if (tb != null) {
			tb.getToolbarGrid().addButton(btn);		
		}
	}
	
	//*****************
	// ACTIONS
	//*****************
	
	private class OkAction extends JvAction {

		public OkAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
			putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ENTER));
		}

		@Override
		public void execute(ActionEvent e) {
			// The empty check is repeated, so an OK run with an empty URL ends in a message rather
			// than a blank button.
			if (JvString.getNull(txtURL.getText()) == null) {
				showError("Please enter a URL");
			} else {
				// The dialog hides only after createFavourite returns. An EUserException shows its
				// own message, while any other Throwable shows a fixed text and prints the trace.
				// In both cases the form stays open with its fields intact.
				try {
					createFavourite(txtURL.getText(), txtDescr.getText(), chkNewWindow.isChecked());
					FrmFavouriteURL.this.setVisible(false);
				} catch (EUserException eu) {
					showError(eu.getMessage());
				} catch (Throwable t) {
					showError("Generic Error");
					t.printStackTrace();
				}
			}
			
		}
		
	}
	
	private class CancelAction extends JvAction {

		public CancelAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
			putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
		}

		@Override
		public void execute(ActionEvent e) {
			// Cancel only hides the dialog; no button is created and the fields keep their values.
			FrmFavouriteURL.this.setVisible(false);
		}
		
	}

}
