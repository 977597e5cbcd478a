package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRWrapper;

import javax.swing.JTextPane;

/**
 * A styled text pane in the owner tree (the log view writes into it through
 * JvTextPaneAppender).
 */
public class JvTextPane extends JTextPane implements IvHR {
    private static final long serialVersionUID = 1L;

    private final transient JvHRWrapper hrWrapper;

    public JvTextPane(IvHR owner) {
        hrWrapper = new JvHRWrapper(this, owner);
    }

    @Override
    public JvHRWrapper getHRWrapper() {
        return hrWrapper;
    }

    @Override
    public void freeNotification(IvHR obj) {
    }

    @Override
    public void free() {
        hrWrapper.destroy();
    }
}
