/*
 * A Swing check box that draws no background of its own, with isChecked and setChecked passing
 * straight to the selected state.
 */
package com.alvorio.vcl;

import javax.swing.JCheckBox;

/**
 * A plain, transparent check box.
 */
public class JvCheckBox extends JCheckBox {
    private static final long serialVersionUID = 1L;

    public JvCheckBox(String text) {
        super(text);
        setOpaque(false);
    }

    public boolean isChecked() {
        return isSelected();
    }

    public void setChecked(boolean checked) {
        setSelected(checked);
    }
}
