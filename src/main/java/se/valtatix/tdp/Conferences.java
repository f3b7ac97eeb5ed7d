/*
 * Keeps a local copy of the conferences, replaced from the API on demand or every 20 seconds by a
 * daemon thread while polling is enabled. It broadcasts on the event bus whether the set of
 * conferences changed, was refreshed or failed to load. The outer mLock guards the list for the
 * API callbacks and the readers, while the updater thread has its own monitor for pause and
 * resume. startScheduledPolling starts or resumes the thread, stopScheduledPolling pauses it and
 * releaseApplicationResources ends it. The static call method dials a conference and keys in its
 * PIN as DTMF tones once the call connects.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.ForbiddenException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.client.ApiClient;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ConferenceMemberDTO;
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.api.internal.resource.ConferencesResource;
import se.valtatix.api.internal.util.RequestConfig;
import se.valtatix.eventbus.EventBus;
import se.valtatix.ida.CallControlBinding;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.utils.DirectFuture;

/**
 * Retrieves and parses Conferences
 * 
 *
 */
public class Conferences implements Application.ApplicationComponent {

	private static final Logger LOG = LoggerFactory.getLogger(Conferences.class);

	/**
	 * The text form appears in log messages and names the failed operation in onConferencesError.
	 */
	public static enum ConferenceAction {

		GET("get"), UPDATE("update");

		private String mText;

		private ConferenceAction(String text) {
			this.mText = text;
		}

		@Override
		public String toString() {
			return mText;
		}

	}

	private final Application mApplication;
	private final ApiClient mApiClient;

	private final Object mLock = new Object();
	private List<ConferenceDTO> mConferences = new ArrayList<>();

	private ConferencesUpdater mUpdater;
	private AtomicBoolean mUpdaterStarted;

	private static final RequestConfig REQUEST_CONFIG = new RequestConfig(new RequestConfig.RequestParam[] {
			RequestConfig.RequestParam.LIVE, RequestConfig.RequestParam.CONTACT });

	public Conferences(Application application, ApiClient apiClient) {
		this.mApplication = application;
		this.mApiClient = apiClient;
		this.mUpdater = new ConferencesUpdater();
		this.mUpdaterStarted = new AtomicBoolean();
		this.mUpdaterStarted.set(false);
	}

	public void startScheduledPolling() {
		// getAndSet lets only the first caller start the thread, since Thread.start throws
		// IllegalThreadStateException on a second call; later calls only resume polling.
		if (!mUpdaterStarted.getAndSet(true)) {
			mUpdater.start();
		}
		mUpdater.runScheduledUpdate(true);
	}

	public void stopScheduledPolling() {
		// Pausing interrupts the thread, so an ongoing 20 s sleep ends and the loop goes back to
		// waiting without fetching again.
		mUpdater.runScheduledUpdate(false);
	}

	/**
	 * With update true, the fetch runs through the ApiClient and the list is replaced in onResult.
	 * With false, the cached list is wrapped in a DirectFuture without contacting the server.
	 */
	public Future<List<ConferenceDTO>> getConferences(boolean update) {
		if (update) {
			return mApiClient.execute(new ApiClient.InternalApiRunnable<ConferencesResource, List<ConferenceDTO>>() {
				@Override
				public List<ConferenceDTO> run(ConferencesResource resource) {
					return resource.getConferences(REQUEST_CONFIG);
				}

				@Override
				public void onResult(List<ConferenceDTO> result) {
					if (result != null) {
						synchronized (mLock) {
							// This must run before clear(), because it compares against the
							// previous contents.
							boolean newConferences = conferencesHasChanged(result);
							mConferences.clear();
							mConferences.addAll(result);
							// For example, old keys {A, B} and received {A, C} fire
							// onNewConferences, while received {B, A} fires onConferencesUpdated,
							// which is sent on every successful poll even when nothing changed.
							if (newConferences) {
								mApplication.getEventBus().getProxy(ConferencesCallback.class).onNewConferences();
							} else {
								mApplication.getEventBus().getProxy(ConferencesCallback.class).onConferencesUpdated();
							}
						}
					}
				}

				public void onError(ApiClient.ApiClientException e) {
					handleError(e, ConferenceAction.GET);
				}
			});
		} else {
			synchronized (mLock) {
				// A copy, so a refresh that arrives while the caller iterates does not change it.
				return new DirectFuture<List<ConferenceDTO>>(Collections.unmodifiableList(new ArrayList<>(mConferences)));
			}
		}
	}

	/**
	 * Update the passed conference on the server. On success, the conference returned by the server
	 * replaces the outdated copy in the local list.
	 * @param key
	 * @param conference
	 */
	public void updateConference(final ConferenceEntityKey key, final ConferenceDTO conference) {
		mApiClient.execute(new ApiClient.InternalApiRunnable<ConferencesResource, ConferenceDTO>() {
			@Override
			public ConferenceDTO run(ConferencesResource resource) {
				return resource.updateConference(key, conference);
			}
			
			@Override
			public void onResult(ConferenceDTO conference) {
				// The entry with the same key is removed and the server copy is appended at the
				// end; if no local entry has that key, the result is dropped and no event fires.
				ConferenceDTO outdatedConference = null;
				synchronized (mLock) {
					for(ConferenceDTO c : mConferences) {
						if(c.getKey().equals(conference.getKey())) {
							outdatedConference = c;
							break;
						}
					}
					if(outdatedConference != null) {
						mConferences.remove(outdatedConference);
						mConferences.add(conference);
						mApplication.getEventBus().getProxy(ConferencesCallback.class).onConferencesUpdated();
					}
				}
			}
			
			public void onError(ApiClient.ApiClientException e) {
				handleError(e, ConferenceAction.UPDATE);
			}
		});
	}

	public List<ConferenceDTO> getConferences() {
		synchronized (mLock) {
			return Collections.unmodifiableList(new ArrayList<>(mConferences));
		}
	}

	/**
	 * Linear search by key; returns null when absent, including before the first fetch has
	 * completed.
	 */
	public ConferenceDTO getConference(ConferenceEntityKey conferenceKey) {
		synchronized (mLock) {
			for (ConferenceDTO conference : mConferences) {
				if (conference.getKey().equals(conferenceKey)) {
					return conference;
				}
			}
		}
		return null;
	}

	public static void call(ConferenceDTO conference, Application app, final CallControlBinding callControl) {
		// Any missing piece, including a number without an E.164 form, makes the call a silent
		// no-op.
		if (conference == null || conference.getNumber() == null || conference.getNumber().getE164() == null || app == null || callControl == null) {
			return;
		}

		((CallControlEvents) app.getEventBus().getProxy(CallControlEvents.class)).call(conference.getNumber().getE164(),
				new Softphone.SoftphoneCallAdapter() {
					public void onCallConnected(Softphone.SoftphoneCall call) {
						// The PIN is keyed in on a separate daemon thread, so the 100 ms pauses
						// between tones do not block the thread that delivers the connected event.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								if (conference.getPin() != null) {
									generateDTMF(conference.getPin(), callControl);
								}
							}
						});
						t.setName("conference-autopin-thread");
						t.setDaemon(true);
						t.start();
					};
				});
	}

	/**
	 * Each character is matched against the DTMFType digits, and characters with no matching type
	 * are skipped. Each sent tone is followed by a 100 ms pause, so a four-digit PIN takes about
	 * 400 ms; an interrupt only shortens a pause.
	 */
	private static void generateDTMF(final String s, final CallControlBinding callControl) {

		for (int i = 0; i < s.length(); i++) {
			for (CallControlBinding.DTMFType dtmfType : CallControlBinding.DTMFType.values()) {
				if (s.charAt(i) == dtmfType.getDigit()) {
					callControl.sendDTMF(dtmfType);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Ignore
					}
				}
			}
		}
	}

	private void handleError(ApiClient.ApiClientException e, ConferenceAction action) {
		// Forbidden responses are logged without a stack trace and raise no event; any other
		// failure is logged with the exception and broadcast as onConferencesError for the action.
		if (e.getCause() != null && e.getCause() instanceof ForbiddenException) {
			LOG.warn(String.format("Not authorized to %s conferences", action.toString()));
		} else {
			LOG.warn(String.format("Failed to %s conferences", action.toString()), e);
			mApplication.getEventBus().getProxy(ConferencesCallback.class).onConferencesError(action);
		}
	}

	public interface ConferencesCallback {
		@EventBus.Callback void onNewConferences();
		@EventBus.Callback void onConferencesUpdated();
		@EventBus.Callback void onConferencesError(ConferenceAction action);

		/**
		 * Empty implementations, so a listener overrides only the callbacks it needs.
		 */
		public abstract class Adapter implements ConferencesCallback {
			@Override
			public void onNewConferences() {

			}
			@Override
			public void onConferencesUpdated() {

			}
			@Override
			public void onConferencesError(ConferenceAction action) {

			}
		}
	}

	/**
	 * Compares keys only, so a change to a name or to the members alone counts as unchanged. Sizes
	 * are checked first, then each received key is looked up in the current list; for example,
	 * current {A, B} and received {B, A} returns false.
	 */
	private boolean conferencesHasChanged(List<ConferenceDTO> received) {
		
		if(received.size() != mConferences.size()) {
			return true;
		}
		
		for(ConferenceDTO conf1 : received) {
			boolean found = false;
			for(ConferenceDTO conf2 : mConferences) {
				if(conf1.getKey().equals(conf2.getKey())) {
					found = true;
					break;
				}
			}
			
			if(!found) {
				return true;
			}
		}
		
		return false;
		
	}
	@SuppressWarnings("unused")
	private void dump(List<ConferenceDTO> conferences) {
		LOG.info("########### Conference dump #############");
		for(ConferenceDTO conference : conferences) {
			LOG.info("Name: " + conference.getName());
			LOG.info("Pin: " + (conference.getPin() != null ? "<set>" : "<none>"));
			LOG.info("State: " + conference.getState());
			
			LOG.info("Members:");
			for(ConferenceMemberDTO member : conference.getConferenceMembers()) {
				LOG.info("    " + (member.getContact() != null ? member.getContact().getFirstName() + " " + member.getContact().getLastName() : member.getNumber()));
			}
			LOG.info("");
		}
		LOG.info("#########################################");
	}
	
	@Override
	public void releaseApplicationResources() {
		// Clears the list and ends the updater loop; the thread is asked to exit only if its loop
		// has started.
		synchronized (mLock) {
			if(!mConferences.isEmpty()) {
				mConferences.clear();
			}
		}
		if(mUpdater.isRunning()) {
			mUpdater.exit();
		}
	}

	@Override
	public boolean hasApplicationResources() {
		return !mConferences.isEmpty() || mUpdater.isRunning();
	}
	
	private class ConferencesUpdater extends Thread {

		private static final long UPDATE_INTERVAL_MS = 1000 * 20;

		/**
		 * Starts paused, so the thread blocks in wait until the first runScheduledUpdate(true).
		 */
		private volatile boolean mPaused = true;
		private volatile boolean mRunning = false;
		/**
		 * A separate monitor for pause and resume; it shadows the outer mLock, so inside this
		 * class mLock never refers to the list lock.
		 */
		private final Object mLock = new Object();

		private ConferencesUpdater() {
			setDaemon(true);
			setName("conference-update-thread");
		}

		public void run() {
			try {
				mRunning = true;
				LOG.info("Conferences update thread started");
				// Each pass waits while paused, requests a fetch without awaiting the returned
				// future, then sleeps 20 s; only exit() ends the loop.
				while (mRunning) {
					try {
						synchronized (mLock) {
							while (mPaused) {
								mLock.wait();
							}
						}
						getConferences(true);
						Thread.sleep(UPDATE_INTERVAL_MS);
					} catch (InterruptedException e) {
						// This might be OK if we are currently running scheduled updates
						// If mRunning == true then we are OK after this iteration.
						// If mRunning == false then the user has shut down and nobody cares.
					}
				}
			} finally {
				LOG.info("Conferences update thread stopped");
			}
		}

		private void runScheduledUpdate(boolean run) {
			if (run) {
				// The flag is cleared before notifyAll, so the woken thread's re-check of mPaused
				// lets it leave the wait loop.
				mPaused = false;
				synchronized (mLock) {
					mLock.notifyAll();
				}
			} else {
				mPaused = true;
				interrupt();
			}
		}

		private void exit() {
			// mRunning is cleared before the interrupt, so an interrupted sleep or wait falls
			// through to a loop check that ends the thread.
			mRunning = false;
			interrupt();
		}

		private boolean isRunning() {
			return mRunning;
		}

	}

}
