package stubs.devices;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvUtils;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.lookup.LkSNAccessPointOperatorCmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for an access point device (a turnstile with its barcode reader); no hardware is
 * driven. The workstation data names it by its full class name. It starts Active with its reader
 * on. Its reader is a TCP port on 127.0.0.1 named by the access point's settings
 * ({"ReaderPort": 9951}): each line sent there is a media code read on the entry side ("@code" on
 * the exit side); it is validated through AccessPointBase.doMediaRead and the answer goes back as
 * one line "&lt;ResultCode&gt; &lt;OperatorMsg&gt;". A granted passage lets the person through at
 * once, so the entry and exit counters move.
 */
public class StandInAccessPoint extends AccessPointBase {

    private ServerSocket reader = null;

    public StandInAccessPoint(IvHR owner) {
        super(owner);
    }

    @Override
    protected void doInit() {
        String settings = getSettings();
        int port = settings == null || settings.trim().isEmpty() ? 0 : new JSONObject(settings).optInt("ReaderPort", 0);
        if (port > 0) {
            try {
                reader = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw JvUtils.rethrow(e);
            }
            Thread t = new Thread(this::acceptReads, "StandInAccessPoint reader " + port);
            t.setDaemon(true);
            t.start();
        }
        setReaderActive(true);
        setStatus(AptStatus.Active, "");
    }

    @Override
    protected void doFinalize() {
        setReaderActive(false);
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The gate opens and the person passes straight away. */
    @Override
    protected void doOpen(AptAccessType accessType) {
        if (accessType == AptAccessType.Exit)
            rotateOut(1);
        else
            rotateIn(1);
    }

    /** A barcode read on the given reader side; returns the validation answer. */
    public DOCmd_Validate.DOAnswer readMediaCode(String mediaCode, AptReadPosition position) {
        return doMediaRead(mediaCode, LkSNAccessPointOperatorCmd.UseTicket, position, AptReadDataType.Barcode);
    }

    private void acceptReads() {
        while (!reader.isClosed()) {
            try (Socket s = reader.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty())
                        continue;
                    boolean exit = line.startsWith("@");
                    DOCmd_Validate.DOAnswer ans = readMediaCode(exit ? line.substring(1) : line,
                            exit ? AptReadPosition.Back : AptReadPosition.Front);
                    out.println(ans.ResultCode.getInt() + " " + ans.OperatorMsg.getEmptyString());
                }
            } catch (IOException e) {
                // the reader port was closed, or the client went away: wait for the next one
            }
        }
    }
}
