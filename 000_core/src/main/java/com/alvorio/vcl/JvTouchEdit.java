/*
 * Wraps a borderless JTextField, or a JPasswordField, inside a component that paints a rounded
 * white box behind it. A DocumentFilter cuts inserted text to maxLength, and a DocumentListener
 * turns every document change into a call to the change listeners with the full text. The inner
 * field's paintComponent draws the hint over the empty field. Focus changes of the field repaint
 * the outer box, whose border colour shows the focus. Font, foreground, key and focus listeners
 * and focus requests are sent on to the field.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvHRList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A one-line text edit for touch screens: a borderless text field (the focus owner, so its
 * parent is this component) on a white rounded box, with a grey hint shown while the text is
 * empty. Key and focus listeners, font, colours and focus requests go to the inner field. Every
 * text change is reported to the change listeners.
 */
public class JvTouchEdit extends JvComponent {
    private static final long serialVersionUID = 1L;
    /**
     * Empty inner border on every side of the field, so the text keeps clear of the rounded box.
     */
    private static final int PAD = 6;

    private final JTextField txt;
    private final JvHRList<IvChangeListener> changeListeners = new JvHRList<>(this);
    /**
     * Null means no hint is drawn.
     */
    private String textHint = null;
    private boolean transparent = false;
    private boolean defaultFocus = false;
    /**
     * Read by LengthFilter on every insert, so a new value applies to later edits only.
     */
    private int maxLength = 0;

    public JvTouchEdit(IvHR owner) {
        this(owner, null, false);
    }

    /** A password edit shows bullets instead of the text. */
    public JvTouchEdit(IvHR owner, String text, boolean password) {
        super(owner);
        txt = password ? new HintPasswordField() : new HintTextField();
        txt.setOpaque(false);
        txt.setBorder(new EmptyBorder(PAD, PAD, PAD, PAD));
        setLayout(new BorderLayout());
        add(txt, BorderLayout.CENTER);
        // The initial text goes in before the filter and the document listener are installed, so
        // it is neither cut nor reported as a change.
        if (text != null)
            txt.setText(text);
        ((AbstractDocument) txt.getDocument()).setDocumentFilter(new LengthFilter());
        // The outer box paints its border from txt.hasFocus(), so it must repaint whenever the
        // field's focus changes.
        txt.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                repaint();
            }
        });
        // A typed character, a deletion or an attribute change each report the new full text.
        txt.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                fireChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                fireChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                fireChanged();
            }
        });
    }

    public String getText() {
        return txt.getText();
    }

    public void setText(String text) {
        String s = text == null ? "" : text;
        // Equal text is not set again, so no change events fire for it.
        if (!s.equals(txt.getText()))
            txt.setText(s);
    }

    public String getTextHint() {
        return textHint;
    }

    /** Grey text shown while the edit is empty. */
    public void setTextHint(String textHint) {
        this.textHint = textHint;
        txt.repaint();
    }

    /** The edit takes the focus whenever it is shown. */
    public void setDefaultFocus(boolean defaultFocus) {
        this.defaultFocus = defaultFocus;
        // The request is deferred to the event queue so it runs after the current event; when not
        // yet showing, addNotify makes the request instead.
        if (defaultFocus && isShowing())
            SwingUtilities.invokeLater(txt::requestFocusInWindow);
    }

    public boolean isDefaultFocus() {
        return defaultFocus;
    }

    /** A transparent edit paints no box of its own (a fill colour is still painted). */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        setOpaque(!transparent); // no background either
        repaint();
    }

    /** The longest text accepted; 0 means no limit. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHorizontalAlignment(int alignment) {
        txt.setHorizontalAlignment(alignment);
    }

    public void setEditable(boolean editable) {
        txt.setEditable(editable);
    }

    public void addChangeListener(IvChangeListener listener) {
        changeListeners.add(listener);
    }

    private void fireChanged() {
        String s = txt.getText();
        for (IvChangeListener l : new ArrayList<>(changeListeners))
            l.changed(this, s);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Requests the focus each time the edit is added to a displayable hierarchy, if default
        // focus is on.
        if (defaultFocus)
            SwingUtilities.invokeLater(txt::requestFocusInWindow);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // txt is still null while the superclass constructor runs, before the field is assigned.
        if (txt != null)
            txt.setFont(font);
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (txt != null)
            txt.setForeground(fg);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        txt.setEnabled(enabled);
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        txt.addKeyListener(l);
    }

    @Override
    public synchronized void addFocusListener(FocusListener l) {
        // Before txt is assigned, listeners go to this component itself; after that, to the field.
        if (txt == null)
            super.addFocusListener(l);
        else
            txt.addFocusListener(l);
    }

    @Override
    public void requestFocus() {
        txt.requestFocus();
    }

    @Override
    public boolean requestFocusInWindow() {
        return txt.requestFocusInWindow();
    }

    @Override
    public boolean hasFocus() {
        return txt.hasFocus();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // A transparent edit, or one with a fill colour, skips the rounded box.
        if (transparent || getFillColor() != null)
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        JvRectangle r = getInnerRect();
        g2.setColor(isEnabled() ? Color.WHITE : JvFormPanel.clrReadOnlyBG);
        // Width and height minus 1 keep the 1 px border stroke inside the component.
        g2.fillRoundRect(r.x, r.y, r.width - 1, r.height - 1, 8, 8);
        g2.setColor(txt.hasFocus() ? JvAppleBtn.DEFAULT_SEL_BGCOLOR : JvFormPanel.clrBorder);
        g2.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 8, 8);
        g2.dispose();
    }

    private void paintHint(JTextField field, Graphics g) {
        // Drawn only while the field is empty and a hint is set.
        if (textHint == null || !field.getText().isEmpty())
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(field.getFont().deriveFont(Font.ITALIC));
        g2.setColor(new Color(0, 0, 0, 90));
        Insets in = field.getInsets();
        java.awt.FontMetrics fm = g2.getFontMetrics();
        int w = fm.stringWidth(textHint);
        int x = field.getHorizontalAlignment() == JTextField.RIGHT ? field.getWidth() - in.right - w
                : field.getHorizontalAlignment() == JTextField.CENTER ? (field.getWidth() - w) / 2 : in.left;
        // Centres the text line between the insets and adds the ascent to get the baseline. With
        // height 36, insets 6, font height 16 and ascent 12: y = 6 + 4 + 12 = 22.
        int y = in.top + (field.getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(textHint, x, y);
        g2.dispose();
    }

    private class HintTextField extends JTextField {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g) {
            // The hint is painted after the field, so it lies on top of the empty text area.
            super.paintComponent(g);
            paintHint(this, g);
        }
    }

    /**
     * A separate subclass, because a password edit must extend JPasswordField to hide its text.
     */
    private class HintPasswordField extends JPasswordField {
        private static final long serialVersionUID = 1L;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            paintHint(this, g);
        }
    }

    /** Cuts inserted text at maxLength. */
    private class LengthFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            // Plain inserts go through replace with nothing removed, so one rule governs both.
            replace(fb, offset, 0, string, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            String s = text == null ? "" : text;
            if (maxLength > 0) {
                // Room is the limit minus the text that stays. With maxLength 10, a document of 8
                // and 2 characters being replaced, room = 10 - 6 = 4, so "abcde" becomes "abcd".
                int room = maxLength - (fb.getDocument().getLength() - length);
                // When the document is already longer than the limit, room is negative and is held
                // at 0, so nothing is inserted, but the replaced characters are still removed.
                s = s.substring(0, Math.max(0, Math.min(s.length(), room)));
            }
            fb.replace(offset, length, s, attrs);
        }
    }
}
