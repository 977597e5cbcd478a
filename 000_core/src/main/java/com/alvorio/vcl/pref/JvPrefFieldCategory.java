/*
 * Shows a group caption as a bold, upper-cased label in the form's label colour. Its padding uses
 * the form margin, with twice the margin above, half below and one margin on each side.
 */
package com.alvorio.vcl.pref;

import com.alvorio.cl.IvHR;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvFormPanel;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.border.EmptyBorder;

/**
 * The caption above a group of preference rows: small bold capitals in grey.
 */
public class JvPrefFieldCategory extends JvComponent {
    private static final long serialVersionUID = 1L;

    private final JvLabel lblTitle;

    public JvPrefFieldCategory(IvHR owner, String title) {
        super(owner);
        // A null title shows as empty text; toUpperCase() uses the default locale.
        lblTitle = new JvLabel(this, title == null ? "" : title.toUpperCase());
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD));
        lblTitle.setForeground(JvFormPanel.clrLabel);
        setLayout(new BorderLayout());
        add(lblTitle, BorderLayout.CENTER);
        setBorder(new EmptyBorder(JvFormPanel.MARGIN * 2, JvFormPanel.MARGIN, JvFormPanel.MARGIN / 2, JvFormPanel.MARGIN));
    }

    public void setTitle(String title) {
        // Follows the same null and upper-case rule as the constructor.
        lblTitle.setText(title == null ? "" : title.toUpperCase());
    }
}
