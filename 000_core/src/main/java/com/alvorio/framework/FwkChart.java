package com.alvorio.framework;

/**
 * The chart library of the reports (JFreeChart).
 */
public class FwkChart implements FrameworkManager.IFramework {
    @Override
    public void init() {
        FrameworkManager.requireClass(getClass().getSimpleName(), "org.jfree.chart.JFreeChart");
    }
}
