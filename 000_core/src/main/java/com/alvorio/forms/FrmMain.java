/*
 * Owns the one JFrame, whose content pane holds the main panel in the centre and the status bar at
 * the south. The glass pane is a DarkLayer that stacks forms in the overlays list (the last entry
 * is the top) and places a wait message above them. Every change to the window goes through
 * runOnEdt, so callers on other threads return before the change is made. refreshDarkLayer shows
 * the layer only while it has children. Each form's saved focus owner is given back when that form
 * closes from the top. The Keyboard inner class adds a key pad to the layered pane that sends
 * synthetic key events to the focus owner.
 */
package com.alvorio.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The single main window of the program: the main panel (board, login screen or kiosk) with the
 * status bar below it, and over them a dark layer that carries dialogs, popups, the wait message
 * and the on-screen keyboard.
 */
public class FrmMain extends JvComponent {
    /**
     * Created lazily by the synchronized getInstance and kept for the life of the program.
     */
    private static FrmMain instance = null;

    private final JFrame window = new JFrame();
    private final DarkLayer darkLayer = new DarkLayer();
    private final JLabel lblMessage = new JLabel("", SwingConstants.CENTER);
    private final JPanel pMessage = new JPanel(new BorderLayout());
    private final Keyboard keyboard = new Keyboard();
    /**
     * The forms in stacking order; the last entry is the top form, which Escape and outside clicks
     * act on.
     */
    private final List<Overlay> overlays = new ArrayList<>();
    private Component mainPanel = null;
    private Component statusBar = null;

    /** One form shown on the dark layer; near is the component a popup opens beside, focus what had the keyboard before. */
    private static class Overlay {
        final JComponent form;
        final Component near;
        final boolean freeOnClose;
        final boolean escapeClose;
        Component focus = null;

        Overlay(JComponent form, Component near, boolean freeOnClose, boolean escapeClose) {
            this.form = form;
            this.near = near;
            this.freeOnClose = freeOnClose;
            this.escapeClose = escapeClose;
        }
    }

    protected FrmMain(IvHR owner) {
        super(owner);
        setLayout(new BorderLayout());
        setBackground(Color.DARK_GRAY);

        window.setTitle("Alvorio");
        window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        window.setContentPane(this);
        // The dark layer starts empty, so it stays hidden until refreshDarkLayer finds a child.
        window.setGlassPane(darkLayer);
        window.setSize(1280, 800);
        window.setLocationRelativeTo(null);

        lblMessage.setForeground(Color.WHITE);
        lblMessage.setFont(lblMessage.getFont().deriveFont(Font.BOLD, 22f));
        pMessage.setOpaque(true);
        pMessage.setBackground(new Color(40, 40, 40));
        pMessage.setBorder(new LineBorder(Color.WHITE, 2));
        pMessage.add(lblMessage);

        // Escape closes the top dialog when it allows it.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeClose");
        // Acts only on the top form and only when it allows Escape; with no forms open the key
        // does nothing.
        getActionMap().put("escapeClose", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                Overlay top = overlays.isEmpty() ? null : overlays.get(overlays.size() - 1);
                if (top != null && top.escapeClose)
                    closeForm(top.form);
            }
        });
    }

    /** The main window, created on first use; Application shows its window. */
    public static synchronized FrmMain getInstance() {
        // synchronized keeps two threads from building two windows; the window itself is created
        // with a null owner.
        if (instance == null)
            instance = new FrmMain(null);
        return instance;
    }

    public JFrame getWindow() {
        return window;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    /**
     * Replaces any earlier panel; a null panel leaves the centre empty.
     */
    public void setMainPanel(final Component panel) {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                if (mainPanel != null)
                    remove(mainPanel);
                mainPanel = panel;
                if (panel != null)
                    add(panel, BorderLayout.CENTER);
                revalidate();
                repaint();
            }
        });
    }

    public Component getMainPanel() {
        return mainPanel;
    }

    public void setStatusBar(final Component bar) {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                if (statusBar != null)
                    remove(statusBar);
                statusBar = bar;
                if (bar != null)
                    add(bar, BorderLayout.SOUTH);
                revalidate();
                repaint();
            }
        });
    }

    // ---- wait message ----

    public void showMessagePanel() {
        showMessagePanel(null);
    }

    /** Shows a wait message over everything; hideMessagePanel or hideDarkLayer removes it. */
    public void showMessagePanel(final String text) {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                lblMessage.setText(text == null ? "" : text);
                // Added only once; index 0 is the top of Swing's z-order, so the message covers
                // every form.
                if (pMessage.getParent() != darkLayer)
                    darkLayer.add(pMessage, 0);
                refreshDarkLayer();
            }
        });
    }

    public void setMessageText(final String text) {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                lblMessage.setText(text == null ? "" : text);
                // The message box width depends on the label, so a longer text needs a new layout.
                darkLayer.doLayout();
                darkLayer.repaint();
            }
        });
    }

    public void hideMessagePanel() {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                darkLayer.remove(pMessage);
                refreshDarkLayer();
            }
        });
    }

    // ---- forms on the dark layer ----

    /**
     * Shows a form on the dark layer, centred (or beside near when given). A form shown with
     * freeOnClose is freed when it closes; escapeClose lets the Escape key close it.
     */
    public void showForm(JComponent form, boolean freeOnClose, boolean centered, boolean escapeClose) {
        // A centred form gets no near component; otherwise the current focus owner becomes near,
        // so the form opens beside it.
        showForm(form, centered ? null : window.getFocusOwner(), freeOnClose, escapeClose);
    }

    public void showForm(final JComponent form, final Component near, final boolean freeOnClose, final boolean escapeClose) {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                Overlay o = new Overlay(form, near, freeOnClose, escapeClose);
                // Taken before the new form asks for focus, so it records what the user was
                // working in.
                o.focus = window.getFocusOwner();
                overlays.add(o);
                // While the wait message sits at index 0, the new form goes in at 1, beneath the
                // message but above earlier forms.
                darkLayer.add(form, pMessage.getParent() == darkLayer ? 1 : 0);
                refreshDarkLayer();
                form.requestFocusInWindow();
            }
        });
    }

    /** Removes a form from the dark layer (the keyboard goes back where it was) and frees it when it was shown so. */
    public void closeForm(final JComponent form) {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                // A form that is not in the list leaves everything unchanged; if it appears twice,
                // the loop keeps the last entry.
                Overlay found = null;
                for (Overlay o : overlays)
                    if (o.form == form)
                        found = o;
                if (found == null)
                    return;
                // Checked before removal, because only the top form gives focus back; a lower
                // form's saved focus would take focus away from the form still above it.
                boolean top = overlays.get(overlays.size() - 1) == found;
                overlays.remove(found);
                darkLayer.remove(form);
                refreshDarkLayer();
                if (top)
                    (found.focus != null && found.focus.isShowing() ? found.focus : FrmMain.this).requestFocusInWindow();
                // The form is freed only when it was shown with freeOnClose and it is an IvHR.
                if (found.freeOnClose && form instanceof IvHR)
                    ((IvHR) form).free();
            }
        });
    }

    /**
     * Reads the list directly, so it reports whether the form is registered, not whether it is
     * painted yet.
     */
    public boolean isFormShowing(JComponent form) {
        for (Overlay o : overlays)
            if (o.form == form)
                return true;
        return false;
    }

    /** True while a form or the wait message covers the main panel. */
    public boolean isDarkLayerVisible() {
        // Mirrors refreshDarkLayer, which shows the layer only while it has children.
        return darkLayer.isVisible();
    }

    /** Closes every form on the dark layer and the wait message. */
    public void hideDarkLayer() {
        runOnEdt(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, because closeForm runs at once on this thread and removes
                // from overlays.
                for (Overlay o : new ArrayList<>(overlays))
                    closeForm(o.form);
                darkLayer.remove(pMessage);
                refreshDarkLayer();
            }
        });
    }

    private void refreshDarkLayer() {
        // For example, once the last form and the message are removed the layer hides, and clicks
        // reach the main panel again.
        darkLayer.setVisible(darkLayer.getComponentCount() > 0);
        darkLayer.doLayout();
        darkLayer.revalidate();
        darkLayer.repaint();
    }

    /**
     * Runs at once on the Swing thread; from any other thread the work is queued, and the call
     * returns before it is done.
     */
    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    /**
     * The glass pane: darkens the window, swallows the clicks meant for what is under it and lays
     * out the forms; a click on the bare layer closes the top form when Escape may close it.
     */
    private class DarkLayer extends JComponent {
        DarkLayer() {
            // With no layout manager, the children's bounds come only from doLayout below.
            setLayout(null);
            // The same adapter is added as both a mouse listener and a motion listener, so the
            // layer takes presses and moves meant for the window under it. A press closes only a
            // popup (near set) that allows Escape, and only when the press is outside the popup's
            // bounds.
            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    Overlay top = overlays.isEmpty() ? null : overlays.get(overlays.size() - 1);
                    if (top != null && top.near != null && top.escapeClose
                            && !top.form.getBounds().contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), DarkLayer.this)))
                        closeForm(top.form);
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Black at alpha 110 of 255, so the main panel shows through dimmed.
            g.setColor(new Color(0, 0, 0, 110));
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        @Override
        public void doLayout() {
            Rectangle area = new Rectangle(0, 0, getWidth(), getHeight());
            for (Overlay o : overlays)
                o.form.setBounds(place(o, area));
            // The message box is 60 pixels wider than its label but never below 300, and 90 high.
            // For example, a 400-pixel label gives a 460 by 90 box, centred.
            Dimension ps = new Dimension(Math.max(300, lblMessage.getPreferredSize().width + 60), 90);
            pMessage.setBounds((area.width - ps.width) / 2, (area.height - ps.height) / 2, ps.width, ps.height);
        }

        private Rectangle place(Overlay o, Rectangle area) {
            Dimension ps = o.form.getPreferredSize();
            // A form larger than the window is cut to the window's size.
            int w = Math.min(ps.width, area.width);
            int h = Math.min(ps.height, area.height);
            int x = (area.width - w) / 2;
            int y = (area.height - h) / 2;
            // If near is gone or the layer is not showing, the form stays centred.
            if (o.near != null && o.near.isShowing() && isShowing()) {
                // beside the source: below it when there is room, else above; kept inside the window
                Point p = SwingUtilities.convertPoint(o.near, 0, 0, this);
                // Centres the form under near. For example, near at x 100 and 80 wide with a
                // 200-wide form gives x 40.
                x = p.x + (o.near.getWidth() - w) / 2;
                y = p.y + o.near.getHeight();
                // Flips above when it would run off the bottom. For example, with area height 800,
                // near at y 700 and 50 high and a form 200 high, y 750 gives 950, so y becomes
                // 500. The clamps below then keep it inside.
                if (y + h > area.height)
                    y = p.y - h;
                x = Math.max(0, Math.min(x, area.width - w));
                y = Math.max(0, Math.min(y, area.height - h));
            }
            return new Rectangle(x, y, w, h);
        }
    }

    /** The on-screen keyboard: a key pad shown at the bottom of the window that types into the focus owner. */
    public class Keyboard {
        /**
         * Built on the first toggle and reused afterwards; detaching it from the layered pane is
         * what hides it.
         */
        private JPanel pad = null;

        public boolean isKeyboardVisible() {
            return pad != null && pad.getParent() != null;
        }

        public void toggleKeyboard() {
            if (isKeyboardVisible()) {
                window.getLayeredPane().remove(pad);
                window.getLayeredPane().repaint();
                return;
            }
            if (pad == null)
                pad = createPad();
            Container lp = window.getLayeredPane();
            Dimension ps = pad.getPreferredSize();
            // Centred along the bottom of the layered pane, using the pane's size at each show.
            pad.setBounds((lp.getWidth() - ps.width) / 2, lp.getHeight() - ps.height, ps.width, ps.height);
            window.getLayeredPane().add(pad, javax.swing.JLayeredPane.POPUP_LAYER);
            pad.revalidate();
            pad.repaint();
        }

        private JPanel createPad() {
            String[] rows = {"1234567890", "QWERTYUIOP", "ASDFGHJKL@", "ZXCVBNM.-_"};
            // One extra grid row holds backspace, space and enter; the grid is ten columns wide.
            JPanel p = new JPanel(new java.awt.GridLayout(rows.length + 1, 10, 4, 4));
            p.setBorder(new EmptyBorder(6, 6, 6, 6));
            p.setBackground(Color.DARK_GRAY);
            for (String row : rows)
                for (char c : row.toCharArray())
                    p.add(key(String.valueOf(c), KeyEvent.VK_UNDEFINED, c));
            p.add(key("\u232B", KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
            p.add(key(" ", KeyEvent.VK_SPACE, ' '));
            p.add(key("\u21B5", KeyEvent.VK_ENTER, '\n'));
            p.setPreferredSize(new Dimension(640, 260));
            return p;
        }

        private javax.swing.JButton key(String text, final int code, final char ch) {
            javax.swing.JButton b = new javax.swing.JButton(text);
            // Not focusable, so a click leaves focus on the text field that getFocusOwner must
            // find.
            b.setFocusable(false);
            b.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    Component target = window.getFocusOwner();
                    if (target == null)
                        return;
                    long now = System.currentTimeMillis();
                    // Character keys pass VK_UNDEFINED and skip this step; only backspace, space
                    // and enter get pressed and released events.
                    if (code != KeyEvent.VK_UNDEFINED) {
                        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0, code, ch));
                        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, now, 0, code, ch));
                    }
                    // Backspace and enter send no typed event, so the '\n' is not typed into a
                    // text field; space sends pressed, released and typed.
                    if (ch != KeyEvent.CHAR_UNDEFINED && code != KeyEvent.VK_BACK_SPACE && code != KeyEvent.VK_ENTER)
                        target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch));
                }
            });
            return b;
        }
    }
}
