package com.alvorio.vcl.pref;

import com.alvorio.cl.IvHR;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.IvPrefListener;
import com.alvorio.vcl.JvComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the preference editors. An editor edits one field of a preference document (or a
 * list of fields, see JvPrefEditorComplex); a sub-editor knows the editor that opened it
 * (getParentPref). The host shows an editor, calls readData() to load it from its field,
 * activate() when it comes on screen and writeData() to store it back before leaving.
 *
 * Field types (DOPref.DOField.Type) used by the editors:
 * 1 category title, 2 text edit (DisplayValue), 3 radio choice in its GroupID (StoredValue
 * "true"/"false"), 4 multiple choice from Items (StoredValue = comma separated ItemIDs),
 * 5 read-only label (DisplayValue, ValueColor), 6 and 21 date (StoredValue = XML date),
 * 8 custom clickable row, 11 switch (StoredValue "true"/"false"), 12 group of sub-fields
 * (Fields), 13 and 22 single choice from Items (StoredValue = ItemID, DisplayValue = caption),
 * 14 date range (StoredValue = "from;to" XML dates), 15 time range (StoredValue =
 * "HH:mm;HH:mm"), 16 text edit, 20 time (StoredValue = DisplayValue = "HH:mm"), 23 multi-line
 * text without title (DisplayValue).
 */
public class JvPrefEditorBase extends JvComponent {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_EDIT = 2;
    public static final int TYPE_RADIO = 3;
    public static final int TYPE_MULTI_LIST = 4;
    public static final int TYPE_LABEL = 5;
    public static final int TYPE_DATE_PICK = 6;
    public static final int TYPE_CUSTOM = 8;
    public static final int TYPE_SWITCH = 11;
    public static final int TYPE_GROUP = 12;
    public static final int TYPE_LIST = 13;
    public static final int TYPE_DATE_RANGE = 14;
    public static final int TYPE_TIME_RANGE = 15;
    public static final int TYPE_TEXT = 16;
    public static final int TYPE_TIME = 20;
    public static final int TYPE_DATE = 21;
    public static final int TYPE_LIST_PICK = 22;
    public static final int TYPE_MEMO = 23;

    private final JvPrefEditorBase parentPref;
    private final DOPref.DOField field;
    private final List<IvPrefListener> prefListeners = new ArrayList<>();

    public JvPrefEditorBase(IvHR owner, JvPrefEditorBase parentPref, DOPref.DOField field) {
        super(owner);
        this.parentPref = parentPref;
        this.field = field;
    }

    /** The field this editor edits (null for a top-level list editor). */
    public DOPref.DOField getField() {
        return field;
    }

    /** The editor that opened this one, null for a top-level editor. */
    public JvPrefEditorBase getParentPref() {
        return parentPref;
    }

    public void addPrefListener(IvPrefListener listener) {
        if (!prefListeners.contains(listener))
            prefListeners.add(listener);
    }

    protected void fireFieldClicked(FieldBean fb) {
        for (IvPrefListener l : new ArrayList<>(prefListeners))
            l.fieldClicked(fb);
    }

    protected void fireDataChanged(FieldBean fb) {
        for (IvPrefListener l : new ArrayList<>(prefListeners))
            l.dataChanged(fb);
    }

    protected void fireCustomFieldCreated(FieldBean fb, JvPrefEditorBase parent) {
        for (IvPrefListener l : new ArrayList<>(prefListeners))
            l.customFieldCreated(fb, parent);
    }

    /** Loads the editor from its field; editors with own controls override this. */
    public void readData() {
    }

    /** Stores the editor's values into its field; editors with own controls override this. */
    public void writeData() {
    }

    /** Called by the host when the editor comes on screen. */
    public void activate() {
        doActivate();
    }

    /** Sets the focus as the editor needs when it comes on screen. */
    protected void doActivate() {
    }

    /**
     * One field of an editor: its ID, the field, the component of its row and, for fields edited
     * on a page of their own, the sub-editor.
     */
    public static class FieldBean {
        public String ID;
        public DOPref.DOField field;
        public JvPrefEditorBase editor = null;
        public JvComponent pField = null;

        public FieldBean(DOPref.DOField field) {
            this.field = field;
            this.ID = field.ID.getString();
        }
    }
}
