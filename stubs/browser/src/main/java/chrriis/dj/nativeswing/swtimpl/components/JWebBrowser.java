package chrriis.dj.nativeswing.swtimpl.components;

import chrriis.dj.nativeswing.NSComponentOptions;
import chrriis.dj.nativeswing.NSOption;

import java.awt.BorderLayout;
import java.awt.Shape;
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
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Stand-in for the embedded native web browser: instead of a native browser it shows the page in
 * a Swing JEditorPane (HTML 3.2 with simple CSS; no scripts, no video). A page comes from a URL or
 * file path (navigate, loaded in a background thread) or from text (setHTMLContent, shown at once).
 * The browser keeps its location and a history for back, forward and reload, a clicked link
 * navigates, and listeners get locationChanging, locationChanged, loadingProgressChanged (0 at the
 * start of a load, 100 when shown), titleChanged and commandReceived. Call it on the Swing event
 * thread, like any Swing component; a page read in the background is shown on that thread too.
 * <p>
 * There is no script engine: a page's own scripts do not run and a page cannot call
 * sendNSCommand. executeJavascript carries out only the jQuery statements the program sends to
 * its pages, on the shown page: <code>$('sel').html('text')</code>, <code>.addClass('c')</code>
 * and <code>.removeClass('c')</code>, where sel is "body", "#id" or "#id .class" (the first
 * element or span with that class inside #id) and the text is a single- or double-quoted literal;
 * several statements may be separated by ';'. Anything else (trigger, calls of page functions)
 * does nothing. An element of a class styled "display: none" (e.g. class hidden with
 * ".hidden { display: none; }") is not shown, and is shown again once it loses the class; an empty
 * span is kept as a zero-width space, because Swing's HTML model drops empty inline tags and a
 * script could not fill it later. A page sends a command with a link:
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
    private final HTMLEditorKit kit = new Kit();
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
     * Carries out the jQuery statements of the class comment on the shown page; any other statement
     * does nothing, as the stand-in has no script engine. A selector that matches nothing is skipped.
     */
    public void executeJavascript(String script) {
        Doc doc = (Doc) pane.getDocument();
        for (String statement : statements(script)) {
            Matcher m = STATEMENT.matcher(statement);
            Target target = m.matches() ? select(doc, m.group(2).trim()) : null;
            if (target == null)
                continue; // not a statement the stand-in knows: no script engine to run it
            String arg = m.group(5) == null ? "" : unescape(m.group(5));
            try {
                switch (m.group(3)) {
                    case "html":
                        // a comment would take a line of its own in Swing's view
                        doc.setHtml(target, keepEmptySpans(COMMENT.matcher(arg).replaceAll("")));
                        break;
                    case "addClass":
                    case "removeClass":
                        changeClass(doc, target.element(), arg, m.group(3).equals("addClass"));
                        break;
                    default:
                        // other jQuery methods: no script engine
                }
            } catch (BadLocationException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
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
            kit.read(new StringReader(keepEmptySpans(html)), doc, 0);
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

    // --- scripts ---

    /** $('selector').method('argument') or .method(): quote, selector, method, quote, argument. */
    private static final Pattern STATEMENT = Pattern.compile(
            "\\s*\\$\\(\\s*(['\"])(.*?)\\1\\s*\\)\\s*\\.\\s*(\\w+)\\s*\\(\\s*(?:(['\"])(.*)\\4)?\\s*\\)\\s*", Pattern.DOTALL);
    private static final Pattern EMPTY_SPAN = Pattern.compile("(<span\\b[^>]*>)\\s*(</span>)", Pattern.CASE_INSENSITIVE);
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    private static final String ZERO_WIDTH_SPACE = "&#8203;";

    /** What a selector names: an element, or the text of an inline tag (mark: its tag attribute) from a leaf on. */
    private record Target(Element element, AttributeSet mark) {
    }

    /** The statements of a script: its parts between the ';' outside string literals. */
    private static List<String> statements(String script) {
        List<String> list = new ArrayList<>();
        char quote = 0;
        int start = 0;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (quote != 0) {
                if (c == '\\')
                    i++;
                else if (c == quote)
                    quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ';') {
                list.add(script.substring(start, i));
                start = i + 1;
            }
        }
        list.add(script.substring(start));
        return list;
    }

    /** The value of a string literal's body: \n, \r and \t as such, any other escaped char as itself. */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String keepEmptySpans(String html) {
        return EMPTY_SPAN.matcher(html).replaceAll("$1" + ZERO_WIDTH_SPACE + "$2");
    }

    /** "body", "#id", or "#id .class": the first element, or inline tag, with that class inside #id. */
    private static Target select(HTMLDocument doc, String selector) {
        if (selector.equals("body"))
            return new Target(doc.getElement(doc.getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY), null);
        String[] parts = selector.split("\\s+");
        Element e = parts[0].startsWith("#") ? doc.getElement(parts[0].substring(1)) : null;
        if (e == null || parts.length == 1)
            return e == null ? null : new Target(e, null);
        return parts.length == 2 && parts[1].startsWith(".") ? find(e, parts[1].substring(1)) : null;
    }

    private static Target find(Element parent, String cls) {
        for (int i = 0; i < parent.getElementCount(); i++) {
            Element child = parent.getElement(i);
            AttributeSet a = child.getAttributes();
            if (!child.isLeaf()) {
                Target found = hasClass(a, cls) ? new Target(child, null) : find(child, cls);
                if (found != null)
                    return found;
                continue;
            }
            // an inline tag is an attribute of its text leaves: the tag is the name, its attributes the value
            for (Enumeration<?> names = a.getAttributeNames(); names.hasMoreElements();) {
                Object name = names.nextElement();
                if (a.getAttribute(name) instanceof AttributeSet tag && hasClass(tag, cls)) {
                    SimpleAttributeSet mark = new SimpleAttributeSet();
                    mark.addAttribute(name, tag);
                    return new Target(child, mark);
                }
            }
        }
        return null;
    }

    /** Whether the element (or tag) itself, not an ancestor, has the class among its classes. */
    private static boolean hasClass(AttributeSet a, String cls) {
        return a.isDefined(HTML.Attribute.CLASS) && Arrays.asList(classes(a)).contains(cls);
    }

    private static String[] classes(AttributeSet a) {
        Object c = a.isDefined(HTML.Attribute.CLASS) ? a.getAttribute(HTML.Attribute.CLASS) : null;
        return c == null || c.toString().isBlank() ? new String[0] : c.toString().trim().split("\\s+");
    }

    private static void changeClass(Doc doc, Element e, String cls, boolean add) {
        List<String> list = new ArrayList<>(Arrays.asList(classes(e.getAttributes())));
        list.removeAll(List.of(cls));
        if (add)
            list.add(cls);
        doc.setClass(e, String.join(" ", list));
    }

    /** The editor kit: its documents take script changes, and an element of a class styled "display: none" has no view. */
    private static final class Kit extends HTMLEditorKit {
        private final ViewFactory factory = new HTMLFactory() {
            @Override
            public View create(Element e) {
                // by the rules of its classes: Swing caches an element's rule by id, class changes or not
                StyleSheet styles = ((HTMLDocument) e.getDocument()).getStyleSheet();
                for (String cls : e.isLeaf() ? new String[0] : classes(e.getAttributes())) {
                    Object display = styles.getRule("." + cls).getAttribute(CSS.Attribute.DISPLAY);
                    if (display != null && display.toString().equals("none"))
                        return new HiddenView(e);
                }
                return super.create(e);
            }
        };

        @Override
        public ViewFactory getViewFactory() {
            return factory;
        }

        @Override
        public Document createDefaultDocument() {
            StyleSheet styles = new StyleSheet();
            styles.addStyleSheet(getStyleSheet());
            Doc doc = new Doc(styles);
            doc.setParser(getParser());
            return doc;
        }
    }

    /** The view of an element not shown: no size, no children (as Swing's view of the head). */
    private static final class HiddenView extends BlockView {
        HiddenView(Element e) {
            super(e, View.Y_AXIS);
        }

        @Override
        public float getPreferredSpan(int axis) {
            return 0;
        }

        @Override
        public float getMinimumSpan(int axis) {
            return 0;
        }

        @Override
        public float getMaximumSpan(int axis) {
            return 0;
        }

        @Override
        protected void loadChildren(ViewFactory f) {
        }

        @Override
        public Shape modelToView(int pos, Shape a, Position.Bias b) {
            return a;
        }

        @Override
        public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) {
            return getElement().getEndOffset();
        }
    }

    /** A page whose elements a script changes: content (jQuery html) and class attribute. */
    private static final class Doc extends HTMLDocument {
        Doc(StyleSheet styles) {
            super(styles);
        }

        /** The target's content becomes html; an inline tag's new text keeps the tag, so a script finds it again. */
        void setHtml(Target target, String html) throws BadLocationException, IOException {
            if (html.isEmpty())
                html = ZERO_WIDTH_SPACE; // Swing cannot empty an element: the space keeps its place
            if (target.mark() == null) {
                // a block of blocks (div, body) would take text without a paragraph, one line per run: a div holds it
                Element e = target.element();
                setInnerHTML(e, e.getElement(0).isLeaf() ? html : "<div>" + html + "</div>");
                return;
            }
            // the tag's text leaves run from the target on; the new text goes in before the leaf after them
            Element p = target.element().getParentElement();
            int start = target.element().getStartOffset();
            int i = p.getElementIndex(start);
            while (i < p.getElementCount() - 1 && p.getElement(i).getAttributes().containsAttributes(target.mark()))
                i++; // a paragraph ends with a newline leaf outside the tag
            int end = p.getElement(i).getStartOffset();
            int length = getLength();
            insertBeforeStart(p.getElement(i), html);
            setCharacterAttributes(end, getLength() - length, target.mark(), false);
            remove(start, end - start);
        }

        /** Sets the element's class and makes its view anew, since its style may have changed. */
        void setClass(Element e, String cls) {
            writeLock();
            try {
                ((MutableAttributeSet) e).addAttribute(HTML.Attribute.CLASS, cls);
                Element parent = e.getParentElement();
                int i = parent.getElementIndex(e.getStartOffset());
                DefaultDocumentEvent change = new DefaultDocumentEvent(e.getStartOffset(), e.getEndOffset() - e.getStartOffset(),
                        DocumentEvent.EventType.CHANGE);
                change.addEdit(new ElementEdit(parent, i, new Element[] {e}, new Element[] {e}));
                change.end();
                fireChangedUpdate(change);
            } finally {
                writeUnlock();
            }
        }
    }
}
