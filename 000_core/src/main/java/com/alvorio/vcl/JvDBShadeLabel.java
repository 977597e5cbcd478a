package com.alvorio.vcl;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.document.JvDBFieldNode;

/**
 * A shade label that shows the value of a document field and follows its changes.
 */
public class JvDBShadeLabel extends JvShadeLabel {
    private static final long serialVersionUID = 1L;

    private final transient JvDBLabel.FieldBinding binding = new JvDBLabel.FieldBinding(this, this);

    public JvDBShadeLabel(IvHR owner) {
        super(owner);
    }

    public JvDBFieldNode getField() {
        return binding.getField();
    }

    public void setField(JvDBFieldNode field) {
        binding.setField(field);
    }
}
