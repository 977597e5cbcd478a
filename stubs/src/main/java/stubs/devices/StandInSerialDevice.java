package stubs.devices;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Stand-in for a device on a serial port (Linux): the Star and Zebra iMZ320 printers and the Feig
 * RFID reader; no hardware is driven. It opens a pseudo-terminal pair and links the terminal's
 * name at a fixed path (e.g. /tmp/alvorio-star), which the plugin's PortName setting names; the
 * plugin opens it as its serial port. Every byte the plugin writes is appended to the sink file.
 * What the device sends goes the other way: for the RFID reader, a tag held to the antenna is one
 * line with the tag's UID in hex (send("E004010012345678"), or typed on the stand-in's input).
 * <p>
 * Run: java stubs.devices.StandInSerialDevice LINK=/tmp/alvorio-feig OUT=/tmp/feig.out
 */
public class StandInSerialDevice {
    private static final int O_RDWR = 2;
    private static final int O_NOCTTY = 0400;

    /** The C library calls that make and use a pseudo-terminal pair. */
    private interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int posix_openpt(int flags);

        int grantpt(int fd);

        int unlockpt(int fd);

        String ptsname(int fd);

        long read(int fd, byte[] buf, long count);

        long write(int fd, byte[] buf, long count);

        int close(int fd);

        int tcgetattr(int fd, byte[] termios);

        int tcsetattr(int fd, int action, byte[] termios);
    }

    private final int master;
    private final Path link;
    private final Path sink;
    private final byte[] settings = new byte[64]; // the terminal's line settings when made (a struct termios)
    private volatile boolean closed = false;

    /** Opens the pair, links its terminal at link and appends what arrives to sink. */
    public StandInSerialDevice(Path link, Path sink) throws IOException {
        LibC c = LibC.INSTANCE;
        master = c.posix_openpt(O_RDWR | O_NOCTTY);
        if (master < 0 || c.grantpt(master) != 0 || c.unlockpt(master) != 0)
            throw new IOException("No pseudo-terminal: " + Native.getLastError());
        this.link = link;
        this.sink = sink;
        c.tcgetattr(master, settings);
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Path.of(c.ptsname(master)));
        Thread t = new Thread(this::receive, "StandInSerialDevice " + link);
        t.setDaemon(true);
        t.start();
    }

    /** Sends one line (CR LF ended) to the plugin. */
    public void send(String line) {
        byte[] b = (line + "\r\n").getBytes(StandardCharsets.US_ASCII);
        LibC.INSTANCE.write(master, b, b.length);
    }

    public void close() throws IOException {
        closed = true;
        Files.deleteIfExists(link);
        LibC.INSTANCE.close(master);
    }

    private void receive() {
        byte[] buf = new byte[1024];
        while (!closed) {
            long n = LibC.INSTANCE.read(master, buf, buf.length);
            try {
                if (n > 0)
                    Files.write(sink, Arrays.copyOf(buf, (int) n), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                else {
                    // no one has the port open: its line settings go back to a new device's, as a
                    // terminal keeps what the last plugin set and forgets the parity, which the
                    // next opening of the port then finds missing
                    byte[] now = new byte[settings.length];
                    LibC.INSTANCE.tcgetattr(master, now);
                    if (!Arrays.equals(now, settings))
                        LibC.INSTANCE.tcsetattr(master, 0, settings);
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String link = "/tmp/alvorio-serial";
        String out = "serial-device.out";
        for (String a : args) {
            String v = a.substring(a.indexOf('=') + 1);
            if (a.toUpperCase().startsWith("LINK="))
                link = v;
            else if (a.toUpperCase().startsWith("OUT="))
                out = v;
        }
        StandInSerialDevice dev = new StandInSerialDevice(Path.of(link), Path.of(out));
        System.out.println("Serial device stand-in at " + link + ", writing to " + out + "; type a line to send it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
        for (String line; (line = in.readLine()) != null;)
            dev.send(line.trim());
        Thread.currentThread().join();
    }
}
