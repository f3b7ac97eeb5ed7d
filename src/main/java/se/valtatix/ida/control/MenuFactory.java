/*
 * Builds a context menu of SWT items and returns a holder that switches those items on or off for
 * whatever the menu is opened on. createMenu creates the widgets in display order and copies them
 * into a MenuItemHolder. It attaches one selection listener that picks the ActionBinding call by
 * comparing the clicked widget, passing the object stored as the menu's data. Before showing the
 * menu, a caller uses one of the prepareMenuItems overloads (Extension, LoggedCallDTO, Contact or
 * String). Each one first disables every item, then enables only those the target and the current
 * call state allow. The conference items are filled by createMenu and refreshed from an event-bus
 * callback, so every access to their map synchronizes on it.
 */
package se.valtatix.ida.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.Feature;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.IdaUtility;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.Conferences;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.menu.ConferenceMenuFactory;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Profile;

public class MenuFactory implements se.valtatix.tdp.menu.MenuFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MenuFactory.class);

	private final Application mApplication;
	private final ActionBinding mActionBinding;
	
	/**
	 * mHasChatBeta and mContactDirectory are static fields declared at the end of the class. Their
	 * initializers run once when the class loads, so the values assigned here stay in place and
	 * are shared by every instance and every holder.
	 */
	public MenuFactory(Application application, ActionBinding actionBinding) {
		mApplication = application;
		mActionBinding = actionBinding;
		try {
			// If either HomeClient exception is thrown, the stack trace is printed and
			// construction goes on, leaving the flag at its earlier value: false unless an earlier
			// instance set it.
			mHasChatBeta = mApplication.getComponent(ApplicationHomeTopClient.class).getHomeUser().hasFeature(Feature.CHAT_BETA);
		} catch (HomeClient.HomeClientAuthenticationException e) {
			e.printStackTrace();
		} catch (HomeClient.HomeClientException e) {
			e.printStackTrace();
		}
        // MenuItemHolder is a static nested class and reads this as MenuFactory.mContactDirectory,
        // so it must be set here before any prepareMenuItems overload runs. Each new MenuFactory
        // overwrites it for all existing holders.
        mContactDirectory = application.getComponent(ContactDirectory2.class);
	}

	/**
	 * Holds the items built by createMenu, which assigns the fields directly after construction,
	 * so they are still null inside the constructor. mProfileItem stays null without admin refer,
	 * and mConferenceInviteItem stays null when there were no conferences. Code that touches these
	 * two fields checks for null first.
	 */
	private static class MenuItemHolder implements se.valtatix.tdp.menu.MenuItemHolder
	{
		private MenuItem mCallFixedItem;
		private MenuItem mCallMobileItem;
		private MenuItem mContactItem;
		private MenuItem mProfileItem;
		private MenuItem mMessageItem;
		private MenuItem mEmailItem;
		private MenuItem mPickupItem;
		private MenuItem mBlindTransferExtensionItem;
		private MenuItem mBlindTransferMobileItem;
		private MenuItem mAttendedTransferExtensionItem;
		private MenuItem mAttendedTransferMobileItem;
		private MenuItem mNotifyItem;
		private MenuItem mConferenceInviteItem;
		/**
		 * Maps each per-conference submenu item to the conference it invites to. It is written by
		 * the event-bus callback and read by UI code, so every access locks the map itself.
		 */
		private final Map<MenuItem, ConferenceDTO> mConferenceItems = new HashMap<MenuItem, ConferenceDTO>();
		/**
		 * Set by createMenu after construction. Every prepareMenuItems overload calls it straight
		 * away, so it must be non-null by then.
		 */
		private ActionBinding mActionBinding;
		private Application mApplication;
		private RuntimeConfig mRuntimeConfig;
		private Conferences mConferences;

		public MenuItemHolder(Application application) {
			mApplication = application;
			mRuntimeConfig = mApplication.getComponent(RuntimeConfig.class);
			mConferences = mApplication.getComponent(Conferences.class);

			// Replaces each stored ConferenceDTO with the current one looked up by its key, so the
			// open-state test in setupConferenceInviteItem sees fresh state. Only existing entries
			// change: a conference that getConference no longer returns keeps its last DTO, and a
			// newly created conference gets no item.
			Conferences.ConferencesCallback.Adapter conferencesCallback = new Conferences.ConferencesCallback.Adapter()
			{
				@Override
				public void onConferencesUpdated()
				{
					// createMenu fills the map only when it also creates the invite item, so a
					// null invite item means there is nothing to refresh.
					if(mConferenceInviteItem != null)
					{
						synchronized(mConferenceItems)
						{
							for(Map.Entry<MenuItem, ConferenceDTO> entry : mConferenceItems.entrySet())
							{
								// Calling put on a key that is already present only replaces the
								// value and is not a structural change, so it does not break the
								// ongoing entrySet iteration.
								ConferenceDTO conference = mConferences.getConference(entry.getValue().getKey());
								if(conference != null)
									mConferenceItems.put(entry.getKey(), conference);
							}
						}
					}
				}
			};

			// Each holder subscribes its own callback, so every createMenu call adds one more
			// subscriber.
			mApplication.getEventBus().subscribe(
					Conferences.ConferencesCallback.class, 
					conferencesCallback
					);

		}

		/**
		 * Returns the fixed item fields plus the conference submenu items, copied while holding
		 * the map lock. Entries may be null and callers skip them. The ArrayList copy is needed
		 * because the list from Arrays.asList has a fixed size and addAll on it would throw.
		 */
		private List<MenuItem> getItems() {
			List<MenuItem> items = new ArrayList<MenuItem>(Arrays.asList(new MenuItem[] {
					mCallFixedItem,
					mCallMobileItem,
					mContactItem,
					mProfileItem,
					mMessageItem,
					mEmailItem,
					mPickupItem,
					mBlindTransferExtensionItem,
					mBlindTransferMobileItem,
					mAttendedTransferExtensionItem,
					mAttendedTransferMobileItem,
					mNotifyItem,
					mConferenceInviteItem
			}));
			synchronized(mConferenceItems)
			{
				items.addAll(mConferenceItems.keySet());
			}
			return items;
		}

		@Override
		public void reset() {
			for(MenuItem item : getItems()) {
				if(item != null) {
					item.setEnabled(false);
				}
			}

			// Notify text is restored here because the Extension and Contact overloads replace it
			// with a personalised label. createMenu always creates this item, so no null check is
			// needed.
			mNotifyItem.setText(I18nString.Notify_when_available.toString());
		}

		/**
		 * Adds the listener rather than replacing it, so calling this twice would run every action
		 * twice per click.
		 */
		private void setSelectionListener(final Listener newListener) {
			for(MenuItem item : getItems())
				if(item != null)
					item.addListener(SWT.Selection, newListener);
		}

		/**
		 * The contact item is always enabled. Its label offers to show an existing contact or
		 * create a new one, depending on the flag.
		 */
		private void updateMenuItemTexts(boolean hasContactInformation) {
			mContactItem.setEnabled(true);
			if(hasContactInformation)
				mContactItem.setText(I18nString.Show_Contact.toString() + "...");
			else
				mContactItem.setText(I18nString.Create_contact.toString() + "...");
		}

		public void addConferenceItems(Map<MenuItem, ConferenceDTO> conferenceItems)
		{
			synchronized(mConferenceItems)
			{
				mConferenceItems.putAll(conferenceItems);
			}
		}

		private void setupConferenceInviteItem(Extension extension)
		{
			setupConferenceInviteItem(extension, extension.getFirstname(), extension.getEmail());
		}

		private void setupConferenceInviteItem(String firstName, String email)
		{
			setupConferenceInviteItem(null, firstName, email);
		}

		/**
		 * The map is copied under the lock and then used unlocked, so the conference callback is
		 * not blocked while widgets are configured. The label is Invite plus " F " for a first
		 * name F, or a single space when it is null, followed by the plural suffix when there is
		 * more than one conference. With exactly one conference the invite item itself becomes the
		 * action, enabled only when that conference is open. With several, each submenu item is
		 * set up and enabled by its own state, and the parent stays enabled so the submenu can
		 * open.
		 */
		private void setupConferenceInviteItem(Extension extension, String firstName, String email)
		{
			if(mConferenceInviteItem != null)
			{
				Map<MenuItem, ConferenceDTO> conferenceItems = new HashMap<MenuItem, ConferenceDTO>();
				synchronized(mConferenceItems)
				{
					conferenceItems.putAll(mConferenceItems);
				}

				String name = " ";
				if(firstName != null)
					name = String.format(" %s ", firstName);

				mConferenceInviteItem.setText(I18nString.Invite.toString() + name + (conferenceItems.size() > 1 ? I18nString.Conference_inviting.toString() : I18nString.Conference_inviting_default.toString()));
				if(conferenceItems.size() == 1)
				{
					ConferenceDTO conference = conferenceItems.values().iterator().next();
					ConferenceMenuFactory.createInviteMenuItem(mConferenceInviteItem, mApplication, extension, email, conference);
					mConferenceInviteItem.setEnabled(conference.getState().equals(ConferenceDTO.ConferenceState.open));
				}
				else if (conferenceItems.size() > 1)
				{
					for(Map.Entry<MenuItem, ConferenceDTO> entry : conferenceItems.entrySet()) 
					{
						MenuItem menuItem = entry.getKey();
						ConferenceDTO conference = entry.getValue();
						ConferenceMenuFactory.createInviteMenuItem(menuItem, mApplication, extension, email, conference);
						menuItem.setEnabled(conference.getState().equals(ConferenceDTO.ConferenceState.open));
					}
					mConferenceInviteItem.setEnabled(true);
				}
			}
		}

		/**
		 * Used for logged calls and raw strings, which carry no name or email to invite with.
		 */
		private void disableConferenceInviteItem() {
			if(mConferenceInviteItem != null) {
				mConferenceInviteItem.setText(String.format("%s %s", I18nString.Invite.toString(), I18nString.Conference_inviting_default.toString()));
				mConferenceInviteItem.setEnabled(false);
			}
		}

		@Override
		public void prepareMenuItems(final Extension extension) {
			reset();
			// Flags are computed on the calling thread before syncExec, and the runnable captures
			// them.
			boolean hasFixed = extension.getAnumber() != null && extension.getAnumber().length() > 0;
			boolean hasMobile = extension.getMobile() != null && extension.getMobile().length() > 0;
			// A flow-free number blocks both extension transfers but not mobile transfers.
			boolean isFlowFreeNumber = ContactDirectory2.isFlowFreeNumber(extension.getAnumber());

			final boolean activeCall = mActionBinding.hasActiveCall();
			final boolean hasContactInformation = mActionBinding.hasContactInformation(extension.getAnumber());
			boolean hasEmail = extension.getEmail() != null && extension.getEmail().length() > 0;


			List<MenuItem> widgets = new ArrayList<MenuItem>(Arrays.asList(new MenuItem[] {
					mCallFixedItem,
					mCallMobileItem,
					mContactItem,
					mMessageItem,
					mEmailItem,
					mPickupItem,	
					mBlindTransferExtensionItem,
					mBlindTransferMobileItem,
					mAttendedTransferExtensionItem,
					mAttendedTransferMobileItem,
					mNotifyItem,
					mConferenceInviteItem
			}));
			synchronized (mConferenceItems) {
				widgets.addAll(mConferenceItems.keySet());
			}

			// SWT allows widget access only on the display thread. All setEnabled and setText
			// calls are collected in the runnable given to UI.syncExec, built with the items it
			// touches plus the conference items.
			UI.syncExec(new UI.UIRunnable(widgets.toArray(new MenuItem[widgets.size()])) {
				@Override
				public void run() {
					int callCount = extension.getCallCount();
					mCallFixedItem.setEnabled(!activeCall && hasFixed && mRuntimeConfig.hasSIP());
					mCallMobileItem.setEnabled(!activeCall && hasMobile && mRuntimeConfig.hasSIP());
					mAttendedTransferExtensionItem.setEnabled(activeCall && hasFixed && !isFlowFreeNumber);
					mAttendedTransferMobileItem.setEnabled(activeCall && hasMobile);
					mBlindTransferExtensionItem.setEnabled(activeCall && hasFixed && !isFlowFreeNumber);
					mBlindTransferMobileItem.setEnabled(activeCall && hasMobile);
					mEmailItem.setEnabled(hasEmail);
					setupConferenceInviteItem(extension);
					if(mProfileItem != null) {
						mProfileItem.setEnabled(true);
					}

					String ringingUniqueId = null;
					// The loop keeps the last ringing channel's id. Only whether any was found
					// matters, and it decides the pickup item.
					for (Channel channel : extension.getChannels()) {
						if(channel.getState() == 5) { // ringing
							ringingUniqueId = channel.getUniqueId();
						}
					}
					mPickupItem.setEnabled(ringingUniqueId != null);

					mMessageItem.setEnabled(true);
					updateMenuItemTexts(hasContactInformation);

					Profile activeProfile = extension.getActiveProfile();
					// An extension with no active profile counts as available.
					boolean profileAvailable = activeProfile == null || activeProfile.getAvailable();
					ExtensionDTO extensionDTO = MenuFactory.mContactDirectory.getExtensionDTOFromNumber(extension.getAnumber());
					// && binds tighter than ||, so the item is enabled when a notification already
					// exists, when the extension has any calls, or when its profile is
					// unavailable. For example, with a callCount of 0, an available profile and no
					// notification, it stays disabled.
					mNotifyItem.setEnabled(extensionDTO != null && PresenceNotificationHandler.hasNotification(extensionDTO) || callCount != 0 || !profileAvailable);

					// The check mark shows whether a presence notification is already registered,
					// so choosing the item toggles it off or on.
					mNotifyItem.setSelection(extensionDTO != null && PresenceNotificationHandler.hasNotification(extensionDTO));

					// Without a non-empty first name, the generic text set by reset remains.
					if(extension.getFirstname() != null && extension.getFirstname().length() > 0)
						mNotifyItem.setText(I18nString.format(I18nString.Notify_when_X_is_available, extension.getFirstname()));
				}
			});


		}

		@Override
		public void prepareMenuItems(LoggedCallDTO loggedCall) {
			reset();

			final boolean activeCall = mActionBinding.hasActiveCall();
			final boolean hasContactInformation = mActionBinding.hasContactInformation(loggedCall.getNumber());

			UI.syncExec(new UI.UIRunnable(
					mCallFixedItem,
					mAttendedTransferExtensionItem,
					mAttendedTransferMobileItem,
					mBlindTransferExtensionItem,
					mBlindTransferMobileItem,
					mContactItem,
					mEmailItem
			) {
				@Override
				public void run() {
					mCallFixedItem.setEnabled(!activeCall && loggedCall.getNumber() != null && loggedCall.getNumber().length() > 0 && mRuntimeConfig.hasSIP());
					mAttendedTransferExtensionItem.setEnabled(activeCall && loggedCall.getNumber() != null && loggedCall.getNumber().length() > 0);
					mBlindTransferExtensionItem.setEnabled(activeCall && loggedCall.getNumber() != null && loggedCall.getNumber().length() > 0);
					mEmailItem.setEnabled(false);
					mMessageItem.setEnabled(IdaUtility.isCallableNumber(loggedCall.getNumber()) && MenuFactory.mContactDirectory.canSendText());
					disableConferenceInviteItem();
					updateMenuItemTexts(hasContactInformation);
				}
			});
		}

		@Override
		public void prepareMenuItems(final Contact contact) {
			reset();

			final boolean activeCall = mActionBinding.hasActiveCall();
			// Absence is tested through the length of getValue(""), so hasFixed and hasMobile need
			// non-empty values.
			final boolean hasFixed = contact.getField(Contact.CommonFields.ANUMBER).getValue("").length() > 0;
			final boolean hasMobile = contact.getField(Contact.CommonFields.MOBILE).getValue("").length() > 0;
			// isFlowFreeNumber is only consulted when a fixed number exists; otherwise the flag is
			// false.
			final boolean isFlowFreeNumber = hasFixed && ContactDirectory2.isFlowFreeNumber(contact.getField(Contact.CommonFields.ANUMBER).getValue());

			UI.syncExec(new UI.UIRunnable(
					mCallFixedItem,
					mCallMobileItem,
					mBlindTransferExtensionItem,
					mBlindTransferMobileItem,
					mAttendedTransferExtensionItem,
					mAttendedTransferMobileItem,
					mContactItem,
					mEmailItem
			) {
				@Override
				public void run() {
					mCallFixedItem.setEnabled(!activeCall && hasFixed && mRuntimeConfig.hasSIP());
					mCallMobileItem.setEnabled(!activeCall && hasMobile && mRuntimeConfig.hasSIP());
					mBlindTransferExtensionItem.setEnabled(activeCall && hasFixed && !isFlowFreeNumber);
					mBlindTransferMobileItem.setEnabled(activeCall && hasMobile);
					mAttendedTransferExtensionItem.setEnabled(activeCall && hasFixed && !isFlowFreeNumber);
					mAttendedTransferMobileItem.setEnabled(activeCall && hasMobile);
					mEmailItem.setEnabled(contact.getField(Contact.CommonFields.EMAIL).getValue("").length() > 0);
					boolean callableMobile = IdaUtility.isCallableNumber(contact.getField(Contact.CommonFields.MOBILE).getValue(""));
					mMessageItem.setEnabled(callableMobile && MenuFactory.mContactDirectory.canSendText());
					// getValue() is used here without a default. A null first name gives the label
					// a single space in place of a name.
					setupConferenceInviteItem(contact.getField(Contact.CommonFields.FIRSTNAME).getValue(), contact.getField(Contact.CommonFields.EMAIL).getValue());
					// The target is already a contact, so the label always offers to show it.
					updateMenuItemTexts(true);
					if(contact.hasField(Contact.CommonFields.FIRSTNAME))
						mNotifyItem.setText(I18nString.format(I18nString.Notify_when_X_is_available, contact.getField(Contact.CommonFields.FIRSTNAME).getValue("")));
				}
			});
		}

		@Override
		public void prepareMenuItems(final String data) {
			reset();

			final boolean activeCall = mActionBinding.hasActiveCall();
			final boolean isCallable = IdaUtility.isCallableNumber(data);
			final boolean hasContactInformation = mActionBinding.hasContactInformation(data);

			UI.syncExec(new UI.UIRunnable(
					mCallFixedItem,
					mCallMobileItem,
					mBlindTransferExtensionItem,
					mBlindTransferMobileItem,
					mAttendedTransferExtensionItem,
					mAttendedTransferMobileItem,
					mContactItem,
					mEmailItem
			) {
				@Override
				public void run() {
					mCallFixedItem.setEnabled(!activeCall && isCallable && mRuntimeConfig.hasSIP());
					mCallMobileItem.setEnabled(!activeCall && isCallable && mRuntimeConfig.hasSIP());
					mBlindTransferExtensionItem.setEnabled(activeCall && isCallable);
					mBlindTransferMobileItem.setEnabled(activeCall && isCallable);
					mAttendedTransferExtensionItem.setEnabled(activeCall && isCallable);
					mAttendedTransferMobileItem.setEnabled(activeCall && isCallable);
					mEmailItem.setEnabled(false);
					mMessageItem.setEnabled(isCallable && MenuFactory.mContactDirectory.canSendText());
					disableConferenceInviteItem();
					updateMenuItemTexts(hasContactInformation);
				}
			});
		}
	}


	@Override
	public se.valtatix.tdp.menu.MenuItemHolder createMenu(final Menu menu) {

		RuntimeConfig config = mApplication.getComponent(RuntimeConfig.class);
		
		// Calls section
		MenuItem callItem = new MenuItem(menu, SWT.CASCADE);
		Menu callMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
		MenuItem callFixedItem = new MenuItem(callMenu, SWT.PUSH);
		MenuItem callMobileItem = new MenuItem(callMenu, SWT.PUSH);
		callItem.setMenu(callMenu);

		new MenuItem(menu, SWT.SEPARATOR);

		// Actions section
		MenuItem contactItem = new MenuItem(menu, SWT.PUSH);
		MenuItem profileItem = null;
		// The profile item exists only with admin refer. The holder and the listener check for its
		// absence.
		if(config.hasAdminRefer()) { // AdminRefer feature, allow for setting the profile
			profileItem = new MenuItem(menu, SWT.PUSH);
		}

    	new MenuItem(menu, SWT.SEPARATOR);

	   	// Message section
    	MenuItem messageItem = new MenuItem(menu, SWT.PUSH);
		MenuItem emailItem = new MenuItem(menu, SWT.PUSH);
    	new MenuItem(menu, SWT.SEPARATOR);

    	MenuItem conferenceInviteItem = null;
    	Map<MenuItem, ConferenceDTO> conferenceItems = new HashMap<MenuItem, ConferenceDTO>();

    	// The conference section and its trailing separator are built only when conferences exist.
    	// Each conference gets one submenu item, recorded in conferenceItems.
    	if(mApplication.getComponent(Conferences.class).getConferences().size() > 0) {
    		conferenceInviteItem = new MenuItem(menu, SWT.CASCADE);
    		Menu conferenceMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);

    		// The loop runs over a copy of the collection from getConferences.
    		List<ConferenceDTO> conferences = new ArrayList<ConferenceDTO>(mApplication.getComponent(Conferences.class).getConferences());
    		for(ConferenceDTO conference : conferences) {
    			MenuItem item = new MenuItem(conferenceMenu, SWT.CASCADE);
    			conferenceItems.put(item, conference);
    		}
    		conferenceInviteItem.setMenu(conferenceMenu);

    		new MenuItem(menu, SWT.SEPARATOR);
    	}

    	MenuItem transferBlindItem = new MenuItem(menu, SWT.CASCADE);
    	MenuItem transferAttendedItem = new MenuItem(menu, SWT.CASCADE);
    	MenuItem pickupItem = new MenuItem(menu, SWT.PUSH);

    	Menu transferBlindMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
    	MenuItem transferBlindExtensionItem = new MenuItem(transferBlindMenu, SWT.PUSH);
    	MenuItem transferBlindMobileItem = new MenuItem(transferBlindMenu, SWT.PUSH);

    	Menu transferAttendedMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
    	MenuItem transferAttendedExtensionItem = new MenuItem(transferAttendedMenu, SWT.PUSH);
    	MenuItem transferAttendedMobileItem = new MenuItem(transferAttendedMenu, SWT.PUSH);

    	transferBlindItem.setMenu(transferBlindMenu);
    	transferAttendedItem.setMenu(transferAttendedMenu);

    	new MenuItem(menu, SWT.SEPARATOR);

    	MenuItem notifyItem = new MenuItem(menu, SWT.CHECK);

		callItem.setText(I18nString.Make_call.toString());
		callFixedItem.setText(I18nString.Extension.toString());
		callMobileItem.setText(I18nString.Mobile.toString());

		contactItem.setText(I18nString.Show_Contact.toString() + "...");
		messageItem.setText(I18nString.Send_Message.toString() + "...");
		emailItem.setText(I18nString.Send_Email.toString() + "...");

		transferBlindItem.setText(I18nString.Transfer_call_direct.toString());
		transferAttendedItem.setText(I18nString.Transfer_call_attended.toString());
		pickupItem.setText(I18nString.Pick_Call.toString());

		transferBlindExtensionItem.setText(I18nString.Extension.toString());
		transferBlindMobileItem.setText(I18nString.Mobile.toString());

		transferAttendedExtensionItem.setText(I18nString.Extension.toString());
		transferAttendedMobileItem.setText(I18nString.Mobile.toString());

		notifyItem.setText(I18nString.Notify_when_available.toString());

		// The map is filled only inside the branch at the conference section, so this loop labels
		// exactly those items by conference name.
		if(mApplication.getComponent(Conferences.class).getConferences().size() > 0) {
			for(Map.Entry<MenuItem, ConferenceDTO> entry : conferenceItems.entrySet()) {
				entry.getKey().setText(entry.getValue().getName());
			}
		}

		if(profileItem != null) {
			profileItem.setText(I18nString.Activate_profile.toString() + "...");
		}

		// The private fields of the nested class are reachable from the outer class, so the holder
		// is wired by direct assignment instead of through a constructor.
		final MenuItemHolder holder = new MenuItemHolder(mApplication);
		holder.mCallFixedItem = callFixedItem;
		holder.mCallMobileItem = callMobileItem;
		holder.mMessageItem = messageItem;
		holder.mEmailItem = emailItem;
		holder.mContactItem = contactItem;
		holder.mProfileItem = profileItem;
		holder.mPickupItem = pickupItem;
		holder.mBlindTransferExtensionItem = transferBlindExtensionItem;
		holder.mBlindTransferMobileItem = transferBlindMobileItem;
		holder.mAttendedTransferExtensionItem = transferAttendedExtensionItem;
		holder.mAttendedTransferMobileItem = transferAttendedMobileItem;
		holder.mNotifyItem = notifyItem;
		holder.mActionBinding = mActionBinding;
		holder.mConferenceInviteItem = conferenceInviteItem;
		// The map is merged while holding the holder's lock, so the conference callback sees
		// either none or all of the entries.
		holder.addConferenceItems(conferenceItems);

		Listener selectionListener = new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// The target is read from the menu's data at click time, not captured when the
				// items were prepared, so each action gets whatever object the menu's data holds
				// when it is clicked.
				Object data = menu.getData();

				if(event.widget == holder.mCallFixedItem)
				{
					LOGGER.info("User initiated call from menu");
					mActionBinding.callFixed(data);
				}
				else if(event.widget == holder.mCallMobileItem)
				{
					LOGGER.info("User initiated call to mobile from menu");
					mActionBinding.callMobile(data);
				}
				else if(event.widget == holder.mMessageItem)
				{
					mActionBinding.openMessageWindow2(data);
				}
				else if(event.widget == holder.mContactItem)
				{
					mActionBinding.showContact(data);
				}
				else if(event.widget == holder.mPickupItem)
				{
					mActionBinding.callPickup(data);
				}
				else if(event.widget == holder.mBlindTransferExtensionItem)
				{
					mActionBinding.transferBlind(data, false);
				}
				else if(event.widget == holder.mAttendedTransferExtensionItem)
				{
					mActionBinding.transferAttended(data, false);
				}
				else if(event.widget == holder.mBlindTransferMobileItem)
				{
					mActionBinding.transferBlind(data, true);
				}
				else if(event.widget == holder.mAttendedTransferMobileItem)
				{
					mActionBinding.transferAttended(data, true);
				}
				else if(event.widget == holder.mEmailItem)
				{
					mActionBinding.email(data);
				}
				else if(event.widget == holder.mNotifyItem)
				{
					// Only the Extension overload of prepareMenuItems ever enables the notify
					// item, which matches this cast to Extension.
					mActionBinding.toggleNotifyMonitor((Extension)data);
				}
				else if(event.widget == holder.mProfileItem)
				{
					mActionBinding.showProfiles(data);
				}
				else
				{
					System.err.println("No such menu action");
				}
			}
		};

		// The listener goes on every non-null item, including cascade parents. The following reset
		// leaves everything disabled until a prepareMenuItems call.
		holder.setSelectionListener(selectionListener);
		holder.reset();
		return holder;
	}

	/**
	 * Static: written by the constructor and read by every holder.
	 */
	private static boolean mHasChatBeta = false;
	private static ContactDirectory2 mContactDirectory = null;
}
