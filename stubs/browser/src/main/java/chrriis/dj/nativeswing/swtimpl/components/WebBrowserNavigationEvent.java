package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for the embedded native browser library: a navigation of a JWebBrowser, fired when the
 * page at the new location is loaded (locationChanged); getResourceLocation tells the location.
 */
public class WebBrowserNavigationEvent extends WebBrowserEvent {
    public WebBrowserNavigationEvent(JWebBrowser webBrowser) {
        super(webBrowser);
    }
}
