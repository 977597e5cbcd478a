package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRWrapper;

import javax.swing.JTextArea;

/**
 * A word-wrapping multi-line text edit in the owner tree.
 */
public class JvTextArea extends JTextArea implements IvHR {
    private static final long serialVersionUID = 1L;

    private final transient JvHRWrapper hrWrapper;

    public JvTextArea(IvHR owner) {
        hrWrapper = new JvHRWrapper(this, owner);
        setLineWrap(true);
        setWrapStyleWord(true);
    }

    /** The text, or null when it is empty. */
    public String getNullText() {
        String s = getText();
        return s == null || s.isEmpty() ? null : s;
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
