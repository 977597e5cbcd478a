/*
 * Builds a task pad list row that shows a square picture panel on the left, with the entity's name
 * in title style above its code in subtitle style.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A list row for an entity with a code: its picture (or icon), its name and its code below.
 */
public class TaskPadCodeItem extends TaskPadListItem {
    public TaskPadCodeItem(IvHR owner, String iconName, String profilePictureId, String code, String name) {
        super(owner);
        int m = VgsDef.BoardBtn.ButtonMargin;
        setLayout(new BorderLayout(m, 0));
        // Keeps the superclass's bottom line as the outer border and adds the margin inside it, so
        // the padding does not replace that line.
        setBorder(new javax.swing.border.CompoundBorder(getBorder(), new EmptyBorder(m, m, m, m)));
        ProfilePicturePanel pPicture = new ProfilePicturePanel(this, iconName, profilePictureId);
        // The picture fills the row's height less the top and bottom margins; for example, a
        // height of 48 with a margin of 4 gives a 40-pixel square.
        int s = VgsDef.FlatListItem.ItemHeight - 2 * m;
        pPicture.setPreferredSize(new Dimension(s, s));
        add(pPicture, BorderLayout.WEST);
        JvComponent pText = new JvComponent(this);
        // The two grid cells are of equal height, so the name is aligned to the bottom and the
        // code to the top, and the two meet at the middle.
        pText.setLayout(new GridLayout(2, 1));
        pText.add(createLBL(name, true, SwingConstants.LEFT, SwingConstants.BOTTOM));
        pText.add(createLBL(code, false, SwingConstants.LEFT, SwingConstants.TOP));
        add(pText, BorderLayout.CENTER);
    }
}
