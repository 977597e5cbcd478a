package com.alvorio.cl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * JvComPort on a pseudo terminal (made by python3; skipped where there is none): the first write
 * opens the port with the caller's speed and stop bits, and bytes the device sends reach the
 * listener.
 */
public class ComPortTest {
    // the device side: prints the port name, then what it read and the line settings, then answers
    private static final String DEVICE = String.join("\n",
            "import os, pty, sys, termios, tty",
            "m, s = pty.openpty()",
            "tty.setraw(s)",
            "print(os.ttyname(s), flush=True)",
            "data = os.read(m, 100)",
            "a = termios.tcgetattr(s)",
            "print(data.decode(), a[5] == termios.B19200, bool(a[2] & termios.CSTOPB), flush=True)",
            "os.write(m, b'pong')",
            "sys.stdin.read()");

    @Test
    public void writesWithTheSettingsAndHandsOnWhatArrives() throws Exception {
        Process device;
        try {
            device = new ProcessBuilder("python3", "-c", DEVICE).start();
        } catch (java.io.IOException e) {
            device = null;
        }
        assumeNotNull(device);
        JvComPort port = null;
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
            String portName = out.readLine();
            assumeNotNull(portName);
            port = new JvComPort(portName, 19200, 8, 2, 0);
            BlockingQueue<String> heard = new LinkedBlockingQueue<>();
            port.addConnListener(data -> heard.add(new String(data)));
            assertFalse(port.isOpened());
            port.write("ping".getBytes());
            assertEquals("ping True True", out.readLine());
            assertEquals("pong", heard.poll(5, TimeUnit.SECONDS));
            port.close();
            assertFalse(port.isOpened());
        } finally {
            if (port != null)
                port.close();
            device.destroy();
        }
    }
}
