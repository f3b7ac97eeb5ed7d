/*
 * Lays out the general settings page: check boxes bound to boolean preferences, plus two spinners
 * whose values are written straight to integer preferences, the audio repeat interval and the
 * callback delay. Selection listeners keep dependent controls enabled in step with the check boxes
 * above them. Modify listeners validate spinner text and show any problem in one shared balloon
 * tooltip placed at that spinner. save first runs canSave, which validates both spinners, and only
 * then commits every control, while reset reverts every control to the stored values. The beta
 * check box exists only when the updater reports beta access and is null otherwise.
 */
package se.valtatix.lisa.gui.settings;

import static se.valtatix.i18n.I18nString.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolTip;

import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaPreferenceStorage;
import se.valtatix.lisa.LisaRuntimeConfig;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.updater.ApplicationUpdater;

public class GeneralSettingsComposite extends Composite {

	/**
	 * Widget ids stored under KEY with setData so SWTBot tests can find controls by id; the
	 * private constructor stops any instance being made.
	 */
	public static class SWTBOT {
		public static final String KEY = "org.eclipse.swtbot.widget.key";
		public static final String REPEATING_CALL_ALERT_ID = "repeating-call-alert";
		public static final String REPEATING_PARKED_CALL_ALERT_ID = "repeating-parked-call-alert";
		public static final String CLEAR_SEARCH_FIELD_ID = "clear-search-field";
		public static final String INTERVAL_ID = "settings-interval";
		public static final String CHAT_ENABLED_ID = "chat-enabled";
		public static final String SHOW_GHOST_FIRST_IN_SEARCHES = "show-ghost-first-in-searches";
		public static final String USE_SCREEN_READER = "use-screen-reader";
		public static final String CHAT_NOTIFICATION = "chat_notification";
		public static final String ALLOW_INCOMING_CALLS = "allow_incoming_calls";
		public static final String SOUND_ON_INCOMING_CALLS = "sound_on_incoming_calls";
		public static final String UPLOAD_LOGS = "log_uploader_enabled";

		private SWTBOT() {}
	}

	final BooleanPreferenceButton mSoundOnCall;
	final Spinner mInterval;
	final ToolTip mToolTip;
	final BooleanPreferenceButton mRepeatingQueueCallAlert;
	final BooleanPreferenceButton mClearSearchFieldAfterTransfer;
	final BooleanPreferenceButton mShowGhostFirstInSearches;
	final BooleanPreferenceButton mUseScreenReader;
	final BooleanPreferenceButton mNotification;
	final BooleanPreferenceButton mAllowIncomingCalls;
	final BooleanPreferenceButton mUseCallbackOnRedirect;
	final Spinner mCallbackDelay;
	final LisaPreferenceStorage mPrefs;
	final BooleanPreferenceButton mRepeatingParkedCallAlert;
	final BooleanPreferenceButton mBetaUser;
	final BooleanPreferenceButton mSendLogs;
	final Lisa mApplication;

	private static final int INDENT = 40;
	/**
	 * Bounds applied to the callback delay spinner and read back by validate.
	 */
	public static final int MIN_CALLBACK_DELAY = 10;
	public static final int MAX_CALLBACK_DELAY = 60;

	GeneralSettingsComposite(final Lisa application, Composite parent, LisaRuntimeConfig config, final LisaPreferenceStorage prefs) {
		super(parent, SWT.NONE);

		mApplication = application;
		mPrefs = prefs;

		setLayout(new GridLayout(1, true));

		mSoundOnCall = new BooleanPreferenceButton(this, SWTBOT.SOUND_ON_INCOMING_CALLS, Sound_on_incoming_call, prefs.soundOnIncomingCalls);
		// Turning sound off disables both repeat alerts and the interval; besides user selection,
		// this runs once during construction, after the repeat alerts exist, and after reset.
		mSoundOnCall.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				boolean enable = mSoundOnCall.getSelection();

				mRepeatingQueueCallAlert.setEnabled(enable);
				mRepeatingParkedCallAlert.setEnabled(enable);
				mInterval.setEnabled(enable && (mRepeatingQueueCallAlert.getSelection() || mRepeatingParkedCallAlert.getSelection()));
			}
		});

		Composite wrapper = new Composite(this, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.center = true;
		wrapper.setLayout(layout);

		Label repeatLabel = new Label(wrapper, SWT.NONE);
		repeatLabel.setText(Repeat_audio_notice_every.toString());
		mInterval = new Spinner(wrapper, SWT.BORDER);
		mInterval.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		mInterval.setData(SWTBOT.KEY, SWTBOT.INTERVAL_ID);
		// The spinner holds the interval to 5..90, and validate reads these same bounds back for
		// its message.
		mInterval.setMinimum(5);
		mInterval.setMaximum(90);
		mInterval.setSelection(prefs.alertOnCallsInterval.get());
		// One tooltip on the shell serves both spinners, so only one warning shows at a time.
		mToolTip = new ToolTip(getShell(), SWT.BALLOON | SWT.ICON_WARNING);

		// Re-validates on every text change, so a typed value that is out of range or not a number
		// shows a warning at once.
		mInterval.addModifyListener(new ModifyListener() {
			int previousValue = mInterval.getSelection();

			@Override
			public void modifyText(ModifyEvent modifyEvent) {
				String message = validate(mInterval);
				if (message != null) {
					showErrorMessage(message, mInterval);
				} else {
					hideErrorMessage();
				}
			}
		});

		Label secondsWhenLabel = new Label(wrapper, SWT.NONE);
		secondsWhenLabel.setText(seconds_when.toString() + ":");

		mRepeatingQueueCallAlert = new BooleanPreferenceButton(this, SWTBOT.REPEATING_CALL_ALERT_ID, There_are_calls_in_queue, prefs.alertOnCalls);
		GridData gd = new GridData();
		gd.horizontalIndent = INDENT;
		mRepeatingQueueCallAlert.setLayoutData(gd);

		mRepeatingParkedCallAlert = new BooleanPreferenceButton(this, SWTBOT.REPEATING_PARKED_CALL_ALERT_ID, There_are_parked_calls, prefs.alertOnParkedCall);
		GridData gd1 = new GridData();
		gd1.horizontalIndent = INDENT;
		mRepeatingParkedCallAlert.setLayoutData(gd1);

		// The interval stays enabled while sound is on and either repeat alert is checked.
		Listener repeatingCallAlertListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				mInterval.setEnabled(mSoundOnCall.getSelection() && (mRepeatingQueueCallAlert.getSelection() || mRepeatingParkedCallAlert.getSelection()));
			}
		};

		mRepeatingQueueCallAlert.addListener(SWT.Selection, repeatingCallAlertListener);
		mRepeatingParkedCallAlert.addListener(SWT.Selection, repeatingCallAlertListener);

		// Sets the first enabled states of the repeat alerts and the interval.
		mSoundOnCall.notifyListeners(SWT.Selection, null);

		mClearSearchFieldAfterTransfer = new BooleanPreferenceButton(this, SWTBOT.CLEAR_SEARCH_FIELD_ID, Clear_search_field_after_completed_transfer, prefs.clearSearchFieldOnTransfer);

		mShowGhostFirstInSearches = new BooleanPreferenceButton(this, SWTBOT.SHOW_GHOST_FIRST_IN_SEARCHES, Show_Ghost_First_In_Searches, prefs.showGhostsFirstInSearches);
		mShowGhostFirstInSearches.setToolTipText(Show_Ghost_First_In_Searches_Tooltip.toString());

		mUseScreenReader = new BooleanPreferenceButton(this, SWTBOT.USE_SCREEN_READER, Use_Screen_Reader, prefs.useScreenReader);

		mNotification = new BooleanPreferenceButton(this, SWTBOT.CHAT_NOTIFICATION, SHOW_INFO_INCOMING_CALLS, prefs.showNotification);

		mAllowIncomingCalls = new BooleanPreferenceButton(this, SWTBOT.ALLOW_INCOMING_CALLS, Allow_queue_calls_when_having_inactive_call, prefs.allowIncomingCalls);

		mUseCallbackOnRedirect = new BooleanPreferenceButton(this, "use_callback_on_redirect", Use_callback_on_redirect, prefs.getUseCallbackOnRedirect());
		Composite callbackDelayWrapper = new Composite(this, SWT.NONE);
		GridData callbackDelayData = new GridData();
		callbackDelayData.horizontalIndent = INDENT;
		callbackDelayWrapper.setLayoutData(callbackDelayData);

		callbackDelayWrapper.setLayout(new GridLayout(3, false));
		Label callbackDelayLabel = new Label(callbackDelayWrapper, SWT.NONE);

		callbackDelayLabel.setLayoutData(new GridData());
		callbackDelayLabel.setText(Time_to_wait_before_callback.toString() + ": ");

		mCallbackDelay = new Spinner(callbackDelayWrapper, SWT.BORDER);
		mCallbackDelay.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		mCallbackDelay.setMinimum(MIN_CALLBACK_DELAY);
		mCallbackDelay.setMaximum(MAX_CALLBACK_DELAY);
		// The delay spinner starts enabled only when callback on redirect is checked.
		mCallbackDelay.setSelection(prefs.getCallbackOnRedirectDelay().get());
		mCallbackDelay.setEnabled(mUseCallbackOnRedirect.getSelection());
		mCallbackDelay.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent modifyEvent) {
				// Called for its side effect of showing or hiding the tooltip; the result is
				// ignored here.
				canSaveSpinnerValue(mCallbackDelay);
			}
		});

		Label secondsLabel = new Label(callbackDelayWrapper, SWT.NONE);
		secondsLabel.setText(seconds.toString());
		secondsLabel.setLayoutData(new GridData());

		mSendLogs = new BooleanPreferenceButton(this, SWTBOT.UPLOAD_LOGS, Automatically_send_usage_information, prefs.getLogUploaderEnabled());

		// Without beta access the field stays null, which is why save and reset test it first.
		if (ApplicationUpdater.hasBetaAccess()) {
			mBetaUser = new BooleanPreferenceButton(this, "is_beta_user", Beta_user_one_liner, prefs.getIsBetaUser());
			mBetaUser.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The disclaimer appears only when the box becomes checked; unchecking shows
					// nothing.
					if (((Button) event.getSource()).getSelection()) {
						CustomMessageBox cmb = new CustomMessageBox(getShell(), 34032);
						cmb.setTitle(Beta_user_disclaimer_title.toString());
						cmb.setMessage(Beta_user_disclaimer_text.toString());
						cmb.open();
					}
				}
			});
		} else {
			mBetaUser = null;
		}
		// Each toggle reloads the stored delay into the spinner, dropping any unsaved edit, then
		// enables the spinner to match the box.
		mUseCallbackOnRedirect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				boolean useCallback = mUseCallbackOnRedirect.getSelection();
				mCallbackDelay.setSelection(prefs.getCallbackOnRedirectDelay().get());
				mCallbackDelay.setEnabled(useCallback);
			}
		});
	}

	/**
	 * Returns null when the spinner text is an integer within the spinner's own minimum and
	 * maximum, and otherwise a message. With 5..90, "95" gives the between-5-and-90 message, while
	 * "abc" or an empty string fails parsing and gives the digits-only message.
	 */
	private String validate(Spinner spinner) {
		String string = spinner.getText();
		String message = null;
		try {
			int value = Integer.parseInt(string);

			int maximum = spinner.getMaximum();
			int minimum = spinner.getMinimum();
			if (value > maximum || value < minimum) {
				message = format(The_value_must_be_between_d_and_d, minimum, maximum);
			}
		} catch (Exception ex) {
			message = Only_digits_are_allowed.toString();
		}

		return message;
	}

	private void showErrorMessage(String message, Spinner spinner) {
		if (message != null) {

			// Bounds are relative to the spinner's parent, so the bottom-right corner is mapped
			// from the parent to display coordinates, which the tooltip location expects.
			Rectangle rect = spinner.getBounds();
			mToolTip.setLocation(getDisplay().map(spinner.getParent(), null, rect.x + rect.width, rect.y + rect.height));
			mToolTip.setMessage(message);
			mToolTip.setVisible(true);
		}
	}

	private void hideErrorMessage() {
		mToolTip.setVisible(false);
		mInterval.setForeground(null);
	}

	/**
	 * Short-circuits: when the interval is invalid the delay is not checked at all, so the tooltip
	 * shows the interval's problem first.
	 */
	public boolean canSave() {
		return canSaveSpinnerValue(mInterval) && canSaveSpinnerValue(mCallbackDelay);
	}

	/**
	 * Validates and updates the shared tooltip in one step, returning true when the value may be
	 * stored.
	 */
	private boolean canSaveSpinnerValue(Spinner spinner) {
		String message = validate(spinner);

		if (message != null) {
			showErrorMessage(message, spinner);
		} else {
			hideErrorMessage();
		}

		return message == null;
	}

	/**
	 * Does nothing, and reports nothing, when either spinner is invalid. Both spinner texts reach
	 * Integer.valueOf only after canSave has just checked that they parse and lie in range.
	 */
	public void save() {
		if (canSave()) {
			mSoundOnCall.save();
			mRepeatingQueueCallAlert.save();
			mRepeatingParkedCallAlert.save();
			mPrefs.alertOnCallsInterval.set(Integer.valueOf(mInterval.getText()));
			mClearSearchFieldAfterTransfer.save();
			mShowGhostFirstInSearches.save();
			mUseScreenReader.save();
			mAllowIncomingCalls.save();
			mUseCallbackOnRedirect.save();
			mPrefs.getCallbackOnRedirectDelay().set(Integer.valueOf(mCallbackDelay.getText()));
			mSendLogs.save();
			// Unlike mBetaUser, this field is always assigned in the constructor.
			if (mNotification != null) {
				mNotification.save();
			}
			if (mBetaUser != null) {
				mBetaUser.save();
			}
		}
	}

	/**
	 * Reverts every control to its stored value. Button.setSelection sends no Selection event, so
	 * the enabled states that follow the check boxes are set again here.
	 */
	public void reset() {
		mRepeatingQueueCallAlert.cancel();
		mRepeatingParkedCallAlert.cancel();
		mInterval.setSelection(mPrefs.alertOnCallsInterval.get());
		mClearSearchFieldAfterTransfer.cancel();
		mShowGhostFirstInSearches.cancel();
		mUseScreenReader.cancel();
		mNotification.cancel();
		mAllowIncomingCalls.cancel();
		mUseCallbackOnRedirect.cancel();
		mCallbackDelay.setSelection(mPrefs.getCallbackOnRedirectDelay().get());
		mCallbackDelay.setEnabled(mUseCallbackOnRedirect.getSelection());
		mSoundOnCall.cancel();
		mSoundOnCall.notifyListeners(SWT.Selection, null);
		mSendLogs.cancel();

		if (mBetaUser != null) {
			mBetaUser.cancel();
		}
	}
}
