/*
 * Wraps a serial port connection, taken from COMPortManager, as an IBocaComm2 channel. Incoming
 * bytes reach the inner ComPortListener, which appends them to bufRead under lockRead and then
 * notifies the listener's incomingData. read() takes and empties that buffer. Writes go straight
 * to the port, and finalizeComm only detaches the port listener without closing the port.
 */
package com.alvorio.app.pos.plugin.library;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvComPort;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.library.CFG;
import com.alvorio.library.COMPortManager;

import java.util.Arrays;

public class BocaCommSerial extends JvHRObject implements IBocaComm2
{
	private static final int DefaultTimeoutMS = 3000;
	private JvComPort thePort = null;

	private final IBocaCommListener listener;
	private final ComPortListener portListener;
	public BocaCommSerial(IvHR aOwner, String aPort,  int aBaudRate, int aDataBits, int aStopBits, int aParity,
						  IBocaCommListener aListener)
	{
		super(aOwner);
		portListener = new ComPortListener(this);
		listener = aListener;

		// The port listener is added before the first status is sent. That status uses isOpened()
		// with isError false, and its message is always the "Connected" language text, even when
		// the port is not open.
		thePort = COMPortManager.getConnectionForPort(aPort, aBaudRate, aDataBits, aStopBits, aParity, true);
		thePort.addConnListener(portListener);
		fireConnStatusChanged(thePort.isOpened(), false, CFG.getLang().Common.Connected.getText());
	}

	/**
	 * The listener is detached only by an explicit finalizeComm call, never during garbage
	 * collection.
	 */
	@Override
	public void finalize()
	{
		// do not call finalizeComm
	}

	@Override
	public void write(byte[] aBuffer, int aTimeoutMS)
	{
		try {
			if (thePort != null)
				thePort.write(aBuffer);
		} catch (Throwable e) {
			// Any port error reaches the caller through JvUtils.rethrow. When thePort is null the
			// bytes are dropped silently.
			JvUtils.rethrow(e);
		}
	}

	@Override
	public void write(byte[] aBuffer)
	{
		write(aBuffer, DefaultTimeoutMS);
	}

	private Object lockRead = new Object();
	private byte[] bufRead = new byte[0];
	/**
	 * The whole buffer is swapped for a new empty array under lockRead, so each received byte is
	 * returned exactly once. An empty array, never null, means nothing arrived.
	 */
	@Override
	public byte[] read()
	{
		byte[] rc;
		synchronized (lockRead) {
			rc = bufRead;
			bufRead = new byte[0];
		}
		return rc;
	}

	@Override
	public void finalizeComm()
	{
		thePort.removeConnListener(portListener);
	}

	protected void fireConnStatusChanged(final boolean isConnected, final boolean isError, final String errorMsg)
	{
		// The listener call is wrapped in a Thread and passed to JvThreadUtils.run instead of
		// being made inline.
		JvThreadUtils.run(new Thread() {
			public void run() {
				if (BocaCommSerial.this.listener != null)
					BocaCommSerial.this.listener.connStatusChanged(isConnected, isError, errorMsg);
			}
		});
	}

	private class ComPortListener extends JvHRObject implements JvComPort.IComPortListener {
		public ComPortListener(IvHR aOwner) {
			super(aOwner);
		}

		/**
		 * Example: with 3 bytes already buffered and 4 arriving, copyOf grows bufRead to 7 and
		 * arraycopy places the new bytes at indexes 3 to 6. Empty data is ignored and sends no
		 * notification. The notification happens outside the lock.
		 */
		public void byteRead(byte[] data) {
			int count = data.length;
			if (count > 0) {
				synchronized (lockRead) {
					int oldSize = bufRead.length;
					bufRead = Arrays.copyOf(bufRead, bufRead.length + count);
					System.arraycopy(data, 0, bufRead, oldSize, count);
				}
				if (listener != null)
					JvThreadUtils.run(new Thread() {
						public void run() {
							listener.incomingData();
						}
					});
			}
		}
	}
}
