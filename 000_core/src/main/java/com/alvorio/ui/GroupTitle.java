/*
 * Builds a left-aligned caption label from an optional text and an optional icon, in the title
 * colour and header font, with a one-pixel line along its bottom edge only.
 */
package com.alvorio.ui;

import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtITL;
import com.alvorio.vcl.JvImageCache;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;

/**
 * The caption of a group of fields: icon and text over a thin line.
 */
public class GroupTitle extends JLabel {
    public GroupTitle(FtITL title, String iconName) {
        // A null title gives empty text and a null icon name gives no icon, so either part may be
        // left out.
        super(title == null ? "" : title.getText(), iconName == null ? null : JvImageCache.getIcon(iconName, VgsDef.FlatListItem.IconSize), SwingConstants.LEFT);
        setForeground(VgsDef.Text.TitleColor);
        VgsDef.Text.HeaderFont.assignTo(this);
        setIconTextGap(VgsDef.BoardBtn.ButtonMargin);
        setBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor));
    }
}
