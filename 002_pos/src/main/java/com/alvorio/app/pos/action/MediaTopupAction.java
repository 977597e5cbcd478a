/*
 * Starts a top-up by adding a medium's portfolio to the shopping cart as a normal transaction. The
 * portfolio is fetched from the server by the medium's PortfolioId. If the medium has no id, or
 * the lookup returns null, an empty DOPortfolio is added instead. A bound medium (from setMedia)
 * is handled on a background thread followed by navigation back, and an unbound one is read
 * through the media pickup form. Unlike the recycle and reissue actions, it registers for refresh
 * events whatever isSystemAction is, and checks no user right.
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
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class MediaTopupAction extends VgsBaseAction {

    private final boolean isSystemAction;
    /**
     * Set by setMedia; null means execution reads a medium through the pickup form.
     */
    private transient DOMediaRef media = null;

    public MediaTopupAction(IvHR hr, boolean isSystemAction) {
        super(hr, "c7a84720-5501-11e4-916c-0800200c9a66", "Cart", "4.Cart_Media");

        setIconName("media.png");
        setSubIcon(NvSubIcon.ActionAdd);

        this.isSystemAction = isSystemAction;

        // Re-evaluates enablement when the cart's sale flow type changes, because doRefreshEnabled
        // treats a Portfolio flow as an alternative to an empty cart.
        SaleFlow.getShopCart().SaleFlowType.addDataChangeListener(refreshChangeAdapter);
        // Registered for every instance, not only system ones.
        JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
    }

    // -----------------------------------------------------------------------
    // init
    // -----------------------------------------------------------------------
    @Override
    protected void initText() {
        super.initText();
        setCaption(CFG.getLang().Common.MediaTopupAction.getText());
    }

    // -----------------------------------------------------------------------
    // Refresh enabled
    // -----------------------------------------------------------------------
    @Override
    protected void doRefreshEnabled() {
        boolean enabled;

        // Passes with a medium or system mode and a connection, plus either an empty, non-open-tab
        // cart or a cart already in Portfolio flow; the Portfolio case allows topping up with
        // items already in the cart.
        enabled = (isSystemAction || media != null) && WsBO.isConnected() && (SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.isOpentab() || SaleFlow.getShopCart().SaleFlowType.isLookup(new LookupItem[]{LkSNSaleFlowType.Portfolio}));

        if (media != null) {
            // A bound medium must also be in a good status.
            enabled = enabled && LkSNTicketStatus.isGood(media.MediaStatus.getLkValue());
        }

        setEnabled(enabled);

    }

    // -----------------------------------------------------------------------
    // executing
    // -----------------------------------------------------------------------
    @Override
    protected void doExecute(ActionEvent e) {
        if (media != null) {
            JvThreadUtils.run(new Thread() {

                @Override
                public void run() {
                    setLoading(true);
                    try {
                        // The bound path passes a null media code, so only the pickup path hands
                        // the read code to the cart.
                        doTopupMedia(null, media);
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
                    // Same portfolio resolution as doTopupMedia, repeated here so the code that
                    // was read can be passed along.
                    DOPortfolio portfolio = null;
                    if (!mediaRef.PortfolioId.isNull()) {
                        // The server is only queried when the medium carries a PortfolioId;
                        // otherwise the fallback below applies.
                        portfolio = WsBO.portfolio_LookupByPortfolioId(mediaRef.PortfolioId.getString());
                    }
                    if (portfolio == null) {
                        // Covers both a missing id and a null lookup result, so addPortfolioToCart
                        // is never given null.
                        portfolio = new DOPortfolio();
                    }

                    SaleFlow.getStepSelection().addPortfolioToCart(portfolio, mediaCode, LkSNTransactionType.Normal);
                }

            });
        }

    }

    // #######################################################################
    // PRIVATE - top up
    // #######################################################################
    private void doTopupMedia(String mediaCode, DOMediaRef mediaRef) {
        // Portfolio resolution for the bound-medium path: server lookup by PortfolioId when
        // present, with an empty DOPortfolio as the fallback.
        DOPortfolio portfolio = null;
        if (!mediaRef.PortfolioId.isNull()) {
            portfolio = WsBO.portfolio_LookupByPortfolioId(mediaRef.PortfolioId.getString());
        }
        if (portfolio == null) {
            portfolio = new DOPortfolio();
        }
        // Added as a Normal transaction, not a media-specific type.
        SaleFlow.getStepSelection().addPortfolioToCart(portfolio, mediaCode, LkSNTransactionType.Normal);
    }

    // #######################################################################
    // ##################### Media
    // #######################################################################
    public void setMedia(DOMediaRef media) {
        this.media = media;
        refreshEnabled();
    }

}
