/*
 * Puts a JvTouchCheckBox to the west and a JvLabel caption in the centre of a BorderLayout. The
 * box holds the checked state; the caption's mouse handler and isChecked and setChecked all go to
 * it. Change listeners are attached to the inner box through a wrapper.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.border.EmptyBorder;

/**
 * A touch check box with a caption on its right; a click on the caption toggles it too.
 */
public class JvTouchCheckBoxLabel extends JvComponent {
    private static final long serialVersionUID = 1L;

    private final JvTouchCheckBox checkBox;
    private final JvLabel label;

    public JvTouchCheckBoxLabel(IvHR owner, String text) {
        super(owner);
        checkBox = new JvTouchCheckBox(this);
        label = new JvLabel(this, text);
        label.setBorder(new EmptyBorder(0, 8, 0, 0));
        label.setCursor(JvCursor.HandCursor);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // The same guards as the box itself: enabled, released over the caption, and not a
                // scroll drag.
                if (isEnabled() && label.contains(e.getPoint()) && !JvTouchScrollPane.wasDragged())
                    setChecked(!isChecked());
            }
        });
        setLayout(new BorderLayout());
        add(checkBox, BorderLayout.WEST);
        add(label, BorderLayout.CENTER);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /** The listeners hear this component as the source. */
    public void addChangeListener(IvChangeListener listener) {
        checkBox.addChangeListener(new JvChangeAdapter(listener) {
            @Override
            public void changed(Object source, Object item) {
                // The item is whatever the inner box reports, which is its new checked state.
                listener.changed(JvTouchCheckBoxLabel.this, item);
            }
        });
    }

    public void setText(String text) {
        label.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passed on to both children, because the box's own click handler and painting check the
        // box's enabled state, not this panel's.
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        label.setEnabled(enabled);
    }
}
