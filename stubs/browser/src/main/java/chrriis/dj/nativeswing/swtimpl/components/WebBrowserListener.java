package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventListener;

/**
 * Stand-in for the embedded native browser library: receives the events of a JWebBrowser, on the
 * Swing event thread when the browser is used from there (as Swing components are).
 */
public interface WebBrowserListener extends EventListener {
    /** A navigation starts (before the page is loaded). */
    void locationChanging(WebBrowserNavigationEvent e);

    /** The page at the new location is shown. */
    void locationChanged(WebBrowserNavigationEvent e);

    /** getLoadingProgress changed: 0 when a load starts, 100 when the page is shown. */
    void loadingProgressChanged(WebBrowserEvent e);

    /** getPageTitle changed. */
    void titleChanged(WebBrowserEvent e);

    /** The page sent a command (a "command://" link was clicked). */
    void commandReceived(WebBrowserCommandEvent e);
}
