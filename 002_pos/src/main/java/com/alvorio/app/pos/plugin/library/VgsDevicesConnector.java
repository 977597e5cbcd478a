package com.alvorio.app.pos.plugin.library;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.W32APIOptions;

/**
 * Static access to a native library loaded through JNA with the Win32 default options.
 */
public class VgsDevicesConnector {

    /**
     * The library is loaded when the class is initialized. If loading fails, the class cannot be
     * used at all.
     */
    private static final IVgsDevicesConnector INSTANCE = (IVgsDevicesConnector) Native.loadLibrary(IVgsDevicesConnector.JNA_LIBRARY_NAME, IVgsDevicesConnector.class,
            W32APIOptions.DEFAULT_OPTIONS);

    /**
     * Every method is synchronized on the class, so at most one native call runs at a time, across
     * all devices.
     */
    public static synchronized void DllMessage(String text) {
        INSTANCE.DllMessage(text);
    }

    /**
     * Open communication with a PRINTER device.
     *
     * @param deviceName = device name.
     * @param errorMsg
     * @return true if method is successful
     */
    public static synchronized boolean OPOSPrnOpenCom(String deviceName, Pointer errorMsg) {
        return INSTANCE.OPOSPrnOpenCom(deviceName, errorMsg);
    }

    /**
     * Release communication with a PRINTER device.
     *
     * @param deviceName = device name.
     * @return true if method is successful
     */
    public static synchronized boolean OPOSPrnReleaseCom(String deviceName) {
        return INSTANCE.OPOSPrnReleaseCom(deviceName);
    }

    /**
     * Process specified document on the specified PRINTER device.
     *
     * @param deviceName = device name
     * @param griglia
     * @param errorMsg
     * @return true if method is successful
     */
    public static synchronized boolean OPOSPrnProcessDoc(String deviceName, String griglia, Pointer errorMsg) {
        return INSTANCE.OPOSPrnProcessDoc(deviceName, griglia, errorMsg);
    }

    /**
     * Open communication with a CASH DRAWER device.
     *
     * @param deviceName = device name.
     * @param errorMsg
     * @return true if method is successful
     */
    public static synchronized boolean OPOSCdwOpenCom(String deviceName, Pointer errorMsg) {
        return INSTANCE.OPOSCdwOpenCom(deviceName, errorMsg);
    }

    /**
     * Release communication with a CASH DRAWER device.
     *
     * @param deviceName = device name.
     * @return true if method is successful
     */
    public static synchronized boolean OPOSCdwReleaseCom(String deviceName) {
        return INSTANCE.OPOSCdwReleaseCom(deviceName);
    }

    /**
     * Send command to open a CASH DRAWER.
     *
     * @param deviceName = device name
     * @param errorMsg
     * @return true if method is successful
     */
    public static synchronized boolean OPOSCdwOpenDrawer(String deviceName, Pointer errorMsg) {
        return INSTANCE.OPOSCdwOpenDrawer(deviceName, errorMsg);
    }

    /**
     * Under JNA the callback object must stay referenced by the caller for as long as the library
     * may invoke it. This method keeps no reference to it.
     */
    public static synchronized boolean BocaOpen(String deviceName, Pointer errorMsg, IVgsDevicesConnector.BocaStatusCallback bocaStatusCallback) {
        return INSTANCE.BocaOpen(deviceName, errorMsg, bocaStatusCallback);
    }

    public static synchronized boolean BocaProcessDoc(String deviceName, String griglia, Pointer errorMsg) {
        return INSTANCE.BocaProcessDoc(deviceName, griglia, errorMsg);
    }

    /**
     * griglieBytes gives the number of bytes the library reads from griglia.
     */
    public static synchronized boolean BocaProcessDocB(String deviceName, Pointer griglia, int griglieBytes, Pointer errorMsg) {
        return INSTANCE.BocaProcessDocB(deviceName, griglia, griglieBytes, errorMsg);
    }

    /**
     * Releases through the same entry point as OPOSPrnReleaseCom.
     */
    public static synchronized boolean BocaRelease(String deviceName) {
        return INSTANCE.OPOSPrnReleaseCom(deviceName);
    }
}
