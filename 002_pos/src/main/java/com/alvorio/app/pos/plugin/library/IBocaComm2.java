/*
 * Byte channel contract: write bytes, take buffered received bytes, release with finalizeComm.
 */
package com.alvorio.app.pos.plugin.library;

public interface IBocaComm2
{
	public void write(byte[] aBuffer, int aTimeoutMS); //throws exception
	public void write(byte[] aBuffer);
	public byte[] read();
	public void finalizeComm();
}
