package chrriis.dj.nativeswing.swtimpl;

/**
 * Stand-in for the embedded native browser library: the entry point that opens the native side.
 * The stand-in shows pages in plain Swing (see components.JWebBrowser) and has no native process,
 * event pump or peer to start, so opening is a no-op.
 */
public final class NativeInterface {
    private NativeInterface() {
    }

    /** Nothing to open: there is no native side (the browser is pure Swing). */
    public static void open() {
        // no native interface exists in the stand-in
    }
}
