/*
 * Drives a printer through native calls in VgsDevicesConnector. A low-priority background thread
 * retries BocaOpen until it succeeds. write then passes whole buffers to BocaProcessDocB, and
 * status codes from the native callback collect in a byte buffer that read drains.
 * printerReadyToReceive and finalized are checked under the driver's monitor, so BocaRelease is
 * called from whichever side finishes second: the connection thread or finalizeComm.
 */
package com.alvorio.app.pos.plugin.library;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;

public class BocaCommDriver implements IBocaComm2 {

    private static final int DefaultTimeoutMS = 3 * 1000;
    private final String printerName;
    private final IBocaCommListener listener;
    /**
     * Set only by the connection thread while holding the driver's monitor; until it is set, write
     * sends nothing.
     */
    private boolean printerReadyToReceive = false;
    private byte[] bufRead = new byte[0];
    private Object lockRead = new Object();
    /**
     * Volatile so that the retry loop sees a stop request from finalizeComm between attempts.
     */
    private volatile boolean finalized = false;

    public BocaCommDriver(String printerName, IBocaCommListener listener) throws Exception {
        this.printerName = printerName;
        this.listener = listener;
        new BOCAConnectioThread().start();  // connect to printer until is a succes
    }


    private class BOCAConnectioThread extends Thread {
        public BOCAConnectioThread() {
            setPriority(Thread.MIN_PRIORITY);
            setName(this.getClass().getSimpleName());
        }

        @Override
        public void run() {
            boolean connected = false;

            while (!connected && !finalized) {
                try {
                    Pointer pErrorMsg = new Memory(255); //To reserve the memory for the error in message
                    // bocaStatusCallback is an instance field initialized before the constructor
                    // body runs, so it is already set when this thread registers it here. The
                    // 255-byte block receives the error text, which is read back as a wide string.
                    if (VgsDevicesConnector.BocaOpen(printerName, pErrorMsg, bocaStatusCallback)) {
                        connected = true;
                    } else {
                        throw new RuntimeException(pErrorMsg.getWideString(0));
                    }
                } catch (Throwable t) {
                    listener.connStatusChanged(false, true, JvUtils.getErrorMessage(t));
                    // Every failed attempt is reported as an error and retried after 5 seconds,
                    // until finalizeComm is called.
                    JvThreadUtils.sleep(5000);
                }
            }

            // If finalizeComm already ran, this thread releases a connection it just made and
            // exits without notifying the listener. Otherwise it sets the ready flag, and a later
            // finalizeComm does the release.
            synchronized (BocaCommDriver.this) {
                if (finalized) {
                    if (connected) {
                        VgsDevicesConnector.BocaRelease(printerName);
                    }
                    return;
                }
                printerReadyToReceive = true;
            }
            listener.connStatusChanged(true, false, null);
        }
    }

    @Override
    public void finalizeComm() {
        synchronized (this) {
            finalized = true;
            if (printerReadyToReceive) {
                VgsDevicesConnector.BocaRelease(printerName);
            }
        }
    }

    @Override
    public void write(byte[] buffer) {
        write(buffer, DefaultTimeoutMS);
    }

    @Override
    public void write(byte[] buffer, int timeoutMS) {
        // Before the connection is up the buffer is dropped without an error; after that, a failed
        // native call throws with the message the call returned.
        if (printerReadyToReceive) {
            Pointer pErrorMsg = new Memory(255);
            // The bytes are copied into native memory of exactly buffer.length bytes, and that
            // length is passed along with them.
            Pointer ptr = new Memory(buffer.length);
            ptr.write(0, buffer, 0, buffer.length);
            if (!VgsDevicesConnector.BocaProcessDocB(printerName, ptr, buffer.length, pErrorMsg)) {
                throw new RuntimeException(pErrorMsg.getWideString(0));
            }
        }
    }

    @Override
    public byte[] read() {
        byte[] result;

        synchronized (lockRead) {
            // Swapping in an empty array under lockRead hands every byte received so far to
            // exactly one caller; a second read with no new callbacks returns an empty array.
            result = bufRead;
            bufRead = new byte[0];
        }

        return result;
    }


    // CALLBACK from DLL
    IVgsDevicesConnector.BocaStatusCallback bocaStatusCallback = new IVgsDevicesConnector.BocaStatusCallback() {
        @Override
        public void bocaStatusChanged(int code, Pointer text) {
            // Each status code is stored as one byte, so only its low 8 bits survive, for example
            // 0x1A5 becomes 0xA5. The text pointer is not read.
            synchronized (lockRead) {
                bufRead = JvArray.add((byte) code, bufRead);
            }
            if (listener != null) {
                // The listener is notified on a separate thread, so its work does not run inside
                // the native callback.
                JvThreadUtils.run(new Thread() {
                    @Override
                    public void run() {
                        listener.incomingData();
                    }
                });
            }
        }
    };
}
