package com.alvorio.vcl;

import com.alvorio.library.LocalLogger;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Shows the lines of the local log in a text pane: each line is appended (on the event thread),
 * error lines in red and warnings in orange, and the pane scrolls to the end. The pane keeps the
 * last MAX_LINES lines.
 */
public class JvTextPaneAppender implements LocalLogger.Appender {
    public static final int MAX_LINES = 5000;
    private static final Color WARN_COLOR = new Color(0xCC, 0x66, 0x00);

    private final JvTextPane textPane;

    public JvTextPaneAppender(JvTextPane textPane) {
        this.textPane = textPane;
    }

    @Override
    public void append(String line) {
        String s = line == null ? "" : line;
        String upper = s.toUpperCase();
        Color color = upper.contains(" ERROR ") || upper.contains(" SEVERE ") ? Color.RED
                : upper.contains(" WARN") ? WARN_COLOR : null;
        SwingUtilities.invokeLater(() -> appendLine(s + "\n", color));
    }

    private void appendLine(String line, Color color) {
        Document doc = textPane.getDocument();
        SimpleAttributeSet attr = new SimpleAttributeSet();
        if (color != null)
            StyleConstants.setForeground(attr, color);
        try {
            doc.insertString(doc.getLength(), line, attr);
            int lines = doc.getDefaultRootElement().getElementCount();
            if (lines > MAX_LINES)
                doc.remove(0, doc.getDefaultRootElement().getElement(lines - MAX_LINES - 1).getEndOffset());
        } catch (BadLocationException e) {
            return;
        }
        textPane.setCaretPosition(doc.getLength());
    }
}
