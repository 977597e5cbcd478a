/*
 * Lets the user pick an intercompany cost center from a supplied list in a board dialog.
 * createPrefField turns the list into the items of one preference field, titled from the language
 * settings, and a JvPrefEditorList shows it inside a touch-scroll, slidable panel. OK looks for
 * the first editor field whose stored value is the string "true", hands that field's ID to the
 * listener and hides the dialog. Cancel or Escape hides it without calling the listener.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOIntercompanyCostCenter;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

/**
 * Selection of an intercompany cost center from the given list.
 */

public class FrmIntercompanyCostCenter extends BoardDialogBase {

	private final JvAction aOk = new OkAction(this);
	private final JvAction aCancel = new CancelAction(this);

	private final BoardDialogTitle pTitle = new BoardDialogTitle(this, null, null);
	private final BoardDialogButtonPanel pFooter = new BoardDialogButtonPanel(this, new JvAction[] { aOk, aCancel });

	/**
	 * Called from OkAction without a null check, so one must be supplied for OK to complete.
	 */
	private final transient IFrmIntercompanyCostCenter listener;
	private DOPref document = new DOPref();
	private final JvPrefEditorList pMainPref;
	private final JvTouchScrollPane pMainScroll;
	private final JvSlidablePanel pContainer;
	/**
	 * Must not be null, since createPrefField iterates it; an empty list gives a field with no
	 * items.
	 */
	private ArrayList<DOIntercompanyCostCenter> data = null;

	public FrmIntercompanyCostCenter(IvHR owner, IFrmIntercompanyCostCenter listener, ArrayList<DOIntercompanyCostCenter> data, String title) {
		super(owner);
		this.listener = listener;
		this.data = data;

		setEscapeClose(true);
		setLayout(new BorderLayout());
		// Sized as seven by five board buttons.
		setPreferredSize(VgsDef.BoardBtn.ButtonSize * 7, VgsDef.BoardBtn.ButtonSize * 5);
		pTitle.setTitle(title);
		add(pTitle, BorderLayout.NORTH);
		add(pFooter, BorderLayout.SOUTH);
		createPrefField(document);
		pMainPref = new JvPrefEditorList(this, CFG.getLang(), null, createPrefField(document), true, false);
		pMainScroll = new JvTouchScrollPane(this, pMainPref);
		pContainer = new JvSlidablePanel(this, pMainScroll);
		add(pContainer, BorderLayout.CENTER);
	}

	/**
	 * Shows the dialog without an owner; the chosen value reaches the caller only through
	 * listener.done, not a return value.
	 */
	public static void execute(String title, ArrayList<DOIntercompanyCostCenter> data, IFrmIntercompanyCostCenter listener) {
		FrmIntercompanyCostCenter frm = new FrmIntercompanyCostCenter(null, listener, data, title);
		frm.showDialog();
	}

	private DOPref.DOField createPrefField(DOPref pref) {
		DOPref.DOField prefField = (DOPref.DOField) pref.Fields.add();
		prefField.Title.setString(CFG.getLang().Payment.IntercompanyCostCenter.getString());
		// One list item per cost center, in list order, with the cost center ID as item ID and its
		// name as caption.
		for (DOIntercompanyCostCenter intercomapnyCostCenterItem : data) {
			// fill in prefField items list
			DOPref.DOField.DOListItem item;
			item = (DOPref.DOField.DOListItem) prefField.Items.add();
			item.ItemID.assign(intercomapnyCostCenterItem.IntercompanyCostCenterId); // depends on field name in
																						// DataObject
			item.ItemCaption.assign(intercomapnyCostCenterItem.IntercompanyCostCenterName); // depends on field name in
																							// DataObject
		}
		return prefField;
	}

	/*
	 * Button actions
	 */

	private class OkAction extends JvAction {

		public OkAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
			putValue(JvAction.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ENTER));
		}

		@Override
		public void execute(ActionEvent e) {
			String costCenter = null;
			for (DOPref.DOField prefField : pMainPref.getFields()) {
				if (prefField.StoredValue.isSameString("true")) {
					costCenter = prefField.ID.getString();
					break;
				}
			}
			// When no field is marked "true", OK does nothing and the dialog stays open.
			if (costCenter != null) {
				listener.done(costCenter);
				hideDialog();
			}
		}

	}

	private class CancelAction extends JvAction {

		public CancelAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
			putValue(JvAction.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
		}

		@Override
		public void execute(ActionEvent e) {
			hideDialog();
		}

	}

}
