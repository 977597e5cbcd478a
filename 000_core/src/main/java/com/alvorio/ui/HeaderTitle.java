/*
 * Stacks a title label over a subtitle label in a BorderLayout: the title fills the centre and the
 * subtitle takes the south edge. The subtitle starts hidden and appears only once setSubTitle is
 * given non-empty text.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;

import javax.swing.SwingConstants;

/**
 * The title a body shows among the tools of the task pad header, with an optional subtitle line
 * below it.
 */
public class HeaderTitle extends JvComponent {
    private final JvLabel lblTitle = new JvLabel(this);
    private final JvLabel lblSubTitle = new JvLabel(this);

    public HeaderTitle(IvHR owner) {
        this(owner, null);
    }

    public HeaderTitle(IvHR owner, String title) {
        super(owner);
        setLayout(new BorderLayout());
        lblTitle.setHorizontalAlignment(SwingConstants.LEFT);
        lblTitle.setForeground(VgsDef.Text.TitleColor);
        VgsDef.Text.SectionFont.assignTo(lblTitle);
        add(lblTitle, BorderLayout.CENTER);
        lblSubTitle.setHorizontalAlignment(SwingConstants.LEFT);
        lblSubTitle.setForeground(VgsDef.Text.SubTitleColor);
        VgsDef.Text.SubTitleFont.assignTo(lblSubTitle);
        // Hidden at first, so a header that never gets a subtitle has room only for its title
        // line.
        lblSubTitle.setVisible(false);
        add(lblSubTitle, BorderLayout.SOUTH);
        setTitle(title);
    }

    public void setTitle(String title) {
        // Null is stored as empty text, so a null passed to the constructor shows a blank title.
        lblTitle.setText(title == null ? "" : title);
    }

    public String getTitle() {
        return lblTitle.getText();
    }

    /** The line under the title; null hides it. */
    public void setSubTitle(String subTitle) {
        lblSubTitle.setText(subTitle == null ? "" : subTitle);
        // An empty string hides the line just as null does; both leave empty text in the label.
        lblSubTitle.setVisible(subTitle != null && !subTitle.isEmpty());
    }
}
