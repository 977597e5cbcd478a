package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * A divider between groups of a list: a thin strip on the header colour with a caption.
 */
public class TaskPadListDivider extends JvComponent {
    /** The caption font; subclasses with their own labels use it too. */
    protected final JvFont font = VgsDef.Text.HeaderFont;
    private JvLabel lblText = null;

    public TaskPadListDivider(IvHR owner) {
        super(owner);
        int m = VgsDef.BoardBtn.ButtonMargin;
        setFillColor(VgsDef.FlatListItem.HeaderColor);
        setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, VgsDef.FlatListItem.BorderColor), new EmptyBorder(m, 2 * m, m, 2 * m)));
    }

    public TaskPadListDivider(IvHR owner, String text) {
        this(owner);
        setText(text);
    }

    public void setText(String text) {
        if (lblText == null) {
            lblText = new JvLabel(this);
            font.assignTo(lblText);
            lblText.setForeground(VgsDef.Text.TitleColor);
            setLayout(new BorderLayout());
            add(lblText, BorderLayout.CENTER);
        }
        lblText.setText(text);
    }
}
