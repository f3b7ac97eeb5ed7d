/*
 * Application class for the desktop client. Its two static blocks run in textual order at class
 * load. The first sets sandbox mode and builds the two user-agent strings. The second sets the DNS
 * TTL, the SWT display name and version, the catch-all exception handler and the INITIALIZING
 * state. createContactAdapter links a conversation to a contact through the instance's contact
 * directory, avatar cache and extension handler, so those fields must be set before any adapter
 * method runs.
 */
package se.valtatix.ida;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import se.valtatix.api.internal.entity.ContactEntityKey;
import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.phone.Softphone;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactAvatarCache;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.WinLogin;
import se.valtatix.tdp.debug.ClientUncaughtExceptionHandler;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.messaging.ConversationContactAdapter;
import se.valtatix.topclient.Extension;

public final class Ida extends Application implements WinLogin.WinLoginListener {

	private static final String HOMECLIENT_USER_AGENT;

	private static final String SOFTPHONE_USER_AGENT;

	/**
	 * Holds the shared softphone; it starts empty here, with no value set.
	 */
	private static final AtomicReference<Softphone> PHONE_INSTANCE;

	/**
	 * {@link Logger} instance.
	 */
	private static Logger LOGGER;

	/**
	 * Default {@link Thread.UncaughtExceptionHandler}.
	 */
	private static final ClientUncaughtExceptionHandler DEFAULT_UNCAUGHT_EXCEPTION_HANDLER = new ClientUncaughtExceptionHandler();

	/**
	 * Current application state.
	 */
	private static volatile ApplicationState sApplicationState;

	/**
	 * Application state
	 */
	private enum ApplicationState {
		INITIALIZING, READY, SHUTTING_DOWN
	}

	/* Ida properties below */

	/**
	 * Contact directory containing {@link Contact}s.
	 */
	private ContactDirectory mContactDirectory;

	/**
	 * Avatar cache {@link Image}s.
	 */
	private ContactAvatarCache mAvatarCache;

	/**
	 * Extension handler.
	 */
	private ExtensionHandler mExtensionHandler;

	/**
	 * Instance count within this VM.
	 */
	private static volatile int VM_INSTANCE_COUNT = 0;

	static {
		// Runs before the Git hash and beta checks below read build information.
		Utils.checkAndInitSandboxMode();
		PHONE_INSTANCE = new AtomicReference<>();
		String gitSha1 = Utils.getGitShortSha1();
		// Gives the product name, the full Git hash and " (beta)" only on beta builds.
		HOMECLIENT_USER_AGENT = "Valtatix Desktop " + Utils.getGitSha1() + (Utils.isBeta() ? " (beta)" : "");
		// The format yields "<product> <version> (<short hash>)", with " beta" added inside the
		// parentheses on beta builds.
		SOFTPHONE_USER_AGENT = String.format("%s %s (%s%s)", "Valtatix Desktop", Utils.getTypedAppVersion(), gitSha1, Utils.isBeta() ? " beta" : "");
	}

	static {

		// Set at class load, so it is in place before this class does anything else.
		Utils.setDnsTtl(3600);
		Display.setAppName("Desktop");
		Display.setAppVersion(Utils.getVersion());

		// Install the catch-all, root, last-resort exception handler here.
		Thread.setDefaultUncaughtExceptionHandler(DEFAULT_UNCAUGHT_EXCEPTION_HANDLER);

		// The field is volatile, so other threads see state changes without locking.
		sApplicationState = ApplicationState.INITIALIZING;

		VM_INSTANCE_COUNT = 0;
	}


	/**
	 * The adapter keeps only the extension and the fallback SMS number. It caches no contact, so
	 * every getter queries the directory again.
	 */
	private ConversationContactAdapter createContactAdapter(final Extension extension, final String defaultSmsNumber) {
		return new ConversationContactAdapter() {

			private final Extension _mExtension = extension;
			private final String _mDefaultSmsNumber = defaultSmsNumber;

			@Override
			public Extension getExtension() {
				return _mExtension;
			}

			@Override
			public Image getAvatar(ContactAvatarCache.AvatarCallback avatarCallback) {
				// Only an all-digit id is turned into a ContactEntityKey. A null contact, a null
				// id or a non-numeric id gets the unknown-contact image.
				if (getContact() != null && getContact().getId() != null && getContact().getId().matches("[0-9]+")) {
					return mAvatarCache.retrieveAvatar(
							new ContactEntityKey(Integer.parseInt(getContact().getId())), avatarCallback, getContact().hasAvatar());
				} else {
					return ResourceHolder.Images.UNKNOWN_CONTACT.getImage();
				}
			}

			@Override
			public Contact getContact() {
				Contact contact = null;
				try {
					// An extension's A-number takes priority; without an extension, the SMS number
					// is used for the lookup.
					if (_mExtension != null) {
						contact = mContactDirectory.lookupBestMatch(_mExtension.getAnumber());
					} else {
						contact = mContactDirectory.lookupBestMatch(getSmsNumber());
					}
				} catch (InterruptedException e) {
					// On interruption the lookup gives up, and the method returns null.
					LOGGER.warn("Interrupted while looking up contact", e);
				}
				return contact;
			}

			@Override
			public String getDisplayName() {
				// Falls back in order: contact display name, extension display name, SMS number,
				// then "<?>".
				Contact contact = getContact();
				if (contact != null) {
					return ContactDirectory.createDisplayName(contact);
				} else if (_mExtension != null) {
					return ExtensionHandler.createDisplayName(_mExtension);
				} else {
					String smsnumber = getSmsNumber();
					if (smsnumber != null) {
						return smsnumber;
					}
				}
				return "<?>";
			}

			@Override
			public String getSmsNumber() {
				// The mobile column comes first, then the extension's mobile, then the default
				// number given at creation.
				String mobile = getValueForColumn(Contact.CommonFields.MOBILE, null);
				if (mobile != null) {
					return mobile;
				} else if (_mExtension != null && _mExtension.getMobile() != null) {
					return _mExtension.getMobile();
				}
				return _mDefaultSmsNumber;
			}

			@Override
			public ExtensionHandler.ExtensionObservable getExtensionObservable() {
				// Returns an observable only while the handler is monitoring this A-number;
				// otherwise it returns null.
				if (_mExtension != null && mExtensionHandler.isMonitoring(_mExtension.getAnumber())) {
					return mExtensionHandler.getObservable(_mExtension.getAnumber());
				}
				return null;
			}

			@Override
			public String toString() {
				// Triggers several live directory lookups, so calling it is not free.
				return "extension: " + _mExtension + ", contact: " + getContact() + ", number: " + getSmsNumber() + ", displayname: " + getDisplayName();
			}

		};

	}


	/* ***** CALLBACK INTERFACES BELOW **** */

	/**
	 * Application state listener.
	 */
	public interface ApplicationStateCallback {

		/**
		 * Invoked when {@link Ida} is ready.
		 *
		 * @param instance
		 *            Ida instance
		 */
		void onApplicationReady(Ida instance);

		/**
		 * Invoked when {@link Ida} shuts down.
		 */
		void onApplicationShutdown();
	}

	/**
	 * Event bus interface for contact events.
	 */
	public interface ControlEvents {

		/**
		 * Invalidates a contact.
		 *
		 * @param invalidate
		 *            the contact to invalidate
		 */
		@EventBus.Callback
		void invalidateContact(Contact invalidate);
	}

}
