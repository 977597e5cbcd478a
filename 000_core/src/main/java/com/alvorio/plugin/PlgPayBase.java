package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.document.FtIntArray;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.ticket.dataobject.DOIntercompanyCostCenter;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNExtPayDeviceType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a payment method plugin. The plugin id is the payment method id. The payment method's
 * options (maximum change, payment count prompt, masks, intercompany cost centers, card types,
 * autofill) come from the plugin's configuration. Plugins that need more input than an amount
 * set a detail panel class; plugins whose splits must be approved (by a device, an authorizer, the
 * back office) set validation needed and implement validate and voidPayment. A method served by an
 * external payment device (PluginManager.getExternalPaymentDevice: a kiosk's cash machine) has the
 * device collect, void and pay out change here.
 */
public abstract class PlgPayBase extends PluginBase {

    private final LookupItem paymentType;
    private final DOPlugin payInfo = new DOPlugin();
    private Class<? extends PaymentDetailPanel> detailPanelClass = null;
    private PaymentDetailPanel detailPanel = null;
    private boolean validationNeeded = false;
    private long collectedAmount = 0;
    private final List<IPlgPayListener> listeners = new ArrayList<>();

    /**
     * @param paymentType LkSNPaymentType item
     */
    public PlgPayBase(IvHR owner, String classAlias, LookupItem paymentType, String iconName) {
        super(owner, classAlias, LkSNPluginType.PaymentMethod, classAlias, iconName);
        this.paymentType = paymentType;
    }

    @Override
    protected void doLoadConfigProperties(DOPlugin plgInfo) {
        payInfo.assign(plgInfo);
    }

    public LookupItem getPaymentType() {
        return paymentType;
    }

    public String getPaymentMethodId() {
        return getPluginId();
    }

    /** The payment method's caption. */
    public String getPluginInstanceDesc() {
        return getDescription();
    }

    protected void setDetailPanelClass(Class<? extends PaymentDetailPanel> detailPanelClass) {
        this.detailPanelClass = detailPanelClass;
        this.detailPanel = null;
    }

    /** True when the plugin asks for more than the amount, through its detail panel. */
    public boolean isRequireAddInfo() {
        return detailPanelClass != null;
    }

    /** The plugin's detail panel (made once, reset for each split) set up for the split. */
    public PaymentDetailPanel getDetailPanel(DOPayment.Split split, ArrayList<DOPayment.Split> splitList) {
        if (detailPanelClass == null)
            return null;
        if (detailPanel == null) {
            try {
                detailPanel = detailPanelClass.getConstructor(IvHR.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create " + detailPanelClass.getName(), e);
            }
        }
        detailPanel.setup(this, split, splitList);
        return detailPanel;
    }

    protected void setValidationNeeded(boolean validationNeeded) {
        this.validationNeeded = validationNeeded;
    }

    public boolean isValidationNeeded() {
        return validationNeeded;
    }

    /** The user picked this method for the split. */
    public void paymentSelected(DOPayment.Split split) {
        doPaymentSelected(split);
    }

    /** Hook: checks or fills the split when the method is picked; throws to refuse it. */
    protected void doPaymentSelected(DOPayment.Split split) {
    }

    /**
     * Approves the split (a device, an authorizer ...). The external device serving the method (a
     * cash machine) collects the amount, its collected amount followed here; without a device there
     * is nothing to ask.
     */
    public boolean validate(DOPayment.Split split) {
        PlgEpdBase device = PluginManager.getExternalPaymentDevice(getPaymentMethodId());
        if (device == null)
            return true;
        IPlgExtPayListener listener = new IPlgExtPayListener() {
            public void deviceStatusChanged() {
                // the device's status shows with the plugins; the payment waits on the split
            }

            public void collectedAmountChanged() {
                setCollectedAmount(device.getCollectedAmount());
            }

            public void statusMessageChanged(String msg) {
                setStatusMessage(msg);
            }
        };
        device.addListener(listener);
        try {
            setCollectedAmount(0);
            device.startPayment(split, null);
            waitForDevice(split);
        } finally {
            device.removeListener(listener);
        }
        return split.Status.isLookup(LkSNPaymentStatus.Approved);
    }

    /** Voids an approved split on the device; without one nothing was taken, so nothing is to give back. */
    public boolean voidPayment(DOPayment.Split split) {
        PlgEpdBase device = PluginManager.getExternalPaymentDevice(getPaymentMethodId());
        if (device == null)
            return true;
        split.Status.setLkValue(LkSNPaymentStatus.ToBeApproved);
        device.cancelPayment(split, null);
        waitForDevice(split);
        return split.Status.isLookup(LkSNPaymentStatus.Approved, LkSNPaymentStatus.Voided);
    }

    /** Stops a validation in progress on the device; false when there is nothing that can be stopped. */
    public boolean abortValidate(DOPayment.Split split) {
        PlgEpdBase device = PluginManager.getExternalPaymentDevice(getPaymentMethodId());
        if (device == null)
            return false;
        device.cancelPayment(split, null);
        return true;
    }

    /** Ends the payment on the device, paying out the change; false when there is no device. */
    public boolean finalizePayment(long change) {
        PlgEpdBase device = PluginManager.getExternalPaymentDevice(getPaymentMethodId());
        if (device == null)
            return false;
        device.endPayment(change);
        return true;
    }

    /** Waits while the device has not decided on the split. */
    private void waitForDevice(DOPayment.Split split) {
        while (split.Status.isLookup(LkSNPaymentStatus.ToBeApproved))
            JvThreadUtils.sleep(50);
    }

    /** The configured maximum change of the method, or null for no limit. */
    public Long getMaxChangeAmount() {
        return payInfo.MaxChangeAmount.isNull() ? null : payInfo.MaxChangeAmount.getMoney();
    }

    /** The largest change the method (or its device) can give now. */
    public long getMaxChangeAvailable() {
        PlgEpdBase device = PluginManager.getExternalPaymentDevice(getPaymentMethodId());
        if (device != null)
            return device.getAvailableChange();
        Long max = getMaxChangeAmount();
        return (max == null) ? Long.MAX_VALUE : max;
    }

    public boolean isChangeAvailable(long amount) {
        PlgEpdBase device = PluginManager.getExternalPaymentDevice(getPaymentMethodId());
        if (device != null)
            return device.isChangeAvailable(amount);
        return Math.abs(amount) <= getMaxChangeAvailable();
    }

    /** LkSNExtPayDeviceType item of the external device serving this method (None without one). */
    public LookupItem getExtPayDeviceType() {
        PlgEpdBase device = PluginManager.getExternalPaymentDevice(getPaymentMethodId());
        return (device == null) ? LkSNExtPayDeviceType.None : device.getExtPayDeviceType();
    }

    public FtIntArray getPaymentCardTypes() {
        return payInfo.PaymentCardTypes;
    }

    /** Prompt asking how many payments the split stands for, or null when not asked. */
    public String getPaymentCountMessage() {
        return payInfo.PaymentCountMessage.isNull() ? null : payInfo.PaymentCountMessage.getString();
    }

    /** Ids of the input masks to fill for each split. */
    public String[] getMaskIDs() {
        return payInfo.MaskIDs.isNull() ? new String[0] : payInfo.MaskIDs.getArray();
    }

    /** The intercompany cost centers a split of this method is charged to (the user picks one). */
    public ArrayList<DOIntercompanyCostCenter> getIntercompanyCostCenterIDs() {
        return payInfo.IntercompanyCostCenterList.getItems();
    }

    /** True when box deposits take this method's amount as counted without asking. */
    public boolean getAutoFill() {
        return payInfo.AutoFill.getBoolean();
    }

    public long getCollectedAmount() {
        return collectedAmount;
    }

    protected void setCollectedAmount(long collectedAmount) {
        this.collectedAmount = collectedAmount;
        setStatusMessage("");
    }

    /** Tells the listeners a new status message (and that the amounts may have changed). */
    protected void setStatusMessage(String msg) {
        List<IPlgPayListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (IPlgPayListener l : copy)
            l.statusMsgChanged(msg);
    }

    public void addListener(IPlgPayListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(IPlgPayListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
