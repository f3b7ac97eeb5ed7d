/*
 * Stores the application's user settings in a key-value backend inherited from PreferenceStorage.
 * Each setting has a key string in PreferenceKey, a setter that writes it, and a getter that reads
 * it with a built-in default, so an unset key reads as its default. A few settings are derived:
 * the outgoing call method is kept as three exclusive booleans, closed buddy-list groups as one
 * delimited string of hashes, and the personal and shared contact flags fall back to an older
 * combined flag. Getters carry a runtime PreferenceKeyGetter annotation, which lets
 * writeAllPreferences find them by reflection and write every current value, defaults included,
 * back to the backend.
 */
package se.valtatix.ida;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import se.valtatix.tdp.Application;
import se.valtatix.tdp.GlobalShortcuts;
import se.valtatix.tdp.PreferenceStorage;
import se.valtatix.tdp.extension.SortOrder;
import se.valtatix.topclient.Utils;

/**
 * Also implements Application.ApplicationComponent, but it holds nothing beyond the inherited
 * backend, so its resource methods near the end of the class do no work.
 */
public final class IdaPreferenceStorage extends PreferenceStorage implements Application.ApplicationComponent {

	/**
	 * Never stored as an enum value. setOutgoingCallMethod turns the choice into the three boolean
	 * keys OUTGOING_FIXED, OUTGOING_MEX and OUTGOING_SOFTPHONE, and callers read it back through
	 * the three separate getters.
	 */
	public enum OutgoingCallMethod {
		FIXED, SOFTPHONE, MEX;
	}

	/**
	 * Persisted by its lowercase text rather than by name or ordinal, so getPbxNumbersDisplay and
	 * writeAllPreferences both go through getText and fromText.
	 */
	public enum PbxNumbersDisplay {
		NONE ("none"), FIRST ("first"), LAST ("last");

		private final String mText;
		PbxNumbersDisplay(String text) {
			mText = text;
		}

		private String getText() {
			return mText;
		}

		/**
		 * Scans all constants and compares the stored text exactly. Text that matches no constant,
		 * for example a capitalised "First", yields null rather than a default.
		 */
		private static PbxNumbersDisplay fromText(String text) {
			for (PbxNumbersDisplay pnd : PbxNumbersDisplay.values()) {
				if (pnd.mText.equals(text)) {
					return pnd;
				}
			}
			return null;
		}
	}

	/**
	 * RUNTIME retention is required because writeAllPreferences reads this annotation with
	 * getAnnotation while the program runs. Without it no getter would be found, and every key
	 * would be logged as missing a getter.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	protected @interface PreferenceKeyGetter {
		PreferenceKey preferenceKey();
	}

	/**
	 * The string passed to each constant is the key actually stored in the backend. Renaming a
	 * constant is harmless, but changing its string leaves previously stored values behind under
	 * the old key. writeAllPreferences walks these constants in declaration order.
	 */
	protected enum PreferenceKey {
		OUTGOING_FIXED("fixed_outgoing"),
		OUTGOING_MEX("mex_outgoing"),
		INCOMING_SOFTPHONE("softphone_incoming"),
		OUTGOING_SOFTPHONE("softphone_outgoing"),
		PLAYBACK_DEVICE("playback_device"),
		PLAYBACK_EXTRA_DEVICE("playback_extra_device"),
		CAPTURE_DEVICE("capture_device"),
		AUTOANSWER("autoanswer"),
		NOTIFICATION("notification"),
		TRANSMIT_LEVEL("transmit_level"),
		RECEIVE_LEVEL("receive_level"),
		INCOMING_RINGTONE_LEVEL("player_level"),
		EXTENSION_SORT_ORDER("sort_extensions"),
		EXTENSION_GROUPING("group_extensions"),
		EXTERNAL_CONTACTS("external_contacts"),
		EXTERNAL_PERSONAL("external_contacts_personal"),
		EXTERNAL_SHARED("external_contacts_shared"),
		COLLEAGUE_PROFILES("colleague_profiles"),
		QUEUE_SERVICE_INTERVAL("queue_service_interval"),
		QUEUE_SERVICE_WARNING_LEVEL("queue_service_warning_level"),
		QUEUE_SERVICE_WARNING_ON("queue_service_warning_on"),
		QUEUE_STATISTICS_INTERVAL("queue_statistics_interval"),
		QUEUE_STATISTICS_USE_INTERVAL("queue_statistics_time_limited"),
		BUDDY_LIST_CLOSED_GROUPS("buddy_list_closed_groups"),
		BUDDY_LIST_ON_TOP("buddy_list_on_top"),
		QUEUE_STATISTICS_ON_TOP("queue_statistics_on_top"),
		VIDEO_DEVICE("video_device"),
		VIDEO_QUALITY("video_device_quality"),
		MARK_TO_DIAL("mark-to-dial"),
		ANSWER_HANGUP_SHORTCUT("answer-hangup-shortcut"),
		MARK_TO_DIAL_HOTKEY("mark-to-dial-hotkey"),
		ANSWER_HANGUP_KEY("answer-hangup-key"),
		EXIT_ON_CLOSE_ACK("exit_on_close_ack"),
		VIDEO_START_PHONECALL("video_start_phone_call"),
		LDAP_SERVER_ADDRESS("ldap_server_address"),
		LDAP_SERVER_PORT("ldap_server_port"),
		LDAP_BASE_DN("ldap_base_dn"),
		LDAP_SYNC_USERS("ldap_sync_users"),
		LDAP_SYNC_CONTACTS("ldap_sync_contacts"),
		LDAP_LAST_SYNC_DATE("ldap_last_sync_date"),
		WARN_WIN_64_ACK("warn-win-64-ack"),
		APPLAUNCH_ACTIVE("applaunch_active"),
		APPLAUNCH_COMMAND("applaunch_command"),
		PBXNUMBERS_DISPLAY("pbxnumbers-display"),
		DEFAULT_SIPPORT("default-sip-port"),
		USE_HEADSET_CONTROLS("use-headset-controls"),
		FIRST_START("first-start"),
		RINGTONE("ringtone"),
		MUTE_RINGTONE("mute-ringtone")
		;
		/**
		 * Set once by the constructor and only read through getKey afterwards.
		 */
		private String mKey;

		PreferenceKey(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}
	}

	/**
	 * Preference keys in this list are ignored when the {@link #writeAllPreferences()} method executes.
	 */
	protected static final List<PreferenceKey> IGNORED_PREFERENCE_KEYS = Arrays.asList(
			PreferenceKey.EXTERNAL_CONTACTS, // since this is replaced by the personal and shared enums
			PreferenceKey.BUDDY_LIST_CLOSED_GROUPS  // because it does not have a getter method
	);


	/**
	 * The four defaults below are returned by the queue getters whenever their keys have never
	 * been written.
	 */
	private static final boolean DEFAULT_QUEUE_SERVICE_WARNING_ON = false;
	private static final int DEFAULT_QUEUE_SERVICE_WARNING_LEVEL = 80;
	private static final int DEFAULT_QUEUE_SERVICE_INTERVAL = 120;
	/**
	 * Evaluates to 43200. The unit is whatever callers of setQueueStatisticsInterval use.
	 */
	private static final int DEFAULT_QUEUE_STATISTICS_INTERVAL = 12 * 60 * 60;

	/**
	 * These two are kept outside PreferenceKey under their own key strings, so writeAllPreferences
	 * never touches them. Their getters turn an unset value into an empty string through get("").
	 */
	EncryptedStringPreference mLDAPLoginUserDN = new EncryptedStringPreference("ldap_login_user_dn", null);
	EncryptedStringPreference mLDAPLoginPassword = new EncryptedStringPreference("ldap_login_pass", null);


	/**
	 * Passes Ida.class to the PreferenceStorage constructor, which sets up mBackend before the
	 * seeding step below reads it.
	 */
	public IdaPreferenceStorage() {
		super(Ida.class);
		// Init new outgoing call selector
		if (mBackend.getString(PreferenceKey.OUTGOING_FIXED.getKey(), null) == null) {
			mBackend.putBoolean(PreferenceKey.OUTGOING_FIXED.getKey(), !getSoftPhoneOutgoing());
		}
	}

	public void setSoftPhoneIncoming(boolean useIncoming) {
		mBackend.putBoolean(PreferenceKey.INCOMING_SOFTPHONE.getKey(), useIncoming);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.INCOMING_SOFTPHONE)
	public boolean getSoftPhoneIncoming() {
		return mBackend.getBoolean(PreferenceKey.INCOMING_SOFTPHONE.getKey(), false);
	}

	public void setOutgoingCallMethod(OutgoingCallMethod method) {
		// Exactly one of the three flags ends up true. For example, MEX writes fixed=false,
		// mex=true and softphone=false, and then the branch below also clears incoming softphone.
		mBackend.putBoolean(PreferenceKey.OUTGOING_FIXED.getKey(), method == OutgoingCallMethod.FIXED);
		mBackend.putBoolean(PreferenceKey.OUTGOING_MEX.getKey(), method == OutgoingCallMethod.MEX);
		mBackend.putBoolean(PreferenceKey.OUTGOING_SOFTPHONE.getKey(), method == OutgoingCallMethod.SOFTPHONE);

		//If mex or fixed is used, we need to disable softphone incoming
		if (method != OutgoingCallMethod.SOFTPHONE)
			setSoftPhoneIncoming(false);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.OUTGOING_FIXED)
	public boolean getFixedPhoneOutgoing() {
		return mBackend.getBoolean(PreferenceKey.OUTGOING_FIXED.getKey(), false);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.OUTGOING_SOFTPHONE)
	public boolean getSoftPhoneOutgoing() {
		// Defaults to true, unlike the fixed and MEX flags. An untouched store therefore reads
		// softphone as the outgoing method.
		return mBackend.getBoolean(PreferenceKey.OUTGOING_SOFTPHONE.getKey(), true);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.OUTGOING_MEX)
	public boolean getMEXOutgoing() {
		return mBackend.getBoolean(PreferenceKey.OUTGOING_MEX.getKey(), false);
	}

	public void setAutoAnswer(boolean autoAnswer) {
		mBackend.putBoolean(PreferenceKey.AUTOANSWER.getKey(), autoAnswer);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.AUTOANSWER)
	public boolean getAutoAnswer() {
		return mBackend.getBoolean(PreferenceKey.AUTOANSWER.getKey(), false);
	}

	public void setNotification(boolean useNotification) {
		mBackend.putBoolean(PreferenceKey.NOTIFICATION.getKey(), useNotification);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.NOTIFICATION)
	public boolean getNotification() {
		return mBackend.getBoolean(PreferenceKey.NOTIFICATION.getKey(), false);
	}

	public void setUseMarkToDial(boolean useMarkToDial) {
		mBackend.putBoolean(PreferenceKey.MARK_TO_DIAL.getKey(), useMarkToDial);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.MARK_TO_DIAL)
	public boolean getUseMarkToDial() {
		return mBackend.getBoolean(PreferenceKey.MARK_TO_DIAL.getKey(), false);
	}

	public void setUseAnswerHangupShortcut(boolean useAnswerHangupShortcut) {
		mBackend.putBoolean(PreferenceKey.ANSWER_HANGUP_SHORTCUT.getKey(), useAnswerHangupShortcut);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.ANSWER_HANGUP_SHORTCUT)
	public boolean getUseAnswerHangupShortcut() {
		return mBackend.getBoolean(PreferenceKey.ANSWER_HANGUP_SHORTCUT.getKey(), false);
	}

	public void setDefaultCaptureDevice(String device_name) {
		// A null name removes the key instead of storing null, so the getter falls back to its
		// null default again. The playback and secondary ringtone setters follow the same rule.
		if (device_name == null) {
			mBackend.remove(PreferenceKey.CAPTURE_DEVICE.getKey());
		} else {
			mBackend.putString(PreferenceKey.CAPTURE_DEVICE.getKey(), device_name);
		}
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.CAPTURE_DEVICE)
	public String getDefaultCaptureDevice() {
		return mBackend.getString(PreferenceKey.CAPTURE_DEVICE.getKey(), null);
	}

	public final void setDefaultPlaybackDevice(String device_name) {
		if (device_name == null) {
			mBackend.remove(PreferenceKey.PLAYBACK_DEVICE.getKey());
		} else {
			mBackend.putString(PreferenceKey.PLAYBACK_DEVICE.getKey(), device_name);
		}
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.PLAYBACK_DEVICE)
	public final String getDefaultPlaybackDevice() {
		return mBackend.getString(PreferenceKey.PLAYBACK_DEVICE.getKey(), null);
	}

	public final void setSecondaryRingtoneDevice(String deviceName) {
		if (deviceName == null) {
			mBackend.remove(PreferenceKey.PLAYBACK_EXTRA_DEVICE.getKey());
		} else {
			mBackend.putString(PreferenceKey.PLAYBACK_EXTRA_DEVICE.getKey(), deviceName);
		}
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.PLAYBACK_EXTRA_DEVICE)
	public final String getSecondaryRingtoneDevice() {
		return mBackend.getString(PreferenceKey.PLAYBACK_EXTRA_DEVICE.getKey(), null);
	}

	public final void setRingtone(String ringtoneName) {
		mBackend.putString(PreferenceKey.RINGTONE.getKey(), ringtoneName);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.RINGTONE)
	public final String getRingtone() {
		return mBackend.getString(PreferenceKey.RINGTONE.getKey(), null);
	}

	public final void setMuteRingtone(boolean muteRingtone) {
		mBackend.putBoolean(PreferenceKey.MUTE_RINGTONE.getKey(), muteRingtone);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.MUTE_RINGTONE)
	public final boolean getMuteRingtone() {
		return mBackend.getBoolean(PreferenceKey.MUTE_RINGTONE.getKey(), false);
	}

	public void setTransmitLevel(float level) {
		mBackend.putFloat(PreferenceKey.TRANSMIT_LEVEL.getKey(), level);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.TRANSMIT_LEVEL)
	public float getTransmitLevel() {
		// All three audio levels default to 1.0f and are stored exactly as given, with no range
		// check.
		return mBackend.getFloat(PreferenceKey.TRANSMIT_LEVEL.getKey(), 1.0f);
	}

	public void setReceiveLevel(float level) {
		mBackend.putFloat(PreferenceKey.RECEIVE_LEVEL.getKey(), level);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.RECEIVE_LEVEL)
	public float getReceiveLevel() {
		return mBackend.getFloat(PreferenceKey.RECEIVE_LEVEL.getKey(), 1.0f);
	}

	public void setIncomingRingtoneLevel(float level) {
		mBackend.putFloat(PreferenceKey.INCOMING_RINGTONE_LEVEL.getKey(), level);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.INCOMING_RINGTONE_LEVEL)
	public float getIncomingRingtoneLevel() {
		return mBackend.getFloat(PreferenceKey.INCOMING_RINGTONE_LEVEL.getKey(), 1.0f);
	}

	public void setExtensionSortOrder(SortOrder order) {
		// order.toText() dereferences the argument, so a null order throws NullPointerException
		// before anything is written.
		mBackend.putString(PreferenceKey.EXTENSION_SORT_ORDER.getKey(), order.toText());
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.EXTENSION_SORT_ORDER)
	public SortOrder getExtensionSortOrder() {
		// The default is passed as FIRSTNAME's text, so the stored value and the default both go
		// through SortOrder.fromText.
		return SortOrder.fromText(mBackend.getString(PreferenceKey.EXTENSION_SORT_ORDER.getKey(), SortOrder.FIRSTNAME.toText()));
	}

	public void setExtensionGrouping(boolean group) {
		mBackend.putBoolean(PreferenceKey.EXTENSION_GROUPING.getKey(), group);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.EXTENSION_GROUPING)
	public boolean getExtensionGrouping() {
		return mBackend.getBoolean(PreferenceKey.EXTENSION_GROUPING.getKey(), false);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.COLLEAGUE_PROFILES)
	public boolean getShowProfiles() {
		return mBackend.getBoolean(PreferenceKey.COLLEAGUE_PROFILES.getKey(), true);
	}

	public void setShowProfiles(boolean showProfiles) {
		mBackend.putBoolean(PreferenceKey.COLLEAGUE_PROFILES.getKey(), showProfiles);
	}

	public void setShowExternalContacts(boolean selection) {
		// Writes the older combined flag. No public getter reads it back, but it still serves as
		// the fallback for the personal and shared flags below.
		mBackend.putBoolean(PreferenceKey.EXTERNAL_CONTACTS.getKey(), selection);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.EXTERNAL_PERSONAL)
	public boolean getShowPersonalContacts() {
		// Until the personal key has been written, this returns the older combined flag. A user
		// who only ever set external contacts to true therefore sees personal contacts shown too.
		return mBackend.getBoolean(PreferenceKey.EXTERNAL_PERSONAL.getKey(), getShowExternalContacts());
	}

	public void setShowPersonalContacts(boolean selection) {
		mBackend.putBoolean(PreferenceKey.EXTERNAL_PERSONAL.getKey(), selection);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.EXTERNAL_SHARED)
	public boolean getShowSharedContacts() {
		// Uses the same fallback as getShowPersonalContacts. Setting one of the two newer flags
		// does not affect the other.
		return mBackend.getBoolean(PreferenceKey.EXTERNAL_SHARED.getKey(), getShowExternalContacts());
	}

	public void setShowSharedContacts(boolean selection) {
		mBackend.putBoolean(PreferenceKey.EXTERNAL_SHARED.getKey(), selection);
	}

	/**
	 * Private and unannotated, so writeAllPreferences could never find a getter for
	 * EXTERNAL_CONTACTS on its own.
	 */
	private boolean getShowExternalContacts() {
		return mBackend.getBoolean(PreferenceKey.EXTERNAL_CONTACTS.getKey(), false);
	}

	public void setQueueStatisticsUseInterval(boolean useInterval) {
		mBackend.putBoolean(PreferenceKey.QUEUE_STATISTICS_USE_INTERVAL.getKey(), useInterval);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.QUEUE_STATISTICS_USE_INTERVAL)
	public boolean getQueueStatisticsUseInterval() {
		return mBackend.getBoolean(PreferenceKey.QUEUE_STATISTICS_USE_INTERVAL.getKey(), true);
	}

	public void setQueueStatisticsInterval(int interval){
		mBackend.putInt(PreferenceKey.QUEUE_STATISTICS_INTERVAL.getKey(), interval);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.QUEUE_STATISTICS_INTERVAL)
	public int getQueueStatisticsInterval(){
		return mBackend.getInt(PreferenceKey.QUEUE_STATISTICS_INTERVAL.getKey(), DEFAULT_QUEUE_STATISTICS_INTERVAL);
	}

	public void setQueueServiceInterval(int interval){
		mBackend.putInt(PreferenceKey.QUEUE_SERVICE_INTERVAL.getKey(), interval);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.QUEUE_SERVICE_INTERVAL)
	public int getQueueServiceInterval(){
		return mBackend.getInt(PreferenceKey.QUEUE_SERVICE_INTERVAL.getKey(), DEFAULT_QUEUE_SERVICE_INTERVAL);
	}

	public void setQueueServiceWarningLevel(int level){
		// Clamps the level into 0..100 before storing it, so 150 is stored as 100 and -5 as 0.
		if (level > 100)
			level = 100;
		else if(level < 0)
			level = 0;
			
		mBackend.putInt(PreferenceKey.QUEUE_SERVICE_WARNING_LEVEL.getKey(), level);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.QUEUE_SERVICE_WARNING_LEVEL)
	public int getQueueServiceWarningLevel(){
		return mBackend.getInt(PreferenceKey.QUEUE_SERVICE_WARNING_LEVEL.getKey(), DEFAULT_QUEUE_SERVICE_WARNING_LEVEL);
	}

	public void setQueueServiceWarningOn(boolean val){
		mBackend.putBoolean(PreferenceKey.QUEUE_SERVICE_WARNING_ON.getKey(), val);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.QUEUE_SERVICE_WARNING_ON)
	public boolean getQueueServiceWarningOn(){
		return mBackend.getBoolean(PreferenceKey.QUEUE_SERVICE_WARNING_ON.getKey(), DEFAULT_QUEUE_SERVICE_WARNING_ON);
	}

	/**
	 * Collapses the on/off flag and the level into one number. When the warning is off this
	 * returns 0. When it is on, it returns the stored level, which defaults to 80.
	 */
	public int getQueueServiceWarningWorkingLevel(){
		if (getQueueServiceWarningOn())
			return getQueueServiceWarningLevel();

		return 0;
	}

	public void setGroupOpen(String groupname, boolean open) {
		// Each closed group is recorded as its MD5 hash wrapped in pipes. Hashing keeps arbitrary
		// group names from clashing with the pipe delimiter.
		String entry = "|"+ Utils.MD5Sum(groupname) +"|";
		String groups = mBackend.getString(PreferenceKey.BUDDY_LIST_CLOSED_GROUPS.getKey(), "");
		// Closing "A" and then "B" gives "|hA||hB|". Reopening "A" removes "|hA|" and leaves
		// "|hB|". The backend is only written when the state actually changes.
		boolean groupIsCurrentlyClosed = groups.contains(entry);
		if (open && groupIsCurrentlyClosed) {
			String withGroupRemoved = groups.replace(entry, "");
			mBackend.putString(PreferenceKey.BUDDY_LIST_CLOSED_GROUPS.getKey(), withGroupRemoved);
		} else if (!open && !groupIsCurrentlyClosed) {
			mBackend.putString(PreferenceKey.BUDDY_LIST_CLOSED_GROUPS.getKey(), (groups + entry));
		}
		// Flushes on every call, even when nothing changed, unlike the other setters, which leave
		// persisting to their callers.
		flush();
	}

	public boolean isGroupOpen(String groupname) {
		// With the empty default, every group reads as open until setGroupOpen closes it.
		return !mBackend.getString(PreferenceKey.BUDDY_LIST_CLOSED_GROUPS.getKey(), "").contains("|"+ Utils.MD5Sum(groupname)+"|");
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.BUDDY_LIST_ON_TOP)
	public boolean getBuddyListAlwaysOnTop() {
		return mBackend.getBoolean(PreferenceKey.BUDDY_LIST_ON_TOP.getKey(), false);
	}

	public void setBuddyListAlwaysOnTop(boolean ontop) {
		mBackend.putBoolean(PreferenceKey.BUDDY_LIST_ON_TOP.getKey(), ontop);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.QUEUE_STATISTICS_ON_TOP)
	public boolean getQueueStatisticsAlwaysOnTop() {
		return mBackend.getBoolean(PreferenceKey.QUEUE_STATISTICS_ON_TOP.getKey(), false);
	}

	public void setQueueStatisticsAlwaysOnTop(boolean ontop) {
		mBackend.putBoolean(PreferenceKey.QUEUE_STATISTICS_ON_TOP.getKey(), ontop);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.VIDEO_DEVICE)
	public String getVideoCaptureDevice() {
		return mBackend.getString(PreferenceKey.VIDEO_DEVICE.getKey(), null);
	}

	public void setVideoDevice(String uniqueid) {
		mBackend.putString(PreferenceKey.VIDEO_DEVICE.getKey(), uniqueid);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.VIDEO_QUALITY)
	public String getVideoCaptureQuality() {
		// Defaults to the literal "low". Any string passed to the setter is stored unchecked.
		return mBackend.getString(PreferenceKey.VIDEO_QUALITY.getKey(), "low");
	}

	public void setVideoCaptureQuality(String quality) {
		mBackend.putString(PreferenceKey.VIDEO_QUALITY.getKey(), quality);
	}

	public void setMarkToDialKey(String key) {
		mBackend.putString(PreferenceKey.MARK_TO_DIAL_HOTKEY.getKey(), key);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.MARK_TO_DIAL_HOTKEY)
	public String getMarkToDialKey() {
		return mBackend.getString(PreferenceKey.MARK_TO_DIAL_HOTKEY.getKey(), "F10");
	}

	public void setAnswerHangupKey(String key) {
		mBackend.putString(PreferenceKey.ANSWER_HANGUP_KEY.getKey(), key);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.ANSWER_HANGUP_KEY)
	public String getAnswerHangupKey() {
		// The default is the first entry of GlobalShortcuts.validAnswerHangupKeys(), so it follows
		// whatever that list puts first.
		return mBackend.getString(PreferenceKey.ANSWER_HANGUP_KEY.getKey(), GlobalShortcuts.validAnswerHangupKeys()[0]);
	}

	public void setExitOnCloseAck(boolean exitOnClose) {
		mBackend.putBoolean(PreferenceKey.EXIT_ON_CLOSE_ACK.getKey(), exitOnClose);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.EXIT_ON_CLOSE_ACK)
	public boolean getExitOnCloseAck() {
		return mBackend.getBoolean(PreferenceKey.EXIT_ON_CLOSE_ACK.getKey(), false);
	}

	public void setVideoStartPhoneCallAck(boolean dontshow) {
		mBackend.putBoolean(PreferenceKey.VIDEO_START_PHONECALL.getKey(), dontshow);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.VIDEO_START_PHONECALL)
	public boolean getVideoStartPhoneCallAck() {
		return mBackend.getBoolean(PreferenceKey.VIDEO_START_PHONECALL.getKey(), false);
	}

	public void setLDAPServerAddress(String serverAddress) {
		mBackend.putString(PreferenceKey.LDAP_SERVER_ADDRESS.getKey(), serverAddress);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.LDAP_SERVER_ADDRESS)
	public String getLDAPServerAddress() {
		return mBackend.getString(PreferenceKey.LDAP_SERVER_ADDRESS.getKey(), "");
	}

	public void setLDAPServerPort(int port) {
		mBackend.putInt(PreferenceKey.LDAP_SERVER_PORT.getKey(), port);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.LDAP_SERVER_PORT)
	public int getLDAPServerPort() {
		// 389 is the standard LDAP port and is used until a port is set.
		return mBackend.getInt(PreferenceKey.LDAP_SERVER_PORT.getKey(), 389);
	}

	public void setLDAPLoginUserDN(String distinguishedName) {
		mLDAPLoginUserDN.set(distinguishedName);
	}

	public String getLDAPLoginUserDN() {
		return mLDAPLoginUserDN.get("");
	}

	public void setLDAPLoginPass(String password) {
		mLDAPLoginPassword.set(password);
	}

	public String getLDAPLoginPass() {
		return mLDAPLoginPassword.get("");
	}

	public void setLDAPBaseDN(String distinguishedName) {
		mBackend.putString(PreferenceKey.LDAP_BASE_DN.getKey(), distinguishedName);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.LDAP_BASE_DN)
	public String getLDAPBaseDN() {
		return mBackend.getString(PreferenceKey.LDAP_BASE_DN.getKey(), "");
	}

	public void setLDAPSyncUsers(boolean value) {
		mBackend.putBoolean(PreferenceKey.LDAP_SYNC_USERS.getKey(), value);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.LDAP_SYNC_USERS)
	public boolean getLDAPSyncUsers() {
		return mBackend.getBoolean(PreferenceKey.LDAP_SYNC_USERS.getKey(), true);
	}

	public void setLDAPSyncContacts(boolean value) {
		mBackend.putBoolean(PreferenceKey.LDAP_SYNC_CONTACTS.getKey(), value);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.LDAP_SYNC_CONTACTS)
	public boolean getLDAPSyncContacts() {
		return mBackend.getBoolean(PreferenceKey.LDAP_SYNC_CONTACTS.getKey(), true);
	}

	public void setLDAPLastSyncDate(Date date) {
		// The Date goes straight to the backend's putDate. The getter returns null until a date
		// has been written.
		mBackend.putDate(PreferenceKey.LDAP_LAST_SYNC_DATE.getKey(), date);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.LDAP_LAST_SYNC_DATE)
	public Date getLDAPLastSyncDate() {
		return mBackend.getDate(PreferenceKey.LDAP_LAST_SYNC_DATE.getKey(), null);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.WARN_WIN_64_ACK)
	public boolean getWin64Ack() {
		return mBackend.getBoolean(PreferenceKey.WARN_WIN_64_ACK.getKey(), false);
	}

	public void setWin64Ack(boolean ack) {
		mBackend.putBoolean(PreferenceKey.WARN_WIN_64_ACK.getKey(), ack);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.APPLAUNCH_ACTIVE)
	public boolean getAppLaunchActive() {
		return mBackend.getBoolean(PreferenceKey.APPLAUNCH_ACTIVE.getKey(), false);
	}

	public void setAppLaunchActive(boolean active) {
		mBackend.putBoolean(PreferenceKey.APPLAUNCH_ACTIVE.getKey(), active);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.APPLAUNCH_COMMAND)
	public String getAppLaunchCommand() {
		return mBackend.getString(PreferenceKey.APPLAUNCH_COMMAND.getKey(), "");
	}

	public void setAppLaunchCommand(String command) {
		mBackend.putString(PreferenceKey.APPLAUNCH_COMMAND.getKey(), command);
	}

	public void setPbxNumbersDisplay(PbxNumbersDisplay pnd) {
		// pnd.getText() dereferences the argument, so a null choice throws NullPointerException.
		mBackend.putString(PreferenceKey.PBXNUMBERS_DISPLAY.getKey(), pnd.getText());
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.PBXNUMBERS_DISPLAY)
	public PbxNumbersDisplay getPbxNumbersDisplay() {
		// The default is FIRST. A stored string that matches none of the three texts comes back as
		// null.
		return PbxNumbersDisplay.fromText(mBackend.getString(PreferenceKey.PBXNUMBERS_DISPLAY.getKey(), PbxNumbersDisplay.FIRST.getText()));
	}

	public void setDefaultSipPort(int port) {
		mBackend.putInt(PreferenceKey.DEFAULT_SIPPORT.getKey(), port);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.DEFAULT_SIPPORT)
	public int getDefaultSipPort() {
		// 5060 is the standard SIP port and is returned until another port is stored.
		return mBackend.getInt(PreferenceKey.DEFAULT_SIPPORT.getKey(), 5060);
	}

	public void setUseHeadsetControls(boolean useHeadsetControls) {
		mBackend.putBoolean(PreferenceKey.USE_HEADSET_CONTROLS.getKey(), useHeadsetControls);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.USE_HEADSET_CONTROLS)
	public boolean getUseHeadsetControls() {
		return mBackend.getBoolean(PreferenceKey.USE_HEADSET_CONTROLS.getKey(), true);
	}

	public void setFirstStart(boolean firstStart) {
		mBackend.putBoolean(PreferenceKey.FIRST_START.getKey(), firstStart);
	}

	@PreferenceKeyGetter (preferenceKey = PreferenceKey.FIRST_START)
	public boolean getFirstStart() {
		// Reads true until something calls setFirstStart(false).
		return mBackend.getBoolean(PreferenceKey.FIRST_START.getKey(), true);
	}

	@Override
	public void releaseApplicationResources() {
	}

	@Override
	public boolean hasApplicationResources() {
		// Reports no application resources, which matches the empty release method above.
		return false;
	}

	/**
	 * Writes each setting's current value, as its getter reports it, back under its key. Keys
	 * never set get their defaults persisted. LDAP login fields are not PreferenceKeys, so they
	 * are left untouched.
	 */
	public void writeAllPreferences() {
		for (PreferenceKey preferenceKey : PreferenceKey.values()) {
			if (IGNORED_PREFERENCE_KEYS.contains(preferenceKey)) {
				continue;
			}

			Method getter = null;
			// getMethods returns only public methods, including inherited ones, so a getter must
			// be public to be found. The first annotated method naming this key wins, and the full
			// method list is scanned again for every key.
			for (Method method : IdaPreferenceStorage.class.getMethods()) {
				PreferenceKeyGetter annotation = method.getAnnotation(PreferenceKeyGetter.class);
				if (null != annotation && annotation.preferenceKey().equals(preferenceKey)) {
					getter = method;
					break;
				}
			}
			if (getter != null) {
				try {
					// The branches below dispatch on the getter's declared return type, and each
					// one writes the value with the matching backend put call.
					Class<?> returnType = getter.getReturnType();
					if (returnType.equals(int.class)) {
						mBackend.putInt(preferenceKey.getKey(), (int) getter.invoke(this));
						continue;
					} else if (returnType.equals(String.class)) {
						// Null String and Date values are skipped rather than stored, so an unset
						// device name or sync date stays absent.
						if (getter.invoke(this) == null) {
							continue;
						}
						mBackend.putString(preferenceKey.getKey(), (String) getter.invoke(this));
						continue;
					} else if (returnType.equals(boolean.class)) {
						mBackend.putBoolean(preferenceKey.getKey(), (boolean) getter.invoke(this));
						continue;
					} else if (returnType.equals(float.class)) {
						mBackend.putFloat(preferenceKey.getKey(), (float) getter.invoke(this));
						continue;
					} else if (returnType.equals(Date.class)) {
						if (getter.invoke(this) == null) {
							continue;
						}
						mBackend.putDate(preferenceKey.getKey(), (Date) getter.invoke(this));
						continue;
					} else if (returnType.equals(PbxNumbersDisplay.class)) {
						// Enum-valued settings are written as their text form, keeping them
						// readable by the matching fromText in the getters.
						mBackend.putString(preferenceKey.getKey(), ((PbxNumbersDisplay) getter.invoke(this)).getText());
						continue;

					} else if (returnType.equals(SortOrder.class)) {
						mBackend.putString(preferenceKey.getKey(), ((SortOrder) getter.invoke(this)).toText());
						continue;
					}

					// Reached only when no branch matched the return type. The key is then skipped
					// with a logged error.
					LOG.error("Unknown return type of getter method " + getter.getName() + " for " + preferenceKey.name());
				} catch (IllegalAccessException | InvocationTargetException e) {
					// A reflection failure is logged, and the loop carries on with the next key,
					// so one bad getter does not stop the rest from being written.
					LOG.error("Could not write preference " + preferenceKey.name() + " when using getter " + getter.getName(), e);
				}
			} else {
				// Any PreferenceKey that is not in IGNORED_PREFERENCE_KEYS and has no annotated
				// public getter ends up here on every run.
				LOG.error("Missing getter method for PreferenceKey " + preferenceKey.name());
			}
		}
	}
}
