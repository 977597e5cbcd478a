package com.alvorio.cl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A serial port reached through its device file (/dev/ttyS0, /dev/ttyUSB0, ...; a plain file or
 * pipe works the same, which the device stand-ins use). Writes go straight to the device; a reader
 * thread hands what arrives to the listeners. Speed, data bits, stop bits and parity are kept as
 * given: the device file is taken as already set up (stty), since plain Java I/O cannot set them.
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
  private OutputStream out = null;
  private InputStream in = null;
  private Thread reader = null;

  public JvComPort(String portName, int baudRate, int dataBits, int stopBits, int parity) {
    this.portName = portName;
    this.baudRate = baudRate;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
  }

  public String getPortName() {
    return portName;
  }

  /** "ttyUSB0 9600,8,1,0". */
  public String getSettings() {
    return portName + " " + baudRate + "," + dataBits + "," + stopBits + "," + parity;
  }

  /** Opens the device for writing and, when readable, starts the reader thread. */
  public synchronized void open() {
    if (isOpened())
      return;
    try {
      out = new FileOutputStream(portName, true);
    } catch (IOException e) {
      throw new EHardwareException("Cannot open " + portName + ": " + e.getMessage(), false, e);
    }
    try {
      in = new FileInputStream(portName);
      reader = new Thread(this::readLoop, "ComPort " + portName);
      reader.setDaemon(true);
      reader.start();
    } catch (IOException e) {
      in = null; // a write-only device: no answers to read
    }
  }

  public synchronized boolean isOpened() {
    return out != null;
  }

  public synchronized void close() {
    try {
      if (out != null)
        out.close();
      if (in != null)
        in.close();
    } catch (IOException e) {
      // closing anyway
    }
    out = null;
    in = null;
    if (reader != null)
      reader.interrupt();
    reader = null;
  }

  public synchronized void write(byte[] data) {
    if (!isOpened())
      throw new EHardwareException("Port " + portName + " is not open", false);
    try {
      out.write(data);
      out.flush();
    } catch (IOException e) {
      throw new EHardwareException("Write to " + portName + " failed: " + e.getMessage(), false, e);
    }
  }

  public void addConnListener(IComPortListener l) {
    listeners.addIfAbsent(l);
  }

  public void removeConnListener(IComPortListener l) {
    listeners.remove(l);
  }

  private void readLoop() {
    InputStream is = in;
    byte[] buf = new byte[1024];
    try {
      while (is != null && !Thread.currentThread().isInterrupted()) {
        int n = is.read(buf);
        if (n < 0) {
          JvThreadUtils.sleep(20); // end of a plain file: wait for more
          continue;
        }
        byte[] data = Arrays.copyOf(buf, n);
        for (IComPortListener l : listeners) {
          if (l instanceof IvHR && ((IvHR) l).getHRWrapper().isDestroyed())
            listeners.remove(l); // its owner was freed
          else
            l.byteRead(data);
        }
      }
    } catch (IOException e) {
      // port closed
    }
  }
}
