/*
 * Lets the user pick one language from a list of ISO codes, shown as radio options, and returns
 * the choice through a listener. The constructor turns each code into a radio field of a DOPref
 * and hands the fields to a preference editor. It preselects the shop cart's receipt language, or
 * the first entry when that language is not in the list. Confirm passes the ID of the first field
 * whose stored value is "true" to listener.confirm. Abort calls listener.abort. Both then hide the
 * dialog.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.library.CFG;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Locale;

public class FrmOrderConfLangPickup extends BoardDialogBase {
	private final JvAction aConfirm = new ConfirmAction(this);
	private final JvAction aAbort = new AbortAction(this);
	
	private final BoardDialogTitle pTitle = new BoardDialogTitle(this, null, CFG.getLang().Common.Language.getText());
	private final BoardDialogButtonPanel pFooter = new BoardDialogButtonPanel(this, new JvAction[] { aConfirm, aAbort });
	private final JvPrefEditorComplex pPref = new JvPrefEditorComplex(this,  CFG.getLang(), null, null);
	
	private final transient IFrmOrderConfLangPickup listener;
	
	public FrmOrderConfLangPickup(final IvHR owner, final String[] langISOs, final IFrmOrderConfLangPickup listener) {
		super(owner);
		
		this.listener = listener;
		
		setLayout(new BorderLayout());
		add(pTitle, BorderLayout.NORTH);
		add(pPref, BorderLayout.CENTER);
		add(pFooter, BorderLayout.SOUTH);
		
		DOPref pref = new DOPref();
		
		DOPref.DOField firstField = null;
		boolean first = true;
		boolean defaultFound = false;
		
		// Each code becomes one radio field in the shared "LangISO" group. The field gets its flag
		// icon and a title made from the language's display name in the configured locale, and
		// every field starts unselected.
		for (String langISO: langISOs) {
			DOPref.DOField prefField = pref.Fields.add();
			prefField.ID.setString(langISO);
			prefField.GroupID.setString("LangISO");
			prefField.IconName.setString(SnappUtils.getFlagName(langISO));
			prefField.Title.setString(JvString.getPascalCase(new Locale(langISO).getDisplayLanguage(CFG.getLocale())));
			prefField.Type.setInt(JvPrefEditorBase.TYPE_RADIO);
			prefField.StoredValue.setString("false");
			
			// defaultFound keeps the preselection on the first match if a code is repeated. For
			// example, with ["it","en","it"] and receipt language "it", only the first "it" is
			// marked.
			if (!defaultFound && SaleFlow.getShopCart().ReceiptLangISO.isSameString(langISO)) {
				defaultFound = true;
				prefField.StoredValue.setString("true");
			}
			
			if (first) {
				firstField = prefField;
				first = false;
			}
		}
		
		// With no match the first field is selected; an empty array gives no fields, so nothing is
		// selected.
		if (!defaultFound && firstField != null)
			firstField.StoredValue.setString("true");
		
		pPref.setFields(pref.Fields.getItems());
	}	
	
	public static void execute(final String[] langISOs, final IFrmOrderConfLangPickup listener) {
		FrmOrderConfLangPickup dlg = new FrmOrderConfLangPickup(null, langISOs, listener);
		dlg.showDialog();
	}
	
	public class ConfirmAction extends JvAction {
		public ConfirmAction(final IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
		}
		
		@Override public void execute(final ActionEvent e) {	
			String langISO = null;
			
			// The scan stops at the first selected field, so with radio fields at most one ID is
			// taken.
			for (DOPref.DOField prefField: pPref.getFields()) {			
				if (prefField.StoredValue.isSameString("true")) {
					langISO = prefField.ID.getString();
					break;
				}
			}
			
			// langISO stays null if no field is selected, for example when the list was empty.
			listener.confirm(langISO);
			hideDialog();
		}
	}
	
	public class AbortAction extends JvAction {
		public AbortAction(final IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
		}
		
		@Override public void execute(final ActionEvent e) {
			listener.abort();
			hideDialog();
		}
	}
}
