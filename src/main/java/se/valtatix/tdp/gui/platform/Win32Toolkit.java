/*
 * Gives the application its Windows-specific window and clipboard behaviour: keeping a shell on
 * top, flashing it, bringing it forward, injecting a key press, reading the cursor position and
 * choosing a clipboard transfer. The constructor resolves SWT's internal win32 classes and methods
 * by reflection once. findWindowByName, setAlwaysOnTop and getMousePosition call through those
 * cached handles, while the other methods call the JNA User32 binding directly. Window handles
 * come from a lookup by the shell's current title. When the reflection fails, the cached fields
 * stay null and the reflective paths log and do nothing, or throw in getMousePosition.
 */
package se.valtatix.tdp.gui.platform;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.UI;

final class Win32Toolkit extends Toolkit {
    private static final Logger LOG = LoggerFactory.getLogger(Win32Toolkit.class);

    
    /**
     * Set only by the constructor; stays null if the reflective lookup failed, which is why
     * findWindowByName and setAlwaysOnTop test these for null before invoking.
     */
    private Constructor<?> mTCharConstructor;
    private Method mFindWindow;
    private Method mSetWindowPos;
   
    private Class<?> cOS;
    private Class<?> cPOINT;
    private Method mGetCursorPos;

    @Override
    public void setAlwaysOnTop(Shell shell, boolean ontop) {
        int hwnd = findWindowByName(shell);
        // A handle of -1 means the title lookup failed or the hooks were never installed, so the
        // native call is skipped and only a warning is logged.
        if(hwnd != -1 && mSetWindowPos != null) {
            try {
                // HWND_TOPMOST = -1, HWND_NOTOPMOST = -2; SWP_NOSIZE = 1, SWP_NOMOVE = 2
                mSetWindowPos.invoke(null, hwnd, ontop? -1 : -2, 0,0,0,0, 1|2);
            }
            catch(Exception e) {
                LOG.error("Error setting window always on top", e);
            }
        }
        else
            LOG.warn("Unable to set always on top");
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean sendCopy() {
        // Builds one keyboard INPUT for virtual key 'C', sends it as a key-down, then reuses the
        // same struct with the key-up flag for a second send.
        WinUser.INPUT input = new WinUser.INPUT();
        input.type = new WinDef.DWORD(WinUser.INPUT.INPUT_KEYBOARD);
        input.input.setType(WinUser.KEYBDINPUT.class);
        input.input.ki = new WinUser.KEYBDINPUT();
        input.input.ki.dwFlags = new WinDef.DWORD(0);
        input.input.ki.wVk = new WinDef.WORD('C');
        
        int count = 0;
        count += User32.INSTANCE.SendInput(new WinDef.DWORD(1), new WinUser.INPUT[] { input }, input.size()).intValue();                
        // KEYEVENTF_KEYUP
        input.input.ki.dwFlags = new WinDef.DWORD(2);
        count += User32.INSTANCE.SendInput(new WinDef.DWORD(1), new WinUser.INPUT[] { input }, input.size()).intValue();
        // Each SendInput returns how many events it injected, so success needs exactly 1 + 1 = 2.
        return count == 2;
    }

    @Override
    public void requestAttention(Shell shell, boolean attention) {
        WinUser.FLASHWINFO flashwinfo = new WinUser.FLASHWINFO();
        flashwinfo.hWnd = new WinNT.HANDLE(new Pointer(findWindowByName(shell)));
        if(attention) {
            // FLASHW_ALL | FLASHW_TIMERNOFG
            flashwinfo.dwFlags = 15;
            flashwinfo.dwTimeout = 0;
            // Together with the zero timeout, this makes the flashing continue for as long as the
            // flag combination above keeps it running.
            flashwinfo.uCount = Integer.MAX_VALUE;
        }
        else
            // FLASHW_STOP
            flashwinfo.dwFlags = 0;
        // cbSize must hold the struct's own size before the call, as Win32 requires for
        // FLASHWINFO.
        flashwinfo.cbSize = flashwinfo.size();
        User32.INSTANCE.FlashWindowEx(flashwinfo);
    }	
	
	@Override
    public Point getMousePosition() {
        try {
            // A POINT from SWT's internal classes is filled by GetCursorPos, then its x and y
            // fields are read back by reflection.
            Object instance = cPOINT.newInstance();
            mGetCursorPos.invoke(null, instance);
            Point p = new Point(0, 0);
            p.x = Integer.class.cast(cPOINT.getDeclaredField("x").get(instance));
            p.y = Integer.class.cast(cPOINT.getDeclaredField("y").get(instance));
            return p;
        }
        catch(Exception e) {
            // Any reflective failure, including classes that failed to load in the constructor,
            // surfaces as an unchecked exception to the caller.
            throw new RuntimeException(e);
        }
    }

	/* (non-Javadoc)
	 * @see se.valtatix.tdp.gui.platform.Toolkit#bringToFront(org.eclipse.swt.widgets.Shell, boolean)
	 */
    @Override
    public boolean bringToFront(final Shell shell, final boolean focus) {
        // Holder that lets the anonymous runnable hand its boolean back, since a captured local
        // cannot be reassigned from inside it.
        final AtomicBoolean res = new AtomicBoolean(false);
    	UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                WinDef.HWND hShell = new WinDef.HWND(new Pointer(findWindowByName(shell)));
                // With focus the window is activated; without it, it is only raised to the topmost
                // band and SWP_NOACTIVATE keeps the current focus.
                if( focus ) {
                	res.set(User32.INSTANCE.SetForegroundWindow(hShell));
                }
                else {
                	// HWND_TOPMOST
                	WinDef.HWND hWndTopMost = new WinDef.HWND(new Pointer(-1L));
                	final int SWP_NOSIZE = 1;
                    final int SWP_NOMOVE = 2;
                    final int SWP_NOACTIVATE = 0x0010;
                    res.set(User32.INSTANCE.SetWindowPos(hShell, hWndTopMost,0,0,0,0,SWP_NOACTIVATE|SWP_NOMOVE|SWP_NOSIZE));
                    if(!res.get())
                        LOG.error("Error setting window on top, last error: " + Kernel32.INSTANCE.GetLastError());
                }
            }
    	});
    	return res.get();
    }

    private int findWindowByName(Shell shell) {
		if(mTCharConstructor != null && mFindWindow != null) {
			try {
				// The window is found by the shell's current title text, so it depends on that
				// title being set and matching the native window.
				Object shellname = mTCharConstructor.newInstance(SWT.NONE, shell.getText(), true);
				Object hwnd = mFindWindow.invoke(null, new Object[]{null, shellname});
				// Depending on the SWT build the handle comes back boxed as Integer or Long; a
				// Long is narrowed to int here.
				if(hwnd instanceof Integer) {
					return ((Integer)hwnd).intValue();
				}
				else {
					return (int) ((Long)hwnd).longValue();
				}
			} catch (Exception e) {
				LOG.error("Failed to find window", e);
			}
		}
		// -1 is the failure sentinel, returned when the hooks are missing or the lookup threw.
		return -1;
	}
    
	Win32Toolkit() {
	    
		Class<?> cTCHAR = null;
		try {
			cOS = Class.forName("org.eclipse.swt.internal.win32.OS");
			cTCHAR = Class.forName("org.eclipse.swt.internal.win32.TCHAR");            
            cPOINT = Class.forName("org.eclipse.swt.internal.win32.POINT");
            
            // The constructor takes (int, String, boolean), matching the call in findWindowByName.
            mTCharConstructor = cTCHAR.getConstructor(new Class[]{int.class, String.class, boolean.class});
            mFindWindow = cOS.getMethod("FindWindow", new Class[]{cTCHAR, cTCHAR});
            // The SetWindowPos parameter types differ by bitness, so the signature is chosen from
            // OSDetect's bitwidth string; any value other than "64" takes the int form.
            if("64".equals(OSDetect.getBitwidth())) {
                mSetWindowPos = cOS.getDeclaredMethod("SetWindowPos", new Class[] { long.class, long.class, int.class, int.class, int.class, int.class, int.class });
            }
            else {
                mSetWindowPos = cOS.getDeclaredMethod("SetWindowPos", new Class[] { int.class, int.class, int.class, int.class, int.class, int.class, int.class });
            }
            
            mGetCursorPos = cOS.getDeclaredMethod("GetCursorPos", new Class[]{cPOINT});
            
			LOG.info("Native window hooks installed");
		}
		catch(Exception e) {
			LOG.error("Native hooks failed", e);
		}
		
		// Construction still succeeds, and each method falls back on its own null or -1 checks.
		if(mTCharConstructor == null || mFindWindow == null || mSetWindowPos == null) {
			LOG.warn("Win32 toolkit is not supported by the system");
		}
	}


	private boolean isRichText(ArrayList<String> typeNames) {
		return typeNames.contains("Rich Text Format");
	}
	
	private boolean isImage(ArrayList<String> typeNames) {
		return typeNames.contains("CF_BITMAP");
	}
	
	private boolean isFile(ArrayList<String> typeNames) {
		return typeNames.contains("FileName");
	}

    @Override
    protected Transfer getTransferType(ArrayList<String> typeNames) {
        // Checks run in priority order file, image, rich text, plain text; a list holding both
        // "CF_BITMAP" and "Rich Text Format" yields ImageTransfer, and an empty list yields
        // TextTransfer.
        if(isFile(typeNames)) {
            return FileTransfer.getInstance();
        }
        else if(isImage(typeNames)) {
            return ImageTransfer.getInstance();
        }
        else if(isRichText(typeNames)) {
            return RTFTransfer.getInstance();
        }
        else {
            return TextTransfer.getInstance();
        }
    }
}
