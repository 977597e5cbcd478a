/*
 * JNA stdcall binding whose library path is built from the configured libraries directory. It
 * declares no INSTANCE and loads nothing itself. Every function except DllMessage takes a port
 * name, and most take an out Pointer for results.
 */
package com.alvorio.app.pos.plugin.library;

import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;
import com.alvorio.framework.FwkVGSDevConnector;
import com.alvorio.library.CFG;

public interface IVgsDevicesConnector extends StdCallLibrary {
	String JNA_LIBRARY_NAME = CFG.getDir_Libraries() + "\\" + FwkVGSDevConnector.LIBRARY_NAME;

	void DllMessage(String aMessage);
	boolean OPOSPrnOpenCom(String aPortName, Pointer out);
	boolean OPOSPrnReleaseCom(String aPortName);
	boolean OPOSPrnProcessDoc(String aPortName, String aFGLCommands, Pointer out);

	boolean OPOSCdwOpenCom(String aPortName, Pointer out);
	boolean OPOSCdwReleaseCom(String aPortName);
	boolean OPOSCdwOpenDrawer(String aPortName, Pointer out);

	/**
	 * Stdcall callback passed to BocaOpen. It receives a status integer and a pointer to message
	 * text. BocaProcessDocB takes a raw buffer and length instead of a command string.
	 */
	public interface BocaStatusCallback extends StdCallLibrary.StdCallCallback {
		void bocaStatusChanged(int aStatus, Pointer aStatusMessage);
	}

	boolean BocaOpen(String aPortName, Pointer out, BocaStatusCallback aStatecallback);
	boolean BocaProcessDoc(String aPortName, String aSNPCommands, Pointer out);
	boolean BocaProcessDocB(String aPortName, Pointer aBuffer, int aLen, Pointer out);
	boolean BocaRelease(String aPortName);
}
