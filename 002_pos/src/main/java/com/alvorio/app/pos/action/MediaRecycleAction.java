/*
 * Adds a medium to the shopping cart as a media-recycle transaction. With a medium bound through
 * setMedia, execution adds that medium on a background thread and then navigates back. With no
 * medium bound, it opens the media pickup form and adds whichever medium is read. doRefreshEnabled
 * combines the mode, the server connection, the MediaRecycle right and the current sale state, and
 * also disables the action for a medium already marked Recycled.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class MediaRecycleAction extends VgsBaseAction {

    /**
     * Fixed at construction; when true the action is usable with no bound medium and follows
     * item-changed events.
     */
    private final boolean isSystemAction;
    /**
     * Set by setMedia; null makes execution fall through to the pickup form.
     */
    private transient DOMediaRef media = null;

    public MediaRecycleAction(IvHR hr, boolean isSystemAction) {
        super(hr, "2621b9c0-3514-11e4-8c21-0800200c9a66", "Cart", "4.Cart_Media");

        setIconName("media.png");
        setSubIcon(NvSubIcon.ActionRecycle);

        this.isSystemAction = isSystemAction;
        if (this.isSystemAction) {
            // Only system instances subscribe, so a non-system instance gets no item-changed
            // refreshes from this constructor.
            JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
        }
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.MediaRecycleAction.getText());
        setTextHint(CFG.getLang().Common.MediaRecycleActionHint.getText());
    }

    // -----------------------------------------------------------------------
    // Refresh enabled
    // -----------------------------------------------------------------------
    @Override
    protected void doRefreshEnabled() {
        boolean enabled;

        // Because && binds tighter than ||, the empty-cart and not-open-tab tests apply only to a
        // Normal sale; a sale already in MediaRecycle mode passes regardless of cart contents.
        enabled = (isSystemAction || media != null) && WsBO.isConnected() && CFG.getRights().MediaRecycle.getBoolean() && (SaleFlow.isTransactionType(LkSNTransactionType.MediaRecycle) || SaleFlow.isTransactionType(LkSNTransactionType.Normal) && SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.isOpentab());

        if (media != null) {
            // A bound medium already in Recycled status keeps the action disabled even when every
            // other test passes.
            enabled = enabled && !media.MediaStatus.isLookup(new LookupItem[]{LkSNTicketStatus.Recycled});
        }

        setEnabled(enabled);
    }

    @Override
    protected void doExecute(ActionEvent e) {
        if (media != null) {
            // The cart add runs off the calling thread, and finally clears the loading flag even
            // if the add throws.
            JvThreadUtils.run(new Thread() {

                @Override
                public void run() {
                    setLoading(true);
                    try {
                        SaleFlow.getStepSelection().addMediaToCart(media, LkSNTransactionType.MediaRecycle);
                        // Reached only if the add returned without throwing.
                        Application.tpMain.navigateBack();
                    } finally {
                        setLoading(false);
                    }
                }

            });
        } else {
            // The recycle add happens in the callback with the read medium, with no
            // Recycled-status test on that medium here.
            FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter() {

                @Override
                public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef, boolean isManualInput) {
                    SaleFlow.getStepSelection().addMediaToCart(mediaRef, LkSNTransactionType.MediaRecycle);
                }

            });
        }
    }

    // #######################################################################
    // ##################### Media
    // #######################################################################
    public void setMedia(DOMediaRef media) {
        this.media = media;
        refreshEnabled();
    }

}
