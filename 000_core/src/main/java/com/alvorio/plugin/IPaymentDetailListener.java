package com.alvorio.plugin;

import com.alvorio.ticket.dataobject.DOPayment;

/**
 * Listener of a payment detail panel: told when the user confirms the split or aborts it.
 */
public interface IPaymentDetailListener {
    void paymentConfirmed(PaymentDetailPanel sender, DOPayment.Split split);

    void paymentAborted(PaymentDetailPanel sender, DOPayment.Split split);
}
