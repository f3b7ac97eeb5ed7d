/*
 * Static helpers for the desktop client. They write voicemail audio to a temporary WAV file, check
 * and normalise phone numbers, show warning dialogs on the UI thread, and snap a shell to the
 * screen edge after it moves. The dialogs run through UI.syncExec, so the calling thread waits for
 * the runnable to finish. The instance dialog runs its own event loop until it is dismissed and
 * reports the choice through an AtomicBoolean shared with its button listeners.
 */
package se.valtatix.ida;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Voicemail;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.topclient.Utils;

public final class IdaUtility
{
    private static final Logger LOG = LoggerFactory.getLogger(IdaUtility.class);

    public static final String USER_AGENT_COMMONPART = "Valtatix Desktop";
    /**
     * Text shown in place of a missing or unknown number; see sanitizeNumber.
     */
    public static final String TEXT_UNKNOWN = I18nString.Withheld.toString();

    /**
     * Delay between a move event and the snap; see makeShellSnapToScreenEdge.
     */
    private static final int SNAP_TO_EDGE_TIMEOUT_MS = 250;

    public static File fetchVoicemail(Voicemail voicemail, Voicemail.VoiceMessage voiceMessage) throws IOException {
        byte[] audio = null;
        try {
            // get() blocks until the audio is available; an interruption or failure is logged
            // and rethrown as an IOException, so no file is created.
            audio = voicemail.getVoiceMessageAudio(voiceMessage).get();
        } catch (InterruptedException e) {
            LOG.error("Interrupted while fetching voicemail audio", e);
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while fetching voicemail audio", e);
        } catch (ExecutionException e) {
            LOG.error("Exception occurred while fetching voicemail audio", e);
            throw new IOException("Exception occurred while fetching voicemail audio", e);
        }

        // The random alphanumeric part keeps temporary names distinct, and the file is deleted
        // when the JVM exits.
        File file = File.createTempFile("vm_" + Utils.randomAlphanumeric(10), ".wav");
        file.deleteOnExit();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            if (audio != null)
                fos.write(audio);
        } finally {
            // The stream is closed in finally, so it is released even when the write throws.
            if (fos != null)
                fos.close();
        }
        return file;
    }

    public static boolean isCallableNumber(String number)
    {
        // Null is rejected; any other number passes if it is either a valid callable number or a
        // valid speed-dial target.
        return number != null && (se.valtatix.tdp.Utils.validCallableAnumber(number)
                || se.valtatix.tdp.Utils.validSpeeddialTarget(number));
    }

    /**
     * Shows a modal warning that another instance exists and returns true only if the user pressed
     * the start button; OK, the close box, or disposal of the parent all return false.
     */
    public static final boolean verifyContinueWithExistingInstances(final Shell parent)
    {
        // Written by the button listeners inside the UI runnable and read once syncExec has
        // returned; it starts false, so any other way of closing means "do not continue".
        final AtomicBoolean continueRunning = new AtomicBoolean(false);
        UI.syncExec(new UI.UIRunnable(parent) {
            @Override
            public void run()
            {
                final Shell shell = Toolkit.getPlatformToolkit().createShell(parent,
                        SWT.APPLICATION_MODAL | SWT.CLOSE);
                shell.setLayout(new GridLayout(2, false));
                GridData iconData = new GridData(SWT.CENTER, SWT.CENTER, false, true);
                Label icon = new Label(shell, SWT.NONE);
                icon.setImage(shell.getDisplay().getSystemImage(SWT.ICON_WARNING));
                icon.setLayoutData(iconData);
                Label text = new Label(shell, SWT.WRAP);
                text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

                Composite composite = new Composite(shell, SWT.NONE);
                composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
                composite.setLayout(UIHelper.createGridLayout(2, true));
                GridData startData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
                final Button start = new Button(composite, SWT.PUSH);
                start.setText(I18nString.Start_new_instance.toString());
                start.setLayoutData(startData);
                // Hidden until the user has released Shift twice; see filterListener.
                start.setVisible(false);
                GridData okData = new GridData(SWT.END, SWT.CENTER, true, false);
                final Button ok = new Button(composite, SWT.PUSH);
                ok.setText(I18nString.OK.toString());
                ok.setLayoutData(okData);
                ok.setFocus();
                // All three cells get the largest width among the two buttons and the icon, so the
                // buttons end up equally wide.
                int width = Math.max(ok.computeSize(-1, -1).x, start.computeSize(-1, -1).x);
                width = Math.max(width, icon.getSize().x);
                okData.widthHint = width;
                startData.widthHint = width;
                iconData.widthHint = width;
                shell.setText("Desktop " + I18nString.Existing_instance.toString());
                text.setText("Desktop " + I18nString.Existing_instance_long.toString());

                // Counts Shift key releases anywhere on the display; from the second release on,
                // the start button is shown. The count is never reset while the dialog is open.
                final Listener filterListener = new Listener() {
                    int count = 0;

                    @Override
                    public void handleEvent(Event event)
                    {
                        if (event.keyCode == SWT.SHIFT)
                            count++;
                        if (count > 1)
                            start.setVisible(true);
                    }
                };
                ok.addListener(SWT.Selection, new Listener() {
                    @Override
                    public void handleEvent(Event event)
                    {
                        continueRunning.set(false);
                        shell.dispose();
                    }
                });
                start.addListener(SWT.Selection, new Listener() {
                    @Override
                    public void handleEvent(Event event)
                    {
                        continueRunning.set(true);
                        shell.dispose();
                    }
                });
                final Display display = shell.getDisplay();
                // Closes the dialog if the parent shell is disposed, which ends the event loop
                // below with continueRunning still false.
                final Listener disposeListener = new Listener() {
                    @Override
                    public void handleEvent(Event event)
                    {
                        shell.dispose();
                    }
                };
                // A display filter receives key events before any widget, so Shift is counted
                // whichever control has focus.
                display.addFilter(SWT.KeyUp, filterListener);
                try {
                    parent.addListener(SWT.Dispose, disposeListener);
                    shell.setSize(350, 130);
                    shell.setLocation(se.valtatix.tdp.Utils.centerDialog(shell));
                    shell.open();

                    // We're in a modal event loop.
                    LOG.info("Continue-with-existing-instance is dequeuing UI-events...");
                    // Nested dispatch loop that keeps the UI responsive and runs until a button or
                    // the parent disposes the shell, or the display itself is disposed.
                    while (!display.isDisposed() && !shell.isDisposed()) {
                        if (!display.readAndDispatch())
                            display.sleep();
                    }
                    LOG.info("Continue-with-existing-instance has stopped dequeuing UI-events");
                } finally {
                    // Listeners are removed in finally so they never outlive the dialog; disposal
                    // is checked first because SWT throws when removing listeners from a disposed
                    // widget or display.
                    if (!parent.isDisposed())
                        parent.removeListener(SWT.Dispose, disposeListener);
                    if (!display.isDisposed())
                        display.removeFilter(SWT.KeyUp, filterListener);
                }
            }

        });
        // Read only after the dialog has closed, because syncExec has returned by this point.
        return continueRunning.get();
    }

    public static final void verifyUnregister(Shell shell) {
        // Shows the unregister warning on the UI thread; syncExec makes the caller wait until the
        // runnable has finished.
        UI.syncExec(new UI.UIRunnable(shell) {
            @Override
            public void run() {
                CustomMessageBox messageBox = new CustomMessageBox(shell);
                messageBox.setIcon(SWT.ICON_WARNING);
                messageBox.setTitle(I18nString.Incoming_Calls.toString());
                messageBox.setMessage(I18nString.VerifyUnregisterMessage.toString());
                messageBox.open();
            }
        });
    }

    public static final void verifyAudioDeviceChange(Shell shell) {
        // Same pattern as verifyUnregister, with the text about changed sound devices.
        UI.syncExec(new UI.UIRunnable(shell) {
           @Override
           public void run() {
               CustomMessageBox messageBox = new CustomMessageBox(shell);
               messageBox.setIcon(SWT.ICON_WARNING);
               messageBox.setTitle(I18nString.Changed_Sound_Devices.toString());
               messageBox.setMessage(I18nString.VerifyAudioDeviceChangeMessage.toString());
               messageBox.open();
           }
        });
    }

    public static final String sanitizeNumber(String number) {
        // Null, empty, or any text containing "nknown" after lower-casing becomes TEXT_UNKNOWN;
        // for example, "UNKNOWN" lowercases to "unknown" and matches, while "+4612345" is returned
        // unchanged.
        if (number == null || number.length() == 0 || number.toLowerCase().contains("nknown"))
            return TEXT_UNKNOWN;
        return number;
    }

    public static final void makeShellSnapToScreenEdge(final Shell shell) {
        // One runnable is created per shell and reused for every move event.
        final UI.UIRunnable snapRunnable = new UI.UIRunnable(shell) {
            @Override
            public void run()
            {
                se.valtatix.tdp.Utils.snapShellToScreenEdge(shell, 20);
            }
        };
        shell.addListener(SWT.Move, new Listener() {
            @Override
            public void handleEvent(Event event)
            {
                // Each move schedules a snap 250 ms later instead of snapping at once.
                UI.timerExec(SNAP_TO_EDGE_TIMEOUT_MS, snapRunnable);
            }
        });
    }
}
