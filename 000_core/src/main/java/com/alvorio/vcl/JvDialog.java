package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRWrapper;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * A dialog window in the owner tree, owned by the window that is active when it is created.
 * Freeing it disposes it.
 */
public class JvDialog extends JDialog implements IvHR {
    private static final long serialVersionUID = 1L;

    private final transient JvHRWrapper hrWrapper;

    public JvDialog(IvHR owner) {
        super(activeWindow());
        hrWrapper = new JvHRWrapper(this, owner);
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }

    private static Window activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /** Shows the dialog at its preferred size, centred over its owner, unless it was sized. */
    public void showDialog() {
        if (getWidth() == 0 || getHeight() == 0) {
            pack();
            setLocationRelativeTo(getOwner());
        }
        setVisible(true);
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
        if (hrWrapper.isDestroyed())
            return;
        hrWrapper.destroy();
        dispose();
    }
}
