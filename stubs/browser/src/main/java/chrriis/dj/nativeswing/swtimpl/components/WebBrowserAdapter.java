package chrriis.dj.nativeswing.swtimpl.components;

/**
 * Stand-in for the embedded native browser library: a WebBrowserListener that ignores every
 * event; subclasses override the ones they follow.
 */
public class WebBrowserAdapter implements WebBrowserListener {
    @Override
    public void locationChanged(WebBrowserNavigationEvent e) {
    }

    @Override
    public void loadingProgressChanged(WebBrowserEvent e) {
    }

    @Override
    public void titleChanged(WebBrowserEvent e) {
    }

    @Override
    public void commandReceived(WebBrowserCommandEvent e) {
    }

    @Override
    public void windowClosing(WebBrowserEvent e) {
    }
}
