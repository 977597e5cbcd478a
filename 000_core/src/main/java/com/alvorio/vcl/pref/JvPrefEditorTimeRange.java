/*
 * Edits a time range typed into two text boxes. One change adapter serves both boxes and calls
 * writeData, which re-validates both texts and stores them together. readData fills the boxes with
 * the reading flag set, so their change events do not write back. Decoding validates each side
 * too, so a stored side that is not a valid time reads as open.
 */
package com.alvorio.vcl.pref;

import com.alvorio.cl.IvHR;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.vcl.DOPref.DOField;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvTouchEdit;

import java.util.regex.Pattern;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The page of a time range field: a "from" and a "to" time typed as HH:mm. The field's
 * StoredValue is "from;to" (either side may be empty), its DisplayValue "from - to". Every valid
 * edit is stored at once; text that is not a valid time counts as empty.
 */
public class JvPrefEditorTimeRange extends JvPrefEditorBase {
    private static final long serialVersionUID = 1L;
    /**
     * The hour is 0 to 23 with one or two digits and the minutes are 00 to 59: "9:05" and "23:59"
     * match, while "24:00" and "9:5" do not.
     */
    private static final Pattern TIME = Pattern.compile("([01]?\\d|2[0-3]):[0-5]\\d");

    private final JvTouchEdit txtFrom = new JvTouchEdit(this);
    private final JvTouchEdit txtTo = new JvTouchEdit(this);
    /**
     * Set only while readData fills the boxes, so any change event fired by setText does not write
     * back a range that is only half filled.
     */
    private boolean reading = false;

    /** A decoded range; a null side is open. */
    public static class RangeBean {
        public String timeFrom = null;
        public String timeTo = null;
    }

    public JvPrefEditorTimeRange(IvHR owner, DOWsLang.DOLangItem lang, JvPrefEditorBase parentPref, DOField field) {
        super(owner, parentPref, field);
        JvFormPanel form = new JvFormPanel(this);
        form.getContentPane().add(entry(form, lang == null ? "From" : lang.Common.From.getText(), txtFrom));
        form.getContentPane().add(entry(form, lang == null ? "To" : lang.Common.To.getText(), txtTo));
        setLayout(new JvBlockLayout());
        setBorder(new EmptyBorder(JvFormPanel.MARGIN, JvFormPanel.MARGIN, JvFormPanel.MARGIN, JvFormPanel.MARGIN));
        add(form);
        JvChangeAdapter adapter = new JvChangeAdapter(this) {
            @Override
            public void changed(Object source, Object item) {
                if (!reading)
                    writeData();
            }
        };
        txtFrom.addChangeListener(adapter);
        txtTo.addChangeListener(adapter);
        readData();
    }

    private static JvPrefFieldEntry entry(JvFormPanel form, String title, JvTouchEdit txt) {
        JvPrefFieldEntry e = new JvPrefFieldEntry(form, title, null);
        txt.setTextHint("HH:mm");
        txt.setTransparent(true);
        // Five characters fit the HH:mm form.
        txt.setMaxLength(5);
        txt.setHorizontalAlignment(SwingConstants.RIGHT);
        e.setValue(txt);
        return e;
    }

    @Override
    public void readData() {
        RangeBean r = decodeStoredValue(getField().StoredValue.getString());
        // The flag is set after decoding and cleared in finally, so an exception while setting
        // texts cannot leave the editor ignoring later edits.
        reading = true;
        try {
            txtFrom.setText(r.timeFrom);
            txtTo.setText(r.timeTo);
        } finally {
            reading = false;
        }
    }

    @Override
    public void writeData() {
        RangeBean r = new RangeBean();
        // Incomplete text counts as open while typing: from "08:30" and to "17" store "08:30;".
        r.timeFrom = validTime(txtFrom.getText());
        r.timeTo = validTime(txtTo.getText());
        String value = encodeStoredValue(r);
        getField().StoredValue.setString(value);
        // The display is derived from the value just stored, so the two always agree.
        getField().DisplayValue.setString(displayOf(value));
    }

    /** The display text of a stored range ("from - to"), null when open. */
    static String displayOf(String storedValue) {
        RangeBean r = decodeStoredValue(storedValue);
        if (r.timeFrom == null && r.timeTo == null)
            return null;
        // "08:30;" shows as "08:30 - ".
        return (r.timeFrom == null ? "" : r.timeFrom) + " - " + (r.timeTo == null ? "" : r.timeTo);
    }

    @Override
    protected void doActivate() {
        txtFrom.requestFocusInWindow();
    }

    private static String validTime(String s) {
        // Text is trimmed but not padded, so " 8:00 " is kept as "8:00".
        String t = s == null ? "" : s.trim();
        return TIME.matcher(t).matches() ? t : null;
    }

    public static RangeBean decodeStoredValue(String value) {
        RangeBean r = new RangeBean();
        if (value != null) {
            // The -1 limit keeps trailing empty parts, so ";" still yields p[0].
            String[] p = value.split(";", -1);
            r.timeFrom = validTime(p[0]);
            if (p.length > 1)
                r.timeTo = validTime(p[1]);
        }
        return r;
    }

    /** "from;to"; null when both sides are open. */
    public static String encodeStoredValue(RangeBean r) {
        // An empty range clears the field instead of storing ";".
        if (r.timeFrom == null && r.timeTo == null)
            return null;
        return (r.timeFrom == null ? "" : r.timeFrom) + ";" + (r.timeTo == null ? "" : r.timeTo);
    }
}
