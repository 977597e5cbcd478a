/*
 * Callback for media pickup: the media, its type, reference and manual-entry flag, or abort.
 */
package com.alvorio.app.pos.forms;

import com.alvorio.ticket.dataobject.DOMediaRef;

public interface IFrmMediaPickupListener
{
	void mediaRead(String media, String mediaType, DOMediaRef mediaRef, boolean manualInsert);
	void aborted();
}
