/*
 * Shows a modal supervisor login dialog with user name and password fields. The dialog refreshes
 * its texts on every showing, clears the password and sends focus to the user name when it is
 * empty, otherwise to the password. OK disables both actions and calls WsBO.login_login with the
 * current workstation id inside a Thread passed to JvThreadUtils.run. On success it passes the
 * returned user to the listener and hides the dialog; on failure it logs the error, shows the
 * message panel and resizes. Cancel hides the dialog and calls listener.cancelled.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.app.pos.ui.ErrorMessagePanel;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.WsBO;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class FrmSupervisorLogin extends BoardDialogBase
    {
    /**
     * Callbacks for the result: confirmed gets the user returned by the login call, and cancelled
     * runs after Cancel hides the dialog.
     */
    public interface IListener
        {
        public void confirmed(DOEnt_User.DOUser user);

        public void cancelled();
        }

    /**
     * No-op implementation of IListener, so callers override only the callback they need.
     */
    public static class Adapter implements IListener
        {
        @Override
        public void confirmed(DOEnt_User.DOUser user)
            {
            }

        @Override
        public void cancelled()
            {
            }
        }

    /**
     * Twice the button margin, used both for the content border and as the gap in the text grid.
     */
    private final int             margin       = VgsDef.BoardBtn.ButtonMargin * 2;
    private final transient Border brdMargin    = new EmptyBorder(margin, margin, margin, margin);

    private final BoardDialogTitle      pHeader     = new BoardDialogTitle(this, "font-awesome-\uf007", "");
    private final JvComponent           pContent    = new JvComponent(this);
    private final JvComponent           pText       = new JvComponent(this);
    private final JvTouchEdit              txtUserName = new JvTouchEdit(this, null, false);
    private final JvTouchEdit              txtPassword = new JvTouchEdit(this, null, true);
    private final ErrorMessagePanel     pError      = new ErrorMessagePanel(this);
    private final JvAction              aOk         = new OkAction(this);
    private final JvAction              aCancel     = new CancelAction(this);
    private final BoardDialogButtonPanel  pFooter;
    private final transient IListener         listener;




    public FrmSupervisorLogin(IvHR hr, IListener listener, boolean escapeEnabled)
        {
        super(hr);
        // Footer buttons are laid out from this array in the order OK, Cancel.
        pFooter = new BoardDialogButtonPanel(this, new JvAction[]{aOk, aCancel});

        this.listener = listener;
        // Whether pressing Escape may close the dialog is left to the caller; execute(listener)
        // turns it on.
        setEscapeClose(escapeEnabled);

        setLayout(new BorderLayout());
        add(pHeader, BorderLayout.NORTH);
        add(pContent, BorderLayout.CENTER);
        add(pFooter, BorderLayout.SOUTH);

        VgsDef.Text.TextFieldFont.assignTo(txtUserName);
        VgsDef.Text.TextFieldFont.assignTo(txtPassword);

        pContent.setBorder(brdMargin);
        pContent.setLayout(new JvBlockLayout());
        pContent.add(pText);
        pContent.add(pError);

        // The text panel is four button widths wide and one text field tall, so the two fields sit
        // side by side in one row.
        pText.setPreferredSize(4 * VgsDef.BoardBtn.ButtonSize, txtUserName.getPreferredSize().height);
        pText.setLayout(new JvGridLayout(2, 1, margin, 0));
        pText.add(JvGridLayout.encode(0, 0, 1, 1), txtUserName);
        pText.add(JvGridLayout.encode(1, 0, 1, 1), txtPassword);

        txtUserName.setDefaultFocus(true);
        }

    public static void execute(IListener listener, boolean escapeEnabled)
        {
        FrmSupervisorLogin frm = new FrmSupervisorLogin(null, listener, escapeEnabled);
        frm.showDialog();
        }

    public static void execute(IListener listener)
        {
        execute(listener, true);
        }

    /**
     * Keeps the dialog's position but resizes it to its preferred size, so showing or hiding the
     * error panel grows or shrinks the dialog.
     */
    private void recalcSize()
        {
        Rectangle r = getBounds();
        Dimension ps = getPreferredSize();
        setBounds(r.x, r.y, ps.width, ps.height);
        }

    @Override
    protected void doBeforeShow()
        {
        super.doBeforeShow();

        pHeader.setTitle(CFG.getLang().Common.SupervisorLogin.getText());

        txtUserName.setTextHint(CFG.getLang().Common.UserName.getText());
        txtPassword.setTextHint(CFG.getLang().Common.Password.getText());
        // The password is cleared on every showing, while a user name already typed into this
        // instance is kept.
        txtPassword.setText("");

        // Focus goes to the user name while it is empty and to the password once a name is
        // present.
        if (JvString.getNull(txtUserName.getText()) == null)
            txtUserName.setDefaultFocus(true);
        else
            txtPassword.setDefaultFocus(true);

        // Any error left from an earlier attempt is hidden before showing, and the size is
        // recomputed to match.
        pError.setVisible(false);
        recalcSize();
        }

    /**
     * While a login is in progress, OK shows its loading state and both actions are disabled, so
     * the request can't be sent twice or cancelled halfway.
     */
    private void setWaitStatus(boolean wait)
        {
        aOk.setEnabled(!wait);
        aOk.setLoading(wait);
        aCancel.setEnabled(!wait);
        }

    private class OkAction extends JvAction
        {
        public OkAction(IvHR hr)
            {
            super(hr);
            setIconName("font-awesome-\uf00c");
            setEnabled(true);
            putValue("AcceleratorKey", super.getSimpleKeyStroke(KeyEvent.VK_ENTER));
            }

        @Override
        public void execute(ActionEvent e)
            {
            setWaitStatus(true);
            JvThreadUtils.run(new Thread()
                {
                @Override
                public void run()
                    {
                    try
                        {
                        // The password is passed as plain text from the field; the call returns a
                        // result whose User field is handed to the listener.
                        DOEnt_User.DOUser user = WsBO.login_login(CFG.getCurrWorkstation().WorkstationId.getString(),
                                                       txtUserName.getText(), txtPassword.getText(), null, true).User;

                        // The listener runs before the dialog hides, and a null listener still
                        // lets a successful login close the dialog.
                        if (listener != null)
                            listener.confirmed(user);
                        hideDialog();
                        }
                    catch (Throwable t)
                        {
                        // Any Throwable, from the service or from the listener, is logged and
                        // shown in the error panel; the dialog is then resized and repainted so
                        // the message fits.
                        LOG.error(t);
                        pError.setText(JvUtils.getErrorMessage(t));
                        pError.setVisible(true);
                        recalcSize();
                        pContent.revalidate();
                        pContent.repaint();
                        }
                    finally
                        {
                        // The actions are re-enabled after both success and failure.
                        setWaitStatus(false);
                        }
                    }
                });
            }
        }

    private class CancelAction extends JvAction
        {
        public CancelAction(IvHR hr)
            {
            super(hr);
            setIconName("font-awesome-\uf00d");
            putValue("AcceleratorKey", super.getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
            }

        @Override
        public void execute(ActionEvent e)
            {
            // The dialog is hidden before the listener is told; a null listener only closes the
            // dialog.
            hideDialog();
            if (listener != null)
                listener.cancelled();
            }
        }
    }
