/*
 * Builds a fixed heading row for a list: a label with the title and, when an icon name is given,
 * an icon fills the centre, and an optional subtitle label sits at the east edge, right-aligned
 * and vertically centred.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The heading row of a list section: icon, title and an optional subtitle on the header colour.
 */
public class TaskPadTitleItem extends TaskPadListItem {
    public TaskPadTitleItem(IvHR owner, String title, String iconName, String subTitle) {
        super(owner);
        // Twice the button margin is both the icon-to-title gap and the left and right padding of
        // each label; a margin of 3 gives 6 pixels.
        int m = VgsDef.BoardBtn.ButtonMargin * 2;
        setSelectOnMouseDown(false);
        setBackground(VgsDef.FlatListItem.HeaderColor);
        setLayout(new BorderLayout());
        JvLabel lblTitle = createLBL(title, true);
        if (iconName != null)
            lblTitle.setIcon(JvImageCache.getIcon(iconName, VgsDef.FlatListItem.IconSize));
        lblTitle.setIconTextGap(m);
        lblTitle.setBorder(new EmptyBorder(0, m, 0, m));
        add(lblTitle, BorderLayout.CENTER);
        if (subTitle != null) {
            JvLabel lblSub = createLBL(subTitle, false, SwingConstants.RIGHT, SwingConstants.CENTER);
            lblSub.setBorder(new EmptyBorder(0, m, 0, m));
            add(lblSub, BorderLayout.EAST);
        }
    }
}
