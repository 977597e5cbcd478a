package chrriis.dj.nativeswing.swtimpl.components;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.NSOption;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Stand-in for the embedded native web browser: instead of a native browser it shows the page in
 * a Swing JEditorPane (HTML 3.2 with simple CSS; no scripts, no video). A page comes from a URL or
 * file path (navigate, loaded in a background thread) or from text (setHTMLContent, shown at once).
 * The browser keeps its location and a history for back, forward and reload, a clicked link
 * navigates, and listeners get locationChanging, locationChanged, loadingProgressChanged (0 at the
 * start of a load, 100 when shown), titleChanged and commandReceived. Call it on the Swing event
 * thread, like any Swing component; a page read in the background is shown on that thread too.
 * <p>
 * Pages cannot run JavaScript here, so executeJavascript has no effect and a page cannot call
 * sendNSCommand. A page sends a command with a link instead:
 * <pre>
 *   &lt;a href="command://NAME/arg1/arg2"&gt;...&lt;/a&gt;
 * </pre>
 * Clicking it fires commandReceived with getCommand() = "NAME" and getParameters() = {"arg1",
 * "arg2"}; name and arguments are URL-decoded (UTF-8, as in a query string), so "%2F" passes a
 * slash. The page stays where it is.
 */
public class JWebBrowser extends JPanel {
  private static final String BLANK = "about:blank";
  private static final String COMMAND_PREFIX = "command://";

  /** A history entry: a location, and the text when the page was set with setHTMLContent. */
  private static final class Page {
    final String location;
    final String html;

    Page(String location, String html) {
      this.location = location;
      this.html = html;
    }
  }

  private final JEditorPane pane = new JEditorPane();
  private final HTMLEditorKit kit = new HTMLEditorKit();
  private final List<WebBrowserListener> listeners = new CopyOnWriteArrayList<>();
  private final List<Page> history = new ArrayList<>();
  private int historyIndex = -1;
  private final AtomicInteger loadId = new AtomicInteger();
  private final boolean destroyOnFinalization;
  private String location = BLANK;
  private String title = "";
  private volatile int loadingProgress = 100;

  private final Action backAction = action("Back", this::navigateBack);
  private final Action forwardAction = action("Forward", this::navigateForward);
  private final Action reloadAction = action("Reload", this::reloadPage);
  private final JTextField locationField = new JTextField();
  private final JToolBar bar = new JToolBar();
  private final JPopupMenu popupMenu = new JPopupMenu();

  public JWebBrowser(NSOption... options) {
    destroyOnFinalization = Arrays.asList(options).contains(NSComponentOptions.destroyOnFinalization());
    pane.setEditable(false);
    pane.setEditorKit(kit);
    pane.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        linkActivated(e);
    });
    bar.setFloatable(false);
    bar.add(new JButton(backAction));
    bar.add(new JButton(forwardAction));
    bar.add(new JButton(reloadAction));
    bar.add(locationField);
    locationField.addActionListener(e -> navigate(locationField.getText().trim()));
    popupMenu.add(backAction);
    popupMenu.add(forwardAction);
    popupMenu.add(reloadAction);
    pane.setComponentPopupMenu(popupMenu);
    setLayout(new BorderLayout());
    add(bar, BorderLayout.NORTH);
    add(new JScrollPane(pane), BorderLayout.CENTER);
    updateControls();
  }

  private static Action action(String name, Runnable run) {
    return new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) {
        run.run();
      }
    };
  }

  public void addWebBrowserListener(WebBrowserListener listener) {
    listeners.add(listener);
  }

  /** Shows or hides the bar with back, forward, reload and the location field. */
  public void setBarsVisible(boolean visible) {
    bar.setVisible(visible);
  }

  /** Registers or removes the right-click menu with back, forward and reload. */
  public void setDefaultPopupMenuRegistered(boolean registered) {
    pane.setComponentPopupMenu(registered ? popupMenu : null);
  }

  /**
   * Loads the page at a URL, or at a file path (a relative name that is no existing file is taken
   * as an http address, e.g. "www.example.com"). The page is read in the background; it becomes the next history
   * entry once shown.
   */
  public void navigate(String url) {
    Page page = new Page(toLocation(url), null);
    load(page, () -> {
      history.subList(historyIndex + 1, history.size()).clear();
      history.add(page);
      historyIndex = history.size() - 1;
    });
  }

  /**
   * Shows the given HTML at once (the location becomes about:blank). The content starts a new
   * history, so a long-lived display that keeps replacing its content does not pile up pages.
   */
  public void setHTMLContent(String html) {
    Page page = new Page(BLANK, html);
    load(page, () -> {
      history.clear();
      history.add(page);
      historyIndex = 0;
    });
  }

  public boolean isBackNavigationEnabled() {
    return historyIndex > 0;
  }

  public boolean isForwardNavigationEnabled() {
    return historyIndex < history.size() - 1;
  }

  public void navigateBack() {
    if (isBackNavigationEnabled())
      goTo(historyIndex - 1);
  }

  public void navigateForward() {
    if (isForwardNavigationEnabled())
      goTo(historyIndex + 1);
  }

  /** Loads the current page again (a URL is read again, content is shown again). */
  public void reloadPage() {
    if (historyIndex >= 0)
      goTo(historyIndex);
  }

  private void goTo(int index) {
    load(history.get(index), () -> historyIndex = index);
  }

  /** The location of the page shown: a URL, or about:blank for content. */
  public String getResourceLocation() {
    return location;
  }

  /** The title of the page shown (its title element), or "" when it has none. */
  public String getPageTitle() {
    return title;
  }

  /** 0 while a page is being read, 100 once it is shown. */
  public int getLoadingProgress() {
    return loadingProgress;
  }

  /**
   * Has no effect: the Swing view cannot run scripts. Pages meant for this browser send their
   * commands with "command://" links (see the class comment) rather than answer scripts.
   */
  public void executeJavascript(String script) {
    // no script engine in the stand-in
  }

  /** The stand-in's peer is its Swing view, which exists while the component is displayable. */
  public boolean isNativePeerInitialized() {
    return isDisplayable();
  }

  /** Releases the page and the history, leaving the browser blank. */
  public void disposeNativePeer() {
    loadId.incrementAndGet(); // drops a load in progress
    history.clear();
    historyIndex = -1;
    pane.setDocument(kit.createDefaultDocument());
    location = BLANK;
    title = "";
    loadingProgress = 100;
    updateControls();
  }

  @Override
  public void removeNotify() {
    super.removeNotify();
    if (!destroyOnFinalization)
      disposeNativePeer();
  }

  // --- loading ---

  private void load(Page page, Runnable commit) {
    int id = loadId.incrementAndGet();
    fire(l -> l.locationChanging(new WebBrowserNavigationEvent(this, page.location)));
    setLoadingProgress(0);
    if (page.html != null) {
      show(id, page, page.html, null, commit);
      return;
    }
    Thread reader = new Thread(() -> {
      String html;
      URL base = null;
      try {
        base = new URL(page.location);
        html = read(base);
      } catch (Exception e) {
        html = errorPage(page.location, e);
      }
      URL pageBase = base;
      String pageHtml = html;
      SwingUtilities.invokeLater(() -> show(id, page, pageHtml, pageBase, commit));
    }, "JWebBrowser loader");
    reader.setDaemon(true);
    reader.start();
  }

  /** Shows a loaded page, unless a later load has started meanwhile. */
  private void show(int id, Page page, String html, URL base, Runnable commit) {
    if (id != loadId.get())
      return;
    HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
    doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE); // the text is already decoded
    if (base != null)
      doc.setBase(base);
    try {
      kit.read(new StringReader(html), doc, 0);
    } catch (Exception e) {
      doc = (HTMLDocument) kit.createDefaultDocument();
      try {
        kit.read(new StringReader(errorPage(page.location, e)), doc, 0);
      } catch (Exception ignored) {
        // an empty page is shown
      }
    }
    pane.setDocument(doc);
    pane.setCaretPosition(0);
    commit.run();
    location = page.location;
    updateControls();
    fire(l -> l.locationChanged(new WebBrowserNavigationEvent(this, location)));
    Object docTitle = doc.getProperty(Document.TitleProperty);
    String newTitle = docTitle == null ? "" : docTitle.toString().trim();
    if (!newTitle.equals(title)) {
      title = newTitle;
      fire(l -> l.titleChanged(new WebBrowserEvent(this)));
    }
    setLoadingProgress(100);
  }

  private static String read(URL url) throws IOException {
    URLConnection conn = url.openConnection();
    Charset charset = StandardCharsets.UTF_8;
    String type = conn.getContentType();
    int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
    if (i >= 0) {
      try {
        charset = Charset.forName(type.substring(i + 8).split(";")[0].replace("\"", "").trim());
      } catch (IllegalArgumentException e) {
        // unknown charset: keep UTF-8
      }
    }
    try (InputStream in = conn.getInputStream()) {
      return new String(in.readAllBytes(), charset);
    }
  }

  private static String errorPage(String location, Exception e) {
    return "<html><head><title>" + escape(location) + "</title></head><body><h3>The page cannot be shown</h3><p>"
        + escape(location) + "</p><p>" + escape(String.valueOf(e.getMessage())) + "</p></body></html>";
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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

  private void setLoadingProgress(int progress) {
    loadingProgress = progress;
    fire(l -> l.loadingProgressChanged(new WebBrowserEvent(this)));
  }

  private void updateControls() {
    backAction.setEnabled(isBackNavigationEnabled());
    forwardAction.setEnabled(isForwardNavigationEnabled());
    reloadAction.setEnabled(historyIndex >= 0);
    locationField.setText(location);
  }

  private void fire(Consumer<WebBrowserListener> event) {
    for (WebBrowserListener l : listeners)
      event.accept(l);
  }

  // --- links ---

  private void linkActivated(HyperlinkEvent e) {
    String href = e.getDescription() == null ? "" : e.getDescription().trim();
    if (href.regionMatches(true, 0, COMMAND_PREFIX, 0, COMMAND_PREFIX.length()))
      sendCommand(href.substring(COMMAND_PREFIX.length()));
    else if (href.startsWith("#"))
      pane.scrollToReference(href.substring(1));
    else if (e.getURL() != null)
      navigate(e.getURL().toString());
    else if (!href.isEmpty())
      navigate(href);
  }

  /** Fires commandReceived for "NAME/arg1/arg2" (the part after "command://"). */
  private void sendCommand(String path) {
    String[] parts = path.split("/");
    if (parts.length == 0) // "command:///"
      parts = new String[] {""};
    String[] params = new String[parts.length - 1];
    for (int i = 0; i < params.length; i++)
      params[i] = URLDecoder.decode(parts[i + 1], StandardCharsets.UTF_8);
    String command = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
    fire(l -> l.commandReceived(new WebBrowserCommandEvent(this, command, params)));
  }
}
