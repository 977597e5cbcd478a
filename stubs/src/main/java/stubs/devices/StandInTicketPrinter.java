package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Stand-in for a ticket printer that speaks FGL over TCP (the Boca and Stimare printer plugins with
 * InterfaceType 1, HostName 127.0.0.1, HostPort = this port); no hardware is driven. It listens on
 * 127.0.0.1, appends every byte the plugin sends to its sink file and answers as the printer
 * does: the status request "&lt;S1&gt;" with 0x11 (ready), each ticket closed by "&lt;p&gt;" (print and cut)
 * or "&lt;q&gt;" (print) with 0x06 (ticket done). With a tag set (Stimare with an RFID antenna), after
 * "&lt;COM2&gt;" (talk to the antenna) an inventory request frame is answered with a frame naming the
 * tag's UID (the antenna's protocol: STX, length, address, command 0xB0, status 00, one data set,
 * CRC16 0x8408); "&lt;COM1&gt;" goes back to the printer.
 * <p>
 * Run: java stubs.devices.StandInTicketPrinter PORT=9101 OUT=/tmp/boca.out [TAG=E004010012345678]
 */
public class StandInTicketPrinter {
    private final ServerSocket server;
    private final Path sink;
    private volatile String tagUID;

    /** Listens on the port (0: any free one) and appends what it receives to the sink file. */
    public StandInTicketPrinter(int port, Path sink, String tagUID) throws IOException {
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.sink = sink;
        this.tagUID = tagUID;
        Thread t = new Thread(this::accept, "StandInTicketPrinter " + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The tag the antenna finds (hex UID), or null for none. */
    public void setTag(String uid) {
        tagUID = uid;
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                serve(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // the plugin went away: wait for the next connection
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder(); // what came since the last answer, as ASCII
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean antenna = false;
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            Files.write(sink, Arrays.copyOf(buf, n), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (antenna && buf[0] == 0x02) {
                frame.write(buf, 0, n);
                byte[] f = frame.toByteArray();
                if (f.length >= 3 && f.length >= ((f[1] & 0xFF) << 8 | (f[2] & 0xFF))) {
                    frame.reset();
                    out.write(inventoryAnswer());
                }
                continue;
            }
            text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
            for (int i; (i = text.indexOf(">")) >= 0; text.delete(0, i + 1)) {
                String tag = text.substring(Math.max(0, text.lastIndexOf("<", i)), i + 1);
                if (tag.equals("<S1>"))
                    out.write(0x11);
                else if (tag.equals("<p>") || tag.equals("<q>"))
                    out.write(0x06);
                else if (tag.equals("<COM2>"))
                    antenna = true;
                else if (tag.equals("<COM1>"))
                    antenna = false;
            }
            out.flush();
        }
    }

    /** The antenna's answer to an inventory: one data set with the tag, or status 01 (no tag). */
    private byte[] inventoryAnswer() {
        String uid = tagUID;
        byte[] data;
        if (uid == null) {
            data = new byte[] {0x01};
        } else {
            data = new byte[4 + uid.length() / 2];
            data[1] = 1;       // one data set
            data[2] = 0x03;    // transponder type
            for (int i = 0; i < uid.length() / 2; i++)
                data[4 + i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        int len = 7 + data.length;
        byte[] f = new byte[len];
        f[0] = 0x02;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        f[3] = (byte) 0xFF;
        f[4] = (byte) 0xB0;
        System.arraycopy(data, 0, f, 5, data.length);
        int crc = 0xFFFF;
        for (int i = 0; i < len - 2; i++) {
            crc ^= f[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        f[len - 2] = (byte) crc;
        f[len - 1] = (byte) (crc >> 8);
        return f;
    }

    public static void main(String[] args) throws Exception {
        int port = 9101;
        String out = "ticket-printer.out";
        String tag = null;
        for (String a : args) {
            String v = a.substring(a.indexOf('=') + 1);
            if (a.toUpperCase().startsWith("PORT="))
                port = Integer.parseInt(v);
            else if (a.toUpperCase().startsWith("OUT="))
                out = v;
            else if (a.toUpperCase().startsWith("TAG="))
                tag = v;
        }
        new StandInTicketPrinter(port, Path.of(out), tag);
        System.out.println("Ticket printer stand-in on 127.0.0.1:" + port + ", writing to " + out);
        Thread.currentThread().join();
    }
}
