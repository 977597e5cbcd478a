package chrriis.dj.nativeswing.swtimpl.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chrriis.dj.nativeswing.NSComponentOptions;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Document;

import org.junit.Test;

/** Navigation, history, events, "command://" links and jQuery statements of the Swing stand-in browser. */
public class JWebBrowserTest {
    private JWebBrowser wb;
    private final List<String> events = new ArrayList<>();
    private String[] params;

    @Test
    public void navigateHistoryAndCommands() throws Exception {
        File dir = Files.createTempDirectory("wb").toFile();
        File one = write(dir, "one.html", "<html><head><title>One</title></head><body><a href='two.html'>next</a></body></html>");
        File two = write(dir, "two.html", "<html><head><title>Two</title></head><body>"
                + "<a href='command://ADD_TO_CART/x/12%2F3/BACK'>add</a></body></html>");
        onEdt(() -> {
            wb = new JWebBrowser(NSComponentOptions.destroyOnFinalization());
            wb.addWebBrowserListener(new WebBrowserAdapter() {
                @Override
                public void locationChanging(WebBrowserNavigationEvent e) {
                    events.add("changing " + e.getNewResourceLocation());
                }

                @Override
                public void locationChanged(WebBrowserNavigationEvent e) {
                    events.add("changed " + wb.getResourceLocation());
                }

                @Override
                public void titleChanged(WebBrowserEvent e) {
                    events.add("title " + wb.getPageTitle());
                }

                @Override
                public void commandReceived(WebBrowserCommandEvent e) {
                    params = e.getParameters();
                    events.add("command " + e.getCommand() + " " + String.join("|", params));
                }
            });
            wb.navigate(one.getPath());
        });
        String urlOne = one.toURI().toString();
        String urlTwo = two.toURI().toString();
        await();
        assertEquals(List.of("changing " + urlOne, "changed " + urlOne, "title One"), events);
        assertFalse(wb.isBackNavigationEnabled());

        // a relative link navigates
        click("two.html");
        await();
        assertEquals(urlTwo, wb.getResourceLocation());
        assertEquals("Two", wb.getPageTitle());
        assertTrue(wb.isBackNavigationEnabled());

        // a command link fires commandReceived and stays on the page
        events.clear();
        click("command://ADD_TO_CART/x/12%2F3/BACK");
        assertEquals(List.of("command ADD_TO_CART x|12/3|BACK"), events);
        assertArrayEquals(new String[] {"x", "12/3", "BACK"}, params);
        assertEquals(urlTwo, wb.getResourceLocation());

        onEdt(wb::navigateBack);
        await();
        assertEquals(urlOne, wb.getResourceLocation());
        assertTrue(wb.isForwardNavigationEnabled());
        onEdt(wb::navigateForward);
        await();
        assertEquals(urlTwo, wb.getResourceLocation());
        onEdt(wb::reloadPage);
        await();
        assertEquals(urlTwo, wb.getResourceLocation());
        assertTrue(wb.isBackNavigationEnabled());

        // content is shown at once and starts a new history
        onEdt(() -> wb.setHTMLContent("<html><head><title>Content</title></head><body>hi</body></html>"));
        assertEquals(100, wb.getLoadingProgress());
        assertEquals("about:blank", wb.getResourceLocation());
        assertEquals("Content", wb.getPageTitle());
        assertFalse(wb.isBackNavigationEnabled());
    }

    @Test
    public void executeJavascriptChangesThePage() throws Exception {
        onEdt(() -> {
            wb = new JWebBrowser();
            wb.setHTMLContent("<html><body><p>old</p></body></html>");
            wb.executeJavascript("$('body').html(\"<div id='a'>Total: <span class='value'></span></div>\");"
                    + " $('#a .value').html('it\\'s 5;')");
        });
        Document doc = find(wb).getDocument();
        assertEquals("Total: it's 5;", doc.getText(0, doc.getLength()).trim());
    }

    private static File write(File dir, String name, String html) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), html.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Clicks a link of the shown page, as the editor pane reports it. */
    private void click(String href) throws Exception {
        onEdt(() -> {
            JEditorPane pane = find(wb);
            URL url = null;
            try {
                url = new URL(new URL(wb.getResourceLocation()), href);
            } catch (Exception e) {
                // no URL for a command link
            }
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, url, href));
        });
    }

    private static JEditorPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JEditorPane)
                return (JEditorPane) child;
            JEditorPane found = child instanceof Container ? find((Container) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private void await() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (wb.getLoadingProgress() < 100 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        onEdt(() -> { });
        assertEquals(100, wb.getLoadingProgress());
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
