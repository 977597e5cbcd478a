/*
 * Runs a gift card payment split through an external gift card device plugin and reports whether
 * it ended approved. validate starts a payment and cancelValidated starts a cancellation. Both
 * attach a listener that shows device status messages on the main form. They then poll the split
 * status every 50 ms until it leaves ToBeApproved, and detach the listener in finally. The device
 * is looked up lazily by payment method id and cached in a shared field, and abortRequest and the
 * collected amount are reset at the start of each call.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.CFG;
import com.alvorio.plugin.IPlgExtGiftCardListener;
import com.alvorio.plugin.PlgEgdBase;
import com.alvorio.plugin.PlgPayBase;
import com.alvorio.plugin.PluginBase;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;

public class PlgPayGiftCard  extends PlgPayBase {

	public static final String pluginClassAlias = "pay_giftcard";
	public PlgEgdBase device = null;
	private boolean abortRequest = false;

	private PlgExtPOSListener plgExtPOSListener = new PlgExtPOSListener();

	public PlgPayGiftCard(IvHR owner) {
		super(owner, pluginClassAlias, LkSNPaymentType.GiftCard, "giftcard.png");
	}

	@Override
	protected void doInit() {
		setStatus(PluginBase.PlgStatus.Active, "");
		setValidationNeeded(true);
	}

	@Override
	public boolean validate(DOPayment.Split split) {
		// Without a device the payment is not started and false is returned at once.
		if (getExtGifCardDevice()==null) {
			setStatusMessage("Device not found");
			return false;
		}
		setStatusMessage("Waiting for " + CFG.formatMainCurr(split.Amount));

		getExtGifCardDevice().addListener(plgExtPOSListener);
		try {
			abortRequest = false;
			setCollectedAmount(0L);
			getExtGifCardDevice().startPayment(split,null);
			// Only code outside this loop can move split.Status on; if startPayment returns with
			// the status already past ToBeApproved, no waiting happens.
			while(split.Status.isLookup(new LookupItem[]{LkSNPaymentStatus.ToBeApproved}) && !abortRequest) {
				JvThreadUtils.sleep(50L);
			}
			
		} catch (Throwable t) {
			// Any failure, including one from the device call, counts as not validated; the
			// finally block still removes the listener on this path.
			return false;
		} finally {
			getExtGifCardDevice().removeListener(plgExtPOSListener);
		}
		
		// Any final status other than Approved, such as a decline, gives false.
		return split.Status.isLookup(new LookupItem[]{LkSNPaymentStatus.Approved});
	}

	@Override
	public boolean abortValidate(DOPayment.Split split) {
		// Aborting a pending validation and voiding a payment both issue the same device
		// cancellation.
		return cancelValidated(split);
	}
	
	@Override
	public boolean voidPayment(DOPayment.Split split) {
		return cancelValidated(split);
	}
	
	private boolean cancelValidated(DOPayment.Split split) {
		if (getExtGifCardDevice()==null) {
			setStatusMessage("Device not found");
			return false;
		}
		setStatusMessage("Waiting for " + CFG.formatMainCurr(split.Amount));

		getExtGifCardDevice().addListener(plgExtPOSListener);
		try {
			abortRequest = false;
			setCollectedAmount(0L);
			getExtGifCardDevice().cancelPayment(split,null);
			while(split.Status.isLookup(new LookupItem[]{LkSNPaymentStatus.ToBeApproved}) && !abortRequest) {
				JvThreadUtils.sleep(50L);
			}
		} catch (Throwable t) {
			return false;
		} finally {
			getExtGifCardDevice().removeListener(plgExtPOSListener);
		}
		
		return split.Status.isLookup(new LookupItem[]{LkSNPaymentStatus.Approved});
		
	}

	private PlgEgdBase getExtGifCardDevice() {
		// A null lookup result is not cached, so the lookup is retried on the next call.
		if (device==null) {
			device = PluginManager.getExternalGiftCardDevice(getPaymentMethodId());
		}
		return device;
	}

	//region Listener classes

	private class PlgExtPOSListener implements IPlgExtGiftCardListener {
		public void statusMessageChanged(String msg) {
			// Device status text goes straight to the main form's message panel.
			FrmMain.getInstance().showMessagePanel(msg);
			
		}
	}

	//endregion
}
