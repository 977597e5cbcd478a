package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRWrapper;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A top-level window in the owner tree. The form owns its JFrame (getWindow); freeing the form
 * disposes the window. Closing the window or pressing Escape cancels the form, which frees it
 * unless exit on cancel was switched off.
 */
public class JvForm implements IvHR {

    /** The frame decoration: a normal resizable frame, a fixed-size frame or no decoration. */
    public enum BorderStyle {
        SIZEABLE,
        SINGLE,
        NONE
    }

    private final JvHRWrapper hrWrapper;
    private final JFrame window = new JFrame();
    private boolean exitOnCancel = true;

    public JvForm(IvHR owner) {
        hrWrapper = new JvHRWrapper(this, owner);
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "jvform-cancel");
        window.getRootPane().getActionMap().put("jvform-cancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
    }

    public JFrame getWindow() {
        return window;
    }

    public Container getContentPane() {
        return window.getContentPane();
    }

    /** Sets the decoration; a shown window is re-created for it. */
    public void setBorderStyle(BorderStyle style) {
        boolean visible = window.isVisible();
        if (window.isDisplayable())
            window.dispose();
        window.setUndecorated(style == BorderStyle.NONE);
        window.setResizable(style == BorderStyle.SIZEABLE);
        if (visible)
            window.setVisible(true);
    }

    /** Whether closing the window (or Escape) frees the form; when false it is ignored. */
    public void setExitOnCancel(boolean exitOnCancel) {
        this.exitOnCancel = exitOnCancel;
    }

    /** Shows the window; a window without a size gets its preferred size, centred on the screen. */
    public void showForm() {
        if (window.getWidth() == 0 || window.getHeight() == 0) {
            window.pack();
            window.setLocationRelativeTo(null);
        }
        window.setVisible(true);
        window.toFront();
    }

    /** Called when the user closes the window or presses Escape. */
    protected void cancel() {
        if (exitOnCancel)
            free();
    }

    /** Releases what the form holds and disposes the window; overrides call super.destroy(). */
    protected void destroy() {
        hrWrapper.destroy();
        window.dispose();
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
        if (!hrWrapper.isDestroyed())
            destroy();
    }
}
