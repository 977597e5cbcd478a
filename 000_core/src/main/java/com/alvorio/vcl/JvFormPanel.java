package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * A white form of rows stacked in its content pane: title rows (FieldTitlePanel) and field rows
 * (FieldBasePanel, usually FieldEntryBasePanel with a label on the left and a value on the
 * right). Rows are separated by thin lines; a selectable row is highlighted while selected.
 */
public class JvFormPanel extends JvComponent {
    private static final long serialVersionUID = 1L;

    public static final Color clrBorder = JvColor.fromHex("c8ccd2");
    public static final Color clrReadOnlyBG = JvColor.fromHex("f2f3f5");
    public static final Color clrSelectedBG = JvColor.fromHex("d6e6fa");
    public static final Color clrTitleBG = JvColor.fromHex("e6e9ee");
    public static final Color clrLabel = JvColor.fromHex("505a66");
    public static final int ROW_HEIGHT = 44;
    public static final int MARGIN = 8;

    private final JvComponent pContent;

    public JvFormPanel(IvHR owner) {
        super(owner);
        setLayout(new BorderLayout());
        setFillColor(Color.WHITE);
        pContent = new JvComponent(this);
        pContent.setLayout(new JvBlockLayout());
        add(pContent, BorderLayout.CENTER);
    }

    public JvComponent getContentPane() {
        return pContent;
    }

    /** The field rows, in order (title rows are not fields). */
    public List<FieldBasePanel> getFields() {
        return pContent.getComponents(FieldBasePanel.class);
    }

    /** The base of the form rows: a separator line below, a highlight when selected. */
    public static class FieldBasePanel extends JvComponent {
        private static final long serialVersionUID = 1L;

        private boolean selectable = false;
        private boolean selected = false;

        public FieldBasePanel(IvHR owner) {
            super(owner);
            setBorder(new MatteBorder(0, 0, 1, 0, clrBorder));
            setFillColor(Color.WHITE);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (isEnabled() && contains(e.getPoint()) && !JvTouchScrollPane.wasDragged())
                        doClick();
                }
            });
        }

        /** Called when the row is clicked while enabled. */
        protected void doClick() {
        }

        public boolean isSelectable() {
            return selectable;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
            setCursor(selectable ? JvCursor.HandCursor : JvCursor.DefaultCursor);
        }

        public boolean isSelected() {
            return selected;
        }

        /** Highlights the row; ignored for a row that is not selectable. */
        public void setSelected(boolean selected) {
            boolean s = selected && selectable;
            if (this.selected != s) {
                this.selected = s;
                repaint();
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for (Component c : getComponents())
                c.setEnabled(enabled);
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            if (!isPreferredSizeSet())
                d.height = Math.max(d.height, ROW_HEIGHT);
            return d;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (selected) {
                g.setColor(clrSelectedBG);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * A row with a label (and optional icon) on the left two fifths and a value component on the
     * rest; without a label the value takes the whole row. A read-only value sits on a grey
     * background.
     */
    public static class FieldEntryBasePanel extends FieldBasePanel {
        private static final long serialVersionUID = 1L;

        private final JvLabel lblLabel;
        private final JvComponent pValue;
        private Component value = null;

        public FieldEntryBasePanel(IvHR owner, String label, String labelIconName) {
            super(owner);
            lblLabel = new JvLabel(this, label == null ? "" : label);
            lblLabel.setForeground(clrLabel);
            lblLabel.setFont(lblLabel.getFont().deriveFont(Font.BOLD));
            lblLabel.setIconTextGap(MARGIN);
            lblLabel.setBorder(new EmptyBorder(0, MARGIN, 0, MARGIN));
            pValue = new JvComponent(this);
            pValue.setLayout(new BorderLayout());
            pValue.setBorder(new CompoundBorder(new MatteBorder(0, 1, 0, 0, clrBorder), new EmptyBorder(0, MARGIN, 0, MARGIN)));
            pValue.setFillColor(Color.WHITE);
            boolean hasLabel = label != null && !label.isEmpty() || labelIconName != null;
            setLayout(new JvGridLayout(5, 1));
            if (hasLabel) {
                add(JvGridLayout.encode(0, 0, 2, 1), lblLabel);
                add(JvGridLayout.encode(2, 0, 3, 1), pValue);
            } else {
                add(JvGridLayout.encode(0, 0, 5, 1), pValue);
            }
            setLabelIconName(labelIconName);
        }

        public FieldEntryBasePanel(IvHR owner, String label, String labelIconName, Component value, boolean readOnlyValue) {
            this(owner, label, labelIconName);
            setValue(value);
            setReadOnlyValue(readOnlyValue);
        }

        public void setLabelIconName(String iconName) {
            lblLabel.setIcon(JvImageCache.getIcon(iconName, ROW_HEIGHT / 2));
        }

        public Component getValue() {
            return value;
        }

        /** Shows the component as the row's value (replacing the previous one). */
        public void setValue(Component value) {
            if (this.value != null)
                pValue.remove(this.value);
            this.value = value;
            if (value != null)
                pValue.add(value, BorderLayout.CENTER);
            forceRepaint();
        }

        public void setReadOnlyValue(boolean readOnly) {
            pValue.setFillColor(readOnly ? clrReadOnlyBG : Color.WHITE);
        }
    }

    /** A title row of a form: bold text with an optional icon on a grey band. */
    public static class FieldTitlePanel extends JvComponent {
        private static final long serialVersionUID = 1L;

        private final JvLabel lblTitle;

        public FieldTitlePanel(IvHR owner, String title) {
            this(owner, title, null);
        }

        public FieldTitlePanel(IvHR owner, String title, String iconName) {
            super(owner);
            setLayout(new BorderLayout());
            setFillColor(clrTitleBG);
            setBorder(new MatteBorder(0, 0, 1, 0, clrBorder));
            lblTitle = new JvLabel(this, title == null ? "" : title, SwingConstants.LEFT);
            lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, lblTitle.getFont().getSize2D() + 2f));
            lblTitle.setForeground(clrLabel);
            lblTitle.setIconTextGap(MARGIN);
            lblTitle.setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
            lblTitle.setIcon(JvImageCache.getIcon(iconName, ROW_HEIGHT / 2));
            add(lblTitle, BorderLayout.CENTER);
        }

        public void setTitle(String title) {
            lblTitle.setText(title);
        }

        public String getTitle() {
            return lblTitle.getText();
        }
    }
}
