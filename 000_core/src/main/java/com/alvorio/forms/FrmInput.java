/*
 * Builds a board dialog that asks for one line of text and reports the outcome to a
 * FrmInputAdapter. Ok and Enter both go through confirm, which sets answered, hides the dialog and
 * passes the text to done. Any other end reaches destroy with answered still false, so aborted is
 * reported there. The listener therefore hears at most one of the two.
 */
package com.alvorio.forms;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A board dialog that asks for one line of text: a title, an optional hint above the field and a
 * default text. Ok (or Enter) hands the text to done; cancel, Escape or closing hands aborted.
 */
public class FrmInput extends BoardDialogBase {
    private final JTextField txtInput = new JTextField();
    private final FrmInputAdapter listener;
    /**
     * Set before any report, so that confirm and destroy never both reach the listener.
     */
    private boolean answered = false;

    public FrmInput(IvHR owner, String iconName, String title, String hint, String defaultText, FrmInputAdapter listener) {
        super(owner);
        this.listener = listener;
        setEscapeClose(true);
        setLayout(new BorderLayout());
        add(new BoardDialogTitle(this, iconName, title), BorderLayout.NORTH);

        JvComponent pContent = new JvComponent(this);
        pContent.setLayout(new BorderLayout(margin, margin));
        pContent.setBorder(new EmptyBorder(margin * 2, margin * 2, margin * 2, margin * 2));
        if (hint != null) {
            JvLabel lblHint = new JvLabel(this, hint);
            VgsDef.Text.SubTitleFont.assignTo(lblHint);
            lblHint.setForeground(VgsDef.Text.SubTitleColor);
            pContent.add(lblHint, BorderLayout.NORTH);
        }
        VgsDef.Text.TextFieldFont.assignTo(txtInput);
        // A null default text becomes an empty field.
        txtInput.setText(defaultText == null ? "" : defaultText);
        // The default text starts selected, so the first key typed replaces it.
        txtInput.selectAll();
        // Enter in the field takes the same path as the Ok button.
        txtInput.addActionListener(e -> confirm());
        pContent.add(txtInput, BorderLayout.CENTER);
        add(pContent, BorderLayout.CENTER);

        add(new BoardDialogButtonPanel(this, new JvAction[] {new OkAction(this), new CancelAction(this)}), BorderLayout.SOUTH);
        // Six button sizes wide; the height stays what the layout asks for.
        setPreferredSize(VgsDef.BoardBtn.ButtonSize * 6, getPreferredSize().height);
    }

    /** Opens the dialog; may be called from any thread. */
    public static void execute(final String iconName, final String title, final String hint, final String defaultText, final FrmInputAdapter listener) {
        // Built with a null owner, and always shown on the Swing thread.
        Runnable r = () -> new FrmInput(null, iconName, title, hint, defaultText, listener).showDialog();
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    @Override
    public void showDialog() {
        super.showDialog();
        // The focus request is queued so that it runs after the events that showing the dialog
        // starts.
        SwingUtilities.invokeLater(txtInput::requestFocusInWindow);
    }

    public String getText() {
        return txtInput.getText();
    }

    private void confirm() {
        answered = true;
        // The text is read before hideDialog, because closing may lead to destroy.
        String text = txtInput.getText();
        hideDialog();
        if (listener != null)
            listener.done(text);
    }

    /** Any close without Ok reports aborted. */
    @Override
    protected void destroy() {
        // The parent's teardown runs first, and aborted is reported after it, once only.
        super.destroy();
        if (!answered && listener != null) {
            answered = true;
            listener.aborted();
        }
    }

    private class OkAction extends JvAction {
        OkAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
            setCaption(CFG.getLang().Common.Ok.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            confirm();
        }
    }

    private class CancelAction extends JvAction {
        CancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
            setCaption(CFG.getLang().Common.Abort.getText());
        }

        @Override
        public void execute(ActionEvent e) {
            // Cancel only hides the dialog; aborted comes from destroy, because answered is still
            // false.
            hideDialog();
        }
    }
}
