/*
 * Talks to a printer over USB HID using two background threads that the constructor starts. The
 * read thread opens the device by vendor and product id, reopens it after errors, and appends
 * every non-zero byte it receives to a buffer that read drains. write hands a job to the write
 * thread through the volatile bufWrite field, then waits until that thread clears it, or times out
 * and aborts. Connection and timeout changes reach the listener on separate threads, and
 * finalizeComm stops both loops.
 */
package com.alvorio.app.pos.plugin.library;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDManager;
import com.alvorio.cl.JvArray;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;

import java.util.Arrays;

public class BocaCommHID implements IBocaComm2 {
    private static final int DefaultTimeoutMS = 3 * 1000;
    /**
     * The read thread opens only the device that matches this vendor and product id pair.
     */
    private static final int BOCA_VID = 0xA43;
    private static final int FGL46_PID = 0x201;
    private final IBocaCommListener listener;
    private final HIDWriteThread hidWriteThread;
    private final HIDReadThread hidReadThread;
    private byte[] bufRead = new byte[0];
    /**
     * Non-empty while a job is pending. write fills it, and the write thread empties it in
     * hidWrite's finally block; this is how write learns that the job ended.
     */
    private volatile byte[] bufWrite = new byte[0];
    private Object lockRead = new Object();
    private volatile boolean timedOut = false;
    private volatile HIDDevice hid = null;
    private volatile boolean connected = false;
    private volatile String errorMsg = null;

    public BocaCommHID(IBocaCommListener listener) {
        this.listener = listener;
        hidWriteThread = new HIDWriteThread();
        hidReadThread = new HIDReadThread();
        ClassPathLibraryLoader.loadNativeHIDLibrary();

        hidWriteThread.start();
        hidReadThread.start();
    }

    private boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Fires a status event only when the flag actually changes value.
     */
    private void setTimedOut(boolean timedout) {
        if (timedOut != timedout) {
            timedOut = timedout;
            System.out.println("TIMEDOUT: " + timedout);
            fireStatusChanged();
        }
    }

    private void fireStatusChanged() {
        if (listener != null) {
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    // Evaluated when the helper thread runs, so it reports the state at that
                    // moment. Disconnected gives (false, false, last message), connected but timed
                    // out gives (false, true, "Device not responding"), and anything else gives
                    // (true, false, last message).
                    boolean connected = true, error = false;
                    String msg = errorMsg;
                    if (!isConnected()) {
                        connected = false;
                    } else if (isTimedOut()) {
                        connected = false;
                        error = true;
                        msg = "Device not responding";
                    }
                    listener.connStatusChanged(connected, error, msg);
                }
            });
        }
    }

    @Override
    public void write(byte[] buffer) {
        write(buffer, DefaultTimeoutMS);
    }

    @Override
    public void write(byte[] buffer, int timeoutMS) {
        // A null or empty buffer returns immediately without touching the device.
        if (buffer != null && buffer.length > 0) {
            // Only one job can run at a time; a second caller gets an exception instead of
            // waiting.
            if (hidWriteThread.isWriting()) {
                throw new RuntimeException("Already writing");
            }

            bufWrite = buffer; // give write thread a new job
            long start = System.currentTimeMillis();
            // Polls every 10 ms, which with the 3000 ms default is about 300 checks before giving
            // up.
            while (System.currentTimeMillis() < start + timeoutMS && bufWrite.length > 0) {
                JvThreadUtils.sleep(10);
            }
            if (bufWrite.length > 0) {
                // request timed out
                abortWrite();
                setTimedOut(true);
                throw new RuntimeException("Request timed out");
            }
        }
    }

    private void abortWrite() {
        // Abort writing by flagging the hid write thread
        bufWrite = new byte[0];
        // The write thread checks this flag after each 32-byte chunk, so a chunk already passed to
        // hid.write still completes.
        hidWriteThread.setWriteAborted(true);
    }

    @Override
    public byte[] read() {
        byte[] result;
        // Hands over every byte collected so far and starts a fresh buffer; the read thread
        // appends under the same lock.
        synchronized (lockRead) {
            result = bufRead;
            bufRead = new byte[0];
        }

        return result;
    }

    @Override
    public void finalizeComm() {
        // Both loops stop at their next check, and the read thread closes the device as it exits.
        hidWriteThread.terminated = true;
        hidReadThread.terminated = true;
    }

    public boolean isConnected() {
        return connected;
    }

    private void setConnected(boolean connected, String errorMsg) {
        // The message is stored on every call, but an event fires only on a real change. Repeated
        // failures while already disconnected, including those before the first successful open,
        // therefore update errorMsg without notifying the listener.
        this.errorMsg = errorMsg;
        if (this.connected != connected) {
            this.connected = connected;
            // Closing the handle on disconnect lets the read thread open the device again from
            // scratch.
            if (!connected) {
                tryCloseHID();
            }
            fireStatusChanged();
        }
    }

    private void tryCloseHID() {
        if (hid != null) {
            try {
                // Errors from close are ignored, and the handle is dropped either way.
                hid.close();
            } catch (Throwable e) {
            }
            hid = null;
        }
    }


    private class HIDReadThread extends Thread {
        private volatile boolean terminated = false;

        public HIDReadThread() {
            setName(getClass().getSimpleName());
        }

        @Override
        public void run() {
            super.run();

            while (!terminated) {

                // While disconnected, the thread tries to open the device about once a second.
                if (!isConnected()) {
                    try {
                        hid = HIDManager.getInstance().openById(BOCA_VID, FGL46_PID, null);
                        // In non-blocking mode read returns 0 when no report is waiting, which
                        // ends the drain loop below.
                        hid.disableBlocking();
                        setConnected(true, "Connected");
                    } catch (Throwable t) {
                        setConnected(false, "Connection error: " + JvUtils.getErrorMessage(t));
                        JvThreadUtils.sleep(1000);
                    }
                } else {

                    while (isConnected() && !terminated) {
                        try {
                            byte[] buf = new byte[2048];
                            byte[] result = new byte[0];
                            int n;
                            while ((n = hid.read(buf)) > 0) {
                                for (int i = 0; i < n; i++) {
                                    // Zero bytes are dropped, so report padding never reaches
                                    // bufRead.
                                    if (buf[i] != 0) {
                                        result = JvArray.add(buf[i], result);
                                    }
                                }
                            }
                            if (result.length > 0) {
                                synchronized (lockRead) {
                                    // Appends under lockRead, so a concurrent read gets either all
                                    // of this batch or none of it.
                                    int oldLength = bufRead.length;
                                    bufRead = Arrays.copyOf(bufRead, bufRead.length + result.length); // expand array
                                    System.arraycopy(result, 0, bufRead, oldLength, result.length);
                                }
                                if (listener != null) {
                                    JvThreadUtils.run(new Thread() {
                                        @Override
                                        public void run() {
                                            listener.incomingData();
                                        }
                                    });
                                }
                            }
                        } catch (Throwable t) {
                            // Any read error marks the device disconnected, which closes it; the
                            // outer loop then reopens it.
                            setConnected(false, "Connection error: " + JvUtils.getErrorMessage(t));
                        }
                        JvThreadUtils.sleep(10);
                    }
                }
            }

            // Runs once after finalizeComm and releases the handle the loop left open.
            tryCloseHID();
        }
    }


    private class HIDWriteThread extends Thread {
        private volatile boolean terminated = false;
        private volatile boolean writing = false;
        private volatile boolean writeAborted = false;

        public HIDWriteThread() {
            setName(getClass().getSimpleName());
        }

        private void hidWrite() {
            // Works on a snapshot, so abortWrite can clear the field without disturbing the chunk
            // loop.
            byte[] bufWriteDummy = bufWrite.clone();
            if (bufWriteDummy.length > 0) {
                setWriteAborted(false);
                setWriting(true);
                try {
                    // Each report is 33 bytes: byte 0 stays 0 as the report number, and bytes 1 to
                    // 32 carry data. A 70-byte job goes out as chunks at offsets 0, 32 and 64, and
                    // the last chunk carries 6 bytes followed by zeros.
                    byte[] buffer = new byte[33];
                    for (int i = 0; i < bufWriteDummy.length; i += 32) {
                        Arrays.fill(buffer, (byte) 0);
                        System.arraycopy(bufWriteDummy, i, buffer, 1, Math.min(32, bufWriteDummy.length - i));
                        try {
                            hid.write(buffer);
                        } catch (Throwable t) {
                            JvUtils.rethrow(t);
                        }
                        // An abort ends the job after the current chunk; the finally block still
                        // clears bufWrite and the writing flag.
                        if (isWriteAborted()) { // Aborted by another thread
                            setWriteAborted(false);
                            return;
                        }
                    }
                } finally {
                    // Clearing bufWrite releases the caller waiting in write, whether the job
                    // finished, was aborted or failed.
                    bufWrite = new byte[0];
                    setWriting(false);
                }
            }
        }

        private boolean isWriteAborted() {
            return writeAborted;
        }

        private void setWriteAborted(boolean writeAborted) {
            this.writeAborted = writeAborted;
        }

        private boolean isWriting() {
            return writing;
        }

        private void setWriting(boolean value) {
            if (value != writing) {
                writing = value;
            }
        }

        @Override
        public void run() {
            super.run();

            while (!terminated) {
                if (isConnected()) {
                    try {
                        // Each pass while connected clears the timed-out state, firing a status
                        // event if it was set.
                        setTimedOut(false);
                        // A job is picked up only when no write is in progress, and hidWrite
                        // returns at once when bufWrite is empty.
                        if (!isWriting()) {
                            hidWrite();
                        }
                    } catch (Throwable t) {
                        // A write failure marks the device disconnected, which closes it so that
                        // the read thread reconnects.
                        setConnected(false, "Communication error: " + JvUtils.getErrorMessage(t));
                    }
                }
                JvThreadUtils.sleep(10);
            }
        }
    }
}
