/*
 * Lets the user pick a meeting start and end from two calendar-plus-time widget pairs, checks the
 * choice as it changes, and reports it through a MeetingTimeHolder callback. The constructor
 * builds the shell and attaches one shared listener to all four pickers. open only packs and shows
 * the shell and returns at once, so the result arrives later through holder.set when OK is
 * pressed. The getters combine each calendar with its time widget into a Joda DateTime, which both
 * the listener and the OK handler use.
 */
package se.valtatix.tdp.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.gui.platform.Toolkit;

public class MeetingTimePicker
{
    public MeetingTimePicker(Shell shell, final MeetingTimeHolder holder)
    {
        int style = SWT.TITLE | SWT.ON_TOP | SWT.APPLICATION_MODAL;
        mShell = Toolkit.getPlatformToolkit().createShell(shell, style);
        GridLayout layout = new GridLayout(2, false);
        mShell.setLayout(layout);
        mShell.setText(I18nString.Meeting_time_picker_title.toString());
        
        Composite startComposite = new Composite(mShell, SWT.NONE);
        startComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        GridLayout startCompositeLayout = new GridLayout(1, false);
        startComposite.setLayout(startCompositeLayout);
        Label startDateLabel = new Label(startComposite, SWT.NONE);
        startDateLabel.setText(I18nString.Meeting_begins.toString());
        startDateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        mStartCalendar = new DateTime(startComposite, SWT.CALENDAR | SWT.BORDER);
        mStartCalendar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        mStartTime = new DateTime(startComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
        mStartTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        
        Composite endComposite = new Composite(mShell, SWT.NONE);
        endComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        GridLayout endCompositeLayout = new GridLayout(1, false);
        endComposite.setLayout(endCompositeLayout);
        Label endDateLabel = new Label(endComposite, SWT.NONE);
        endDateLabel.setText(I18nString.Meeting_ends.toString());
        endDateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        mEndCalendar = new DateTime(endComposite, SWT.CALENDAR | SWT.BORDER);
        mEndCalendar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        mEndTime = new DateTime(endComposite, SWT.TIME | SWT.SHORT | SWT.BORDER);
        mEndTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        
        // Holds validation messages in the error colour and is emptied when the choice is valid.
        mInfoLabel = new Label(mShell, SWT.NONE);
        mInfoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        mInfoLabel.setForeground(ResourceHolder.Colors.ERROR.getColor());
        mInfoLabel.setFont(ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
        
        mButton = new Button(mShell, SWT.PUSH);
        mButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        mButton.setText(I18nString.OK.toString());
        mButton.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    org.joda.time.DateTime startTime = getStartTime();
                    org.joda.time.DateTime endTime = getEndTime();
                    // A null holder is accepted, and OK then just closes the shell.
                    if (holder != null) {
                        holder.set(startTime, endTime);
                    }
                    mShell.dispose();
                }
            });
        
        Listener pickListener = new Listener() {
            @Override
            public void handleEvent(Event event)
            {
                // A start more than a minute in the past is rejected. At 10:00:30, a start of
                // 10:00 plus one minute gives 10:01, which is not before now, so it is accepted. A
                // start of 09:59 gives 10:00 and is rejected, so the current minute still counts
                // as valid.
                if (getStartTime().plusMinutes(1).isBeforeNow()) {
                    mInfoLabel.setText(I18nString.Meeting_time_has_passed.toString());
                    mButton.setEnabled(false);
                }
                else if (getEndTime().isBefore(getStartTime())) {
                    mInfoLabel.setText(I18nString.Meeting_time_end_before_start.toString());
                    mButton.setEnabled(false);
                } else {
                    mInfoLabel.setText("");
                    mButton.setEnabled(true);
                }
                // Re-layout so the label is resized to fit its new text.
                mShell.layout();
            }
        };
        mStartCalendar.addListener(SWT.Selection, pickListener);
        mStartTime.addListener(SWT.Selection, pickListener);
        mEndCalendar.addListener(SWT.Selection, pickListener);
        mEndTime.addListener(SWT.Selection, pickListener);
        // Runs once with a null event, which the listener never reads, so the label and button
        // match the initial widget values before the shell opens.
        pickListener.handleEvent(null); // to initiate the labels
    }
    
    public void open()
    {
        // pack sizes the shell to its content, including any message the initial check placed in
        // the label.
        mShell.pack();
        mShell.open();
    }
    
    private Shell mShell;
    private DateTime mStartCalendar;
    private DateTime mStartTime;
    private DateTime mEndCalendar;
    private DateTime mEndTime;
    private Label mInfoLabel;
    private Button mButton;

    private org.joda.time.DateTime getStartTime()
    {
        // SWT months count from 0 and Joda months from 1, so a March pick (getMonth 2) becomes
        // month 3. The zone comes from new DateTime(), which uses the default zone, and seconds
        // and milliseconds are zeroed.
        return new org.joda.time.DateTime().withDate(mStartCalendar.getYear(), mStartCalendar.getMonth() + 1, mStartCalendar.getDay())
            .withTime(mStartTime.getHours(), mStartTime.getMinutes(), 0, 0);
    }
    
    private org.joda.time.DateTime getEndTime()
    {
        // Same conversion for the end pickers.
        return new org.joda.time.DateTime().withDate(mEndCalendar.getYear(), mEndCalendar.getMonth() + 1, mEndCalendar.getDay())
            .withTime(mEndTime.getHours(), mEndTime.getMinutes(), 0, 0);
    }

    /**
     * Receives the chosen start and end once, when OK is pressed.
     */
    public interface MeetingTimeHolder {
        void set(org.joda.time.DateTime startTime, org.joda.time.DateTime endTime);
    }
}
