/*
 * Callback for a note editor, receiving the changed note text.
 */
package com.alvorio.app.pos.forms;

public interface IFrmNoteEditListener
{
	void changed(String note);
}
