/*
 * Builds and drives the editor for a list of preference fields. setFields splits the list into
 * bordered form panels at each category field, makes one FieldBean per other field and lets
 * createRow pick a row builder by the field's Type, so the beans stay in field order. Rows that
 * mirror a field node register a refresher with onChange, which runs it on the event thread
 * whenever that node changes, and readData runs the same refreshers by hand. Rows that open a page
 * get their sub-editor (a list, date, range or nested complex editor) stored in the bean, and
 * clicks on them go out through fireFieldClicked. The constructor builds the rows only when it has
 * a field list, so an editor created without one stays empty until setFields is called.
 */
package com.alvorio.vcl.pref;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.vcl.DOPref.DOField;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvCalendar;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvDBLabel;
import com.alvorio.vcl.JvDBTouchEdit;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTextArea;
import com.alvorio.vcl.JvTouchCheckBox;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.fontawesome.JvFA;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The editor of a list of preference fields, one row per field (see JvPrefEditorBase for the
 * field types). Category fields start a new group of rows under a caption. Fields edited on a
 * page of their own (choices, dates, ranges, groups of sub-fields) get a sub-editor in their
 * FieldBean; clicking their row, or a custom row, is reported to the listeners, which show the
 * sub-editor or handle the click. Rows follow their field: value, Visible and ValueColor changes
 * show at once, and edits are written to the field as they are typed (so writeData has nothing
 * left to store).
 */
public class JvPrefEditorComplex extends JvPrefEditorBase {
    private static final long serialVersionUID = 1L;
    /**
     * Pixel size of the radio icons; the chevron uses two thirds of it, 22 * 2 / 3 = 14 in integer
     * arithmetic.
     */
    private static final int ICON_SIZE = 22;

    protected final DOWsLang.DOLangItem lang;
    /**
     * Every field, category fields included, as passed to setFields.
     */
    private final List<DOField> fields = new ArrayList<>();
    /**
     * One bean per non-category field, in field order; category fields have none.
     */
    private final List<FieldBean> beans = new ArrayList<>();

    public JvPrefEditorComplex(IvHR owner, DOWsLang.DOLangItem lang, JvPrefEditorBase parentPref, DOField field) {
        // A null field gives a null list, so the other constructor builds no rows.
        this(owner, lang, parentPref, field, field == null ? null : field.Fields.getItems());
    }

    public JvPrefEditorComplex(IvHR owner, DOWsLang.DOLangItem lang, JvPrefEditorBase parentPref, DOField field, List<DOField> fields) {
        super(owner, parentPref, field);
        this.lang = lang;
        setLayout(new JvBlockLayout(JvFormPanel.MARGIN));
        setBorder(new EmptyBorder(JvFormPanel.MARGIN, JvFormPanel.MARGIN, JvFormPanel.MARGIN, JvFormPanel.MARGIN));
        if (fields != null)
            setFields(fields);
    }

    public DOWsLang.DOLangItem getLang() {
        return lang;
    }

    /** The edited fields, in order. */
    public ArrayList<DOField> getFields() {
        // A copy, so callers cannot change the list the rows were built from.
        return new ArrayList<>(fields);
    }

    /** Rebuilds the rows for the fields; the previous rows and sub-editors are freed. */
    public void setFields(List<DOField> newFields) {
        removeAndFreeAll();
        // Sub-editors are held only in the beans and never added as child components here, so they
        // are freed one by one.
        for (FieldBean fb : beans)
            if (fb.editor != null)
                fb.editor.free();
        beans.clear();
        fields.clear();
        // A null list makes addAll throw NullPointerException after the old rows are already gone.
        fields.addAll(newFields);
        // A null form means the next non-category field opens a new panel. For fields [edit A,
        // category "X", switch B, label C] the result is panel 1 with A, caption X, then panel 2
        // with B and C. A category with an empty title shows no caption but still ends the panel.
        JvFormPanel form = null;
        for (DOField f : fields) {
            if (f.Type.getInt() == TYPE_CATEGORY) {
                form = null;
                String title = f.Title.getString();
                if (title != null && !title.isEmpty())
                    add(new JvPrefFieldCategory(this, title));
                continue;
            }
            if (form == null) {
                form = new JvFormPanel(this);
                form.setBorder(new javax.swing.border.LineBorder(JvFormPanel.clrBorder));
                add(form);
            }
            // The bean is kept even when no row comes back, so findFieldBean still finds the
            // field.
            FieldBean fb = new FieldBean(f);
            beans.add(fb);
            createRow(fb, form);
            // pField stays null only when an override of handleCustomField leaves it unset; such a
            // field gets no row and no Visible binding.
            if (fb.pField != null) {
                form.getContentPane().add(fb.pField);
                bindVisible(fb);
            }
        }
        forceRepaint();
    }

    /** The bean of the field with the ID, or null. */
    public FieldBean findFieldBean(String id) {
        // A linear search that returns the first match, so with duplicate IDs the later beans are
        // never found.
        for (FieldBean fb : beans)
            if (id == null ? fb.ID == null : id.equals(fb.ID))
                return fb;
        return null;
    }

    /** The bean of the field with the ID; an unknown ID is an error. */
    public FieldBean getFieldBean(String id) {
        FieldBean fb = findFieldBean(id);
        if (fb == null)
            throw new RuntimeException("Preference field not found: " + id);
        return fb;
    }

    /** Re-reads every row from its field. */
    @Override
    public void readData() {
        // Rows with no refresher, such as edit rows and detail rows, skip this step, and custom
        // components that are not a Row are skipped entirely.
        for (FieldBean fb : beans)
            if (fb.pField instanceof Row)
                ((Row) fb.pField).refresh();
    }

    /** Puts the focus into the first edit that asks for it, else into the first edit. */
    @Override
    protected void doActivate() {
        // Hidden rows are ignored, and an edit that asks for default focus wins even when it comes
        // after other edits.
        JvTouchEdit first = null;
        for (FieldBean fb : beans)
            if (fb.pField instanceof JvPrefFieldEntry && fb.pField.isVisible()
                    && ((JvPrefFieldEntry) fb.pField).getValue() instanceof JvTouchEdit) {
                JvTouchEdit te = (JvTouchEdit) ((JvPrefFieldEntry) fb.pField).getValue();
                if (te.isDefaultFocus()) {
                    first = te;
                    break;
                }
                if (first == null)
                    first = te;
            }
        if (first != null)
            first.requestFocusInWindow();
    }

    /**
     * Builds the row of a custom field (type 8): by default a clickable row that shows the display
     * value. Subclasses may put another component into fb.pField.
     */
    protected void handleCustomField(DOField field, FieldBean fb, JvFormPanel form, JvDBLabel lblDisplayValue) {
        // A selectable Row, so clicks reach the listeners through fireFieldClicked.
        Row row = new Row(form, fb, true);
        row.setValue(valuePanel(row, lblDisplayValue, true));
        fb.pField = row;
    }

    // --- rows -----------------------------------------------------------------------------------

    private void createRow(FieldBean fb, JvFormPanel form) {
        DOField f = fb.field;
        int type = f.Type.getInt();
        // Category fields never get here, because setFields skips them. Any type not listed below,
        // as well as the choice, date, range and group types, becomes a detail row.
        switch (type) {
            case TYPE_EDIT:
            case TYPE_TEXT:
            case TYPE_TIME:
                // Time rows edit StoredValue; the text types edit DisplayValue.
                fb.pField = createEditRow(fb, form, type == TYPE_TIME);
                break;
            case TYPE_MEMO:
                fb.pField = createMemoRow(fb, form);
                break;
            case TYPE_RADIO:
                fb.pField = createRadioRow(fb, form);
                break;
            case TYPE_SWITCH:
                fb.pField = createSwitchRow(fb, form);
                break;
            case TYPE_LABEL: {
                Row row = new Row(form, fb, false);
                JvDBLabel lbl = displayLabel(row, f);
                row.setValue(lbl);
                row.setReadOnlyValue(true);
                fb.pField = row;
                break;
            }
            case TYPE_CUSTOM: {
                // The label's owner is the form because the row does not exist yet. The event
                // fires afterwards so listeners see fb.pField already set.
                handleCustomField(f, fb, form, displayLabel(form, f));
                fireCustomFieldCreated(fb, this);
                break;
            }
            default:
                fb.pField = createDetailRow(fb, form, type);
                break;
        }
    }

    /** A row whose value is edited on a sub-editor page (or, for a group without fields, by the host). */
    private Row createDetailRow(FieldBean fb, JvFormPanel form, int type) {
        DOField f = fb.field;
        switch (type) {
            case TYPE_LIST:
            case TYPE_LIST_PICK:
            case TYPE_MULTI_LIST:
                // An existing caption is kept; only a null DisplayValue is rebuilt from
                // StoredValue.
                if (f.DisplayValue.isNull())
                    f.DisplayValue.setString(JvPrefEditorList.captionsOf(f, f.StoredValue.getString()));
                // The flag is true for the single-choice types 13 and 22 and false for the
                // multiple choice type 4.
                fb.editor = new JvPrefEditorList(this, lang, this, f, type != TYPE_MULTI_LIST, false);
                break;
            case TYPE_DATE:
            case TYPE_DATE_PICK:
                // A date with no stored value keeps a null display value.
                if (f.DisplayValue.isNull() && !f.StoredValue.isNull())
                    f.DisplayValue.setString(formatXMLDate(f.StoredValue.getString()));
                fb.editor = new DateEditor(this, this, f);
                break;
            case TYPE_DATE_RANGE:
                if (f.DisplayValue.isNull())
                    f.DisplayValue.setString(JvPrefEditorDateRange.displayOf(f.StoredValue.getString()));
                fb.editor = new JvPrefEditorDateRange(this, lang, this, f);
                break;
            case TYPE_TIME_RANGE:
                if (f.DisplayValue.isNull())
                    f.DisplayValue.setString(JvPrefEditorTimeRange.displayOf(f.StoredValue.getString()));
                fb.editor = new JvPrefEditorTimeRange(this, lang, this, f);
                break;
            case TYPE_GROUP:
                // A group with no sub-fields gets no editor; its click still reaches the
                // listeners, who handle it.
                if (!f.Fields.isEmpty())
                    fb.editor = new JvPrefEditorComplex(this, lang, this, f);
                break;
            default:
                break;
        }
        Row row = new Row(form, fb, true);
        row.setValue(valuePanel(row, displayLabel(row, f), true));
        // Group rows are announced like custom rows, so listeners can attach their own handling to
        // them.
        if (type == TYPE_GROUP)
            fireCustomFieldCreated(fb, this);
        return row;
    }

    private Row createEditRow(FieldBean fb, JvFormPanel form, boolean time) {
        DOField f = fb.field;
        Row row = new Row(form, fb, false);
        // A time field edits StoredValue directly, and the listener below copies it into
        // DisplayValue, so both end up holding the same "HH:mm" text.
        JvDBTouchEdit txt = new JvDBTouchEdit(row, time ? f.StoredValue : f.DisplayValue);
        txt.setTransparent(true);
        txt.setHorizontalAlignment(SwingConstants.RIGHT);
        // The length limit is applied only when the field sets one.
        if (!f.MaxLength.isNull())
            txt.setMaxLength(f.MaxLength.getInt());
        if (time)
            txt.setTextHint("HH:mm");
        txt.addChangeListener(new JvChangeAdapter(txt) {
            @Override
            public void changed(Object source, Object item) {
                if (time)
                    f.DisplayValue.setString(f.StoredValue.getString());
                fireDataChanged(fb);
            }
        });
        row.setValue(txt);
        return row;
    }

    private Row createMemoRow(FieldBean fb, JvFormPanel form) {
        DOField f = fb.field;
        // The null title gives the memo row no caption, as type 23 requires.
        Row row = new Row(form, null, fb, false);
        JvTextArea area = new JvTextArea(row);
        area.setOpaque(false);
        area.setText(f.DisplayValue.getEmptyString());
        area.setPreferredSize(new Dimension(0, JvFormPanel.ROW_HEIGHT * 3));
        area.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                // The comparison skips document events whose text already matches the field, such
                // as those caused by the refresher copying the field into the area, so no feedback
                // write or extra dataChanged follows.
                if (!area.getText().equals(f.DisplayValue.getEmptyString())) {
                    f.DisplayValue.setString(area.getText());
                    fireDataChanged(fb);
                }
            }
        });
        // Text is replaced only when it differs, so the caret is not reset by its own edits coming
        // back through the field.
        row.refresher = () -> {
            if (!area.getText().equals(f.DisplayValue.getEmptyString()))
                area.setText(f.DisplayValue.getEmptyString());
        };
        onChange(row, f.DisplayValue, row.refresher);
        row.setValue(area);
        return row;
    }

    private Row createRadioRow(FieldBean fb, JvFormPanel form) {
        DOField f = fb.field;
        // The radio is chosen before the click is reported, so listeners already see the new
        // StoredValue values.
        Row row = new Row(form, fb, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void clicked() {
                selectRadio(fb);
                super.clicked();
            }
        };
        JvLabel lbl = new JvLabel(row, "", SwingConstants.RIGHT);
        // One glyph in the accent colour when StoredValue is true, another in the border colour
        // otherwise.
        row.refresher = () -> lbl.setIcon(JvFA.getIcon(isTrue(f) ? "font-awesome-\uf192" : "font-awesome-\uf111",
                ICON_SIZE, isTrue(f) ? JvColor.fromHex("2e86de") : JvFormPanel.clrBorder));
        // Run once for the initial state, then again whenever StoredValue changes.
        row.refresher.run();
        onChange(row, f.StoredValue, row.refresher);
        row.setValue(lbl);
        return row;
    }

    private Row createSwitchRow(FieldBean fb, JvFormPanel form) {
        DOField f = fb.field;
        Row row = new Row(form, fb, false);
        JvTouchCheckBox cb = new JvTouchCheckBox(row);
        cb.setChecked(isTrue(f));
        cb.addChangeListener(new JvChangeAdapter(cb) {
            @Override
            public void changed(Object source, Object item) {
                // This skips changes that only mirror the field, such as the refresher setting the
                // box, so dataChanged fires only for a real toggle.
                if (cb.isChecked() != isTrue(f)) {
                    f.StoredValue.setString(String.valueOf(cb.isChecked()));
                    fireDataChanged(fb);
                }
            }
        });
        row.refresher = () -> cb.setChecked(isTrue(f));
        onChange(row, f.StoredValue, row.refresher);
        JvComponent p = new JvComponent(row);
        p.setLayout(new BorderLayout());
        // The check box sits at the right edge of the value area.
        p.add(cb, BorderLayout.EAST);
        row.setValue(p);
        return row;
    }

    /** Marks the radio field as chosen and every other radio field of its group as not chosen. */
    private void selectRadio(FieldBean chosen) {
        // A null group matches only radios whose GroupID is also null. With A and B in group "g"
        // and C in "h", choosing A stores true in A and false in B and leaves C alone. Only fields
        // whose value actually changes fire dataChanged.
        String group = chosen.field.GroupID.getString();
        for (FieldBean fb : beans) {
            if (fb.field.Type.getInt() != TYPE_RADIO)
                continue;
            String g = fb.field.GroupID.getString();
            if (group == null ? g != null : !group.equals(g))
                continue;
            boolean value = fb == chosen;
            if (isTrue(fb.field) != value) {
                fb.field.StoredValue.setString(String.valueOf(value));
                fireDataChanged(fb);
            }
        }
    }

    static boolean isTrue(DOField f) {
        // The check ignores case, so "TRUE" counts as true, while null or any other text counts as
        // false.
        return "true".equalsIgnoreCase(f.StoredValue.getString());
    }

    /** The display value of the field, in its ValueColor when one is set. */
    private JvDBLabel displayLabel(JvComponent owner, DOField f) {
        JvDBLabel lbl = new JvDBLabel(owner, f.DisplayValue);
        lbl.setHorizontalAlignment(SwingConstants.RIGHT);
        // The label's own colour is captured before any ValueColor is applied, so it serves as the
        // fallback when ValueColor is unset or cleared.
        Color def = lbl.getForeground();
        Runnable color = () -> lbl.setForeground(JvColor.fromHexDef(f.ValueColor.getString(), def));
        color.run();
        onChange(lbl, f.ValueColor, color);
        return lbl;
    }

    /** The value label, followed by a chevron when the row opens something. */
    private JvComponent valuePanel(JvComponent owner, JvLabel lbl, boolean chevron) {
        JvComponent p = new JvComponent(owner);
        p.setLayout(new BorderLayout(JvFormPanel.MARGIN, 0));
        p.add(lbl, BorderLayout.CENTER);
        if (chevron)
            p.add(new JvLabel(p, JvFA.getIcon("font-awesome-\uf054", ICON_SIZE * 2 / 3, new Color(0, 0, 0, 96))), BorderLayout.EAST);
        return p;
    }

    private void bindVisible(FieldBean fb) {
        // A null Visible counts as visible.
        Runnable r = () -> fb.pField.setVisible(fb.field.Visible.isNull() || fb.field.Visible.getBoolean());
        r.run();
        // A repaint follows so the panel lays out again around the shown or hidden row.
        onChange(fb.pField, fb.field.Visible, () -> {
            r.run();
            forceRepaint();
        });
    }

    /** Runs the action on the event thread whenever the node changes, until owner is freed. */
    private static void onChange(IvHR owner, JvNode node, Runnable action) {
        // Nodes may change on other threads, so the action is handed to the event thread unless it
        // is already running there.
        node.addDataChangeListener(new JvDataChangeAdapter(owner) {
            @Override
            public void dataChanged(Object source, JvNode field) {
                if (SwingUtilities.isEventDispatchThread())
                    action.run();
                else
                    SwingUtilities.invokeLater(action);
            }
        });
    }

    /**
     * Null or empty XML gives a null display value; otherwise the date is shown in the default
     * locale's short date format.
     */
    static String formatXMLDate(String xml) {
        if (xml == null || xml.isEmpty())
            return null;
        return DateFormat.getDateInstance(DateFormat.SHORT).format(JvDate2.createByXML(xml).getDate());
    }

    /** A preference row; clickable rows report the click to the listeners. */
    private class Row extends JvPrefFieldEntry {
        private static final long serialVersionUID = 1L;
        private final FieldBean fb;
        Runnable refresher = null;

        /**
         * The row's caption is the field's Title.
         */
        Row(JvFormPanel form, FieldBean fb, boolean clickable) {
            this(form, fb.field.Title.getString(), fb, clickable);
        }

        Row(JvFormPanel form, String title, FieldBean fb, boolean clickable) {
            super(form, title, fb.field.IconName.getString());
            this.fb = fb;
            // The selectable flag decides whether doClick does anything.
            setSelectable(clickable);
        }

        void refresh() {
            if (refresher != null)
                refresher.run();
        }

        @Override
        protected void doClick() {
            // Rows that are not selectable, such as edit, switch and label rows, ignore clicks.
            if (isSelectable())
                clicked();
        }

        protected void clicked() {
            fireFieldClicked(fb);
        }
    }

    /** The sub-editor of a date field: a calendar; the picked day is stored at once. */
    private static class DateEditor extends JvPrefEditorBase {
        private static final long serialVersionUID = 1L;
        private final JvCalendar cal = new JvCalendar(this);

        DateEditor(IvHR owner, JvPrefEditorBase parentPref, DOField field) {
            super(owner, parentPref, field);
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(JvFormPanel.MARGIN, JvFormPanel.MARGIN, JvFormPanel.MARGIN, JvFormPanel.MARGIN));
            add(cal, BorderLayout.CENTER);
            cal.addDayClickListener(new JvChangeAdapter(cal) {
                @Override
                public void changed(Object source, Object item) {
                    // Each day click is stored at once, so the host's own writeData call before
                    // leaving only repeats it.
                    writeData();
                }
            });
        }

        @Override
        public void readData() {
            // An empty or missing stored date opens the calendar on the current date.
            String xml = getField().StoredValue.getString();
            Calendar c = Calendar.getInstance();
            if (xml != null && !xml.isEmpty())
                c.setTime(JvDate2.createByXML(xml).getDate());
            cal.setDate(c);
        }

        @Override
        public void writeData() {
            // Both nodes are written, so every label bound to DisplayValue shows the new formatted
            // date.
            String xml = cal.getDate2().getXMLDate();
            getField().StoredValue.setString(xml);
            getField().DisplayValue.setString(formatXMLDate(xml));
        }
    }
}
