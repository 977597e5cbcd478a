/*
 * Callback letting a batch print status view retry or abort the run.
 */
package com.alvorio.app.pos.forms;

public interface IFrmBatchPrintStatus
{
	void retry();
	void abort();
}
