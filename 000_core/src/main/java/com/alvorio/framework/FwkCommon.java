package com.alvorio.framework;

/**
 * The common library the charts build on (JCommon).
 */
public class FwkCommon implements FrameworkManager.IFramework {
    @Override
    public void init() {
        FrameworkManager.requireClass(getClass().getSimpleName(), "org.jfree.ui.RectangleInsets");
    }
}
