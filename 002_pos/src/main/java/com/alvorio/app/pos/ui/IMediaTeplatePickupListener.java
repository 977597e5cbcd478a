/*
 * Callback that receives the name of the picked media template as a string.
 */
package com.alvorio.app.pos.ui;

public interface IMediaTeplatePickupListener {
	void done(String mediaTemplate);
}
