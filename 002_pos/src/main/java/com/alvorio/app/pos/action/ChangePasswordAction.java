/*
 * Operation action that opens a dialog for changing the current user's password. The inner dialog
 * has old, new and repeat fields and an error label. Its confirm button checks that the two new
 * entries match, then, on a background thread, calls the login service with the workstation id,
 * user name, old password and new password. A failure is shown in the red error label and the
 * dialog is resized to fit it; success hides the dialog. Any key in a field clears the error, and
 * Enter or Escape confirm or close while the confirm button is enabled.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvCLDef;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.WsBO;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ChangePasswordAction extends VgsBaseAction {

  public ChangePasswordAction(IvHR owner) {
    super(owner, "f1e45c6a-8eca-4dfa-8d66-bd8c2dc6ff10", "Operation", "3.Operation_Misc");
    setIconName("font-awesome-\uf084");
  }

  @Override
  protected void initText() {
    super.initText();
    setCaption(CFG.getLang().Common.ChangePassword.getText());
  }

  @Override
  protected void doRefreshEnabled() {
    setEnabled(WsBO.isConnected());
  }

  protected void doExecute(ActionEvent actionEvent) {
    // A new dialog is built on each run, so all three fields start empty.
    FrmChangePassword frm = new FrmChangePassword(null);
    frm.showDialog();
  }

  /**
   * Dialog laid out as header, body and footer in a BorderLayout. The two inner button classes
   * reach its fields directly and call setWaitStatus and recalcSize.
   */
  private class FrmChangePassword extends BoardDialogBase {

    /**
     * The body padding is twice the board button margin and is applied on all four sides through
     * brdMargin.
     */
    private final int margin = VgsDef.BoardBtn.ButtonMargin * 2;
    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "font-awesome-\uf084", CFG.getLang().Common.ChangePassword.getText());
    private final transient Border brdMargin = new EmptyBorder(margin, margin, margin, margin);
    private final JvComponent pBody = new JvComponent(this);
    private final JvComponent pFooter = new JvComponent(this);
    private final JvLabel lblOldPassword = new JvLabel(this, CFG.getLang().Common.PasswordOld.getText());
    private final JvLabel lblNewPassword = new JvLabel(this, CFG.getLang().Common.PasswordNew.getText());
    private final JvLabel lblRepeatPassword = new JvLabel(this, CFG.getLang().Common.PasswordNewRepeat.getText());
    private final JvTouchEdit txtOldPassword = new JvTouchEdit(this, "", true);
    private final JvTouchEdit txtNewPassword = new JvTouchEdit(this, "", true);
    private final JvTouchEdit txtRepeatPassword = new JvTouchEdit(this, "", true);
    /**
     * Centered label that stays empty until a change attempt fails or the entries mismatch.
     */
    private final JvLabel lblError = new JvLabel(this, "", SwingConstants.CENTER);
    private final LoginButton btnLogin = new LoginButton(this);
    private final CancelButton btnCancel = new CancelButton(this);


    public FrmChangePassword(IvHR owner) {
      super(owner);

      this.setLayout(new BorderLayout());
      this.add(pHeader, BorderLayout.NORTH);
      this.add(pBody, BorderLayout.CENTER);
      this.add(pFooter, BorderLayout.SOUTH);

      pBody.setBorder(brdMargin);
      // A grid of two columns by four rows: labels in column 0 and edits in column 1 for rows 0 to
      // 2, with the error label in row 3 spanning both columns.
      pBody.setLayout(new JvGridLayout(2, 4));
      // The preferred body size is five button sizes wide by two button sizes high.
      pBody.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 5, VgsDef.BoardBtn.ButtonSize * 2);
      pBody.add(JvGridLayout.encode(0, 0, 1, 1), lblOldPassword);
      pBody.add(JvGridLayout.encode(1, 0, 1, 1), txtOldPassword);
      pBody.add(JvGridLayout.encode(0, 1, 1, 1), lblNewPassword);
      pBody.add(JvGridLayout.encode(1, 1, 1, 1), txtNewPassword);
      pBody.add(JvGridLayout.encode(0, 2, 1, 1), lblRepeatPassword);
      pBody.add(JvGridLayout.encode(1, 2, 1, 1), txtRepeatPassword);
      pBody.add(JvGridLayout.encode(0, 3, 2, 1), lblError);

      pFooter.setLayout(new FlowLayout());
      pFooter.add(btnLogin);
      pFooter.add(btnCancel);

      VgsDef.Text.TextFieldFont.assignTo(lblOldPassword);
      VgsDef.Text.TextFieldFont.assignTo(lblNewPassword);
      VgsDef.Text.TextFieldFont.assignTo(lblRepeatPassword);
      VgsDef.Text.TextFieldFont.assignTo(txtOldPassword);
      VgsDef.Text.TextFieldFont.assignTo(txtNewPassword);
      VgsDef.Text.TextFieldFont.assignTo(txtRepeatPassword);

      // Each edit gets one button margin of padding, half the body padding.
      Border brdTouchEdit = new EmptyBorder(VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin, VgsDef.BoardBtn.ButtonMargin);
      txtOldPassword.setBorder(brdTouchEdit);
      txtNewPassword.setBorder(brdTouchEdit);
      txtRepeatPassword.setBorder(brdTouchEdit);
      txtOldPassword.setDefaultFocus(true);

      VgsDef.Text.TextFieldFont.assignTo(lblError);
      lblError.setForeground(JvColor.fromHex(JvCLDef.Colors.clrRed));

      txtOldPassword.addKeyListener(keyAdapter);
      txtNewPassword.addKeyListener(keyAdapter);
      txtRepeatPassword.addKeyListener(keyAdapter);
    }

    /**
     * Although keyAdapter is declared after the constructor, Java runs field initializers before
     * the constructor body. It is therefore already assigned when the constructor registers it on
     * the three edits.
     */
    private transient KeyAdapter keyAdapter = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Any key press clears the previous error, so the message disappears as soon as the user
        // types again.
        lblError.setText("");
        // Shortcuts are ignored while the confirm button is disabled, which setWaitStatus ensures
        // during a running request, so Enter cannot start a second call.
        if (isVisible() && btnLogin.isEnabled()) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER)
            btnLogin.doClick();
          else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            hideDialog();
        }
      }
    };

    /**
     * Keeps the dialog at its current position but resets its size to the preferred size, so a
     * longer error message gets room.
     */
    private void recalcSize() {
      Rectangle r = getBounds();
      Dimension ps = getPreferredSize();
      setBounds(r.x, r.y, ps.width, ps.height);
    }

    /**
     * true shows loading on the confirm button and disables both buttons; false restores them.
     */
    private void setWaitStatus(boolean wait) {
      btnLogin.setLoading(wait);
      btnLogin.setEnabled(!wait);
      btnCancel.setEnabled(!wait);
    }

    private class LoginButton extends JvAppleBtn {

      public LoginButton(IvHR owner) {
        super(owner);
        setIconName("font-awesome-\uf00c");
        setPreferredSize(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
      }

      @Override
      protected void doClick() {
        // Both buttons are disabled before the thread starts, so further clicks cannot queue
        // another request.
        setWaitStatus(true);
        JvThreadUtils.run(new Thread() {
          public void run() {
            try {
              // A mismatch throws a user exception with the localized mismatch text, which the
              // catch block shows in the error label; the service is then not called.
              if (!JvString.isSameString(txtNewPassword.getText(), txtRepeatPassword.getText()))
                throw new EUserException(CFG.getLang().Common.PasswordMismatch.getText());
              // The change is sent through login_login with the old and the new password; the
              // trailing false is passed as it stands.
              WsBO.login_login(CFG.getCurrWorkstation().WorkstationId.getString(), CFG.getCurrUser().UserName.getString(), txtOldPassword.getText(), txtNewPassword.getText(), false);
              hideDialog();
            } catch (Throwable t) {
              LOG.error(t);
              lblError.setText(JvUtils.getErrorMessage(t));
              recalcSize();
              pBody.forceRepaint();
            } finally {
              // Runs on both success and failure to re-enable the buttons; on success the dialog
              // has already been hidden.
              setWaitStatus(false);
            }
          }
        });
      }
    }

    /**
     * Closes the dialog without calling the service.
     */
    private class CancelButton extends JvAppleBtn {

      public CancelButton(IvHR owner) {
        super(owner);
        setIconName("font-awesome-\uf00d");
        setPreferredSize(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
      }

      @Override
      protected void doClick() {
        hideDialog();
      }
    }

  }

}
