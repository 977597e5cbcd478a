/*
 * Opens the product type search panel in the main area, sliding in from the right. The action is
 * enabled only while connected to the web service.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.ui.TPB_ProdTypeSearch;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

/**
 * This action opens the product type search panel
 *
 */
public class ProdSearchAction extends VgsBaseAction {
	public ProdSearchAction( IvHR owner ) {
		super( owner, "D7B4B359-6DDF-43F9-BA6D-5E192B7F1FDD", "Operation", "2.Operation_Input" );
		setIconName( "product.png" );
		setSubIcon( NvSubIcon.ActionSearch );
	}

	@Override
	protected void initText() {
		super.initText();

		setCaption( CFG.getLang().Common.ProductTypeSearch.getText() );
	}

	@Override
	protected void doRefreshEnabled() {
		// Only the connection matters; no right and no cart state is checked.
		setEnabled( WsBO.isConnected() );
	}

	@Override
	protected void doExecute( ActionEvent e ) {
		// If the search body is already active, nothing happens, so repeated clicks do not rebuild
		// the panel or reset its search.
		if( !Application.tpMain.isActiveBody( TPB_ProdTypeSearch.class ) ) {
			Application.tpMain.setActiveBody( new TPB_ProdTypeSearch( Application.tpMain, null ), JvSlidablePanel.AnimationEffect.R2L, true );
		}
	}
}
