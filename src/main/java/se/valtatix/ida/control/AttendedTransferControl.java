/*
 * Shows a small dialog for one attended transfer, with a Complete button and a Cancel button. open
 * builds the dialog, registers a listener on the transfer, shows and centres the shell, starts the
 * transfer and arms a timer. Both buttons stay disabled until the transfer confirms. If no
 * confirmation arrives within the timeout, the timer enables Cancel only. Two AtomicBooleans are
 * shared by the listener callbacks, the button handlers and the dispose listener. Together they
 * decide whether closing the shell must cancel a transfer that was confirmed but never completed
 * or cancelled.
 */
package se.valtatix.ida.control;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.AttendedTransferListener;
import se.valtatix.topclient.Channel;

public class AttendedTransferControl {
    
    private static final Logger LOG = LoggerFactory.getLogger(AttendedTransferControl.class);
    
    private Shell mShell;

    /**
     * Wait after start before Cancel is forced on when no confirmation has come.
     */
    private static final int AT_CANCEL_TIMEOUT_MS = 1000;
    
    public AttendedTransferControl(Shell parent, int style) {

        // open fills this shell, and completion or cancellation disposes it, so one open per
        // instance.
        mShell = Toolkit.getPlatformToolkit().createShell(parent, style);
    }

    public void open(final AttendedTransfer attendedTransfer, String destination) {

        // Two equal columns: the target label spans both, and each button takes one.
        GridLayout shellLayout = new GridLayout(2, true);
        {
            shellLayout.marginHeight = 15;
            shellLayout.verticalSpacing = 20;
        }
        mShell.setLayout(shellLayout);

        Label targetLabel = new Label(mShell, SWT.NONE);
        targetLabel.setText(I18nString.format(I18nString.Transfer_to_S, destination));
        targetLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

        final Button completeTransfer = new Button(mShell, SWT.NONE);
        completeTransfer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        final Button cancelTransfer = new Button(mShell, SWT.NONE);
        cancelTransfer.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

        cancelTransfer.setText(I18nString.Cancel.toString());
        completeTransfer.setText(I18nString.Complete.toString());
        
        // Packs before reading the bounds so the centring below uses the final size.
        mShell.pack(true);
        mShell.setDefaultButton(completeTransfer);

        Rectangle bounds = mShell.getBounds();
        Rectangle screen = mShell.getDisplay().getPrimaryMonitor().getBounds();

        // Centres the shell on the primary monitor; for example, a 1920-wide screen at x 0 and a
        // 300-wide shell give x = 810.
        int x = screen.x + (screen.width - bounds.width) / 2;
        int y = screen.y + (screen.height - bounds.height) / 2;

        mShell.setLocation(x, y);
        mShell.setText(I18nString.Transfer.toString());
        mShell.layout();

        // Neither action is possible until onConfirmation enables them.
        cancelTransfer.setEnabled(false);
        completeTransfer.setEnabled(false);

        // Written by listener callbacks and read by UI handlers; the callbacks switch to the UI
        // thread through UI.syncExec for widget work.
        final AtomicBoolean attendedTransferHasTerminated = new AtomicBoolean(false);
        final AtomicBoolean attendedTransferHasBeenConfirmed = new AtomicBoolean(false);

        final AttendedTransferListener atListener = new AttendedTransferListener() {
            
            @Override
            public void onTargetPickup(Channel channel) {
                // Not interesting
            }
            
            @Override
            public void onConfirmation() {
                
                UI.syncExec(new UI.UIRunnable(cancelTransfer, completeTransfer) {

                    @Override
                    public void run() {

                        cancelTransfer.setEnabled(true);
                        completeTransfer.setEnabled(true);
                        attendedTransferHasBeenConfirmed.set(true);
                    }
                });
            }

            @Override
            public void onCompletion() {

                // Marking the transfer terminated before disposal stops the dispose listener from
                // cancelling a transfer that already completed.
                attendedTransferHasTerminated.set(true);
                
                UI.syncExec(new UI.UIRunnable(mShell) {

                    @Override
                    public void run() {

                        mShell.dispose();
                    }
                });
            }

            @Override
            public void onCancel() {

                attendedTransferHasTerminated.set(true);
                
                UI.syncExec(new UI.UIRunnable(mShell) {

                    @Override
                    public void run() {

                        mShell.dispose();
                    }
                });
            }

            @Override
            public void onStartError(final String message) {
                
                UI.syncExec(new UI.UIRunnable(mShell) {

                    @Override
                    public void run() {
                        
                        // The error dialog appears only when the transfer has no unique id. A
                        // message containing "pending" picks the pending text; any other message,
                        // or null, keeps the unknown text. Either dialog answer disposes the
                        // shell.
                        if (attendedTransfer.getUniqueId() == null) {

                            String msg = I18nString.Attended_transfer_start_failed_unknown.toString();

                            if(message != null && message.contains("pending")) {

                                msg = I18nString.Attended_transfer_start_failed_pending.toString();
                            }

                            CustomMessageBox messageBox = new CustomMessageBox(mShell);
                            messageBox.setTitle(I18nString.Attended_transfer_start_failed.toString());
                            messageBox.setMessage(msg);
                            messageBox.setCallback(new CustomMessageBox.CustomMessageBoxCallback() {
                                
                                @Override
                                public void onCancel() {
                                    mShell.dispose();
                                }

                                @Override
                                public void onAction(boolean dontAskAgain) {
                                    mShell.dispose();
                                }
                            });
                            messageBox.open();
                        }
                    }
                });
            }
        };

        // This runs for every way the shell can close, including the window's own close. A
        // transfer that was confirmed but not completed or cancelled is cancelled here so it does
        // not stay open.
        mShell.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {

                attendedTransfer.removeListener(atListener);

                // If the confirmation event for the AT was received but the AT is not terminated
                // cancel the AT to prevent it from getting stuck in the backend
                if (attendedTransferHasBeenConfirmed.get() &&
                        !attendedTransferHasTerminated.get()) {

                    attendedTransfer.cancel();
                }
            }
        });

        // The listener is registered before start() so no event of this transfer is missed.
        attendedTransfer.addListener(atListener);

        cancelTransfer.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // The flag is set before cancel() so the dispose that follows from onCancel does
                // not cancel a second time.
                attendedTransferHasTerminated.set(true);
                attendedTransfer.cancel();
            }
        });

        completeTransfer.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                attendedTransferHasTerminated.set(true);
                attendedTransfer.complete();
            }
        });
        
        // The shell is shown and brought to the front before the transfer starts.
        UI.syncExec(new UI.UIRunnable(mShell) {

            @Override
            public void run() {
                
                mShell.open();
                mShell.setFocus();
                mShell.setActive();
                mShell.forceFocus();
                mShell.forceActive();
            }
        });

        attendedTransfer.start();

        // After 1000 ms a still-disabled Cancel means no confirmation has come; only Cancel is
        // enabled, since Complete needs a confirmed transfer.
        UI.timerExec(AT_CANCEL_TIMEOUT_MS, new UI.UIRunnable(mShell, cancelTransfer) {
            
            @Override
            public void run() {
                
                if (!cancelTransfer.isEnabled()) {
                    
                    LOG.info("Confirmation event not received within set time ("+AT_CANCEL_TIMEOUT_MS+" ms), enabling cancel button");
                    
                    cancelTransfer.setEnabled(true);
                }
            }
        });
    }
}
