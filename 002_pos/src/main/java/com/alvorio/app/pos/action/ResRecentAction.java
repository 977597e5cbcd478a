/*
 * Reloads the most recently stored sale code into the cart. Its enabled state is refreshed when
 * LastSaleCode changes and on item-changed events. It requires a connection, read rights on
 * reservations, a stored code, an empty cart and no open tab.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

/**
 * Action to load the last loaded reservation
 *
 */
public class ResRecentAction extends VgsBaseAction {

	public ResRecentAction( IvHR owner ) {
		super( owner, "928B6CA1-8AAB-4393-A566-5D9039CA2189", "Cart", "1.Cart_Order");
		setIconName( "reservation.png" );
		setSubIcon( NvSubIcon.ActionRecent );

		// Both listeners use the base refresh adapters, so a change to the stored code or to the
		// cart items re-evaluates the enabled state.
		CFG.Config.LastSaleCode.addDataChangeListener( refreshChangeAdapter );
		JvEventDispatcher.addListener( "EVENT_ItemChanged", refreshEventAdapter );
	}

	@Override
	protected void initText() {
		super.initText();

		setCaption( CFG.getLang().Reservation.LastReservation.getText() );
		setTextHint( CFG.getLang().Reservation.LastReservationHint.getText() );
	}

	@Override
	protected void doRefreshEnabled() {
		setEnabled(
				WsBO.isConnected()
						&& LkSNRightLevel.Read.check( CFG.getRights().Reservations.getLogin() )
				        && !CFG.Config.LastSaleCode.isNull()
				        && SaleFlow.shopCartController.isShopCartEmpty()
				        && !SaleFlow.isOpentab() );
	}

	@Override
	protected void doExecute( ActionEvent e ) {
		// Loads the sale through the selection step. The stored code is not cleared here, so the
		// same sale can be loaded again later.
		SaleFlow.getStepSelection().loadShopCart( CFG.Config.LastSaleCode.getString() );
	}
}
