package com.alvorio.ui;

import com.alvorio.Application;
import com.alvorio.cl.IvHR;
import com.alvorio.dataobject.DOToolbar;
import com.alvorio.vcl.JvSlidablePanel;

/**
 * The toolbar task pad of the board (Application.tpToolbar). Its home body is the tool grid
 * (TPB_Toolbar) built from a DOToolbar; fixed tools sit in the header. While the main task pad
 * shows a body with a child toolbar, that toolbar replaces the grid, and while the body is an app
 * the context tools are hidden (isHideContextTools; subclasses place them in refreshHeaderTools).
 */
public class TP_Toolbar extends TaskPad {
    private final TPB_Toolbar tpbToolbar;
    private TaskPadBody shownChild = null;
    private boolean hideContextTools = false;

    public TP_Toolbar(IvHR owner, DOToolbar toolbar) {
        super(owner);
        tpbToolbar = new TPB_Toolbar(this, toolbar);
        setHomeChild(tpbToolbar);
        setActiveBody(tpbToolbar, null);
        Application.tpToolbar = this;
    }

    /** The tool grid body. */
    public TPB_Toolbar getToolbar() {
        return tpbToolbar;
    }

    public boolean isHideContextTools() {
        return hideContextTools;
    }

    /** Places the context tools of the header; subclasses override it. */
    public void refreshHeaderTools() {
    }

    /** Follows the main task pad's active body: its child toolbar and whether it is an app. */
    void showChildToolBarOf(TaskPadBody mainBody) {
        TaskPadBody child = mainBody == null ? null : mainBody.getActiveChildToolBar();
        boolean hide = mainBody != null && mainBody.isApp();
        if (child != shownChild) {
            shownChild = child;
            if (child != null)
                setActiveBody(child, JvSlidablePanel.AnimationEffect.B2T);
            else
                goToDefault();
        }
        if (hide != hideContextTools) {
            hideContextTools = hide;
            refreshHeaderTools();
        }
    }
}
