package com.alvorio.vcl.pref;

import com.alvorio.cl.IvHR;
import com.alvorio.vcl.JvFormPanel;

/**
 * A preference row: the field title (with its icon) on the left and the value control on the
 * right.
 */
public class JvPrefFieldEntry extends JvFormPanel.FieldEntryBasePanel {
    private static final long serialVersionUID = 1L;

    public JvPrefFieldEntry(IvHR owner, String title, String iconName) {
        super(owner, title, iconName);
    }
}
