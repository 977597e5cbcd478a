package com.alvorio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvorio.cl.ENetworkException;
import com.alvorio.cl.EWsException;
import com.alvorio.plugin.AccessPointBase;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.ticket.lookup.LkSNTicketUsageType;
import com.alvorio.ticket.lookup.LkSNValidateResult;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * WsBO against a small local back office that answers the Validate command, and the validation
 * levels of AccCtrlManager on top of it.
 */
public class WsBOTest {
  private HttpServer server;
  /** What the local back office answers next: status and result code. */
  private int status = 200;
  private int resultCode = 1;
  private final List<String> urls = new ArrayList<>();
  private final List<DOCmd_Validate> requests = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/service", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      urls.add(exchange.getRequestURI().toString());
      DOCmd_Validate cmd = new DOCmd_Validate();
      cmd.setDocXML(URLDecoder.decode(body.substring(body.indexOf("message=") + 8), "UTF-8"));
      requests.add(cmd);
      cmd.Header.StatusCode.setInt(status);
      cmd.Header.ErrorMessage.setString(status == 200 ? null : "Media blocked");
      cmd.Header.Session.setString("S" + requests.size());
      cmd.Answer.ResultCode.setInt(resultCode);
      cmd.Answer.OperatorMsg.setString("Answer for " + cmd.Request.MediaCode.getString());
      byte[] out = cmd.getDocXML().getBytes(StandardCharsets.UTF_8);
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
    assertEquals("ABC123", requests.get(0).Request.MediaCode.getString());
    assertTrue(requests.get(0).Request.RedemptionPoint.UsageType.isLookup(LkSNTicketUsageType.Entry));
    assertTrue(urls.get(0).endsWith("?cmd=Validate"));
    // the session of an answer travels with the next request
    WsBO.validate(req);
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
      assertEquals(1001, e.getStatusCode());
      assertEquals("Media blocked", e.getMessage());
    }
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
    assertTrue(AccCtrlManager.isGood(ans));
    assertFalse(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "x!", null, AccessPointBase.AptAccessType.Entry)));
    AccCtrlManager.setOfflineValidationLevel(AccCtrlManager.OfflineValidationLevel.NoValidation);
    assertTrue(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "x!", null, AccessPointBase.AptAccessType.Entry)));
  }

  @Test
  public void onlineLevels() {
    resultCode = LkSNValidateResult.Denied.getCode();
    assertFalse(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "CODE1234", null, AccessPointBase.AptAccessType.Exit)));
    assertTrue(requests.get(0).Request.RedemptionPoint.UsageType.isLookup(LkSNTicketUsageType.Exit));

    // a media the back office knows passes with AllowValidMedia, an unknown one does not
    AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.AllowValidMedia);
    assertTrue(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "CODE1234", null, AccessPointBase.AptAccessType.Entry)));
    resultCode = LkSNValidateResult.MediaNotFound.getCode();
    assertFalse(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "CODE1234", null, AccessPointBase.AptAccessType.Entry)));

    // the local levels do not ask the back office
    int asked = requests.size();
    AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.CodeValidation);
    assertTrue(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "CODE1234", null, AccessPointBase.AptAccessType.Entry)));
    assertFalse(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "", null, AccessPointBase.AptAccessType.Entry)));
    AccCtrlManager.setOnlineValidationLevel(AccCtrlManager.OnlineValidationLevel.NoValidation);
    assertTrue(AccCtrlManager.isGood(AccCtrlManager.validate("apt1", "", null, AccessPointBase.AptAccessType.Entry)));
    assertEquals(asked, requests.size());
  }
}
