package com.alvorio.framework;

/**
 * The embedded web browser of the browser screens and the kiosk (native swing); its native
 * interface is opened once here when the library has one.
 */
public class FwkDjNative implements FrameworkManager.IFramework {
    @Override
    public void init() {
        FrameworkManager.requireClass(getClass().getSimpleName(), "chrriis.dj.nativeswing.swtimpl.components.JWebBrowser");
        try {
            Class.forName("chrriis.dj.nativeswing.swtimpl.NativeInterface").getMethod("open").invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // a browser without native interface needs no opening
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
        }
    }
}
