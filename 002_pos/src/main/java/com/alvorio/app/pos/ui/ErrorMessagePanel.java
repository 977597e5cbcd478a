/*
 * Shows a warning message with a warning icon, in the section font, on a rounded background drawn
 * in the board's warning colours. setText turns newlines into HTML line breaks so multi-line text
 * shows on separate lines. A null text is passed to the label unchanged.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvDBLabel;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRectangle;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

import javax.swing.border.EmptyBorder;

public class ErrorMessagePanel extends JvComponent {
  private JvLabel lbl = new JvDBLabel(this);

  public ErrorMessagePanel(IvHR owner) {
    super(owner);
    // The 12-pixel border leaves room around the label for the rounded background.
    setBorder(new EmptyBorder(12,12,12,12));

    setLayout(new BorderLayout());
    add(lbl);

    VgsDef.Text.SectionFont.assignTo(lbl);
    lbl.setIcon(JvImageCache.getIcon("warning.png", VgsDef.FlatListItem.IconSize));
  }

  public ErrorMessagePanel(IvHR owner, String text) {
    this(owner);
    setText(text);
  }

  public String getText() {
    return lbl.getText();
  }

  public void setText(String text) {
    // Example: "a\nb" becomes "<html>a<br>b</html>"; null skips the wrapping and goes to the label
    // as is.
    if (text != null) {
      text = "<html>" + JvString.replace(text,"\n", "<br>") + "</html>";
    }

    lbl.setText(text);
  }

  @Override
  protected void paintComponent(Graphics g) {
    // The background is drawn after the base painting, and Swing paints the child label
    // afterwards, so the label appears on top of the fill.
    super.paintComponent(g);
    Graphics2D g2  = (Graphics2D) g;
    JvRectangle r = getInnerRect();
    // Calls inflate(6, 6) on the inner rectangle, so the background extends into the 12-pixel
    // border around the label.
    r.inflate(6, 6);
    // The same rounded shape with radius 10 is filled and then outlined.
    Shape fill = JvGraphics.createFillRoundRect(r, 10);
    g2.setPaint(VgsDef.Board.WarnBGColor);
    g2.fill(fill);
    g2.setPaint(VgsDef.Board.WarnBrdColor);
    g2.draw(fill);
  }
}
