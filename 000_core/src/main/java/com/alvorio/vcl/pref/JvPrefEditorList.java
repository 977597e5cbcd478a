package com.alvorio.vcl.pref;

import com.alvorio.cl.IvHR;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.vcl.DOPref.DOField;
import com.alvorio.vcl.IvPrefListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The choice page of a list field: one row per item of the field (radio rows for a single
 * choice, switches for a multiple choice). The item rows are fields of their own with the
 * item's ID and caption as ID and Title and "true"/"false" as StoredValue (getFields()). Every
 * change is written to the edited field at once: StoredValue gets the chosen ItemID (comma
 * separated for a multiple choice) and DisplayValue the captions. An ItemID may itself hold
 * commas (the account search's "entityType,categoryId"): a stored value is read back item by
 * item, each run of it that is a whole ItemID counting as one.
 */
public class JvPrefEditorList extends JvPrefEditorComplex {
    private static final long serialVersionUID = 1L;
    private static final String GROUP = "JvPrefEditorList";

    private final boolean singleSelection;
    private final boolean sorted;

    /** sorted: the items are shown in the order of their captions instead of the field's order. */
    public JvPrefEditorList(IvHR owner, DOWsLang.DOLangItem lang, JvPrefEditorBase parentPref, DOField field,
            boolean singleSelection, boolean sorted) {
        super(owner, lang, parentPref, field, new ArrayList<>());
        this.singleSelection = singleSelection;
        this.sorted = sorted;
        addPrefListener(new IvPrefListener() {
            @Override
            public void fieldClicked(FieldBean fb) {
                writeData();
            }

            @Override
            public void dataChanged(FieldBean fb) {
                writeData();
            }

            @Override
            public void customFieldCreated(FieldBean fb, JvPrefEditorBase parentPref) {
            }
        });
        readData();
    }

    public boolean isSingleSelection() {
        return singleSelection;
    }

    /** Builds the item rows again and marks the items chosen in the edited field. */
    @Override
    public void readData() {
        DOField field = getField();
        if (field == null)
            return;
        List<String> chosen = split(field, field.StoredValue.getString());
        List<DOField> items = new ArrayList<>();
        for (DOField.DOListItem item : field.Items.getItems()) {
            DOField f = new DOField();
            f.ID.assign(item.ItemID);
            f.Title.assign(item.ItemCaption);
            f.GroupID.setString(GROUP);
            f.Type.setInt(singleSelection ? TYPE_RADIO : TYPE_SWITCH);
            f.StoredValue.setString(String.valueOf(chosen.contains(item.ItemID.getString())));
            items.add(f);
        }
        if (sorted)
            items.sort((a, b) -> a.Title.getEmptyString().compareToIgnoreCase(b.Title.getEmptyString()));
        setFields(items);
    }

    /** Stores the chosen items into the edited field. */
    @Override
    public void writeData() {
        DOField field = getField();
        if (field == null)
            return;
        StringBuilder ids = new StringBuilder();
        for (DOField f : getFields())
            if (isTrue(f)) {
                if (ids.length() > 0)
                    ids.append(',');
                ids.append(f.ID.getString());
            }
        String value = ids.length() == 0 ? null : ids.toString();
        field.StoredValue.setString(value);
        field.DisplayValue.setString(captionsOf(field, value));
    }

    /** The captions of the items whose IDs the comma separated value names, joined by ", ". */
    static String captionsOf(DOField field, String value) {
        List<String> ids = split(field, value);
        StringBuilder sb = new StringBuilder();
        for (DOField.DOListItem item : field.Items.getItems())
            if (ids.contains(item.ItemID.getString())) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(item.ItemCaption.getEmptyString());
            }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * The IDs a stored value names: from each position the longest ItemID of the field that runs up
     * to a comma or the end, else the text up to the next comma.
     */
    private static List<String> split(DOField field, String value) {
        List<String> result = new ArrayList<>();
        int pos = 0;
        while (value != null && pos < value.length()) {
            String id = null;
            for (DOField.DOListItem item : field.Items.getItems()) {
                String itemId = item.ItemID.getEmptyString();
                int end = pos + itemId.length();
                if (!itemId.isEmpty() && value.startsWith(itemId, pos) && (end == value.length() || value.charAt(end) == ',')
                        && (id == null || itemId.length() > id.length()))
                    id = itemId;
            }
            if (id == null) {
                int comma = value.indexOf(',', pos);
                id = value.substring(pos, comma < 0 ? value.length() : comma);
            }
            result.add(id.trim());
            pos += id.length() + 1;
        }
        return result;
    }
}
