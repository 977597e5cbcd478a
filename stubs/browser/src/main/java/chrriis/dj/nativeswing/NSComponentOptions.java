package chrriis.dj.nativeswing;

/**
 * Stand-in for the embedded native browser library: the options a browser component accepts.
 * Without destroyOnFinalization the stand-in drops its page and history when it is removed from
 * its parent (the native library would destroy its native peer then); with it, the page is kept
 * until the component is garbage collected, so it can be removed and added again.
 */
public final class NSComponentOptions {
    private static final NSOption DESTROY_ON_FINALIZATION = new NSOption("destroyOnFinalization");

    private NSComponentOptions() {
    }

    /** The option that keeps the page when the component leaves its parent. */
    public static NSOption destroyOnFinalization() {
        return DESTROY_ON_FINALIZATION;
    }
}
