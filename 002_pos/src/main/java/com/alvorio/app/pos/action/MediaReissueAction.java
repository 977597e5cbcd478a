/*
 * Adds a medium to the shopping cart as a media-reissue transaction. It either works with a medium
 * bound through setMedia or opens the media pickup form to read one. doRefreshEnabled gates on
 * mode, connection, the MediaReissue right, sale state and whether the bound medium is good or
 * media-blocked. Both execution paths call checkValidStatusForReissue before the cart add, so a
 * rejected status throws a user exception and nothing is added.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class MediaReissueAction extends VgsBaseAction {

    private final boolean isSystemAction;
    /**
     * Set by setMedia; null makes execution use the pickup form.
     */
    private transient DOMediaRef media = null;

    public MediaReissueAction(IvHR hr, boolean isSystemAction) {
        super(hr, "7272C5CD-41C6-407D-8415-5AB49E4A3102", "Cart", "4.Cart_Media");

        setIconName("media.png");
        setSubIcon(NvSubIcon.ActionPrint);

        this.isSystemAction = isSystemAction;
        if (this.isSystemAction) {
            JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
        }
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.MediaReissueAction.getText());
        setTextHint(CFG.getLang().Common.MediaReissueActionHint.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        boolean enabled;

        // As in the recycle action, the empty-cart and open-tab tests bind only to the Normal
        // transaction type; a sale already in MediaReissue mode skips them.
        enabled = (isSystemAction || media != null) && WsBO.isConnected() && CFG.getRights().MediaReissue.getBoolean() && (SaleFlow.isTransactionType(LkSNTransactionType.MediaReissue) || SaleFlow.isTransactionType(LkSNTransactionType.Normal) && SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.isOpentab());

        if (media != null) {
            // Only a bound medium whose status counts as good or media-blocked leaves the action
            // enabled.
            enabled = enabled && (LkSNTicketStatus.isGood(media.MediaStatus.getLkValue()) || LkSNTicketStatus.isMediaBlocked(media.MediaStatus.getLkValue()));
        }

        setEnabled(enabled);
    }

    @Override
    protected void doExecute(ActionEvent e) {
        if (media != null) {

            JvThreadUtils.run(new Thread() {

                @Override
                public void run() {
                    setLoading(true);
                    try {
                        // An exception here skips both the add and the navigation, while finally
                        // still clears the loading flag.
                        checkValidStatusForReissue(media);
                        SaleFlow.getStepSelection().addMediaToCart(media, LkSNTransactionType.MediaReissue);
                        Application.tpMain.navigateBack();
                    } finally {
                        setLoading(false);
                    }
                }

            });
        } else {
            FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter() {

                @Override
                public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef, boolean isManualInput) {
                    // The read medium was never seen by doRefreshEnabled, so this numeric check is
                    // its only status gate.
                    checkValidStatusForReissue(mediaRef);
                    SaleFlow.getStepSelection().addMediaToCart(mediaRef, LkSNTransactionType.MediaReissue);
                }

            });
        }
    }

    /**
     * Throws EUserException for any status above 100 that lies outside 1011 to 1020 inclusive. For
     * example, 50, 100 and 1015 pass, while 101, 1010 and 1021 throw.
     */
    private void checkValidStatusForReissue(DOMediaRef mediaRef) {
        int mediaStatus = mediaRef.MediaStatus.getInt();

        if (mediaStatus > 100 && (mediaStatus < 1011 || mediaStatus > 1020)) {
            throw new EUserException(CFG.getLang().Media.ReissueNotAllowed.getText());
        }
    }

    // #######################################################################
    // ##################### Media
    // #######################################################################
    public void setMedia(DOMediaRef media) {
        // Refreshing straight after the assignment makes the enabled state reflect the new
        // medium's status.
        this.media = media;
        refreshEnabled();
    }

}
