/*
 * Builds the header row of a board dialog: a JvLabel centred in a BorderLayout, with a one-pixel
 * line underneath and a margin all round. The constructor styles the label once and then passes
 * the first icon and title through the same setters used later, so both can be changed after
 * construction.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * The title row of a board dialog: an optional icon and the title text over a thin line.
 */
public class BoardDialogTitle extends JvComponent {
    private final JvLabel lblTitle = new JvLabel(this);

    public BoardDialogTitle(IvHR owner, String iconName, String title) {
        super(owner);
        int m = VgsDef.BoardBtn.ButtonMargin;
        setLayout(new BorderLayout());
        setOpaque(false);
        // The MatteBorder draws only the bottom line; the EmptyBorder inside it pads by
        // ButtonMargin on every side.
        setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor), new EmptyBorder(m, m, m, m)));
        VgsDef.Text.TitleFont.assignTo(lblTitle);
        lblTitle.setForeground(VgsDef.Text.TitleColor);
        lblTitle.setIconTextGap(m);
        add(lblTitle, BorderLayout.CENTER);
        setIconName(iconName);
        setTitle(title);
    }

    public void setTitle(String title) {
        // A null title is shown as empty text, so getTitle then gives "" rather than null.
        lblTitle.setText(title == null ? "" : title);
    }

    public String getTitle() {
        return lblTitle.getText();
    }

    public void setIconName(String iconName) {
        // A null name clears the icon; any other name is looked up in JvImageCache at the
        // flat-list icon size.
        lblTitle.setIcon(iconName == null ? null : JvImageCache.getIcon(iconName, VgsDef.FlatListItem.IconSize));
    }
}
