package chrriis.dj.nativeswing.swtimpl;

import javafx.application.Platform;

/**
 * Stand-in for the embedded native browser library: the entry point that opens the native side,
 * here the JavaFX toolkit the browsers (components.JWebBrowser) run on. It stays open when the
 * last browser window closes, as browsers come and go while the program runs.
 */
public final class NativeInterface {
    private NativeInterface() {
    }

    /**
     * Starts the JavaFX toolkit, once, and loads its Node class here: a browser's panel (on the
     * Swing thread) and its view (on the JavaFX thread) would otherwise load Node and its helper
     * from both sides at once, each waiting for the other.
     */
    public static synchronized void open() {
        Platform.setImplicitExit(false);
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        try {
            Class.forName("javafx.scene.Node", true, NativeInterface.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
