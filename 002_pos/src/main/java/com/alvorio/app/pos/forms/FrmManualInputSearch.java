/*
 * Lets the seller type a barcode and sends it to the main POS panel's manualInput on a worker
 * thread. startSearch checks the input, locks the controls, runs the search and restores the
 * controls in a finally block. Cancel hides the dialog and reports aborted to the listener. A
 * successful search only hides the dialog, so in this class the listener hears about cancellation
 * alone. An EUserException appears inline in red, and every other failure goes to
 * Application.handleException.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.Application;
import com.alvorio.app.pos.ui.TP_PosMain;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRectangle;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.border.EmptyBorder;

/**
 * Represents a form which allows a seller to input a product (usually by barcode).
 */
public class FrmManualInputSearch extends BoardDialogBase {
    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "font-awesome-\uf463", CFG.getLang().Common.ManualInput.getText());
    private final JvComponent pBody = new JvComponent(this);
    private final JvTouchEdit txtInput = new JvTouchEdit(this);
    private final JvLabel lblError = new JvLabel(this, CFG.getLang().Common.Error.getText());

    private final JvAction aOk = new OkAction(this);
    private final JvAction aCancel = new CancelAction(this);
    private final BoardDialogButtonPanel pButtons = new BoardDialogButtonPanel(this, new JvAction[]{aOk, aCancel});

    /**
     * Used only to call aborted on cancel; it may be null, and the cancel path checks for that.
     */
    private transient final IFrmManualInputSearchListener listener;

    public FrmManualInputSearch(IvHR owner, IFrmManualInputSearchListener listener) {
        super(owner);
        this.listener = listener;
        setLayout(new BorderLayout());
        add(pHeader, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pButtons, BorderLayout.SOUTH);

        pBody.setLayout(new JvBlockLayout());
        pBody.setBorder(new EmptyBorder(margin, margin, margin, margin));
        pBody.add(txtInput);
        pBody.add(lblError);

        VgsDef.Text.SectionFont.assignTo(txtInput);
        txtInput.setTextHint(CFG.getLang().Common.InsertBarcode.getText());
        txtInput.setDefaultFocus(true);

        VgsDef.Text.SectionFont.assignTo(lblError);
        lblError.setForeground(Color.RED);
        lblError.setVisible(false);
    }

    @Override
    public void showDialog() {
        // Sizes the dialog from the application area just before it is shown. Width is the larger
        // of a quarter of the app width and the dialog's own preferred width, and height is always
        // a quarter of the app height. Example: a 1920 by 1080 area with a 400-pixel preferred
        // width gives 480 by 270.
        JvRectangle r = Application.getAppRect();
        final Dimension ps = getPreferredSize();
        setPreferredSize(Math.max(r.width / 4, ps.width), r.height / 4);
        super.showDialog();
    }

    public static void execute(IFrmManualInputSearchListener listener) {
        // Creates the dialog with no owner and shows it; the caller gets nothing back except
        // through the listener.
        FrmManualInputSearch frm = new FrmManualInputSearch(null, listener);
        frm.showDialog();
    }

    private void showError(String text) {
        lblError.setText(text);
        lblError.setVisible(true);
        refreshFormSize();
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * An empty barcode is refused on the calling thread, and no work is started.
     */
    private void startSearch(final String barcode, final JvAction action) {
        if (JvString.getNull(barcode) == null) {
            showError(CFG.getLang().Common.PleaseEnterBarcode.getText());
        } else {
            // The action that started the search shows a loading state, and every control is
            // disabled so a second search cannot start while this one runs.
            action.setLoading(true);
            aOk.setEnabled(false);
            aCancel.setEnabled(false);
            txtInput.setEnabled(false);
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    try {
                        // The cast expects Application.tpMain to be a TP_PosMain. If it is not,
                        // the ClassCastException is not an EUserException, so it goes to
                        // Application.handleException.
                        final TP_PosMain pPosMain = (TP_PosMain) Application.tpMain;
                        pPosMain.tpbPosMain.manualInput(barcode, null, false);
                        // The dialog hides only when manualInput returns normally; on error it
                        // stays open for another try.
                        hideDialog();
                    } catch (Throwable t) {
                        if (t instanceof EUserException) {
                            showError(t.getMessage());
                        } else {
                            Application.handleException(t);
                        }
                    } finally {
                        // Runs after success and failure alike. OK is turned back on whatever the
                        // field holds, because this dialog never ties OK to the text.
                        action.setLoading(false);
                        aOk.setEnabled(true);
                        aCancel.setEnabled(true);
                        txtInput.setEnabled(true);
                    }
                }
            });
        }
    }

    private class OkAction extends JvAction {

        public OkAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
            // OK is enabled from the start and never tied to the text; empty input is caught in
            // startSearch instead.
            setEnabled(true);
            putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ENTER));
        }

        @Override
        public void execute(ActionEvent e) {
            startSearch(txtInput.getText(), this);
        }

    }

    private class CancelAction extends JvAction {

        public CancelAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00d");
            putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ESCAPE));
        }

        @Override
        public void execute(ActionEvent e) {
            // Hides first, then tells the optional listener.
            hideDialog();
            if (listener != null) {
                listener.aborted();
            }
        }

    }
}
