/*
 * Callback for a coupon picker, receiving the chosen coupon bean.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.ticket.library.PromoController;

public interface IFrmCouponPickupListener
{
	void done(PromoController.CouponBean couponBean);
}
