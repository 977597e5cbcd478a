package com.alvorio.framework;

/**
 * The native USB library of the Stimare ticket printers, in the libraries folder.
 */
public class FwkStimareLibUSB implements FrameworkManager.IFramework {
    public static final String LIBRARY_NAME = "libusb0.dll";

    @Override
    public void init() {
        FrameworkManager.requireLibrary(getClass().getSimpleName(), LIBRARY_NAME);
    }
}
