/*
 * Carries every back office command of the point of sale through one transport, post. post stamps
 * the header, sends the request XML, reads the answer into a new document of the same command
 * type, and turns any status other than OK into an EWsException. The typed wrappers below set
 * Request.Command and the operation's fields, call post and return the matching part of the
 * Answer; some also refresh OC's cached accounts or fire an event once the call has succeeded. All
 * threads share four static fields: connected, timestampError, the session id the server sends
 * back, and the watchdog thread. setConnected starts the watchdog when a network failure takes the
 * client offline, and the watchdog brings the client back online as soon as ping gets any HTTP
 * answer.
 */
package com.alvorio.library;

import com.alvorio.cl.ENetworkException;
import com.alvorio.cl.EWsException;
import com.alvorio.cl.JvDate2;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHttpClient;
import com.alvorio.cl.JvHttpParams;
import com.alvorio.cl.document.FtList;
import com.alvorio.cl.document.FtUUID;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.dataobject.DOWsLang;
import com.alvorio.entity.dataobject.DOEnt_Account;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.service.dataobject.DOCmd_Account;
import com.alvorio.service.dataobject.DOCmd_Action;
import com.alvorio.service.dataobject.DOCmd_Box;
import com.alvorio.service.dataobject.DOCmd_CCAuth;
import com.alvorio.service.dataobject.DOCmd_CommonList;
import com.alvorio.service.dataobject.DOCmd_DocTemplate;
import com.alvorio.service.dataobject.DOCmd_EntityChange;
import com.alvorio.service.dataobject.DOCmd_Event;
import com.alvorio.service.dataobject.DOCmd_FullTextLookup;
import com.alvorio.service.dataobject.DOCmd_GetAvailability;
import com.alvorio.service.dataobject.DOCmd_GetStoreSnapshot;
import com.alvorio.service.dataobject.DOCmd_Hold;
import com.alvorio.service.dataobject.DOCmd_Installment;
import com.alvorio.service.dataobject.DOCmd_Lang;
import com.alvorio.service.dataobject.DOCmd_Lock;
import com.alvorio.service.dataobject.DOCmd_Login;
import com.alvorio.service.dataobject.DOCmd_Media;
import com.alvorio.service.dataobject.DOCmd_Message;
import com.alvorio.service.dataobject.DOCmd_MetaData;
import com.alvorio.service.dataobject.DOCmd_Note;
import com.alvorio.service.dataobject.DOCmd_NotifyLog;
import com.alvorio.service.dataobject.DOCmd_Opentab;
import com.alvorio.service.dataobject.DOCmd_Performance;
import com.alvorio.service.dataobject.DOCmd_Portfolio;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.service.dataobject.DOCmd_Product;
import com.alvorio.service.dataobject.DOCmd_Repository;
import com.alvorio.service.dataobject.DOCmd_Resource;
import com.alvorio.service.dataobject.DOCmd_Right;
import com.alvorio.service.dataobject.DOCmd_Sale;
import com.alvorio.service.dataobject.DOCmd_SaleChannel;
import com.alvorio.service.dataobject.DOCmd_SaleSearch;
import com.alvorio.service.dataobject.DOCmd_SaleSummary;
import com.alvorio.service.dataobject.DOCmd_Seat;
import com.alvorio.service.dataobject.DOCmd_Serial;
import com.alvorio.service.dataobject.DOCmd_ShopCart;
import com.alvorio.service.dataobject.DOCmd_Siae;
import com.alvorio.service.dataobject.DOCmd_Ticket;
import com.alvorio.service.dataobject.DOCmd_Transaction;
import com.alvorio.service.dataobject.DOCmd_Upload;
import com.alvorio.service.dataobject.DOCmd_Validate;
import com.alvorio.service.dataobject.DOCmd_Voucher;
import com.alvorio.service.dataobject.DOCmd_Workstation;
import com.alvorio.snapp.dataobject.DOSaveNotifyLogRequest;
import com.alvorio.ticket.dataobject.DOAccount;
import com.alvorio.ticket.dataobject.DOAccountRef;
import com.alvorio.ticket.dataobject.DOBox;
import com.alvorio.ticket.dataobject.DODynBase;
import com.alvorio.ticket.dataobject.DOGuestProductType;
import com.alvorio.ticket.dataobject.DOIncProductRef;
import com.alvorio.ticket.dataobject.DOIndividualCoupon;
import com.alvorio.ticket.dataobject.DOInstallmentContract;
import com.alvorio.ticket.dataobject.DOLockInfo;
import com.alvorio.ticket.dataobject.DOMediaRef;
import com.alvorio.ticket.dataobject.DOMembershipPointTransaction;
import com.alvorio.ticket.dataobject.DOMetaDataItem;
import com.alvorio.ticket.dataobject.DOOpentabRef;
import com.alvorio.ticket.dataobject.DOOpentabTable;
import com.alvorio.ticket.dataobject.DOPortfolio;
import com.alvorio.ticket.dataobject.DOPrint_TrnReceipt;
import com.alvorio.ticket.dataobject.DOResourceAvailSlot;
import com.alvorio.ticket.dataobject.DOResourceHold;
import com.alvorio.ticket.dataobject.DOSalePayment;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ticket.dataobject.DOSiaeFullDetail;
import com.alvorio.ticket.dataobject.DOTransaction;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNErrorCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The client of the back office. Every call builds one command document (DOCmd_Xxx), posts its
 * XML as the form field "message" to getBaseUrl() + "/service;jsessionid=...?cmd=Xxx" and reads
 * the same document back; an answer whose header status is not 200 becomes an EWsException.
 * Commands with several operations name the operation in Request.Command and carry its data in
 * Request.&lt;Operation&gt; and Answer.&lt;Operation&gt;.
 * <p>
 * A call that cannot reach the server marks the client offline (EVENT_ConnectionStatusChanged);
 * while offline calls fail at once with ENetworkException and a watchdog checks the server every
 * few seconds until it answers again.
 */
public class WsBO {
    /**
     * setConnected fires this with a null sender on each real change of state, in either
     * direction, so a listener reads isConnected to learn which way the state moved.
     */
    public static final String EVENT_ConnectionStatusChanged = "EVENT_ConnectionStatusChanged";
    /** How often the watchdog looks for the server while offline. */
    public static final int WATCHDOG_INTERVAL_MS = 5000;

    /**
     * Starts true, so the first call after start-up tries the network. It is volatile because the
     * upload task, the OC lazy loader threads and the Swing thread read it without a lock. Only
     * setConnected writes it, and it does so under the class lock.
     */
    private static volatile boolean connected = true;
    /**
     * Rewritten by every answer that post parses, so a single accepted command clears it again.
     * TransactionUploadTask reads it after an EWsException to decide whether a refused file stays
     * in the queue.
     */
    private static volatile boolean timestampError = false;
    /**
     * Empty until an answer carries a Session value. From then on every request URL carries it
     * after ";jsessionid=". Going offline does not reset it.
     */
    private static volatile String sessionId = "";
    /**
     * Read and replaced only inside the synchronized setConnected, so no two threads decide at the
     * same time whether a watchdog is needed.
     */
    private static Thread watchdog = null;

    ////////////////////////////////////////////////////////////////////
    //// Transport

    /** The back office address of the config, without a trailing slash. */
    public static String getBaseUrl() {
        // getEmptyString plus trim means a missing SystemUrl yields an empty base, and every URL
        // then starts with "/service".
        String url = CFG.Config.SystemUrl.getEmptyString().trim();
        // Removes every trailing slash, not just one. A configured value ending in "app//" becomes
        // "app", so the "/service" and "/repository" suffixes join with a single slash.
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    public static boolean isConnected() {
        return connected;
    }

    /** True while the back office refuses the requests because of the workstation's clock. */
    public static boolean isTimestampError() {
        return timestampError;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /** Sends the command and returns the back office's answer document (a new instance). */
    public static <T extends DOCmdBase> T post(T reqDO) {
        // The check comes before the header is filled and before any I/O. While offline, a call
        // fails at once instead of waiting on a timeout, and only the watchdog can make calls
        // possible again.
        if (!connected)
            throw new ENetworkException("Back office not reachable: " + getBaseUrl(), null);
        // The header is written into the caller's own document, so after the call reqDO holds the
        // workstation, user, timestamp and token that were sent.
        fillHeader(reqDO);
        JvHttpParams fields = new JvHttpParams();
        // The whole request document travels as the single form field "message", and the command
        // code goes in the query string.
        fields.put("message", reqDO.getDocXML());
        String xml;
        try {
            // With base "x/app", session "abc" and command code "Box", the URL is
            // "x/app/service;jsessionid=abc?cmd=Box". Before any session exists the segment is
            // just ";jsessionid=" with nothing after it.
            xml = JvHttpClient.post(getBaseUrl() + "/service;jsessionid=" + sessionId + "?cmd=" + reqDO.getCmdCode(), fields);
        } catch (ENetworkException e) {
            // Only ENetworkException takes the client offline. A server error status, or a failure
            // while parsing the answer, leaves connected as it was. The exception is rethrown so
            // the caller still sees the failure.
            setConnected(false);
            throw e;
        }
        // The answer goes into a new instance of the request's class. The caller's request
        // document stays as it was sent, and the method's type T is the same class for request and
        // answer.
        T ansDO = reqDO.newInstance();
        ansDO.setDocXML(xml);
        // The server may hand out or renew the session in any answer, including one with an error
        // status. When the field is null, the previous session id stays in use.
        if (!ansDO.getHeader().Session.isNull())
            sessionId = ansDO.getHeader().Session.getString();
        int status = ansDO.getHeader().StatusCode.getInt();
        // Set before the status check, so it reflects the latest parsed answer. A TimestampError
        // status makes it true, and any other status, OK included, makes it false.
        timestampError = status == LkSNErrorCode.TimestampError.getCode();
        // Any status other than STATUS_OK throws with the server's error message, and the parsed
        // answer is dropped. Because EWsException and ENetworkException are thrown here without a
        // throws clause, both are unchecked exceptions.
        if (status != DOCmdBase.STATUS_OK)
            throw new EWsException(status, ansDO.getHeader().ErrorMessage.getString());
        return ansDO;
    }

    /** Who sends: workstation, user, time and the token built from them. */
    private static void fillHeader(DOCmdBase reqDO) {
        DOCmdBase.DOHeader h = reqDO.getHeader();
        // The workstation comes from the configuration on every call, so CFG must have its current
        // workstation loaded before the first command is posted.
        h.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        // The user id goes in only while a user is logged in, so commands sent before login
        // (workstation load, language, login itself) carry no user id.
        if (CFG.getCurrUser() != null)
            h.UserAccountId.assign(CFG.getCurrUser().AccountId);
        // One JvDate2 instance feeds both SystemTimestamp and the token, so the two always
        // describe the same instant.
        JvDate2 now = JvDate2.now();
        h.SystemTimestamp.setDate2(now);
        // The token is derived from that instant, the configured LID and the workstation's
        // StationSerial. A different clock reading therefore gives a different token for the same
        // workstation.
        h.Token.setString(SnappUtils.generatePosRequestToken(now, CFG.Config.LID.getInt(),
                CFG.getCurrWorkstation().StationSerial.getInt()));
    }

    /**
     * Synchronized, so when two threads fail at the same time, at most one watchdog starts and the
     * event fires once for the change.
     */
    static synchronized void setConnected(boolean value) {
        // Reporting the state the client already has does nothing: no event and no new thread.
        if (connected == value)
            return;
        connected = value;
        // A watchdog starts only when the client goes offline and no live watchdog exists, so at
        // most one thread checks the server at any time.
        if (!value && (watchdog == null || !watchdog.isAlive())) {
            watchdog = new Thread(WsBO::watch, "WsBO-watchdog");
            // A daemon thread does not keep the JVM running when the program exits while still
            // offline.
            watchdog.setDaemon(true);
            watchdog.start();
        }
        // Fired while the class lock is held and after the field has changed, so a listener that
        // calls isConnected already sees the new value.
        JvEventDispatcher.fire(null, EVENT_ConnectionStatusChanged);
    }

    /** Looks for the server until any HTTP answer comes back. */
    private static void watch() {
        // The loop condition is checked before each round, so the watchdog ends as soon as
        // connected is true again, whoever set it.
        while (!connected) {
            try {
                // It sleeps before the first ping, so a server that has just failed is not checked
                // again at once. With a 5000 ms sleep and ping's two 3000 ms timeouts, one round
                // takes between 5 and about 11 seconds.
                Thread.sleep(WATCHDOG_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the watchdog even though the client is still offline.
                return;
            }
            // Going back online through setConnected fires EVENT_ConnectionStatusChanged, and post
            // accepts calls again from that moment.
            if (ping())
                setConnected(true);
        }
    }

    /** True when the back office's service address answers at all. */
    static boolean ping() {
        HttpURLConnection conn = null;
        try {
            // A plain request to base + "/service" with no session, command or message, only to
            // see whether the server is reachable.
            conn = (HttpURLConnection) new URL(getBaseUrl() + "/service").openConnection();
            // Without these two timeouts, an unreachable host could hold the watchdog for the
            // platform's default connect or read time.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // Any real HTTP status counts as reachable, even 404 or 500, because only reachability
            // matters here. HttpURLConnection returns -1 when the reply is not valid HTTP, and the
            // > 0 test rejects that case.
            return conn.getResponseCode() > 0;
        } catch (Exception e) {
            // Unknown host, refused connection and timeout all land here and count as still
            // offline.
            return false;
        } finally {
            // The connection is disconnected on every round, successful or not, so repeated pings
            // do not build up open connections.
            if (conn != null)
                conn.disconnect();
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Commands the caller builds

    public static DOCmd_Event event(DOCmd_Event reqDO) {
        // This and the following pass-through wrappers take a request that the caller has filled
        // in, Command included. post adds only the header, the session and the status check.
        return post(reqDO);
    }

    public static DOCmd_FullTextLookup fullTextLookup(DOCmd_FullTextLookup reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Media media(DOCmd_Media reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Performance performance(DOCmd_Performance reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Portfolio portfolio(DOCmd_Portfolio reqDO) {
        return post(reqDO);
    }

    public static DOCmd_SaleSummary getSaleSummary(DOCmd_SaleSummary reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Hold hold(DOCmd_Hold reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Installment installment(DOCmd_Installment reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Repository repository(DOCmd_Repository reqDO) {
        // The save is posted first, so the cache is touched only after the back office accepted
        // it. invalidateObj with true reloads the account through OC.getSync, which is another
        // post, and announces it with EVENT_CacheChanged. The reload happens only when the Save
        // request flagged ProfilePicture and its entity type is Organization or Person.
        DOCmd_Repository ans = post(reqDO);
        // an account's new profile picture makes its cached copy old
        if (reqDO.Request.Save.ProfilePicture.getBoolean() && reqDO.Request.Save.EntityType.isLookup(LkSNEntityType.Organization, LkSNEntityType.Person))
            OC.invalidateObj(DOEnt_Account.class, reqDO.Request.Save.EntityId.getString(), true);
        return ans;
    }

    public static DOCmd_SaleSearch searchSale(DOCmd_SaleSearch reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Transaction transaction(DOCmd_Transaction reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Validate validate(DOCmd_Validate reqDO) {
        return post(reqDO);
    }

    public static DOCmd_Workstation workstation(DOCmd_Workstation reqDO) {
        return post(reqDO);
    }

    public static DOCmd_CCAuth postCCAuthReq(DOCmd_CCAuth reqDO) {
        return post(reqDO);
    }

    public static DOCmd_CCAuth.DOAnswer.DOGetCCAuthStatusAnswer getCCAuthStatus(DOCmd_CCAuth reqDO) {
        // Overwrites Command on the caller's document, so a reqDO reused afterwards still carries
        // GetCCAuthStatus.
        reqDO.Request.Command.setString("GetCCAuthStatus");
        return post(reqDO).Answer.GetCCAuthStatus;
    }

    /**
     * Sends a finished transaction (the upload queue does it later when this fails). The cached
     * copies of the accounts it names are old now (their credit, deposit and points moved).
     */
    public static DOCmd_PostTransaction postTransaction(DOCmd_PostTransaction reqDO) {
        // Posted first. The account refresh below runs only after the transaction was accepted,
        // and a failure here propagates to the caller with no cache touched.
        DOCmd_PostTransaction ans = post(reqDO);
        try {
            // Each payment points to at most one account. For a points payment, finding that
            // account takes an extra portfolio lookup post.
            for (DOSalePayment p : reqDO.Request.PaymentList) {
                // points are paid from a portfolio: its owner's history changed
                FtUUID owner = p.MembershipPoint.PortfolioId.isNull() ? p.CreditLine.AccountId
                        : portfolio_LookupByPortfolioId(p.MembershipPoint.PortfolioId.getString()).AccountId;
                // The sale's own account is skipped here because it is refreshed once after the
                // loop. For credit-line payments from A and B on a sale whose account is B, the
                // loop reloads A only, then B is reloaded below. A payer that appears in two
                // payments is reloaded twice.
                if (!owner.isNull() && !owner.isSameString(reqDO.Request.AccountId.getString()))
                    OC.invalidateObj(DOEnt_Account.class, owner.getString(), true);
            }
            // The sale's account, when there is one, is reloaded last, after every payer.
            if (!reqDO.Request.AccountId.isNull())
                OC.invalidateObj(DOEnt_Account.class, reqDO.Request.AccountId.getString(), true);
        } catch (RuntimeException e) {
            // the transaction is already posted: a failed refresh of the cached accounts must not fail it
            LOG.error(e);
        }
        return ans;
    }

    /** Sends one queued upload (see TransactionUploadTask). */
    public static DOCmd_Upload upload(DOCmd_Upload reqDO) {
        // Called by TransactionUploadTask for each queued file. Through post, a network failure
        // here takes the client offline, which stops that task's loop.
        return post(reqDO);
    }

    ////////////////////////////////////////////////////////////////////
    //// Workstation, language, login

    public static DOEnt_Workstation workstation_LoadEntWorkstation(String workstationId) {
        // Sub-operation commands such as this one build a new document, name the operation in
        // Request.Command, fill its Request part and return the matching Answer part.
        DOCmd_Workstation cmd = new DOCmd_Workstation();
        cmd.Request.Command.setString("LoadEntWorkstation");
        cmd.Request.LoadEntWorkstation.WorkstationId.setString(workstationId);
        return post(cmd).Answer.LoadEntWorkstation;
    }

    /** The workstation the access key of the config names. */
    public static DOEnt_Workstation workstation_LoadEntWorkstationByAK(String workstationAK) {
        DOCmd_Workstation cmd = new DOCmd_Workstation();
        cmd.Request.Command.setString("LoadEntWorkstation");
        // Uses the same LoadEntWorkstation operation as the lookup by id, but fills WorkstationAK
        // instead, so the back office finds the workstation by its access key.
        cmd.Request.LoadEntWorkstation.WorkstationAK.setString(workstationAK);
        return post(cmd).Answer.LoadEntWorkstation;
    }

    /** The texts of the user interface in one language. */
    public static DOWsLang.DOLangItem lang_LoadLang(String langISO) {
        DOCmd_Lang cmd = new DOCmd_Lang();
        cmd.Request.Command.setString("LoadLang");
        cmd.Request.LoadLang.LangISO.setString(langISO);
        // The answer is the language item for langISO, as the back office returns it.
        return post(cmd).Answer.LoadLang;
    }

    /**
     * Logs a user in at the workstation (or checks a supervisor, who does not become the current
     * user). A newPassword changes the password at the same time.
     */
    public static DOCmd_Login.DOAnswer.DOLoginAnswer login_login(String workstationId, String userName, String password,
            String newPassword, boolean supervisor) {
        DOCmd_Login cmd = new DOCmd_Login();
        cmd.Request.Command.setString("Login");
        cmd.Request.Login.WorkstationId.setString(workstationId);
        cmd.Request.Login.UserName.setString(userName);
        cmd.Request.Login.Password.setString(password);
        // Sent even when the caller passes no new password. The Supervisor flag below tells the
        // back office whether this is a supervisor check.
        cmd.Request.Login.NewPassword.setString(newPassword);
        cmd.Request.Login.Supervisor.setBoolean(supervisor);
        return post(cmd).Answer.Login;
    }

    /** The login of the auto-login user of the workstation, without password. */
    public static DOCmd_Login.DOAnswer.DOLoginAnswer login_autoLogin(String workstationId, String userName) {
        DOCmd_Login cmd = new DOCmd_Login();
        cmd.Request.Command.setString("Login");
        cmd.Request.Login.WorkstationId.setString(workstationId);
        cmd.Request.Login.UserName.setString(userName);
        // AutoLogin replaces the password: no Password field is set, only workstation, user name
        // and the flag.
        cmd.Request.Login.AutoLogin.setBoolean(true);
        return post(cmd).Answer.Login;
    }

    /** Ends the session of the current user. */
    public static void login_logout() {
        DOCmd_Login cmd = new DOCmd_Login();
        cmd.Request.Command.setString("Logout");
        // The answer is not read. Only a failure, thrown by post, reaches the caller.
        post(cmd);
    }

    /** Reports the login made while offline; the answer names where the user is logged in now. */
    public static DOCmd_Login.DOAnswer.DOOfflineLoginAnswer login_offlineLogin() {
        DOCmd_Login cmd = new DOCmd_Login();
        cmd.Request.Command.setString("OfflineLogin");
        // Workstation and user come from the configuration, not from parameters. The user is added
        // only when one is current.
        cmd.Request.OfflineLogin.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        if (CFG.getCurrUser() != null)
            cmd.Request.OfflineLogin.UserAccountId.assign(CFG.getCurrUser().AccountId);
        return post(cmd).Answer.OfflineLogin;
    }

    public static void right_save(DOCmd_Right.DORequest.DOSaveRequest reqDO) {
        DOCmd_Right cmd = new DOCmd_Right();
        cmd.Request.Command.setString("Save");
        // The caller's save request becomes the Save part of a Right command, and the answer is
        // ignored.
        cmd.Request.Save.assign(reqDO);
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Messages and notify logs

    /** The messages of the back office for this workstation and user. */
    public static DOCmd_Message.DOAnswer.DOSearchAnswer message_Search() {
        DOCmd_Message cmd = new DOCmd_Message();
        cmd.Request.Command.setString("Search");
        // Workstation and current user come from the configuration, so the search is always for
        // this workstation and, after login, for this user.
        cmd.Request.Search.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        if (CFG.getCurrUser() != null)
            cmd.Request.Search.UserAccountId.assign(CFG.getCurrUser().AccountId);
        return post(cmd).Answer.Search;
    }

    public static void message_SetAsRead(String messageId) {
        DOCmd_Message cmd = new DOCmd_Message();
        cmd.Request.Command.setString("SetAsRead");
        cmd.Request.SetAsRead.MessageId.setString(messageId);
        // Nothing comes back. A message that could not be marked as read shows up only as an
        // exception.
        post(cmd);
    }

    /** Sends operator activity logs that no transaction carried. */
    public static void notifyLog_Save(DOSaveNotifyLogRequest reqDO) {
        DOCmd_NotifyLog cmd = new DOCmd_NotifyLog();
        cmd.Request.Command.setString("SaveNotifyLog");
        // The caller's collected logs, for example the list NotifyManager.flushLogs returns,
        // become the SaveNotifyLog part. A failure throws, so the caller decides what happens to
        // those logs.
        cmd.Request.SaveNotifyLog.assign(reqDO);
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Store data

    public static DOCmd_EntityChange getEntityChangeList(long lastSequence, LookupItem[] entityTypes) {
        DOCmd_EntityChange cmd = new DOCmd_EntityChange();
        // LastSequence goes out as given. Each lookup item adds its int code to EntityTypes, so
        // passing two entity types sends two codes and an empty array sends none.
        cmd.Request.LastSequence.setLong(lastSequence);
        for (LookupItem et : entityTypes)
            cmd.Request.EntityTypes.addInt(et.getCode());
        return post(cmd);
    }

    public static DOCmd_GetStoreSnapshot getStoreSnapshot() {
        // A command with no request fields: only the header that post fills identifies the
        // workstation and user.
        return post(new DOCmd_GetStoreSnapshot());
    }

    public static DOCmd_GetAvailability getAvailability(String performanceId) {
        DOCmd_GetAvailability cmd = new DOCmd_GetAvailability();
        // The whole command document is returned, not one Answer part.
        cmd.Request.PerformanceId.setString(performanceId);
        return post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Accounts

    public static DOEnt_Account account_LoadEntAccount(String accountId) {
        DOCmd_Account cmd = new DOCmd_Account();
        cmd.Request.Command.setString("LoadEntAccount");
        cmd.Request.LoadEntAccount.AccountId.setString(accountId);
        // The account entity as the back office builds it. Unlike OC.getSync, this neither reads
        // nor fills OC's cache.
        return post(cmd).Answer.LoadEntAccount;
    }

    public static DOCmd_Account.DOAnswer.DOLoadEntVoucherAnswer account_LoadEntVoucher(String accountId, String voucherCode) {
        DOCmd_Account cmd = new DOCmd_Account();
        cmd.Request.Command.setString("LoadEntVoucher");
        cmd.Request.LoadEntVoucher.AccountId.setString(accountId);
        cmd.Request.LoadEntVoucher.VoucherCode.setString(voucherCode);
        return post(cmd).Answer.LoadEntVoucher;
    }

    /** Saves the account and returns it as saved (ids filled in). */
    public static DOAccount account_SaveAccount(DOAccount account) {
        DOCmd_Account cmd = new DOCmd_Account();
        cmd.Request.Command.setString("SaveAccount");
        cmd.Request.SaveAccount.Account.assign(account);
        // The account is read from the answer, so the id used below is the one the back office
        // assigned. This also works for a new account that had no id before saving.
        DOAccount saved = post(cmd).Answer.SaveAccount.Account;
        // the cached copy is the old one now
        OC.invalidateObj(DOEnt_Account.class, saved.AccountId.getString(), true);
        return saved;
    }

    public static DOCmd_Account.DOAnswer.DOSearchAnswer account_Search(DOCmd_Account.DORequest.DOSearchRequest reqDO) {
        DOCmd_Account cmd = new DOCmd_Account();
        cmd.Request.Command.setString("Search");
        cmd.Request.Search.assign(reqDO);
        return post(cmd).Answer.Search;
    }

    public static DOCmd_Account.DOAnswer.DOCreditSearchAnswer account_SearchCredit(DOCmd_Account.DORequest.DOCreditSearchRequest reqDO) {
        DOCmd_Account cmd = new DOCmd_Account();
        cmd.Request.Command.setString("CreditSearch");
        cmd.Request.CreditSearch.assign(reqDO);
        return post(cmd).Answer.CreditSearch;
    }

    /** Accounts of the entity type whose de-duplication fields hold the given values. */
    public static FtList<DOAccountRef> account_SearchDuplicates(LookupItem entityType, String[] values) {
        DOCmd_Account cmd = new DOCmd_Account();
        cmd.Request.Command.setString("SearchDuplicates");
        cmd.Request.SearchDuplicates.EntityType.setLkValue(entityType);
        // Values are sent as one array, in the order the caller gives them.
        cmd.Request.SearchDuplicates.Values.setArray(values);
        return post(cmd).Answer.SearchDuplicates.AccountList;
    }

    public static void account_UpdateSaleChannel(String accountId, String saleChannelId) {
        DOCmd_Account cmd = new DOCmd_Account();
        cmd.Request.Command.setString("UpdateSaleChannel");
        cmd.Request.UpdateSaleChannel.AccountId.setString(accountId);
        cmd.Request.UpdateSaleChannel.SaleChannelId.setString(saleChannelId);
        post(cmd);
        // The cached account is reloaded only after the sale channel change was accepted.
        OC.invalidateObj(DOEnt_Account.class, accountId, true);
    }

    public static DOCmd_SaleChannel.DOAnswer.DOSearchAnswer saleChannel_search(LookupItem saleChannelType) {
        DOCmd_SaleChannel cmd = new DOCmd_SaleChannel();
        cmd.Request.Command.setString("Search");
        cmd.Request.Search.SaleChannelType.setLkValue(saleChannelType);
        return post(cmd).Answer.Search;
    }

    ////////////////////////////////////////////////////////////////////
    //// Actions, notes, documents, lists

    public static DOCmd_Action.DOAnswer.DOSearchAnswer action_search(DOCmd_Action.DORequest.DOSearchRequest reqDO) {
        DOCmd_Action cmd = new DOCmd_Action();
        cmd.Request.Command.setString("Search");
        cmd.Request.Search.assign(reqDO);
        return post(cmd).Answer.Search;
    }

    /** Creates the e-mail action for the confirmation of the last reservation. */
    public static DOCmd_Action.DOAnswer.DOLastResEmailAnswer action_LastResEmail(String saleId, String saleCode) {
        DOCmd_Action cmd = new DOCmd_Action();
        cmd.Request.Command.setString("LastResEmail");
        cmd.Request.LastResEmail.SaleId.setString(saleId);
        cmd.Request.LastResEmail.SaleCode.setString(saleCode);
        // The answer carries what the back office created for that sale id and sale code.
        return post(cmd).Answer.LastResEmail;
    }

    public static void note_AddNote(LookupItem entityType, String entityId, String text) {
        DOCmd_Note cmd = new DOCmd_Note();
        cmd.Request.Command.setString("AddNote");
        cmd.Request.AddNote.EntityType.setLkValue(entityType);
        cmd.Request.AddNote.EntityId.setString(entityId);
        cmd.Request.AddNote.Note.setString(text);
        post(cmd);
        // EVENT_NoteAdd fires only after the note was saved, with the entity id as sender, so
        // views of that entity can reload their notes.
        JvEventDispatcher.fire(entityId, "EVENT_NoteAdd");
    }

    public static DOCmd_Note.DOAnswer.DOSearchAnswer note_Search(String entityId, int pagePos, int recordPerPage) {
        DOCmd_Note cmd = new DOCmd_Note();
        cmd.Request.Command.setString("Search");
        cmd.Request.Search.EntityId.setString(entityId);
        cmd.Request.Search.PagePos.setInt(pagePos);
        // Paging is passed through unchanged; pagePos and recordPerPage choose which slice of the
        // notes the answer holds.
        cmd.Request.Search.RecordPerPage.setInt(recordPerPage);
        return post(cmd).Answer.Search;
    }

    public static DOCmd_DocTemplate.DOAnswer.DOSearchAnswer docTemplate_Search() {
        DOCmd_DocTemplate cmd = new DOCmd_DocTemplate();
        cmd.Request.Command.setString("Search");
        // Search with no criteria: only the header identifies who asks.
        return post(cmd).Answer.Search;
    }

    /** The data of one entity as document templates read it. */
    public static DODynBase docTemplate_LoadDynDataSource(LookupItem entityType, String entityId) {
        DOCmd_DocTemplate cmd = new DOCmd_DocTemplate();
        cmd.Request.Command.setString("LoadDynDataSource");
        cmd.Request.LoadDynDataSource.EntityType.setLkValue(entityType);
        cmd.Request.LoadDynDataSource.EntityId.setString(entityId);
        // The entity type and id choose which data source the templates receive.
        return post(cmd).Answer.LoadDynDataSource;
    }

    public static ArrayList<DOCmd_CommonList.DOListItem> commonList_Locations(boolean activeOnly) {
        // Locations is the only list where the caller chooses activeOnly. Every other wrapper
        // below asks for active items only.
        return commonList("Locations", null, activeOnly);
    }

    public static ArrayList<DOCmd_CommonList.DOListItem> commonList_OpAreas(String locationId) {
        // OpAreas, AccAreas and Workstations pass a parent id to narrow the list, while Locations,
        // Users, TagsProductType and Organization pass null.
        return commonList("OpAreas", locationId, true);
    }

    public static ArrayList<DOCmd_CommonList.DOListItem> commonList_AccAreas(String locationId) {
        return commonList("AccAreas", locationId, true);
    }

    public static ArrayList<DOCmd_CommonList.DOListItem> commonList_Workstations(String opAreaId) {
        return commonList("Workstations", opAreaId, true);
    }

    public static ArrayList<DOCmd_CommonList.DOListItem> commonList_Users() {
        return commonList("Users", null, true);
    }

    public static ArrayList<DOCmd_CommonList.DOListItem> commonList_TagsProductType() {
        return commonList("TagsProductType", null, true);
    }

    public static ArrayList<DOCmd_CommonList.DOListItem> commonList_Organization() {
        return commonList("Organization", null, true);
    }

    /** One list of (id, name) items: listType names the list, parentId filters it. */
    private static ArrayList<DOCmd_CommonList.DOListItem> commonList(String listType, String parentId, boolean activeOnly) {
        DOCmd_CommonList cmd = new DOCmd_CommonList();
        cmd.Request.ListType.setString(listType);
        cmd.Request.ParentId.setString(parentId);
        cmd.Request.ActiveOnly.setBoolean(activeOnly);
        // getItems turns the answer's list into the ArrayList the wrappers return.
        return post(cmd).Answer.ItemList.getItems();
    }

    public static String getRepositoryImageUrl(String repositoryId, String type) {
        // Only builds the address. repositoryId and type are appended as given, and nothing is
        // sent.
        return getBaseUrl() + "/repository?id=" + repositoryId + "&type=" + type;
    }

    /** A picture of the repository, or null when there is none. */
    public static BufferedImage getRepositoryImage(String repositoryId, String type) {
        // A null id returns null without any network call.
        if (repositoryId == null)
            return null;
        try {
            // Goes through JvHttpClient.get, not post. No header is sent, the offline flag is not
            // checked, and a failure here does not take the client offline.
            byte[] data = JvHttpClient.get(getRepositoryImageUrl(repositoryId, type));
            // An empty body gives null. ImageIO.read itself returns null when no installed reader
            // recognises the bytes.
            return data == null || data.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (ENetworkException e) {
            // Network failures and unreadable image data both give null, so the caller handles "no
            // picture" and "no connection" the same way.
            return null;
        } catch (java.io.IOException e) {
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////
    //// Box

    /** The open box of the workstation for the fiscal date; create opens one when none is open. */
    public static DOBox box_getCurrentBox(boolean create, JvDate2 fiscalDate) {
        DOCmd_Box cmd = new DOCmd_Box();
        cmd.Request.Command.setString("GetCurrentBox");
        // The workstation comes from the configuration, while the caller chooses the fiscal date
        // and whether a box may be opened.
        cmd.Request.GetCurrentBox.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        cmd.Request.GetCurrentBox.FiscalDate.setDate2(fiscalDate);
        cmd.Request.GetCurrentBox.Create.setBoolean(create);
        return post(cmd).Answer.GetCurrentBox.Box;
    }

    /** True when the box of the workstation was closed for the current fiscal date. */
    public static boolean box_ClosedForTheDay() {
        DOCmd_Box cmd = new DOCmd_Box();
        cmd.Request.Command.setString("ClosedForTheDay");
        cmd.Request.ClosedForTheDay.WorkstationId.assign(CFG.getCurrWorkstation().WorkstationId);
        // Unlike box_getCurrentBox, the fiscal date comes from CFG.getFiscalDate(), so this always
        // checks the current fiscal date.
        cmd.Request.ClosedForTheDay.FiscalDate.setDate2(CFG.getFiscalDate());
        return post(cmd).Answer.ClosedForTheDay.Closed.getBoolean();
    }

    public static DOCmd_Box.DOAnswer.DOSaveDepositAnswer box_SaveDeposit(DOCmd_Box.DORequest.DOSaveDepositRequest reqDO) {
        DOCmd_Box cmd = new DOCmd_Box();
        cmd.Request.Command.setString("SaveDeposit");
        cmd.Request.SaveDeposit.assign(reqDO);
        // The caller's deposit request is sent as the SaveDeposit part, and only that part of the
        // answer is returned.
        return post(cmd).Answer.SaveDeposit;
    }

    public static void box_CashDrawerManualOpen(String workstationId, String userAccountId, String supAccountId, JvDate2 fiscalDate) {
        DOCmd_Box cmd = new DOCmd_Box();
        cmd.Request.Command.setString("CashDrawerManualOpen");
        cmd.Request.CashDrawerManualOpen.WorkstationId.setString(workstationId);
        cmd.Request.CashDrawerManualOpen.UserAccountId.setString(userAccountId);
        cmd.Request.CashDrawerManualOpen.SupAccountId.setString(supAccountId);
        cmd.Request.CashDrawerManualOpen.FiscalDate.setDate2(fiscalDate);
        // Records a manual drawer opening with the ids given by the caller, not those of the
        // configuration; nothing comes back.
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Installments

    public static DOInstallmentContract installment_LoadContract(String installmentContractId) {
        DOCmd_Installment cmd = new DOCmd_Installment();
        cmd.Request.Command.setString("LoadContract");
        cmd.Request.LoadContract.InstallmentContractId.setString(installmentContractId);
        // Only the contract part of the LoadContract answer is returned.
        return post(cmd).Answer.LoadContract.InstallmentContract;
    }

    public static DOCmd_Installment.DOAnswer.DOSearchContractAnswer installment_SearchContract(DOCmd_Installment.DORequest.DOSearchContractRequest reqDO) {
        DOCmd_Installment cmd = new DOCmd_Installment();
        cmd.Request.Command.setString("SearchContract");
        cmd.Request.SearchContract.assign(reqDO);
        return post(cmd).Answer.SearchContract;
    }

    ////////////////////////////////////////////////////////////////////
    //// Locks

    /** Locks an entity for this workstation; false (with lockInfo filled) when someone else holds it. */
    public static boolean lock_AcquireLock(LookupItem entityType, String entityId, boolean strongLock, DOLockInfo lockInfo) {
        DOCmd_Lock cmd = new DOCmd_Lock();
        cmd.Request.Command.setString("AcquireLock");
        cmd.Request.AcquireLock.EntityType.setLkValue(entityType);
        cmd.Request.AcquireLock.EntityId.setString(entityId);
        cmd.Request.AcquireLock.StrongLock.setBoolean(strongLock);
        // The answer is kept whole because two of its parts are needed: LockInfo and Acquired.
        DOCmd_Lock ans = post(cmd);
        // lockInfo is optional. When given, it receives the answer's LockInfo even when the lock
        // was acquired.
        if (lockInfo != null)
            lockInfo.assign(ans.Answer.AcquireLock.LockInfo);
        return ans.Answer.AcquireLock.Acquired.getBoolean();
    }

    public static void lock_ReleaseLock(LookupItem entityType, String entityId, boolean strongLock) {
        DOCmd_Lock cmd = new DOCmd_Lock();
        cmd.Request.Command.setString("ReleaseLock");
        cmd.Request.ReleaseLock.EntityType.setLkValue(entityType);
        cmd.Request.ReleaseLock.EntityId.setString(entityId);
        cmd.Request.ReleaseLock.StrongLock.setBoolean(strongLock);
        // Nothing comes back; strongLock is sent so the back office knows which kind of lock to
        // release.
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Media, meta data, serials

    public static DOMediaRef media_LookupByMediaCode(String mediaCode, String mediaData) {
        DOCmd_Media cmd = new DOCmd_Media();
        cmd.Request.Command.setString("LookupByMediaCode");
        cmd.Request.LookupByMediaCode.MediaCode.setString(mediaCode);
        cmd.Request.LookupByMediaCode.MediaData.setString(mediaData);
        // MediaData travels together with the code, and only the Media reference of the answer is
        // returned.
        return post(cmd).Answer.LookupByMediaCode.Media;
    }

    public static boolean media_ExternalMediaCodeExists(String mediaCode) {
        DOCmd_Media cmd = new DOCmd_Media();
        cmd.Request.Command.setString("ExternalMediaCodeExists");
        cmd.Request.ExternalMediaCodeExists.MediaCode.setString(mediaCode);
        // Only the Exists flag of the answer is returned.
        return post(cmd).Answer.ExternalMediaCodeExists.Exists.getBoolean();
    }

    /** Takes a free external media code of the tag (for the performance); null when none is left. */
    public static String media_PickExternalMediaCode(String tagId, String performanceId) {
        DOCmd_Media cmd = new DOCmd_Media();
        cmd.Request.Command.setString("PickExternalMediaCode");
        cmd.Request.PickExternalMediaCode.TagId.setString(tagId);
        cmd.Request.PickExternalMediaCode.PerformanceId.setString(performanceId);
        // getNullString returns null when the answer carries no code, which is how the caller
        // learns that no code was left.
        return post(cmd).Answer.PickExternalMediaCode.MediaCode.getNullString();
    }

    public static FtList<DOMetaDataItem> metaData_LoadMetaData(String entityId, LookupItem entityType) {
        DOCmd_MetaData cmd = new DOCmd_MetaData();
        cmd.Request.Command.setString("LoadMetaData");
        cmd.Request.LoadMetaData.EntityId.setString(entityId);
        cmd.Request.LoadMetaData.EntityType.setLkValue(entityType);
        return post(cmd).Answer.LoadMetaData.MetaDataList;
    }

    /** A new random value for a meta field of the entity type. */
    public static String metaData_RandomRegenerate(String metaFieldId, LookupItem entityType) {
        DOCmd_MetaData cmd = new DOCmd_MetaData();
        cmd.Request.Command.setString("RandomRegenerate");
        cmd.Request.RandomRegenerate.MetaFieldId.setString(metaFieldId);
        cmd.Request.RandomRegenerate.EntityType.setLkValue(entityType);
        // The new value is returned as a string; getString is used here, not getNullString.
        return post(cmd).Answer.RandomRegenerate.Value.getString();
    }

    /** The next serial of the entity type for another fiscal date than today's. */
    public static int serial_otherDate(LookupItem entityType, JvDate2 fiscalDate) {
        DOCmd_Serial cmd = new DOCmd_Serial();
        cmd.Request.Command.setString("OtherDate");
        cmd.Request.OtherDate.EntityType.setLkValue(entityType);
        cmd.Request.OtherDate.FiscalDate.setDate2(fiscalDate);
        // Only the Serial number of the answer is returned.
        return post(cmd).Answer.OtherDate.Serial.getInt();
    }

    ////////////////////////////////////////////////////////////////////
    //// Opentabs

    public static DOCmd_Opentab.DOAnswer.DOLoadOpentabsAnswer opentab_LoadOpentabs(String opentabId, String opAreaId,
            String tableId, String waiterId, LookupItem status) {
        DOCmd_Opentab cmd = new DOCmd_Opentab();
        cmd.Request.Command.setString("LoadOpentabs");
        cmd.Request.LoadOpentabs.OpentabId.setString(opentabId);
        cmd.Request.LoadOpentabs.OpAreaId.setString(opAreaId);
        cmd.Request.LoadOpentabs.TableId.setString(tableId);
        cmd.Request.LoadOpentabs.WaiterId.setString(waiterId);
        // All five filters are sent as given, and the whole LoadOpentabs answer is returned.
        cmd.Request.LoadOpentabs.OpentabStatus.setLkValue(status);
        return post(cmd).Answer.LoadOpentabs;
    }

    public static FtList<DOOpentabTable> opentab_LoadTables(String opAreaId) {
        DOCmd_Opentab cmd = new DOCmd_Opentab();
        cmd.Request.Command.setString("LoadTables");
        cmd.Request.LoadTables.OpAreaId.setString(opAreaId);
        return post(cmd).Answer.LoadTables.TableList;
    }

    public static DOOpentabRef opentab_GenerateOpentab(String opAreaId, String tableId, String waiterId, Integer partyNumber,
            String owner, String description, JvDate2 dateTimeFrom, JvDate2 dateTimeTo) {
        DOCmd_Opentab cmd = new DOCmd_Opentab();
        cmd.Request.Command.setString("GenerateOpentab");
        cmd.Request.GenerateOpentab.OpAreaId.setString(opAreaId);
        cmd.Request.GenerateOpentab.TableId.setString(tableId);
        cmd.Request.GenerateOpentab.WaiterId.setString(waiterId);
        // PartyNumber is set only when given, so a null Integer leaves the field unset rather than
        // sending zero.
        if (partyNumber != null)
            cmd.Request.GenerateOpentab.PartyNumber.setInt(partyNumber);
        cmd.Request.GenerateOpentab.Owner.setString(owner);
        cmd.Request.GenerateOpentab.OpentabDesc.setString(description);
        cmd.Request.GenerateOpentab.DateTimeFrom.setDate2(dateTimeFrom);
        cmd.Request.GenerateOpentab.DateTimeTo.setDate2(dateTimeTo);
        // The answer's Opentab reference describes the tab the back office generated.
        return post(cmd).Answer.GenerateOpentab.Opentab;
    }

    public static void opentab_UpdateOpentab(DOOpentabRef opentab) {
        DOCmd_Opentab cmd = new DOCmd_Opentab();
        cmd.Request.Command.setString("UpdateOpentab");
        cmd.Request.UpdateOpentab.Opentab.assign(opentab);
        // The caller's reference is sent whole, and the answer is ignored.
        post(cmd);
    }

    public static void opentab_DeleteOpentab(String opentabId, String opAreaId) {
        DOCmd_Opentab cmd = new DOCmd_Opentab();
        cmd.Request.Command.setString("DeleteOpentab");
        cmd.Request.DeleteOpentab.OpentabId.setString(opentabId);
        cmd.Request.DeleteOpentab.OpAreaId.setString(opAreaId);
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Portfolios

    public static DOPortfolio portfolio_LookupByPortfolioId(String portfolioId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("LookupByPortfolioId");
        cmd.Request.LookupByPortfolioId.PortfolioId.setString(portfolioId);
        // postTransaction also uses this lookup to find the owner of a points payment.
        return post(cmd).Answer.LookupByPortfolioId.Portfolio;
    }

    public static FtList<DOPortfolio> portfolio_LookupByAccountId(String accountId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("LookupByAccountId");
        cmd.Request.LookupByAccountId.AccountId.setString(accountId);
        return post(cmd).Answer.LookupByAccountId.PortfolioList;
    }

    public static DOCmd_Portfolio.DOAnswer.DOSearchAnswer portfolio_Search(DOCmd_Portfolio.DORequest.DOSearchRequest reqDO) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("Search");
        cmd.Request.Search.assign(reqDO);
        return post(cmd).Answer.Search;
    }

    public static DOCmd_Portfolio.DOAnswer.DOCalcPartialRefundAnswer portfolio_CalcPartialRefund(String ticketId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("CalcPartialRefund");
        cmd.Request.CalcPartialRefund.TicketId.setString(ticketId);
        return post(cmd).Answer.CalcPartialRefund;
    }

    public static ArrayList<DOGuestProductType> portfolio_GetGuestProductTypes(String portfolioId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("GetGuestProductTypes");
        cmd.Request.GetGuestProductTypes.PortfolioId.setString(portfolioId);
        // Both portfolio list calls return plain ArrayLists built with getItems.
        return post(cmd).Answer.GetGuestProductTypes.GuestProductTypeList.getItems();
    }

    public static ArrayList<DOIncProductRef> portfolio_GetIncProductList(String portfolioId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("GetIncProductList");
        cmd.Request.GetIncProductList.PortfolioId.setString(portfolioId);
        return post(cmd).Answer.GetIncProductList.IncProductList.getItems();
    }

    public static DOCmd_Portfolio.DOAnswer.DOGetMembershipActivityAnswer portfolio_GetMembershipActivity(
            DOCmd_Portfolio.DORequest.DOGetMembershipActivityRequest reqDO) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("GetMembershipActivity");
        cmd.Request.GetMembershipActivity.assign(reqDO);
        // The caller fills the request part, which is assigned into the command as it is.
        return post(cmd).Answer.GetMembershipActivity;
    }

    /** The wallet movements of the portfolio, optionally only those of one transaction. */
    public static DOCmd_Portfolio.DOAnswer.DOGetWalletActivityAnswer portfolio_GetWalletActivity(String portfolioId, String transactionId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("GetWalletActivity");
        cmd.Request.GetWalletActivity.PortfolioId.setString(portfolioId);
        // TransactionId narrows the answer to one transaction; the back office receives it as
        // given.
        cmd.Request.GetWalletActivity.TransactionId.setString(transactionId);
        return post(cmd).Answer.GetWalletActivity;
    }

    public static DOCmd_Portfolio.DOAnswer.DOGetWalletUsageListAnswer portfolio_GetWalletUsageList(String portfolioId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("GetWalletUsageList");
        cmd.Request.GetWalletUsageList.PortfolioId.setString(portfolioId);
        return post(cmd).Answer.GetWalletUsageList;
    }

    public static DOCmd_Portfolio.DOAnswer.DOGetWalletUsageListAnswer portfolio_GetWalletUsageListByEntityId(String entityId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("GetWalletUsageList");
        // Same GetWalletUsageList operation as above, but it fills EntityId instead of
        // PortfolioId.
        cmd.Request.GetWalletUsageList.EntityId.setString(entityId);
        return post(cmd).Answer.GetWalletUsageList;
    }

    public static DOCmd_Portfolio.DOAnswer.DOSearchTicketUsageAnswer portfolio_SearchTicketUsage(String mediaId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("SearchTicketUsage");
        cmd.Request.SearchTicketUsage.MediaId.setString(mediaId);
        return post(cmd).Answer.SearchTicketUsage;
    }

    public static DOCmd_Portfolio.DOAnswer.DOSearchTicketUsageAnswer portfolio_SearchTicketUsageByPortfolioId(String portfolioId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        // Same SearchTicketUsage operation as the media search above, but it fills PortfolioId
        // instead of MediaId.
        cmd.Request.Command.setString("SearchTicketUsage");
        cmd.Request.SearchTicketUsage.PortfolioId.setString(portfolioId);
        return post(cmd).Answer.SearchTicketUsage;
    }

    /** Puts an amount of the wallet on hold for a payment; returns the id of the hold. */
    public static String portfolio_HoldWalletPayment(String portfolioId, long amount) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("HoldWalletPayment");
        cmd.Request.HoldWalletPayment.PortfolioId.setString(portfolioId);
        // setMoney takes the amount as a long, as with NotifyManager's cash input, where amounts
        // are counted in hundredths.
        cmd.Request.HoldWalletPayment.Amount.setMoney(amount);
        return post(cmd).Answer.HoldWalletPayment.PortfolioSlotHoldId.getString();
    }

    /** Puts membership points on hold for a payment; returns the id of the hold. */
    public static String portfolio_HoldMembershipPoint(String portfolioId, String membershipPointId, long points) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        // Points are held through the same HoldWalletPayment operation as money. The extra
        // MembershipPointId tells the two apart, and the points count travels in Amount: a hold of
        // 250 points sends setMoney(250).
        cmd.Request.Command.setString("HoldWalletPayment");
        cmd.Request.HoldWalletPayment.PortfolioId.setString(portfolioId);
        cmd.Request.HoldWalletPayment.MembershipPointId.setString(membershipPointId);
        cmd.Request.HoldWalletPayment.Amount.setMoney(points);
        return post(cmd).Answer.HoldWalletPayment.PortfolioSlotHoldId.getString();
    }

    public static void portfolio_VoidWalletPaymentOnHold(String portfolioSlotHoldId) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("VoidWalletPaymentOnHold");
        cmd.Request.VoidWalletPaymentOnHold.PortfolioSlotHoldId.setString(portfolioSlotHoldId);
        // Cancels a hold by the id that one of the two hold calls returned; nothing comes back.
        post(cmd);
    }

    public static DOMembershipPointTransaction portfolio_MembershipPointDeposit(String portfolioId, String membershipPointId, long amount) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("MembershipPointDeposit");
        cmd.Request.MembershipPointDeposit.PortfolioId.setString(portfolioId);
        cmd.Request.MembershipPointDeposit.MembershipPointId.setString(membershipPointId);
        cmd.Request.MembershipPointDeposit.Amount.setMoney(amount);
        // Returns the MembershipPointTransaction that the deposit produced.
        return post(cmd).Answer.MembershipPointDeposit.MembershipPointTransaction;
    }

    public static DOCmd_Portfolio.DOAnswer.DOPrepareSettlementAnswer portfolio_PrepareSettlementRequest(String portfolioId, String mediaCode) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("PrepareSettlement");
        cmd.Request.PrepareSettlement.PortfolioId.setString(portfolioId);
        cmd.Request.PrepareSettlement.MediaCode.setString(mediaCode);
        // The portfolio id and media code are sent as given, and the PrepareSettlement answer is
        // returned.
        return post(cmd).Answer.PrepareSettlement;
    }

    public static void portfolio_AddAccountBiometric(String workstationId, String userAccountId, String accountId, int bioType, byte[] template) {
        // The two public entry points differ only in which owner id they pass; the other one is
        // null.
        addBiometric(workstationId, userAccountId, accountId, null, bioType, template);
    }

    public static void portfolio_AddPortfolioBiometric(String workstationId, String userAccountId, String portfolioId, int bioType, byte[] template) {
        addBiometric(workstationId, userAccountId, null, portfolioId, bioType, template);
    }

    private static void addBiometric(String workstationId, String userAccountId, String accountId, String portfolioId, int bioType, byte[] template) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("AddBiometric");
        cmd.Request.AddBiometric.WorkstationId.setString(workstationId);
        cmd.Request.AddBiometric.UserAccountId.setString(userAccountId);
        cmd.Request.AddBiometric.AccountId.setString(accountId);
        cmd.Request.AddBiometric.PortfolioId.setString(portfolioId);
        cmd.Request.AddBiometric.BiometricType.setInt(bioType);
        // The raw template bytes travel as Base64 text, so a 3-byte template becomes 4 characters.
        cmd.Request.AddBiometric.Template.setString(Base64.getEncoder().encodeToString(template));
        post(cmd);
    }

    public static void portfolio_RemoveAccountBiometric(String accountId, int[] serials) {
        removeBiometric(accountId, null, serials);
    }

    public static void portfolio_RemovePortfolioBiometric(String portfolioId, int[] serials) {
        removeBiometric(null, portfolioId, serials);
    }

    private static void removeBiometric(String accountId, String portfolioId, int[] serials) {
        DOCmd_Portfolio cmd = new DOCmd_Portfolio();
        cmd.Request.Command.setString("RemoveBiometric");
        cmd.Request.RemoveBiometric.AccountId.setString(accountId);
        cmd.Request.RemoveBiometric.PortfolioId.setString(portfolioId);
        // All serials go in one request, so a single call removes several biometrics of the same
        // owner.
        cmd.Request.RemoveBiometric.BiometricSerials.setArray(serials);
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Products, tickets, vouchers

    public static DOCmd_Product.DOAnswer.DOCheckMediaInputAnswer product_CheckMediaInput(LookupItem transactionType, String productId,
            String mediaId, String[] mediaCodes) {
        DOCmd_Product cmd = new DOCmd_Product();
        cmd.Request.Command.setString("CheckMediaInput");
        cmd.Request.CheckMediaInput.TransactionType.setLkValue(transactionType);
        cmd.Request.CheckMediaInput.ProductId.setString(productId);
        cmd.Request.CheckMediaInput.MediaId.setString(mediaId);
        // The media codes are sent as one array together with the transaction type, product and
        // media id.
        cmd.Request.CheckMediaInput.MediaCodes.setArray(mediaCodes);
        return post(cmd).Answer.CheckMediaInput;
    }

    public static DOIndividualCoupon product_FindIndividualCoupon(String couponCode) {
        DOCmd_Product cmd = new DOCmd_Product();
        cmd.Request.Command.setString("FindIndividualCoupon");
        cmd.Request.FindIndividualCoupon.CouponCode.setString(couponCode);
        try {
            // Only the coupon part of the answer is returned.
            return post(cmd).Answer.FindIndividualCoupon.IndividualCoupon;
        } catch (EWsException e) {
            // an unknown code is no coupon (null), as the callers expect
            if (e.isErrorCode(LkSNErrorCode.RemoteObjectNotFound))
                return null;
            throw e;
        }
    }

    public static DOCmd_Product.DOAnswer.DOFirstPerformanceAnswer product_FirstPerformance(String productId, String saleChannelId) {
        DOCmd_Product cmd = new DOCmd_Product();
        cmd.Request.Command.setString("FirstPerformance");
        cmd.Request.FirstPerformance.ProductId.setString(productId);
        cmd.Request.FirstPerformance.SaleChannelId.setString(saleChannelId);
        return post(cmd).Answer.FirstPerformance;
    }

    public static ArrayList<DOCmd_Product.DOAnswer.DOGetQuickUpgradeProductsAnswer.DOQuickUpgradeProductItem> product_GetQuickUpgradeProducts(
            String fromId, String saleChannelId, String performanceId, String ticketId) {
        DOCmd_Product cmd = new DOCmd_Product();
        cmd.Request.Command.setString("GetQuickUpgradeProducts");
        cmd.Request.GetQuickUpgradeProducts.FromId.setString(fromId);
        cmd.Request.GetQuickUpgradeProducts.SaleChannelId.setString(saleChannelId);
        cmd.Request.GetQuickUpgradeProducts.PerformanceId.setString(performanceId);
        cmd.Request.GetQuickUpgradeProducts.TicketId.setString(ticketId);
        // The product list of the answer is returned as a plain ArrayList.
        return post(cmd).Answer.GetQuickUpgradeProducts.ProductList.getItems();
    }

    /** The flat price of upgrading the ticket to the product (or its category); null when none. */
    public static Long product_findFlatUpgradeRate(String ticketId, String productId, boolean inheritFromCategory) {
        DOCmd_Product cmd = new DOCmd_Product();
        cmd.Request.Command.setString("FindFlatUpgradeRate");
        cmd.Request.FindFlatUpgradeRate.TicketId.setString(ticketId);
        cmd.Request.FindFlatUpgradeRate.ProductId.setString(productId);
        cmd.Request.FindFlatUpgradeRate.InheritFromCat.setBoolean(inheritFromCategory);
        DOCmd_Product ans = post(cmd);
        // Telling null apart from 0 matters: null means no flat rate applies, while 0 would be a
        // free upgrade.
        return ans.Answer.FindFlatUpgradeRate.FlatRate.isNull() ? null : ans.Answer.FindFlatUpgradeRate.FlatRate.getMoney();
    }

    public static DOCmd_Ticket.DOAnswer.DOSearchAnswer ticket_Search(DOCmd_Ticket.DORequest.DOSearchRequest reqDO) {
        DOCmd_Ticket cmd = new DOCmd_Ticket();
        cmd.Request.Command.setString("Search");
        cmd.Request.Search.assign(reqDO);
        // The caller fills the search request, which is assigned into the command, and the Search
        // answer is returned.
        return post(cmd).Answer.Search;
    }

    public static DOCmd_Ticket.DOAnswer.DOGetMembershipLimitQtyAnswer ticket_GetMembershipLimitQty(
            DOCmd_Ticket.DORequest.DOGetMembershipLimitQtyRequest reqDO) {
        DOCmd_Ticket cmd = new DOCmd_Ticket();
        cmd.Request.Command.setString("GetMembershipLimitQty");
        cmd.Request.GetMembershipLimitQty.assign(reqDO);
        return post(cmd).Answer.GetMembershipLimitQty;
    }

    public static DOCmd_Voucher.DOAnswer.DOGetPrintVoucherAnswer voucher_GetPrintVoucher(String voucherId) {
        DOCmd_Voucher cmd = new DOCmd_Voucher();
        cmd.Request.Command.setString("GetPrintVoucher");
        cmd.Request.GetPrintVoucher.VoucherId.setString(voucherId);
        // Fetches what to print for one voucher. The answer is returned whole.
        return post(cmd).Answer.GetPrintVoucher;
    }

    public static DOCmd_Voucher.DOAnswer.DOGetToBePrintedAnswer voucher_GetToBePrinted(String saleCode) {
        DOCmd_Voucher cmd = new DOCmd_Voucher();
        cmd.Request.Command.setString("GetToBePrinted");
        cmd.Request.GetToBePrinted.SaleCode.setString(saleCode);
        return post(cmd).Answer.GetToBePrinted;
    }

    public static void voucher_SetAsPrinted(String voucherId) {
        DOCmd_Voucher cmd = new DOCmd_Voucher();
        cmd.Request.Command.setString("SetAsPrinted");
        cmd.Request.SetAsPrinted.VoucherId.setString(voucherId);
        // Nothing comes back; a voucher that could not be marked shows up only as an exception.
        post(cmd);
    }

    public static void voucher_CreatePrintTransaction(String saleId, int transactionSerial, String[] voucherIDs) {
        DOCmd_Voucher cmd = new DOCmd_Voucher();
        cmd.Request.Command.setString("CreatePrintTransaction");
        cmd.Request.CreatePrintTransaction.SaleId.setString(saleId);
        cmd.Request.CreatePrintTransaction.TransactionSerial.setInt(transactionSerial);
        cmd.Request.CreatePrintTransaction.VoucherIDs.setArray(voucherIDs);
        // The voucher ids go in as one array under a single sale id and transaction serial.
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Sales, shop carts, seats, transactions

    public static DOCmd_Sale.DOAnswer.DOLoadEntSaleAnswer sale_LoadEntSale(String saleId) {
        DOCmd_Sale cmd = new DOCmd_Sale();
        cmd.Request.Command.setString("LoadEntSale");
        cmd.Request.LoadEntSale.SaleId.setString(saleId);
        return post(cmd).Answer.LoadEntSale;
    }

    public static FtList<DOCmd_Sale.DOAnswer.DOFindAnswer> sale_find(String saleCode) {
        DOCmd_Sale cmd = new DOCmd_Sale();
        cmd.Request.Command.setString("Find");
        cmd.Request.Find.SaleCode.setString(saleCode);
        // Answer.FindList is returned directly, as an FtList.
        return post(cmd).Answer.FindList;
    }

    public static DOShopCart sale_LoadVoidShopCart(String saleId, LookupItem transactionReason) {
        DOCmd_Sale cmd = new DOCmd_Sale();
        cmd.Request.Command.setString("LoadVoidShopCart");
        cmd.Request.LoadVoidShopCart.SaleId.setString(saleId);
        cmd.Request.LoadVoidShopCart.TransactionReason.setLkValue(transactionReason);
        // The transaction reason is sent along, and only the ShopCart of the answer is returned.
        return post(cmd).Answer.LoadVoidShopCart.ShopCart;
    }

    public static String[] sale_SearchBatch(JvDate2 batchDate, int batchNumber) {
        DOCmd_Sale cmd = new DOCmd_Sale();
        cmd.Request.Command.setString("SearchBatch");
        cmd.Request.SearchBatch.BatchDate.setDate2(batchDate);
        cmd.Request.SearchBatch.BatchNumber.setInt(batchNumber);
        // Returns only the sale ids, as a plain String array.
        return post(cmd).Answer.SearchBatch.SaleIDs.getArray();
    }

    public static ArrayList<DOCmd_Sale.DOAnswer.DOGetNotPrintedMediasAnswer.DOPrintMedia> sale_GetNotPrintedMedias(String saleId) {
        DOCmd_Sale cmd = new DOCmd_Sale();
        cmd.Request.Command.setString("GetNotPrintedMedias");
        cmd.Request.GetNotPrintedMedias.SaleId.setString(saleId);
        return post(cmd).Answer.GetNotPrintedMedias.MediaList.getItems();
    }

    public static DOCmd_Sale.DOAnswer.DOGetPaymentPrintReceiptAnswer sale_GetPaymentPrintReceipt(String paymentId) {
        DOCmd_Sale cmd = new DOCmd_Sale();
        cmd.Request.Command.setString("GetPaymentPrintReceipt");
        cmd.Request.GetPaymentPrintReceipt.PaymentId.setString(paymentId);
        return post(cmd).Answer.GetPaymentPrintReceipt;
    }

    public static void sale_SendOrderConfirmation(String saleId, String docTemplateId, String emailAddress, String langISO,
            boolean sendOrderConfirmation, boolean sendPaymentLink) {
        DOCmd_Sale cmd = new DOCmd_Sale();
        cmd.Request.Command.setString("SendOrderConfirmation");
        cmd.Request.SendOrderConfirmation.SaleId.setString(saleId);
        cmd.Request.SendOrderConfirmation.DocTemplateId.setString(docTemplateId);
        cmd.Request.SendOrderConfirmation.EmailAddress.setString(emailAddress);
        cmd.Request.SendOrderConfirmation.LangISO.setString(langISO);
        cmd.Request.SendOrderConfirmation.SendOrderConfirmation.setBoolean(sendOrderConfirmation);
        cmd.Request.SendOrderConfirmation.SendPaymentLink.setBoolean(sendPaymentLink);
        // Both flags are sent as given, and nothing comes back.
        post(cmd);
    }

    public static DOShopCart shopCart_LoadShopCart(String saleId) {
        DOCmd_ShopCart cmd = new DOCmd_ShopCart();
        cmd.Request.Command.setString("LoadShopCart");
        cmd.Request.LoadShopCart.SaleId.setString(saleId);
        return post(cmd).Answer.LoadShopCart.ShopCart;
    }

    public static DOShopCart shopCart_PrepareInstallmentContractRefund(String installmentContractId, LookupItem transactionType) {
        DOCmd_ShopCart cmd = new DOCmd_ShopCart();
        cmd.Request.Command.setString("PrepareInstallmentContractRefund");
        cmd.Request.PrepareInstallmentContractRefund.InstallmentContractId.setString(installmentContractId);
        cmd.Request.PrepareInstallmentContractRefund.TransactionType.setLkValue(transactionType);
        return post(cmd).Answer.PrepareInstallmentContractRefund.ShopCart;
    }

    public static DOCmd_ShopCart.DOAnswer.DOValidateShopCartAnswer shopCart_Validate(DOShopCart shopCart) {
        DOCmd_ShopCart cmd = new DOCmd_ShopCart();
        cmd.Request.Command.setString("ValidateShopCart");
        cmd.Request.ValidateShopCart.ShopCart.assign(shopCart);
        // The caller's cart is assigned into the request, and the validation answer is returned.
        return post(cmd).Answer.ValidateShopCart;
    }

    public static DOCmd_Seat.DOAnswer.DOLoadSeatStatusAnswer seat_LoadSeatStatus(String performanceId, String holdId, String accountId,
            JvDate2 lastUpdate) {
        DOCmd_Seat cmd = new DOCmd_Seat();
        cmd.Request.Command.setString("LoadSeatStatus");
        cmd.Request.LoadSeatStatus.PerformanceId.setString(performanceId);
        cmd.Request.LoadSeatStatus.HoldId.setString(holdId);
        cmd.Request.LoadSeatStatus.AccountId.setString(accountId);
        // LastUpdate is sent as given, together with performance, hold and account.
        cmd.Request.LoadSeatStatus.LastUpdate.setDate2(lastUpdate);
        return post(cmd).Answer.LoadSeatStatus;
    }

    /** Changes the status of a seat hold (confirm, release ...). */
    public static void holdStatus(String holdId, LookupItem holdStatus) {
        DOCmd_Hold cmd = new DOCmd_Hold();
        cmd.Request.Command.setString("HoldStatus");
        cmd.Request.HoldStatus.HoldId.setString(holdId);
        cmd.Request.HoldStatus.HoldStatus.setLkValue(holdStatus);
        post(cmd);
        // EVENT_HoldChanged fires only after the back office accepted the new status, with the
        // hold id as sender.
        JvEventDispatcher.fire(holdId, "EVENT_HoldChanged");
    }

    public static DOTransaction transaction_Load(String transactionId) {
        DOCmd_Transaction cmd = new DOCmd_Transaction();
        cmd.Request.Command.setString("Load");
        cmd.Request.Load.TransactionId.setString(transactionId);
        return post(cmd).Answer.Load.Transaction;
    }

    /** The receipt document of a transaction (or of the last transaction of a sale). */
    public static DOPrint_TrnReceipt transaction_GetPrintReceipt(String transactionId, String saleId, boolean giftReceipt,
            boolean reprint, boolean paymentDetails) {
        DOCmd_Transaction cmd = new DOCmd_Transaction();
        cmd.Request.Command.setString("GetPrintReceipt");
        cmd.Request.GetPrintReceipt.TransactionId.setString(transactionId);
        cmd.Request.GetPrintReceipt.SaleId.setString(saleId);
        cmd.Request.GetPrintReceipt.GiftReceipt.setBoolean(giftReceipt);
        cmd.Request.GetPrintReceipt.Reprint.setBoolean(reprint);
        cmd.Request.GetPrintReceipt.PaymentDetails.setBoolean(paymentDetails);
        // The three flags choose the kind of receipt; the caller may name a transaction id, a sale
        // id or both.
        return post(cmd).Answer.GetPrintReceipt.Receipt;
    }

    public static DOCmd_Transaction.DOAnswer.DOGetMediaSpoolerMediasAnswer transaction_GetMediaSpoolerMedias(String workstationId,
            String[] docTemplateIDs, JvDate2 fiscalDate) {
        DOCmd_Transaction cmd = new DOCmd_Transaction();
        cmd.Request.Command.setString("GetMediaSpoolerMedias");
        cmd.Request.GetMediaSpoolerMedias.WorkstationId.setString(workstationId);
        cmd.Request.GetMediaSpoolerMedias.DocTemplateIDs.setArray(docTemplateIDs);
        cmd.Request.GetMediaSpoolerMedias.FiscalDate.setDate2(fiscalDate);
        // The template ids go as one array with the workstation and fiscal date, and the answer is
        // returned whole.
        return post(cmd).Answer.GetMediaSpoolerMedias;
    }

    /** Sends the signature image of a card payment. */
    public static void postCCSignature(String authId, byte[] image, LookupItem imageFormat, int retry) {
        DOCmd_CCAuth cmd = new DOCmd_CCAuth();
        cmd.Request.Command.setString("PostSignature");
        cmd.Request.PostSignature.AuthId.setString(authId);
        cmd.Request.PostSignature.ImageFormat.setLkValue(imageFormat);
        // The signature image travels as Base64 text, next to its format and the retry count the
        // caller passes.
        cmd.Request.PostSignature.Image.setString(Base64.getEncoder().encodeToString(image));
        cmd.Request.PostSignature.Retry.setInt(retry);
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// SIAE (Italian fiscal seals)

    public static List<DOSiaeFullDetail> siae_getSealsAndSave(List<DOCmd_Siae.DORequest.DOSealRequest> requests, String workstationId,
            boolean taxInInvoice) {
        DOCmd_Siae cmd = new DOCmd_Siae();
        cmd.Request.Command.setString("GetSealsAndSave");
        cmd.Request.GetSealsAndSave.WorkstationId.setString(workstationId);
        cmd.Request.GetSealsAndSave.TaxInInvoice.setBoolean(taxInInvoice);
        // Each seal request is added to the command in the caller's order.
        for (DOCmd_Siae.DORequest.DOSealRequest r : requests)
            cmd.Request.GetSealsAndSave.SealList.add().assign(r);
        // The seals are returned as a plain list from the answer's SealList.
        return post(cmd).Answer.SealList.getItems();
    }

    public static DOSiaeFullDetail siae_getSiaeData(String mediaId) {
        DOCmd_Siae cmd = new DOCmd_Siae();
        cmd.Request.Command.setString("GetSiaeData");
        cmd.Request.GetSiaeData.MediaId.setString(mediaId);
        // Only the Seal of the answer is returned.
        return post(cmd).Answer.GetSiaeData.Seal;
    }

    public static DOCmd_Siae.DOAnswer.DOCheckProductAnswer siae_isSiaeProduct(String productId) {
        DOCmd_Siae cmd = new DOCmd_Siae();
        cmd.Request.Command.setString("CheckProduct");
        cmd.Request.CheckProduct.ProductId.setString(productId);
        return post(cmd).Answer.CheckProduct;
    }

    public static DOCmd_Siae.DOAnswer.DOIsVoidAllowedAnswer siae_isVoidAllowed(String ticketId) {
        DOCmd_Siae cmd = new DOCmd_Siae();
        cmd.Request.Command.setString("IsVoidAllowed");
        cmd.Request.IsVoidAllowed.TicketId.setString(ticketId);
        // The IsVoidAllowed answer is returned whole.
        return post(cmd).Answer.IsVoidAllowed;
    }

    public static DOSiaeFullDetail siae_reissueSeal(String sealCode) {
        List<String> codes = new ArrayList<>();
        // A single code is sent through the batch call as a one-element list.
        codes.add(sealCode);
        List<DOSiaeFullDetail> list = siae_reissueSeals(codes);
        // An empty answer list gives null; otherwise the first, and for one code the only, seal is
        // returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /** New seals for the given ones, in the same order. */
    public static List<DOSiaeFullDetail> siae_reissueSeals(List<String> sealCodes) {
        DOCmd_Siae cmd = new DOCmd_Siae();
        cmd.Request.Command.setString("ReissueSeals");
        // The codes are copied into an array in list order, and the answer's SealList comes back
        // as a plain list.
        cmd.Request.ReissueSeals.SealCodes.setArray(sealCodes.toArray(new String[0]));
        return post(cmd).Answer.SealList.getItems();
    }

    public static void siae_voidSealsPrintError(String[] sealCodes) {
        DOCmd_Siae cmd = new DOCmd_Siae();
        cmd.Request.Command.setString("VoidSealsPrintError");
        cmd.Request.VoidSealsPrintError.SealCodes.setArray(sealCodes);
        // Nothing comes back; all codes go in one request.
        post(cmd);
    }

    ////////////////////////////////////////////////////////////////////
    //// Resources

    /** The resource commands, as WsBO.Resource.xxx(...). */
    public static final ResourceBO Resource = new ResourceBO();

    /** Resource holds, schedules and hand-over of resource serials. */
    public static class ResourceBO {
        /**
         * ResourceBO holds no state, and each of its methods goes through the same static post as
         * the rest of the class, so WsBO.Resource behaves like the static wrappers.
         */
        public DOResourceHold hold(String productId, JvDate2 dateTimeFrom, JvDate2 dateTimeTo, int quantity) {
            DOCmd_Resource cmd = new DOCmd_Resource();
            cmd.Request.Command.setString("Hold");
            cmd.Request.Hold.ProductId.setString(productId);
            cmd.Request.Hold.DateTimeFrom.setDate2(dateTimeFrom);
            cmd.Request.Hold.DateTimeTo.setDate2(dateTimeTo);
            cmd.Request.Hold.Quantity.setInt(quantity);
            // Returns only the ResourceHold of the answer.
            return post(cmd).Answer.Hold.ResourceHold;
        }

        public DOCmd_Resource.DOAnswer.DOHoldReleaseAnswer releaseHold(String[] resourceHoldIDs) {
            DOCmd_Resource cmd = new DOCmd_Resource();
            cmd.Request.Command.setString("HoldRelease");
            cmd.Request.HoldRelease.ResourceHoldIDs.setArray(resourceHoldIDs);
            // All hold ids are released in one request, and the HoldRelease answer is returned.
            return post(cmd).Answer.HoldRelease;
        }

        public ArrayList<DOResourceAvailSlot> getProductResourceAvailability(String productId, JvDate2 dateFrom, JvDate2 dateTo) {
            DOCmd_Resource cmd = new DOCmd_Resource();
            cmd.Request.Command.setString("GetProductResourceAvailability");
            cmd.Request.GetProductResourceAvailability.ProductId.setString(productId);
            cmd.Request.GetProductResourceAvailability.DateFrom.setDate2(dateFrom);
            cmd.Request.GetProductResourceAvailability.DateTo.setDate2(dateTo);
            // The available slots come back as a plain ArrayList built with getItems.
            return post(cmd).Answer.GetProductResourceAvailability.AvailList.getItems();
        }

        public DOCmd_Resource.DOAnswer.DOSearchScheduleAnswer searchSchedule(String mediaCode, JvDate2 dateFrom, JvDate2 dateTo) {
            DOCmd_Resource cmd = new DOCmd_Resource();
            cmd.Request.Command.setString("SearchSchedule");
            cmd.Request.SearchSchedule.MediaCode.setString(mediaCode);
            cmd.Request.SearchSchedule.DateFrom.setDate2(dateFrom);
            cmd.Request.SearchSchedule.DateTo.setDate2(dateTo);
            // The media code and date range are sent as given.
            return post(cmd).Answer.SearchSchedule;
        }

        /** Hands the resource with the serial code over for the schedule; returns the serial's id. */
        public String handOver(String resourceScheduleId, String serialCode) {
            DOCmd_Resource cmd = new DOCmd_Resource();
            cmd.Request.Command.setString("HandOver");
            cmd.Request.HandOver.ResourceScheduleId.setString(resourceScheduleId);
            cmd.Request.HandOver.SerialCode.setString(serialCode);
            // Returns the ResourceSerialId of the answer as a string.
            return post(cmd).Answer.HandOver.ResourceSerialId.getString();
        }

        public DOCmd_Resource.DOAnswer.DOGetHandedOverAnswer getHandedOver(String mediaCode) {
            DOCmd_Resource cmd = new DOCmd_Resource();
            cmd.Request.Command.setString("GetHandedOver");
            cmd.Request.GetHandedOver.MediaCode.setString(mediaCode);
            // The GetHandedOver answer is returned whole, for the media code given.
            return post(cmd).Answer.GetHandedOver;
        }
    }
}
