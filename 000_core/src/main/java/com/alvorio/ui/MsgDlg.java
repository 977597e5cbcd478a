/*
 * Builds a dialog with a title at the top, a centred html message in the middle and one equally
 * wide button per MsgDlgBtn along the bottom. Each button runs a BtnAction that calls answer,
 * which hides the dialog and reports the button to the listener at most once, guarded by the
 * answered flag. The static showDialog overloads build and show the dialog on the Swing event
 * thread, running at once when already on it and queuing the work otherwise. showConfirm,
 * showError and showMessage only choose the icon, title and buttons, and wrapText escapes plain
 * text so its markup characters show literally in the message.
 */
package com.alvorio.ui;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtITL;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The message box of the board: an icon, a title, a message and a row of buttons. It may be
 * opened from any thread; when a button is pressed the dialog closes and the listener (on the
 * Swing event thread) hears which MsgDlgBtn it was.
 */
public class MsgDlg extends BoardDialogBase {
    private final IMsgDlgListener listener;
    private final JvComponent pButtons = new JvComponent(this);
    /**
     * Set by the first accepted answer; any later press, even of another button, is ignored.
     */
    private boolean answered = false;

    public MsgDlg(IvHR owner, String iconName, String title, String message, IMsgDlgListener listener, MsgDlgBtn... buttons) {
        super(owner);
        this.listener = listener;
        // Closing by Escape is turned off, leaving the buttons as the way to answer.
        setEscapeClose(false);
        setLayout(new BorderLayout());

        add(new BoardDialogTitle(this, iconName, title), BorderLayout.NORTH);

        JvLabel lblMessage = new JvLabel(this);
        // the message may carry html markup (callers pass getHtmlString texts); only breaks are converted
        lblMessage.setText("<html><div style='text-align:center'>" + (message == null ? "" : message.replace("\n", "<br/>")) + "</div></html>");
        lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
        lblMessage.setForeground(Color.BLACK);
        lblMessage.setBorder(new EmptyBorder(margin * 2, margin * 2, margin * 2, margin * 2));
        VgsDef.Text.SubTitleFont.assignTo(lblMessage);
        add(lblMessage, BorderLayout.CENTER);

        pButtons.setOpaque(false);
        // One row with any number of columns gives every button the same width, with margin
        // between them.
        pButtons.setLayout(new GridLayout(1, 0, margin, margin));
        pButtons.setBorder(new EmptyBorder(margin, margin, margin, margin));
        for (MsgDlgBtn btn : buttons)
            pButtons.add(new JvAppleBtn(this, new BtnAction(this, btn)));
        add(pButtons, BorderLayout.SOUTH);

        // The width is at least six button sizes and grows with the button count; for example,
        // with ButtonSize 40 and margin 5, two buttons need (80 + 5) * 2 + 5 = 175, so 240 is
        // used. The height stays whatever the layout prefers.
        int w = Math.max(VgsDef.BoardBtn.ButtonSize * 6, (VgsDef.BoardBtn.ButtonSize * 2 + margin) * buttons.length + margin);
        setPreferredSize(w, getPreferredSize().height);
    }

    /** Closes the dialog and tells the listener once, whatever button is pressed. */
    public void answer(MsgDlgBtn btn) {
        // A disabled button is refused, but a null button passes and is reported to the listener
        // as null.
        if (answered || (btn != null && !btn.isEnabled()))
            return;
        answered = true;
        // Hides first, so the listener runs after the dialog is gone.
        hideDialog();
        if (listener != null)
            listener.btnClicked(btn);
    }

    public static void showDialog(final String iconName, final String title, final String message, final IMsgDlgListener listener, final MsgDlgBtn... buttons) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                new MsgDlg(null, iconName, title, message, listener, buttons).showDialog();
            }
        };
        // From a thread other than the event thread this returns before the dialog is built or
        // shown.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    public static void showDialog(String iconName, FtITL title, FtITL message, IMsgDlgListener listener, MsgDlgBtn... buttons) {
        // A null FtITL is passed on as a null string, and a null message becomes empty text in the
        // label.
        showDialog(iconName, title == null ? null : title.getText(), message == null ? null : message.getText(), listener, buttons);
    }

    /** Yes / No question. */
    public static void showConfirm(String message, IMsgDlgListener listener) {
        showDialog("question.png", com.alvorio.library.CFG.getLang().Common.Confirm.getText(), message, listener, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
    }

    public static void showError(String title, String message, IMsgDlgListener listener) {
        showDialog("error.png", title, message, listener, MsgDlgBtn.btnOk);
    }

    public static void showMessage(String message) {
        showMessage(message, null);
    }

    public static void showMessage(String message, IMsgDlgListener listener) {
        showDialog("info.png", com.alvorio.library.CFG.getLang().Common.Info.getText(), message, listener, MsgDlgBtn.btnOk);
    }

    /** Escapes text for an html label and keeps its line breaks. */
    public static String wrapText(String text) {
        if (text == null)
            return "";
        // The ampersand is replaced first so the entities added next are not escaped again. A CRLF
        // is folded to a single newline before breaks are added, so each line end gives one break
        // and no stray carriage return.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "\n").replace("\n", "<br/>");
    }

    /** The action behind one dialog button. */
    private class BtnAction extends JvAction {
        private final MsgDlgBtn btn;

        BtnAction(IvHR owner, MsgDlgBtn btn) {
            super(owner);
            this.btn = btn;
            setIconName(btn.getIconName());
            // Without a caption, the description becomes the caption. The description is used as
            // the hint only when a caption exists, so it is never shown twice.
            setCaption(btn.getCaption() != null ? btn.getCaption() : btn.getDescription());
            if (btn.getCaption() != null && btn.getDescription() != null)
                setTextHint(btn.getDescription());
            // A disabled button's action is disabled as well, and answer checks isEnabled again
            // before accepting a press.
            setEnabled(btn.isEnabled());
        }

        @Override
        public void execute(ActionEvent e) {
            answer(btn);
        }
    }
}
