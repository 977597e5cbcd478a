/*
 * Drives a USB ticket printer through the native IUSB_Lib calls, using two background threads that
 * share this object's fields. The read thread scans devices and connects, then polls GenericRead
 * and appends incoming bytes to bufRead under lockRead, which read() drains. write() hands bytes
 * to the write thread through the volatile bufWrite field and waits until that thread empties it
 * or the timeout passes. Changes to the connected and timed-out flags are passed to the listener
 * through JvThreadUtils.run. finalizeComm stops both threads by flag and nulls them, and the next
 * write() starts new ones.
 */
package com.alvorio.app.pos.plugin.library;

import com.alvorio.cl.EHardwareException;
import com.alvorio.cl.JvThreadUtils;
import com.alvorio.cl.JvUtils;
import com.alvorio.framework.FrameworkManager;
import com.alvorio.framework.FwkStimareLibUSB;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class StimareCommUSB implements IBocaComm2 {

    private USBWriteThread usbWriteThread;
    private USBReadThread usbReadThread;
    /**
     * Bytes received but not yet taken by read(); the read thread only appends, read() swaps it
     * for an empty array, and both do so inside lockRead.
     */
    private byte[] bufRead = new byte[0];
    /**
     * Handoff slot between write() and the write thread: non-empty means a send is pending, and
     * the write thread resetting it to empty is the completion signal write() polls for.
     */
    private volatile byte[] bufWrite = new byte[0];
    private Object lockRead = new Object();
    /**
     * Set when a write is not completed within its timeout; the write thread clears it on each
     * cycle while connected.
     */
    private volatile boolean timedOut = false;
    private static final int DefaultTimeoutMS = 3000;
    private final IBocaCommListener listener;

    public StimareCommUSB(IBocaCommListener listener) {
        super();
        this.listener = listener;
        // check framework
        FrameworkManager.checkFrameworks(new String[]{FwkStimareLibUSB.class.getSimpleName()});
        initializeComm();
    }

    private void initializeComm() {
        // initialize thread instances
        usbWriteThread = new USBWriteThread();
        usbReadThread = new USBReadThread();
        usbReadThread.start();
        usbWriteThread.start();
    }

    private boolean isTimedOut() {
        return timedOut;
    }

    private synchronized void setTimedOut(boolean timedout) {
        if (timedOut != timedout) {
            timedOut = timedout;
            // Fires only on a real change, so repeated timeouts produce one notification.
            fireStatusChanged();
        }
    }

    private void fireStatusChanged() {
        if (listener != null) {
            // The state is read inside run(), when it executes, so the listener gets the latest
            // fields rather than the values at the moment of the change.
            JvThreadUtils.run(new Thread() {
                @Override
                public void run() {
                    // determina se siamo collegati o no
                    boolean connected = true;
                    if (!StimareCommUSB.this.isConnected()) {
                        connected = false;
                    } else if (isTimedOut()) {
                        connected = false;
                        StimareCommUSB.this.errorMsg = "Device not responding";
                    }
                    // dispatch status change
                    StimareCommUSB.this.listener.connStatusChanged(connected, true, StimareCommUSB.this.errorMsg);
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
        // Rebuilds the threads after finalizeComm has nulled them.
        if (usbReadThread == null || usbWriteThread == null) {
            // initialize thread instances
            initializeComm();
        }
        // setup data buffer to write data
        if (buffer != null && buffer.length > 0) {
            if (!usbWriteThread.isWriting()) {
                bufWrite = buffer;
                long start = System.currentTimeMillis();
                // Polls every 10 ms; with the 3000 ms default the wait ends at start+3000 unless
                // the write thread empties bufWrite first, which it does on success and on failure
                // alike.
                while (System.currentTimeMillis() < start + timeoutMS && bufWrite.length > 0) {
                    JvThreadUtils.sleep(10);
                }
                // Still non-empty means the write thread never finished the send; the pending
                // bytes are dropped and the state is set to disconnected, so the read thread
                // starts reconnecting.
                if (bufWrite.length > 0) {
                    // declare timeout for write operation
                    bufWrite = new byte[0];
                    setTimedOut(true);
                    setConnected(false, "Request timed out");
                }
            } else {
                // Rejects a new write while GenericWrite is running; a null or empty buffer skips
                // all of this and returns at once.
                throw new RuntimeException("Already writing");
            }
        }
    }

    @Override
    public byte[] read() {
        byte[] result;
        // Copy and reset in one locked step, so bytes appended by the read thread between them
        // cannot be lost; with no data it returns an empty array.
        synchronized (lockRead) {
            result = bufRead;
            bufRead = new byte[0];
        }
        return result;
    }

    @Override
    public void finalizeComm() {
        // terminate threads
        usbWriteThread.terminated = true;
        usbReadThread.terminated = true;
        // set null instances to reinitialize them later when need
        usbWriteThread = null;
        usbReadThread = null;
        setConnected(false, "Connection closed");
    }

    private volatile String errorMsg = null;
    private volatile boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    private synchronized void setConnected(boolean connected, String errorMsg) {
        // The message is stored on every call, but the listener hears about it only when the flag
        // itself changes.
        this.errorMsg = errorMsg;
        if (this.connected != connected) {
            this.connected = connected;
            fireStatusChanged();
        }
    }

    private class USBReadThread extends Thread {

        private volatile boolean terminated = false;

        public USBReadThread() {
            setName(getClass().getSimpleName());
        }

        private boolean arrayAllZero(byte[] array) {
            for (byte b : array) {
                if (b != 0) {
                    return false;
                }
            }
            return true;
        }

        // runnable implementation
        @Override
        public void run() {
            super.run();
            while (!terminated) {
                if (!isConnected()) {
                    // Each pass while disconnected makes one connection attempt; a failure waits
                    // one second before the next.
                    setConnected(false, "Connecting...");
                    try {
                        int devicesCount = IUSB_Lib.INSTANCE.CountDevice();
                        if (devicesCount > 0) {
                            IUSB_Lib.LPBYTE deviceStrPtr = null;
                            String deviceName;
                            for (int i = 0; i < devicesCount; i++) {
                                IUSB_Lib.LPBYTE ptr = IUSB_Lib.INSTANCE.GetDeviceString(i);
                                deviceName = ptr.getPointer().getString(0);
                                // The first device whose string contains this text is opened;
                                // later matches are ignored.
                                if (deviceName.contains("vid_0dd4")) {
                                    deviceStrPtr = ptr;
                                    break;
                                }
                            }
                            if (deviceStrPtr != null) {
                                int result = IUSB_Lib.INSTANCE.OpenDevice(deviceStrPtr);
                                // OpenDevice returns 0 on success; any other code becomes the
                                // error text.
                                if (result == 0) {
                                    // linked
                                    setConnected(true, "Connected");
                                } else {
                                    throw new RuntimeException("Failed to open device with error: " + result);
                                }
                            } else {
                                throw new RuntimeException("No printers found");
                            }
                        } else {
                            throw new RuntimeException("No printers found");
                        }
                    } catch (Throwable t) {
                        setConnected(false, "Connection error: " + JvUtils.getErrorMessage(t));
                        JvThreadUtils.sleep(1000);
                    }

                } else {
                    // we are connected - enter data check cycle
                    while (isConnected() && !terminated) {
                        try {
                            // Fresh 255-byte buffer per poll; GenericRead returns how many bytes
                            // it filled.
                            byte[] bRead = new byte[255];
                            ByteBuffer readBuffer = ByteBuffer.wrap(bRead);
                            int result = IUSB_Lib.INSTANCE.GenericRead(readBuffer);
                            if (result > 0) {
                                // A completely filled buffer of zeros counts as a lost device; the
                                // exception ends this inner loop through the catch below, and the
                                // outer loop reconnects.
                                if (result == 255 && arrayAllZero(bRead)) {
                                    // a full buffer of zeros means the device is gone
                                    throw new EHardwareException("Read failed", false);
                                } else {
                                    // put new data in read buffer
                                    synchronized (lockRead) {
                                        int oldLength = bufRead.length;
                                        // Grows and appends: with 4 bytes held and result 3, the
                                        // array becomes length 7 and bRead[0..2] lands at indices
                                        // 4 to 6.
                                        bufRead = Arrays.copyOf(bufRead, bufRead.length + result);
                                        System.arraycopy(bRead, 0, bufRead, oldLength, result);
                                    }
                                    // One notification per received chunk; the listener is
                                    // expected to call read() to collect the data.
                                    if (listener != null) {
                                        JvThreadUtils.run(new Thread(){
                                            @Override
                                            public void run(){
                                                listener.incomingData();
                                            }
                                        });

                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Any read failure marks the device disconnected, which ends the inner
                            // loop.
                            setConnected(false, "Connection error: " + JvUtils.getErrorMessage(t));
                        }
                        // avoid rod cpu
                        JvThreadUtils.sleep(10);
                    }
                }
            }
        }
    }

    private class USBWriteThread extends Thread {

        private volatile boolean terminated = false;
        private boolean writing = false;

        public USBWriteThread() {
            setName(getClass().getSimpleName());
        }

        private void usbWrite() {
            // Sends a snapshot, so a later change to bufWrite does not alter bytes already handed
            // to GenericWrite.
            byte[] bufWriteDummy = bufWrite.clone();
            if (bufWriteDummy.length > 0) {
                setWriting(true);
                try {
                    ByteBuffer writeBuffer = ByteBuffer.wrap(bufWriteDummy);

                    int result = IUSB_Lib.INSTANCE.GenericWrite(writeBuffer,
                            writeBuffer.capacity());
                    // GenericWrite returns 0 on success; the exception reaches run(), which marks
                    // the device disconnected.
                    if (result != 0) {
                        throw new RuntimeException("Failed to write with error: " + result);
                    }
                } finally {
                    // Cleared even after a failure, which releases the wait loop in write().
                    bufWrite = new byte[0];
                    setWriting(false);
                }
            }
        }

        private boolean isWriting() {
            return writing;
        }

        private void setWriting(boolean writing) {
            if (writing != this.writing) {
                this.writing = writing;
            }
        }

        // runnable implementation
        @Override
        public void run() {
            super.run();
            while (!terminated) {
                // checks connection status
                if (isConnected()) {
                    try {
                        // A timeout flag lasts only until this thread next runs while connected,
                        // within about 10 ms.
                        setTimedOut(false);
                        // perform write
                        if (!isWriting()) {
                            usbWrite();
                        }
                    } catch (Throwable t) {
                        setConnected(false, "Communication error: " + JvUtils.getErrorMessage(t));
                    }
                }
                // avoid rod cpu
                JvThreadUtils.sleep(10);
            }
        }
    }

}
