/*
 * Builds a 4 by 4 grid of flat buttons. Each button captures a key code and character that its
 * click passes to sendKey. Zero spans two columns, and Enter spans two rows in the right column.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * An on-screen number pad: digits, decimal point, backspace, clear and enter. Each key is sent as
 * a key event: to the key listener when one is set, and, while key simulation is on (the
 * default), also to the component that has the focus, as if typed.
 */
public class JvNumPad extends JvComponent {
    private static final long serialVersionUID = 1L;

    private KeyListener keyListener = null;
    private boolean simulateKeyEvent = true;

    public JvNumPad(IvHR owner) {
        super(owner);
        setLayout(new JvGridLayout(4, 4));
        addKey(0, 0, 1, 1, "7", KeyEvent.VK_7, '7');
        addKey(1, 0, 1, 1, "8", KeyEvent.VK_8, '8');
        addKey(2, 0, 1, 1, "9", KeyEvent.VK_9, '9');
        // A label starting with the font-awesome- prefix is shown as a glyph icon, not as text.
        addKey(3, 0, 1, 1, "font-awesome-\uf55a", KeyEvent.VK_BACK_SPACE, '\b');
        addKey(0, 1, 1, 1, "4", KeyEvent.VK_4, '4');
        addKey(1, 1, 1, 1, "5", KeyEvent.VK_5, '5');
        addKey(2, 1, 1, 1, "6", KeyEvent.VK_6, '6');
        // Clear sends VK_DELETE with character 127; sendKey sends no KEY_TYPED event for it.
        addKey(3, 1, 1, 1, "C", KeyEvent.VK_DELETE, (char) 127);
        addKey(0, 2, 1, 1, "1", KeyEvent.VK_1, '1');
        addKey(1, 2, 1, 1, "2", KeyEvent.VK_2, '2');
        addKey(2, 2, 1, 1, "3", KeyEvent.VK_3, '3');
        addKey(3, 2, 1, 2, "font-awesome-\uf3be", KeyEvent.VK_ENTER, '\n');
        addKey(0, 3, 2, 1, "0", KeyEvent.VK_0, '0');
        addKey(2, 3, 1, 1, ".", KeyEvent.VK_DECIMAL, '.');
    }

    private void addKey(int x, int y, int w, int h, String label, int keyCode, char keyChar) {
        JvAppleBtn btn = new JvAppleBtn(this) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doClick() {
                sendKey(keyCode, keyChar);
            }
        };
        if (label.startsWith("font-awesome-"))
            btn.setIconName(label);
        else
            btn.setCaption(label);
        // The button font is 1.6 times the pad font at construction time, so a later font change
        // on the pad does not reach the buttons.
        btn.setTextFont(getFont().deriveFont(java.awt.Font.BOLD, getFont().getSize2D() * 1.6f));
        btn.setIconSize(24);
        btn.setStyle(JvButtonStyle.Flat);
        btn.setBorder(new javax.swing.border.MatteBorder(0, 0, 1, 1, new java.awt.Color(0f, 0f, 0f, .6f)));
        // The grid position and span are encoded into the layout constraint.
        add(JvGridLayout.encode(x, y, w, h), btn);
    }

    /** Receives the keys of the pad. */
    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /** Whether the keys are also typed into the focused component. */
    public void setSimulateKeyEvent(boolean simulateKeyEvent) {
        this.simulateKeyEvent = simulateKeyEvent;
    }

    /**
     * Both deliveries share one timestamp.
     */
    private void sendKey(int keyCode, char keyChar) {
        long now = System.currentTimeMillis();
        if (keyListener != null) {
            // Events for the listener use the pad as their source, not the focused component.
            KeyEvent e = new KeyEvent(this, KeyEvent.KEY_PRESSED, now, 0, keyCode, keyChar);
            keyListener.keyPressed(e);
            keyListener.keyReleased(new KeyEvent(this, KeyEvent.KEY_RELEASED, now, 0, keyCode, keyChar));
        }
        if (simulateKeyEvent) {
            // The focus owner is looked up at click time; with no focus owner, nothing is typed.
            Component target = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (target != null) {
                target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0, keyCode, keyChar));
                // KEY_TYPED is added only for a real character and never for clear. Without it, a
                // text component would receive the key press but insert no character.
                if (keyChar != KeyEvent.CHAR_UNDEFINED && keyCode != KeyEvent.VK_DELETE)
                    target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, keyChar));
                target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, now, 0, keyCode, keyChar));
            }
        }
    }
}
