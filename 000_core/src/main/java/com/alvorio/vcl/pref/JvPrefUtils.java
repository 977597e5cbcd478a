package com.alvorio.vcl.pref;

import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.DOPref.DOField;

import java.io.InputStream;
import java.util.List;

/**
 * Helpers for preference documents: reading one from a resource, finding fields by ID (also
 * among sub-fields) and building fields.
 */
public class JvPrefUtils {

    /** Reads a preference document (XML or JSON) from the stream and closes it. */
    public static DOPref loadFromStream(InputStream in) {
        if (in == null)
            throw new IllegalArgumentException("Preference resource not found");
        DOPref pref = new DOPref();
        pref.loadFromStream(in);
        return pref;
    }

    /** The field with the ID, searched depth first through the sub-fields; null when absent. */
    public static DOField findField(DOPref pref, String id) {
        return pref == null ? null : findField(pref.Fields.getItems(), id);
    }

    private static DOField findField(List<DOField> fields, String id) {
        for (DOField f : fields) {
            if (f.ID.isSameString(id))
                return f;
            DOField sub = findField(f.Fields.getItems(), id);
            if (sub != null)
                return sub;
        }
        return null;
    }

    /** Like findField, but a missing field is an error. */
    public static DOField getField(DOPref pref, String id) {
        DOField f = findField(pref, id);
        if (f == null)
            throw new RuntimeException("Preference field not found: " + id);
        return f;
    }

    /** A new field (not added to any document). */
    public static DOField createField(String id, String title, int type, String iconName) {
        DOField f = new DOField();
        f.ID.setString(id);
        f.Title.setString(title);
        f.Type.setInt(type);
        f.IconName.setString(iconName);
        return f;
    }

    /** Adds a category title (type 1) to the document. */
    public static DOField addPrefCategory(DOPref pref, String title) {
        DOField f = pref.Fields.add();
        f.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
        f.Title.setString(title);
        return f;
    }

    /** Adds a read-only label row (type 5) with the value as DisplayValue. */
    public static DOField addPrefLabel(DOPref pref, String id, String title, String value) {
        DOField f = pref.Fields.add();
        f.ID.setString(id);
        f.Type.setInt(JvPrefEditorBase.TYPE_LABEL);
        f.Title.setString(title);
        f.DisplayValue.setString(value);
        return f;
    }
}
