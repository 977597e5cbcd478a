package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOPayCreditCard;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of an external payment device (cash machine, card terminal) serving one payment method
 * (pluginId: the payment method's plugin id, from the configuration's PaymentMethodId). A payment
 * starts with startPayment; the device collects money, tells its listeners, and finally sets the
 * split's status (Approved, Failed, Voided).
 */
public abstract class PlgEpdBase extends PluginBase {

    /** Id of the payment method plugin this device serves. */
    public String pluginId = null;
    /** Amount the current payment must collect. */
    protected long amountToCollect = 0;
    private DOPayment.Split paymentSplit = null;
    private int[] paymentCardTypes = new int[0];
    private final List<IPlgExtPayListener> listeners = new ArrayList<>();

    public PlgEpdBase(IvHR owner, String classAlias, LookupItem pluginType, String name, String iconName) {
        super(owner, classAlias, pluginType, name, iconName);
    }

    @Override
    public void loadConfigProperties(DOPlugin plgInfo) {
        pluginId = plgInfo.PaymentMethodId.getString();
        super.loadConfigProperties(plgInfo);
    }

    /** Starts collecting split's amount; the split stays ToBeApproved until the device decides. */
    public void startPayment(DOPayment.Split split, String receiptDocTemplateId) {
        paymentSplit = split;
        amountToCollect = split.Amount.getMoney();
        split.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
    }

    /** Cancels (refunds) split on the device; the device sets the final status. */
    public void cancelPayment(DOPayment.Split split, String receiptDocTemplateId) {
        paymentSplit = split;
    }

    /** Ends the payment, paying out change. */
    public abstract void endPayment(long change);

    public abstract long getAvailableChange();

    public abstract long getCollectedAmount();

    /** LkSNExtPayDeviceType item. */
    public abstract LookupItem getExtPayDeviceType();

    public abstract boolean isChangeAvailable(long amount);

    /** Checks that the device can print the receipt of the given template. */
    public abstract void checkReceiptPrinter(String docTemplateId);

    /**
     * A payment of zero that tells which card circuit the customer uses. result stays ToBeApproved
     * until the device decides, then takes the split's final status.
     */
    public void zeroDollarTransaction(DOPayCreditCard result) {
        DOPayment.Split split = new DOPayment.Split();
        split.Amount.setMoney(0);
        startPayment(split, null);
        Thread watcher = new Thread(() -> {
            while (split.Status.isLookup(LkSNPaymentStatus.ToBeApproved) && result.Status.isLookup(LkSNPaymentStatus.ToBeApproved)) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (result.Status.isLookup(LkSNPaymentStatus.ToBeApproved))
                result.Status.setLkValue(split.Status.getLkValue());
        }, "zero-dollar-" + getClassAlias());
        watcher.setDaemon(true);
        watcher.start();
    }

    public void setPaymentCardTypes(FtIntArray paymentCardTypes) {
        this.paymentCardTypes = (paymentCardTypes == null || paymentCardTypes.isNull()) ? new int[0] : paymentCardTypes.getArray();
    }

    public int[] getPaymentCardTypes() {
        return paymentCardTypes;
    }

    /** The split of the payment in progress. */
    protected DOPayment.Split getPaymentSplit() {
        return paymentSplit;
    }

    @Override
    public void setStatus(PlgStatus status, String errorMsg) {
        super.setStatus(status, errorMsg);
        for (IPlgExtPayListener l : copyListeners())
            l.deviceStatusChanged();
    }

    /** Tells the listeners that the collected amount changed. */
    protected void dispatchCreditChanged() {
        for (IPlgExtPayListener l : copyListeners())
            l.collectedAmountChanged();
    }

    protected void dispatchStatusMessage(String msg) {
        for (IPlgExtPayListener l : copyListeners())
            l.statusMessageChanged(msg);
    }

    private List<IPlgExtPayListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public void addListener(IPlgExtPayListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(IPlgExtPayListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
