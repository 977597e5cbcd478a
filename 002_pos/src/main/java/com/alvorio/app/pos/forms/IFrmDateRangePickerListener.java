/*
 * Callback for a range picker: either start and end dates or aborted.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.JvDate2;

public interface IFrmDateRangePickerListener
{
	void done(JvDate2 dateStart, JvDate2 dateEnd);
	void aborted();
}
