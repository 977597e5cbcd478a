/*
 * Opens the manual membership points dialog for a media's portfolio. The action works in two
 * modes. As a system action it asks the operator to read a media through FrmMediaPickup. Otherwise
 * it stays disabled until setMedia supplies one, then opens the dialog for that media on a
 * background thread while showing a loading state. Enablement also needs the ManualRewardPoint
 * right, a connection, and either an empty cart with no open tab or a Portfolio sale flow. A
 * preset media's status must also pass LkSNTicketStatus.isGood.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.app.pos.ui.DlgManualMembershipPoint;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.lookup.LkSNSaleFlowType;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class ManualRewardPointAction extends VgsBaseAction {

    /**
     * This is fixed at construction; when true, the action can be enabled without a preset media.
     */
    private final boolean isSystemAction;
    /**
     * Set through setMedia. Null selects the pickup-form path in doExecute.
     */
    private transient DOMediaRef media = null;

    public ManualRewardPointAction(IvHR parent, boolean isSystemAction) {
        super(parent, "62318A21-BAEA-4DD4-A365-D3D6F40FF1C3", "Cart", "4.Cart_Media");
        setIconName("media.png");
        setSubIcon(NvSubIcon.ActionUpgrade);
        this.isSystemAction = isSystemAction;
        // Changes to the sale flow type or to the items both trigger a new enablement check.
        SaleFlow.getShopCart().SaleFlowType.addDataChangeListener(refreshChangeAdapter);
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.ManualRewardPoints.getText());
        setTextHint(CFG.getLang().Common.ManualRewardPointsHint.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // && binds tighter than ||, so this reads as (empty cart and no open tab) or Portfolio
        // flow. For example, a filled cart in Portfolio flow still qualifies, but a filled cart in
        // any other flow does not.
        boolean enabled = (isSystemAction || media != null)
                && CFG.getRights().ManualRewardPoint.getBoolean()
                && WsBO.isConnected()
                && (
                SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.isOpentab()
                        ||
                        SaleFlow.getShopCart().SaleFlowType.isLookup(new LookupItem[]{LkSNSaleFlowType.Portfolio})
        );

        // The status check applies only to a preset media; a media read through the pickup form is
        // not checked here.
        if (media != null) {
            enabled = enabled && LkSNTicketStatus.isGood(media.MediaStatus.getLkValue());
        }

        setEnabled(enabled);
    }

    @Override
    protected void doExecute(ActionEvent e) {
        if (media != null) {
            // A media is already assigned: no pickup form needed
            JvThreadUtils.run(
                    new Thread() {
                        @Override
                        public void run() {
                            // The loading state covers the whole dialog call, and finally clears
                            // it even if that call throws.
                            setLoading(true);
                            try {
                                doTopupMedia(null, media);
                            } finally {
                                setLoading(false);
                            }
                        }
                    }
            );
        } else {
            FrmMediaPickup.execute(
                    true, false, true, true,
                    new FrmMediaPickupAdapter() {
                        @Override
                        public void mediaRead(String mediaCode, String data, DOMediaRef mediaRef, boolean manualInput) {
                            // The mediaRef passed on must be non-null, because doTopupMedia reads
                            // its PortfolioId directly.
                            doTopupMedia(mediaCode, mediaRef);
                        }
                    }
            );
        }
    }

    private void doTopupMedia(String mediaCode, DOMediaRef mediaRef) {

        // The dialog is opened with only the portfolio id as a string; the media code is not used.
        DlgManualMembershipPoint.showDialog(mediaRef.PortfolioId.getString());
        mediaRef = null;
    }

    /**
     * Re-running enablement here means that passing null disables a non-system instance again.
     */
    public void setMedia(DOMediaRef media) {
        this.media = media;
        refreshEnabled();
    }
}
