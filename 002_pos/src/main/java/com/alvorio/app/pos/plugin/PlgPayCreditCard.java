/*
 * Handles credit-card payments at the point of sale through one of three authorization paths
 * chosen by the Authorizer setting. In the Manual path the cashier types an authorization code. In
 * the ExternalPOS path an external payment device runs the whole operation. Any other value uses
 * the integrated path, which posts an authorization request to the web service and polls its
 * status. doLoadConfigProperties parses the JSON settings, sets the detail panel class, binds card
 * and signature reader plugins and flags whether validation is needed; validate, voidPayment,
 * abortValidate and zeroDollarTransaction then branch on that same setting. The external-device
 * methods attach a listener, start an operation and poll the split status or the shared volatile
 * abortRequest flag every 50 ms, while the nested panels fill the split's card detail before
 * confirmation.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvCreditCardUtils;
import com.alvorio.cl.JvGraphics;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOPlgSettings_Pay_CreditCard;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.library.LOG;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.IPlgExtPayListener;
import com.alvorio.plugin.PaymentDetailPanel;
import com.alvorio.plugin.PlgCardReaderBase;
import com.alvorio.plugin.PlgEpdBase;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PlgSignatureReaderBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.plugin.dataobject.DOCreditCard;
import com.alvorio.service.dataobject.DOCmd_CCAuth;
import com.alvorio.ticket.dataobject.DOPayCreditCard;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNAuthorizerType;
import com.alvorio.ticket.lookup.LkSNCCAuthStatus;
import com.alvorio.ticket.lookup.LkSNCCAuthType;
import com.alvorio.ticket.lookup.LkSNCCInputType;
import com.alvorio.ticket.lookup.LkSNCreditCardInputMode;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNImageFormat;
import com.alvorio.ticket.lookup.LkSNLogType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNSignatureInputMode;
import com.alvorio.ticket.lookup.LkSNUploadStatus;
import com.alvorio.ui.MsgDlg;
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
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.Timer;

public class PlgPayCreditCard extends PlgPayBase
{
    /**
     * Filled from the plugin's JSON in doLoadConfigProperties and read by nearly every method, so
     * calls made before loading see only the defaults of a fresh settings object.
     */
    private DOPlgSettings_Pay_CreditCard settings = new DOPlgSettings_Pay_CreditCard();
    public final static String pluginClassAlias = "pay_creditcard";
    /**
     * Cached by getExtPOSDevice; it stays null until a lookup by payment method id finds a device.
     */
    public PlgEpdBase device = null;
    /**
     * Set only when the input mode is Device and a card reader plugin has the same plugin id;
     * while it is null, authorizeCardRead returns false.
     */
    public PlgCardReaderBase plgCardReader  = null;
    /**
     * Bound only for the DeviceIfPresent and ForceDevice signature modes; when non-null, a
     * signature is requested after an approved card read.
     */
    public PlgSignatureReaderBase plgSignatureReader  = null;
    /**
     * One listener instance, added before each external-device operation and removed in that
     * operation's finally block.
     */
    private PlgExtPOSListener plgExtPOSListener = new PlgExtPOSListener();
    /**
     * Read by the 50 ms polling loops and written by extPOSAuthorizerAbortValidate; volatile makes
     * a write from another thread visible to a loop that is already waiting.
     */
    private volatile boolean abortRequest = false;


    public PlgPayCreditCard(IvHR owner)
    {
        // Registers the plugin under pluginClassAlias with the CreditCard payment type and its
        // icon file.
        super(owner, pluginClassAlias, LkSNPaymentType.CreditCard, "pay_creditcard.png");
    }



    @Override
    protected void doLoadConfigProperties(DOPlugin plgInfo)
    {
        super.doLoadConfigProperties(plgInfo);
        // The base properties load first, then the plugin-specific JSON is parsed into settings,
        // which every branch below reads.
        settings.setJSONString(plgInfo.PluginSettings.getString());

        // The Manual path only needs the authorization-code panel; this branch binds no reader
        // plugins.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.Manual))
        {
            setDetailPanelClass(ManAuthorizerDetailPanel.class);

        } else if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
        {
            // The ExternalPOS path uses no detail panel; the device collects everything once
            // validate runs extPOSAuthorizerValidate.
            setValidationNeeded(true);
        }
        else
        {
          // A signature reader is looked up only for the two device signature modes, and the first
          // plugin whose id matches this plugin's id wins.
          if (settings.SignatureInputMode.isLookup(LkSNSignatureInputMode.DeviceIfPresent, LkSNSignatureInputMode.ForceDevice))
            for (PluginBase plugin : PluginManager.getPluginsInstanceOf(PlgSignatureReaderBase.class))
                if (JvString.isSameText(getPluginId(), ((PlgSignatureReaderBase) plugin).pluginId)) {
                    plgSignatureReader = (PlgSignatureReaderBase) plugin;
                    break;
                }

            // Device input binds a card reader plugin by the same id rule; any other input mode
            // uses IntAuthorizerDetailPanel for swipe or typed entry.
            if (settings.InputMode.isLookup(LkSNCreditCardInputMode.Device))
            {
                for (PluginBase plugin : PluginManager.getPluginsInstanceOf(PlgCardReaderBase.class))
                    if (JvString.isSameText(getPluginId(), ((PlgCardReaderBase) plugin).pluginId)) {
                        plgCardReader = (PlgCardReaderBase) plugin;
                        break;
                    }

            }else
            {
                setDetailPanelClass(IntAuthorizerDetailPanel.class);
            }

            // The integrated path always needs validation, so that the card data reaches the
            // authorization service.
            setValidationNeeded(true);
        }

    }



    @Override
    public boolean validate(DOPayment.Split split)
    {
        // Routes by authorizer: ExternalPOS hands the split to the device, and everything else
        // goes through the integrated service.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
            return extPOSAuthorizerValidate(split);

        else // Use the integrated authorizer
        {
            if (settings.InputMode.isLookup(LkSNCreditCardInputMode.Device))
            {
                // ForceDevice with no bound signature reader refuses the payment before the card
                // is read; DeviceIfPresent carries on without a signature.
                if (settings.SignatureInputMode.isLookup(LkSNSignatureInputMode.ForceDevice) && plgSignatureReader == null)
                {
                    MsgDlg.showError("", "Signature device not configured", null);
                    return false;
                }

                // Reads the card on the device, then authorizes it; typed or swiped panel data
                // skips straight to the service request below.
                return authorizeCardRead(split, LkSNCCAuthType.Sale);

            } else
                return intAuthorizerSendRequest(split, LkSNCCAuthType.Sale).AuthStatus.isLookup(LkSNCCAuthStatus.Approved);

        }
    }



    @Override
    public boolean voidPayment(DOPayment.Split split)
    {
        // Every authorizer other than ExternalPOS, the Manual one included, voids by sending a
        // VoidSale request through the integrated service.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
            return extPOSAuthorizerVoidPayment(split);
         else
            return intAuthorizerSendRequest(split, LkSNCCAuthType.VoidSale).AuthStatus.isLookup(LkSNCCAuthStatus.Approved);
    }



    @Override
    public boolean abortValidate(DOPayment.Split split)
    {
        // Only the external device path can be interrupted; the other paths report false.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
            return extPOSAuthorizerAbortValidate(split);

        else
            return false; // TODO Authorizer manuale come si fa ad interrompere?!?
    }



    public DOPayCreditCard zeroDollarTransaction()
    {
        // Throws for every authorizer other than ExternalPOS, so callers must check the setting or
        // handle the RuntimeException.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
            return extPOSAuthorizerZeroDollarTransaction();
        else
            throw new RuntimeException( "Unsupported functionality" );
    }



    public String getReceiptTemplateId()
    {
        // The same template id is passed to the external device when a payment starts or is
        // cancelled.
        return settings.ReceiptTemplateId.getString();
    }



    /**
     * Send authorizing request
     *
     * @param split Current split
     * @param reqType Request type see #LkSNCCAuthType
     */
    private DOCmd_CCAuth.DOAnswer.DOGetCCAuthStatusAnswer intAuthorizerSendRequest(DOPayment.Split split, LookupItem reqType)
    {
        // The message panel opened here is closed in the finally block, so it is hidden on every
        // exit, including exceptions.
        FrmMain.getInstance().showMessagePanel();
        FrmMain.getInstance().setMessageText(CFG.getLang().Auth.SendRequest.getText());

        DOCmd_CCAuth.DOAnswer.DOGetCCAuthStatusAnswer ansStatus = new DOCmd_CCAuth.DOAnswer.DOGetCCAuthStatusAnswer();

        // The answer starts out as Declined, so a failure before any status arrives still yields a
        // non-approved result to both callers.
        ansStatus.AuthStatus.setInt(LkSNCCAuthStatus.Declined.getCode());

        try
        {
            // The request is built from the split's card detail; the type (Sale or VoidSale) and
            // the main currency's numeric ISO code are added afterwards.
            DOCmd_CCAuth req = intAuthorizerPrepareRequest(split);
            req.Request.PostCCAuthRequest.CCAuthType.setInt(reqType.getCode());
            req.Request.PostCCAuthRequest.ISOCodeNumeric.assign(CFG.getMainCurrency().ISOCodeNumeric);

            DOCmd_CCAuth ans = WsBO.postCCAuthReq(req);
            FrmMain.getInstance().setMessageText(CFG.getLang().Auth.RequestQueued.getText());
            // Stores the service's AuthId on the split, so that later operations on this payment
            // can refer to the same authorization.
            split.Detail.CreditCard.AuthId.assign(ans.Answer.PostCCAuthRequest.AuthId);


            // The status query carries the AuthId and the last status seen; it is reused on every
            // pass through the loop.
            DOCmd_CCAuth reqStatus = new DOCmd_CCAuth();
            reqStatus.Request.GetCCAuthStatus.AuthId.assign(ans.Answer.PostCCAuthRequest.AuthId);
            LookupItem lastReqStatus = LkSNUploadStatus.Waiting;

            do
            {
                // Echoes the previous status back to the service on each poll, starting from
                // Waiting.
                reqStatus.Request.GetCCAuthStatus.ReqStatus.setLkValue(lastReqStatus);
                ansStatus = WsBO.getCCAuthStatus(reqStatus);
                lastReqStatus = ansStatus.ReqStatus.getLkValue();

                // Have we an answer?
                if (LkSNUploadStatus.Success.equals(lastReqStatus))
                {
                    // On Success, only an Approved answer copies CustomData onto the split;
                    // Declined and any other answer put the service message into DescDetail2.
                    if (ansStatus.AuthStatus.getLkValue().equals(LkSNCCAuthStatus.Approved))
                    {
                        split.Detail.CreditCard.CustomData.assign(ansStatus.CustomData);
                        FrmMain.getInstance().setMessageText(CFG.getLang().Auth.Approved.getText(ansStatus.AuthTxtMessage.getString()));
                    } else if (ansStatus.AuthStatus.getLkValue().equals(LkSNCCAuthStatus.Declined))
                    {
                        FrmMain.getInstance().setMessageText(CFG.getLang().Auth.Declined.getText(ansStatus.AuthTxtMessage.getString()));
                        split.DescDetail2.setString(ansStatus.AuthTxtMessage.getString());
                    } else
                    {
                        FrmMain.getInstance().setMessageText(CFG.getLang().Auth.Error.getText(ansStatus.AuthTxtMessage.getString()));
                        split.DescDetail2.setString(ansStatus.AuthTxtMessage.getString());
                    }

                    // The 500 ms pauses leave each message on screen long enough to read before
                    // the loop ends and the panel is hidden.
                    JvThreadUtils.sleep(500);

                } // The request is in error?
                else if (LkSNUploadStatus.Failed.equals(lastReqStatus))
                {
                    FrmMain.getInstance().setMessageText(CFG.getLang().Auth.Failed.getText() + " - " + ansStatus.AuthTxtMessage.getString());
                    split.DescDetail2.setString(ansStatus.AuthTxtMessage.getString());
                    JvThreadUtils.sleep(500);

                } // Is the request working?
                else if (ansStatus.ReqStatus.getLkValue() == LkSNUploadStatus.Working)
                {
                    // Only the Working status sleeps; a Waiting or null status loops straight back
                    // to the next poll, and any other value ends the loop.
                    FrmMain.getInstance().setMessageText(CFG.getLang().Auth.ProcessRequest.getText());
                    JvThreadUtils.sleep(500);
                }

            } while (lastReqStatus == null || lastReqStatus.equals(LkSNUploadStatus.Waiting) || lastReqStatus.equals(LkSNUploadStatus.Working));
        } catch (Throwable t)
        {
            // The exception message goes to DescDetail2 and the screen; the answer returned is
            // whichever was last held, which is the Declined placeholder if polling never ran.
            split.DescDetail2.setString(t.getMessage());
            FrmMain.getInstance().setMessageText(t.getMessage());
            JvThreadUtils.sleep(500);

            return ansStatus;

        } finally
        {
            FrmMain.getInstance().hideMessagePanel();
        }

        return ansStatus;
    }



    /**
     * Authorize a payment with a magnetic reader device
     *
     * @param split Current split
     * @param reqType Request type see #LkSNCCAuthType
     */
    private boolean authorizeCardRead(DOPayment.Split split, LookupItem reqType)
    {
        // This panel covers only the card-reading phase; it is hidden before
        // intAuthorizerSendRequest opens its own.
        FrmMain.getInstance().showMessagePanel();


        try
        {
            try
            {
                FrmMain.getInstance().setMessageText(CFG.getLang().Auth.WaitDeviceData.getText());
                // With no card reader bound the method returns false, and the outer finally still
                // hides the panel.
                if (plgCardReader == null)
                    return false;

                // Blocks until the reader returns data for the split amount or gives up with a
                // non-zero status.
                DOCreditCard cardData = plgCardReader.startReadCard(CFG.getLang().Payment.PleaseSwipeCard.getText(), split.Amount.getMoney());
                // Any status other than NEW cancels the read and records a localized reason in
                // DescDetail2 for the cashier.
                if (cardData.Status.getInt() != 0) // 0 = NEW
                {
                    plgCardReader.abortReadCard();

                    if (cardData.Status.getInt() == 1) // 1 = TIMEOUT
                        split.DescDetail2.setString(CFG.getLang().Auth.DeviceTimeout.getText());

                    else if (cardData.Status.getInt() == 2) // 2 = CANCELED
                        split.DescDetail2.setString(CFG.getLang().Auth.UserCancelled.getText());

                    else if (cardData.Status.getInt() == 3) // 3 = UNREADABLE
                        split.DescDetail2.setString(CFG.getLang().Auth.CardUnreadable.getText());

                    else
                        split.DescDetail2.setString("Unknown reason");

                    return false;
                }

                // Copies the card data into the split's detail, which intAuthorizerPrepareRequest
                // reads next.
                assignSplitDetails(split, cardData);


            } catch (Throwable t)
            {
                // A reader failure is shown for 2 seconds, the read is cancelled and the payment
                // is refused.
                FrmMain.getInstance().setMessageText(t.getMessage());
                JvThreadUtils.sleep(2000);
                plgCardReader.abortReadCard();
                return false;
            }


        } finally
        {
            FrmMain.getInstance().hideMessagePanel();
        }

        // Runs outside the try blocks, only after a card was read successfully.
        DOCmd_CCAuth.DOAnswer.DOGetCCAuthStatusAnswer result = intAuthorizerSendRequest(split, reqType);

        if (result.AuthStatus.isLookup(LkSNCCAuthStatus.Approved))
        {
            // Shows the approval on the reader; the last argument is true only when no signature
            // will be requested afterwards.
            plgCardReader.sendAuthMessage(true, CFG.getLang().Auth.Approved.getText(result.AuthTxtMessage.getString()), plgSignatureReader == null);

            if (plgSignatureReader != null)
            {
                FrmMain.getInstance().showMessagePanel();
                try
                {
                    FrmMain.getInstance().setMessageText(CFG.getLang().Auth.WaitDeviceSignature.getText());
                    // Blocks until the customer signs; the image is then uploaded as PNG and tied
                    // to the authorization's AuthId.
                    BufferedImage signature = plgSignatureReader.askSignature(CFG.getLang().Auth.PleaseSign.getText());

                    // Upload the singature
                    WsBO.postCCSignature(result.AuthId.getString(), JvGraphics.imageToByteArray(signature, LkSNImageFormat.PNG.getDescription()), LkSNImageFormat.PNG, 0);

                } catch (Throwable t)
                {
                    // A signature failure is only shown to the cashier and does not change the
                    // approved result returned below.
                    FrmMain.getInstance().setMessageText(t.getMessage());
                    JvThreadUtils.sleep(2000);
                }

                finally
                {
                    FrmMain.getInstance().hideMessagePanel();
                }

                // Ends the reader session once the signature step is done, whatever its outcome.
                plgCardReader.abortReadCard();
            }

        } else
        {
            // A declined or failed authorization is shown on the reader and the session is closed
            // through the last argument.
            plgCardReader.sendAuthMessage(false, CFG.getLang().Auth.Declined.getText(result.AuthTxtMessage.getString()), true);
        }

        return result.AuthStatus.isLookup(LkSNCCAuthStatus.Approved);
    }



    /**
     * Transform a #DOPayment.Split data in a #DOCmd_CCAuth for the external authorizer
     *
     * @param split Current split
     */
    private DOCmd_CCAuth intAuthorizerPrepareRequest(DOPayment.Split split)
    {
        // Maps card fields one to one from the split detail; the caller adds the request type and
        // currency afterwards.
        DOCmd_CCAuth req = new DOCmd_CCAuth();

        req.Request.PostCCAuthRequest.Amount.assign(split.Amount);
        req.Request.PostCCAuthRequest.CardExpDate.assign(split.Detail.CreditCard.EndValidity);
        req.Request.PostCCAuthRequest.CardHolderName.assign(split.Detail.CreditCard.CardHolderName);
        req.Request.PostCCAuthRequest.CardType.assign(split.Detail.CreditCard.CardType);
        req.Request.PostCCAuthRequest.CardNumber.assign(split.Detail.CreditCard.CardNumber);

        req.Request.PostCCAuthRequest.EncryptedBlock.assign(split.Detail.CreditCard.EncryptedBlock);
        req.Request.PostCCAuthRequest.EncryptedKey.assign(split.Detail.CreditCard.EncryptedKey);
        req.Request.PostCCAuthRequest.Track2.assign(split.Detail.CreditCard.Track2);
        req.Request.PostCCAuthRequest.IsEncrypted.assign(split.Detail.CreditCard.Encrypted);

        // The input type follows the Swiped flag, which is false for typed panel entry and true
        // for reader and swipe data.
        if (split.Detail.CreditCard.Swiped.getBoolean())
            req.Request.PostCCAuthRequest.InputType.setLkValue(LkSNCCInputType.Swiped );
        else
            req.Request.PostCCAuthRequest.InputType.setLkValue(LkSNCCInputType.Manual );

        return req;
    }




    /**
     * Lets the cashier capture a card either by swipe, where the reader types the track data as
     * keystrokes ending in a newline, or by typing the number, expiry and holder name; two views
     * slide inside one container.
     */
    public static class IntAuthorizerDetailPanel extends PaymentDetailPanel
    {
        // Constants
        private final int BtnSize = JvGraphics.getScreenHeight() / 9;

        // UI Components
        private final JvSlidablePanel pContainer = new JvSlidablePanel(this);
        /**
         * The swipe view holds a prompt label and a button to switch to manual entry; the manual
         * view holds a button back plus three text fields.
         */
        private final JvComponent pSwipeMode = new JvComponent(this);
        private final JvComponent pManualMode = new JvComponent(this);
        private final JvAction aManual = new ManualAction(this);
        private final JvAppleBtn btnManualMode = new JvAppleBtn(this, aManual);
        private final JvAction aSwipe = new SwipeAction(this);
        private final JvAppleBtn btnSwipeMode = new JvAppleBtn(this, aSwipe);
        private final JLabel lblPleaseSwipe = new JLabel("Please swipe your card...",JLabel.CENTER);
        private final JvTouchEdit txtCardNumber = new JvTouchEdit(this);
        private final JvTouchEdit txtExpiration = new JvTouchEdit(this);
        private final JvTouchEdit txtCardHolder = new JvTouchEdit(this);
        /**
         * Each keystroke restarts this 200 ms timer; if no key arrives in time the partial buffer
         * is dropped, so stray typing never merges with a later swipe.
         */
        private final Timer keyboardTimer;

        // Application Data
        private String keyBuffer = "";
        /**
         * True while the manual view is shown; it disables swipe capture and makes doBeforeConfirm
         * read the text fields instead of decoded swipe data.
         */
        private boolean manualDataEntry = false;
        /**
         * Set by a decoded swipe or by doBeforeConfirm in manual mode, and cleared by doReset.
         */
        private transient JvCreditCardUtils.DecodedCreditCardInfo decodedCreditCardInfo;
        /**
         * A global AWT listener that sees key events from the whole application, registered only
         * between doActivate and doDeactivate.
         */
        private final transient AppEventAdapter keyboardListener;

        public IntAuthorizerDetailPanel(IvHR owner)
        {
            super(owner);

            setLayout(new BorderLayout());
            setPreferredSize(new Dimension(250, 200));

            // Let's create the components and associate actions to buttons and text fields
            add(pContainer);

            pSwipeMode.setLayout( new SwipeLayoutManager() );
            pSwipeMode.add(btnManualMode);
            initButton(btnManualMode);

            pManualMode.setLayout( new ManualLayoutManager() );
            pManualMode.add(btnSwipeMode);
            initButton(btnSwipeMode);

            VgsDef.Text.TitleFont.assignTo(lblPleaseSwipe);
            lblPleaseSwipe.setForeground(VgsDef.Text.TitleColor);
            pSwipeMode.add(lblPleaseSwipe);

            initTextField(txtCardNumber, "Card Number");
            initTextField(txtExpiration, "Expire");
            initTextField(txtCardHolder, "Card Holder Name");

            // Initial View
            pContainer.setContent(pSwipeMode);

            // The timer is created but not started; the first typed character starts it through
            // restart.
            keyboardTimer = new Timer(200, new timerEventListener());
            keyboardListener = new AppEventAdapter();
        }




        @Override
        protected void destroy()
        {
            // Unregisters the global key listener, so a destroyed panel no longer reacts to
            // keystrokes anywhere in the application.
            Toolkit.getDefaultToolkit().removeAWTEventListener(keyboardListener);
            super.destroy();
        }


        /**
         * Raw data contain magnetic track data
         * @param rawData
         */
        private synchronized void intAuthorizerProcessNewSwipe(String rawData)
        {
            // Yes - it's magnetic card data!
            decodedCreditCardInfo = JvCreditCardUtils.decodeSwipe(rawData);

            // An undecodable swipe throws out of the key listener; the caller's finally block
            // still empties the buffer.
            if (decodedCreditCardInfo == null)
                throw new RuntimeException("Unable to decode magnetic track data");

            // Confirms the panel at once, so a good swipe needs no button press; doBeforeConfirm
            // then reads decodedCreditCardInfo.
            aDetailConfirm.execute(null);
        }



        private class AppEventAdapter implements AWTEventListener
        {

            @Override
            public void eventDispatched(AWTEvent event)
            {
                // Only KEY_TYPED events are handled, and only while swipe mode is active, so
                // typing into the manual fields never reaches the swipe buffer.
                if (!manualDataEntry)
                    if (event instanceof KeyEvent)
                        if (JvArray.indexOf(event.getID(), KeyEvent.KEY_TYPED) >= 0)
                        {
                            KeyEvent e = (KeyEvent) event;

                            // A newline marks the end of a swipe: the timer is stopped and the
                            // collected characters are decoded.
                            if (e.getKeyChar() == '\n')
                            {
                                keyboardTimer.stop();
                                if (keyBuffer != "")
                                {
                                    try
                                    {
                                        // The buffer is emptied in finally, so a failed decode
                                        // does not leave old track data in front of the next
                                        // swipe.
                                        intAuthorizerProcessNewSwipe(keyBuffer);
                                    } finally
                                    {
                                        keyBuffer = "";
                                    }
                                }

                            } else
                            {
                                // Append it to the KeyBuffer
                                keyBuffer += e.getKeyChar();

                                // Reset the timer
                                keyboardTimer.restart();
                            }
                        }
            }
        }



        private class timerEventListener implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Fires only after 200 ms without a keystroke; it is stopped so that it fires once
                // per burst.
                keyBuffer = "";
                keyboardTimer.stop();
            }
        }



        private void initTextField(JvTouchEdit txt, String hint)
        {
            // Hint text and font are set, then the field goes into the manual view, whose layout
            // manager positions it.
            txt.setTextHint(hint);
            VgsDef.Text.TextFieldFont.assignTo(txt);

            pManualMode.add(txt);
        }



        private void initButton(JvAppleBtn btn)
        {
            VgsDef.BoardBtn.CaptionFont.assignTo(btn);
            btn.setBackground(VgsDef.BoardBtn.BGColor);
            // Buttons are square, BtnSize on each side, which is one ninth of the screen height
            // (120 px on a 1080 px screen).
            btn.setPreferredSize(new Dimension(BtnSize, BtnSize));
        }





        /* ***************************************************************************
         * Swipe mode panel
         * ***************************************************************************/
        private class SwipeLayoutManager extends JvAbstractLayout
        {

            @Override
            protected void doResize(Container parent)
            {
                // The label fills the width left of the button and the button sits at the right
                // edge; for a width of 600 and BtnSize 120 the label spans 0 to 480 and the button
                // 480 to 600.
                lblPleaseSwipe.setBounds(0, 0, getWidth() - BtnSize, BtnSize);
                btnManualMode.setBounds(getWidth() - BtnSize, 0, BtnSize, BtnSize);
            }
        }


        /* ***************************************************************************
         * Manual mode panel
         * ***************************************************************************/
        private class ManualLayoutManager extends JvAbstractLayout
        {
            private final static int margin = 10;

            @Override
            protected void doResize(Container parent)
            {
                // The switch button takes the top-left square; the fields start one margin to its
                // right.
                btnSwipeMode.setBounds(0, 0, BtnSize, BtnSize);

                // Now the components relative position to the parent

                // The First Row
                int txt_height = txtCardNumber.getPreferredSize().height;
                // The 120 subtracted covers the 90 px expiry field plus three margins; for a width
                // of 600 and BtnSize 120 the card number runs from 130 to 490 and the expiry from
                // 500 to 590, leaving 10 at the right edge.
                txtCardNumber.setBounds(BtnSize + margin, margin, getWidth() - BtnSize - 120, txt_height);
                txtExpiration.setBounds(txtCardNumber.getLocation().x + txtCardNumber.getSize().width + margin, margin, 90, txt_height);

                // The Second Row
                txtCardHolder.setBounds(BtnSize + margin, txtCardNumber.getLocation().y + txtCardNumber.getSize().height + margin, getWidth() - BtnSize - 2 * margin, txt_height);
            }
        }





        /* ***************************************************************************
         * Overridden Methods To Show
         * ***************************************************************************/
        @Override
        protected void doBeforeConfirm()
        {
            // In swipe mode decodedCreditCardInfo must already hold swipe data; in manual mode it
            // is rebuilt here from the three fields as not swiped and not encrypted.
            super.doBeforeConfirm();

            if (manualDataEntry)
            {
                decodedCreditCardInfo = new JvCreditCardUtils.DecodedCreditCardInfo();

                decodedCreditCardInfo.setCardNumber(txtCardNumber.getText());
                decodedCreditCardInfo.setExpDate(txtExpiration.getText());
                decodedCreditCardInfo.setCardHolderName(txtCardHolder.getText());
                decodedCreditCardInfo.setSwiped(false);
                decodedCreditCardInfo.setEncrypted(false);
            }


            DOPayment.Split split = getSplit();
            // Records which payment method produced this split, using the plugin id of the owning
            // instance.
            split.PayMethodId.setString(getPluginInstance().getPluginId());

            // Clears the detail first, so fields from an earlier capture do not survive on this
            // split.
            split.Detail.clear();
            split.Detail.CreditCard.CardNumber.setString(decodedCreditCardInfo.getCardNumber());
            // The full number and a masked copy are both stored; DescDetail1 below shows the
            // masked form from the decoded info.
            split.Detail.CreditCard.MaskedCardNumber.setString(JvCreditCardUtils.maskCardNumber(decodedCreditCardInfo.getCardNumber()));
            split.Detail.CreditCard.EndValidity.setString(decodedCreditCardInfo.getExpDate());
            split.Detail.CreditCard.CardHolderName.setString(decodedCreditCardInfo.getCardHolderName());
            // The card type is derived from the card number and stored in upper case, and it also
            // prefixes DescDetail1.
            split.Detail.CreditCard.CardType.setString(JvCreditCardUtils.getCreditCardType(decodedCreditCardInfo.getCardNumber()).getDescription().toUpperCase());
            split.Detail.CreditCard.Encrypted.setBoolean(decodedCreditCardInfo.getEncrypted());
            split.Detail.CreditCard.EncryptedBlock.setString(decodedCreditCardInfo.getEncryptedBlock());
            split.Detail.CreditCard.EncryptedKey.setString(decodedCreditCardInfo.getEncryptedKey());
            split.Detail.CreditCard.Swiped.setBoolean(decodedCreditCardInfo.getSwiped());
            split.Detail.CreditCard.Track1.setString(decodedCreditCardInfo.getTrack1());
            split.Detail.CreditCard.Track2.setString(decodedCreditCardInfo.getTrack2());

            // Description 1
            split.DescDetail1.setString(split.Detail.CreditCard.CardType.getString() + " [" + decodedCreditCardInfo.getMaskedCardNumber() + "]");

            // Description 2
            split.DescDetail2.setString(null);
        }




        private class ManualAction extends JvAction
        {
            @SuppressWarnings(value = "OverridableMethodCallInConstructor")
            public ManualAction(IvHR owner)
            {
                super(owner);

                setCaption("Manual Mode");
                setIconName("font-awesome-\uf11c");
            }


            @Override
            public void execute(ActionEvent e)
            {
                // Slides right to left and passes the card number field to the slide call.
                pContainer.slide(pManualMode, JvSlidablePanel.AnimationEffect.R2L, txtCardNumber);
                // Set after the slide starts so the global listener stops treating typed
                // characters as swipe data.
                manualDataEntry = true;
                txtCardNumber.requestFocus();
            }
        }




        private class SwipeAction extends JvAction
        {
            @SuppressWarnings(value = "OverridableMethodCallInConstructor")
            public SwipeAction(IvHR owner)
            {
                super(owner);

                setCaption("Swipe Mode");
                setIconName("brdgly-swipe.png");
            }


            @Override
            public void execute(ActionEvent e)
            {
                // Cleared before the slide so swipe capture resumes as the swipe view comes in.
                manualDataEntry = false;
                pContainer.slide(pSwipeMode, JvSlidablePanel.AnimationEffect.L2R);
            }
        }




        /* ***************************************************************************
         * Framework Methods
         * ***************************************************************************/
        public void doActivate()
        {
            // Listens to key events only; it pairs with doDeactivate and destroy, which remove the
            // listener.
            Toolkit.getDefaultToolkit().addAWTEventListener(keyboardListener, AWTEvent.KEY_EVENT_MASK);
        }

        public void doDeactivate()
        {
            Toolkit.getDefaultToolkit().removeAWTEventListener(keyboardListener);
        }


        /**
         * for initialization
         */
        protected void doReset()
        {
            // Drops decoded card data and empties the fields so a new payment starts blank.
            decodedCreditCardInfo = null;
            txtCardNumber.setText("");
            txtExpiration.setText("");
            txtCardHolder.setText("");
        }

    }






    /**
     * Collects only a manually obtained authorization code and stores it on the split; no card
     * data is captured.
     */
    public static class ManAuthorizerDetailPanel extends PaymentDetailPanel
    {
        // UI Components
        private final JvSlidablePanel pContainer = new JvSlidablePanel(this);
        private final JvComponent pManualMode = new JvComponent(this);
        private final JvTouchEdit txtAuthCode = new JvTouchEdit(this);





        public ManAuthorizerDetailPanel(IvHR owner)
        {
            super(owner);

            setLayout(new BorderLayout());
            setPreferredSize(new Dimension(250, 200));

            // Let's create the components and associate actions to buttons and text fields
            add(pContainer);

            pManualMode.setLayout( new ManualLayoutManager() );

            // The hint comes from the localized authorization-code label.
            initTextField(txtAuthCode, CFG.getLang().Payment.AuthorizationCode.getText());

            // Initial View
            pContainer.setContent(pManualMode);
        }



        private void initTextField(JvTouchEdit txt, String hint)
        {
            // Codes are limited to 10 characters.
            txt.setMaxLength(10);
            txt.setTextHint(hint);
            VgsDef.Text.TextFieldFont.assignTo(txt);

            pManualMode.add(txt);
        }


        /* ***************************************************************************
         * Manual mode panel
         * ***************************************************************************/
        private class ManualLayoutManager extends JvAbstractLayout
        {
            private final static int margin = 10;

            @Override
            protected void doResize(Container parent)
            {
                // Now the components relative position to the parent

                // The First Row
                int txt_height = txtAuthCode.getPreferredSize().height;
                // One full-width row inside a 10 px margin; a 250 px panel gives a 230 px field.
                txtAuthCode.setBounds(margin, margin, getWidth() - 2 * margin, txt_height);

            }
        }



        /* ***************************************************************************
         * Overridden Methods To Show
         * ***************************************************************************/
        @Override
        protected void doBeforeConfirm()
        {
            super.doBeforeConfirm();

            // An empty code stops the confirmation with a user-facing error before the split is
            // touched.
            if (txtAuthCode.getText().isEmpty())
                throw new EUserException(CFG.getLang().Payment.EmptyAuthorizationCode.getText());

            DOPayment.Split split = getSplit();
            split.PayMethodId.setString(getPluginInstance().getPluginId());

            // DescDetail1 shows the label and code, and DescDetail2 is cleared of earlier
            // messages.
            split.DescDetail1.setString(CFG.getLang().Payment.AuthorizationCode.getText()+ " [" + txtAuthCode.getText() + "]");
            split.DescDetail2.setString(null);

            // The detail is cleared so only the manual code remains in the card detail.
            split.Detail.clear();
            split.Detail.CreditCard.ManualAuthCode.setString(txtAuthCode.getText());
        }







        /* ***************************************************************************
         * Framework Methods
         * ***************************************************************************/
        public void doActivate()
        {

        }

        /**
         * Nothing to unregister here, since this panel attaches no global listeners.
         */
        public void doDeactivate()
        {

        }


        /**
         * for initialization
         */
        protected void doReset()
        {
            // Clears the code so the next payment starts blank.
            txtAuthCode.setText("");
        }

    }






    /**
     * Completa l'inizializzazione e+ stata superata
     */
    protected void doInit()
	{
        // Marks the plugin active with an empty message; no device or settings checks happen here.
        setStatus(PlgStatus.Active, "");
	}





    @Override
    public boolean finalizePayment(long change)
    {
        // Only the external path with a device present ends the payment and passes the change
        // amount; every other case returns false.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
            if (getExtPOSDevice() != null)
            {
                getExtPOSDevice().endPayment(change);
                return true;
            }

        return false;
    }



    @Override
    public boolean isChangeAvailable(long amount)
    {
        // With ExternalPOS and no device, only a change of 0 counts as available; other
        // authorizers report no change at all, e.g. an amount of 0 returns true only under
        // ExternalPOS.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
            if (getExtPOSDevice() != null)
                return getExtPOSDevice().isChangeAvailable(amount);

            else
                return (amount == 0);

        return false;
    }



    @Override
    public long getMaxChangeAvailable()
    {
        // Returns 0 unless an external device is present and can report its available change.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
            if (getExtPOSDevice() != null)
                return getExtPOSDevice().getAvailableChange();

            else
                return 0;

        else
            return 0;
    }



    @Override
	public LookupItem getExtPayDeviceType()
	{
        // Asks the external device for its type when one exists; otherwise falls back to the base
        // class value.
        if (settings.Authorizer.isLookup(LkSNAuthorizerType.ExternalPOS))
            if (getExtPOSDevice() == null)
				return super.getExtPayDeviceType();
			else
				return getExtPOSDevice().getExtPayDeviceType();

        return super.getExtPayDeviceType();
	}





	/**
	 * 
	 * @return ExternalPOS device for this payment method
	 */
	private PlgEpdBase getExtPOSDevice()
	{
		// The lookup repeats on each call while no device is found, so a device that appears later
		// is still picked up.
		if (device == null)
			device = PluginManager.getExternalPaymentDevice(getPaymentMethodId());
			
		return device;
	}





	/**
	 * Listener for external pos payment device
	 *
	 */
	private class PlgExtPOSListener implements IPlgExtPayListener
	{
		/**
		 * The status of the used Payment device has changed
		 */
		public void deviceStatusChanged()
		{
			// TODO Nessuna azione
		}


		public void collectedAmountChanged()
		{
			// Mirrors the device's collected amount into the plugin and shows it as a formatted
			// "Credit:" status message.
			PlgPayCreditCard.this.setCollectedAmount(getExtPOSDevice().getCollectedAmount());
            PlgPayCreditCard.this.setStatusMessage("Credit: " + JvString.formatCurr(PlgPayCreditCard.this.getCollectedAmount()));
		}


        public void statusMessageChanged(String msg) {
            // Device status text is shown on the main form's message panel.
            FrmMain.getInstance().showMessagePanel(msg);
        }


    }





    /**
     * Immette un importo di denaro o carta di credito alla casa.
     * @param split Entità di dettaglio dell'assegno
     * @return true se Ok, altrimenti false.
     */
    private boolean extPOSAuthorizerValidate(DOPayment.Split split)
    {
        // With no device the split is marked Failed, DescDetail1 gets a declined message and a
        // hardware warning is logged.
        if (getExtPOSDevice() == null)
        {
            String msg = CFG.getLang().Auth.DeviceNotFound.getString();
            setStatusMessage( msg );
            split.DescDetail1.setString(CFG.getLang().Auth.Declined.getText(msg));

            LOG.warn(LkSNLogType.Hardware, msg,  LkSNEntityType.Plugin, getPluginId());
            split.Status.setLkValue(LkSNPaymentStatus.Failed);

            return false;
        }

        // The listener is attached before the payment starts so that amount and message updates
        // during the operation reach this plugin.
        getExtPOSDevice().addListener(plgExtPOSListener);
        getExtPOSDevice().checkReceiptPrinter(settings.ReceiptTemplateId.getString( ));
        getExtPOSDevice().setPaymentCardTypes(getPaymentCardTypes( ) );
        setStatusMessage("Waiting for " + CFG.formatMainCurr(split.Amount));

        try
        {
            // Resets the abort flag and collected amount so values from an earlier payment don't
            // leak into this one.
            abortRequest = false;
            setCollectedAmount(0);
            getExtPOSDevice().startPayment(split, settings.ReceiptTemplateId.getString( ));

            // Polls every 50 ms while the device leaves the split in ToBeApproved; this method
            // does not set that status itself, so the loop runs only if the split already holds
            // it.
            while (split.Status.isLookup(LkSNPaymentStatus.ToBeApproved) && !abortRequest)
                JvThreadUtils.sleep(50);

        } catch (Throwable t)
        {
            // Any exception from the device refuses the payment; the finally block still detaches
            // the listener.
            return false;
        } 
        finally
        {
            getExtPOSDevice().removeListener(plgExtPOSListener);
        }

        // Both Approved and Voided end states count as a handled payment.
        return split.Status.isLookup(LkSNPaymentStatus.Approved, LkSNPaymentStatus.Voided);
    }



    /**
     * Annulla un pagamento tramite il dispositivo POS esterno.
     * @param split Entità di dettaglio dell'assegno
     * @return true se Ok, altrimenti false.
     */
    private boolean extPOSAuthorizerVoidPayment(DOPayment.Split split)
    {
        if (getExtPOSDevice( ) == null)
        {
            String msg = CFG.getLang().Auth.DeviceNotFound.getString();
            setStatusMessage( msg );
            split.DescDetail1.setString(CFG.getLang().Auth.Declined.getText(msg));

            LOG.warn(LkSNLogType.Hardware, msg,  LkSNEntityType.Plugin, getPluginId());
            split.Status.setLkValue(LkSNPaymentStatus.Failed);

            return false;
        }

        // Mirrors the validate path but calls cancelPayment, and the status message shown is "Void
        // payment".
        setStatusMessage("Void payment");
        getExtPOSDevice().addListener(plgExtPOSListener);
        getExtPOSDevice().setPaymentCardTypes(getPaymentCardTypes() );

        try
        {
            abortRequest = false;
            setCollectedAmount(0);
            // Setting ToBeApproved first makes the loop below wait until the device reports an
            // outcome.
            split.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
            getExtPOSDevice().cancelPayment(split, settings.ReceiptTemplateId.getString( ));

            while (split.Status.isLookup(LkSNPaymentStatus.ToBeApproved) && !abortRequest)
                JvThreadUtils.sleep(50);

        } catch (Throwable t)
        {
            return false;
        } 
        finally
        {
            getExtPOSDevice().removeListener(plgExtPOSListener);
        }

        // Both Approved and Voided end states count as success.
        return split.Status.isLookup(LkSNPaymentStatus.Approved, LkSNPaymentStatus.Voided);
    }



    /**
     * Effettua una transazione da zero dollari per conoscere il circuito di pagamento sul dispositivo per le scansioni
     * successive
     */
    private DOPayCreditCard extPOSAuthorizerZeroDollarTransaction()
    {
        // The result starts out Failed, so the no-device case returns it unchanged.
        DOPayCreditCard result = new DOPayCreditCard();
        result.Status.setLkValue(LkSNPaymentStatus.Failed);

        if (getExtPOSDevice( ) == null)
        {
            String msg = CFG.getLang().Auth.DeviceNotFound.getString();
            setStatusMessage( msg );
            LOG.warn(LkSNLogType.Hardware, msg,  LkSNEntityType.Plugin, getPluginId());
        }
        else
        {
            // Marked ToBeApproved so the loop waits until the device writes an outcome into this
            // same result object.
            result.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
            getExtPOSDevice().addListener(plgExtPOSListener);

            try
            {
                abortRequest = false;
                getExtPOSDevice().zeroDollarTransaction(result);

                while (result.Status.isLookup(LkSNPaymentStatus.ToBeApproved) && !abortRequest)
                    JvThreadUtils.sleep(50);

            } catch (Throwable t)
            {
                result.Status.setLkValue(LkSNPaymentStatus.Failed);
            }
            finally
            {
                getExtPOSDevice().removeListener(plgExtPOSListener);
            }

            // An abort forces Failed even if the device already set another status.
            if (abortRequest)
                result.Status.setLkValue(LkSNPaymentStatus.Failed);

        }

        return result;
    }


    /**
     * Interrompe il pagamento in corso sul dispositivo POS esterno.
     * @param split Entità di dettaglio dell'assegno
     * @return true se Ok, altrimenti false.
     */
    private boolean extPOSAuthorizerAbortValidate(DOPayment.Split split)
    {
        // Raised first so that a validate or void loop already waiting exits at its next 50 ms
        // check.
        abortRequest = true;

        if (getExtPOSDevice( ) == null)
        {
            String msg = CFG.getLang().Auth.DeviceNotFound.getString();
            setStatusMessage( msg );
            split.DescDetail1.setString(CFG.getLang().Auth.Declined.getText(msg));

            LOG.warn(LkSNLogType.Hardware, msg,  LkSNEntityType.Plugin, getPluginId());
            split.Status.setLkValue(LkSNPaymentStatus.Failed);

            return false;
        }

        setStatusMessage("Cancelling payment");
        getExtPOSDevice().addListener(plgExtPOSListener);
        getExtPOSDevice().setPaymentCardTypes(getPaymentCardTypes() );

        try
        {
            // Lowered again before the cancel starts, so only a further abort during this cancel
            // stops the wait below.
            abortRequest = false;
            setCollectedAmount(0);
            split.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
            getExtPOSDevice().cancelPayment(split, settings.ReceiptTemplateId.getString( ));

            while (split.Status.isLookup(LkSNPaymentStatus.ToBeApproved) && !abortRequest)
                JvThreadUtils.sleep(50);

        } catch (Throwable t)
        {
            return false;
        } 
        finally
        {
            getExtPOSDevice().removeListener(plgExtPOSListener);
        }

        // Returns true unless another abort arrived while the cancel was running.
        return !abortRequest;
    }





    /**
     * Inserisce i dettagli dello split coi i dati della carta di credito
     *
     * @param split     Riga di dettaglio
     * @param cardData  Informazioni della carta
     */
    private void assignSplitDetails(DOPayment.Split split, DOCreditCard cardData)
    {
        //TODO encriptare i dati!!!

        split.Detail.clear();
        // Copies the reader's card data; Swiped is always true on this path, and the card type is
        // derived from the PAN as in the panel.
        split.Detail.CreditCard.CardNumber.setString( cardData.PAN.getString() );
        split.Detail.CreditCard.EndValidity.setString( cardData.ExpirationDate.getString() );
        split.Detail.CreditCard.CardHolderName.setString( cardData.AccountName.getString() );
        split.Detail.CreditCard.CardType.setString( JvCreditCardUtils.getCreditCardType(cardData.PAN.getString()).getDescription().toUpperCase() );
        split.Detail.CreditCard.Swiped.setBoolean(true);
        split.Detail.CreditCard.Encrypted.setBoolean(cardData.Encrypted.getBoolean());
        split.Detail.CreditCard.EncryptedBlock.setString(cardData.EncryptedBlock.getString());
        split.Detail.CreditCard.Track1.setString(cardData.Track1.getString());
        split.Detail.CreditCard.Track2.setString(cardData.Track2.getString());

        // Description 1
        split.DescDetail1.setString( split.Detail.CreditCard.CardType.getString() + " [" + cardData.MaskedPAN + "]");

        // Description 2
        split.DescDetail2.setString( null );
    }


    @Override
    public FtIntArray getPaymentCardTypes()
    {
        // Only delegates to the base class; the result is passed to the external device before
        // each operation.
        return super.getPaymentCardTypes();
    }




    public DOPlgSettings_Pay_CreditCard getCreditCardSettings()
    {
        // Returns the plugin's own settings instance, so changes made through it affect every
        // later call on this plugin.
        return settings;
    }
}
