/*
 * Starts a portfolio settlement by adding a media's portfolio to the cart with the settlement
 * transaction type. A preset media is settled on a background thread; otherwise the media pickup
 * form supplies one. Unlike the merge action, it stays enabled while a settlement is already
 * running, so more portfolios can be added, and it does not navigate back afterwards. doExecute
 * first rejects a cart whose transaction type is neither normal nor settlement.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmMediaPickup;
import com.alvorio.app.pos.forms.FrmMediaPickupAdapter;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

/**
 * This action starts a Portfolio Settlement transaction
 *
 */
public class PortfolioSettlementAction extends VgsBaseAction {
	private final boolean isSystemAction;

	private transient DOMediaRef media = null;

	public PortfolioSettlementAction( IvHR owner, boolean isSystemAction ) {
		super( owner, "C0A09E26-80C7-477E-BDC8-CBBD196CB398", "Cart", "4.Cart_Media");
		setIconName( "media.png" );
		setSubIcon( NvSubIcon.ActionPay );

		this.isSystemAction = isSystemAction;

		if( this.isSystemAction ) {
			JvEventDispatcher.addListener( "EVENT_ItemChanged", refreshEventAdapter );
		}
	}

	@Override
	protected void initText() {
		super.initText();

		setCaption( CFG.getLang().Common.Settlement.getText() );
	}

	@Override
	protected void doRefreshEnabled() {
		// Enabled when a settlement is already running, or when a normal, empty cart is not in
		// open tab mode. Either way it also needs a media source and a connection.
		boolean enabled = (isSystemAction || media != null) && WsBO.isConnected()
		        && (SaleFlow.isTransactionType( LkSNTransactionType.PortfolioSettlement ) || (
				SaleFlow.isTransactionType( LkSNTransactionType.Normal )
						&& SaleFlow.getStepSelection().isShopCartEmpty()
			            && !SaleFlow.isOpentab()));

		// A preset media whose ticket status is not good disables the action.
		if( media != null ) {
			enabled = enabled && LkSNTicketStatus.isGood( media.MediaStatus.getLkValue() );
		}

		setEnabled( enabled );
	}

	@Override
	protected void doExecute( ActionEvent e ) {
		// Guards on the cart's current transaction type. Any other type raises an EUserException
		// that names the type in the current language.
		LookupItem transactionType = SaleFlow.getShopCart().Transaction.TransactionType.getLkValue();
		if( !transactionType.isLookup( LkSNTransactionType.Normal, LkSNTransactionType.PortfolioSettlement ) ) { // just
			// in
			// case
			// sth
			// is
			// wrong
			throw new EUserException(
			        "Wrong transaction type: " + transactionType.getDescription( CFG.getLang() ) );
		}

		if( media != null ) {
			JvThreadUtils.run( new Thread() {
				@Override
				public void run() {
					setLoading( true );
					try {
						// The media code is null because this media came from setMedia rather than
						// a scan.
						doSettleMedia( null, media );
					} finally {
						setLoading( false );
					}
				}
			} );
		} else {
			FrmMediaPickup.execute( true, false, true, true, new FrmMediaPickupAdapter() {
				@Override
				public void mediaRead( String mediaCode, String mediaData, DOMediaRef mediaRef, boolean manualInput ) {
					doSettleMedia( mediaCode, mediaRef );
				}
			} );
		}
	}

	private void doSettleMedia( String mediaCode, DOMediaRef mediaRef ) {
		DOPortfolio portfolio = null;

		// If there is no portfolio id or no lookup result, nothing is added to the cart.
		if( (mediaRef != null) && !mediaRef.PortfolioId.isNull() ) {
			portfolio = WsBO.portfolio_LookupByPortfolioId( mediaRef.PortfolioId.getString() );
		}
		if( portfolio != null ) {
			SaleFlow.getStepSelection()
			        .addPortfolioToCart( portfolio, mediaCode, LkSNTransactionType.PortfolioSettlement );
		}

		mediaRef = null;
	}

	/**
	 * Presets the media and refreshes the enabled state at once, so the ticket status check
	 * applies immediately.
	 */
	public void setMedia( DOMediaRef media ) {
		this.media = media;
		refreshEnabled();
	}
}
