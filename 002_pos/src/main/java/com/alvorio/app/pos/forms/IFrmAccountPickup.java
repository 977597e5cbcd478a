/*
 * Callback for an account picker: either an account chosen or aborted.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.ticket.dataobject.DOAccountRef;

public interface IFrmAccountPickup
{
	void aborted();
	void done(DOAccountRef accountRef); 
}
