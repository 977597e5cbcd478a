/*
 * Gets a media code for a caller from one of three sources: text typed into the barcode field
 * (only with the ManualInput right), an "EVENT_ExternalRead" event, or the literal "last" from the
 * Last Media button. Every source goes through startSearch, which checks the code, locks the
 * controls and runs WsBO.media_LookupByMediaCode on a worker thread. The static execute sets the
 * allowExisting, allowNew and allowVoided flags before the dialog is shown. These flags decide
 * whether the result goes to the listener through mediaCodeAccepted, which then hides the dialog,
 * or is refused with an inline error. The mediaData field is shared state: external reads write
 * it, and later OK searches reuse it.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.Application;
import com.alvorio.JvEventAdapter;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.ExternalReadEvent;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogButtonPanel;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvChangeAdapter;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class FrmMediaPickup extends BoardDialogBase {
    private final BoardDialogTitle pHeader = new BoardDialogTitle(this, "font-awesome-\uf002", CFG.getLang().Common.MediaLookup.getText());
    private final JvComponent pBody = new JvComponent(this);
    private final JvTouchEdit txtBarcode = new JvTouchEdit(this);
    private final JvLabel lblManualInputDisabled = new JvLabel(this, CFG.getLang().Common.WaitingForScan.getText(), JLabel.CENTER);
    private final JvLabel lblError = new JvLabel(this, CFG.getLang().Common.Error.getText());

    private final JvAction aOk = new OkAction(this);
    private final JvAction aCancel = new CancelAction(this);
    private final JvAction aLastMedia = new LastMediaAction(this);
    private final BoardDialogButtonPanel pButtons = new BoardDialogButtonPanel(this, new JvAction[]{aLastMedia, aCancel, aOk});

    private transient final IFrmMediaPickupListener listener;

    /**
     * By default the dialog refuses both existing and unknown media and accepts voided ones;
     * execute overwrites all three flags.
     */
    private boolean allowNew = false;
    private boolean allowExisting = false;
    private boolean allowVoided = true;
    /**
     * A code found in this list is refused before any lookup. It is null when the shorter execute
     * overload is used.
     */
    private String[] aleradyAssingedCodes = null;
    /**
     * Holds the data from the latest external read. OK searches reuse whatever value it last held,
     * and it is null until an external read arrives.
     */
    private String mediaData = null;

    public FrmMediaPickup(IvHR owner, IFrmMediaPickupListener listener) {
        super(owner);
        this.listener = listener;
        setLayout(new BorderLayout());
        add(pHeader, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pButtons, BorderLayout.SOUTH);

        pBody.setLayout(new JvBlockLayout());
        pBody.setBorder(new EmptyBorder(margin, margin, margin, margin));
        // Without the ManualInput right the text field is never added. OK is then left disabled,
        // because both places that enable it need at least 6 characters in that empty field.
        // Searches then come only from external reads or Last Media.
        pBody.add(CFG.getRights().ManualInput.getBoolean() ? txtBarcode : lblManualInputDisabled);
        pBody.add(lblError);

        VgsDef.Text.SectionFont.assignTo(txtBarcode);
        txtBarcode.setTextHint(CFG.getLang().Common.InsertBarcode.getText());
        // Java runs every field initializer before the constructor body, so textChangeAdapter and
        // readEventAdapter are already set here even though they are declared further down.
        txtBarcode.addChangeListener(textChangeAdapter);
        txtBarcode.setDefaultFocus(true);

        final int m = VgsDef.BoardBtn.ButtonMargin;
        VgsDef.Text.SectionFont.assignTo(lblManualInputDisabled);
        lblManualInputDisabled.setFont(lblManualInputDisabled.getFont().deriveFont(Font.ITALIC));
        lblManualInputDisabled.setBorder(new EmptyBorder(m, m, m, m));

        VgsDef.Text.SectionFont.assignTo(lblError);
        lblError.setForeground(Color.RED);
        lblError.setVisible(false);
        // Registers readEventAdapter for external read events, which can start a search without
        // any typing.
        JvEventDispatcher.addListener("EVENT_ExternalRead", readEventAdapter);
    }

    /**
     * Options are set between construction and showDialog. allowLastMedia only controls whether
     * the Last Media button is visible.
     */
    public static void execute(boolean allowExisting, boolean allowNew, boolean allowLastMedia, boolean allowVoided, String[] aleradyAssingedCodes, IFrmMediaPickupListener listener) {
        FrmMediaPickup frm = new FrmMediaPickup(null, listener);
        // options
        frm.allowNew = allowNew;
        frm.allowExisting = allowExisting;
        frm.aLastMedia.setVisible(allowLastMedia);
        frm.aleradyAssingedCodes = aleradyAssingedCodes;
        frm.allowVoided = allowVoided;
        frm.showDialog();
    }

    public static void execute(boolean allowExisting, boolean allowNew, boolean allowLastMedia, boolean allowVoided, IFrmMediaPickupListener listener) {
        // Same as the full overload, with no already-assigned codes.
        execute(allowExisting, allowNew, allowLastMedia, allowVoided, null, listener);
    }

    private void showError(String text) {
        lblError.setText(text);
        lblError.setVisible(true);
        refreshFormSize();
        Toolkit.getDefaultToolkit().beep();
    }

    private final transient JvChangeAdapter textChangeAdapter = new JvChangeAdapter(this) {
        @Override
        public void changed(Object source, Object item) {
            if (lblError.isVisible()) {
                lblError.setVisible(false);
            }
            // OK needs at least 6 characters in the text returned by JvString.getEmpty: "12345"
            // leaves it disabled and "123456" enables it.
            aOk.setEnabled(JvString.getEmpty(txtBarcode.getText()).length() >= 6);
        }
    };

    /**
     * The listener, if any, is told before the dialog hides.
     */
    private void mediaCodeAccepted(String mediaCode, String data, DOMediaRef mediaRef, boolean manualInput){
        if (listener != null) {
            listener.mediaRead(mediaCode, data, mediaRef, manualInput);
        }
        hideDialog();
    }


    private void startSearch(final String mediaCode, final String mediaData, final JvAction action, final boolean manualInput) {
        if (JvString.getNull(mediaCode) == null) {
            showError(CFG.getLang().Common.PleaseEnterBarcodeOrTDSSN.getText());
        } else if (JvArray.contains(mediaCode, aleradyAssingedCodes)) {
            showError(CFG.getLang().Account.MediaLinkedToAnotherAccountError.getText());
        } else {
            // Locks every control, including Cancel. The external read handler treats a disabled
            // Cancel as a running lookup.
            action.setLoading(true);
            aOk.setEnabled(false);
            aCancel.setEnabled(false);
            aLastMedia.setEnabled(false);
            txtBarcode.setEnabled(false);
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    try {
                        final DOMediaRef media = WsBO.media_LookupByMediaCode(mediaCode, mediaData);
                        String acceptedMediaCode = mediaCode;
                        // For a "last" search, the first code of the returned media replaces the
                        // placeholder, so the listener gets a real code. With a null result the
                        // literal "last" is kept.
                        if ("last".equals(acceptedMediaCode) && media != null) {
                            acceptedMediaCode = media.MediaCodes.getArray()[0];
                        }

                        // This check comes before allowExisting. With allowVoided false, a media
                        // status code above 100 is refused even when existing media is allowed;
                        // for example, code 150 shows MediaIsVoided.
                        if(!allowVoided && media != null && media.MediaStatus.getLkValue().getCode() > 100){
                        	showError(CFG.getLang().Common.MediaIsVoided.getText());
                        } else if (allowExisting) {
                            mediaCodeAccepted(acceptedMediaCode, mediaData,  media, manualInput);
                        } else {
                            showError(CFG.getLang().Common.MediaAlreadyExists.getText());
                        }

                    } catch (Throwable t) {
                        // A MediaNotInMemory error is the only failure that can still be accepted.
                        // With allowNew, the original code is accepted with a null media
                        // reference. Without allowNew, its message is shown inline, as for an
                        // EUserException.
                        if (allowNew && EWsException.isErrorCode(t, LkSNErrorCode.MediaNotInMemory)) {
                            mediaCodeAccepted(mediaCode, mediaData, null, manualInput);
                        } else if (t instanceof EUserException || EWsException.isErrorCode(t, LkSNErrorCode.MediaNotInMemory)) {
                            showError(t.getMessage());
                        } else {
                            Application.handleException(t);
                        }
                    } finally {
                        action.setLoading(false);
                        // Restores the controls after every outcome. OK follows the same
                        // 6-character rule as the change listener instead of being forced on.
                        aOk.setEnabled(JvString.getEmpty(txtBarcode.getText()).length() >= 6);
                        aCancel.setEnabled(true);
                        aLastMedia.setEnabled(true);
                        txtBarcode.setEnabled(true);
                    }
                }
            });
        }
    }

    private class OkAction extends JvAction {

        public OkAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf00c");
            setEnabled(false);
            putValue(Action.ACCELERATOR_KEY, getSimpleKeyStroke(KeyEvent.VK_ENTER));
        }

        @Override
        public void execute(ActionEvent e) {
            // Typed searches are marked as manual input and carry the mediaData left by the last
            // external read.
            startSearch(txtBarcode.getText(), mediaData, this, true);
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
            hideDialog();
            if (listener != null) {
                listener.aborted();
            }
        }

    }

    private class LastMediaAction extends JvAction {

        public LastMediaAction(IvHR owner) {
            super(owner);
            setIconName("font-awesome-\uf017");
        }

        @Override
        public void execute(ActionEvent e) {
            // Looks up the placeholder code "last" with no media data and marks it as manual
            // input; startSearch swaps in the real code from the result.
            startSearch("last", null, this, true);
        }

    }


    private final transient JvEventAdapter readEventAdapter = new JvEventAdapter(this) {
        @Override
        public void event(Object data, String eventCode) {
            // Only ExternalReadEvent payloads count, and a read equal to the text already in the
            // field is ignored.
            if(data != null && data instanceof ExternalReadEvent){
                ExternalReadEvent event = (ExternalReadEvent)data;
                if(!JvString.isSameText(txtBarcode.getText(), event.mediaCode)){
                    // invokeLater moves the search onto the Swing event thread. The Thread object
                    // serves only as a Runnable and is never started.
                    SwingUtilities.invokeLater(new Thread(){
                        @Override
                        public void run(){
                            // Cancel is disabled only while a lookup is running.
                            if (!aCancel.isEnabled()) {
                                return;
                            }
                            // Stored before the search so that later OK presses reuse this read's
                            // data. Searches from events use aOk for the loading state and pass
                            // manualInput false.
                            mediaData = event.mediaData;
                            startSearch(event.mediaCode, mediaData, aOk, false);
                        }
                    });
                }
            }
        }
    };


}
