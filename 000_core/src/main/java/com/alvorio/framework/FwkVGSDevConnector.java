package com.alvorio.framework;

/**
 * The native device connector library (biometric and other USB devices), in the libraries folder.
 */
public class FwkVGSDevConnector implements FrameworkManager.IFramework {
    public static final String LIBRARY_NAME = "VgsDevicesConnector.dll";

    @Override
    public void init() {
        FrameworkManager.requireLibrary(getClass().getSimpleName(), LIBRARY_NAME);
    }
}
