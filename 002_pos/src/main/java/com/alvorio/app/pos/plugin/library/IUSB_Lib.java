/*
 * JNA binding to a native library. It is loaded from the configured libraries directory with
 * stdcall and default Win32 options when INSTANCE is first initialised. Each method maps by name
 * to a native function. LPBYTE wraps an opaque pointer, such as the device string that
 * GetDeviceString returns and OpenDevice accepts.
 */
package com.alvorio.app.pos.plugin.library;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;
import com.alvorio.framework.FwkStimareLibUSB;
import com.alvorio.library.CFG;

import java.nio.ByteBuffer;

public interface IUSB_Lib extends StdCallLibrary
{
	String JNA_LIBRARY_NAME = CFG.getDir_Libraries() + "\\" + FwkStimareLibUSB.LIBRARY_NAME;
	IUSB_Lib INSTANCE = (IUSB_Lib) Native.loadLibrary(JNA_LIBRARY_NAME, IUSB_Lib.class, W32APIOptions.DEFAULT_OPTIONS);

	int CountDevice();
	LPBYTE GetDeviceString(int aIndex);
	int OpenDevice(LPBYTE aDevice);
	int GenericRead(ByteBuffer aBuffer);
	int GenericWrite(ByteBuffer aBuffer, int aLength);
	void SetUSBReadTimeout(int aTimeout);

	static class LPBYTE extends PointerType
	{
		public LPBYTE(Pointer address) { super(address); }
		public LPBYTE() { super(); }
	}
}
