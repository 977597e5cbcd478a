/*
 * Opens the reservation batch printing panel. The action is enabled only when connected, outside
 * open tab mode and with the ResBatch_Print right.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.TPB_ResBatch;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvSlidablePanel;

import java.awt.event.ActionEvent;

/**
 * Use to batch print reservations
 *
 */
public class ResBatchAction extends VgsBaseAction {
	public ResBatchAction( IvHR owner ) {
		super( owner, "b8b797dd-9311-48a8-8fb7-5e350aa04804", "Operation", "3.Operation_Misc" );
		setIconName( "brdgly-batchprint.png" );
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption( CFG.getLang().Reservation.BatchPrinting.getText() );
	}

	@Override
	protected void doRefreshEnabled() {
		setEnabled( WsBO.isConnected() && CFG.getRights().ResBatch_Print.getBoolean() && !SaleFlow.isOpentab() );
	}

	@Override
	protected void doExecute( ActionEvent e ) {
		// A new batch body is created only when none is active, so a second click does not reset
		// an open batch screen.
		if( !Application.tpMain.isActiveBody( TPB_ResBatch.class ) ) {
			Application.tpMain.setActiveBody( new TPB_ResBatch( null ), JvSlidablePanel.AnimationEffect.R2L, true );
		}
	}
}
