/*
 * Implements the wallet payment method of the point-of-sale sale flow. A detail panel gets a media
 * code in one of three ways: a card reader that types characters ending in a newline (caught by a
 * toolkit-wide key listener), an external read event, or manual entry. On confirm, it looks up the
 * media through the web service and checks that it is active. It then works out the available
 * credit, less amounts already on splits for the same wallet, and may reduce the split before
 * filling in the wallet details. Later, validate and voidPayment either place or void a hold on
 * the internal portfolio and try to print a receipt, or hand the payment to an external gift-card
 * processor plugin chosen by the PluginId stored in the split.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.Application;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.EAbort;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_DocTemplate;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.OC;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.EDeviceNotFoundException;
import com.alvorio.plugin.ExternalReadEvent;
import com.alvorio.plugin.IGiftCardProcessor;
import com.alvorio.plugin.PaymentDetailPanel;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPrint_WalletReceipt;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNCCAuthType;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.MsgDlgBtn;
import com.alvorio.ui.MsgDlgSyncAdapter;
import com.alvorio.vcl.JvAbstractLayout;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchEdit;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class PlgPayWallet extends PlgPayBase {

    /**
     * Alias passed to the base constructor together with the Wallet payment type and the icon
     * name.
     */
    final public static String pluginClassAlias = "pay_wallet";


    public PlgPayWallet(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPaymentType.Wallet, "wallet.png");
        // Marks this method as needing validation; validate below is where the hold or external
        // payment is actually made.
        setDetailPanelClass(DetailPanel.class);
        setValidationNeeded(true);
    }

    //=========================================================================================
    // Detail panel
    //=========================================================================================

    public static class DetailPanel extends PaymentDetailPanel implements JvEventDispatcher.Listener {
        /**
         * Side of the square mode buttons, one ninth of the screen height: a 1080-pixel screen
         * gives 120. Both layout managers position components from this value.
         */
        private final int BtnSize = JvGraphics.getScreenHeight() / 9;
        private final JvSlidablePanel pContainer = new JvSlidablePanel(this);
        private final JvComponent pSwipeMode = new JvComponent(this);
        private final JvComponent pManualMode = new JvComponent(this);
        private JvAction aManual = new ManualAction(this);
        private final JvAppleBtn btnManualMode = new JvAppleBtn(this, aManual);
        private JvAction aSwipe = new SwipeAction(this);
        private final JvAppleBtn btnSwipeMode = new JvAppleBtn(this, aSwipe);
        private final JLabel lblPleaseSwipe = new JLabel(CFG.getLang().Payment.PleaseSwipeCard.getText(), JLabel.CENTER);
        private final JvTouchEdit txtCardNumber = new JvTouchEdit(this);
        /**
         * Extra data from an external read event, passed to the media lookup alongside the code.
         * It is set back to null on keyboard swipes and manual confirms, so only event-driven
         * confirms carry it.
         */
        private String mediaData = null;
        /**
         * Restarted on every typed character. If 200 ms pass with no new key, the listener clears
         * the buffer, so only fast input ending in a newline, as from a card reader, counts as a
         * swipe.
         */
        private final Timer keyboardTimer = new Timer(200, new timerEventListener());
        /**
         * Characters typed while in swipe mode, collected until a newline arrives or the timer
         * expires.
         */
        private String keyBuffer = "";
        /**
         * Chooses how the key listener reads typed characters; the two mode actions switch it.
         */
        private boolean manualDataEntry = false;
        /**
         * Registered toolkit-wide in doActivate and removed in doDeactivate and destroy, so it
         * only receives keys while the panel is in use.
         */
        private final transient AppEventAdapter keyboardListener = new AppEventAdapter();


        public DetailPanel(IvHR owner) {
            super(owner);
            setLayout(new BorderLayout());
            setPreferredSize(new Dimension(250, 200));
            add(pContainer);

            // Build slide 1
            pSwipeMode.setLayout(new SwipeLayoutManager());
            pSwipeMode.add(btnManualMode);
            initButton(btnManualMode);

            pManualMode.setLayout(new ManualLayoutManager());
            pManualMode.add(btnSwipeMode);
            initButton(btnSwipeMode);

            VgsDef.Text.TitleFont.assignTo(lblPleaseSwipe);
            lblPleaseSwipe.setForeground(VgsDef.Text.TitleColor);
            pSwipeMode.add(lblPleaseSwipe);

            initTextField(txtCardNumber, CFG.getLang().Payment.CardNumber.getText());

            pContainer.setContent(pSwipeMode);
            // Subscribes to external read events, which are handled in event().
            JvEventDispatcher.addListener("EVENT_ExternalRead", this);
        }

        @Override
        protected void destroy() {
            // Removes the global listener so a destroyed panel stops receiving keystrokes from the
            // whole application.
            Toolkit.getDefaultToolkit().removeAWTEventListener(keyboardListener);
            super.destroy();
        }

        /**
         * Puts the swiped code in the field and clears mediaData so the lookup uses the code
         * alone. It then runs the confirm action, which calls doBeforeConfirm.
         */
        private synchronized void processNewSwipe(String rawData) {
            txtCardNumber.setText(rawData);
            mediaData = null;
            aDetailConfirm.execute(null);
        }

        //=========================================================================================
        // Keyboard event
        //=========================================================================================

        private class AppEventAdapter implements java.awt.event.AWTEventListener {
            @Override
            public void eventDispatched(AWTEvent event) {
                if (event instanceof KeyEvent) {
                    // Only KEY_TYPED events carry the typed character; pressed and released events
                    // are ignored, so each key counts once.
                    if (JvArray.indexOf(event.getID(), new int[]{java.awt.event.KeyEvent.KEY_TYPED}) >= 0) {
                        KeyEvent e = (KeyEvent) event;
                        if (!manualDataEntry) {
                            // A newline ends a swipe. For example, "1", "2", "3" typed within 200
                            // ms of each other and then Enter leads to processNewSwipe("123").
                            if (e.getKeyChar() == '\n') {
                                keyboardTimer.stop();
                                if (keyBuffer != "") {
                                    try {
                                        processNewSwipe(keyBuffer);
                                    } finally {
                                        // Cleared in finally, so a failed lookup or an aborted
                                        // confirm does not leave old characters in front of the
                                        // next swipe.
                                        keyBuffer = "";
                                    }
                                }
                            } else {
                                keyBuffer = keyBuffer + e.getKeyChar();
                                // Restarting pushes the 200 ms expiry forward from this keystroke.
                                keyboardTimer.restart();
                            }
                        } else {
                            // In manual mode, characters go to the focused text field as usual;
                            // only Enter matters here, and it confirms once the field is not
                            // empty.
                            if (e.getKeyChar() == '\n') {
                                if (!txtCardNumber.getText().isEmpty()) {
                                    mediaData = null;
                                    aDetailConfirm.execute(null);
                                }
                            }
                        }
                    }
                }
            }
        }

        private class timerEventListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Expiry means typing was too slow to be a reader, so the partial buffer is
                // dropped. The Swing timer repeats, so it is stopped here.
                keyBuffer = "";
                keyboardTimer.stop();
            }
        }

        //=========================================================================================
        // Misc
        //=========================================================================================

        private void initTextField(JvTouchEdit txt, String hint) {
            txt.setTextHint(hint);
            VgsDef.Text.TextFieldFont.assignTo(txt);
            // The text field always goes into the manual slide.
            pManualMode.add(txt);
        }

        private void initButton(JvAppleBtn btn) {
            VgsDef.BoardBtn.CaptionFont.assignTo(btn);
            btn.setBackground(VgsDef.BoardBtn.BGColor);
            btn.setPreferredSize(new Dimension(BtnSize, BtnSize));
        }

        //=========================================================================================
        // Layout managers
        //=========================================================================================

        private class SwipeLayoutManager extends JvAbstractLayout {
            @Override
            protected void doResize(Container parent) {
                // The label takes the width left over beside the button, and the button sits at
                // the right edge. With width 250 and BtnSize 120, the label is 130 wide.
                lblPleaseSwipe.setBounds(0, 0, getWidth() - BtnSize, BtnSize);
                btnManualMode.setBounds(getWidth() - BtnSize, 0, BtnSize, BtnSize);
            }
        }

        private class ManualLayoutManager extends JvAbstractLayout {
            private static final int margin = 10;

            @Override
            protected void doResize(Container parent) {
                btnSwipeMode.setBounds(0, 0, BtnSize, BtnSize);

                int txt_height = txtCardNumber.getPreferredSize().height;
                // The field starts one margin to the right of the button. With width 250 and
                // BtnSize 120, it sits at x 130 and is 120 wide.
                txtCardNumber.setBounds(BtnSize + margin, margin, getWidth() - BtnSize - margin, txt_height);
            }
        }

        //=========================================================================================
        // User interface
        //=========================================================================================

        @Override
        protected void doBeforeConfirm() {
            // Runs before the split is confirmed; an EUserException or EAbort thrown here stops
            // the confirm.
            super.doBeforeConfirm();

            // The message panel covers the web-service lookup and is hidden in finally, even if
            // the lookup throws.
            FrmMain.getInstance().showMessagePanel();
            FrmMain.getInstance().setMessageText(CFG.getLang().Payment.CheckingWallet.getText());

            DOMediaRef media;
            try {
                media = WsBO.media_LookupByMediaCode(txtCardNumber.getText(), mediaData);
            } finally {
                FrmMain.getInstance().hideMessagePanel();
            }

            // When the lookup returns null, none of the steps below run and the split is left as
            // it was.
            if (media != null) {
                // Only media in Active status can pay; any other status raises a user error that
                // shows the status description.
                if (!media.MediaStatus.isLookup(LkSNTicketStatus.Active)) {
                    throw new EUserException(CFG.getLang().Media.MediaStatusNotValid.getText(media.MediaStatus.getHtmlLookupDesc(CFG.getLang())));
                }

                DOPayment.Split split = getSplit();
                long availCredit = 0;
                long alreadySelectedCredit = 0;

                // A positive external balance takes priority. Otherwise the internal balance plus
                // the credit limit is used: balance 50 with limit 20 gives 70.
                if (media.ExtMediaRef.WalletBalance.getMoney() > 0) {
                    availCredit = media.ExtMediaRef.WalletBalance.getMoney();
                } else {
                    availCredit = media.WalletBalance.getMoney() + media.WalletCreditLimit.getMoney();
                }

                // Recalculate available credit
                for (DOPayment.Split split1 : getSplitList()) {
                    // A split counts toward this wallet by its media code when the media has no
                    // portfolio, and by its portfolio id otherwise.
                    if ((media.PortfolioId.isNull() && split1.Detail.Wallet.MediaCode.isSameString(media.MediaCalcCode)) || (!media.PortfolioId.isNull() && split1.Detail.Wallet.PortfolioId.isSameString(media.PortfolioId))) {
                        alreadySelectedCredit += split1.Amount.getMoney();
                    }
                }
                // For example, 70 available with 30 already on another split of the same portfolio
                // leaves 40.
                availCredit -= alreadySelectedCredit;

                String sBalance = CFG.getMainCurrencyFormatter().format(availCredit);
                // Credit checks apply only to positive amounts; refunds and zero amounts go
                // straight to filling the split.
                if (split.Amount.getMoney() > 0) { // Sale
                    if (availCredit <= 0) {
                        MsgDlg.showDialog("warning.png", CFG.getLang().Payment.WalletBalanceTooShort.getText(sBalance), null, null, MsgDlgBtn.btnOk);
                        throw new EAbort();
                    }
                    if (availCredit < split.Amount.getMoney()) {
                        MsgDlgSyncAdapter dlgListener = new MsgDlgSyncAdapter();
                        // Blocks until the user answers. Yes shrinks the split to the available
                        // credit: 60 due with 40 available makes the split 40.
                        MsgDlg.showDialog(null, CFG.getLang().Payment.WalletBalanceTooShort.getText(sBalance), CFG.getLang().Payment.WalletUseResidual.getText(), dlgListener, MsgDlgBtn.btnYes, MsgDlgBtn.btnNo);
                        if (dlgListener.waitForResult() != MsgDlgBtn.btnYes) {
                            throw new EAbort();
                        }
                        split.Amount.setMoney(availCredit);
                        split.CurrencyAmount.setMoney(availCredit);
                    }
                }

                // Fill split
                split.PayMethodId.setString(getPluginInstance().getPluginId());
                split.DescDetail1.setString(CFG.getLang().Payment.WalletMediaCode.getText(txtCardNumber.getText()));
                split.DescDetail2.setString(null);

                // Clearing first means no detail from an earlier media or method stays in the
                // split.
                split.Detail.clear();
                split.Detail.Wallet.PortfolioId.assign(media.PortfolioId);
                split.Detail.Wallet.MediaCode.setString(txtCardNumber.getText());
                split.Detail.Wallet.MediaTDSSN.assign(media.MediaCalcCode);
                split.Detail.Wallet.MediaData.setString(mediaData);
                // prepareWalletReceipt subtracts the payment from this value to print the final
                // balance.
                split.Detail.Wallet.InitialBalance.assign(media.WalletBalance); // For printing purposes only
                split.Detail.Wallet.AccountCode.assign(media.AccountCode);
                split.Detail.Wallet.AccountName.assign(media.AccountName);
                // True when the code came from a swipe or an external read, false in manual mode.
                split.Detail.Wallet.Swiped.setBoolean(!manualDataEntry);

                // External wallet
                if (media.ExtMediaRef.WalletBalance.getMoney() > 0) {
                    // Only external wallets get a PluginId; sendRequest uses a null PluginId to
                    // choose the internal portfolio path.
                    split.Detail.Wallet.PluginId.assign(media.ExtMediaRef.PluginId);
                }
            }
        }

        @Override
        public void event(final Object data, final String eventCode) {
            if (data != null) {
                if (data instanceof ExternalReadEvent) {
                    final ExternalReadEvent event = (ExternalReadEvent) data;

                    // Reads are handled only during the payment or ticket refund steps, and a code
                    // already in the field is not confirmed again.
                    if (SaleFlow.getStepPayment().isActive() || SaleFlow.getStepTicketRefund().isActive()) {
                        if (!JvString.isSameText(txtCardNumber.getText(), event.mediaCode)) {
                            // UI work is queued onto the Swing event thread; the Thread object
                            // serves only as the Runnable and is not started.
                            SwingUtilities.invokeLater(new Thread() {
                                @Override
                                public void run() {
                                    txtCardNumber.setText(event.mediaCode);
                                    // Keeps the event's media data so the lookup receives it along
                                    // with the code.
                                    mediaData = event.mediaData;
                                    try {
                                        aDetailConfirm.execute(null);
                                    } catch (Throwable t) {
                                        // No caller catches errors on the event queue, so they are
                                        // passed to the application handler here.
                                        Application.handleException(t);
                                    }
                                }
                            });
                        }
                    }
                }
            }
       }

        //=========================================================================================
        // Actions
        //=========================================================================================

        private class ManualAction extends JvAction {

            public ManualAction(IvHR owner) {
                super(owner);
                setCaption(CFG.getLang().Payment.ManualMode.getText());
                setIconName("font-awesome-\uf11c");
            }

            @Override
            public void execute(ActionEvent e) {
                // Set before the slide so typed keys go to the field and are no longer buffered as
                // a swipe.
                manualDataEntry = true;
                pContainer.slide(pManualMode, JvSlidablePanel.AnimationEffect.R2L, txtCardNumber);
                // Focus is requested after a 200 ms pause that follows the start of the slide.
                JvThreadUtils.sleep(200);
                txtCardNumber.requestFocus();
            }
        }

        private class SwipeAction extends JvAction {

            public SwipeAction(IvHR owner) {
                super(owner);
                setCaption(CFG.getLang().Payment.SwipeMode.getText());
                setIconName("brdgly-swipe.png");
            }

            @Override
            public void execute(ActionEvent e) {
                // From here on, typed characters are buffered again as swipe input.
                manualDataEntry = false;
                pContainer.slide(pSwipeMode, JvSlidablePanel.AnimationEffect.L2R);
            }
        }

        //=========================================================================================
        // Activation functions
        //=========================================================================================

        @Override
        protected void doActivate() {
            // Only key events are listened to. In manual mode, focus returns to the field on each
            // activation.
            Toolkit.getDefaultToolkit().addAWTEventListener(keyboardListener, AWTEvent.KEY_EVENT_MASK);
            if (manualDataEntry) {
                txtCardNumber.requestFocus();
            }
        }

        @Override
        protected void doDeactivate() {
            Toolkit.getDefaultToolkit().removeAWTEventListener(keyboardListener);
        }

        @Override
        protected void doReset() {
            // Clears the entered code and event data; the mode and key buffer are kept.
            txtCardNumber.setText("");
            mediaData = null;
        }
    }

    //=========================================================================================
    // Plugin activation
    //=========================================================================================

    @Override
    protected void doInit() {
        // Nothing needs opening, so the plugin is marked active at once.
        setStatus(PlgStatus.Active, "");
    }

    //=========================================================================================
    // Wallet processing
    //=========================================================================================

    @Override
    public boolean validate(DOPayment.Split split) {
        // A zero amount counts as a Sale and a negative one as a Refund.
        return sendRequest(split, split.Amount.getMoney() >= 0 ? LkSNCCAuthType.Sale : LkSNCCAuthType.Refund);
    }

    @Override
    public boolean voidPayment(DOPayment.Split split) {
        // On the internal path, VoidSale releases the hold that validate placed.
        return sendRequest(split, LkSNCCAuthType.VoidSale);
    }

    private boolean sendRequest(DOPayment.Split split, LookupItem reqType) {
        boolean result = false;

        // A null PluginId marks an internal wallet, as set in doBeforeConfirm.
        if (split.Detail.Wallet.PluginId.isNull()) {
            if (reqType.isLookup(LkSNCCAuthType.Sale, LkSNCCAuthType.Refund)) {
                // This is an internal voucher -> tell portfolio on hold balance
                String portfolioSlotHoldId = WsBO.portfolio_HoldWalletPayment(split.Detail.Wallet.PortfolioId.getString(), split.Amount.getMoney());
                // The hold id is stored in the split; a later void reads it back, so a void
                // depends on a hold having been placed first. A refund passes its negative amount
                // unchanged.
                split.Detail.Wallet.PortfolioSlotHoldId.setString(portfolioSlotHoldId);
                result = true;
            } else {
                // Void the payment on hold
                WsBO.portfolio_VoidWalletPaymentOnHold(split.Detail.Wallet.PortfolioSlotHoldId.getString());
                result = true;
            }
            // Runs only if the portfolio call did not throw; otherwise the exception leaves this
            // method before printing.
            tryPrintReceipt(split, reqType);
        } else {
            FrmMain.getInstance().showMessagePanel();
            FrmMain.getInstance().setMessageText(CFG.getLang().Auth.SendRequest.getText());

            try {
                PluginBase plg = PluginManager.getPluginInstance(split.Detail.Wallet.PluginId.getString());
                if (plg != null) {
                    // The request type is not passed on; the processor gets the code, the media
                    // data and the amount. A plugin that is not an IGiftCardProcessor leaves the
                    // result false with no error.
                    if (plg instanceof IGiftCardProcessor) {
                        ((IGiftCardProcessor) plg).pay(split.Detail.Wallet.MediaCode.getString(), split.Detail.Wallet.MediaData.getString(), split.Amount.getMoney());
                        result = true;
                    }
                } else {
                    // Thrown only to reach the handler below, which reports it like any processor
                    // failure.
                    throw new RuntimeException(CFG.getLang().Plugin.PluginNotFound.getText());
                }
            } catch (Throwable t) {
                LOG.error(t);
                // The error text is saved on the split and shown for two seconds; the method then
                // returns false.
                split.DescDetail2.setString(t.getMessage());
                FrmMain.getInstance().setMessageText(t.getMessage());
                JvThreadUtils.sleep(2000);
            } finally {
                FrmMain.getInstance().hideMessagePanel();
            }
        }

        return result;
    }

    private DOPrint_WalletReceipt prepareWalletReceipt(DOPayment.Split split, LookupItem ccAuthType) {
        // Builds the print object from the current shop cart, the workstation, the logged user and
        // the wallet details of the split.
        DOPrint_WalletReceipt doc = new DOPrint_WalletReceipt();
        DOShopCart shopCart = SaleFlow.getShopCart();

        // In the configured header, each section sign stands for a line break.
        doc.Transaction.Header.setString(JvString.replace(CFG.getRights().TrnReceiptHeader.getString(), '\u00A7', "\n"));
        doc.Transaction.TransactionFiscalDate.assign(shopCart.Transaction.TransactionFiscalDate);
        doc.Transaction.TransactionDateTime.assign(shopCart.Transaction.TransactionDateTime);
        doc.Transaction.TransactionSerial.assign(shopCart.Transaction.TransactionSerial);
        doc.Transaction.StationSerial.assign(shopCart.Transaction.StationSerial);
        doc.Transaction.LicenseId.assign(shopCart.Transaction.LicenseId);
        doc.Transaction.LicenseCode.assign(shopCart.Transaction.LicenseCode);
        // -- From session --
        doc.Transaction.WorkstationCode.setString(CFG.getCurrWorkstation().WorkstationCode.getString());
        doc.Transaction.WorkstationName.setString(CFG.getCurrWorkstation().WorkstationName.getString());
        doc.Transaction.LocationCode.setString(CFG.getCurrWorkstation().LocationCode.getString());
        doc.Transaction.LocationName.setString(CFG.getCurrWorkstation().LocationName.getString());
        // -- From user account --
        doc.Transaction.UserCode.assign(CFG.getCurrUser().AccountCode);
        doc.Transaction.UserName.assign(CFG.getCurrUser().AccountName);
        // Supervisor fields are filled only when a supervisor is logged in.
        if (CFG.getSupUser() != null) {
            doc.Transaction.SuperUserName.assign(CFG.getSupUser().AccountName);
            doc.Transaction.SuperUserCode.assign(CFG.getSupUser().AccountCode);
        }
        doc.Transaction.TransactionType.assign(shopCart.Transaction.TransactionType);
        doc.Transaction.TransactionTypeDesc.setString(shopCart.Transaction.TransactionType.getLookupDesc(CFG.getLang()));
        // -- TDSSN --
        if (!shopCart.Transaction.TransactionSerial.isNull() && !shopCart.Transaction.StationSerial.isNull()) {
            doc.Transaction.TDSSN.setString(SnappUtils.getVisualTDSSN(LkSNEntityType.Transaction, shopCart.Transaction.LicenseId, shopCart.Transaction.StationSerial, shopCart.Transaction.TransactionFiscalDate, shopCart.Transaction.TransactionSerial));
        } else {
            doc.Transaction.TDSSN.setString("");
        }
        // -- PNR --
        doc.Transaction.PNR.assign(shopCart.Reservation.SaleCode);

        // Wallet payment
        doc.WalletPayment.CCAuthType.setLkValue(ccAuthType);
        doc.WalletPayment.CCAuthTypeDesc.setString(ccAuthType.getDescription(CFG.getLang()));
        // -- Card info --
        doc.WalletPayment.MediaCode.assign(split.Detail.Wallet.MediaCode);
        doc.WalletPayment.MediaTDSSN.assign(split.Detail.Wallet.MediaTDSSN);
        // -- Amounts --
        doc.WalletPayment.PaymentAmount.assign(split.Amount);
        doc.WalletPayment.InitialBalance.assign(split.Detail.Wallet.InitialBalance);
        // Final balance is initial minus payment: initial 100 with payment 30 gives 70, and a
        // refund of -30 gives 130. The initial value is the internal balance only, without credit
        // limit or external balance.
        doc.WalletPayment.FinalBalance.setMoney(doc.WalletPayment.InitialBalance.getMoney() - doc.WalletPayment.PaymentAmount.getMoney());
        doc.WalletPayment.AccountCode.assign(split.Detail.Wallet.AccountCode);
        doc.WalletPayment.AccountName.assign(split.Detail.Wallet.AccountName);

        return doc;
    }

    private boolean tryPrintReceipt(DOPayment.Split split, LookupItem ccAuthType) {
        // True only when a receipt was printed. When no template id is configured, nothing is
        // attempted.
        boolean result = false;

        if (!CFG.getRights().WalletReceipt_DocTemplateId.isNull()) {
            try {
                DOPrint_WalletReceipt doc = prepareWalletReceipt(split, ccAuthType);
                // A template that is not found raises an exception, which is caught and logged
                // below.
                DOEnt_DocTemplate origPrintTemplate = (DOEnt_DocTemplate) OC.getSync(DOEnt_DocTemplate.class, CFG.getRights().WalletReceipt_DocTemplateId.getString());
                if (origPrintTemplate != null) {
                    try {
                        PluginManager.printReceipt(origPrintTemplate.DocTemplate, doc);
                        result = true;
                    } catch (EDeviceNotFoundException e) {
                        // No printing device: receipt is not printed
                    }
                } else {
                    throw new Exception(CFG.getLang().Receipt.ReceiptTemplateNotFound.getString());
                }
            } catch (Throwable t) {
                // Printing errors do not interrupt the transaction
                LOG.error(t);
            }
        }

        return result;
    }

}
