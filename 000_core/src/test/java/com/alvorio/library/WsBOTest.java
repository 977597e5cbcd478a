/*
 * Runs an HTTP server on a free local port that plays the back office. It records each request
 * URL, rebuilds the command named in the URL from the posted XML, fills in a header and an answer
 * chosen by the test's fields, and sends the command back as XML. startServer points CFG at that
 * server and sets the static state of WsBO and AccCtrlManager before every test. The tests then
 * check how requests and answers travel, session handling, error statuses, going offline, the
 * validation levels and the upload queue folders.
 */
package com.alvorio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvorio.cl.ENetworkException;
import com.alvorio.cl.EWsException;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.entity.dataobject.DOEnt_User;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.service.dataobject.DOCmd_Login;
import com.alvorio.service.dataobject.DOCmd_Upload;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.lookup.LkSNErrorCode;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNValidateResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WsBO against a small local back office (it reads each command, lets the test answer it and
 * sends it back), the validation levels of AccCtrlManager on top of it, and the upload queue.
 */
public class WsBOTest {
    private HttpServer server;
    /** What the local back office answers next: status and result code. */
    private int status = 200;
    private int resultCode = 1;
    /**
     * Both lists keep arrival order, so index 0 is the first request of a test.
     */
    private final List<String> urls = new ArrayList<>();
    private final List<DOCmdBase> requests = new ArrayList<>();
    /** Fills the answer of a command other than Validate (status 200 unless it sets another). */
    private Consumer<DOCmdBase> answer = cmd -> { };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when SystemUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/service", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String uri = exchange.getRequestURI().toString();
            urls.add(uri);
            DOCmdBase cmd;
            try {
                // The class comes from the text after "cmd=", so a URL ending in "?cmd=Validate"
                // yields a DOCmd_Validate made through its no-argument constructor.
                cmd = (DOCmdBase) Class.forName("com.alvorio.service.dataobject.DOCmd_" + uri.substring(uri.indexOf("cmd=") + 4))
                        .getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // The body is form-encoded and carries the URL-encoded command XML after "message=".
            cmd.setDocXML(URLDecoder.decode(body.substring(body.indexOf("message=") + 8), "UTF-8"));
            requests.add(cmd);
            cmd.Header.StatusCode.setInt(status);
            cmd.Header.ErrorMessage.setString(status == 200 ? null : "Media blocked");
            // Session numbers follow the request count, so the first answer carries S1 and the
            // second S2.
            cmd.Header.Session.setString("S" + requests.size());
            if (cmd instanceof DOCmd_Validate) {
                DOCmd_Validate v = (DOCmd_Validate) cmd;
                v.Answer.ResultCode.setInt(resultCode);
                v.Answer.OperatorMsg.setString("Answer for " + v.Request.MediaCode.getString());
            } else {
                answer.accept(cmd);
            }
            byte[] out = cmd.getDocXML().getBytes(StandardCharsets.UTF_8);
            // The HTTP status is always 200, and errors travel only in the command header's
            // StatusCode.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        CFG.Config.SystemUrl.setString("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        WsBO.setConnected(true);
        AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.Full);
        AccCtrlManager.setOfflineValidationLevel(AccCtrlManager.OfflineValidationLevel.CodeValidation);
    }

    @After
    public void stopServer() {
        server.stop(0);
        // unreachableServerGoesOffline leaves WsBO disconnected, so the flag is set back for the
        // next test.
        WsBO.setConnected(true);
    }

    @Test
    public void postsRequestAndReadsAnswer() {
        DOCmd_Validate req = new DOCmd_Validate();
        req.Request.MediaCode.setString("ABC123");
        req.Request.RedemptionPoint.UsageType.setLkValue(LkSNTicketUsageType.Entry);

        DOCmd_Validate ans = WsBO.validate(req);

        assertEquals("Answer for ABC123", ans.Answer.OperatorMsg.getString());
        assertEquals(1, ans.Answer.ResultCode.getInt());
        DOCmd_Validate sent = (DOCmd_Validate) requests.get(0);
        assertEquals("ABC123", sent.Request.MediaCode.getString());
        assertTrue(sent.Request.RedemptionPoint.UsageType.isLookup(LkSNTicketUsageType.Entry));
        assertTrue(urls.get(0).endsWith("?cmd=Validate"));
        // the session of an answer travels with the next request
        WsBO.validate(req);
        // The session S1 from the first answer goes into the path of the second request.
        assertTrue(urls.get(1), urls.get(1).contains(";jsessionid=S1?cmd=Validate"));
        assertEquals("S2", WsBO.getSessionId());
    }

    @Test
    public void errorStatusBecomesEWsException() {
        status = 1001;
        try {
            WsBO.validate(new DOCmd_Validate());
            fail("EWsException expected");
        } catch (EWsException e) {
            // The header's status and error message end up in the exception.
            assertEquals(1001, e.getStatusCode());
            assertEquals("Media blocked", e.getMessage());
        }
        // The server did answer, so an error status does not count as being offline.
        assertTrue(WsBO.isConnected());
    }

    @Test
    public void unreachableServerGoesOffline() {
        server.stop(0);
        try {
            WsBO.validate(new DOCmd_Validate());
            fail("ENetworkException expected");
        } catch (ENetworkException e) {
            assertFalse(WsBO.isConnected());
        }
        // offline the offline level decides, without asking the server
        DOCmd_Validate ans = AccCtrlManager.validate("apt1", "GOOD-CODE-1", null, AccessPointBase.AptAccessType.Entry);
        // CodeValidation accepts GOOD-CODE-1 and refuses x!, while NoValidation lets x! pass as
        // well.
        assertTrue(AccCtrlManager.isGood(ans));
        assertFalse(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "x!", null, AccessPointBase.AptAccessType.Entry)));
        AccCtrlManager.setOfflineValidationLevel(AccCtrlManager.OfflineValidationLevel.NoValidation);
        assertTrue(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "x!", null, AccessPointBase.AptAccessType.Entry)));
    }

    @Test
    public void onlineLevels() {
        resultCode = LkSNValidateResult.Denied.getCode();
        // Full validation asks the back office, and its Denied answer makes the result not good.
        assertFalse(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "CODE1234", null, AccessPointBase.AptAccessType.Exit)));
        // The Exit access type reaches the server as the Exit usage type.
        assertTrue(((DOCmd_Validate) requests.get(0)).Request.RedemptionPoint.UsageType.isLookup(LkSNTicketUsageType.Exit));

        // a media the back office knows passes with AllowValidMedia, an unknown one does not
        AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.AllowValidMedia);
        assertTrue(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "CODE1234", null, AccessPointBase.AptAccessType.Entry)));
        resultCode = LkSNValidateResult.MediaNotFound.getCode();
        assertFalse(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "CODE1234", null, AccessPointBase.AptAccessType.Entry)));

        // the local levels do not ask the back office
        int asked = requests.size();
        AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.CodeValidation);
        assertTrue(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "CODE1234", null, AccessPointBase.AptAccessType.Entry)));
        // An empty code fails CodeValidation.
        assertFalse(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "", null, AccessPointBase.AptAccessType.Entry)));
        assertEquals(asked, requests.size());
    }

    @Test
    public void commandWithOperationSendsItAndReadsItsAnswer() {
        answer = cmd -> ((DOCmd_Login) cmd).Answer.Login.User.AccountName.setString("Super Visor");
        // The last argument, true, ends up as the request's Supervisor flag, and the user comes
        // from the answer the test filled in.
        DOEnt_User.DOUser user = WsBO.login_login("WKS", "sup", "pw", null, true).User;

        assertEquals("Super Visor", user.AccountName.getString());
        DOCmd_Login sent = (DOCmd_Login) requests.get(0);
        assertTrue(urls.get(0).endsWith("?cmd=Login"));
        assertEquals("Login", sent.Request.Command.getString());
        assertEquals("sup", sent.Request.Login.UserName.getString());
        assertEquals("pw", sent.Request.Login.Password.getString());
        assertTrue(sent.Request.Login.Supervisor.getBoolean());
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * This is the starting point for the file times given to queued uploads, and each call adds
     * one second.
     */
    private long stamp = 1_600_000_000_000L;

    /** Queues an upload file (each one younger than the one before). */
    private File queue(String name) {
        DOCmd_Upload req = new DOCmd_Upload();
        req.Request.Command.setString("Add");
        req.Request.Add.MsgRequest.setString(name);
        File f = new File(CFG.getDir_UpQueue(), name + ".xml");
        req.saveToFile(f.getAbsolutePath());
        // Increasing times make each file younger than the one queued before it, so C1 is older
        // than D1.
        f.setLastModified(stamp += 1000);
        return f;
    }

    @Test
    public void uploadQueueSendsRemovesAndKeepsRejected() throws Exception {
        String url = CFG.Config.SystemUrl.getString();
        String configFile = CFG.Config.getFileName();
        // Loading a config from the temporary folder puts the queue folders there. The previous
        // file name and the local server URL are set back right after.
        CFG.loadConfig(new File(dir.getRoot(), "config.xml").getAbsolutePath()); // the queue lives beside it
        CFG.Config.setFileName(configFile);
        CFG.Config.SystemUrl.setString(url);
        answer = cmd -> {
            String what = ((DOCmd_Upload) cmd).Request.Add.MsgRequest.getString();
            // The answer depends on the first letter: B gets 400, C gets the TimestampError code,
            // and any other letter gets 200.
            cmd.Header.StatusCode.setInt(what.startsWith("B") ? 400 : what.startsWith("C") ? LkSNErrorCode.TimestampError.getCode() : 200);
        };
        File a = queue("A1");
        File b = queue("B1");
        // A1 is sent and B1 refused, so the count of sent files is 1. Both leave the queue, and B1
        // goes into the upqueue-rejected folder.
        assertEquals(1, new TransactionUploadTask().uploadQueue());
        assertFalse("sent and removed", a.exists());
        assertFalse(b.exists());
        assertTrue("refused: kept aside", new File(CFG.getDir("upqueue-rejected"), "B1.xml").exists());
        assertEquals("Add", ((DOCmd_Upload) requests.get(0)).Request.Command.getString());

        File c = queue("C1");
        File d = queue("D1");
        // C1's timestamp refusal stops the run: C1 stays queued, D1 is not sent, and nothing is
        // counted.
        assertEquals(0, new TransactionUploadTask().uploadQueue());
        assertTrue("clock refused: stays queued", c.exists());
        assertTrue("and the queue waits", d.exists());
    }
}
