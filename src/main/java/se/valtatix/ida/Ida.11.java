/*
 * Main window controller of the desktop calling client. It handles search-bar text: "!" commands,
 * filtering the list on the selected tab and working out a callable number. It also reloads the
 * call log, voicemail, chat history and profiles, plays voicemail through the softphone, and tears
 * everything down on shutdown. Worker threads and the UI thread share state through
 * AtomicReference and AtomicBoolean fields. Slow or network work runs through runOnOtherThread or
 * the ApiClient, and widget updates are posted back with UI.asyncExec, UI.syncExec or
 * Display.asyncExec.
 */
package se.valtatix.ida;

import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.dto.VoiceMessageDTO;
import se.valtatix.api.internal.resource.ExtensionsResource;
import se.valtatix.commons.util.PhoneNumberUtils;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.control.BuddyListComposite;
import se.valtatix.ida.control.DesktopTabFolder;
import se.valtatix.ida.control.PersonalExtensionControl;
import se.valtatix.ida.control.VoicemailListComposite;
import se.valtatix.ida.shell.QueueWindow;
import se.valtatix.ida.shell.SettingsWindow;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.DemoUtils;
import se.valtatix.tdp.ProgressWindow;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.Voicemail;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.cdr.CDRListComposite;
import se.valtatix.tdp.debug.ReportingAppender;
import se.valtatix.tdp.debug.UIWatchdog;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.gui.NavigatableList;
import se.valtatix.tdp.gui.ReleaseInfoControl;
import se.valtatix.tdp.gui.contact.ContactCompositeListener;
import se.valtatix.tdp.gui.platform.Toolkit;
import se.valtatix.tdp.messaging.ChatHistoryListComposite;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.messaging.ConversationShell2;
import se.valtatix.tdp.notification.NotificationService;
import se.valtatix.tdp.updater.ApplicationUpdater;
import se.valtatix.tdp.utils.MemTrace;
import se.valtatix.tdp.viewablecontact.ContactAdapter;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.ExtensionTracker;

public final class Ida extends Application implements WinLogin.WinLoginListener
{
	/**
	 * Told of the user logout as the second-to-last step of shutdownCleanup.
	 */
	private static ReportingAppender REPORTING_APPENDER;
	private static Logger LOGGER;

	/**
	 * Severity passed to setStatusMessage; the code shown uses only INFO and ERROR.
	 */
	public enum StatusMessageType
	{
		SUCCESS,
		ERROR,
		INFO
	}

	private final IdaPreferenceStorage mPreferenceStorage;
	private DesktopConfiguration mConfiguration;
	private Shell mShell;
	private Text mSearchBar;

	/**
	 * Starts at one and is counted down once, as the very last step of shutdownCleanup, so a
	 * thread waiting on it only wakes after all cleanup has finished.
	 */
	private final CountDownLatch mCleanupLatch = new CountDownLatch(1);
	/**
	 * Cleared near the end of shutdownCleanup, after the phone account has been destroyed.
	 */
	private final AtomicBoolean mIsStarted = new AtomicBoolean(false);

	/** The Softphone instance. May be null. */
	private Softphone mPhone;
	/** The number that can be called. Typically from the search bar.*/
	private final AtomicReference<String> mCallableNumber = new AtomicReference<>();
	/** The current active phone call. Null when there is no active call. */
	private AtomicReference<Softphone.SoftphoneCall> mActiveCall = new AtomicReference<>();

	private ProgressWindow mProgressWindow;
	private ExtensionTracker mExtensionTracker;
	/**
	 * Returns true for any text starting with "!", even an unknown command, and then always clears
	 * the search bar. For example, "!foo" does nothing, empties the bar and returns true, while
	 * "foo" returns false and leaves the text in place.
	 */
	private boolean handleBuiltinCommands() {
		boolean handled = false;
		final String text = mSearchBar.getText();

		if (text != null && text.startsWith("!")) {
			LOGGER.info("User issued command: '" + text + "'");

			if ("!reset".equals(text)) {
				resetFullState();
			} else if ("!threads".equals(text)) {
				UIWatchdog.dumpThreads();
			} else if ("!disconnect".equals(text)) {
				mHomeTopClient.getTopConnection().dropConnection();
			} else if ("!resync".equals(text)) {
				mHomeTopClient.resync();
			} else if ("!memory".equals(text)) {
				Utils.logMemoryUsage();
			} else if ("!nativecrash".equals(text)) {
				// Deliberately writes to address 0 to crash natively
				final Pointer inaccessible = new Pointer(0L);
				inaccessible.write(0L, new byte[] { 6, 6, 6 },
						0, 1);
			} else if ("!uicrash".equals(text)) {
				((Object)null).toString();
			} else if ("!classloaders".equals(text)) {
				LOGGER.info("Class-loaders (relative Ida):\n{}",
						Utils.serializeClassLoaders(Ida.class.getClassLoader()));
			} else if (text.matches("^!sipport [0-9]+$")) {
				final String[] tokens = text.split(" ");
				try {
					mPreferenceStorage.setDefaultSipPort(Integer.valueOf(tokens[1]));
					
					final CustomMessageBox cmb = new CustomMessageBox(
							mShell, SWT.SHELL_TRIM);

					cmb.setMessage("RESTART FOR EFFECT");
					cmb.setTitle("RESTART");

					cmb.open();
				}
				catch (final Exception e) {
					LOGGER.warn("Failed to set default SIP port", e);
				}
			} else if ("!crash".equals(text)) {
				// Runs on its own named thread, so the NullPointerException is uncaught on that
				// thread rather than on the UI thread.
				new Thread() {
					{
						setName("application-crasher-thread");
					}
					public void run() {
						((Object) null).toString();
					}
				}.start();
			} else if (text.startsWith("!exit ")) {
				// The text after the first space must parse as an integer. There is no catch here,
				// so "!exit x" throws NumberFormatException out of this method, while "!exit 3"
				// calls shutdown(3).
				shutdown(Integer.valueOf(text.split(" ")[1]));
			} else if (text.equals("!update")) {
				getComponent(ApplicationUpdater.class).checkForUpdate();
			} else if (text.equals("!check")) {
				// Opens a 640x480 child window that shows the release information control for this
				// application.
				final Shell shell = Toolkit.getPlatformToolkit().createShell(mShell, SWT.SHELL_TRIM);
				new ReleaseInfoControl(shell, SWT.NONE, Ida.this);
				shell.setLayout(new FillLayout());
				shell.setSize(640, 480);
				shell.open();
			} else if (text.equals("!memtrace")) {
				MemTrace.print(true);
			}

			// Runs for every "!" command, including unknown ones, so the command text never gets
			// filtered as a search term.
			mSearchBar.setText("");

			handled = true;
		}

		return handled;
	}

	/**
	 * The order matters. Preferences are written first, then windows are closed synchronously on
	 * the UI thread, then the active call is hung up, component resources are released,
	 * notifications are stopped and the phone account is destroyed. Only after all of that is the
	 * started flag cleared, the appender notified and the latch released.
	 */
	private void shutdownCleanup() {
		LOGGER.info("Cleaning up...");

		mPreferenceStorage.writeAllPreferences();
		mProgressWindow.close();
		disposeContent();

		// getAndSet(null) takes the call out of the shared reference, so it is hung up at most
		// once even if another thread clears it at the same time.
		final Softphone.SoftphoneCall activeCall = mActiveCall.getAndSet(null);
		if (activeCall != null) {
			activeCall.hangup();
		}

		// A false result does not stop cleanup; it only logs a dump of the application state, and
		// the remaining steps still run.
		if (!releaseComponentResources()) {
			LOGGER.warn("Some application resources were not reclaimed:\n" + dumpApplicationState());
		}

		NotificationService.shutdown();

		if (mPhone != null) {
			PhoneAccount.getInstance().destroyAccount(mPhone);
			mPhone.clearListeners();
		}

		mIsStarted.set(false);

		LOGGER.info("Cleanup complete.");

		REPORTING_APPENDER.onUserLogout();
		mCleanupLatch.countDown();
	}

	private void disposeContent() {
		// syncExec blocks this thread until the UI thread has closed the windows, so the resources
		// released afterwards are no longer in use by open windows.
		UI.syncExec(new UI.UIRunnable() {
			@Override
			public void run() {
				if (mQueueWindowRef.get() != null) {
					// getAndSet(null) clears the reference as the window is closed.
					mQueueWindowRef.getAndSet(null).close();
				}

				if (mConversationShell2 != null) {
					mConversationShell2.close();
				}
				
				final SettingsWindow settingsWindow = mSettingsWindowRef
						.getAndSet(null);
				if (settingsWindow != null) {
					settingsWindow.dispose();
				}

				resetContent();
			}
		});
	}
	
	/**
	 * Tab indexes map as 0 buddy list, 1 call log, 2 chat history and 3 voicemail. Any other index
	 * leaves the lists unfiltered, leaves the callable number as it was and sends no resize.
	 */
	private void filterOn(final String... terms) {
		NavigatableList contentComposite = null;
		
		if (mTabFolder.getSelectionIndex() == 0) {
			contentComposite = mBuddyListComposite;
		} else if (mTabFolder.getSelectionIndex() == 1) {
			contentComposite = mCDRListComposite;
		} else if (mTabFolder.getSelectionIndex() == 3) {
			contentComposite = mVoicemailListComposite;
		} else if (mTabFolder.getSelectionIndex() == 2) {
			contentComposite = mChatHistoryListComposite;
		}
		
		if (contentComposite != null) {
			contentComposite.filter(terms);
			
			if (mSearchBar.getText() != null) {
				// The country code comes from the logged-in contact's fixed number first, then
				// from the mobile number, and stays null if neither exists. The trimmed search
				// text is parsed with that code, so a local-format number can become callable.
				final ContactDTO loggedInContact = mContactDirectory2.getLoggedInExtension().getContact();
				String countryCode = null;
				if (loggedInContact.getFixed() != null) {
					countryCode = loggedInContact.getFixed().getCountryCode();
				} else if (loggedInContact.getMobile() != null) {
					countryCode = loggedInContact.getMobile().getCountryCode();
				}
				final PhoneNumberUtils.ValtatixNumber valtatixNumber = new PhoneNumberUtils.ValtatixNumber(mSearchBar.getText().trim(), countryCode);
				setCallableNumber(valtatixNumber.getNumber());
			}
			
			// The synthetic Resize event makes the shell lay out again after the list contents
			// have changed size.
			mShell.notifyListeners(SWT.Resize, null);
		}
	}
	
	/**
	 * Uses the same tab-index mapping as filterOn; an index outside 0 to 3 does nothing.
	 */
	private void navigateDown() {
		final int selectionIndex = mTabFolder.getSelectionIndex();
		if (selectionIndex == 0) {
			mBuddyListComposite.selectNext();
		} else if (selectionIndex == 1) {
			mCDRListComposite.selectNext();
		} else if (selectionIndex == 2) {
			mChatHistoryListComposite.selectNext();
		} else if (selectionIndex == 3) {
			mVoicemailListComposite.selectNext();
		}
	}
	
	private void navigateUp() {
		final int selectionIndex = mTabFolder.getSelectionIndex();
		if (selectionIndex == 0) {
			mBuddyListComposite.selectPrevious();
		} else if (selectionIndex == 1) {
			mCDRListComposite.selectPrevious();
		} else if (selectionIndex == 2) {
			mChatHistoryListComposite.selectPrevious();
		} else if (selectionIndex == 3) {
			mVoicemailListComposite.selectPrevious();
		}
	}

	/**
	 * mCallableNumber is non-null only while a prompt is on show. With a linked call, the prompt
	 * offers an announced transfer. Otherwise it offers a call only if the tracker can place calls
	 * and the configuration has SIP. In every other case, including an uncallable number, the
	 * number is cleared and the status text emptied.
	 */
	private void setCallableNumber(final String number) {
		final String sanitizedNumber = Utils.getSanitizedCallableNumber(number);

		if (!IdaUtility.isCallableNumber(sanitizedNumber)) {
			mCallableNumber.set(null);
			setStatusMessage(StatusMessageType.INFO, "", false);
		} else {
			mCallableNumber.set(sanitizedNumber);
			final Call call = mExtensionTracker.getLinkedCall();
			if (call != null) {
				setStatusMessage(StatusMessageType.INFO, I18nString.Enter_Announced_transfer_to.toString() + " " + DemoUtils.getDemoExtension(sanitizedNumber), false);
			} else if (mExtensionTracker.canPlaceCall() && mConfiguration.hasSIP()) {
				setStatusMessage(StatusMessageType.INFO, I18nString.Enter_Call_to.toString() + " " + DemoUtils.getDemoExtension(sanitizedNumber), false);
			} else {
				setStatusMessage(StatusMessageType.INFO, "", false);
				mCallableNumber.set(null);
			}
		}
	}

	private void reloadCDRs() {
		mApiClient.execute(new ApiClient.InternalApiRunnable<ExtensionsResource, List<LoggedCallDTO>>()
		{
			@Override
			public List<LoggedCallDTO> run(final ExtensionsResource resource) {
				final ContactDirectory2 cd2 = getComponent(ContactDirectory2.class);
				final ExtensionDTO loggedIn = cd2.getLoggedInExtension();

				// Passes the logged-in extension's key with three null arguments to fetch that
				// extension's logged calls.
				return resource.getLoggedCalls(loggedIn.getKey(),
						null, null, null);
			}

			@Override
			public void onResult(final List<LoggedCallDTO> result) {
				Collections.sort(result, new Comparator<LoggedCallDTO>()
				{
					@Override
					public int compare(final LoggedCallDTO o1, final LoggedCallDTO o2) {
						// The arguments are compared in reverse order, so the list is sorted
						// newest first: a call starting later is placed before one starting
						// earlier.
						return o2.getStartTime().compareTo(o1.getStartTime());
					}
				});

				UI.asyncExec(new UI.UIRunnable(mShell, mCDRListComposite) {
					@Override
					public void run() {
						// Profiles are shown in the call log unless the configuration has tight
						// BLF and the user has turned profile display off.
						mCDRListComposite.recreate(
								result,
								!mConfiguration.hasTightBlf() ||
								mPreferenceStorage.getShowProfiles());
						
						// The resize is posted as a separate task after recreate, so the layout
						// runs once the new rows exist.
						UI.asyncExec(new UI.UIRunnable(mCDRListComposite, mShell) {
							@Override
							public void run() {
								mShell.notifyListeners(SWT.Resize, null);
							}
						});
					}
				});
			}

			public void onError(final ApiClient.ApiClientException e) {
				LOGGER.warn("Failed to retrieve logged calls",
						e);
				setStatusMessage(StatusMessageType.ERROR, I18nString.An_error_occurred_when_fetching_call_list.toString(), true);
			}
		});
	}

	private DesktopApplicationMenu mAppMenu;
	private ConversationShell2 mConversationShell2;
	/**
	 * These window references can be touched from several threads; closing code takes ownership
	 * with getAndSet(null) so each window is closed once.
	 */
	private AtomicReference<QueueWindow> mQueueWindowRef = new AtomicReference<>();
	private AtomicReference<SettingsWindow> mSettingsWindowRef = new AtomicReference<>();
	/**
	 * Holds the profile list most recently fetched by refetchProfileInformation.
	 */
	private AtomicReference<List<Profile>> mCurrentProfilesRef =
			new AtomicReference<>();
	private ApplicationHomeTopClient mHomeTopClient;
	private ChatResources mChatResources;
	private ContactDirectory2 mContactDirectory2;
	private DesktopTabFolder mTabFolder;
	private BuddyListComposite mBuddyListComposite;
	private CDRListComposite mCDRListComposite;
	private ChatHistoryListComposite mChatHistoryListComposite;
	private VoicemailListComposite mVoicemailListComposite;
	private Voicemail mVoicemail;
	private MessagesWaiting mMessagesWaiting;
	private PersonalExtensionControl mPersonalExtensionControl;
	private ApiClient mApiClient;

	/** Fetches a voicemail and plays it back through the softphone. */
	private final class VoicemailRunnable implements Runnable
	{
		/**
		 * Each playback gets its own instance. mIsRunning is cleared by stopPlayback so that a
		 * stop arriving while the file is still downloading keeps the player from starting, and
		 * mIsDone is set once the fetch and any start have finished.
		 */
		private final Voicemail.VoiceMessage mVoiceMessage;
		private final Runnable mStoppedRunnable;
		private final AtomicReference<Softphone.SoftphonePlayer> mPlayer =
				new AtomicReference<>();
		private final AtomicBoolean mIsRunning = new AtomicBoolean(true);
		private final AtomicBoolean mIsDone = new AtomicBoolean(false);

		public VoicemailRunnable(
				final se.valtatix.tdp.Voicemail.VoiceMessage voiceMessage,
				final Runnable stoppedRunnable) {
			mVoiceMessage = voiceMessage;
			mStoppedRunnable = stoppedRunnable;
		}

		/**
		 * Can be called before any player exists; then only the cleared flag keeps playback from
		 * starting. The stopped callback always runs.
		 */
		public void stopPlayback()
		{
			mIsRunning.set(false);
			final Softphone.SoftphonePlayer player = mPlayer.get();
			if (player != null) {
				player.stopPlayback();
			}
			mStoppedRunnable.run();
		}

		public boolean isDone()
		{
			return mIsDone.get();
		}

		@Override
		public void run() {
			try {
				// Runs on a worker thread, since fetching the voicemail file may block. The
				// mailboxes are refreshed once the fetch has finished.
				final File voicemailSound = IdaUtility.fetchVoicemail(
						mVoicemail, mVoiceMessage);
				
				reloadVoicemails();

				final Softphone.SoftphonePlayerListener listener = new Softphone.SoftphonePlayerListener()
				{
					// Clears the player reference on every stop, but refreshes the mailboxes only
					// when playback reached the end of the file.
					public void onStop(final Softphone.SoftphonePlayer player,
							final boolean eof) {
						mPlayer.set(null);
						if (eof) {
							reloadVoicemails();
						}
					}
				};

				// Checked after the download, so a stop requested during the fetch prevents
				// playback.
				if (mIsRunning.get()) {
					mPlayer.set(mPhone.playFile(voicemailSound, listener,
							mPreferenceStorage.getReceiveLevel()));
					// Posted to the display thread because this code runs on a worker thread and
					// the status display is a widget.
					mShell.getDisplay().asyncExec(new Runnable()
					{
						@Override
						public void run() {
							setStatusMessage(StatusMessageType.INFO,
									I18nString.Playing_voicemail.toString() + "...", true);
						}
					});
				}

				mIsDone.set(true);
			} catch (final IOException e) {
				LOGGER.error("Player", e);
			}
		}
	}

	/**
	 * Keeps at most one current VoicemailRunnable. A list update that arrives while one exists is
	 * deferred through mPendingVoicemailReload and applied when playback is stopped.
	 */
	private final VoicemailListComposite.VoicemailCallback mVoicemailCallback = new VoicemailListComposite.VoicemailCallback()
	{
		private final AtomicBoolean mPendingVoicemailReload = new AtomicBoolean(
				false);
		private final AtomicReference<VoicemailRunnable> mCurrentVoicemail = new AtomicReference<VoicemailRunnable>();

		@Override
		public void stopPlayback() {
			LOGGER.info("Stopping playback of voicemail");
			final VoicemailRunnable voicemailRunnable = mCurrentVoicemail
					.getAndSet(null);
			if (voicemailRunnable != null) {
				voicemailRunnable.stopPlayback();
				// The pending reload is consumed only when there was a runnable to stop; otherwise
				// the flag stays as it is.
				if (mPendingVoicemailReload.getAndSet(false)) {
					recreateVoicemailGUI();
				}
			}
		}

		@Override
		public void startPlayback(final Voicemail.VoiceMessage voiceMessage,
				final Runnable playbackStopped) {
			// Stops any previous playback first, which also runs that playback's stopped callback
			// before the new one is registered.
			stopPlayback();
			LOGGER.info("Starting playback of voicemail "
					+ voiceMessage.getUniqueId() + " (duration: "
					+ voiceMessage.getDurationInSeconds() + ")");
			setStatusMessage(StatusMessageType.INFO, I18nString.Fetching_voicemail.toString() + "...", false);
			final VoicemailRunnable voicemailRunnable = new VoicemailRunnable(
					voiceMessage, playbackStopped);
			mCurrentVoicemail.set(voicemailRunnable);
			runOnOtherThread(voicemailRunnable);
		}

		@Override
		public void updateVoicemails() {
			// The voicemail list is not rebuilt while a playback is current; the rebuild waits for
			// stopPlayback.
			final VoicemailRunnable voicemailRunnable = mCurrentVoicemail.get();
			if (voicemailRunnable != null) {
				mPendingVoicemailReload.set(true);
			} else {
				recreateVoicemailGUI();
			}
		}

		@Override
		public void deleteVoicemail(final Voicemail.VoiceMessage voiceMessage) {
			// Both steps run off the UI thread, and playback is stopped before the message is
			// removed.
			runOnOtherThread(new Runnable()
			{
				@Override
				public void run() {
					stopPlayback();
					mVoicemail.removeVoiceMessage(voiceMessage);
				}
			});
		}
	};

	private void reloadChatHistory() {
		runOnOtherThread(new Runnable()
		{
			@Override
			public void run() {
				mChatResources.reloadChatHistory();
			}
		});
	}

	private void reloadVoicemails() {
		mVoicemail.updateMailboxes();
	}

	/**
	 * The mailboxes are read and the waiting-message count is set on the calling thread; only the
	 * list rebuild is posted to the UI thread. Playback controls are enabled only when the
	 * configuration has both a softphone and softphone loading.
	 */
	private void recreateVoicemailGUI() {
		final Map<String, List<Voicemail.VoiceMessage>> voicemails = mVoicemail
				.getMailboxes();

		setMWI(voicemails);

		UI.asyncExec(new UI.UIRunnable(mVoicemailListComposite) {
			@Override
			public void run() {
				mVoicemailListComposite.recreate(voicemails,
						mConfiguration.hasSoftphone() && mConfiguration.hasLoadSoftphone(), mVoicemailCallback);
			}
		});
	}

	/**
	 * Stores the profiles, passes the first active one to the personal extension control and
	 * updates the menu. Queue members are refreshed only if any queues exist. An authentication
	 * failure shuts down with code 17; other client errors are only logged.
	 */
	private void refetchProfileInformation() {
		runOnOtherThread(new Runnable()
		{
			@Override
			public void run() {
				try {
					final List<Profile> profiles = mHomeTopClient.getHomeUser().getProfiles();

					mCurrentProfilesRef.set(profiles);

					for (final Profile profile : profiles) {
						if (profile.isActive()) {
							mPersonalExtensionControl.setProfile(
									profile);
							break;
						}
					}

					mAppMenu.updateProfiles(profiles);

					if (!mHomeTopClient.getQueues().isEmpty()) {
						mHomeTopClient.refreshQueueMembers();
					}
				} catch (final HomeClient.HomeClientAuthenticationException e) {
					LOGGER.warn("Authentication error when fetching profiles",
							e);

					shutdown(17);
				} catch (final HomeClient.HomeClientException e) {
					LOGGER.warn("An error occurred when fetching profiles", e);
				}
			}
		});
	}

	/**
	 * Counts unread messages across all mailboxes; for example, two mailboxes with 2 and 1 unread
	 * messages give 3.
	 */
	private void setMWI(final Map<String, List<Voicemail.VoiceMessage>> voicemails) {
		int unread = 0;
		for (final String key : voicemails.keySet()) {
			for (final Voicemail.VoiceMessage voiceMessage : voicemails.get(key)) {
				if (voiceMessage.getState().equals(
						VoiceMessageDTO.VoiceMessageState.unread)) {
					unread++;
				}
			}
		}
		mMessagesWaiting.setMessagesWaiting(unread);
	}
	
	/**
	 * Forwards contact actions to the desktop action binding. SMS opens a message window only when
	 * the adapter has a contact, otherwise it logs a warning, and calls always go through
	 * callFixed.
	 */
	private final ContactCompositeListener mContactCompositeListener = new ContactCompositeListener() {
		@Override
		public void onSMS(final ContactAdapter contactAdapter, final String value) {
			if(contactAdapter != null && contactAdapter.getContact() != null) {
				mDesktopActionBinding.openMessageWindow2(contactAdapter.getContact());
			} else {
				LOGGER.warn("Unable to send SMS");
			}
		}
		
		@Override
		public void onEmail(final String email) {
			mDesktopActionBinding.email(email);
		}

		@Override
		public void onCall(final String number) {
			mDesktopActionBinding.callFixed(number);
		}
	};

	/**
	 * Grouping needs both the group-BLF configuration and the user preference. Personal and shared
	 * contacts each need the external-contacts configuration as well as their own preference.
	 */
	private BuddyListComposite.BuddyGroupBinding mBuddyGroupBinding = new BuddyListComposite.BuddyGroupBinding()
	{
		@Override
		public boolean isGroupingEnabled() {
			return mConfiguration.hasGroupBlf() && mPreferenceStorage.getExtensionGrouping();
		}

		@Override
		public boolean isGroupOpen(final String groupname) {
			return mPreferenceStorage.isGroupOpen(groupname);
		}

		@Override
		public void setGroupOpen(final String groupname, final boolean open) {
			mPreferenceStorage.setGroupOpen(groupname, open);	
		}

		@Override
		public boolean showPersonalContacts() {
			return mConfiguration.hasExternalContacts() && mPreferenceStorage.getShowPersonalContacts();
		}

		@Override
		public boolean showSharedContacts() {
			return mConfiguration.hasExternalContacts() && mPreferenceStorage.getShowSharedContacts();
		}

		@Override
		public IdaPreferenceStorage.PbxNumbersDisplay getPbxNumbersDisplay() {
			return mPreferenceStorage.getPbxNumbersDisplay();
		}
	}; 
}
