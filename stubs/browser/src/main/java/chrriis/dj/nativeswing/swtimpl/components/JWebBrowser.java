package chrriis.dj.nativeswing.swtimpl.components;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.NSOption;
import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stand-in for the embedded native web browser: a JavaFX WebView (javafx-web) in a JFXPanel. The
 * page runs its own scripts; navigate and setHTMLContent load into the view, executeJavascript
 * runs a script on the page (once the page being loaded is there), and a page calls
 * <code>sendNSCommand(name, arg1, arg2, ...)</code> to send the program a command: commandReceived
 * gets the name and the arguments as strings. sendNSCommand is there from the page's load event
 * on. Call it on the Swing event thread, like any Swing component; the view works on the JavaFX
 * thread and the listeners are called on the Swing event thread. A PDF, which the view does not
 * show, is shown as its pages rendered by PDFBox.
 */
public class JWebBrowser extends JPanel {
    private static final String BLANK = "about:blank";

    private final JFXPanel panel;
    private final List<WebBrowserListener> listeners = new CopyOnWriteArrayList<>();
    private final boolean destroyOnFinalization;
    private final CommandBridge bridge = new CommandBridge(); // the page holds it weakly
    private final AtomicInteger requested = new AtomicInteger();
    private final JToolBar bar = new JToolBar();
    private volatile WebView view; // set on the JavaFX thread
    // JavaFX thread only
    private int started;
    private final List<String> pending = new ArrayList<>();
    // read on any thread
    private volatile String location = BLANK;
    private volatile String title = "";
    private volatile int loadingProgress = 100;
    private volatile boolean backEnabled;

    public JWebBrowser(NSOption... options) {
        NativeInterface.open();
        panel = new JFXPanel();
        destroyOnFinalization = Arrays.asList(options).contains(NSComponentOptions.destroyOnFinalization());
        JButton back = new JButton("Back");
        back.addActionListener(e -> navigateBack());
        JButton reload = new JButton("Reload");
        reload.addActionListener(e -> reloadPage());
        bar.setFloatable(false);
        bar.add(back);
        bar.add(reload);
        setLayout(new BorderLayout());
        add(bar, BorderLayout.NORTH);
        add(panel, BorderLayout.CENTER);
        Platform.runLater(this::engine);
    }

    public void addWebBrowserListener(WebBrowserListener listener) {
        listeners.add(listener);
    }

    /** Shows or hides the bar with back and reload. */
    public void setBarsVisible(boolean visible) {
        bar.setVisible(visible);
    }

    /** Turns the view's right-click menu (back, reload, ...) on or off. */
    public void setDefaultPopupMenuRegistered(boolean registered) {
        Platform.runLater(() -> {
            engine();
            view.setContextMenuEnabled(registered);
        });
    }

    /**
     * Loads the page at a URL, or at a file path (a relative name that is no existing file is taken
     * as an http address, e.g. "www.example.com").
     */
    public void navigate(String url) {
        String location = toLocation(url);
        if (!location.toLowerCase().endsWith(".pdf")) {
            load(e -> e.load(location));
            return;
        }
        // the view shows no PDF: its pages are rendered here, as a browser's viewer does
        requested.incrementAndGet();
        setLoadingProgress(0);
        new Thread(() -> {
            String html = pdfPages(location);
            Platform.runLater(() -> {
                engine().loadContent(html);
                started++;
                loaded();
            });
        }, "PDF pages").start();
    }

    /** Shows the given HTML (the location becomes about:blank). */
    public void setHTMLContent(String html) {
        load(e -> e.loadContent(html));
    }

    public boolean isBackNavigationEnabled() {
        return backEnabled;
    }

    public void navigateBack() {
        load(e -> {
            if (e.getHistory().getCurrentIndex() > 0)
                e.getHistory().go(-1);
        });
    }

    public void reloadPage() {
        load(WebEngine::reload);
    }

    /** The location of the page shown: a URL, or about:blank for content. */
    public String getResourceLocation() {
        return location;
    }

    /** The title of the page shown, or "" when it has none. */
    public String getPageTitle() {
        return title;
    }

    /** 0 from a navigate, setHTMLContent, back or reload call until the page is loaded, then 100. */
    public int getLoadingProgress() {
        return loadingProgress;
    }

    /** Runs the script on the page, or on the page being loaded once it is there. */
    public void executeJavascript(String script) {
        Platform.runLater(() -> {
            pending.add(script);
            loaded();
        });
    }

    /** The peer is the view, there from the browser's creation until disposeNativePeer. */
    public boolean isNativePeerInitialized() {
        return view != null;
    }

    /** Drops the view with its page and history, leaving the browser blank; a later load makes a new one. */
    public void disposeNativePeer() {
        Platform.runLater(() -> {
            if (view != null) {
                view.getEngine().load(null);
                panel.setScene(null);
                view = null;
                pending.clear();
            }
        });
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        if (!destroyOnFinalization)
            disposeNativePeer();
    }

    // --- the view (JavaFX thread) ---

    private WebEngine engine() {
        if (view != null)
            return view.getEngine();
        view = new WebView();
        panel.setScene(new Scene(view));
        WebEngine engine = view.getEngine();
        engine.getLoadWorker().stateProperty().addListener((o, old, state) -> {
            if (state == Worker.State.SCHEDULED && loadingProgress != 0) // the page's own navigation (a link, a form)
                setLoadingProgress(0);
            if (state == Worker.State.SUCCEEDED) {
                String loc = engine.getLocation();
                location = loc == null || loc.isEmpty() ? BLANK : loc;
                swing(l -> l.locationChanged(new WebBrowserNavigationEvent(this)));
            }
            loaded();
        });
        engine.titleProperty().addListener((o, old, t) -> {
            title = t == null ? "" : t;
            swing(l -> l.titleChanged(new WebBrowserEvent(this)));
        });
        engine.getHistory().currentIndexProperty().addListener((o, old, i) -> backEnabled = i.intValue() > 0);
        // a page's script starts once its document is there: sendNSCommand is defined for it
        engine.documentProperty().addListener((o, old, doc) -> {
            if (doc != null)
                ((JSObject) engine.executeScript("(function(b) { window.sendNSCommand = function() {"
                        + " b.command(Array.prototype.map.call(arguments, String)); }; })")).call("call", null, bridge);
        });
        engine.setOnVisibilityChanged(e -> {
            if (!e.getData()) // the page's window.close()
                swing(l -> l.windowClosing(new WebBrowserEvent(this)));
        });
        return engine;
    }

    /** Starts a load: the progress is 0 until it and every load asked for after it are done. */
    private void load(Consumer<WebEngine> load) {
        requested.incrementAndGet();
        setLoadingProgress(0);
        Platform.runLater(() -> {
            load.accept(engine());
            started++;
            loaded();
        });
    }

    /** Once no load is asked for or running: the progress is 100 and the waiting scripts run (on a view). */
    private void loaded() {
        if (view == null || started != requested.get() || loading())
            return;
        if (loadingProgress != 100)
            setLoadingProgress(100);
        while (!pending.isEmpty() && !loading()) {
            try {
                view.getEngine().executeScript(pending.remove(0));
            } catch (JSException e) {
                System.err.println("JWebBrowser: script error on " + location + ": " + e.getMessage());
            }
        }
    }

    /** Whether the view's page is being loaded (its worker's running flag follows its state late). */
    private boolean loading() {
        Worker.State state = view.getEngine().getLoadWorker().getState();
        return state == Worker.State.SCHEDULED || state == Worker.State.RUNNING;
    }

    private void setLoadingProgress(int progress) {
        loadingProgress = progress;
        swing(l -> l.loadingProgressChanged(new WebBrowserEvent(this)));
    }

    private void swing(Consumer<WebBrowserListener> event) {
        SwingUtilities.invokeLater(() -> {
            for (WebBrowserListener l : listeners)
                event.accept(l);
        });
    }

    /** A page with the PDF's pages as images, titled with its file name; or the reason it cannot be read. */
    private static String pdfPages(String location) {
        StringBuilder html = new StringBuilder("<html><head><title>");
        try (InputStream in = new URL(location).openStream(); PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
            html.append(escape(new File(new URI(location).getPath()).getName())).append("</title></head><body style=\"background: #888; text-align: center\">");
            PDFRenderer renderer = new PDFRenderer(pdf);
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(renderer.renderImageWithDPI(i, 96), "png", png);
                html.append("<p><img style=\"max-width: 100%\" alt=\"Page ").append(i + 1).append("\" src=\"data:image/png;base64,")
                        .append(Base64.getEncoder().encodeToString(png.toByteArray())).append("\"></p>");
            }
        } catch (IOException | URISyntaxException e) {
            html.append("</title></head><body><p>").append(escape(location + ": " + e)).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A URL as is; otherwise the URL of an existing file or absolute path, or else an http address. */
    private static String toLocation(String url) {
        try {
            URL u = new URL(url);
            if (u.getProtocol().length() > 1) // a Windows drive letter is no scheme
                return url;
        } catch (MalformedURLException e) {
            // no scheme
        }
        File file = new File(url);
        return file.exists() || file.isAbsolute() ? file.toURI().toString() : "http://" + url;
    }

    /** What the page's sendNSCommand calls (on the JavaFX thread): the name, then the arguments. */
    public final class CommandBridge {
        public void command(JSObject args) {
            int n = ((Number) args.getMember("length")).intValue();
            String[] params = new String[Math.max(0, n - 1)];
            for (int i = 0; i < params.length; i++)
                params[i] = (String) args.getSlot(i + 1);
            String name = n == 0 ? "" : (String) args.getSlot(0);
            swing(l -> l.commandReceived(new WebBrowserCommandEvent(JWebBrowser.this, name, params)));
        }
    }
}
