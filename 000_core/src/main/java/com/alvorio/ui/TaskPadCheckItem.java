package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A list row with a check mark, a title and an optional subtitle. A click checks it and unchecks
 * the other check rows of the same list, like a radio button; setChecked is the hook subclasses
 * extend.
 */
public class TaskPadCheckItem extends TaskPadListItem {
    private final JvLabel lblCheck = new JvLabel(this);
    private boolean checked = false;

    public TaskPadCheckItem(IvHR owner, String title, String subTitle) {
        super(owner);
        int m = VgsDef.BoardBtn.ButtonMargin * 2;
        setLayout(new BorderLayout());
        lblCheck.setBorder(new EmptyBorder(m, m, m, m));
        add(lblCheck, BorderLayout.WEST);
        JvComponent pText = new JvComponent(this);
        pText.setLayout(new GridLayout(subTitle == null ? 1 : 2, 1));
        pText.add(createLBL(title, true, SwingConstants.LEFT, subTitle == null ? SwingConstants.CENTER : SwingConstants.BOTTOM));
        if (subTitle != null)
            pText.add(createLBL(subTitle, false, SwingConstants.LEFT, SwingConstants.TOP));
        add(pText, BorderLayout.CENTER);
        refreshCheck();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshCheck();
    }

    private void refreshCheck() {
        lblCheck.setIcon(JvImageCache.getIcon(checked ? "font-awesome-\uf058" : "font-awesome-\uf111", VgsDef.FlatListItem.IconSize));
    }

    /** Checks this row (public: a list may check a row for the user). */
    @Override
    public void doClick() {
        if (getParent() != null)
            for (Component c : getParent().getComponents())
                if (c != this && c instanceof TaskPadCheckItem && ((TaskPadCheckItem) c).isChecked())
                    ((TaskPadCheckItem) c).setChecked(false);
        if (!checked)
            setChecked(true);
    }
}
