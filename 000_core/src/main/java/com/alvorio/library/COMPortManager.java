package com.alvorio.library;

import com.alvorio.cl.JvComPort;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares the serial ports among the drivers: one connection per port name, whoever asks first
 * sets its line settings, and the drivers only attach and detach their listeners.
 */
public class COMPortManager {
    private static final Map<String, JvComPort> ports = new HashMap<>();

    /**
     * The connection to the port, created on the first request. With open the port is opened now
     * when it is not open yet.
     */
    public static synchronized JvComPort getConnectionForPort(String portName, int baudRate, int dataBits, int stopBits,
            int parity, boolean open) {
        JvComPort port = ports.get(portName);
        if (port == null) {
            port = new JvComPort(portName, baudRate, dataBits, stopBits, parity);
            ports.put(portName, port);
        }
        if (open && !port.isOpened())
            port.open();
        return port;
    }

    /** Closes every shared port (at the end of the program). */
    public static synchronized void closeAll() {
        for (JvComPort port : ports.values())
            port.close();
        ports.clear();
    }
}
