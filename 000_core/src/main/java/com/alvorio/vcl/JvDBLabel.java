/*
 * Shows a document field's display text in a label and keeps it current: a FieldBinding listens
 * for data changes on the field and rewrites the label text on each one. Setting a field moves the
 * listener from the old field to the new one and refreshes at once.
 */
package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.document.JvDBFieldNode;
import com.alvorio.cl.document.JvNode;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A label that shows the display text of a document field and follows its changes.
 */
public class JvDBLabel extends JvLabel {
    private static final long serialVersionUID = 1L;

    private final transient FieldBinding binding;

    public JvDBLabel(IvHR owner) {
        this(owner, null);
    }

    public JvDBLabel(IvHR owner, JvDBFieldNode field) {
        super(owner);
        // The label is both the binding's owner and the label it writes to; the binding must exist
        // before setField below uses it.
        binding = new FieldBinding(this, this);
        setField(field);
    }

    public JvDBFieldNode getField() {
        return binding.getField();
    }

    public void setField(JvDBFieldNode field) {
        binding.setField(field);
    }

    /** Keeps a label's text equal to the display text of its field. */
    static class FieldBinding extends JvDataChangeAdapter {
        private final JLabel label;
        private JvDBFieldNode field = null;

        FieldBinding(IvHR owner, JLabel label) {
            super(owner);
            this.label = label;
        }

        JvDBFieldNode getField() {
            return field;
        }

        void setField(JvDBFieldNode newField) {
            // Detaching the old field first stops it from writing to this label after a switch; a
            // null field leaves no listener and an empty text.
            if (field != null)
                field.removeDataChangeListener(this);
            field = newField;
            if (field != null)
                field.addDataChangeListener(this);
            refresh();
        }

        private void refresh() {
            String text = field == null ? null : field.getDisplayText();
            String s = text == null ? "" : text;
            // Changes can arrive off the event thread, so the text is then set later on it.
            if (SwingUtilities.isEventDispatchThread())
                label.setText(s);
            else
                SwingUtilities.invokeLater(() -> label.setText(s));
        }

        @Override
        public void dataChanged(Object source, JvNode node) {
            refresh();
        }
    }
}
