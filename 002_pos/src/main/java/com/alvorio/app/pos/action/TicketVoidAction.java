/*
 * Lets the cashier add a ticket to the cart for voiding, using either a ticket bound through
 * setMedia or one read through the media pickup form. Enablement and execution share the bound
 * reference, and setMedia re-evaluates enablement each time it changes. Execution adds the ticket
 * under the TicketVoid transaction type.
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
import com.alvorio.ticket.lookup.LkSNTicketStatus;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class TicketVoidAction extends VgsBaseAction {
	private final boolean isSystemAction;
	/**
	 * Null until setMedia binds a ticket; while null, doExecute opens the pickup form instead.
	 */
	private transient DOMediaRef media = null;

	/**
	 * @param isSystemAction
	 *            If this Action does not belong to a ticket, CartAction is a system action.
	 */
	public TicketVoidAction(IvHR owner, boolean isSystemAction) {
		super(owner, "B2E311DE-0A06-474C-89C2-89745178F5E1", "Cart", "5.Cart_Product");

		setIconName("ticket-new.png");
		setSubIcon(NvSubIcon.ActionVoid);

		this.isSystemAction = isSystemAction;
		// The item-change listener is registered whatever isSystemAction is, so bound instances
		// refresh on item changes too.
		JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
	}

	@Override
	protected void initText() {
		super.initText();
		this.setCaption(CFG.getLang().Common.TicketVoidAction.getText());
		this.setTextHint(CFG.getLang().Common.TicketVoidActionHint.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		// Requires a bound ticket or system mode, a connection and the refund right. It also
		// requires either a void transaction already running, or a normal one with an empty cart
		// that is not an open tab.
		boolean enabled = (isSystemAction || media != null)
				&& WsBO.isConnected()
				&& (CFG.getRights().ProductRefund.getBoolean())
				&& (
				// TicketVoid
				(SaleFlow.isTransactionType(LkSNTransactionType.TicketVoid)) ||
				// Normal
                (SaleFlow.isTransactionType(LkSNTransactionType.Normal) && SaleFlow.getStepSelection().isShopCartEmpty() && !SaleFlow.isOpentab() ));

		// A bound ticket also needs a non-null main ticket id with a good status and a media
		// status that is not bad; failing any of these leaves the action disabled.
		if (enabled && media != null) {
			boolean mainTicketIsGood = media.MainTicketId.isNull() ? false : LkSNTicketStatus.isGood(media.MainTicketStatus
					.getLkValue());
			enabled = LkSNTicketStatus.isBad(media.MediaStatus.getLkValue()) ? false : mainTicketIsGood;
		}
		this.setEnabled(enabled);
	}

	protected void doExecute(ActionEvent e) {
		if (media != null) {
			// setLoading is reset in finally, so a failure while adding to the cart cannot leave
			// the action stuck in loading state.
			JvThreadUtils.run(new Thread() {
				@Override
				public void run() {
					setLoading(true);
					try {
						SaleFlow.getStepSelection().addTicketToCart(media, LkSNTransactionType.TicketVoid);
						// A media with a ticket count of exactly one triggers a return to the
						// previous screen; any other count stays.
						if (media.TicketCount.getInt() == 1)
							Application.tpMain.navigateBack();
					} finally {
						setLoading(false);
					}
				}
			});
		} else {
			// The fourth pickup flag is false here, whereas the upgrade action passes true.
			FrmMediaPickup.execute(true, false, true, false, new FrmMediaPickupAdapter() {
				@Override
				public void mediaRead(String mediaCode, String mediaData, DOMediaRef mediaRef, boolean manualInput) {
					SaleFlow.getStepSelection().addTicketToCart(mediaRef, LkSNTransactionType.TicketVoid);
				}
			});
		}
	}

	/**
	 * Setting the reference, including to null, immediately triggers refreshEnabled.
	 */
	public void setMedia(DOMediaRef media) {
		this.media = media;
		refreshEnabled();
	}
}
