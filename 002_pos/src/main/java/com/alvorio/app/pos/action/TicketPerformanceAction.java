/*
 * Adds a ticket to the cart as a ticket-performance transaction, either for a media set in advance
 * through setMedia or, when none is set, for one read through the media pickup form. As a system
 * action it re-checks its state on item changes; otherwise it stays disabled until a media is set.
 * It also needs a connection and a cart already in this transaction type, or a normal empty cart
 * with no open tab.
 */
package com.alvorio.app.pos.action;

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

public class TicketPerformanceAction extends VgsBaseAction {
	private final boolean isSystemAction;
	private transient DOMediaRef media = null;

	public TicketPerformanceAction(IvHR owner, boolean isSystemAction) {
		super(owner, "316f9539-2939-40b8-af3b-3b326f3947a6", "Cart", "5.Cart_Product");
		setIconName("ticket-new.png");
		setSubIcon(NvSubIcon.Calendar);
		
		this.isSystemAction = isSystemAction;
		if (this.isSystemAction) {
			JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
		}
	}

	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Common.TicketPerformanceAction.getText());
		setTextHint(CFG.getLang().Common.TicketPerformanceActionHint.getText());
	}

	@Override
	protected void doRefreshEnabled() {
		// Since && binds tighter than ||, the Normal branch also needs an empty cart and no open
		// tab, while a TicketPerformance transaction passes by itself.
		boolean enabled =
				(isSystemAction || media != null)
				&& WsBO.isConnected()
				&& (SaleFlow.isTransactionType(LkSNTransactionType.TicketPerformance) ||
				SaleFlow.isTransactionType(LkSNTransactionType.Normal)
						&& SaleFlow.getStepSelection().isShopCartEmpty()
						&& !SaleFlow.isOpentab());

		if (enabled && media != null) {
			// With a media set, a missing main ticket or a bad media status disables the action;
			// otherwise the main ticket's status must be good.
			boolean mainTicketIsGood = media.MainTicketId.isNull() ? false : LkSNTicketStatus.isGood(media.MainTicketStatus.getLkValue());
			enabled = LkSNTicketStatus.isBad(media.MediaStatus.getLkValue()) ? false : mainTicketIsGood;
		}

		setEnabled(enabled);
	}

	@Override
	protected void doExecute(ActionEvent e) {
		if (media != null) {
			// Runs on a separate thread with the loading indicator on, cleared in finally even if
			// adding the ticket fails.
			JvThreadUtils.run(new Thread() {
				@Override
				public void run() {
					setLoading(true);
					try {
						SaleFlow.getStepSelection().addTicketToCart(media, LkSNTransactionType.TicketPerformance);
					} finally {
						setLoading(false);
					}
				}
			});
		} else {
			// With no preset media, the pickup form supplies one and the callback adds it to the
			// cart.
			FrmMediaPickup.execute(true, false, true, true, new FrmMediaPickupAdapter() {
				@Override
				public void mediaRead(String mediaCode, String mediaData, DOMediaRef mediaRef, boolean manualInput) {
					SaleFlow.getStepSelection().addTicketToCart(mediaRef, LkSNTransactionType.TicketPerformance);
				}
			});
		}
	}

	/**
	 * Refreshes right away, because the enabled check depends on the media.
	 */
	public void setMedia(DOMediaRef media) {
		this.media = media;
		refreshEnabled();
	}
}
