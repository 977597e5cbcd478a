/*
 * Builds one clickable grid row for a record. The constructor asks the grid's helper, when there
 * is one, for the record's status colour. Given a table definition, it then creates one child per
 * column: a helper-supplied component, a check label, an icon label or a formatted text label. It
 * installs CellLayout to place them side by side in proportion to the column widths. A click flips
 * the checked state of a row that has check cells, then reports to the helper.
 */
package com.alvorio.ui;

import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LkCommonStatus;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.cl.table.JvTableDef;
import com.alvorio.library.CFG;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.EmptyBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

/**
 * A row of a TouchGrid for one record. Built with a table definition it shows one cell per column
 * (the helper may replace a cell's text or component); without one, a subclass lays out its own
 * content. A "check" column (or a $check field) makes the row checkable by a click. The record's
 * common status marks the left edge.
 */
public class TouchGridRow<T> extends TaskPadListItem {
    private final TouchGrid<T> grid;
    private final T doc;
    /**
     * Labels of the check columns; a non-empty list makes the row checkable, and setChecked
     * refreshes all their icons together.
     */
    private final List<JvLabel> checkCells = new ArrayList<>();
    private boolean checked = false;

    public TouchGridRow(TouchGrid<T> grid, JvTableDef tableDef, T doc) {
        super(grid);
        this.grid = grid;
        this.doc = doc;
        int m = VgsDef.BoardBtn.ButtonMargin;
        setSelectOnMouseDown(true);
        // The left inset adds STATUS_WIDTH to the margin so cell content starts right of the
        // status strip; the matte border draws a one-pixel line under each row.
        setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor), new EmptyBorder(0, m + STATUS_WIDTH, 0, m)));
        LookupItem status = grid.getHelper() == null ? null : grid.getHelper().findCommonStatus(doc);
        if (status != null)
            setStatusColor(LkCommonStatus.getColor(status));
        // Without a table definition no cells or layout are set here, and the row is never
        // checkable, because only buildCells fills checkCells.
        if (tableDef != null)
            buildCells(tableDef);
    }

    public T getDoc() {
        return doc;
    }

    public boolean isCheckable() {
        return !checkCells.isEmpty();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        for (JvLabel lbl : checkCells)
            lbl.setIcon(checkIcon());
        repaint();
    }

    private javax.swing.ImageIcon checkIcon() {
        return JvImageCache.getIcon(checked ? "font-awesome-\uf14a" : "font-awesome-\uf0c8", VgsDef.FlatListItem.IconSize / 2);
    }

    @Override
    protected void doClick() {
        // A checkable row flips its state and calls checkedChanged before rowClicked, so the
        // helper already sees the new checked value when it handles the click.
        if (isCheckable()) {
            setChecked(!checked);
            if (grid.getHelper() != null)
                grid.getHelper().checkedChanged();
        }
        if (grid.getHelper() != null)
            grid.getHelper().rowClicked(this);
    }

    private void buildCells(final JvTableDef tableDef) {
        for (JvTableDef.Column col : tableDef.getColumns()) {
            // A helper component takes the whole cell: no font, check or value lookup applies to
            // it, yet it still fills its column's slot in CellLayout.
            Component custom = grid.getHelper() == null ? null : grid.getHelper().getCellCustomComponent(doc, col.fieldName);
            if (custom != null) {
                add(custom);
                continue;
            }
            JvLabel lbl = new JvLabel(this);
            lbl.setHorizontalAlignment(col.align);
            lbl.setBorder(new EmptyBorder(0, 0, 0, VgsDef.BoardBtn.ButtonMargin)); // a gap before the next column
            VgsDef.Text.SubTitleFont.assignTo(lbl);
            lbl.setForeground(VgsDef.Text.TitleColor);
            // A check column type or the field name $check makes a check cell, matched without
            // case; such cells never go through cellValue.
            if ("check".equalsIgnoreCase(col.type) || "$check".equalsIgnoreCase(col.fieldName)) {
                checkCells.add(lbl);
                lbl.setIcon(checkIcon());
            } else {
                String value = cellValue(col);
                // Icon columns treat the value as an image name, sized four pixels under the row
                // height but at least 8: a row height of 30 gives 26, and one of 10 gives 8.
                if ("icon".equalsIgnoreCase(col.type))
                    lbl.setIcon(value == null ? null : JvImageCache.getIcon(value, Math.max(8, tableDef.getRowHeight() - 4)));
                else
                    lbl.setText(value);
            }
            add(lbl);
        }
        // Set after all children are added; CellLayout pairs the i-th child with the i-th column,
        // and each column adds exactly one child.
        setLayout(new CellLayout(tableDef));
    }

    /** The text of a column for this record, formatted by the column type, as the helper wants it. */
    private String cellValue(JvTableDef.Column col) {
        String value = null;
        // A field is read only when the record is a JvNode and the name lacks the $ prefix;
        // otherwise, or when the field is missing or null, value stays null and only the helper
        // can supply text.
        JvFieldNode field = (!col.fieldName.startsWith("$") && doc instanceof JvNode) ? ((JvNode) doc).findChildField(col.fieldName) : null;
        if (field != null && !field.isNull()) {
            // A null type falls to the default branch and shows the field's display text;
            // lower-casing makes the type match case-insensitive.
            String type = col.type == null ? "text" : col.type.toLowerCase();
            switch (type) {
                case "date":
                    value = CFG.format(field.getDate2(), col.format != null ? col.format : VgsDef.ShortDateFormat);
                    break;
                case "datetime":
                    value = CFG.format(field.getDate2(), col.format != null ? col.format : VgsDef.ShortDateTimeFormat);
                    break;
                case "time":
                    value = CFG.format(field.getDate2(), col.format != null ? col.format : VgsDef.ShortTimeFormat);
                    break;
                case "money":
                    value = CFG.formatMainCurr(field.getMoney());
                    break;
                case "boolean":
                    value = field.getBoolean() ? CFG.getLang().Common.Yes.getText() : CFG.getLang().Common.No.getText();
                    break;
                default:
                    value = field.getDisplayText();
            }
        }
        // The helper has the last word and receives the formatted value, possibly null, as its
        // default.
        return grid.getHelper() == null ? value : grid.getHelper().getCellCustomValue(doc, col.fieldName, value);
    }

    /** Shares the row width among the cells by the column widths. */
    static class CellLayout implements LayoutManager {
        private final JvTableDef tableDef;

        CellLayout(JvTableDef tableDef) {
            this.tableDef = tableDef;
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            // The width is 0, so the enclosing layout decides it; the height is the larger of the
            // row height and half the item height, plus the vertical insets.
            return new Dimension(0, Math.max(tableDef.getRowHeight(), VgsDef.FlatListItem.ItemHeight / 2) + in.top + in.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            // Clamped to 1 so a definition whose widths add up to zero does not divide by zero.
            int total = Math.max(1, tableDef.getTotalWidth());
            int x = in.left;
            int acc = 0;
            List<JvTableDef.Column> cols = tableDef.getColumns();
            // Children beyond the column count, or columns beyond the child count, are left
            // unplaced.
            for (int i = 0; i < parent.getComponentCount() && i < cols.size(); i++) {
                acc += cols.get(i).width;
                // Each right edge comes from the running sum of widths, so rounding never
                // accumulates. With w 301 and widths 1 and 2, the edges fall at 100 and 301. When
                // the widths add up to the total, the last cell ends exactly at the inner right
                // edge.
                int right = in.left + w * acc / total;
                parent.getComponent(i).setBounds(x, in.top, right - x, h);
                x = right;
            }
        }
    }
}
