/*
 * Lays out a centred login box and runs BL.login on a new thread, so the Swing thread stays free
 * while the server answers. The login action is disabled and shows loading until the result comes
 * back on the Swing thread. On success the listener hears loginSucceded. On failure the password
 * is cleared, the error message is shown and focus returns to the password field for another try.
 */
package com.alvorio.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.BL;
import com.alvorio.library.CFG;
import com.alvorio.library.LoginListener;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The login screen, shown as the main window's panel: user name and password, a login and an exit
 * button. Login runs BL.login away from the Swing thread; when the server refuses, its message is
 * shown and the user tries again. The listener hears loginSucceded or, on exit, loginAborted.
 */
public class FrmSetupLogin extends JvComponent {
    private final LoginListener listener;
    private final JTextField txtUserName = new JTextField();
    private final JPasswordField txtPassword = new JPasswordField();
    /**
     * A single space rather than an empty text keeps the error row its full height; setErrorText
     * keeps to the same rule.
     */
    private final JvLabel lblError = new JvLabel(this, " ", SwingConstants.CENTER);
    /**
     * Kept as a field so that Enter in the password field can run the same action as the button.
     */
    private final JvAction aLogin = new LoginAction(this);

    public FrmSetupLogin(IvHR owner, LoginListener listener) {
        super(owner);
        this.listener = listener;
        int m = VgsDef.BoardBtn.ButtonMargin;
        setOpaque(true);
        setBackground(VgsDef.Board.BackgroundColor);
        // A GridBagLayout with one child and default constraints keeps the box at its preferred
        // size in the middle of the screen.
        setLayout(new GridBagLayout());

        JvComponent pBox = new JvComponent(this);
        pBox.setOpaque(true);
        pBox.setBackground(Color.WHITE);
        pBox.setBorder(new CompoundBorder(new LineBorder(VgsDef.Board.BorderColor), new EmptyBorder(4 * m, 4 * m, 4 * m, 4 * m)));
        // One column, with every row the same height.
        pBox.setLayout(new GridLayout(0, 1, m, m));
        add(pBox);

        JvLabel lblTitle = new JvLabel(this, CFG.getLang().Common.Welcome.getText(), SwingConstants.CENTER);
        VgsDef.Text.SectionFont.assignTo(lblTitle);
        lblTitle.setForeground(VgsDef.Text.TitleColor);
        pBox.add(lblTitle);
        pBox.add(caption(CFG.getLang().Common.UserName.getText()));
        pBox.add(txtUserName);
        pBox.add(caption(CFG.getLang().Common.Password.getText()));
        pBox.add(txtPassword);
        VgsDef.Text.TextFieldFont.assignTo(txtUserName);
        VgsDef.Text.TextFieldFont.assignTo(txtPassword);
        lblError.setForeground(VgsDef.Text.ErrorColor);
        pBox.add(lblError);

        JvComponent pButtons = new JvComponent(this);
        pButtons.setLayout(new GridLayout(1, 2, m, m));
        pButtons.add(new JvAppleBtn(this, aLogin));
        pButtons.add(new JvAppleBtn(this, new ExitAction(this)));
        // The button row is five button sizes wide and one high.
        pButtons.setPreferredSize(VgsDef.BoardBtn.ButtonSize * 5, VgsDef.BoardBtn.ButtonSize);
        pBox.add(pButtons);

        // Enter in the user name moves on, in the password logs in
        txtUserName.addActionListener(e -> txtPassword.requestFocusInWindow());
        // Enter in the password field goes through the same action as the login button.
        txtPassword.addActionListener(e -> aLogin.actionPerformed(e));
        // Queued so that focus is asked for after the panel has been added and shown.
        SwingUtilities.invokeLater(txtUserName::requestFocusInWindow);
    }

    private JvLabel caption(String text) {
        JvLabel lbl = new JvLabel(this, text);
        VgsDef.Text.SubTitleFont.assignTo(lbl);
        lbl.setForeground(VgsDef.Text.SubTitleColor);
        return lbl;
    }

    /** Shows why the login failed. */
    public void setErrorText(String text) {
        lblError.setText(text == null || text.isEmpty() ? " " : text);
    }

    private class LoginAction extends JvAction {
        LoginAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf2f6");
            setCaption("Login");
        }

        @Override
        public void execute(ActionEvent e) {
            // Only the user name is trimmed; the password is sent as typed.
            final String userName = txtUserName.getText().trim();
            final String password = new String(txtPassword.getPassword());
            // Disabled so that a second press or Enter cannot start a second login while one is
            // running.
            setEnabled(false);
            setLoading(true);
            setErrorText(null);
            new Thread() {
                @Override
                public void run() {
                    Throwable error = null;
                    // Every Throwable is caught, so any failure in BL.login comes back as a
                    // message instead of ending the thread silently.
                    try {
                        BL.login(userName, password, null, false);
                    } catch (Throwable t) {
                        error = t;
                    }
                    final Throwable err = error;
                    // The result is handled back on the Swing thread, because it changes
                    // components.
                    SwingUtilities.invokeLater(() -> {
                        setLoading(false);
                        setEnabled(true);
                        if (err == null) {
                            if (listener != null)
                                listener.loginSucceded();
                        } else {
                            // A refused login clears only the password and keeps the user name.
                            txtPassword.setText("");
                            setErrorText(JvUtils.getErrorMessage(err));
                            txtPassword.requestFocusInWindow();
                        }
                    });
                }
            }.start();
        }
    }

    private class ExitAction extends JvAction {
        ExitAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf011");
            setCaption(CFG.getLang().Common.Exit.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            // Exit only tells the listener; what happens next is up to the listener, not this
            // screen.
            if (listener != null)
                listener.loginAborted();
        }
    }
}
