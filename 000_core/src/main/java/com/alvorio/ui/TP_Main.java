package com.alvorio.ui;

import com.alvorio.Application;
import com.alvorio.cl.IvHR;

/**
 * The main task pad of the board (Application.tpMain): the bodies the user works in. Whenever its
 * active body changes, the toolbar task pad shows that body's child toolbar (or its own tool grid)
 * and hides its context tools while the body is an app; the summary task pad shows the body's
 * child (setTPBChild) the same way.
 */
public class TP_Main extends TaskPad {
    public TP_Main(IvHR owner) {
        super(owner);
        Application.tpMain = this;
    }

    @Override
    protected void activeBodyChanged() {
        super.activeBodyChanged();
        if (Application.tpToolbar != null)
            Application.tpToolbar.showChildToolBarOf(getActiveBody());
        if (TP_Summary.getCurrent() != null)
            TP_Summary.getCurrent().showChildOf(getActiveBody());
    }
}
