/*
 * Shows one message in a dialog. The message name is the title, and a body row holds the creation
 * time on the left and the creator's account name on the right. The wrapped message text sits
 * below that row, centred, and an OK button sits in the footer. Clicking OK tells the optional
 * listener that btnOk was chosen and then hides the dialog.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOMessage;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class DlgSnpMessage extends BoardDialogBase {
  /**
   * This class declares its own margin, taken from ButtonMargin, and uses it for layout gaps and
   * text padding.
   */
  private final int margin = VgsDef.BoardBtn.ButtonMargin;

  /**
   * The title text is null here and is set from the message name in the constructor.
   */
  private final BoardDialogTitle pTitle      = new BoardDialogTitle(this, "font-awesome-\uf075", null);
  private final JvComponent      pBody       = new JvComponent(this);
  private final JvComponent      pFooter     = new JvComponent(this);

  private final BtnOk      btnOk       = new BtnOk(this);

  private final JvComponent pCreate     = new JvComponent(this);
  private final JvLabel     lblCreatedOn= new JvLabel(this);
  private final JvLabel     lblCreatedBy= new JvLabel(this);
  private final JvLabel     lblText     = new JvLabel(this);

  /**
   * May be null; the OK button checks it before calling.
   */
  private final transient IMsgDlgListener listener;

  public DlgSnpMessage(IvHR owner, DOMessage msg, IMsgDlgListener listener) {
    super(owner);
    this.listener = listener;

    // BorderLayout gaps of margin separate the title, body and footer.
    setLayout(new BorderLayout(margin, margin));
    add(pTitle,  BorderLayout.NORTH);
    add(pBody,   BorderLayout.CENTER);
    add(pFooter, BorderLayout.SOUTH);

    pTitle.setTitle(msg.MessageName.getString());

    pBody.setLayout(new JvBlockLayout());
    pBody.add(pCreate);
    pBody.add(lblText);

    // The footer is one button tall and six buttons wide, and FlowLayout centres the OK button in
    // it.
    pFooter.setPreferredSize(VgsDef.BoardBtn.ButtonSize*6, VgsDef.BoardBtn.ButtonSize);
    pFooter.setLayout(new FlowLayout());
    pFooter.add(btnOk);

    pCreate.setLayout(new BorderLayout());
    pCreate.add(lblCreatedOn, BorderLayout.CENTER);
    pCreate.add(lblCreatedBy, BorderLayout.EAST);

    // The creation timestamp is formatted through CFG with the short date-time format.
    lblCreatedOn.setText(CFG.format(msg.CreateDateTime, VgsDef.ShortDateTimeFormat));
    lblCreatedBy.setText(msg.CreateUserAccountName.getString());
    // The text is wrapped in html tags so the label renders the output of MsgDlg.wrapText as HTML
    // instead of a single plain line.
    lblText.setText("<html>" + MsgDlg.wrapText(msg.Message.getString()) + "</html>");
    // The message text is padded by twice the margin on every side.
    lblText.setBorder(new EmptyBorder(margin*2, margin*2, margin*2, margin*2));
    lblText.setForeground(Color.BLACK);
    lblText.setHorizontalAlignment(SwingConstants.CENTER);
    VgsDef.Text.SubTitleFont.assignTo(lblText);

    VgsDef.Text.SubTitleFont.assignTo(lblCreatedBy);
    VgsDef.Text.SubTitleFont.assignTo(lblCreatedOn);
    lblCreatedBy.setForeground(VgsDef.Text.SubTitleColor);
    lblCreatedOn.setForeground(VgsDef.Text.SubTitleColor);
  }

  /**
   * Static entry point that builds the dialog with a null owner and shows it.
   */
  public static void execute(DOMessage msg, IMsgDlgListener listener) {
    DlgSnpMessage dlg = new DlgSnpMessage(null, msg, listener);
    dlg.showDialog();
  }

  private class BtnOk extends JvAppleBtn {
    public BtnOk(IvHR owner) {
      super(owner);
      setIconName("font-awesome-\uf00c");
      setPreferredSize(VgsDef.BoardBtn.ButtonSize*2, VgsDef.BoardBtn.ButtonSize);
    }

    /**
     * The listener is called before hideDialog, so it runs while the dialog is still open; with no
     * listener the click only closes.
     */
    @Override
    protected void doClick() {
      if (listener != null) {
        listener.btnClicked(MsgDlgBtn.btnOk);
      }
      hideDialog();
    }
  }
}
