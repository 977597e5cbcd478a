/*
 * Builds a touch form of metadata fields from one or more masks, fills it from a list of metadata
 * items and writes edited values back into that list. setMaskIDs saves pending edits with
 * flushData, loads each mask and turns its items into pref fields placed after the fixed fields,
 * then calls setData to apply defaults and copy values into the new fields. A ReentrantLock guards
 * the document and data, a nesting counter drives a wait overlay, and a slidable panel moves
 * between the main editor and nested detail editors, reporting back navigation to the listener. A
 * toolkit-wide key listener turns Enter, Down and Up into Tab or Shift+Tab while focus is inside
 * this panel.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Mask;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOConfigLang.DOTranslationItem;
import com.alvorio.ticket.dataobject.DOMask;
import com.alvorio.ticket.dataobject.DOMask.DOMaskItem;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOMetaField.DOMetaFieldItem;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNMaskDefaultType;
import com.alvorio.ticket.lookup.LkSNMetaFieldDataType;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.DOPref.DOField;
import com.alvorio.vcl.DOPref.DOField.DOListItem;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.JvWaitGlass;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorBase.FieldBean;
import com.alvorio.vcl.pref.JvPrefEditorComplex;
import com.alvorio.vcl.pref.JvPrefEditorList;
import com.alvorio.vcl.pref.JvPrefFieldEntry;
import com.alvorio.vcl.pref.JvPrefUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.apache.commons.validator.routines.EmailValidator;

public class MetaDataPanel extends JvComponent {

	/**
	 * Overlay shown while loading; setLoading inserts it at index 0 so it is painted above the
	 * container.
	 */
	private final JvWaitGlass pWait = new JvWaitGlass(this);
	private final JvPrefEditorComplex pMainPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
	private final JvTouchScrollPane pMainScroll = new JvTouchScrollPane(this, pMainPref);
	private final JvSlidablePanel pContainer = new JvSlidablePanel(this, pMainScroll);
	/**
	 * One scroll pane per detail editor, created on first use and reused, so sliding back returns
	 * to the same pane.
	 */
	private final HashMap<JvPrefEditorBase, JvTouchScrollPane> mapDetailContainer = new HashMap<>();
	/**
	 * Fields supplied by the caller. Each new document places them first, recursiveClearFields
	 * leaves their values alone, and fireCustomClick sends clicks on them to the listener.
	 */
	private final ArrayList<DOField> fixedFields = new ArrayList<>();
	/**
	 * Masks from the last setMaskIDs call; every reader and writer synchronizes on this list.
	 */
	private final ArrayList<DOMask> masks = new ArrayList<>();
	
	/**
	 * Reentrant, so setMaskIDs can hold it while setData locks again, and flushData can hold it
	 * while getFlatFields locks again.
	 */
	private final transient Lock lock = new ReentrantLock();
	private final transient IListener listener;
	private boolean backEnabled = false;
	private boolean loading = false;
	/**
	 * Nesting depth of beginLoading/endLoading pairs; the overlay is shown only while it is above
	 * zero.
	 */
	private int loadingCount = 0;
	/**
	 * Editor currently on screen; showDetail moves it down to a detail editor and slideBack moves
	 * it back up through parent editors.
	 */
	private JvPrefEditorBase activePref = pMainPref;
	/**
	 * Replaced as a whole by setMaskIDs only after the new field list is fully built.
	 */
	private DOPref document = new DOPref();
	/**
	 * The caller's list. setData reads from it and flushData writes into it; while it is null,
	 * applyDefaults and flushData do nothing.
	 */
	private FtList<DOMetaDataItem> data = null;

	/**
	 * MetaDataPanel
	 * @param owner
	 * @param listener
	 */
	public MetaDataPanel(IvHR owner, IListener listener) {
		super(owner);
		this.listener = listener;
		// thisLayoutManager, prefAdapter and keyEventListener are field initializers, so they are
		// set before this constructor body runs, even though they are declared below it.
		setLayout(thisLayoutManager);
		add(pContainer);
		// Alpha 0 makes the overlay background fully transparent, so the form stays visible under
		// the animation.
		pWait.setBackground(new Color(0, 0, 0, 0));
		pWait.setForeground(Color.BLACK);
		pMainPref.addPrefListener(prefAdapter);
		
		// Registered for the whole toolkit, so it receives key events from every window; it stays
		// registered until destroy removes it.
		Toolkit.getDefaultToolkit().addAWTEventListener(keyEventListener, AWTEvent.KEY_EVENT_MASK);
	}

	@Override
	protected void destroy() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(keyEventListener);
		super.destroy();
	}

	//###################################################################################################################################
	//### Layout ##########################################################################################################################
	//###################################################################################################################################

	private final transient LayoutManager thisLayoutManager = new JvAbstractLayout() {
		@Override
		protected void doResize(Container parent) {
			super.doResize(parent);
			// The overlay and the container share the same inner rectangle, so the overlay covers
			// the whole form.
			Rectangle r = getInnerRect();
			pWait.setBounds(r);
			pContainer.setBounds(r);
		}
	};
	
	//###################################################################################################################################
	//### Events ##########################################################################################################################
	//###################################################################################################################################

	// Enter/Down move the focus to the next field, Up moves it back
	private final transient AWTEventListener keyEventListener = new AWTEventListener() {
		@Override
		public void eventDispatched(AWTEvent event) {
			// Acts only when the focus owner has this panel among its ancestors; keys pressed
			// elsewhere in the window pass through untouched.
			if (isAccountPanelFocused(FrmMain.getInstance().getWindow().getFocusOwner())) {
				if (event.getID() == KeyEvent.KEY_PRESSED) {
					if (event instanceof KeyEvent) {
						KeyEvent ke = (KeyEvent)event;
						if ((ke.getKeyCode() == KeyEvent.VK_ENTER) || (ke.getKeyCode() == KeyEvent.VK_DOWN)) {
							// A synthetic Tab lets the focus traversal policy choose the next
							// field. The Tab comes back through this listener but is not handled,
							// so it does not loop.
							JvUtils.simulateKeyPress(KeyEvent.VK_TAB);
						} else if (ke.getKeyCode() == KeyEvent.VK_UP) {
							JvUtils.simulateKeyPress(KeyEvent.VK_SHIFT, KeyEvent.VK_TAB);
						}
					}
				}
			}
		}
	};
	
	//###################################################################################################################################
	//###################################################################################################################################
	//###################################################################################################################################
	
	/**
	 * getMainPref
	 * @return JvPrefEditorBase
	 */
	public JvPrefEditorBase getMainPref() {
		return pMainPref;
	}
	
	/**
	 * isBackEnabled
	 * @return boolean
	 */
	public boolean isBackEnabled() {
		return backEnabled;
	}
	
	/**
	 * setBackEnabled
	 * @param backEnabled boolean
	 */
	public void setBackEnabled(boolean backEnabled) {
		// Notifies the listener only when the value actually changes.
		if (this.backEnabled != backEnabled) {
			this.backEnabled = backEnabled;
			if (listener != null) { listener.setBackEnabled(backEnabled); }
		}
	}

	//###################################################################################################################################
	//### General ########################################################################################################################
	//###################################################################################################################################

	private boolean isAccountPanelFocused(Component c) {
		// Walks up the parent chain; reaching null means the component is outside this panel or
		// there is no focus owner.
		if (c == null) { return false; }
		if (c == this) { return true; }
		return isAccountPanelFocused(c.getParent());
	}
	
	/**
	 * setLoading
	 * @param loading boolean
	 */
	private synchronized void setLoading(boolean loading) {
		// Only a real transition queues work, so repeated calls with the same value add no
		// duplicate overlays. The Swing changes are queued to the event thread because callers may
		// run on other threads.
		if (this.loading != loading) {
			this.loading = loading;
			JvThreadUtils.eventQueueInvokeLater(new Thread() { @Override public void run() {
				if (loading) {
					MetaDataPanel.this.add(pWait, 0);
					pWait.startAnimation();
				} else {
					remove(pWait);
					pWait.stopAnimation();
				}
				forceRepaint();
			}});
		}
	}
	
	/** beginLoading */
	public synchronized void beginLoading() {
		// Only the outermost call shows the overlay. For example, begin, begin and end leave the
		// count at 1 and the overlay visible; the next end brings it to 0 and hides it.
		if (loadingCount == 0) { setLoading(true); }
		loadingCount += 1;
	}

	/** endLoading */
	public synchronized void endLoading() {
		loadingCount -= 1;
		if (loadingCount == 0) { setLoading(false); }
	}
	
	/**
	 * addFixedField
	 * @param field DOPref.DOField
	 */
	public void addFixedField(DOPref.DOField field) {
		fixedFields.add(field);
	}
	
	/**
	 * createPrefField
	 * @param pref DOPref
	 * @param maskItem DOMask.DOMaskItem
	 */
	private DOField createPrefField(DOPref pref, DOMaskItem maskItem) {
		// Fields.add appends, so fields appear in mask item order after what is already in the
		// document.
		DOField prefField = pref.Fields.add();
		// The meta field id becomes the field ID, which setData, flushData and setFocusOnField use
		// to find the field.
		prefField.ID.assign(maskItem.MetaFieldId);
		prefField.FieldCode.assign(maskItem.MetaFieldCode);
		prefField.Title.setString(maskItem.Caption.isNull(maskItem.MetaFieldName.getString()));
		prefField.Type.setInt(JvPrefEditorBase.TYPE_EDIT);
		
		// The first translation entry for the current language wins. A blank translation keeps the
		// caption, and the loop still stops there.
		for(DOTranslationItem itl : maskItem.ITL_Caption) {
			if (!itl.LangISO.isSameString(CFG.getLang().LanguageAK)) { continue; }
			if (!itl.Translation.getEmptyString().trim().isEmpty()) {
				prefField.Title.assign(itl.Translation);
			}
			break;
		}
		
		// Added after translation, so the required marker also appears on translated titles.
		if (maskItem.Required.getBoolean()) {
			prefField.Title.setString(prefField.Title.getString() + " (*)");
		}
		
		// Data types not matched below keep TYPE_EDIT.
		if (maskItem.FieldDataType.isLookup(LkSNMetaFieldDataType.DropDown, LkSNMetaFieldDataType.SingleChoice)) {
			prefField.Type.setInt(JvPrefEditorBase.TYPE_LIST);
		} else if (maskItem.FieldDataType.isLookup(LkSNMetaFieldDataType.MultipleChoice)) {
			prefField.Type.setInt(JvPrefEditorBase.TYPE_MULTI_LIST);
		} else if (maskItem.FieldDataType.isLookup(LkSNMetaFieldDataType.Boolean)) {
			prefField.Type.setInt(JvPrefEditorBase.TYPE_SWITCH);
		} else if (maskItem.FieldDataType.isLookup(LkSNMetaFieldDataType.Date)) {
			prefField.Type.setInt(JvPrefEditorBase.TYPE_DATE);
		} else if (maskItem.FieldDataType.isLookup(LkSNMetaFieldDataType.Time)) {
			prefField.Type.setInt(JvPrefEditorBase.TYPE_TIME);
		} else if (maskItem.FieldDataType.isLookup(LkSNMetaFieldDataType.Random)) {
			prefField.Type.setInt(JvPrefEditorBase.TYPE_CUSTOM);
		}
		
		// Only fields that are still plain edit fields get the 100 character limit.
		if (prefField.Type.getInt() == JvPrefEditorBase.TYPE_EDIT) {
			prefField.MaxLength.setInt(100);
		}
		
		// Copies the meta field items for every data type. ItemID is the item code, or the name
		// when the code is null, and setData compares stored values against it.
		for(DOMetaFieldItem metaFieldItem : maskItem.MetaFieldItemList.getItems()) {
			DOListItem listItem = prefField.Items.add();
			listItem.ItemCaption.assign(metaFieldItem.MetaFieldItemName);
			listItem.ItemID.setString(metaFieldItem.MetaFieldItemCode.isNull(metaFieldItem.MetaFieldItemName.getString()));
			for (DOTranslationItem itl : metaFieldItem.ITL_Name) {
				if (!itl.LangISO.isSameString(CFG.getLang().LanguageAK)) { continue; }
				if (!itl.Translation.getEmptyString().trim().isEmpty()) {
					listItem.ItemCaption.assign(itl.Translation);
				}
				break;
			}
		}
		
		return prefField;
	}
	
	/**
	 * setFocusOnField
	 * @param fieldID String
	 */
	public void setFocusOnField(final String fieldID) {
		// Deferred to the event thread so it runs after setFields has built the components. If
		// setMaskIDs calls this while holding the lock on another thread, lockDoc here waits until
		// setMaskIDs releases it.
		SwingUtilities.invokeLater(new Thread() { @Override public void run() {
			lockDoc();
			try {
				FieldBean fb = pMainPref.findFieldBean(fieldID);
				if (fb == null) {
					System.err.println("setFocusOnField: unable to find fieldID '" + fieldID + "'");
				} else if (fb.pField instanceof JvPrefFieldEntry) {
					JvPrefFieldEntry entry = (JvPrefFieldEntry)fb.pField;
					// Only touch edit entries take focus; other field kinds are ignored without a
					// message.
					if (entry.getValue() instanceof JvTouchEdit) {
						JvTouchEdit te = (JvTouchEdit)entry.getValue();
						te.setDefaultFocus(true);
						te.requestFocus();
					}
				}
			} finally {
				unlockDoc();
			}
		}});
	}

	/**
	 * setMaskIDs
	 * @param maskIDs String[]
	 */
	public void setMaskIDs(String[] maskIDs) {
		// Saves the current field values into data before the document is replaced. setData(data)
		// below then loads them into any new field with the same meta field id.
		flushData();
		beginLoading();
		lockDoc();
		try {
			DOPref newdoc = new DOPref();
			
			// The same fixed field objects are reused in every document, which keeps their values.
			for (DOField fixedField : fixedFields) {
				newdoc.Fields.add(fixedField);
			}
			
			String[] duplicatedMetaFieldNames = new String[0];
			String[] metaFieldIDs = new String[0];
			String focusMetaFieldId = null;

		 	synchronized (masks) {
				masks.clear();
				for (String maskId : maskIDs) {
					DOMask mask = OC.getSync(DOEnt_Mask.class, maskId).Mask;
					masks.add(mask);
					
					// Each mask starts with a category header titled with the mask name.
					DOField title = (DOField)newdoc.Fields.add();
					title.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
					title.Title.assign(mask.MaskName);
					
					for (DOMaskItem maskItem : mask.MaskItemList.getItems()) {
						DOField prefField = createPrefField(newdoc, maskItem);
						// The first edit-type field across all masks gets focus; fixed fields are
						// not considered.
						if (focusMetaFieldId == null) {
							if (prefField.Type.getInt() == JvPrefEditorBase.TYPE_EDIT) {
								focusMetaFieldId = maskItem.MetaFieldId.getString();
							}
						}
						// If masks A and B both contain field X, X is recorded while reading A and
						// found again in B, so its name is added once to the warning list. Both
						// copies stay in the document.
						if (JvArray.contains(maskItem.MetaFieldId.getString(), metaFieldIDs)) {
							if (!JvArray.contains(maskItem.MetaFieldName.getString(), duplicatedMetaFieldNames)) {
								duplicatedMetaFieldNames = JvArray.add(maskItem.MetaFieldName.getString(), duplicatedMetaFieldNames);
							}
						} else {
							metaFieldIDs = JvArray.add(maskItem.MetaFieldId.getString(), metaFieldIDs);
						}
					}
				}
		 	}
			
			document = newdoc;
			pMainPref.setFields(document.Fields.getItems());
			
			// Reapplies the current data to the new fields, including defaults for the newly
			// loaded masks.
			setData(data);
			
			if (focusMetaFieldId != null) {
				setFocusOnField(focusMetaFieldId);
			}
			
			// Lists every field name that occurs in more than one mask, one per line.
			if (duplicatedMetaFieldNames.length > 0) {
				String msg = CFG.getLang().Common.MetaFieldMultipleMaskError.getText() + ":";
				for (String name : duplicatedMetaFieldNames) {
					msg += "\r\n - " + name;
				}
				MsgDlg.showDialog("warning.png", CFG.getLang().Common.Warning.getText(), msg, null, MsgDlgBtn.btnOk);
			}
		} finally {
			unlockDoc();
			endLoading();
		}
	}
	
	/**
	 * asyncSetMaskIDs
	 * @param maskIDs String[]
	 */
	public void asyncSetMaskIDs(final String[] maskIDs) {
		// Flushes on the caller's thread before handing setMaskIDs to JvThreadUtils.run.
		flushData();
		JvThreadUtils.run(new Thread() { @Override public void run() {
			setMaskIDs(maskIDs);
		}});
	}
	
	/**
	 * recursiveClearFields
	 * @param list FtList
	 */
	private void recursiveClearFields(FtList<DOField> list) {
		for (DOField field : list.getItems()) {
			// Fixed fields and everything nested under them keep their values.
			if (!fixedFields.contains(field)) {
				field.StoredValue.setValue(null);
				field.DisplayValue.setValue(null);
				recursiveClearFields(field.Fields);
			}
		}
	}
	
	/**
	 * findDataItem
	 * @param metaFieldId String
	 * @return DOMetaDataItem
	 */
	private DOMetaDataItem findDataItem(String metaFieldId) {
		// Linear search that returns the first item with the same meta field id; returns null when
		// data is null or nothing matches.
		if (data != null) {
			for(DOMetaDataItem mdi : data.getItems()) {
				if (mdi.MetaFieldId.isSameString(metaFieldId)) {
					return mdi;
				}
			}
		}
		return null;
	}
	
	/** applyDefaults */
	private void applyDefaults() {
		if (data != null) {
		 	synchronized (masks) {
				for (DOMask mask : masks) {
					for (DOMaskItem mi : mask.MaskItemList.getItems()) {
						// Items without a default value are skipped, except TodayDelta, which
						// still produces a date.
						if (mi.DefaultValue.isNull()) {
							if (!mi.MaskDefaultType.isLookup(LkSNMaskDefaultType.TodayDelta)) {
								continue;
							}
						}
						// A mask item with no data entry gets a new one, so flushData later
						// updates that entry. Default types other than Constant and TodayDelta
						// create the entry but set no value.
						DOMetaDataItem mdi = findDataItem(mi.MetaFieldId.getString());
						if (mdi == null) {
							mdi = data.add();
							mdi.MetaFieldId.assign(mi.MetaFieldId);
						}
						// Only empty values get a default; existing values are kept.
						if (mdi.Value.isNull()) {
							if (mi.MaskDefaultType.isLookup(LkSNMaskDefaultType.Constant)) {
								mdi.Value.assign(mi.DefaultValue);
							} else if (mi.MaskDefaultType.isLookup(LkSNMaskDefaultType.TodayDelta)) {
								// A default of "-2" gives today minus two days as an XML date;
								// text that does not parse counts as 0, which gives today.
								int delta = JvString.strToIntDef(mi.DefaultValue.getString(), 0);
								mdi.Value.setString(JvDate2.date().addDays(delta).getXMLDate());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * setData
	 * @param data FtList
	 */
	public void setData(FtList<DOMetaDataItem> data) {
		lockDoc();
		try {
			// Keeps the caller's list itself, not a copy, so flushData writes edits back into it.
			this.data = data;
			
			// Clearing first stops values from a previous data list showing in fields this list
			// does not mention.
			recursiveClearFields(document.Fields);
			if (data != null) {
				applyDefaults();
				// Data items with no matching field in the document are skipped.
				for (DOMetaDataItem mdi : data) {
					DOField field = JvPrefUtils.findField(document, mdi.MetaFieldId.getString());
					if (field != null) {
						try {
							field.StoredValue.assign(mdi.Value);
							field.DisplayValue.assign(mdi.Value);
							// For the two listed type codes, a value of "1" is stored as "true"
							// and any other value as "false"; the display value keeps the raw
							// text.
							if (JvArray.contains(field.Type.getInt(),
									new int[] {
											11,
											3,
									}
									)) {
								field.StoredValue.setString(mdi.Value.isSameString("1") ? "true" : "false");
							} else if (((field.Type.getInt() == JvPrefEditorBase.TYPE_DATE) || (field.Type.getInt() == JvPrefEditorBase.TYPE_DATE_PICK)) && (mdi.Value.getEmptyString().length() >= 6)) {
								field.DisplayValue.setString(JvDate2.createByXML(mdi.Value.getString()).format(VgsDef.ShortDateFormat));
							} else {
								// For list fields, the caption of the item whose ItemID equals the
								// value is shown. With no match, the raw value stays.
								for(DOListItem item : field.Items.getItems()) {
									if (item.ItemID.isSameString(mdi.Value)) {
										field.DisplayValue.assign(item.ItemCaption);
										break;
									}
								}
							}
						} catch (Throwable t) {
							// Errors are reported per field, and the loop continues with the next
							// data item.
							MsgDlg.showError(field.Title.getString(), JvUtils.getErrorMessage(t), null);
						}
					}
				}
			}
		} finally {
			unlockDoc();
		}
	}

	/**
	 * recursiveFlatFields
	 * @param list FtList
	 * @param array ArrayList
	 */
	private void recursiveFlatFields(FtList<DOField> list, ArrayList<DOField> array) {
		// Depth-first: each field is added before its nested fields.
		for (DOField field : list.getItems()) {
			array.add(field);
			recursiveFlatFields(field.Fields, array);
		}
	}
	
	/**
	 * getFlatFields
	 * @return ArrayList<DOPref.DOField>
	 */
	public ArrayList<DOField> getFlatFields() {
		lockDoc();
		try {
			// Returns a new list on every call. It includes fixed fields and category headers.
			ArrayList<DOField> result = new ArrayList<>();
			if (document != null) {
				recursiveFlatFields(document.Fields, result);
			}
			return result;
		} finally {
			unlockDoc();
		}
	}
	
	/**
	 * getFieldValue
	 * @param field DOPref.DOField
	 * @return String
	 */
	protected String getFieldValue(DOField field) {
		if (JvArray.contains(field.Type.getInt(),
				new int[] {
						11,
						3,
				}
				)) {
			// Reverses the mapping in setData: "true" becomes "1", anything else "0".
			return field.StoredValue.isSameString("true") ? "1" : "0";
		} else if (JvArray.contains(field.Type.getInt(),
				new int[] {
						13,
						4,
						21,
						20,
				}
				)) {
			// The listed type codes return the stored value; every other type returns what is
			// displayed.
			return field.StoredValue.getString();
		}
		return field.DisplayValue.getString();
	}
	
	/**
	 * getFieldValue
	 * @param metaFieldId String
	 * @return String
	 */
	protected String getFieldValue(String metaFieldId) {
		return getFieldValue(JvPrefUtils.getField(document, metaFieldId));
	}
	
	/** flushData */
	public void flushData() {
		lockDoc();
		try {
			if (data != null) {
				// The empty item only supplies its MetaFieldId property as the lookup key for
				// findChildItem.
				DOMetaDataItem dummy = new DOMetaDataItem();
				for (DOField field : getFlatFields()) {
					// Only fields whose ID is a UUID are written, which leaves out category
					// headers because they get no ID.
					if (JvString.isValidUUID(field.ID.getString())) {
						DOMetaDataItem mdi = data.findChildItem(dummy.MetaFieldId, field.ID.getString());
						if (mdi == null) {
							mdi = (DOMetaDataItem)data.add();
							mdi.MetaFieldId.assign(field.ID);
							mdi.MetaFieldCode.assign(field.FieldCode);
						}
						// Overwrites the value every time, so cleared fields are written back as
						// their empty form.
						mdi.Value.setString(getFieldValue(field));
					}
				}
			}
		} finally {
			unlockDoc();
		}
	}
	
	/**
	 * Same UUID filter as flushData. A field used by two masks appears twice. Only getFlatFields
	 * runs under the document lock.
	 */
	public String[] getVisibleMetaFieldIDs() {
		String[] result = new String[0];
		for(DOField field : getFlatFields()) {
			if (JvString.isValidUUID(field.ID.getString())) {
				result = JvArray.add(field.ID.getString(), result);
			}
		}
		return result;
	}

	//###################################################################################################################################
	//### Pref Events #####################################################################################################################
	//###################################################################################################################################

	private final transient JvPrefAdapter prefAdapter = new JvPrefAdapter(this) {
		
		public void fieldClicked(FieldBean fb) {
			// In a single-selection list detail, a click picks the entry and returns one level.
			if ((activePref instanceof JvPrefEditorList) && ((JvPrefEditorList)activePref).isSingleSelection()) {
				slideBack();
			} else
			if (fb.editor != null) {
				// Fields that have their own editor open it as a detail page.
				showDetail(fb.editor, fb.ID);
			} else {
				// Custom and group fields without an editor are the only kinds passed to
				// fireCustomClick.
				if ((fb.field.Type.getInt() == JvPrefEditorBase.TYPE_CUSTOM) || (fb.field.Type.getInt() == JvPrefEditorBase.TYPE_GROUP)) {
					fireCustomClick(fb);
				}
			}
		}
		
		public void dataChanged(FieldBean fb) {
			if (listener != null) {
				listener.dataChanged(fb);
			}
		}
		
		public void customFieldCreated(FieldBean fb, JvPrefEditorBase parentPref) {
			if (listener != null) {
				listener.customFieldCreated(fb, parentPref);
			}
		}
	};
	
	/**
	 * fireCustomClick
	 * @param fb FieldBean
	 */
	protected void fireCustomClick(FieldBean fb) {
		// Fixed fields are handled by the listener. Other custom fields come from random mask
		// items and are regenerated after the user confirms.
		if (fixedFields.contains(fb.field)) {
			if (listener != null) {
				listener.fixedFieldClicked(fb);
			}
		} else {
			MsgDlg.showConfirm(CFG.getLang().Common.MetaFieldRandomRegenerate.getText() + "?", new IMsgDlgListener() {
				@Override
				public void btnClicked(MsgDlgBtn btn) {
					if (btn == MsgDlgBtn.btnYes) {
						// Runs only when the user answers yes. Only the display value is replaced.
						String value = WsBO.metaData_RandomRegenerate(fb.ID, LkSNEntityType.Person);
						fb.field.DisplayValue.setString(value);
					}
				}
			});
		}
	}
	
	//###################################################################################################################################
	//### Details #########################################################################################################################
	//###################################################################################################################################
	
	private JvTouchScrollPane getDetailScrollPanel(JvPrefEditorBase pDetailPref) {
		// Created lazily and cached, so each detail editor keeps one scroll pane and its state.
		JvTouchScrollPane result = mapDetailContainer.get(pDetailPref);
		if (result == null) {
			result = new JvTouchScrollPane(this, pDetailPref);
			mapDetailContainer.put(pDetailPref, result);
		}
		return result;
	}
	
	private void showDetail(JvPrefEditorBase pDetailPref, String fieldID) {
		// Releases focus before the slide so no field on the outgoing page keeps it.
		releaseFocusIfOwned();
		JvTouchScrollPane pDetailScroll = getDetailScrollPanel(pDetailPref);
		// Each detail page opens scrolled to the top.
		pDetailScroll.setOffsetY(0);
		pDetailPref.addPrefListener(prefAdapter);
		pContainer.slide(pDetailScroll, JvSlidablePanel.AnimationEffect.R2L);
		// activePref must change before readData and activate, which act on the detail editor now
		// shown.
		activePref = pDetailPref;
		activePref.readData();
		activePref.activate(); // focus on the entry that has been activated in detail pref 
		setBackEnabled(true);
	}
	
	/**
	 * slideBack
	 * @return boolean
	 */
	public boolean slideBack() {
		// Writes the current editor's data first, even on the main editor, where nothing slides
		// and false is returned.
		activePref.writeData();
		if (activePref == pMainPref) { return false; }
		// Moves up one level, so nested details need one slideBack per level.
		activePref = activePref.getParentPref();
		Component activePanel;
		if (activePref == pMainPref) {
			activePanel = pMainScroll;
			// Back navigation is only enabled while a detail page is shown.
			setBackEnabled(false);
		} else {
			activePanel = getDetailScrollPanel(activePref);
		}
		pContainer.slide(activePanel, JvSlidablePanel.AnimationEffect.L2R);
		return true;
	}

	//###################################################################################################################################
	//### Listener ########################################################################################################################
	//###################################################################################################################################

	/**
	 * IListener
	 */
	public interface IListener {
		/**
		 * Called only when the back state changes, through setBackEnabled.
		 */
		void setBackEnabled(boolean backEnabled);
		void dataChanged(FieldBean fb);
		void fixedFieldClicked(FieldBean fb);
		void customFieldCreated(FieldBean fb, JvPrefEditorBase parentPref);
	}

	/**
	 * Adapter
	 */
	public static class Adapter implements IListener {
		/**
		 * Empty implementations, so callers can override only the callbacks they need.
		 */
		@Override public void setBackEnabled(boolean backEnabled) {}
		@Override public void dataChanged(FieldBean fb) {}
		@Override public void fixedFieldClicked(FieldBean fb) {}
		@Override public void customFieldCreated(FieldBean fb, JvPrefEditorBase parentPref) {}
	}

	//###################################################################################################################################
	//### MetaData ########################################################################################################################
	//###################################################################################################################################

	/**
	 * checkRequiredFields
	 */
	public void checkRequiredFields() {
		// Collects every missing required field and reports them together. An invalid email throws
		// at once, before missing fields are reported.
		String[] missingItems = new String[0];
		synchronized (masks) {
			for (DOMask mask : masks) {
				for (DOMaskItem maskItem : mask.MaskItemList.getItems()) {
					// Values are trimmed, so a value of only spaces counts as missing.
					String value = JvString.getTrimmedNull(getFieldValue(maskItem.MetaFieldId.getString()));
					if (maskItem.Required.getBoolean() && (value == null)) {
						missingItems = JvArray.add(maskItem.Caption.isNull(maskItem.MetaFieldName.getString()), missingItems);
					}
					if (maskItem.FieldDataType.isLookup(LkSNMetaFieldDataType.Email) && (value != null)) {
						if (!EmailValidator.getInstance().isValid(value)) {
							throw new EUserException(CFG.getLang().Common.InvalidEmailError.getText(value));
						}
					}
				}
			}
		}
		if (missingItems.length > 0) {
			// Joins the names with HTML line breaks, giving one bulleted line per missing field.
			throw new EUserException(CFG.getLang().Common.CheckRequiredFields.getText() + ":<br>- "
				+ JvArray.arrayToString(missingItems, "<br>- "));
		}
	}

	/**
	 * lockDoc
	 */
	public void lockDoc() {
		// Reentrant: the same thread may lock again, but each lockDoc needs its own unlockDoc,
		// called in a finally block as the methods here do.
		lock.lock();
	}
	
	/**
	 * unlockDoc
	 */
	public void unlockDoc() {
		lock.unlock();
	}
		
}
