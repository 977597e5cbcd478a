/*
 * Shows a dialog for editing an open tab's table, waiter, party size, owner and note, then hands
 * the edited DOOpentabRef to a listener. createPref builds a field list from the tab's current
 * values and from the manager's table and waiter lists. prefAdapter slides the body from that main
 * editor to a pick list when a list-pick field is clicked, and slides back once an entry is
 * chosen. OK copies the field values into the caller's opentab object and calls confirmed; Cancel
 * calls cancelled; both hide the dialog. pActivePref tells the adapter which editor is showing.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.OpentabManager;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrmOpentabDetails extends BoardDialogBase {

	/**
	 * Scroll pane size is measured in board buttons: six buttons wide and rows - 1, so five,
	 * buttons high.
	 */
	private final int cols = 6;
	private final int rows = 6;

	/**
	 * Upper bound of the party-size pick list, which offers 1 to 30.
	 */
	private final int MAX_PARTY_NUM = 30;

	private final JvAction aOk = new OkAction(this);
	private final JvAction aCancel = new CancelAction(this);

	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this);
	private final BoardDialogTitle pHeader = new BoardDialogTitle(this, null, CFG.getLang().OpenTab.NewTabDetails.getText());
	private final JvSlidablePanel pBody = new JvSlidablePanel(this, pScroll);
	private final BoardDialogButtonPanel pFooter = new BoardDialogButtonPanel(this, new JvAction[]{aCancel, aOk});

	/**
	 * One scroll pane per pick-list editor, so opening the same list again reuses its pane instead
	 * of building a new one.
	 */
	private final Map<JvComponent, JvTouchScrollPane> mapScroll = new HashMap<>();

	private final JvPrefEditorComplex pPref;
	/**
	 * Field initializers run after super(owner) and before the constructor body, so both lists are
	 * loaded by the time createPref reads them.
	 */
	private final List<DOOpentabTable> tableList = OpentabManager.getTableList();
	private final List<DOAccountRef> waiterList = OpentabManager.getWaiterList();
	
	private final transient IListener listener;

	/**
	 * Editor currently in the body; when it equals pPref, the main field list is showing.
	 */
	private JvPrefEditorBase pActivePref = null;

	/**
	 * Replaced by the caller's object in the constructor and changed in place on OK; it must be
	 * non-null because createPref reads its fields.
	 */
	private DOOpentabRef opentab = new DOOpentabRef();

	/**
	 * tableStatus limits which tables appear in the table pick list; passing none lists every
	 * table.
	 */
	public FrmOpentabDetails(IvHR owner, IListener listener, DOOpentabRef opentab, LookupItem... tableStatus) {
		super(owner);

		this.listener = listener;
		this.opentab = opentab;
		
		pPref = createPref(tableStatus);
		pActivePref = pPref;

		setLayout(new BorderLayout());

		add(pHeader, BorderLayout.NORTH);
		add(pBody, BorderLayout.CENTER);
		add(pFooter, BorderLayout.SOUTH);

		int size = VgsDef.BoardBtn.ButtonSize;
		// With a button size of s, the preferred size is 6s wide by 5s high.
		pScroll.setPreferredSize(size * cols, size * (rows - 1));
		pScroll.setContent(pPref);
	}

	/**
	 * Builds the dialog with no owner and shows it; results arrive only through the listener.
	 */
	public static void execute(final IListener listener, DOOpentabRef opentab, LookupItem... tableStatus) {
		FrmOpentabDetails frm = new FrmOpentabDetails(null, listener, opentab, tableStatus);
		frm.showDialog();
	}

	private JvPrefEditorComplex createPref(LookupItem... tableStatus) {
		DOPref pref = new DOPref();

		// Category headers get no ID, so setOpentabFields never matches them.
		DOPref.DOField prefField = pref.Fields.add();
		prefField.Title.setString(CFG.getLang().Common.Details.getText().toUpperCase());
		prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);

		// Table
		prefField = pref.Fields.add();
		prefField.ID.setString("tableId");
		prefField.Title.setString(CFG.getLang().Common.Table.getText());
		prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
		// Preset from the tab so the current table shows as chosen; the same pattern is used for
		// the waiter.
		prefField.DisplayValue.setString(opentab.TableName.getString());
		prefField.StoredValue.setString(opentab.TableId.getString());
		for (DOOpentabTable table : tableList) {
			// A table is listed when no status filter is given, or when its TableStatus matches
			// one of the given lookups.
			if (tableStatus == null || tableStatus.length == 0 || table.TableStatus.isLookup(tableStatus)) {
				DOPref.DOField.DOListItem item = prefField.Items.add();
				item.ItemID.assign(table.TableId);
				item.ItemCaption.assign(table.TableName);
			}
		}
		
		// Waiter
		prefField = pref.Fields.add();
		prefField.ID.setString("waiterId");
		prefField.Title.setString(CFG.getLang().OpenTab.Waiter.getText());
		prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
		prefField.DisplayValue.setString(opentab.WaiterName.getString());
		prefField.StoredValue.setString(opentab.WaiterId.getString());
		for (DOAccountRef waiter : waiterList) {
			DOPref.DOField.DOListItem item = prefField.Items.add();
			item.ItemID.assign(waiter.AccountId);
			item.ItemCaption.assign(waiter.DisplayName);
		}

		// Party-size
		prefField = pref.Fields.add();
		prefField.ID.setString("party");
		prefField.Title.setString(CFG.getLang().OpenTab.NumberInParty.getText());
		prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
		// A party number of 0 or less leaves the field without a value rather than showing 0.
		if (opentab.PartyNumber.getInt() > 0) {
			prefField.DisplayValue.setString(opentab.PartyNumber.getString());
			prefField.StoredValue.setString(opentab.PartyNumber.getString());
		}
		// ID and caption are the same digits, so the stored value parses back to the party size,
		// e.g. picking "4" stores 4.
		for (int i = 1; i <= MAX_PARTY_NUM; i++) {
			DOPref.DOField.DOListItem item = prefField.Items.add();
			item.ItemID.setString(Integer.toString(i));
			item.ItemCaption.setString(Integer.toString(i));
		}

		// Owner
		prefField = pref.Fields.add();
		prefField.Title.setString(CFG.getLang().Lookup.SaleAccountType.Owner.getText().toUpperCase());
		prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);

		// Memo fields have no title of their own because the category above supplies the heading;
		// OK reads their DisplayValue back.
		prefField = pref.Fields.add();
		prefField.ID.setString("owner");
		prefField.Type.setInt(JvPrefEditorBase.TYPE_MEMO);
		prefField.DisplayValue.setString(opentab.Owner.getString());

		prefField = pref.Fields.add();
		prefField.Title.setString(CFG.getLang().Common.Note.getText().toUpperCase());
		prefField.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);

		prefField = pref.Fields.add();
		prefField.ID.setString("note");
		prefField.Type.setInt(JvPrefEditorBase.TYPE_MEMO);
		prefField.DisplayValue.setString(opentab.OpentabDesc.getString());

		JvPrefEditorComplex pPrefEditor = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
		pPrefEditor.setFields(pref.Fields.getItems());
		// Registers the adapter so that clicks on the main list reach fieldClicked.
		pPrefEditor.addPrefListener(prefAdapter);

		return pPrefEditor;
	}

	/**
	 * Initialized before the constructor body runs, so createPref can already register it.
	 */
	private final transient JvPrefAdapter prefAdapter = new JvPrefAdapter(this) {
		@Override
		public void fieldClicked(JvPrefEditorBase.FieldBean fb) {
			// A click while a pick list is showing is a choice: the entry's ID and Title become
			// the stored and display values of the active editor's field, then the main list
			// slides back in from the left.
			if (pActivePref != pPref) {
				pActivePref.getField().StoredValue.assign(fb.field.ID);
				pActivePref.getField().DisplayValue.assign(fb.field.Title);
				setActivePref(pPref, JvSlidablePanel.AnimationEffect.L2R);
			} else {
				// On the main list, only list-pick fields open a sub-editor; clicks on category
				// and memo fields are ignored.
				if (fb.field.Type.getInt() == JvPrefEditorBase.TYPE_LIST_PICK) {
					setActivePref(fb.editor, JvSlidablePanel.AnimationEffect.R2L);
				}
			}
		}

		private void setActivePref(JvPrefEditorBase pEditor, JvSlidablePanel.AnimationEffect ae) {
			JvTouchScrollPane pScrollPane = mapScroll.get(pEditor);
			if (pScrollPane == null) {
				pScrollPane = new JvTouchScrollPane(this, pEditor);
				mapScroll.put(pEditor, pScrollPane);
			}
			pEditor.addPrefListener(prefAdapter);
			// readData refreshes the editor before it slides in; pActivePref is updated only after
			// the slide has started.
			pEditor.readData();
			pBody.slide(pScrollPane, ae);

			pActivePref = pEditor;
		}
	};

	private class OkAction extends JvAction {
		public OkAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
		}

		@Override
		public void execute(ActionEvent e) {
			// Fields are copied before confirmed so that the listener receives the edited values
			// in the same object the caller passed in.
			setOpentabFields();
			if (listener != null) {
				listener.confirmed(opentab);
			}
			hideDialog();
		}

		private void setOpentabFields() {
			List<DOPref.DOField> list = pPref.getFields();
			// Fields are matched by ID; the fields without an ID (the headers) match none of these
			// checks.
			for (DOPref.DOField field : list) {
				if (field.ID.isSameString("tableId")) {
					opentab.TableId.assign(field.StoredValue);
					opentab.TableName.assign(field.DisplayValue);
				}
				if (field.ID.isSameString("waiterId")) {
					opentab.WaiterId.assign(field.StoredValue);
					opentab.WaiterName.assign(field.DisplayValue);
				}
				if (field.ID.isSameString("party")) {
					// A stored value that does not parse as an integer yields 0.
					opentab.PartyNumber.setInt(JvString.strToIntDef(field.StoredValue.getString(), 0));
				}
				if (field.ID.isSameString("owner")) {
					opentab.Owner.assign(field.DisplayValue);
				}
				if (field.ID.isSameString("note")) {
					opentab.OpentabDesc.assign(field.DisplayValue);
				}
			}
		}
	}

	private class CancelAction extends JvAction {
		public CancelAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
		}

		@Override
		public void execute(ActionEvent e) {
			// Picks made in the dialog live only in the field list, so cancelling leaves opentab
			// unchanged.
			if (listener != null) {
				listener.cancelled();
			}
			hideDialog();
		}
	}

	/**
	 * Both methods do nothing, so a caller can subclass it and override only the callback it
	 * needs.
	 */
	public static class Adapter implements IListener {
		@Override
		public void confirmed(DOOpentabRef opentab) {
		}

		@Override
		public void cancelled() {
		}
	}

	public interface IListener {
		public void confirmed(DOOpentabRef opentab);
		public void cancelled();
	}

}
