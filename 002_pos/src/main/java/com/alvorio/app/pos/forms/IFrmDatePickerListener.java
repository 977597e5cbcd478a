/*
 * Callback for a date picker: either a chosen date or aborted.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.JvDate2;

public interface IFrmDatePickerListener
{
	void done(JvDate2 date);
	void aborted();
}
