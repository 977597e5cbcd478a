/*
 * Callbacks for connection status and for new data ready for read().
 */
package com.alvorio.app.pos.plugin.library;

public interface IBocaCommListener
{
	public void connStatusChanged(boolean isConnected, boolean isError, String errorMsg);
	public void incomingData();
}
