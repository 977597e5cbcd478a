/*
 * Adds the portfolio linked to a media to the cart as a portfolio-merge transaction. When a media
 * has been preset through setMedia, executing loads that media's portfolio on a background thread
 * and then navigates the main panel back. Otherwise the media pickup form reads a media and its
 * callback loads the portfolio. Both paths end in doLoadPortfolio, which looks the portfolio up by
 * id through WsBO and hands it to the selection step.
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
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

/**
 * This action adds the portfolio of a media to the cart as a portfolio merge
 *
 */
public class PortfolioMergeAction extends VgsBaseAction {
	/**
	 * When true, the action can be enabled without a preset media and re-checks its state on every
	 * item-changed event.
	 */
	private final boolean isSystemAction;

	/**
	 * Preset media; null means execute shows the pickup form instead. Set it through setMedia so
	 * the enabled state is refreshed.
	 */
	private transient DOMediaRef media = null;

	public PortfolioMergeAction( IvHR owner, boolean isSystemAction ) {
		super( owner, "D6A7C83D-13BB-4D7E-BC8C-DA45DCEFF847", "Cart", "4.Cart_Media");
		setIconName( "media.png" );
		setSubIcon( NvSubIcon.ActionLink );

		this.isSystemAction = isSystemAction;

		if( this.isSystemAction ) {
			JvEventDispatcher.addListener( "EVENT_ItemChanged", refreshEventAdapter );
		}
	}

	@Override
	protected void initText() {
		super.initText();

		setCaption( CFG.getLang().Common.PortfolioMerge.getText() );
	}

	@Override
	protected void doRefreshEnabled() {
		// Requires a media source (system action or preset media), a live connection, a normal
		// transaction type, an empty cart and no open tab.
		boolean enabled = (isSystemAction || media != null)
				&& WsBO.isConnected()
		        && SaleFlow.isTransactionType( LkSNTransactionType.Normal )
		        && SaleFlow.getStepSelection().isShopCartEmpty()
		        && !SaleFlow.isOpentab();

		// A preset media must also have a good ticket status; with no preset media this check is
		// skipped.
		if( media != null ) {
			enabled = enabled && LkSNTicketStatus.isGood( media.MediaStatus.getLkValue() );
		}

		setEnabled( enabled );
	}

	@Override
	protected void doExecute( ActionEvent e ) {
		// if media is loaded just load its group
		if( media != null ) {
			JvThreadUtils.run( new Thread() {
				@Override
				public void run() {
					setLoading( true );
					try {
						// The media code is null because this media was preset, not scanned.
						doLoadPortfolio( null, media );
						// navigate back once the portfolio is loaded
						Application.tpMain.navigateBack();
					} finally {
						setLoading( false );
					}
				}
			} );
		} else {
			// Only the preset path navigates back; the pickup path just adds the portfolio to the
			// cart.
			FrmMediaPickup.execute( true, false, true, true, new FrmMediaPickupAdapter() {
				@Override
				public void mediaRead( String mediaCode, String data, DOMediaRef mediaRef, boolean manualInput ) {
					doLoadPortfolio( mediaCode, mediaRef );
				}
			} );
		}
	}

	private void doLoadPortfolio( String mediaCode, DOMediaRef mediaRef ) {
		DOPortfolio portfolio = null;

		// A media without a portfolio id, or a lookup that returns null, leaves the cart unchanged
		// and shows no message.
		if( (mediaRef != null) && !mediaRef.PortfolioId.isNull() ) {
			portfolio = WsBO.portfolio_LookupByPortfolioId( mediaRef.PortfolioId.getString() );
		}

		if( portfolio != null ) {
			SaleFlow.getStepSelection().addPortfolioToCart( portfolio, mediaCode, LkSNTransactionType.PortfolioMerge );
		}

		mediaRef = null;
	}

	public void setMedia( DOMediaRef media ) {
		this.media = media;
		refreshEnabled();
	}
}
