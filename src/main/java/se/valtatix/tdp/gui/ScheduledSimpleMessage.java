/*
 * Shows a message box on a shell once a delay in seconds has passed, unless cancelled first. Each
 * instance owns a single-thread scheduler. start queues one task whose only job is to post the box
 * to the UI through UI.asyncExec, and cancel shuts the scheduler down, which drops a task that
 * hasn't fired yet.
 */
package se.valtatix.tdp.gui;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Shell;

import se.valtatix.eventbus.DaemonThreadFactory;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.UI;

public class ScheduledSimpleMessage
{
    public ScheduledSimpleMessage(Shell shell, String title, String message, long delayInSec)
    {
        mShell = shell;
        mTitle = title;
        mMessage = message;
        mDelayInSec = delayInSec;
        mScheduler = new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("scheduled-message")));
    }
    
    public void start()
    {
        mScheduler.schedule(new Runnable() {
            @Override
            public void run()
            {
                UI.asyncExec(new UI.UIRunnable() {
                    @Override
                    public void run()
                    {
                        CustomMessageBox messageBox = new CustomMessageBox(mShell);
                        messageBox.setTitle(mTitle);
                        messageBox.setMessage(mMessage);
                        messageBox.open();
                    }
                });
                mScheduler.shutdown();
            }
        }, mDelayInSec, TimeUnit.SECONDS);
    }
    
    public void cancel() {
        // Once the task has posted the message box, cancel no longer stops it.
        if (!mScheduler.isShutdown()) {
            mScheduler.shutdownNow();
        }
    }

    private final Shell mShell;
    private final String mTitle;
    private final String mMessage;
    private final long mDelayInSec;
    private final ScheduledExecutorService mScheduler; 
}
