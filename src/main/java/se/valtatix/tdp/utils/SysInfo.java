/*
 * Reads per-process resource counts from Windows through JNA and returns 0 on every other
 * platform. The Kernel32 and User32 bindings are static constants of private interfaces, so the
 * native libraries load only when a Windows-only branch first touches INSTANCE. Failures are
 * logged as warnings and also yield 0, so callers such as MemTrace cannot tell a failure from a
 * real zero or a non-Windows host.
 */
package se.valtatix.tdp.utils;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.win32.StdCallLibrary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of system related methods
 */
public class SysInfo {
	private final static Logger LOGGER = LoggerFactory.getLogger(SysInfo.class);
	
	private interface Kernel32 extends StdCallLibrary {
		Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);
		WinNT.HANDLE GetCurrentProcess();
		boolean GetProcessHandleCount(WinNT.HANDLE hProcess, LongByReference pdwHandleCount);
	}

	private interface User32 extends StdCallLibrary {
		User32 INSTANCE = Native.loadLibrary("user32", User32.class);
		WinDef.DWORD GetGuiResources(
			WinNT.HANDLE hProcess, // handle to the process
			WinDef.DWORD uiFlags   // GUI object of interest
		);
	}

	
	/**
	 * The count is written by the native call into handleCountRef, and it is read only when the
	 * call reports success.
	 */
	public static long getHandleCount() {
		long count = 0;
		if (Platform.isWindows()) {
			WinNT.HANDLE process = Kernel32.INSTANCE.GetCurrentProcess();
			LongByReference handleCountRef = new LongByReference();
			if (Kernel32.INSTANCE.GetProcessHandleCount(process, handleCountRef)) {
				count = handleCountRef.getValue();
			} else {
				LOGGER.warn("Failed to get number of open handles from the current process");
			}
		}
		return count;
	}
	
	/**
	 * GetGuiResources gives no separate success flag, so a result of 0 is treated as a failure and
	 * logged.
	 */
	public static long getGuiObjectCount() {
		long count = 0;
		if (Platform.isWindows()) {
			WinNT.HANDLE process = Kernel32.INSTANCE.GetCurrentProcess();
			WinDef.DWORD GR_USEROBJECTS = new WinDef.DWORD(1);
			count = User32.INSTANCE.GetGuiResources(process, GR_USEROBJECTS).longValue();
			if (count == 0) {
				LOGGER.warn("Failed to get GUI object count from the current process");
			}
		}
		return count;
	}
}
