package chrriis.dj.nativeswing.swtimpl.components;

import java.util.EventObject;

/**
 * Stand-in for the embedded native browser library: an event of a JWebBrowser (title or loading
 * progress changed, window closing); the source is the browser.
 */
public class WebBrowserEvent extends EventObject {
    public WebBrowserEvent(JWebBrowser webBrowser) {
        super(webBrowser);
    }
}
