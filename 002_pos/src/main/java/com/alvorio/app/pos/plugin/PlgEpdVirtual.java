/*
 * Simulates an automatic cash payment device. Starting a payment launches a timer that raises the
 * collected amount step by step until it reaches the amount to collect, and then approves the
 * split. Cancelling stops the timer and voids the split after a pause, and ending the payment
 * resets the collected amount. Change is always reported as available, with a fixed 10.0 on hand.
 */
package com.alvorio.app.pos.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.document.FtCurrency;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.plugin.PlgEpdBase;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.lookup.LkSNExtPayDeviceType;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Virtual EPD device
 */
public class PlgEpdVirtual extends PlgEpdBase {

    /**
     * Class alias constant
     */
    public static final String pluginClassAlias = "extpay_virtual";

    private Timer amountChangeTimer;
    /**
     * Holds the amount credited so far for the current payment; the timer thread writes it and
     * getCollectedAmount reads it.
     */
    private long collectedAmount = 0;

    /**
     * Constructor
     *
     * @param owner
     */
    public PlgEpdVirtual(IvHR owner) {
        super(owner, pluginClassAlias, LkSNPluginType.Device, "Virtual Automatic payment", "");
    }

    /**
     * Do init (plugin specific)
     */
    @Override
    protected void doInit() {
        setStatus(PlgStatus.Active, "");
    }

    @Override
    public void startPayment(DOPayment.Split split, String receiptDocTemplateId) {
        super.startPayment(split, receiptDocTemplateId);
        // start test task
        this.amountToCollect = split.Amount.getMoney();
        this.collectedAmount = 0;
        amountChangeTimer = new Timer();
        // The first step comes after 1.5 seconds, then one step follows each second.
        amountChangeTimer.schedule(new ChangeAmountTask(), 1500, 1000);
    }

    @Override
    public void cancelPayment(DOPayment.Split split, String receiptDocTemplateId) {
        super.cancelPayment(split, receiptDocTemplateId);
        amountChangeTimer.cancel();
        // The split is marked Voided only after a two-second pause following the timer stop.
        JvThreadUtils.sleep(2000);
        split.Status.setLkValue(LkSNPaymentStatus.Voided);
    }

    @Override
    public void endPayment(long change) {
        JvThreadUtils.sleep(2000);
        collectedAmount = 0;
    }

    @Override
    public long getAvailableChange() {
        return FtCurrency.encodeMoney(10.0);
    }

    @Override
    public long getCollectedAmount() {
        return collectedAmount;
    }

    @Override
    public LookupItem getExtPayDeviceType() {
        return LkSNExtPayDeviceType.AutomaticCash;
    }

    private class ChangeAmountTask extends TimerTask {

        @Override
        public void run() {
            // Each step adds a fifth of the amount, or at least 1. For example, collecting 1000
            // adds 200 per tick and reaches 1000 on the fifth tick; one more unit then makes it
            // 1001 and the split is approved.
            float delta = Math.max(1, amountToCollect / 5);
            collectedAmount += delta;
            if (collectedAmount >= amountToCollect) {
                collectedAmount += 1.0f;
                amountChangeTimer.cancel();
                getPaymentSplit().Status.setLkValue(LkSNPaymentStatus.Approved);
            }
            dispatchCreditChanged();
        }
    }


    @Override
    public boolean isChangeAvailable(long amount) {
        return true;
    }

    @Override
    public void checkReceiptPrinter(String docTtemplateId) {
        // do nothing
    }
}
