/*
 * Turns this task pad body into an operator screen for a virtual access point that validates
 * scanned or typed media codes and shows the outcome. Each code from a media read or from the text
 * field goes through validateMedia, which calls the access point instance held by the shared
 * AptContainer. renderResult then rebuilds the response area and updates the operator display and
 * the two toolbar actions. Access point change events and connection status events refresh the
 * status and offline indicators. After a good scan, a polling thread started on activation returns
 * to the home screen once the configured timeout has passed.
 */
package com.alvorio.app.pos.ui;

import com.alvorio.app.pos.library.AppPOS;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvFont;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvString;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.VgsDef;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.AptContainer;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.lookup.LkSNAccessPointOperatorCmd;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNValidateResult;
import com.alvorio.ui.BaseHeaderGroupBox;
import com.alvorio.ui.ImagePanel;
import com.alvorio.ui.TaskPadBody;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvBlockLayout;
import com.alvorio.vcl.JvColor;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvImageCache;
import com.alvorio.vcl.JvLabel;
import com.alvorio.vcl.JvRoundPanel;
import com.alvorio.vcl.JvShadeLabel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchEdit;
import com.alvorio.vcl.JvTouchScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TPB_VirtualApt extends TaskPadBody {

    /**
     * Base padding unit for every border and layout gap in this body; several places use it
     * doubled.
     */
    private final int margin = 6;
    /**
     * Icons here are 70% of the board button icon size; OperatorDisplayPanel declares its own
     * smaller iconSize that shadows this one.
     */
    private final int iconSize = Math.round(VgsDef.BoardBtn.IconSize * 0.7f);
    private final OperatorDisplayPanel pOperatorDisplay = new OperatorDisplayPanel(this);
    private final OverrideAction aOverride = new OverrideAction(this);
    private final UsageAction aUsage = new UsageAction(this);
    /**
     * Fetched once from AppPOS in the constructor and shared by validation, the status display and
     * the change-event filter.
     */
    private final transient AptContainer aptContainer;
    /**
     * Assigned in the constructor rather than at declaration because the RequestPanel constructor
     * reads usageType and aptContainer, and field initializers run before those two are set.
     */
    private final RequestPanel pRequest;
    /**
     * Holds at most one ResponsePanel; renderResult frees the previous one and replaces it on
     * every validation that returns an answer.
     */
    private final JvTouchScrollPane pResponseContainer = new JvTouchScrollPane(this);
    private final transient Border brd = new MatteBorder(1, 0, 0, 0, VgsDef.FlatListItem.BorderColor);
    /**
     * Selects the Entry or Exit icon and badge, and also the read position passed to the access
     * point.
     */
    private final LookupItem usageType;
    /**
     * Stores the last code delivered by a media read, so a reader that reports the same code
     * repeatedly triggers only one validation.
     */
    private String lastMediaCode = null;
    /**
     * Written on the UI thread by setTimer and read and reset by the timeout thread, hence
     * volatile; 0 means no countdown is pending.
     */
    private volatile long lastAcceptedScan = 0;


    public TPB_VirtualApt(IvHR owner, LookupItem usageType) {
        super(owner);

        this.usageType = usageType;
        aptContainer = AppPOS.getAptContainer();

        pRequest = new RequestPanel(this);

        getContentPane().setBorder(new EmptyBorder(margin, margin, margin, margin));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pRequest, BorderLayout.NORTH);
        getContentPane().add(pResponseContainer, BorderLayout.CENTER);

        addTool(new JvAppleBtn(this, aBackAction), 1, 2, 1);
        addTool(pOperatorDisplay, 5, 2, 1);
        addTool(new JvAppleBtn(this, aUsage), 1, 4, 1);
        addTool(new JvAppleBtn(this, aOverride), 1, 4, 1);


        // Turns on doMediaRead callbacks for this body.
        setListenMediaReadEvent(true);
        JvEventDispatcher.addListener("EVENT_AptChanged", new EventAdapter(this));

        // Shows the access point's current state right away instead of waiting for the first
        // change event.
        pOperatorDisplay.refreshStatus();
    }

    /**
     * A code is validated only when JvString.isSameText says it differs from the previous media
     * read; for example, reads A, A, B, A validate A, then B, then A again.
     */
    @Override
    protected void doMediaRead(String mediaCode, String data, boolean rfid, boolean silent) {
        if (!JvString.isSameText(lastMediaCode, mediaCode)) {
            lastMediaCode = mediaCode;
            validateMedia(lastMediaCode, LkSNAccessPointOperatorCmd.UseTicket, usageType);
        }
    }

    private void aptStatusChanged() {
        pOperatorDisplay.refreshStatus();
    }

    /**
     * Null input is normalized through JvString.getEmpty and trimmed, and a blank code does
     * nothing. When the access point is not Active, a RuntimeException carrying the container's
     * error message is thrown before any read. A null answer renders nothing and leaves the
     * timeout untouched.
     */
    private void validateMedia(String mediaCode, LookupItem operatorCmd, LookupItem usageType) {
        mediaCode = JvString.getEmpty(mediaCode).trim();
        if (mediaCode.length() > 0) {
            if (aptContainer.getStatus() != AccessPointBase.AptStatus.Active) {
                throw new RuntimeException("Access point not ready: " + AppPOS.getAptContainer().getErrorMsg());
            }
            // Exit usage reads at the Back position; Entry and every other usage type read at the
            // Front.
            AccessPointBase.AptReadPosition readPosition = usageType.isLookup(LkSNTicketUsageType.Exit) ? AccessPointBase.AptReadPosition.Back : AccessPointBase.AptReadPosition.Front;
            DOCmd_Validate.DOAnswer validateResult = aptContainer.getAptInstance().doMediaRead(mediaCode, operatorCmd, readPosition, AccessPointBase.AptReadDataType.Barcode);
            if (validateResult != null) {
                renderResult(mediaCode, validateResult);

                // Only a good result restarts the countdown to the home screen.
                setTimer(LkSNValidateResult.isGood(validateResult.ResultCode.getLkValue()));
            }
        }
    }


    private long getLastScanActivity() {
        return lastAcceptedScan;
    }


    private void setLastActivity(long lastAccepted) {
        lastAcceptedScan = lastAccepted;
    }


    /**
     * Records the scan time only for a valid scan when a timeout is configured. An invalid scan
     * leaves the earlier timestamp in place, so a countdown already running from a previous good
     * scan continues.
     */
    private void setTimer(boolean validScan) {
        if (validScan && !CFG.getRights().BackHomeScreenAfterScanTimeoutSec.isNull()) {
            setLastActivity(System.currentTimeMillis());
        }
    }


    @Override
    protected void doActivate() {
        super.doActivate();
        requestFocusInWindow();

        // Goes back to the home screen once the configured time has passed since the last valid scan
        if (!CFG.getRights().BackHomeScreenAfterScanTimeoutSec.isNull()) {
            // Polls about once per second for as long as this body is active, so a scan recorded
            // while the body was inactive is only acted on after the next activation.
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    @SuppressWarnings("UnnecessaryBoxing")
                    Long inactivitySecs = Long.valueOf(0);
                    while (isActive()) {
                        // For example, with a timeout of 30 and the last good scan 30500 ms ago,
                        // inactivitySecs is 30 because the integer division drops the remainder,
                        // 30 >= 30 holds, and the home action fires.
                        inactivitySecs = (System.currentTimeMillis() - getLastScanActivity()) / 1000;
                        if (getLastScanActivity() > 0 && inactivitySecs >= CFG.getRights().BackHomeScreenAfterScanTimeoutSec.getInt()) {
                            // The home action is posted to the Swing event thread because this
                            // loop runs on a background thread.
                            JvThreadUtils.eventQueueInvokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    AppPOS.aHome.execute(null);
                                }
                            });
                            // Resetting to 0 makes the home action fire once per good scan; the
                            // next pass then takes the sleeping branch until another good scan
                            // sets a new time.
                            setLastActivity(0);
                        } else {
                            JvThreadUtils.sleep(1000);
                        }
                    }
                }

            });
        }
    }


    /**
     * Builds a fixed-height row with an optional icon on the left. A lone title is centered across
     * both grid rows. With a subtitle, the title is bottom-aligned in the first row and the
     * subtitle top-aligned in the second, so the two lines meet at the middle.
     */
    private JvComponent createInfoPanel(IvHR owner, String iconName, String title, String subTitle) {

        JvComponent pResult = new JvComponent(owner);
        JvComponent pBody = new JvComponent(owner);

        pResult.setPreferredSize(new Dimension(0, VgsDef.FlatListItem.ItemHeight));
        pResult.setLayout(new BorderLayout(margin, margin));
        if (iconName != null) {
            pResult.add(new JvLabel(pResult, JvImageCache.getIcon(iconName, iconSize)), BorderLayout.WEST);
        }
        pResult.add(pBody, BorderLayout.CENTER);

        pBody.setLayout(new JvGridLayout(1, 2));

        JvLabel lblTitle = createLabel(pResult, title, VgsDef.Text.TitleFont, VgsDef.Text.TitleColor, null);
        if (subTitle == null) {
            pBody.add(JvGridLayout.encode(0, 0, 1, 2), lblTitle);
            lblTitle.setVerticalAlignment(SwingConstants.CENTER);
        } else {
            JvLabel lblSubTitle = createLabel(pResult, subTitle, VgsDef.Text.SubTitleFont, VgsDef.Text.SubTitleColor, null);
            pBody.add(JvGridLayout.encode(0, 0, 1, 1), lblTitle);
            pBody.add(JvGridLayout.encode(0, 1, 1, 1), lblSubTitle);
            lblTitle.setVerticalAlignment(SwingConstants.BOTTOM);
            lblSubTitle.setVerticalAlignment(SwingConstants.TOP);
        }

        return pResult;
    }


    /**
     * Applies the given font and colour, and adds an icon with a gap of twice the margin only when
     * iconName is given.
     */
    private JvLabel createLabel(IvHR owner, String text, JvFont font, Color color, String iconName) {
        JvLabel lbl = new JvLabel(owner);
        font.assignTo(lbl);
        lbl.setText(text);
        lbl.setForeground(color);
        if (iconName != null) {
            lbl.setIcon(JvImageCache.getIcon(iconName, iconSize));
            lbl.setIconTextGap(2 * margin);
        }

        return lbl;
    }


    /**
     * Shows the matched account's display name, with its profile picture on the left, or a generic
     * account icon when there is no picture id.
     */
    private class AccountPanel extends JvComponent {


        private final JvComponent pContent;

        public AccountPanel(IvHR owner, DOCmd_Validate.DOAnswer validateResult) {
            super(owner);

            pContent = createInfoPanel(this, null, validateResult.Match.AccountDisplayName.getString(), null);

            setLayout(new BorderLayout(margin, margin));
            setBorder(brd);
            add(pContent, BorderLayout.CENTER);
            if (validateResult.Match != null && !validateResult.Match.ProfilePictureId.isNull()) {
                ImagePanel pImage = new ImagePanel(this);
                // The picture box is square plus extra vertical padding; if ButtonSize were 60, h
                // would be 90 + 6 = 96, giving a preferred size of 96 by 108.
                int h = Math.round(VgsDef.BoardBtn.ButtonSize * 1.5f) + margin;
                pImage.setPreferredSize(new Dimension(h, h + 2 * margin));
                pImage.setBorder(new EmptyBorder(2 * margin, 0, margin, margin));
                pImage.setImageName(validateResult.Match.ProfilePictureId.getString());
                add(pImage, BorderLayout.WEST);
            } else {
                JvLabel lblIcon = new JvLabel(this, JvImageCache.getIcon("account_prs.png", iconSize));
                add(lblIcon, BorderLayout.WEST);
            }


        }
    }


    /**
     * Frees the old response content before installing the new panel, then revalidates and
     * repaints the scroll pane so the change shows at once. It also pushes the result to the
     * operator display and the two toolbar actions.
     */
    private void renderResult(String mediaCode, DOCmd_Validate.DOAnswer validateResult) {
        JvComponent oldContent = pResponseContainer.getContent();
        if (oldContent != null) {
            oldContent.free();
        }
        pResponseContainer.setContent(new ResponsePanel(this, mediaCode, validateResult));

        pResponseContainer.revalidate();
        pResponseContainer.repaint();

        pOperatorDisplay.setMediaInfo(mediaCode, validateResult);
        aOverride.setEnabled(validateResult.OverrideAvailable.getBoolean());
        // Kept so the override button can later resend exactly this code.
        aOverride.mediaCode = mediaCode;
        // Any change of portfolio id re-enables or disables the usage button through
        // setPortfolioId.
        aUsage.setPortfolioId(validateResult.Match.PortfolioId.getString());
    }


    /**
     * Top card with the access point description, an Entry or Exit badge, a text field for typing
     * codes by hand, and an OFFLINE badge that shows while the web service connection is down.
     */
    private class RequestPanel extends JvRoundPanel {

        private final JvTouchEdit txtMediaCode = new JvTouchEdit(this);
        private final JvComponent pHeader = new JvComponent(this);
        private final JvComponent pText = new JvComponent(this);
        private final JvShadeLabel lblOffline = new JvShadeLabel(this, CFG.getLang().Common.OffLine.getText().toUpperCase());

        public RequestPanel(IvHR owner) {
            super(owner);

            this.setContent(new JvComponent(this));

            // Entry and Exit choose their own icon and badge text; any other usage type keeps the
            // generic icon and an empty badge.
            String iconName = "accesspoint.png";
            String usageTypeTxt = "";
            if (usageType.isLookup(LkSNTicketUsageType.Entry)) {
                iconName = "adm_entry_green.png";
                usageTypeTxt = CFG.getLang().Ticket.Entry.getText().toUpperCase();
            } else if (usageType.isLookup(LkSNTicketUsageType.Exit)) {
                iconName = "adm_exit_blue.png";
                usageTypeTxt = CFG.getLang().Ticket.Exit.getText().toUpperCase();
            }

            JvComponent pInfo = createInfoPanel(this, iconName, aptContainer.getDescription(), "TODO");
            pHeader.setLayout(new BorderLayout());
            pHeader.add(pInfo, BorderLayout.CENTER);

            JvShadeLabel lblUsageType = new JvShadeLabel(this, usageTypeTxt);
            lblUsageType.setBorder(new EmptyBorder(margin, margin, margin, margin));
            lblUsageType.setFrontColor(JvColor.fromHex("000000"));
            lblUsageType.setShadeColor(JvColor.fromHex("222222"));
            new JvFont(VgsDef.Text.FontName, Font.BOLD, 4f).assignTo(lblUsageType);
            pHeader.add(lblUsageType, BorderLayout.EAST);

            lblOffline.setBorder(new EmptyBorder(margin, margin, margin, margin));
            lblOffline.setFrontColor(JvColor.fromHex("ff0000"));
            lblOffline.setShadeColor(JvColor.fromHex("660000"));
            new JvFont(VgsDef.Text.FontName, Font.BOLD, 4f).assignTo(lblOffline);

            getContent().setFillColor(Color.WHITE);
            getContent().setBorder(new EmptyBorder(margin, margin, margin, margin));
            getContent().setLayout(new JvBlockLayout());
            getContent().add(pHeader);

            pText.setLayout(new BorderLayout());
            pText.add(txtMediaCode, BorderLayout.CENTER);
            pText.add(lblOffline, BorderLayout.EAST);

            getContent().add(pText);

            VgsDef.Text.TextFieldFont.assignTo(txtMediaCode);
            txtMediaCode.setTextHint(CFG.getLang().Common.MediaCode.getText());
            txtMediaCode.setBorder(new EmptyBorder(margin, margin, margin, margin));
            txtMediaCode.setDefaultFocus(true);

            txtMediaCode.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                    // Enter beeps, validates the typed code and clears the field. This path does
                    // not check lastMediaCode, so the same code can be submitted again by hand.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        Toolkit.getDefaultToolkit().beep();
                        validateMedia(txtMediaCode.getText(), LkSNAccessPointOperatorCmd.UseTicket, usageType);
                        txtMediaCode.setText(null);
                    }
                }

            });

            // Connection status events re-check the connection and toggle the offline badge.
            JvEventDispatcher.addListener("EVENT_ConnectionStatusChanged", new ConnectionStatusChangedAdapter(this));
            refreshOffline();

        }


        private void refreshOffline() {
            lblOffline.setVisible(!WsBO.isConnected());
        }


        private class ConnectionStatusChangedAdapter extends JvHRObject implements JvEventDispatcher.Listener {

            public ConnectionStatusChangedAdapter(IvHR owner) {
                super(owner);
            }


            public void event(Object sender, String eventCode) {
                refreshOffline();
            }
        }

    }


    /**
     * White card listing the validated ticket and, when an account matched, an AccountPanel below
     * it.
     */
    private class ResponsePanel extends JvRoundPanel {


        public ResponsePanel(IvHR owner, String mediaCode, DOCmd_Validate.DOAnswer validateResult) {
            super(owner);

            setContent(new JvComponent(this));

            getContent().setFillColor(Color.WHITE);
            getContent().setLayout(new JvBlockLayout());
            getContent().setBorder(new EmptyBorder(margin, 2 * margin, margin, 2 * margin));

            createResultContainer(validateResult, mediaCode);
        }


        private void createResultContainer(DOCmd_Validate.DOAnswer validateResult, String mediaCode) {

            // The card stays hidden when the answer has neither a ticket id nor an account id.
            setVisible(!validateResult.Ticket.TicketId.isNull() || !validateResult.Match.AccountId.isNull());

            JvComponent pProduct = null;
            if (!validateResult.Ticket.TicketId.isNull()) {
                // The display format must be set before getDisplayText is read below.
                validateResult.Performance.DateTimeFrom.setDisplayFormat(VgsDef.ShortDateTimeFormat);
                String title = validateResult.Ticket.ProductName.getString();
                String subTitle = null;
                // A subtitle of event name and start time appears only when the ticket is tied to
                // a performance.
                if (!validateResult.Performance.PerformanceId.isNull()) {
                    subTitle = validateResult.Performance.EventName.getString() + " - " + validateResult.Performance.DateTimeFrom.getDisplayText();
                }
                pProduct = createInfoPanel(this, "ticket.png", title, subTitle);
                getContent().add(pProduct);
            }

            if (!validateResult.Match.AccountId.isNull()) {
                getContent().add(new AccountPanel(this, validateResult));
            }

        }

    }


    /**
     * Operator area that shows either the message grid while the access point is Active, or a
     * single label with the container's error message otherwise.
     */
    private class OperatorDisplayPanel extends BaseHeaderGroupBox {

        private final JvShadeLabel lblWaiting = createDisplayLabel(CFG.getLang().AccessPoint.WaitingForTicket.getText(), 1.8f);
        private final JvShadeLabel lblOperatorMsg = createDisplayLabel("", 1.8f);
        private final JvShadeLabel lblMediaCode = createDisplayLabel("", 1.3f);
        private final int iconSize = Math.round(VgsDef.BoardBtn.IconSize * 0.5f);
        private final ImageIcon iOK = JvImageCache.getIcon("ok.png", iconSize);
        private final ImageIcon iError = JvImageCache.getIcon("cancel.png", iconSize);
        private final ImageIcon iMediaCode = JvImageCache.getIcon("font-awesome-\uf463", iconSize);
        private final ImageIcon iFlash = JvImageCache.getIcon("ent_flash.png", iconSize * 2);
        private final JvLabel lblOperatorIcon = new JvLabel(this, iOK);
        private final JvLabel lblMediaIcon = new JvLabel(this, iMediaCode);
        private final JvLabel lblFlashIcon = new JvLabel(this, iFlash);
        private final JvComponent pMessage = new JvComponent(this);


        public OperatorDisplayPanel(IvHR owner) {
            super(owner);

            setLayout(new BorderLayout());
            lblWaiting.setBorder(new EmptyBorder(margin, margin, margin, margin));
            lblWaiting.setHorizontalAlignment(SwingConstants.CENTER);

            pMessage.setBorder(new EmptyBorder(2 * margin, 2 * margin, 2 * margin, 2 * margin));
            // The 14 by 2 grid places the icons in column 0, the texts across columns 1 to 11, and
            // the flash icon across columns 12 and 13 spanning both rows.
            pMessage.setLayout(new JvGridLayout(14, 2));
            pMessage.add(JvGridLayout.encode(0, 0, 1, 1), lblMediaIcon);
            pMessage.add(JvGridLayout.encode(1, 0, 11, 1), lblMediaCode);
            pMessage.add(JvGridLayout.encode(0, 1, 1, 1), lblOperatorIcon);
            pMessage.add(JvGridLayout.encode(1, 1, 11, 1), lblOperatorMsg);
            pMessage.add(JvGridLayout.encode(12, 0, 2, 2), lblFlashIcon);
            lblFlashIcon.setVisible(false);
        }


        private JvShadeLabel createDisplayLabel(String text, float fontSize) {
            JvShadeLabel lbl = new JvShadeLabel(this, text);
            lbl.setFont(new Font("SansSerif", Font.BOLD, VgsDef.fontEM(fontSize)));
            lbl.setFrontColor(JvColor.fromHex("1c1c1c"));
            lbl.setShadeColor(JvColor.fromHex("ffffff", 128));
            return lbl;
        }


        /**
         * Shows the code, an OK or cancel icon according to whether the result is good, and the
         * flash icon only when the answer's Flash flag is set.
         */
        public void setMediaInfo(String mediaCode, DOCmd_Validate.DOAnswer validateResult) {
            lblMediaCode.setText(mediaCode);
            if (LkSNValidateResult.isGood(validateResult.ResultCode.getLkValue())) {
                lblOperatorIcon.setIcon(iOK);
            } else {
                lblOperatorIcon.setIcon(iError);
            }
            lblFlashIcon.setVisible(validateResult.Flash.getBoolean());
        }


        /**
         * Removes both children before adding one, so only one of them is ever shown. CRLF pairs
         * in the operator message become spaces so the message fits on one line.
         */
        public void refreshStatus() {
            lblOperatorMsg.setText(aptContainer.getOperatorMessage().replace("\r\n", " "));

            remove(lblWaiting);
            remove(pMessage);
            if (aptContainer.getStatus() == AccessPointBase.AptStatus.Active) {
                add(pMessage);
            } else {
                lblWaiting.setText(aptContainer.getErrorMsg());
                add(lblWaiting);
            }
            repaint();
        }
    }

    /**
     * Disabled until an answer reports that an override is available; renderResult sets both the
     * enabled state and the code to override.
     */
    private class OverrideAction extends JvAction {

        public String mediaCode = null;


        public OverrideAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Entitlement.Override.getText());
            setIconName("font-awesome-\uf164");
            setEnabled(false);
        }


        public void execute(ActionEvent e) {
            // Sends the stored code again with the Override command instead of UseTicket, with the
            // same usage type.
            validateMedia(mediaCode, LkSNAccessPointOperatorCmd.Override, usageType);
        }

    }

    private class UsageAction extends JvAction {

        private String portfolioId = null;


        public UsageAction(IvHR owner) {
            super(owner);
            setCaption(CFG.getLang().Ticket.Usages.getText());
            setIconName("font-awesome-\uf05a");
            setEnabled(false);
        }


        /**
         * The button is enabled only while a non-null portfolio id is stored.
         */
        public void setPortfolioId(String portfolioId) {
            this.portfolioId = portfolioId;
            setEnabled(portfolioId != null);
        }


        /**
         * Opens the ticket usage body for the stored portfolio, sliding in from right to left.
         */
        public void execute(ActionEvent e) {
            TPB_TicketUsage tpb = new TPB_TicketUsage(null);
            tpb.setPortfolioId(portfolioId);
            getTaskPad().setActiveBody(tpb, JvSlidablePanel.AnimationEffect.R2L, true);
        }

    }

    /**
     * Reacts to EVENT_AptChanged only when the sender, read as a String, matches this container's
     * access point id. Events for other access points, or arriving while no instance is loaded,
     * are ignored.
     */
    private class EventAdapter extends JvHRObject implements JvEventDispatcher.Listener {

        public EventAdapter(IvHR owner) {
            super(owner);
        }

        public void event(Object sender, String eventCode) {
            if (JvString.isSameText(eventCode, "EVENT_AptChanged")) {
                AccessPointBase aptInstance = aptContainer.getAptInstance();
                if (aptInstance != null && JvString.isSameText((String) sender, aptInstance.getAccessPointId())) {
                    aptStatusChanged();
                }
            }
        }

    }

}
