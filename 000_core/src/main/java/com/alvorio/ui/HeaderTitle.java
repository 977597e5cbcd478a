package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;

import javax.swing.SwingConstants;

/**
 * The title a body shows among the tools of the task pad header.
 */
public class HeaderTitle extends JvComponent {
  private final JvLabel lblTitle = new JvLabel(this);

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
    setTitle(title);
  }

  public void setTitle(String title) {
    lblTitle.setText(title == null ? "" : title);
  }

  public String getTitle() {
    return lblTitle.getText();
  }
}
