package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.document.JvDBFieldNode;
import com.alvorio.cl.document.JvNode;

import javax.swing.SwingUtilities;

/**
 * A touch edit bound to a document field: it shows the field's value and writes every edit back
 * (an empty text clears the field; a text the field cannot take is refused).
 */
public class JvDBTouchEdit extends JvTouchEdit {
    private static final long serialVersionUID = 1L;

    private transient JvDBFieldNode field = null;
    private final transient JvDataChangeAdapter fieldListener = new JvDataChangeAdapter(this) {
        @Override
        public void dataChanged(Object source, JvNode node) {
            if (SwingUtilities.isEventDispatchThread())
                readField();
            else
                SwingUtilities.invokeLater(JvDBTouchEdit.this::readField);
        }
    };

    public JvDBTouchEdit(IvHR owner) {
        this(owner, null);
    }

    public JvDBTouchEdit(IvHR owner, JvDBFieldNode field) {
        super(owner);
        addChangeListener(new JvChangeAdapter(this) {
            @Override
            public void changed(Object source, Object item) {
                writeField();
            }
        });
        setField(field);
    }

    public JvDBFieldNode getField() {
        return field;
    }

    public void setField(JvDBFieldNode newField) {
        if (field != null)
            field.removeDataChangeListener(fieldListener);
        field = newField;
        if (field != null)
            field.addDataChangeListener(fieldListener);
        readField();
    }

    private static String valueOf(JvDBFieldNode f) {
        String s = f == null ? null : f.getString();
        return s == null ? "" : s;
    }

    private void readField() {
        setText(valueOf(field));
    }

    private void writeField() {
        if (field == null)
            return;
        String s = getText();
        try {
            if (!s.equals(valueOf(field)))
                field.setString(s.isEmpty() ? null : s);
        } catch (NumberFormatException e) {
            // text a number field cannot take (a letter) is taken back, after the edit that typed it
            SwingUtilities.invokeLater(this::readField);
        }
    }
}
