package stubs.backoffice;

import com.alvorio.cl.JvDate2;
import com.alvorio.cl.document.JvFieldNode;
import com.alvorio.cl.document.JvNode;
import com.alvorio.dataobject.DOCmdBase;
import com.alvorio.entity.dataobject.DOEnt_Workstation;
import com.alvorio.service.dataobject.DOCmd_PostTransaction;
import com.alvorio.ticket.lookup.LkSNErrorCode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The back-office stand-in: a small HTTP server on the loopback address that answers the
 * program's back-office commands from data it keeps in memory, seeded from a data file
 * (stubs/backoffice/seed.json, or the file named by DATA=path). It does the work of each call:
 * it stores what is posted, finds what is searched and computes what is asked.
 * <p>
 * Request format (as WsBO sends it): POST &lt;any path&gt;/service[;jsessionid=&lt;session&gt;]?cmd=&lt;Code&gt;
 * with the form field "message" = the XML of the command document DOCmd_&lt;Code&gt; (root element
 * DOCmd_&lt;Code&gt;, children Header, Request, Answer; empty fields left out). A command that serves
 * several calls names the call in Request.Command; its data is under Request.&lt;Name&gt; and the
 * answer under Answer.&lt;Name&gt;. Lookups travel as their integer codes, money as whole hundredths,
 * dates as yyyy-MM-dd, timestamps ISO, string arrays comma separated.
 * <p>
 * The answer is the same document as XML (its Request emptied) with the Answer filled, Header.StatusCode 200 (or an error
 * code with Header.ErrorMessage: the codes of LkSNErrorCode where one fits (a header time more than
 * ten minutes off the server's clock is refused with TimestampError), 400 for a bad request,
 * 401 for a refused login, 403 for a missing right, 500 for a failure) and Header.Session, the
 * session to use next. GET .../service answers a plain text (the program's connection check) and
 * GET .../repository?id=... the stored file of a repository item. GET .../admin is the back office's
 * web page (a sign-in, then the workstations; page=pos_email the page of an e-mail action) and
 * GET .../media/&lt;name&gt; a page of the media server
 * (stubs/backoffice/media: the promo page the workstations' PromoURL names).
 * <p>
 * Launch arguments: PORT=nnnn (default 8770), DATA=path of another seed file.
 */
public class BackOfficeServer {
    public static final int DEFAULT_PORT = 8770;
    static final int STATUS_BAD_REQUEST = 400;
    static final int STATUS_LOGIN_REFUSED = 401;
    static final int STATUS_FORBIDDEN = 403;
    static final int STATUS_FAILURE = 500;
    /** A request whose header time is further off than this is refused (LkSNErrorCode.TimestampError). */
    static final long MAX_CLOCK_SKEW_MS = 10 * 60 * 1000L;

    /** Does the work of one call; the answer goes into cmd.Answer. */
    interface Handler<T extends DOCmdBase> {
        void handle(T cmd, BoCall call) throws Exception;
    }

    /** A call refused: the status and the message the client shows. */
    static final class BoError extends RuntimeException {
        final int status;

        BoError(int status, String message) {
            super(message);
            this.status = status;
        }

        static BoError notFound(String what) {
            return new BoError(LkSNErrorCode.RemoteObjectNotFound.getCode(), what + " not found");
        }

        static BoError bad(String message) {
            return new BoError(STATUS_BAD_REQUEST, message);
        }
    }

    /** The handlers by "Code.Command" (Command empty for commands that serve one call). */
    static final class Registry {
        private final Map<String, Handler<DOCmdBase>> map = new HashMap<>();

        @SuppressWarnings("unchecked")
        <T extends DOCmdBase> void on(Class<T> cls, String command, Handler<T> h) {
            map.put(code(cls) + "." + command, (Handler<DOCmdBase>) h);
        }

        Handler<DOCmdBase> get(String code, String command) {
            return map.get(code + "." + command);
        }

        boolean has(String code, String command) {
            return map.containsKey(code + "." + command);
        }

        /** The command's one call, or "" when it has several. */
        String only(String code) {
            String found = null;
            for (String k : map.keySet())
                if (k.startsWith(code + "."))
                    found = found == null ? k.substring(code.length() + 1) : "";
            return found == null ? "" : found;
        }

        static String code(Class<?> cls) {
            return cls.getSimpleName().substring(DOCmdBase.CMD_PREFIX.length());
        }
    }

    private static HttpServer server = null;
    private static ExecutorService executor = null;
    private static BoStore store = null;
    private static final Registry registry = new Registry();

    static {
        SystemHandlers.register(registry);
        CatalogHandlers.register(registry);
        SaleHandlers.register(registry);
        AccountHandlers.register(registry);
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String data = null;
        for (String a : args) {
            if (a.toUpperCase().startsWith("PORT="))
                port = Integer.parseInt(a.substring(5).trim());
            else if (a.toUpperCase().startsWith("DATA="))
                data = a.substring(5).trim();
        }
        try (InputStream seed = data == null ? defaultSeed() : new FileInputStream(data)) {
            start(port, seed);
        }
        System.out.println("Back-office stand-in on http://127.0.0.1:" + port + "/bo (seed " + (data == null ? "built in" : data) + ")");
    }

    /** The seed file that comes with the stand-in. */
    public static InputStream defaultSeed() {
        return BackOfficeServer.class.getResourceAsStream("seed.json");
    }

    /** Starts the server on the loopback address with the data of the seed. */
    public static synchronized void start(int port, InputStream seed) throws IOException {
        if (server != null)
            throw new IllegalStateException("Already started");
        BoStore s = new BoStore();
        s.load(seed);
        for (DOCmd_PostTransaction t : s.seedTransactions)
            SaleHandlers.post(new BoCall(s, null, t), t);
        store = s;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backoffice");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", BackOfficeServer::exchange);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
        server = null;
        executor = null;
        store = null;
    }

    /** The port the server listens on (useful after start with port 0). */
    public static synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            int semi = path.indexOf(';');
            String session = semi < 0 ? "" : param(path.substring(semi + 1), "jsessionid");
            if (semi >= 0)
                path = path.substring(0, semi);
            if (path.endsWith("/repository")) {
                byte[] data = repositoryData(param(ex.getRequestURI().getRawQuery(), "id"));
                reply(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
            } else if (path.endsWith("/docproc")) {
                byte[] pdf;
                synchronized (registry) {
                    pdf = DocReports.docproc(store, name -> param(ex.getRequestURI().getRawQuery(), name));
                }
                reply(ex, 200, "application/pdf", pdf);
            } else if (path.endsWith("/admin")) {
                reply(ex, 200, "text/html; charset=UTF-8", adminPage(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches(".*/media/[A-Za-z0-9_.-]+")) {
                try (InputStream in = BackOfficeServer.class.getResourceAsStream("media/" + path.substring(path.lastIndexOf('/') + 1))) {
                    reply(ex, in == null ? 404 : 200, "text/html; charset=UTF-8", in == null ? new byte[0] : in.readAllBytes());
                }
            } else if (!path.endsWith("/service")) {
                reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                reply(ex, 200, "text/plain", "Back-office stand-in".getBytes(StandardCharsets.UTF_8));
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String xml = handle(param(ex.getRequestURI().getRawQuery(), "cmd"), session, param(body, "message"));
                reply(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            reply(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
    }

    /** A parameter of a query string or form body ("" when missing). */
    private static String param(String query, String name) {
        if (query == null)
            return "";
        for (String pair : query.split("[&;]")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static byte[] repositoryData(String id) {
        synchronized (registry) {
            BoStore.RepoRec r = store == null ? null : store.repository.get(BoStore.key(id));
            return r == null || r.data == null ? null : Base64.getMimeDecoder().decode(r.data);
        }
    }

    /**
     * The back office's web page (GET .../admin?page=login&amp;action=login&amp;log=user&amp;pwd=password): a
     * user and password of the seed sign in and see the workstations; otherwise the login form
     * comes back with the reason.
     */
    private static String adminPage(String query) {
        if ("pos_email".equals(param(query, "page")))
            synchronized (registry) {
                return AccountHandlers.emailPage(store, name -> param(query, name));
            }
        String user = param(query, "log");
        String error = null;
        StringBuilder body = new StringBuilder();
        synchronized (registry) {
            BoStore.UserRec u = store == null ? null : store.userByName(user);
            if (u == null || !u.password.equals(param(query, "pwd")))
                error = user.isEmpty() ? "" : u == null ? "Unknown user: " + user : "Wrong password for " + user;
            else {
                body.append("<p>Signed in as ").append(esc(u.ent.User.AccountName.getEmptyString())).append("</p><h3>Workstations</h3><ul>");
                for (DOEnt_Workstation w : store.workstations.values())
                    body.append("<li>").append(esc(w.Workstation.WorkstationCode.getEmptyString())).append(" - ")
                            .append(esc(w.Workstation.WorkstationName.getEmptyString())).append("</li>");
                body.append("</ul>");
            }
        }
        if (error != null)
            body.append("<p><b>").append(esc(error)).append("</b></p><form action=\"admin\" method=\"get\">")
                    .append("<input type=\"hidden\" name=\"page\" value=\"login\"><input type=\"hidden\" name=\"action\" value=\"login\">")
                    .append("<p>User <input type=\"text\" name=\"log\"></p><p>Password <input type=\"password\" name=\"pwd\"></p>")
                    .append("<p><input type=\"submit\" value=\"Sign in\"></p></form>");
        return "<html><head><title>Back office</title></head><body><h2>Back office</h2>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Reads the command, runs its handler and writes the answer document. */
    static String handle(String code, String session, String message) {
        DOCmdBase cmd;
        try {
            if (!code.matches("[A-Za-z]+"))
                throw new ClassNotFoundException(code);
            cmd = (DOCmdBase) Class.forName("com.alvorio.service.dataobject." + DOCmdBase.CMD_PREFIX + code).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return errorXml(code, session, STATUS_BAD_REQUEST, "Unknown command: " + code);
        }
        if (session == null || session.isEmpty())
            session = BoStore.newId();
        try {
            if (!message.isEmpty())
                cmd.setDocXML(message);
            String command = commandOf(cmd, code);
            Handler<DOCmdBase> h = registry.get(code, command);
            if (h == null)
                throw BoError.bad("Unknown call " + code + (command.isEmpty() ? "" : "." + command));
            JvDate2 sent = cmd.Header.SystemTimestamp.getDate2();
            if (sent != null && Math.abs(sent.getDate().getTime() - System.currentTimeMillis()) > MAX_CLOCK_SKEW_MS)
                throw new BoError(LkSNErrorCode.TimestampError.getCode(), "The workstation's clock (" + sent.format("yyyy-MM-dd HH:mm")
                        + ") is out of step with the back office's");
            synchronized (registry) {
                if (store == null)
                    throw new BoError(STATUS_FAILURE, "Back office stopped");
                h.handle(cmd, new BoCall(store, session, cmd));
            }
            cmd.Header.StatusCode.setInt(DOCmdBase.STATUS_OK);
            cmd.Header.ErrorMessage.setNull();
        } catch (BoError e) {
            cmd.Header.StatusCode.setInt(e.status);
            cmd.Header.ErrorMessage.setString(e.getMessage());
        } catch (Throwable t) {
            cmd.Header.StatusCode.setInt(STATUS_FAILURE);
            cmd.Header.ErrorMessage.setString("Back office failure: " + t);
        }
        cmd.Header.Session.setString(session);
        if (cmd.findNode("Request") != null)
            cmd.findNode("Request").clear(); // not sent back (it may hold a password)
        return cmd.getDocXML();
    }

    /** Request.Command, else the first request group that holds data, else the command's one call. */
    private static String commandOf(DOCmdBase cmd, String code) {
        JvNode request = cmd.findNode("Request");
        JvFieldNode f = request == null ? null : request.findChildField("Command");
        if (f != null && !f.isNull())
            return f.getString();
        if (registry.has(code, ""))
            return "";
        if (request != null)
            for (JvNode n : request.getChildNodes())
                if (!(n instanceof JvFieldNode) && !n.isEmpty() && registry.has(code, n.getNodeName()))
                    return n.getNodeName();
        return registry.only(code);
    }

    private static String errorXml(String code, String session, int status, String msg) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DOCmd_" + (code.matches("[A-Za-z]+") ? code : "Unknown") + "><Header><Session>"
                + (session == null ? "" : session.replaceAll("[^A-Za-z0-9-]", "")) + "</Session><StatusCode>" + status + "</StatusCode><ErrorMessage>"
                + msg.replace("&", "&amp;").replace("<", "&lt;") + "</ErrorMessage></Header></DOCmd_" + (code.matches("[A-Za-z]+") ? code : "Unknown") + ">";
    }
}
