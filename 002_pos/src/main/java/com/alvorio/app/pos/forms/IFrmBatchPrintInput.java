/*
 * Callback with the inputs for a batch print: report date, documents per page, mail recipients.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.cl.JvDate2;

public interface IFrmBatchPrintInput
{
	void started(JvDate2 reportDate, int docsPerPage, String[] mailTo);
	void aborted();
}
