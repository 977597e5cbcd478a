/*
 * Callback for a tax exemption form: save code, expiry and flags, or cancel.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.JvDate2;

public interface IFrmTaxExempt
{
	void cancel();
	void save(String exemptCode, JvDate2 exemptExpire, boolean applyBusinessTaxCode, boolean permanent);
}
