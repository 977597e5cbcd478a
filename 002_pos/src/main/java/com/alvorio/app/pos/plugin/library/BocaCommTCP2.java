/*
 * Keeps a TCP connection to a host alive on a ConnectionThread started by the constructor. That
 * thread connects, appends incoming bytes to bufRead under lockRead, and reconnects 15 seconds
 * after any failure. read() takes and empties the buffer. Writes use the output stream that the
 * thread creates, so outToServer stays null until the first connection succeeds. Status changes go
 * to the listener synchronously on whichever thread detects them, and finalizeComm ends the loop
 * by flagging the thread and closing the socket.
 */
package com.alvorio.app.pos.plugin.library;

import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class BocaCommTCP2 implements IBocaComm2
{
	private static final int DefaultTimeoutMS = 3000;
	private OutputStream outToServer = null;
	private Socket clientSocket = null;
	private final IBocaCommListener listener;
	private ConnectionThread connThread = null;
	/**
	 * Returns at once; the connection result arrives later through connStatusChanged.
	 */
	public BocaCommTCP2(String aHostName, int aPort, IBocaCommListener aListener) throws Exception
	{
		listener = aListener;
		connThread = new ConnectionThread(aHostName, aPort);
		connThread.start(); //try to connect
	}

	@Override
	public void write(byte[] aBuffer)
	{
		write(aBuffer, DefaultTimeoutMS);
	}

	@Override
	public void write(byte[] aBuffer, int aTimeoutMS)
	{
		try {
			outToServer.write(aBuffer);
			outToServer.flush();
		} catch (Throwable e) {
			// The failure is reported as an error status before it is rethrown. The socket is left
			// as it is; only the reading thread drops it and reconnects.
			fireConnStatusChanged(false, true, JvUtils.getErrorMessage(e));
			JvUtils.rethrow(e);
		}
	}

	private Object lockRead = new Object();
	private byte[] bufRead = new byte[0];
	@Override
	public byte[] read()
	{
		byte[] rc;
		// Swaps in a new empty array, so each byte is returned once and an empty result means no
		// data.
		synchronized (lockRead) {
			rc = bufRead;
			bufRead = new byte[0];
		}
		return rc;
	}

	@Override
	public void finalizeComm()
	{
		// Closing the socket makes the blocking read in ConnectionThread throw. The thread is
		// marked as terminated first, so it stops instead of reconnecting.
		if (connThread != null)
			connThread.terminated = true;
		try {
			if (clientSocket != null)
				clientSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public class ConnectionThread extends Thread {
		private String hostName = "";
		private int hostPort = 0;
		/**
		 * Volatile so that the flag set by finalizeComm on another thread is seen by the loop.
		 */
		private volatile boolean terminated = false;
		private boolean firstRun = true;
		public ConnectionThread(String aHostName, int aPort) {
			super();
			hostName = aHostName;
			hostPort = aPort;
		}
		public void run() {
			while (!terminated) {
				try {
					if (clientSocket == null) { //create a connection
						try {
							// Only the first attempt is reported without the error flag. Later
							// attempts follow a failure and are flagged as errors.
							if (firstRun) {
								fireConnStatusChanged(false, false, "Connecting...");
								firstRun = false;
							} else {
								fireConnStatusChanged(false, true, "Connecting...");
							}
							clientSocket = new Socket(hostName, hostPort);
							// A timeout of 0 makes read block without limit. Only incoming data,
							// end of stream or closing the socket ends a read.
							clientSocket.setSoTimeout(0);
							outToServer = clientSocket.getOutputStream();
							outToServer.flush();
							fireConnStatusChanged(clientSocket.isConnected(), false, "Connected");
						} catch (UnknownHostException e) {
							// Both connect failures become a plain Exception with a readable
							// message. The outer catch reports it and waits before retrying.
							throw new Exception("Don't know about host: " + hostName);
						} catch (IOException e) {
							throw new Exception("Couldn't get I/O for the connection to: " + hostName);
						}
					}
					// Data is read in chunks of up to 255 bytes. A count of -1 at end of stream,
					// or 0, throws, which sends control to the outer catch and forces a reconnect.
					byte[] data = new byte[255];
					while (!clientSocket.isClosed() && clientSocket.isConnected() && !terminated) {
						int count = clientSocket.getInputStream().read(data);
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
						} else { //force re-connect
							throw new RuntimeException("Socket closed");
						}
					}
					if (!clientSocket.isConnected())
						clientSocket = null; //create new connection
				} catch (Exception e) {
					e.printStackTrace();
					// Closing the socket from finalizeComm also lands here, so the listener gets
					// one error status on shutdown.
					fireConnStatusChanged(false, true, e.getMessage());
					if (clientSocket != null) {
						try {
							clientSocket.close();
						} catch (IOException ce) {
							ce.printStackTrace();
						}
					}
					clientSocket = null; //create new connection
					// The sleep is skipped once terminated is set. A finalizeComm call made during
					// the sleep takes effect only when the sleep ends and the loop condition is
					// checked again.
					if (!terminated)
						JvThreadUtils.sleep(15000L); //re-connect after 15 seconds
				}
			}
		}
	}


	/**
	 * Runs on the caller's thread, unlike the serial class, which hands the call to
	 * JvThreadUtils.run.
	 */
	protected void fireConnStatusChanged(boolean isConnected, boolean isError, String errorMsg)
	{
		if (listener != null)
			listener.connStatusChanged(isConnected, isError, errorMsg);
	}
}
