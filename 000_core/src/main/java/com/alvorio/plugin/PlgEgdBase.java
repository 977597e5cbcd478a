package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of an external gift card device serving one payment method (pluginId: the payment
 * method's plugin id). startPayment and cancelPayment leave the split ToBeApproved until the
 * device sets its final status.
 */
public abstract class PlgEgdBase extends PluginBase {

    /** Id of the payment method plugin this device serves. */
    public String pluginId = null;
    private final List<IPlgExtGiftCardListener> listeners = new ArrayList<>();

    public PlgEgdBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    @Override
    public void loadConfigProperties(DOPlugin plgInfo) {
        pluginId = plgInfo.PaymentMethodId.getString();
        super.loadConfigProperties(plgInfo);
    }

    public abstract void startPayment(DOPayment.Split split, String receiptDocTemplateId);

    public abstract void cancelPayment(DOPayment.Split split, String receiptDocTemplateId);

    protected void dispatchStatusMessage(String msg) {
        List<IPlgExtGiftCardListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (IPlgExtGiftCardListener l : copy)
            l.statusMessageChanged(msg);
    }

    public void addListener(IPlgExtGiftCardListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(IPlgExtGiftCardListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
