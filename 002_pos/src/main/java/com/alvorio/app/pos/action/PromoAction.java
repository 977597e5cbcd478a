/*
 * Shows the applicable promotions panel and keeps its own visibility tied to the cart's
 * HasApplicablePromos flag.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.TPB_PromoRule;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvDataChangeAdapter;
import com.alvorio.cl.document.JvNode;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

/**
 * show the available promotion
 *
 */
public class PromoAction extends VgsBaseAction {
	public PromoAction( IvHR owner ) {
		// Null category and group. The action starts hidden until the cart reports applicable
		// promos.
		super( owner, "A9CC4748-D295-4CB6-9815-D9447626275A", null, null ); // location is not important
		setIconName( "brdgly-checkoutpromo.png" );
		setVisible( false );

		SaleFlow.getShopCart().HasApplicablePromos.addDataChangeListener( new JvDataChangeAdapter( this ) {
			@Override
			public void dataChanged( Object source, JvNode field ) {
				boolean visible = SaleFlow.getShopCart().HasApplicablePromos.getBoolean();

				// Only a real visibility change refreshes the toolbar header tools. The toolbar
				// may not exist yet, hence the null check.
				if( visible != PromoAction.this.isVisible() ) {
					PromoAction.this.setVisible( visible );

					if( Application.tpToolbar != null ) {
						Application.tpToolbar.refreshHeaderTools();
					}
				}
			}
		} );

	}

	@Override
	protected void doExecute( ActionEvent e ) {
		// The cart is flushed before the promo rule body opens. The body is created only if one is
		// not already active.
		SaleFlow.getStepSelection().flushShopCart();
		if( !(Application.tpMain.getActiveBody() instanceof TPB_PromoRule) ) {
			Application.tpMain.setActiveBody( new TPB_PromoRule( null ), JvSlidablePanel.AnimationEffect.L2R );
		}
	}
}
