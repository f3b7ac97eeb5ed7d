/*
 * Builds and runs a modal message-composing window that sends one text to one or more recipients
 * and shows a running log of what was sent. open lays out a vertical SashForm holding an optional
 * receiver list (only for several recipients), a scrollable log and an entry area with a send
 * button, then blocks in an event loop until the shell is disposed. The send handler reaches the
 * log through a MessengerLogger callback built in open, which appends a LogRowControl per entry.
 * Both scrolled areas share recalculateScrolledComposite to keep their scrollable size in step
 * with their content.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.gui.platform.Toolkit;

public class MessageWindow {
    private final Shell mShell;

    /**
     * The shell is created once here but filled only by open, so each instance is meant to be
     * opened a single time; open also disposes it when there is nobody to send to.
     */
    public MessageWindow(Shell parent, int style) {
        mShell = Toolkit.getPlatformToolkit().createShell(parent, style);
        FillLayout layout = new FillLayout();
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        layout.spacing = 10;
        mShell.setLayout(layout);
    }

    /**
     * Shown only for several recipients; lays the recipient names out as bordered labels in four
     * equal-width columns, so for example seven recipients take two rows, and scrolls vertically
     * when the rows outgrow the group.
     */
    private static void createReceiverContents(Composite parent, List<MessengerBinding> bindings) {
        final Group group = new Group(parent, SWT.NONE);
        group.setText(I18nString.Receiver.toString());
        FillLayout fillLayout = new FillLayout();
        fillLayout.marginHeight = 1;
        fillLayout.marginWidth = 3;
        group.setLayout(fillLayout);
        final ScrolledComposite receiverScrolledComposite = new ScrolledComposite(group, SWT.V_SCROLL);
        receiverScrolledComposite.setExpandHorizontal(true);
        receiverScrolledComposite.setExpandVertical(true);
        // Recomputing on every resize keeps the minimum size tied to the current width, so the
        // grid reflows and the vertical scrollbar appears only when the rows are taller than the
        // visible area.
        receiverScrolledComposite.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                recalculateScrolledComposite(receiverScrolledComposite);
            }
        });
        Composite composite = new Composite(receiverScrolledComposite, SWT.NONE);
        composite.setLayout(new GridLayout(4, true));
        for (MessengerBinding binding : bindings) {
            Label receiverLabel = new Label(composite, SWT.BORDER);
            receiverLabel.setText(binding.getText());
            receiverLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        receiverScrolledComposite.setContent(composite);
    }

    /**
     * Returns the scrolled composite rather than the group because the logger in open must reach
     * its content composite to append rows; the content starts empty with a single-column grid so
     * rows stack top to bottom.
     */
    private static ScrolledComposite createMessageLogContents(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setLayout(new FillLayout());
        group.setText(I18nString.Messages.toString());

        final ScrolledComposite messageLogScrolledComposite = new ScrolledComposite(group, SWT.V_SCROLL);
        messageLogScrolledComposite.setExpandHorizontal(true);
        messageLogScrolledComposite.setExpandVertical(true);
        messageLogScrolledComposite.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                recalculateScrolledComposite(messageLogScrolledComposite);
            }
        });
        Composite composite = new Composite(messageLogScrolledComposite, SWT.NONE);
        composite.setLayout(new GridLayout(1, true));
        messageLogScrolledComposite.setContent(composite);

        return messageLogScrolledComposite;
    }

    /**
     * The entry fills all spare space in the first column while the send button sits in a narrow
     * second column; every send goes through the logger passed in.
     */
    private static void createWriteMessageContents(Composite parent,
                                                   final List<MessengerBinding> bindings,
                                                   final MessengerLogger logger) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setBounds(10, 10, 10, 10);
        final Text entry = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
        entry.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite sendControls = new Composite(composite, SWT.NONE);
        sendControls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        sendControls.setLayout(new GridLayout(1, false));
        final Button sendButton = new Button(sendControls, SWT.NONE);
        sendButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        sendButton.setText(I18nString.Send_SMS.toString());
        sendButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Disabling the entry stops edits while the loop runs, so every recipient receives
                // the same text.
                entry.setEnabled(false);
                for (MessengerBinding binding : bindings) {
                    String message = entry.getText();
                    logger.log(binding.getText(), message);
                    // Each recipient is logged before its send is tried, and a failure adds a
                    // second log row, so one failed recipient among three gives four rows; the
                    // send is always requested as SMS only.
                    if (!binding.send(message, true, false, false)) {
                        logger.log(binding.getText(), I18nString.Message_could_not_be_sent.toString());
                    }
                }
                // Clearing the text fires the modify listener below, which re-evaluates the button
                // state.
                entry.setText("");
                entry.setEnabled(true);
            }
        });
        // The button starts disabled and is enabled only while Utils.trimToNull returns non-null
        // for the entry text.
        sendButton.setEnabled(false);
        entry.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent me) {
                sendButton.setEnabled(Utils.trimToNull(entry.getText()) != null);
            }
        });
    }

    /**
     * Wraps a single recipient in a list so both entry points share one layout path and the
     * single-recipient title.
     */
    public void open(MessengerBinding messengerBinding) {
        List<MessengerBinding> messengerBindings = new ArrayList<MessengerBinding>();
        messengerBindings.add(messengerBinding);
        open(messengerBindings);
    }

    public void open(final List<MessengerBinding> bindings) {
        SashForm sashForm = new SashForm(mShell, SWT.VERTICAL);
        // A null or empty list closes the window straight away and returns without entering the
        // event loop.
        if (bindings == null || bindings.isEmpty()) {
            mShell.dispose();
            return;
        } else if (bindings.size() == 1) {
            mShell.setText(I18nString.Sending_message_to.toString() + " " + bindings.get(0).getText());
        } else {
            mShell.setText(I18nString.format(I18nString.Sending_message_to_d_recipients, bindings.size()));
            createReceiverContents(sashForm, bindings);
        }
        // The log must be built before the entry area because the logger closure needs the
        // scrolled composite it returns.
        final ScrolledComposite logScrolledComposite = createMessageLogContents(sashForm);
        createWriteMessageContents(sashForm, bindings, new MessengerLogger() {
            @Override
            public void log(String receiver, String message) {
                // Each call adds a new outgoing row with "self" as sender, so its title reads as
                // sent to the receiver.
                Composite composite = (Composite)logScrolledComposite.getContent();
                LogRowControl lrc = new LogRowControl(composite, SWT.NONE);
                lrc.createContents(MessageDirection.OUTGOING, "self", receiver, message);
                lrc.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
                // The minimum size is recalculated before the layouts so the scrolled area can
                // grow to take the new row, and showControl then scrolls it into view.
                recalculateScrolledComposite(logScrolledComposite);
                lrc.layout();
                composite.layout();
                logScrolledComposite.layout();
                logScrolledComposite.showControl(lrc);
            }
        });
        // The weights must match the sash children: two (log and entry) for one recipient, three
        // (receivers, log, entry) otherwise, or setWeights rejects the array.
        if (bindings.size() == 1) {
            sashForm.setWeights(new int[] { 6, 3 });
        } else {
            sashForm.setWeights(new int[] { 2, 6, 3 });
        }
        mShell.setMinimumSize(400, 320);
        mShell.setSize(512, 386);
        mShell.open();
        // The standard SWT loop makes open block until the user closes the shell.
        while (!mShell.isDisposed()) {
            if (!mShell.getDisplay().readAndDispatch())
                mShell.getDisplay().sleep();
        }
    }

    private static enum MessageDirection {
        INCOMING, OUTGOING;
    }

    /**
     * One log entry: a title line with the current time and direction, and a wrapping, greyed-out
     * label with the message text.
     */
    private static class LogRowControl extends Composite {
        public LogRowControl(Composite parent, int style) {
            super(parent, style);
            setLayout(new GridLayout(1, false));
        }

        public void createContents(MessageDirection direction, String from, String to, String message) {
            Label titleLabel = new Label(this, SWT.NONE);
            titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            Label messageLabel = new Label(this, SWT.WRAP);
            messageLabel.setEnabled(false);
            messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            // Incoming rows get a grey title background; outgoing rows use the list background,
            // and their title names the receiver rather than the sender.
            titleLabel.setBackground(getDisplay().getSystemColor(
                    direction == MessageDirection.INCOMING ? SWT.COLOR_GRAY : SWT.COLOR_LIST_BACKGROUND));
            titleLabel.setText(new DateTime().toString(DateTimeFormat.forPattern("HH:mm:ss"))
                    + ": "
                    + (direction == MessageDirection.INCOMING ? I18nString.Received_from.toString() + " " + from : I18nString.Sent_to.toString() + " " + to));
            messageLabel.setText(message);
        }
    }

    /**
     * Sets the scrollable minimum to the content's preferred height at the current client width,
     * so wrapping text takes extra height instead of causing horizontal scrolling.
     */
    private static void recalculateScrolledComposite(ScrolledComposite scrolledComposite) {
        scrolledComposite.setMinSize(((Composite)scrolledComposite.getContent()).computeSize(scrolledComposite.getClientArea().width,
                SWT.DEFAULT));
    }

    private static interface MessengerLogger {
        void log(String receiver, String message);
    }

    public static interface MessengerBinding {
        String getText();
        boolean send(String message, boolean sms, boolean email, boolean twitter);
    }
}
