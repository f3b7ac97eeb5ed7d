/*
 * Keeps a registry of monitored extensions keyed by a-number. Each one is paired with an
 * ExtensionTracker that follows its live state and an ExtensionObservable that turns tracker
 * callbacks into java.util.Observable notifications. Callers register through addExtension, or
 * through addExtensionTracker for a tracker built elsewhere, and then read state through
 * getObservable and getExtension. setConnected passes connection changes on to every tracker, and
 * one tracker may be marked as the personal extension so listings can leave it out. All maps are
 * concurrent and the personal reference is atomic, so lookups can run from any thread, and
 * releaseApplicationResources stops every tracker and empties all state.
 */
package se.valtatix.tdp.extension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Utils;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListener;

public class ExtensionHandler implements Application.ApplicationComponent
{
	private static final Logger LOG = LoggerFactory.getLogger(ExtensionHandler.class);
	
	/**
	 * Holds the Extension objects passed to addExtension, keyed by a-number. Trackers registered
	 * through addExtensionTracker do not appear here, so getExtension and listExtensions do not
	 * see them.
	 */
	private final Map<String, Extension> mExtensionList;
	/**
	 * Keyed by the same a-number as mExtensionObservableMap; add and removeExtension fill and
	 * empty the two maps together.
	 */
	private final Map<String, ExtensionTracker> mExtensionTrackerMap;
	private final Map<String, ExtensionObservable> mExtensionObservableMap;
		
	/**
	 * Only setPersonalExtensionTracker writes this, never add. It is null until that call and
	 * again after releaseApplicationResources.
	 */
	private final AtomicReference<ExtensionTracker> mPersonalExtensionRef = new AtomicReference<ExtensionTracker>();

	private final EventBus mEventBus;
	
	public ExtensionHandler(EventBus eventBus)
	{
		mExtensionList = new ConcurrentHashMap<>();
		mExtensionTrackerMap = new ConcurrentHashMap<>();
		mExtensionObservableMap = new ConcurrentHashMap<>();
		mEventBus = eventBus;
	}
	
	/**
	 * Returns the tracker that now follows the extension. Null input throws
	 * IllegalArgumentException, and an a-number that already has a tracker throws
	 * IllegalStateException.
	 */
	public ExtensionTracker addExtension(Extension extension)
	{
		if (extension == null)
			throw new IllegalArgumentException("Extension must not be null");
		ExtensionTracker tracker = getExtensionTracker(extension);
		if (tracker == null)
			tracker = add(extension);
		else
			throw new IllegalStateException("Extension already added " + extension.getAnumber());
		mExtensionList.put(extension.getAnumber(), extension);
		return tracker;
	}
	
	public ExtensionTracker addExtensionTracker(ExtensionTracker et)
	{
		return add(et);
	}
	
	/**
	 * The tracker is built on the shared event bus and initialised before it is wired up, because
	 * the observable created in add reads the tracker's extension.
	 */
	private ExtensionTracker add(Extension extension)
	{
		ExtensionTracker et = new ExtensionTracker(mEventBus);
		et.init(extension);
		return add(et);
	}
	
	/**
	 * The observable is subscribed as a tracker listener so state callbacks reach it, then both
	 * are indexed by a-number. An existing entry with the same a-number is replaced without its
	 * old tracker being stopped.
	 */
	private ExtensionTracker add(ExtensionTracker extensionTracker)
	{
		ExtensionObservable observer = new ExtensionObservable(extensionTracker.getExtension());
		extensionTracker.addListener(observer);
		mExtensionTrackerMap.put(extensionTracker.getExtension().getAnumber(), extensionTracker);
		mExtensionObservableMap.put(extensionTracker.getExtension().getAnumber(), observer);
		return extensionTracker;
	}

	/**
	 * Matches by a-number, so any Extension object with the same a-number works. The tracker is
	 * stopped before it and its observable are dropped, and unknown extensions are ignored.
	 */
	public void removeExtension(Extension extension)
	{
		ExtensionTracker tracker = getExtensionTracker(extension);
		if (tracker != null)
		{
			String anum = tracker.getExtension().getAnumber();
			tracker.stop();
			mExtensionObservableMap.remove(anum);
			mExtensionTrackerMap.remove(anum);
			mExtensionList.remove(anum);
		}
	}

	/**
	 * Reads the a-number directly, so a null extension throws NullPointerException.
	 */
	public ExtensionTracker getExtensionTracker(Extension extension)
	{
		return mExtensionTrackerMap.get(extension.getAnumber());
	}
	
	public boolean isMonitoring(String anumber)
	{
		return mExtensionTrackerMap.containsKey(anumber);
	}
	
	/**
	 * Only trackers registered at the time of the call are updated; trackers added later keep
	 * whatever state they start with.
	 */
	public void setConnected(boolean connected)
	{
		if (connected)
		{
			for (ExtensionTracker extensionTracker : mExtensionTrackerMap.values())
			{
				extensionTracker.setConnected();
			}
		}
		else
		{
			for (ExtensionTracker channelTracker : mExtensionTrackerMap.values())
			{
				channelTracker.setDisconnected();
			}			
		}
	}
	
	public ExtensionObservable getObservable(String anumber)
	{
		return mExtensionObservableMap.get(anumber);
	}
	
	public Extension getExtension(String anumber)
	{
		return mExtensionList.get(anumber);
	}
	
	public void setPersonalExtensionTracker(ExtensionTracker et)
	{
		mPersonalExtensionRef.set(et);
	}
	
	public ExtensionTracker getPersonalExtensionTracker()
	{
		return mPersonalExtensionRef.get();
	}
	
	/**
	 * Always returns a fresh list that callers may modify. The personal extension is excluded by
	 * identity (!=), not by a-number, so it is left out only when the tracker holds the same
	 * object stored by addExtension. With no personal tracker set, every extension is returned.
	 */
	public List<Extension> listExtensions(boolean includePersonalExtension)
	{
		ArrayList<Extension> extensions; 
		if (includePersonalExtension)
		{
			extensions = new ArrayList<>(mExtensionList.values());
		}
		else
		{
			extensions = new ArrayList<>();
			ExtensionTracker et = getPersonalExtensionTracker();
			Extension personalExtension = null;
			if (et != null)
				personalExtension = et.getExtension();
			for (Extension e : mExtensionList.values())
			{
				if (e != personalExtension)
					extensions.add(e);
			}
		}
		return extensions;
	}
	
	/**
	 * Picks the most complete name: trimmed first and last name joined by one space, else
	 * whichever one is non-blank, else the a-number; null input yields the localized generic
	 * label. For example, first name "  X " with last name "   " returns "X".
	 */
	public static String createDisplayName(Extension extension)
	{
		if (extension == null)
			return I18nString.Extension.toString();
		
		String firstname = extension.getFirstname() != null ? extension.getFirstname().trim() : null;
		String lastname = extension.getLastname() != null ? extension.getLastname().trim() : null;
		if (firstname != null && lastname != null && firstname.length() > 0 && lastname.length() > 0)
			return firstname + " " + lastname;
		
		if (firstname != null && firstname.length() > 0)
			return firstname;
		
		if (lastname != null && lastname.length() > 0)
			return lastname;
		
		return extension.getAnumber();
	}
		
	/**
	 * Each listener callback updates atomic fields and then notifies observers, which read the
	 * current values through the getters. notifyObservers reaches observers only after setChanged,
	 * so callbacks that skip setChanged send nothing.
	 */
	public final static class ExtensionObservable extends Observable implements ExtensionTrackerListener
	{
		
		private final AtomicBoolean mAvailableForChat = new AtomicBoolean(false);
		private final AtomicBoolean mAvailableForVideo = new AtomicBoolean(false);
		/**
		 * Starts true, unlike the chat and video flags. init (when a profile name exists) and
		 * onProfileUpdated overwrite it from the extension's availability.
		 */
		private final AtomicBoolean mAvailableProfile = new AtomicBoolean(true);
		private final AtomicReference<String> mProfileDescription = new AtomicReference<>();
		private final AtomicReference<String> mProfileDuration = new AtomicReference<>();
		private final AtomicReference<String> mProfileOperatorNote = new AtomicReference<>();
		private final AtomicReference<ExtensionState> mState = new AtomicReference<>();		
		
		
		private ExtensionObservable(Extension extension)
		{
			init(extension);
		}
		
		/**
		 * Seeds all fields from the extension snapshot. Without a profile name the availability
		 * flag keeps its default and the description becomes the missing-profile text, while a
		 * null extension gives AVAILABLE with empty duration and note. The closing refresh has no
		 * observers to reach, since init runs only from the constructor.
		 */
		private void init(Extension extension)
		{
			if (extension != null)
			{
				mState.set(extension.getAvailable() ? ExtensionState.AVAILABLE : ExtensionState.UNVAILABLE);
				String profileName = extension.getActiveProfileName();
				if (profileName != null)
				{
					setProfileAvailable(extension.getAvailable());
					mProfileDescription.set(I18n.trProfileDescription(profileName));
				}
				else
					mProfileDescription.set(I18nString.Missing_profile_information.toString());
				mProfileOperatorNote.set(extension.getOperatornote());
				setProfileDuration(extension);
			}
			else
			{
				mState.set(ExtensionState.AVAILABLE);
				mProfileDescription.set(I18nString.Missing_profile_information.toString());
				mProfileDuration.set("");
				mProfileOperatorNote.set("");
			}
			refresh();
		}
		
		/**
		 * The duration is an empty string when there is no end date, otherwise the localized
		 * "until" word followed by the formatted date, so the getter never returns null after
		 * init.
		 */
		private void setProfileDuration(Extension extension)
		{
			StringBuilder text = new StringBuilder();
			Date until = extension.getActiveProfileUntil();			
			if (until != null)
			{				
				text.append(I18nString.until.toString()).append(" ").append(Utils.getFormattedProfileEndDate(until));			
			}			
			mProfileDuration.set(text.toString());
		}
		
		/**
		 * Forces a notification even when no field changed.
		 */
		public void refresh()
		{
			setChanged();
			notifyObservers();
		}
		

		/**
		 * Each flag marks the observable changed only if its value flipped; if neither did,
		 * notifyObservers does nothing. For example, (true, false) followed by (true, false) sends
		 * one notification.
		 */
		public void setAvailable(boolean chat, boolean video)
		{
			if (chat != mAvailableForChat.getAndSet(chat))
				setChanged();
			if (video != mAvailableForVideo.getAndSet(video))
				setChanged();
			
			notifyObservers();
		}
		
		public boolean isAvailableForChat()
		{
			return mAvailableForChat.get();
		}
		

		public boolean isAvailableForVideo()
		{
			return mAvailableForVideo.get();
		}


		@Override
		public void onVoicemailChanged(ExtensionTracker extensionTracker)
		{}

		@Override
		public void onDisconnect(ExtensionTracker extensionTracker)
		{
			// The state stays UNKNOWN until onReconnect copies the tracker's current state back.
			mState.set(ExtensionState.UNKNOWN);
			setChanged();
			notifyObservers();
		}

		@Override
		public void onProfileUpdated(ExtensionTracker extensionTracker)
		{
			// Rereads availability, description, note and duration from the tracker's extension,
			// then always notifies.
			Extension extension = extensionTracker.getExtension();
			setProfileAvailable(extension.getAvailable());
			mProfileDescription.set(I18n.trProfileDescription(extension.getActiveProfileName()));
			mProfileOperatorNote.set(extension.getOperatornote());
			setProfileDuration(extensionTracker.getExtension());
			refresh();
		}		

		public ExtensionState getCurrentState()
		{	
			return mState.get();
		}	
		
		public void setProfileAvailable(boolean available)
		{
			mAvailableProfile.set(available);			
		}
		
		public boolean isProfileAvailable()
		{
			return mAvailableProfile.get();
		}
		
		public String getCurrentProfileDescription()
		{		
			return mProfileDescription.get();
		}
		
		public String getCurrentProfileDuration()
		{	
			return mProfileDuration.get();
		}
		
		public String getCurrentOperatorNote()
		{			
			return mProfileOperatorNote.get();
		}

		@Override
		public void onNewCall(Call call)
		{}

		@Override
		public void onNewExtensionState(ExtensionState newState)
		{
			// getAndSet swaps and compares in one step, so observers hear only real transitions
			// even when callbacks race.
			if (mState.getAndSet(newState) != newState)
			{
				setChanged();
				notifyObservers();
			}
			
		}

		@Override
		public void onOperatorNoteUpdated(ExtensionTracker extensionTracker)
		{
			mProfileOperatorNote.set(extensionTracker.getExtension().getOperatornote());
			setChanged();
			notifyObservers();
		}

		@Override
		public void onReconnect(ExtensionTracker extensionTracker)
		{
			mState.set(extensionTracker.getCurrentState());
			setChanged();
			notifyObservers();
		}

	}

	/**
	 * Trackers are stopped before the maps are cleared so none keep running unreferenced;
	 * afterwards hasApplicationResources returns false.
	 */
	@Override
	public void releaseApplicationResources()
	{
		for (ExtensionTracker extensionTracker : mExtensionTrackerMap.values())
		{
			extensionTracker.stop();
		}
		mExtensionList.clear();
		mExtensionTrackerMap.clear();
		mExtensionObservableMap.clear();
		mPersonalExtensionRef.set(null);
	}

	@Override
	public boolean hasApplicationResources()
	{
		return !mExtensionList.isEmpty()
				|| !mExtensionTrackerMap.isEmpty()
				|| !mExtensionObservableMap.isEmpty()
				|| mPersonalExtensionRef.get() != null;
	}

}
