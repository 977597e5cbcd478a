package com.alvorio.cl;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A serial port (COM3, /dev/ttyUSB0, ...) opened through jSerialComm with the line settings given:
 * baud rate, data bits, stop bits (1 or 2) and parity (0 none, 1 odd, 2 even, 3 mark, 4 space),
 * without flow control. Writes block until sent; what arrives is read in the background and handed
 * to the listeners.
 */
public class JvComPort {

    /** Listeners that are IvHR stop hearing once they are freed. */
    public interface IComPortListener {
        /** Bytes arrived, in the order read (called on the port's reader thread). */
        void byteRead(byte[] data);
    }

    private final String portName;
    private final int baudRate;
    private final int dataBits;
    private final int stopBits;
    private final int parity;
    private final CopyOnWriteArrayList<IComPortListener> listeners = new CopyOnWriteArrayList<>();
    private SerialPort port = null;

    public JvComPort(String portName, int baudRate, int dataBits, int stopBits, int parity) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    /** Opens the port with its settings and starts handing received bytes to the listeners. */
    public synchronized void open() {
        if (isOpened())
            return;
        SerialPort p;
        try {
            p = SerialPort.getCommPort(portName);
        } catch (RuntimeException e) {
            throw new EHardwareException("Cannot open port " + portName + ": " + e.getMessage(), false, e);
        }
        p.setComPortParameters(baudRate, dataBits, stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, parity);
        p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
        p.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        if (!p.openPort())
            throw new EHardwareException("Cannot open port " + portName + " (error " + p.getLastErrorCode() + ")", false);
        p.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                fireByteRead(event.getReceivedData());
            }
        });
        port = p;
    }

    public synchronized boolean isOpened() {
        return port != null && port.isOpen();
    }

    public synchronized void close() {
        if (port != null) {
            port.removeDataListener();
            port.closePort();
        }
        port = null;
    }

    /** Sends the bytes, opening the port first when it is not open yet. */
    public synchronized void write(byte[] data) {
        open();
        for (int sent = 0; sent < data.length;) {
            int n = port.writeBytes(data, data.length - sent, sent);
            if (n <= 0)
                throw new EHardwareException("Write to " + portName + " failed (error " + port.getLastErrorCode() + ")", false);
            sent += n;
        }
    }

    public void addConnListener(IComPortListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeConnListener(IComPortListener l) {
        listeners.remove(l);
    }

    private void fireByteRead(byte[] data) {
        if (data == null || data.length == 0)
            return;
        for (IComPortListener l : listeners) {
            if (l instanceof IvHR && ((IvHR) l).getHRWrapper().isDestroyed())
                listeners.remove(l); // its owner was freed
            else
                l.byteRead(data);
        }
    }
}
