/*
 * Callback confirming an original payment recap together with total refunded points.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.ticket.dataobject.DOPaymentRecap;

public interface IFrmOriginalPaymentPickupListener
{
	void confirm(DOPaymentRecap paymentRecap, int totalRefundedPoint);
}
