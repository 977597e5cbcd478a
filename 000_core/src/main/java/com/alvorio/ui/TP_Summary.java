package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvSlidablePanel;

import javax.swing.border.MatteBorder;

/**
 * The summary task pad at the side of the board (the shop cart). Its home body (setHomeChild) is
 * the summary; while the main task pad shows a body with a child (setTPBChild), that child is
 * shown here instead, and the home body comes back when the body goes.
 */
public class TP_Summary extends TaskPad {
    private static TP_Summary current = null;
    private TaskPadBody shownChild = null;

    public TP_Summary(IvHR owner) {
        super(owner);
        setBorder(new MatteBorder(0, 0, 0, 1, VgsDef.Board.BorderColor));
        current = this;
    }

    /** The summary task pad of the board, or null when there is none. */
    public static TP_Summary getCurrent() {
        return current;
    }

    @Override
    protected void destroy() {
        if (current == this)
            current = null;
        super.destroy();
    }

    /** Follows the main task pad's active body: shows its child, or the home body. */
    void showChildOf(TaskPadBody mainBody) {
        TaskPadBody child = mainBody == null ? null : mainBody.getTPBChild();
        if (child == shownChild)
            return;
        shownChild = child;
        if (child != null)
            setActiveBody(child, JvSlidablePanel.AnimationEffect.R2L);
        else
            goToDefault();
    }
}
