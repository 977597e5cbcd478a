/*
 * Runs either a biometric enrollment or a verification through the first plugin registered as a
 * biometric driver and reports the outcome to an IDlgBiometricListener. The constructor embeds the
 * plugin's panel, subscribes biometricAdapter and starts the operation; the plugin then calls back
 * into the adapter, which forwards the template or the verdict, unsubscribes and hides the dialog.
 * Plugin messages are re-fired as display events, and destroy fires a hide event, aborts the
 * operation and unsubscribes. With no biometric driver the body stays empty and only the close
 * button acts.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.forms.CustBiometricEvent;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.plugin.IBiometricListener;
import com.alvorio.plugin.PlgBiometricBase;
import com.alvorio.plugin.PluginContainer;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOBiometric;
import com.alvorio.ticket.lookup.LkSNBiometricCheckLevel;
import com.alvorio.ticket.lookup.LkSNDriverType;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;

public class DlgBiometric extends BoardDialogBase {
    private final BoardDialogTitle title = new BoardDialogTitle(this, "biometric.png", CFG.getLang().Biometric.Biometric.getText());
    private final JvComponent pBody = new JvComponent(this);
    private final JvComponent pButtons = new JvComponent(this);
    private final BtnNone btnNone = new BtnNone(this);
    private final transient BiometricAdapter biometricAdapter = new BiometricAdapter();

    /**
     * Falls back to the localized anonymous account text when null; used for the title and the
     * display events.
     */
    private final String accountName;
    private final String productName;
    private final transient IDlgBiometricListener listener;
    /**
     * Stays null when no biometric driver is registered, which destroy checks.
     */
    private transient PlgBiometricBase plg = null;

    public DlgBiometric(IvHR owner, String productName, String accountName, IDlgBiometricListener listener, LookupItem bioCheckLevel, ArrayList<DOBiometric> templates) {
        super(owner);

        this.listener = listener;
        this.productName = productName;
        this.accountName = (accountName == null) ? CFG.getLang().Account.AnonymousAccount.getText() : accountName;

        // Square dialog, seven button sizes per side.
        setPreferredSize(VgsDef.BoardBtn.ButtonSize * 7, VgsDef.BoardBtn.ButtonSize * 7);

        title.setTitle(this.accountName);

        setLayout(new BorderLayout());
        add(title, BorderLayout.NORTH);
        add(pBody, BorderLayout.CENTER);
        add(pButtons, BorderLayout.SOUTH);

        pBody.setLayout(new BorderLayout()); // for the driver panel
        pButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        pButtons.add(btnNone);

        ArrayList<PluginContainer> plgList = PluginManager.getPluginContainersByType(LkSNDriverType.Biometric);

        // Use the first biometric driver, if any
        if (plgList.size() > 0) {
            // Cast throws ClassCastException if the instance is not a PlgBiometricBase.
            plg = (PlgBiometricBase) plgList.get(0).getPluginInstance();

            pBody.add(plg.getBiometricPanel(this));

            plg.addListener(biometricAdapter);

            // Verification needs a check level other than None and a non-null template list;
            // anything else enrolls. bioCheckLevel must not be null, since isLookup is called on
            // it directly.
            if (!bioCheckLevel.isLookup(LkSNBiometricCheckLevel.None) && (templates != null))
                plg.verifyTemplate(bioCheckLevel, templates);
            else
                plg.enrollTemplate(true);
        }
    }

    /**
     * Passes level None and no templates so the constructor always takes the enrollment branch.
     */
    public static void showEnrollDialog(String productName, String accountName, IDlgBiometricListener listener) {
        DlgBiometric dlg = new DlgBiometric(null, productName, accountName, listener, LkSNBiometricCheckLevel.None, null);
        dlg.showDialog();
    }

    /**
     * Still falls back to enrollment if bioCheckLevel is None or templates is null.
     */
    public static void showVerifyDialog(String productName, String accountName, IDlgBiometricListener listener, LookupItem bioCheckLevel, ArrayList<DOBiometric> templates) {
        DlgBiometric dlg = new DlgBiometric(null, productName, accountName, listener, bioCheckLevel, templates);
        dlg.showDialog();
    }

    private class BtnNone extends JvAppleBtn {
        public BtnNone(IvHR owner) {
            super(owner);

            setIconName("font-awesome-" + "\uf00d"); // UTF8 for fa-close fa-times fa-remove
            setCaption(CFG.getLang().Common.Close.getText());
            setPreferredSize(VgsDef.BoardBtn.ButtonSize * 2, VgsDef.BoardBtn.ButtonSize);
        }

        @Override
        protected void doClick() {
            // Closing here gives the listener no callback.
            hideDialog();
        }
    }

    /**
     * The listener is optional; without one, results are dropped.
     */
    private void dispatchBiometricTemplate(byte[] bioTemplate, LookupItem bioType) {
        if (listener != null)
            listener.biometricTemplateAcquired(bioTemplate, bioType);
    }

    private void dispatchVerificationResult(boolean isValid) {
        if (listener != null)
            listener.biometricVerificationResult(isValid);
    }

    private class BiometricAdapter implements IBiometricListener {
        // IBiometricListener
        @Override
        public void enrolled(PlgBiometricBase sender, byte[] bioTemplate, LookupItem bioType) {
            // Blocks the plugin's callback thread for two seconds before the template is handed on
            // and the dialog closes.
            JvThreadUtils.sleep(2000L);
            dispatchBiometricTemplate(bioTemplate, bioType);
            // Unsubscribed before hiding so no further callbacks reach the closing dialog.
            sender.removeListener(this);
            hideDialog();
        }

        @Override
        public void fingerPresenceChanged(boolean present) {
        }

        @Override
        public void messageChanged(IBiometricListener.BiometricMsgType msgType, String message) {
            // Relays every message, whatever its type, as a display event labelled with the
            // enrollment text, even during verification.
            JvEventDispatcher.fire(new CustBiometricEvent(CFG.getLang().Biometric.Enrollment.getText(), productName, accountName, message, CustBiometricEvent.Action.Display), "EVENT_CustBiometric");
        }

        /**
         * Failures are ignored, so the dialog stays open until a result arrives or the user closes
         * it.
         */
        @Override
        public void operationFailed(String errorMsg) {
        }

        @Override
        public void bioCheckResult(PlgBiometricBase sender, boolean isValid) {
            // Same order as enrolled, without the delay.
            dispatchVerificationResult(isValid);
            sender.removeListener(this);
            hideDialog();
        }
    }


    @Override
    protected void destroy() {
        if (plg != null) {
            // Sent only when a plugin exists, matching the display events that only plugin
            // messages trigger.
            JvEventDispatcher.fire(new CustBiometricEvent(CFG.getLang().Biometric.Enrollment.getText(), null, null, null, CustBiometricEvent.Action.Hide), "EVENT_CustBiometric");
            
            // Abort stops any pending capture; removing the adapter afterwards keeps late results
            // from calling back into the dialog.
            plg.abortOperation();
            plg.removeListener(biometricAdapter);
        }

        super.destroy();
    }
}
