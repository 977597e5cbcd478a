/*
 * Callback for manual media input: either the text read or aborted.
 */
package com.alvorio.app.pos.forms;

public interface IFrmManualInputSearchListener
{
	void mediaRead(String media);
	void aborted();
}
