/*
 * Platform hooks for windows, the clipboard and the application menu. getPlatformToolkit returns
 * one instance for the running system: Win32Toolkit on Windows, CocoaToolkit on macOS, and a plain
 * SWT toolkit elsewhere. The base class creates shells with plain SWT constructors and brings a
 * shell forward with SWT calls; subclasses override what their platform does natively.
 * getSelectedText reads the text the user has marked in the foreground application: after a
 * successful sendCopy from the clipboard, otherwise from the selection clipboard (the X primary
 * selection on Linux).
 */
package se.valtatix.tdp.gui.platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.UI;

public abstract class Toolkit {
    private static final Logger LOG = LoggerFactory.getLogger(Toolkit.class);

    /** Time the foreground application gets to put its selection on the clipboard after sendCopy. */
    private static final long COPY_DELAY_MS = 200;

    private static Toolkit sPlatformToolkit;

    /** Handlers for the About, Preferences and Quit commands of a platform application menu. */
    public interface ApplicationHooks {
        void onAbout();

        void onPreferences();

        void onQuit();
    }

    /** The toolkit of the running system, created on first use. */
    public static synchronized Toolkit getPlatformToolkit() {
        if (sPlatformToolkit == null) {
            if (OSDetect.isWindows()) {
                sPlatformToolkit = new Win32Toolkit();
            }
            else if (OSDetect.isMac()) {
                sPlatformToolkit = new CocoaToolkit();
            }
            else {
                sPlatformToolkit = new SWTToolkit();
            }
            LOG.info("Using " + sPlatformToolkit.getClass().getSimpleName());
        }
        return sPlatformToolkit;
    }

    public Shell createShell() {
        return new Shell();
    }

    public Shell createShell(int style) {
        return new Shell(style);
    }

    public Shell createShell(Display display, int style) {
        return new Shell(display, style);
    }

    public Shell createShell(Shell parent) {
        return new Shell(parent);
    }

    public Shell createShell(Shell parent, int style) {
        return new Shell(parent, style);
    }

    /**
     * Shows the shell, restores it if minimized and raises it; with focus it is also activated.
     * Callable from any thread.
     *
     * @return false if the shell was disposed
     */
    public boolean bringToFront(final Shell shell, final boolean focus) {
        final AtomicBoolean res = new AtomicBoolean(false);
        UI.syncExec(new UI.UIRunnable(shell) {
            @Override
            public void run() {
                shell.setVisible(true);
                if (shell.getMinimized()) {
                    shell.setMinimized(false);
                }
                if (focus) {
                    shell.forceActive();
                }
                else {
                    shell.moveAbove(null);
                }
                res.set(true);
            }
        });
        return res.get();
    }

    /** SWT cannot change the on-top state of an existing shell; platforms that can override this. */
    public void setAlwaysOnTop(Shell shell, boolean ontop) {
        LOG.debug("Always on top is not supported on this platform");
    }

    /** Flashing or bouncing a window is platform specific; the default does nothing. */
    public void requestAttention(Shell shell, boolean attention) {
    }

    /** The cursor position in display coordinates. Callable from any thread. */
    public Point getMousePosition() {
        final AtomicReference<Point> position = new AtomicReference<Point>();
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                position.set(Display.getCurrent().getCursorLocation());
            }
        });
        return position.get();
    }

    /**
     * The text marked in the foreground application, or null if there is none or it is not text.
     * Callable from any thread except the UI thread when sendCopy injects a key press.
     */
    public String getSelectedText() {
        final boolean copied = sendCopy();
        if (copied) {
            try {
                Thread.sleep(COPY_DELAY_MS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        final AtomicReference<String> text = new AtomicReference<String>();
        UI.syncExec(new UI.UIRunnable() {
            @Override
            public void run() {
                Clipboard clipboard = new Clipboard(Display.getCurrent());
                try {
                    Object contents;
                    if (copied) {
                        Transfer transfer = getTransferType(new ArrayList<String>(Arrays.asList(clipboard.getAvailableTypeNames())));
                        contents = clipboard.getContents(transfer);
                    }
                    else {
                        contents = clipboard.getContents(TextTransfer.getInstance(), DND.SELECTION_CLIPBOARD);
                    }
                    if (contents instanceof String) {
                        text.set((String) contents);
                    }
                }
                finally {
                    clipboard.dispose();
                }
            }
        });
        return text.get();
    }

    /**
     * Makes the foreground application copy its selection to the clipboard.
     *
     * @return true if the copy command was sent
     */
    protected abstract boolean sendCopy();

    /** Picks the transfer to read the clipboard with, from the names of the types it holds. */
    protected abstract Transfer getTransferType(ArrayList<String> clipboardTypeNames);

    /** Routes the platform application menu's About, Preferences and Quit to the hooks, where there is one. */
    public void prepareApplicationMenu(Display display, ApplicationHooks hooks) {
    }

    /** Undoes prepareApplicationMenu. */
    public void releaseApplicationMenu() {
    }

    /** Linux and other systems: plain SWT; the marked text is the X primary selection. */
    private static final class SWTToolkit extends Toolkit {
        @Override
        protected boolean sendCopy() {
            return false;
        }

        @Override
        protected Transfer getTransferType(ArrayList<String> clipboardTypeNames) {
            return TextTransfer.getInstance();
        }
    }
}
