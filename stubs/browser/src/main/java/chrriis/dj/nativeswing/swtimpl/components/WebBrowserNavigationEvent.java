package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for the embedded native browser library: a navigation of a JWebBrowser, fired before
 * (locationChanging) and after (locationChanged) the page at the new location is shown.
 */
public class WebBrowserNavigationEvent extends WebBrowserEvent {
    private final String newResourceLocation;

    public WebBrowserNavigationEvent(JWebBrowser webBrowser, String newResourceLocation) {
        super(webBrowser);
        this.newResourceLocation = newResourceLocation;
    }

    /** The location navigated to ("about:blank" for content set with setHTMLContent). */
    public String getNewResourceLocation() {
        return newResourceLocation;
    }
}
