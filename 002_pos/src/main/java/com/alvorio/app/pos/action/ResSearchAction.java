/*
 * Toolbar action that opens the reservation search panel and loads the chosen sale into the shop
 * cart. doExecute pushes a TPB_ResSearch body with this action as its search listener, so the
 * panel reports the picked sale through done, which hands its SaleId to the selection step.
 */
package com.alvorio.app.pos.action;

import com.alvorio.Application;
import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.ui.ISearchListener;
import com.alvorio.app.pos.ui.TPB_ResSearch;
import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.dataobject.DOSaleRef;
import com.alvorio.ticket.lookup.LkSNRightLevel;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class ResSearchAction extends VgsBaseAction implements ISearchListener<DOSaleRef> {
	public ResSearchAction(IvHR owner) {
		super(owner, "2D38C98F-FB8F-43AE-9A6A-8991BA484874", "Cart", "1.Cart_Order");
		setIconName("reservation.png");
		setSubIcon(NvSubIcon.ActionSearch);
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Reservation.ReservationSearch.getText());
		setTextHint(CFG.getLang().Reservation.ReservationSearchHint.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		// Enabled only while the web service is connected and the logged-in rights grant read
		// level on reservations.
		setEnabled(WsBO.isConnected() && LkSNRightLevel.Read.check(CFG.getRights().Reservations.getLogin()));
	}

	@Override
	protected void doExecute(ActionEvent e) {
		// Skipped when the search panel is already the active body, so repeated clicks do not
		// stack a second one.
		if (!Application.tpMain.isActiveBody(TPB_ResSearch.class)) {
			Application.tpMain.setActiveBody(new TPB_ResSearch(null, this), JvSlidablePanel.AnimationEffect.R2L, true);
		}
	}

	@Override
	public void done(DOSaleRef sale) {
		SaleFlow.getStepSelection().loadShopCart(sale.SaleId.getString());
	}
}
