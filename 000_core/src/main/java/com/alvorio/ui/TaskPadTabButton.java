package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvAppleBtn;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The button of a tab in the task pad footer. A click activates its tab; with auto select (the
 * default) it shows selected while its tab is the active one.
 */
public class TaskPadTabButton extends JvAppleBtn {
    private final TaskPadTabContent tab;
    private boolean selected = false;
    private boolean autoSelect = true;
    private String pictureId = null;

    public TaskPadTabButton(IvHR owner, TaskPadTabContent tab) {
        super(owner);
        this.tab = tab;
        setBackground(VgsDef.Board.BackgroundColor);
        refresh();
    }

    /** Shows the tab's title, icon or picture again. */
    public void refresh() {
        if (tab == null)
            return;
        setText(tab.isIconOnly() ? null : tab.getTitle());
        setToolTipText(tab.getTitle());
        final String id = tab.getProfilePictureId();
        if (id == null) {
            pictureId = null;
            setIconName(tab.getIconName());
        } else if (!id.equals(pictureId)) {
            pictureId = id;
            setIconName(tab.getIconName());
            new Thread() {
                @Override
                public void run() {
                    BufferedImage img = ProfilePicturePanel.loadPicture(id);
                    if (img != null && id.equals(pictureId)) {
                        int s = VgsDef.FlatListItem.IconSize;
                        setIcon(new ImageIcon(img.getScaledInstance(s, s, Image.SCALE_SMOOTH)));
                    }
                }
            }.start();
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            invalidateImgCache();
        }
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    /** Without auto select the owner sets the selection itself. */
    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    @Override
    protected void doClick() {
        if (tab != null)
            tab.getTabContainer().setActiveTab(tab);
    }
}
