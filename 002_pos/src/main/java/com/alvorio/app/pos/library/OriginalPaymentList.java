/*
 * Builds and queries the list of payments a sale was originally made with. calcOrigPayMethods
 * refills the list from the shared shopping cart under its document lock: for void or cancellation
 * transactions it takes the reservation's approved payments, otherwise every cart item's ticket
 * payments. It keeps positive amounts only, merges cash entries of one method into a single row,
 * and sorts by payment type. Callers then read the distinct method IDs, find a row by method and
 * subtract split amounts from a row by its index.
 */
package com.alvorio.app.pos.library;

import com.alvorio.app.pos.flow.SaleFlow;
import com.alvorio.cl.JvArray;
import com.alvorio.ticket.dataobject.DOPayment;
import com.alvorio.ticket.dataobject.DOPaymentRecap;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.lookup.LkSNPaymentStatus;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.util.ArrayList;
import java.util.Comparator;

public class OriginalPaymentList extends ArrayList<DOPaymentRecap> {
	public OriginalPaymentList() {
	
	}
	
	public void calcOrigPayMethods() {
		// Clearing first makes repeated calls rebuild the list rather than add to it.
		this.clear();
		// The cart stays locked for all reads and is unlocked in finally even if a read throws;
		// sorting afterwards touches only this list's own copies.
		SaleFlow.getShopCart().lockDoc();
		try {
			boolean isTransaction = SaleFlow.getShopCart().Transaction.TransactionType.isLookup(LkSNTransactionType.SaleVoid, 
					                                                                            LkSNTransactionType.SaleCancellation);
			if (isTransaction) {
				for (DOPaymentRecap paym : SaleFlow.getShopCart().Reservation.PaymentList)
					if (paym.PaymentStatus.isLookup(LkSNPaymentStatus.Approved)) {
						// Store original payment method
						addOriginalPayment(paym);
					}
			}
			else {
				// Store original payment method
				for (DOShopCart.DOShopCartItem item : SaleFlow.getShopCart().Items) {
					for (DOPaymentRecap paym : item.Ticket.PaymentList) {
						addOriginalPayment(paym);
					}
				}
			}
		} finally {
			SaleFlow.getShopCart().unlockDoc();
		}
		
		// Ascending by PaymentType number; rows with equal type keep insertion order because
		// ArrayList.sort is stable.
		this.sort(new Comparator<DOPaymentRecap>() {
			@Override
			public int compare(DOPaymentRecap o1, DOPaymentRecap o2) {
				if (o1.PaymentType.getInt() < o2.PaymentType.getInt()) return -1;
				else
				if (o1.PaymentType.getInt() > o2.PaymentType.getInt()) return 1;
				else return 0;
			}
			
		});
	}
	
	/**
	 * Only rows still above zero count, so a row brought down to 0 by restoreOriginalPaymentAmount
	 * drops out; duplicate method IDs are removed by JvArray.distinct.
	 */
	public String[] calcOrigPayMethodIDs() {
		String[] result = new String[0];
		for (DOPaymentRecap item : this) {
			if (item.PaymentAmount.getMoney() > 0)
				result = JvArray.add(item.PaymentMethodId.getString(), result);
		}
		return JvArray.distinct(result);
	}

	private void addOriginalPayment(DOPaymentRecap paym) {
		// Working on a copy keeps merging and later subtraction from changing the cart's own
		// payment records.
		DOPaymentRecap paymentClone = new DOPaymentRecap();
		paymentClone.assign(paym);
		if (paymentClone.PaymentAmount.getMoney() > 0) {
			if (paymentClone.PaymentType.isLookup(LkSNPaymentType.Cash)) {
				// Raggruppa eventuali pagamenti cash in un'unica riga
				boolean create = true;
				// For example, two cash payments of 10 and 5 under the same method become one row
				// of 15, while non-cash payments keep one row each.
				for (DOPaymentRecap item : this) {
					if (item.PaymentMethodId.isSameString(paymentClone.PaymentMethodId)) {
						item.PaymentAmount.setMoney(item.PaymentAmount.getMoney()+paymentClone.PaymentAmount.getMoney());
						create = false;
						break;
					}
				}
				if (create)
					this.add(paymentClone);
			}
			else 
				this.add(paymentClone);
		}
	}

	/**
	 * Returns the index of the first row with that method ID, passing over rows at 0 or below when
	 * skipZeroAmount is set; originalPayment receives a copy of the row and is left untouched when
	 * -1 is returned.
	 */
	public int findOriginalPayment(String pluginId, boolean skipZeroAmount, DOPaymentRecap originalPayment) {
		for (int i=0; i<this.size(); i++) {
			DOPaymentRecap item = this.get(i);
			if (item.PaymentMethodId.isSameString(pluginId)) {
				if ((!skipZeroAmount) || (item.PaymentAmount.getMoney() > 0)) {
					originalPayment.assign(item);
					return i;
				}
			}
		}
		return -1;
	}

	public void restoreOriginalPaymentAmount(DOPayment.Split split) {
		// An index of -1 or one past the end is ignored. Otherwise the split amount is subtracted,
		// for example 50 minus 20 leaves 30, and a row reaching 0 is then skipped by
		// findOriginalPayment with skipZeroAmount.
		if ((split.OriginalPaymentDetail.OriginalPaymentIndex.getInt() != -1) && (this.size() > split.OriginalPaymentDetail.OriginalPaymentIndex.getInt())) {
			DOPaymentRecap item = this.get(split.OriginalPaymentDetail.OriginalPaymentIndex.getInt());
			item.PaymentAmount.setMoney(item.PaymentAmount.getMoney()-split.Amount.getMoney());
		}
	}

}
