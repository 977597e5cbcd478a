/*
 * A numeric entry panel: a label showing the typed text sits above an on-screen number pad whose
 * keys are routed to one KeyAdapter instead of being simulated. Each key press rebuilds the label
 * text, and Enter parses it as a float and hands it to the optional listener. initDisplay clears
 * the text before the panel is reused.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.VgsDef;
import com.alvorio.forms.FrmMain;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvNumPad;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class NumPadPanel extends JvComponent {
  /**
   * Square panel, four button sizes per side.
   */
  private final int size = VgsDef.BoardBtn.ButtonSize * 4;

  private final JvLabel lblDisplay = new JvLabel(this);
  private final JvNumPad pNumPad = new JvNumPad(this);

  private final boolean integerOnly;
  private final transient NumPadPanelListener listener;

  // ***** Construction *****
  public NumPadPanel(final IvHR owner, final boolean integerOnly, final NumPadPanelListener listener) {
    super(owner);
    this.integerOnly = integerOnly;
    this.listener = listener;
    setLayout(new BorderLayout());
    setPreferredSize(this.size, this.size);

    this.add(this.lblDisplay, BorderLayout.NORTH);
    this.add(this.pNumPad, BorderLayout.CENTER);

    this.lblDisplay.setBorder(new EmptyBorder(0, 0, 6, 0));
    this.lblDisplay.setForeground(Color.BLACK);
    this.lblDisplay.setFont(new Font("SansSerif", Font.BOLD, VgsDef.fontEM(2f))); //$NON-NLS-1$
    this.lblDisplay.setHorizontalAlignment(SwingConstants.CENTER);
    this.lblDisplay.setVerticalAlignment(SwingConstants.CENTER);
    // Width 0 lets the NORTH slot stretch the label; the height is a third of a button.
    this.lblDisplay.setPreferredSize(new Dimension(0, VgsDef.BoardBtn.ButtonSize / 3));

    this.pNumPad.setBorder(new MatteBorder(1, 1, 0, 0, new Color(0f, 0f, 0f, .6f)));
    this.pNumPad.setSimulateKeyEvent(false);
    // Field initializers run before this constructor body, so keyAdapter is already set here.
    this.pNumPad.setKeyListener(this.keyAdapter);
  }

  private final transient KeyAdapter keyAdapter = new KeyAdapter() {
    @Override
    public void keyPressed(final KeyEvent e) {
      String s = JvString.getEmpty(NumPadPanel.this.lblDisplay.getText());
      // Digits are accepted either by key character or by key codes 48 to 57; the key character
      // is appended when it is a digit, otherwise the digit of the key code.
      if ((e.getKeyChar() >= '0') && (e.getKeyChar() <= '9') || (e.getKeyCode() >= 48) && (e.getKeyCode() <= 57)) {
        // Key codes 48 to 57 cast to char give '0' to '9'.
        s += ((e.getKeyChar() >= '0') && (e.getKeyChar() <= '9')) ? e.getKeyChar() : (char) e.getKeyCode();
      } else if ((e.getKeyCode() == 110) || ((e.getKeyChar() == '.') || (e.getKeyChar() == ',')) && (e.getKeyCode() != 127)) {
        if (!NumPadPanel.this.integerOnly) {
          if (s.indexOf(".") < 0) { //$NON-NLS-1$
            s += ".";
          }
        }
      } else if ((e.getKeyCode() == 8) && (s.length() > 0)) {
        s = s.substring(0, s.length() - 1);
      } else if (e.getKeyCode() == 127) {
        s = ""; //$NON-NLS-1$
      } else if (e.getKeyCode() == 10) {
        // "12.5" gives 12.5f; empty or unparseable text gives 0.
        final float value = JvString.strToFloatDef(s.replace(',', '.'), 0f);
        if (NumPadPanel.this.listener != null) {
          NumPadPanel.this.listener.done(value);
        }
        FrmMain.getInstance().hideDarkLayer();
      }
      // The text is written back after every key, including Enter, so it stays until initDisplay
      // clears it.
      NumPadPanel.this.lblDisplay.setText(s);
    }
  };

  public void initDisplay() {
    this.lblDisplay.setText(""); //$NON-NLS-1$
  }

  public interface NumPadPanelListener {
    void done(float value);
  }
}
