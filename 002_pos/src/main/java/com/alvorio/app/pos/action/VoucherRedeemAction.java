/*
 * Opens the voucher redemption form from the cart. The action is enabled when connected with the
 * redeem right and either a voucher-redeem transaction is already under way or a normal
 * transaction has an empty cart and no open tab.
 */
package com.alvorio.app.pos.action;

import com.alvorio.action.VgsBaseAction;
import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.app.pos.forms.FrmVoucherRedeem;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.library.CFG;
import com.alvorio.library.WsBO;
import com.alvorio.ticket.lookup.LkSNTransactionType;
import com.alvorio.vcl.NvSubIcon;

import java.awt.event.ActionEvent;

public class VoucherRedeemAction extends VgsBaseAction {
	
	public VoucherRedeemAction(IvHR aOwner) {
		super(aOwner, "D6E87C0C-0AAF-4F4A-A82D-70D4143568DB", "Cart", "6.Cart_Misc");
		setIconName("voucher.png");
		setSubIcon(NvSubIcon.ActionOk);
		JvEventDispatcher.addListener("EVENT_ItemChanged", refreshEventAdapter);
	}
	
	@Override
	protected void initText() {
		super.initText();
		setCaption(CFG.getLang().Account.Credit.VoucherRedeemAction.getText());
	}
	
	@Override
	protected void doRefreshEnabled() {
		// The grouping makes the connection and rights tests apply to both alternatives;
		// item-changed events re-run this check as the cart changes.
		setEnabled(
			(WsBO.isConnected()) && 
			(CFG.getRights().VoucherRedeem.getBoolean()) &&
			(SaleFlow.isTransactionType(LkSNTransactionType.VoucherRedeem) ||
			(SaleFlow.isTransactionType(LkSNTransactionType.Normal) && 
			SaleFlow.shopCartController.isShopCartEmpty() &&
			(!SaleFlow.isOpentab())))
		);
	}
	
	@Override
	protected void doExecute(ActionEvent e) {
		FrmVoucherRedeem.execute();
	}

}
