package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventListener;

/**
 * Stand-in for the embedded native browser library: receives the events of a JWebBrowser, on the
 * Swing event thread when the browser is used from there (as Swing components are).
 */
public interface WebBrowserListener extends EventListener {
    /** The page at the new location is loaded. */
    void locationChanged(WebBrowserNavigationEvent e);

    /** getLoadingProgress changed: 0 when a load starts, 100 when the page is loaded. */
    void loadingProgressChanged(WebBrowserEvent e);

    /** getPageTitle changed. */
    void titleChanged(WebBrowserEvent e);

    /** The page sent a command (its script called sendNSCommand). */
    void commandReceived(WebBrowserCommandEvent e);

    /** The page's script closes its window (window.close()). */
    void windowClosing(WebBrowserEvent e);
}
