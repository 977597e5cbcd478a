/*
 * Adds a media's portfolio to the shopping cart as a Normal transaction. As a system action it
 * reads a media through FrmMediaPickup. Otherwise it waits for setMedia and then, on a background
 * thread with a loading state, adds that media and navigates back in the main task pad. doAddMedia
 * looks the portfolio up through WsBO. When the media has no portfolio id, or the lookup returns
 * null, an empty DOPortfolio is added with the read code.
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
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.lookup.LkSNSaleFlowType;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class MediaAddAction extends VgsBaseAction {

    /**
     * This is fixed at construction; when true, the action can be enabled without a preset media.
     */
    private final boolean isSystemAction;
    /**
     * Set through setMedia. Null selects the pickup-form path, and setMedia re-runs enablement
     * after each change.
     */
    private transient DOMediaRef media = null;

    public MediaAddAction(IvHR parent, boolean isSystemAction) {
        super(parent, "e5039b30-3459-11e4-8c21-0800200c9a66","Cart", "4.Cart_Media");
        setIconName("media.png");
        setSubIcon(NvSubIcon.ActionCheckout);
        this.isSystemAction = isSystemAction;
        // The sale flow type and item changes both feed enablement, because the Portfolio flow
        // check depends on them.
        SaleFlow.getShopCart().SaleFlowType.addDataChangeListener(refreshChangeAdapter);
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
    }

    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.MediaAddFunction.getText());
    }

    @Override
    protected void doRefreshEnabled() {
        // && binds tighter than ||: the action needs (empty cart and no open tab) or Portfolio
        // flow, plus a connection. No user right is checked.
        setEnabled(
                (isSystemAction || media != null)
                && WsBO.isConnected()
                && (
                    SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.isOpentab()
                    ||
                    SaleFlow.getShopCart().SaleFlowType.isLookup(new LookupItem[]{LkSNSaleFlowType.Portfolio})
                )
        );
    }

    @Override
    protected void doExecute(ActionEvent e) {
        if (media != null) {
            JvThreadUtils.run(
                    new Thread() {
                        @Override
                        public void run() {
                            setLoading(true);
                            try {
                                // On this path the media code is null, so only the preset media's
                                // portfolio id drives the lookup.
                                doAddMedia(null, media);
                                // Navigation back happens only if doAddMedia returns normally, and
                                // it is called from the background thread.
                                Application.tpMain.navigateBack();
                            } finally {
                                setLoading(false);
                            }
                        }
                    }
            );
        } else {
            FrmMediaPickup.execute(
                    true, true, true, true,
                    new FrmMediaPickupAdapter() {
                        @Override
                        public void mediaRead(String mediaCode, String data, DOMediaRef mediaRefRead, boolean manualInput) {
                            // mediaRefRead may be null here; doAddMedia then falls back to an
                            // empty portfolio carrying the read code.
                            doAddMedia(mediaCode, mediaRefRead);
                        }
                    }
            );
        }
    }

    private void doAddMedia(String mediaCode, DOMediaRef mediaRef) {
        DOPortfolio portfolio = null;
        // A null reference or a null PortfolioId skips the web-service lookup entirely.
        if (mediaRef != null && !mediaRef.PortfolioId.isNull()) {
            // This is a synchronous call. A null result is handled by the fallback below.
            portfolio = WsBO.portfolio_LookupByPortfolioId(mediaRef.PortfolioId.getString());
        }
        // Unknown media: start from an empty portfolio
        if (portfolio == null) {
            portfolio = new DOPortfolio();
        }

        // The portfolio and media code go to the selection step as a Normal transaction. On the
        // preset-media path the code is null.
        SaleFlow.getStepSelection().addPortfolioToCart(portfolio, mediaCode, LkSNTransactionType.Normal);
        mediaRef = null;
    }

    public void setMedia(DOMediaRef media) {
        this.media = media;
        refreshEnabled();
    }
}
