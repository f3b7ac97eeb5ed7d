/*
 * Shows the state of one phone call in an SWT group: caller text lines, a running call clock,
 * answer and hang-up buttons, a row of small feature buttons and a collapsible dialpad. Callers on
 * any thread drive it through package methods that store values in atomic fields and post widget
 * work to the UI thread with UI.asyncExec, and call-info updates are also debounced with
 * Display.timerExec. Button clicks are forwarded to the CallControlBinding, while answered,
 * holding and lookup-number flags shared between threads decide what the buttons show and do. A
 * daemon Timer ticks the clock every 300 ms until reset or disposal.
 */
package se.valtatix.ida.control;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.i18n.I18nString;
import se.valtatix.ida.CallControlBinding;
import se.valtatix.ida.IdaPreferenceStorage;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.BotInstrumenter;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.gui.UIHelper.ImageButtonBinding;
import se.valtatix.topclient.facade.ExtensionState;

/**
 * All widgets are built once in the constructor; the package methods may be called off the UI
 * thread because they post their widget changes, while the private helpers that touch widgets
 * directly (setButtonVisibility, deactivateSoftphoneAnswerControl, toggleDialpadVisibility) must
 * already be on the UI thread.
 */
public final class CallControl extends Composite {

    /**
     * SWTBot-identifier enum
     */
    public enum BotID implements BotInstrumenter.SWTBotID {
        /**
         * Each constant is attached to one widget through BotInstrumenter.setId in createContents
         * or createExtendedControls so UI tests can find it; TEXT1 and TEXT2 mark the upper and
         * lower caller lines.
         */
        ANSWER_LABEL,
        HANGUP_LABEL,
        TEXT1_LABEL,
        TEXT2_LABEL,
        MUTE_LABEL,
        TOGGLE_LABEL,
        DIALPAD_LABEL,
        PAUSE_LABEL,
        INFO_LABEL
    }

    private static final Logger LOG = LoggerFactory.getLogger(CallControl.class);

    /**
     * Delay before a batched call-info update is applied; each new update restarts this delay, so
     * a burst of calls to updateCallInfo paints once, 400 ms after the last one.
     */
    private static final int CALL_INFO_TIMEOUT_MS = 400;
    private final PersonalExtensionControl mPersonalExtensionControl;
    private Label mAnswer;
    private Label mHangup;
    private Label mCallerTextAbove;
    private Label mCallerTextBelow;
    private Label mCallerTextWanted;
    private Label mClock;
    private Composite mButtonComposite;
    private DialpadControl mDialpadControl;

    /**
     * Currently scheduled clock task, or null when no clock runs; read and written only while
     * holding mTimerTaskLock, because startTimer runs on the UI thread while stopTimer runs on
     * whatever thread calls reset.
     */
    private TimerTask mTimerTask;

    private final Object mTimerTaskLock = new Object();
    private Label mBtnMute;
    private Label mBtnToggle;
    private Label mBtnDialpad;
    private Label mBtnPause;
    private Label mBtnInfo;
    private Label mBtnVideo;
    /**
     * Hold state flipped by the pause button; it picks the pause image and whether a click calls
     * hold or unhold, and reset clears it.
     */
    private final AtomicBoolean mIsHolding = new AtomicBoolean(false);
    /**
     * True once the current call is answered; it blocks a second answer click and switches the
     * answer images to their inactive variants.
     */
    private final AtomicBoolean mHasAnswered = new AtomicBoolean(false);
    /**
     * Digits-only number handed to showContact by the info button; null until
     * activateNumberLookupIcon accepts a number, and again after reset.
     */
    private final AtomicReference<String> mInfoLookupNumber = new AtomicReference<>(null);
    /**
     * Daemon timer thread, so it never keeps the JVM alive; it is cancelled on dispose and can
     * schedule no tasks after that.
     */
    private final Timer mTimeKeeperTimer = new Timer("desktop-call-control-timer", true);
    private final CallControlBinding mBinding;
    /**
     * Image bindings kept in fields so reloadFromBinding, setHasAnswered and the enable methods
     * can redraw buttons after the state their images depend on changes.
     */
    private UIHelper.ImageButtonBinding mAnswerImageButtonBinding;
    private UIHelper.ImageButtonBinding mDialpadImageButtonBinding;
    private UIHelper.ImageButtonBinding mMuteImageButtonBinding;
    private UIHelper.ImageButtonBinding mPauseImageButtonBinding;
    private UIHelper.ImageButtonBinding mToggleImageButtonBinding;
    private UIHelper.ImageButtonBinding mInfoImageButtonBinding;
    private final BotInstrumenter mBotInstrumenter;
    private IdaPreferenceStorage mIdaPreferenceStorage;

    /**
     * Create the composite.
     *
     * @param personalExtensionControl
     * @param parent
     * @param style
     * @param binding
     * @param application 
     */
    CallControl(PersonalExtensionControl personalExtensionControl, Composite parent, int style, CallControlBinding binding, Application application) {
        super(parent, style);
        mPersonalExtensionControl = personalExtensionControl;
        mBinding = binding;
        mBotInstrumenter = BotInstrumenter.getInstrumenter(getShell());
        // Supplies the answer/hang-up key shown in the answer and hang-up tooltips.
        mIdaPreferenceStorage = application.getComponent(IdaPreferenceStorage.class);
        setLayout(new GridLayout(1, false));

        // On disposal the clock task and its timer thread are stopped so no further ticks are
        // posted for disposed widgets.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                synchronized (mTimerTaskLock)
                {
                    if (mTimerTask != null) {
                        mTimerTask.cancel();
                    }
                }
                mTimeKeeperTimer.cancel();
            }
        });

        createContents();
    }

    /**
     * Applies the latest values in mText1..mText3 and mStarttime rather than values captured when
     * it was scheduled, so only the newest update of a batch is shown.
     */
    private final Runnable mUpdateCallInfoRunnable = new Runnable() {
        /**
         * Updates call information in the call control. Must be called from the SWT thread. Prefer
         * using updateCallInfo(..) to update call information.
         */
        @Override
        public void run() {
            // The delayed run may fire after the control is disposed, so it then does nothing.
            if (CallControl.this.isDisposed() || mCallerTextAbove.isDisposed()) {
                return;
            }

            mCallerTextAbove.setText(mText1.get());
            mCallerTextBelow.setText(mText2.get());
            mCallerTextWanted.setText(mText3.get());
            // The third line takes no space unless it has text; an empty mText3 hides the row and
            // closes the gap.
            UIHelper.setGridDataVisibility(mCallerTextWanted, mText3.get().length() > 0);

            // A positive start time starts the clock; startTimer ignores repeated calls while a
            // task runs, so later updates with another start time do not restart it until reset
            // stops it.
            if (mStarttime.get() > 0) {
                startTimer(mStarttime.get());
                mClock.setVisible(true);
            } else {
                mClock.setVisible(false);
            }

            // Layout callerText so the centering looks good
            mCallerTextAbove.getParent().layout(new Control[]{mCallerTextAbove, mCallerTextBelow, mCallerTextWanted});
            // Laying out the shell after this composite lets the window grow or shrink when the
            // text lines change length.
            layout();
            getShell().layout(new Control[]{CallControl.this});
        }
    };

    /**
     * Pending caller text lines and the call start time in epoch milliseconds, written by
     * updateCallInfo and reset from any thread and read by mUpdateCallInfoRunnable; a start time
     * of 0 means no clock.
     */
    private final AtomicReference<String> mText1 = new AtomicReference<>("");
    private final AtomicReference<String> mText2 = new AtomicReference<>("");
    private final AtomicReference<String> mText3 = new AtomicReference<>("");
    private final AtomicLong mStarttime = new AtomicLong(0);

    /**
     * Sets text information to display, updates are batched within CALL_INFO_TIMEOUT_MS to avoid
     * flooding the ui thread.
     * 
     * @param text1
     *            first line
     * @param text2
     *            second line
     * @param starttime
     */
    void updateCallInfo(String text1, String text2, String text3, long starttime) {
        // Values are stored before scheduling so the delayed runnable reads the newest set, even
        // if several updates arrive before it fires.
        mText1.set(text1);
        mText2.set(text2);
        mText3.set(text3);
        mStarttime.set(starttime);
        UI.asyncExec(new UIRunnable(CallControl.this) {

            @Override
            public void run() {
                // timerExec with a runnable that is already pending resets its timer instead of
                // adding a second run, which is what batches updates: calls at 0, 100 and 300 ms
                // give one paint at about 700 ms.
                getDisplay().timerExec(CALL_INFO_TIMEOUT_MS, mUpdateCallInfoRunnable);
            }
        });

    }

    /**
     * Resets the call control to the default progress empty state.
     */
    void reset() {
        LOG.debug("Resetting call control");

        // Stopping the clock and zeroing mStarttime here means a batched update still pending from
        // updateCallInfo shows empty text and keeps the clock hidden instead of restarting it.
        stopTimer();
        mText1.set("");
        mText2.set("");
        mText3.set("");
        mStarttime.set(0);

        UI.asyncExec(new UIRunnable(mCallerTextAbove, mCallerTextBelow, mClock) {
            @Override
            public void run() {
                mCallerTextAbove.setText("");
                mCallerTextBelow.setText("");
                mCallerTextWanted.setText("");
                UIHelper.setGridDataVisibility(mCallerTextWanted, false);
                mClock.setVisible(false);
                // The clock text is cleared so the next call shows 00:00 until its first tick.
                mClock.setText("00:00");
                setSoftphoneControlsEnabled(false);
                deactivateSoftphoneAnswerControl();
                deactivateNumberLookupIcon();
                mBtnVideo.setVisible(false);

                // The dialpad is toggled only when its exclude flag says it is shown; toggling an
                // already hidden dialpad would open it.
                final GridData dialpadLayoutData = (GridData) mDialpadControl.getLayoutData();
                if (!dialpadLayoutData.exclude) {
                    toggleDialpadVisibility();
                }
                pack();
            }
        });

        // The flags are cleared before reloadFromBinding posts its redraw, so the refreshed pause
        // image shows the idle state.
        mIsHolding.set(false);
        mHasAnswered.set(false);

        reloadFromBinding();

        // Clearing the number means the info button has nothing to look up until
        // activateNumberLookupIcon accepts a new one.
        mInfoLookupNumber.set(null);
        setToggleButtonEnabled(false);
    }

    /**
     * Redraws the four feature buttons from their bindings, whose images depend on the binding's
     * mute state, mIsHolding and whether the dialpad is excluded; the answer, hang-up and info
     * buttons are not refreshed here.
     */
    public void reloadFromBinding()
    {

        UI.asyncExec(new UIRunnable(mBtnDialpad, mBtnMute, mBtnPause,mBtnToggle) {
            @Override
            public void run() {
                UIHelper.updateImageButton(mBtnDialpad, mDialpadImageButtonBinding);
                UIHelper.updateImageButton(mBtnMute, mMuteImageButtonBinding);
                UIHelper.updateImageButton(mBtnPause, mPauseImageButtonBinding);
                UIHelper.updateImageButton(mBtnToggle, mToggleImageButtonBinding);
            }
        });


    }

    /**
     * Remove number lookup icon from call control ui.
     */
    void deactivateNumberLookupIcon() {
        UI.asyncExec(new UIRunnable(mBtnInfo, mButtonComposite) {
            @Override
            public void run() {
                mBtnInfo.setVisible(false);
                // Laying out the button row and its parent closes the space left by the hidden
                // icon.
                mButtonComposite.layout(new Control[]{mBtnInfo});
                mButtonComposite.getParent().layout();
            }
        });
    }

    /**
     * Activate number lookup icon in call control ui.
     */
    void activateNumberLookupIcon(String callerId) {
        // display any digits
        if ((callerId != null) && (callerId.length() > 0) && (callerId.matches("^[0-9]+$"))) {
            // Reached only for ids made entirely of ASCII digits: 0701234567 shows the icon, while
            // +46701234567, an empty string or null leaves both the icon and the stored number
            // unchanged.
            mInfoLookupNumber.set(callerId);
            UI.asyncExec(new UIRunnable(mBtnInfo) {
                @Override
                public void run() {
                    mBtnInfo.setVisible(true);
                    mBtnInfo.getParent().layout(new Control[]{mBtnInfo});
                }
            });
        }
    }

    /**
     * Activates the answer call control.
     *
     * @param autoAnswerOutgoing
     */
    void activateSoftphoneAnswerControl(final boolean autoAnswerOutgoing) {
        LOG.debug(String.format("Activating softphone answer control (autoAnswer=%b)",autoAnswerOutgoing));
        // The toggle button is hidden whenever the answer control is activated.
        setToggleButtonEnabled(false);

        UI.asyncExec(new UIRunnable(mAnswer) {
            @Override
            public void run() {
                // Clearing the answered flag on the UI thread, just before the image refresh,
                // makes the answer button show its active images again and accept one click.
                mHasAnswered.set(false);
                // Tooltips are rebuilt on each activation so a changed answer/hang-up key
                // preference shows on the next call; key A, for example, gives the suffix [CTRL +
                // A].
                String answerHangupKey = "[CTRL + " + mIdaPreferenceStorage.getAnswerHangupKey() + "]";
                mAnswer.setToolTipText(I18nString.Answer_Call.toString() + " " + answerHangupKey);
                mHangup.setToolTipText(I18nString.Hang_up_Call.toString() + " " + answerHangupKey);

                // Answer button is hidden when the call is answered automatically
                mAnswer.setVisible(!autoAnswerOutgoing);
                if (mAnswer != null && !mAnswer.isDisposed()) {
                    UIHelper.updateImageButton(mAnswer, mAnswerImageButtonBinding);
                }
            }
        });
    }

    /**
     * Activates the little feature controls.
     * 
     * @param enabled
     *            enable or disabled
     */
    void setSoftphoneControlsEnabled(final boolean enabled) {
        UI.asyncExec(new UIRunnable(mBtnDialpad, mBtnMute, mBtnPause, mAnswer, mButtonComposite) {
            @Override
            public void run() {
                // Enabling shows the three buttons only when the binding allows softphone
                // controls; disabling hides them regardless of the binding.
                if (enabled) {
                    setButtonVisibility(mBtnDialpad, mBinding.showSoftphoneControls());
                    setButtonVisibility(mBtnMute, mBinding.showSoftphoneControls());
                    setButtonVisibility(mBtnPause, mBinding.showSoftphoneControls());
                    if (mAnswer != null && !mAnswer.isDisposed()) {
                        UIHelper.updateImageButton(mAnswer, mAnswerImageButtonBinding);
                    }
                    // The toggle button is included so the row reflows around it as well.
                    mButtonComposite.layout(new Control[]{mBtnDialpad, mBtnMute, mBtnPause, mBtnToggle});
                    mButtonComposite.getParent().layout();
                } else {
                    setButtonVisibility(mBtnDialpad, false);
                    setButtonVisibility(mBtnMute, false);
                    setButtonVisibility(mBtnPause, false);
                }
            }
        });
    }

    void setToggleButtonEnabled(final boolean enabled)
    {
        UI.asyncExec(new UIRunnable(mBtnToggle) {
            @Override
            public void run() {
                // The toggle button is shown only when the caller enables it and the binding
                // allows the toggle control.
                setButtonVisibility(mBtnToggle, enabled && mBinding.showToggleControl());
                mButtonComposite.layout(new Control[]{mBtnToggle});
                mButtonComposite.getParent().layout();
            }
        });
    }

    /**
     * Hiding also sets RowData.exclude so RowLayout gives the button no space; the label must
     * carry RowData layout data, as every button in mButtonComposite does, or the cast fails.
     */
    private void setButtonVisibility(Label lbl, boolean isVisible){
        lbl.setVisible(isVisible);
        ((RowData) lbl.getLayoutData()).exclude = !isVisible;
    }

    /**
     * Deactivates the answer call control.
     */
    private void deactivateSoftphoneAnswerControl() {
        // Touches the widget directly, so it must run on the UI thread; reset calls it from its
        // posted runnable.
        mAnswer.setVisible(false);
    }

    /**
     * Indicate that the incoming call has been answered.
     */
    void setHasAnswered() {
        // Set at once on the calling thread so a click that lands before the image refresh is
        // already rejected by the answer binding.
        mHasAnswered.set(true);

        UI.asyncExec(new UIRunnable(mAnswer) {
            @Override
            public void run() {
                if (mAnswer != null && !mAnswer.isDisposed()) {
                    UIHelper.updateImageButton(mAnswer, mAnswerImageButtonBinding);
                }
            }
        });
    }

    /**
     * Create contents of the call control.
     */
    private void createContents() {
        // Create call group
        final Group group = new Group(this, SWT.NONE);
        group.setText(I18nString.Call.toString());
        final GridData groupGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        group.setLayoutData(groupGridData);
        final GridLayout groupLayout = UIHelper.createGridLayout(1, false);
        groupLayout.marginLeft = 10;
        groupLayout.marginRight = 10;
        groupLayout.marginTop = 10;
        groupLayout.marginBottom = 10;
        groupLayout.verticalSpacing = 5;
        group.setLayout(groupLayout);

        // Setup gridlayout for call control
        final Composite composite = new Composite(group, SWT.NONE);
        // Three-column grid: row one holds the upper caller line spanning two columns plus the
        // clock, rows two and three span all columns, and the last row holds answer, the
        // feature-button row and hang-up.
        composite.setLayout(new GridLayout(3, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // First line
        // Show line 1
        mCallerTextAbove = new Label(composite, SWT.NONE);
        mCallerTextAbove.setLayoutData(new GridData(SWT.LEAD, SWT.TOP, true, false, 2, 1));
        mCallerTextAbove.setFont(ResourceHolder.Fonts.STANDARD_LARGE.getFont());

        mClock = new Label(composite, SWT.NONE);
        mClock.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));

        // Second line
        // Show line 2
        mCallerTextBelow = new Label(composite, SWT.NONE);
        final GridData belowGridData = new GridData(SWT.LEAD, SWT.CENTER, true, false, 3, 1);
        mCallerTextBelow.setLayoutData(belowGridData);

        // Third line
        // Show line 3
        mCallerTextWanted = new Label(composite, SWT.NONE);
        final GridData wantedGridData = new GridData(SWT.LEAD, SWT.CENTER, true, false, 3, 1);
        // The third line starts excluded and takes space only once mUpdateCallInfoRunnable gives
        // it text.
        wantedGridData.exclude = true;
        mCallerTextWanted.setLayoutData(wantedGridData);

        // Answer button is hidden initially
        mAnswer = new Label(composite, SWT.NONE);
        mAnswer.setLayoutData(new GridData(SWT.LEAD, SWT.CENTER, false, false, 1, 1));
        // Stays hidden until activateSoftphoneAnswerControl shows it for a call without
        // auto-answer.
        mAnswer.setVisible(false);

        mButtonComposite = new Composite(composite, SWT.NONE);
        mButtonComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        final RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
        // Feature buttons sit in one centered row with no gaps and never wrap to a second line.
        rowLayout.justify = false;
        rowLayout.center = true;
        rowLayout.spacing = 0;
        rowLayout.wrap = false;
        mButtonComposite.setLayout(rowLayout);

        mHangup = new Label(composite, SWT.NONE);
        mHangup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        // The dialpad goes in the group below the grid rather than inside it, so opening it adds
        // height under the buttons.
        mDialpadControl = new DialpadControl(group, SWT.NONE, mBinding);
        mDialpadControl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

        String answerHangupKey = "[CTRL + " + mIdaPreferenceStorage.getAnswerHangupKey() + "]";
        mAnswer.setToolTipText(I18nString.Answer_Call.toString()+ " " + answerHangupKey);
        mHangup.setToolTipText(I18nString.Hang_up_Call.toString() + " " + answerHangupKey);

        mAnswerImageButtonBinding = new ImageButtonBinding() {

            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_31x31.getImage();
            }

            @Override
            public Image getRaisedImage() {
                // After answering, the button keeps its place but shows the inactive images.
                if (mHasAnswered.get()) {
                    return ResourceHolder.Images.PHONE_ANSWER_INACTIVE.getImage();
                }
                return ResourceHolder.Images.PHONE_ANSWER.getImage();
            }

            @Override
            public Image getSunkenImage() {
                if (mHasAnswered.get()) {
                    return ResourceHolder.Images.PHONE_ANSWER_INACTIVE_PRESSED.getImage();
                }
                return ResourceHolder.Images.PHONE_ANSWER_PRESSED.getImage();
            }

            @Override
            public void execute() {
                ExtensionState state = mPersonalExtensionControl.getCurrentState();

                // getAndSet makes answering one-shot per call: the first click sets the flag and
                // answers, while any later click, or one after setHasAnswered, only logs;
                // activateSoftphoneAnswerControl clears the flag for the next call.
                if (mHasAnswered.getAndSet(true)) {
                    LOG.warn("Call has already been answered");
                    return;
                }

                // A state other than RINGING is only logged; the answer is still sent.
                if (state != ExtensionState.RINGING) {
                    LOG.info("Answering call when channel state " + state + " != " + ExtensionState.RINGING);
                }
                LOG.info("Answering call using call control");

                mBinding.answer();
            }

        };
        UIHelper.createImageButton(mAnswer, mAnswerImageButtonBinding);

        // The hang-up binding is not kept in a field because its images never change; every click
        // calls hangup.
        UIHelper.createImageButton(mHangup, new ImageButtonBinding() {

            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_31x31.getImage();
            }

            @Override
            public Image getRaisedImage() {
                return ResourceHolder.Images.PHONE_HANGUP.getImage();
            }

            @Override
            public Image getSunkenImage() {
                return ResourceHolder.Images.PHONE_HANGUP_PRESSED.getImage();
            }

            @Override
            public void execute() {
                LOG.info("Manually hanging up call using call control");
                mBinding.hangup();
            }

        });

        // A new control is visible, so this first toggle hides the dialpad and sets exclude; it
        // runs before createExtendedControls, so the keypad binding already sees the dialpad as
        // hidden when its button is created.
        toggleDialpadVisibility();
        createExtendedControls();

        mBotInstrumenter.setId(mAnswer, BotID.ANSWER_LABEL);
        mBotInstrumenter.setId(mHangup, BotID.HANGUP_LABEL);
        mBotInstrumenter.setId(mCallerTextAbove, BotID.TEXT1_LABEL);
        mBotInstrumenter.setId(mCallerTextBelow, BotID.TEXT2_LABEL);

    }

    /**
     * Creates and defines the click-actions of the little feature controls.
     */
    private void createExtendedControls() {
        // Buttons appear in creation order: mute, toggle, dialpad, pause, info, video; each gets
        // RowData, which setButtonVisibility needs.
        mBtnMute = new Label(mButtonComposite, SWT.NONE);
        mBtnMute.setLayoutData(new RowData());

        mBtnToggle = new Label(mButtonComposite, SWT.NONE);
        mBtnToggle.setLayoutData(new RowData());

        mBtnDialpad = new Label(mButtonComposite, SWT.NONE);
        mBtnDialpad.setLayoutData(new RowData());

        mBtnPause = new Label(mButtonComposite, SWT.NONE);
        mBtnPause.setLayoutData(new RowData());

        mBtnInfo = new Label(mButtonComposite, SWT.NONE);
        mBtnInfo.setLayoutData(new RowData());
        // Info and video start hidden; info is shown only by activateNumberLookupIcon.
        mBtnInfo.setVisible(false);

        mBtnVideo = new Label(mButtonComposite, SWT.NONE);
        mBtnVideo.setLayoutData(new RowData());
        mBtnVideo.setVisible(false);

        mMuteImageButtonBinding = new ImageButtonBinding() {

            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_24x24.getImage();
            }

            @Override
            public Image getSunkenImage() {
                return ResourceHolder.Images.PHONE_MUTE_PRESSED.getImage();
            }

            @Override
            public Image getRaisedImage() {
                // The mute image is read from the binding's state, not from a flag kept here.
                if (mBinding.isCallMuted()) {
                    return ResourceHolder.Images.PHONE_MUTE_ACTIVE.getImage();
                }
                return ResourceHolder.Images.PHONE_MUTE.getImage();
            }

            @Override
            public void execute() {
                // The click also asks the binding, so the action always matches the binding's
                // current mute state.
                if (mBinding.isCallMuted()) {
                    mBinding.unmute();
                } else {
                    mBinding.mute();
                }
            }
        };

        mToggleImageButtonBinding = new ImageButtonBinding() {

            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_24x24.getImage();
            }

            @Override
            public Image getRaisedImage() {
                return ResourceHolder.Images.PHONE_TOGGLE.getImage();
            }

            @Override
            public Image getSunkenImage() {
                return ResourceHolder.Images.PHONE_TOGGLE_PRESSED.getImage();
            }

            @Override
            public void execute() {
                mBinding.toggle();
            }
        };

        mDialpadImageButtonBinding = new ImageButtonBinding() {

            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_24x24.getImage();
            }

            @Override
            public Image getRaisedImage() {
                final GridData dialpadLayoutData = (GridData) mDialpadControl.getLayoutData();
                // An excluded dialpad is hidden, so the plain keypad image is shown; an open one
                // shows the active image.
                if (dialpadLayoutData.exclude) {
                    return ResourceHolder.Images.PHONE_KEYPAD.getImage();
                }
                return ResourceHolder.Images.PHONE_KEYPAD_ACTIVE.getImage();
            }

            @Override
            public Image getSunkenImage() {
                return ResourceHolder.Images.PHONE_KEYPAD_PRESSED.getImage();
            }

            @Override
            public void execute() {
                toggleDialpadVisibility();
            }
        };

        mPauseImageButtonBinding = new ImageButtonBinding() {

            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_24x24.getImage();
            }

            @Override
            public Image getRaisedImage() {
                if (mIsHolding.get()) {
                    return ResourceHolder.Images.PHONE_PAUSE_ACTIVE.getImage();
                }
                return ResourceHolder.Images.PHONE_PAUSE.getImage();
            }

            @Override
            public Image getSunkenImage() {
                return ResourceHolder.Images.PHONE_PAUSE_PRESSED.getImage();
            }

            @Override
            public void execute() {
                if (mIsHolding.get()) {
                    mBinding.unhold();
                } else {
                    mBinding.hold();
                }
                // The local flag is flipped after calling hold or unhold and is never read back
                // from the binding, so the next redraw shows PHONE_PAUSE_ACTIVE while holding.
                mIsHolding.set(!mIsHolding.get());
            }
        };

        mInfoImageButtonBinding = new ImageButtonBinding() {

            @Override
            public Image getTransparentImage() {
                return ResourceHolder.Images.TRANSPARENT_24x24.getImage();
            }

            @Override
            public Image getSunkenImage() {
                return ResourceHolder.Images.PHONE_INFO_PRESSED.getImage();
            }

            @Override
            public Image getRaisedImage() {
                return ResourceHolder.Images.PHONE_INFO.getImage();
            }

            @Override
            public void execute() {
                // Sends the number stored by activateNumberLookupIcon; reset clears it and hides
                // this button together.
                mBinding.showContact(mInfoLookupNumber.get());
            }
        };

        // Each label is wired to its binding here; the video label gets no binding and only a
        // tooltip.
        UIHelper.createImageButton(mBtnMute, mMuteImageButtonBinding);
        UIHelper.createImageButton(mBtnToggle, mToggleImageButtonBinding);
        UIHelper.createImageButton(mBtnDialpad, mDialpadImageButtonBinding);
        UIHelper.createImageButton(mBtnPause, mPauseImageButtonBinding);
        UIHelper.createImageButton(mBtnInfo, mInfoImageButtonBinding);


        mBtnMute.setToolTipText(I18nString.Microphone_onoff.toString());
        mBtnPause.setToolTipText(I18nString.Park_Call.toString());
        mBtnDialpad.setToolTipText(I18nString.SHOW_KEYPAD.toString());
        mBtnToggle.setToolTipText(I18nString.Move_the_calls_between_fixed_extension_and_mobile.toString());
        mBtnVideo.setToolTipText(I18nString.Start_video.toString());

        mBotInstrumenter.setId(mBtnMute, BotID.MUTE_LABEL);
        mBotInstrumenter.setId(mBtnToggle, BotID.TOGGLE_LABEL);
        mBotInstrumenter.setId(mBtnDialpad, BotID.DIALPAD_LABEL);
        mBotInstrumenter.setId(mBtnPause, BotID.PAUSE_LABEL);
        mBotInstrumenter.setId(mBtnInfo, BotID.INFO_LABEL);
    }

    /**
     * Begin the clockwork
     * 
     * @param startTime
     *            starttime in millis
     */
    private void startTimer(final long startTime) {
        // A new task object is built on each call, but it is scheduled only when no task is
        // already running.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                UI.asyncExec(new UIRunnable(CallControl.this) {
                    @Override
                    public void run() {
                        // Elapsed time is printed as a UTC instant so no local zone offset shifts
                        // it: 125000 ms shows 02:05, and from one hour up hours appear, so 3725000
                        // ms shows 01:02:05.
                        long delta = System.currentTimeMillis() - startTime;
                        if (delta < 3600000L) {
                            mClock.setText(DateTimeFormat.forPattern("mm:ss").withZone(DateTimeZone.UTC).print(delta));
                        } else {
                            mClock.setText(DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.UTC).print(delta));
                        }
                        // The clock text changes width as it grows, so its parent is laid out
                        // again on each tick.
                        mClock.getParent().layout(new Control[]{mClock});
                    }
                });
            }
        };

        // The check and the assignment share the lock so two quick updates cannot schedule two
        // clock tasks.
        synchronized (mTimerTaskLock) {
            if (mTimerTask != null) {
                return;
            }

            mTimerTask = timerTask;
            // Ticks start at once and repeat every 300 ms, each posting its redraw to the UI
            // thread.
            mTimeKeeperTimer.scheduleAtFixedRate(mTimerTask, 0L, 300L);
        }
    }

    /**
     * Stop the clockwork
     */
    private void stopTimer() {
        synchronized (mTimerTaskLock) {
            if (mTimerTask != null) {
                // Nulling the field after cancelling lets the next startTimer schedule a fresh
                // task.
                mTimerTask.cancel();
                mTimerTask = null;
            }
        }
    }

    /**
     * Shows or hides the little dialpad
     */
    private void toggleDialpadVisibility() {
        // The new state is the inverse of the current visibility, and exclude is kept as its
        // inverse, which reset and the keypad image read as the visible flag.
        final boolean visible = !mDialpadControl.getVisible();
        final GridData dialpadLayoutData = (GridData) mDialpadControl.getLayoutData();
        dialpadLayoutData.exclude = !visible;
        mDialpadControl.setVisible(visible);
        // Laying out from the shell with the dialpad as the changed control resizes every ancestor
        // to open or close its space.
        mDialpadControl.getShell().layout(new Control[]{mDialpadControl});
    }

}
