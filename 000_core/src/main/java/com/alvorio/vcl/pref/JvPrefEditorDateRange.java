/*
 * Edits a date range stored as two XML dates joined by a semicolon. The constructor builds a
 * calendar column for each side and a clear button. It wires each calendar's day click to update
 * the shared range bean and write at once, and finally calls readData to fill the bean and
 * calendars from StoredValue. writeData encodes only the bean, so every path that changes a
 * calendar also updates it. The static decode, encode and format helpers need no editor instance,
 * which is what lets displayOf work from a stored value alone.
 */
package com.alvorio.vcl.pref;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDate2;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.vcl.DOPref.DOField;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvButtonStyle;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Calendar;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The page of a date range field: a "from" and a "to" calendar and a button that clears the
 * range. The field's StoredValue is "from;to" with XML dates (either side may be empty), its
 * DisplayValue the two dates in short format. Every pick is stored at once.
 */
public class JvPrefEditorDateRange extends JvPrefEditorBase {
    private static final long serialVersionUID = 1L;

    private final JvCalendar calFrom = new JvCalendar(this);
    private final JvCalendar calTo = new JvCalendar(this);
    private final JvLabel lblFrom;
    private final JvLabel lblTo;
    /**
     * The current picks; writeData reads this bean, not the calendars, so the two must be kept in
     * step by whoever changes either.
     */
    private final RangeBean range = new RangeBean();

    /** A decoded range; a null side is open. */
    public static class RangeBean {
        public Calendar dateFrom = null;
        public Calendar dateTo = null;
    }

    public JvPrefEditorDateRange(IvHR owner, DOWsLang.DOLangItem lang, JvPrefEditorBase parentPref, DOField field) {
        super(owner, parentPref, field);
        lblFrom = new JvLabel(this, lang == null ? "From" : lang.Common.From.getText(), SwingConstants.CENTER);
        lblTo = new JvLabel(this, lang == null ? "To" : lang.Common.To.getText(), SwingConstants.CENTER);
        JvAppleBtn btnClear = new JvAppleBtn(this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doClick() {
                // Bean and calendars are both reset before writing, so encodeStoredValue and
                // formatRange see both sides open and set StoredValue and DisplayValue to null.
                range.dateFrom = null;
                range.dateTo = null;
                calFrom.setDate(null);
                calTo.setDate(null);
                writeData();
            }
        };
        btnClear.setCaption(lang == null ? "Clear" : lang.Common.Clear.getText());
        btnClear.setIconName("font-awesome-\uf12d");
        btnClear.setStyle(JvButtonStyle.Flat);
        // Width 0 is left to the BorderLayout SOUTH slot, which stretches the button across; only
        // the height of one and a half rows counts.
        btnClear.setPreferredSize(new Dimension(0, JvFormPanel.ROW_HEIGHT * 3 / 2));

        JvComponent pCals = new JvComponent(this);
        pCals.setLayout(new JvGridLayout(2, 1, JvFormPanel.MARGIN, 0));
        pCals.add(JvGridLayout.encode(0, 0, 1, 1), column(pCals, lblFrom, calFrom));
        pCals.add(JvGridLayout.encode(1, 0, 1, 1), column(pCals, lblTo, calTo));
        setLayout(new BorderLayout(0, JvFormPanel.MARGIN));
        setBorder(new EmptyBorder(JvFormPanel.MARGIN, JvFormPanel.MARGIN, JvFormPanel.MARGIN, JvFormPanel.MARGIN));
        add(pCals, BorderLayout.CENTER);
        add(btnClear, BorderLayout.SOUTH);

        calFrom.addDayClickListener(new JvChangeAdapter(calFrom) {
            @Override
            public void changed(Object source, Object item) {
                // The side is taken from the calendar's own date after the click, then the whole
                // range is written so DisplayValue follows at once.
                range.dateFrom = calFrom.getDate();
                writeData();
            }
        });
        calTo.addDayClickListener(new JvChangeAdapter(calTo) {
            @Override
            public void changed(Object source, Object item) {
                range.dateTo = calTo.getDate();
                writeData();
            }
        });
        // Runs last, after the calendars exist and the listeners are attached, so a stored range
        // is shown as soon as the page is built.
        readData();
    }

    private static JvComponent column(JvComponent owner, JvLabel lbl, JvCalendar cal) {
        JvComponent p = new JvComponent(owner);
        p.setLayout(new BorderLayout());
        p.add(lbl, BorderLayout.NORTH);
        p.add(cal, BorderLayout.CENTER);
        return p;
    }

    @Override
    public void readData() {
        // A null StoredValue decodes to two open sides, so both calendars are cleared.
        RangeBean r = decodeStoredValue(getField().StoredValue.getString());
        range.dateFrom = r.dateFrom;
        range.dateTo = r.dateTo;
        calFrom.setDate(r.dateFrom);
        calTo.setDate(r.dateTo);
    }

    @Override
    public void writeData() {
        // Both values come from the same bean, so the stored and shown range always agree after a
        // write.
        getField().StoredValue.setString(encodeStoredValue(range));
        getField().DisplayValue.setString(formatRange(range));
    }

    /** The display text of a stored range ("from - to" in short date format), null when open. */
    static String displayOf(String storedValue) {
        return formatRange(decodeStoredValue(storedValue));
    }

    public static RangeBean decodeStoredValue(String value) {
        RangeBean r = new RangeBean();
        if (value != null) {
            // The -1 limit keeps trailing empty parts: ";" gives ["", ""] rather than an empty
            // array, so p[0] always exists; a value with no semicolon sets only the from side.
            String[] p = value.split(";", -1);
            r.dateFrom = toCalendar(p[0]);
            if (p.length > 1)
                r.dateTo = toCalendar(p[1]);
        }
        return r;
    }

    /** "from;to" with XML dates; null when both sides are open. */
    public static String encodeStoredValue(RangeBean r) {
        // An empty range clears the field instead of storing ";".
        if (r.dateFrom == null && r.dateTo == null)
            return null;
        // An open side is written as empty text, so a from-only range ends in ";", which decodes
        // back to an open to side.
        return toXML(r.dateFrom) + ";" + toXML(r.dateTo);
    }

    private static String formatRange(RangeBean r) {
        if (r.dateFrom == null && r.dateTo == null)
            return null;
        // The date is turned into XML and formatted by JvPrefEditorComplex.formatXMLDate; an open
        // side shows as empty, so a to-only range reads " - " followed by the date.
        String from = r.dateFrom == null ? "" : JvPrefEditorComplex.formatXMLDate(toXML(r.dateFrom));
        String to = r.dateTo == null ? "" : JvPrefEditorComplex.formatXMLDate(toXML(r.dateTo));
        return from + " - " + to;
    }

    private static Calendar toCalendar(String xml) {
        // Blank or whitespace-only text means an open side; any other text is trimmed before
        // parsing.
        if (xml == null || xml.trim().isEmpty())
            return null;
        // The calendar uses the default time zone and locale.
        Calendar c = Calendar.getInstance();
        c.setTime(JvDate2.createByXML(xml.trim()).getDate());
        return c;
    }

    private static String toXML(Calendar c) {
        // Null becomes empty text, the form toCalendar reads back as an open side.
        return c == null ? "" : new JvDate2(c.getTime()).getXMLDate();
    }
}
