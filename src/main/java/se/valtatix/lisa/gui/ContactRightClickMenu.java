/*
 * Builds and drives a contact right-click menu. The constructor creates the SWT items once and
 * wires each listener to read fields that describe the current target. The prepareMenuItems
 * overloads then retarget the same menu before it is shown. Every single-target path goes through
 * build, which resets enablement, stores the number and mobile that the call and transfer
 * listeners dial, and refills the email list. The ViewableContact path then adds extension state
 * such as voicemail, pickup, profile and presence notification. A prepare call must therefore come
 * before the menu is shown, because listeners act on whatever the last one left in the fields.
 */
package se.valtatix.lisa.gui;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.SMS;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaUtil;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.contacttable.ContactUtils;
import se.valtatix.lisa.mainview.MainView;
import se.valtatix.lisa.viewablecontact.ViewableContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.MessageWindow;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.CustomMessageBox;
import se.valtatix.tdp.menu.MenuItemHolder;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.tdp.viewablecontact.ViewableContactUnknown;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Profile;
import se.valtatix.topclient.facade.ExtensionTracker;

/**
 * Implements MenuItemHolder so the menu can be prepared from an Extension, a logged call, a
 * Contact or a raw number string; the ViewableContact and list overloads are extra public entry
 * points.
 */
public class ContactRightClickMenu implements MenuItemHolder
{
	Lisa mLisa;
	/**
	 * Null when the three-argument constructor gets includeShowEdit false; every use checks for
	 * null.
	 */
	MenuItem mShowEditContactItem;
	MenuItem mCallMenuItem;
	MenuItem mCallItem;
	MenuItem mCallVoicemailItem;
	MenuItem mCallThroughDiversion;
	MenuItem mTransferItem;
	MenuItem mTransferDirectItem;
	MenuItem mTransferVoicemailItem;
	MenuItem mTransferThroughDiversion;
	MenuItem mTransferMobileItem;
	MenuItem mTransferPutOnHoldItem;
	MenuItem mCallMobileItem;
	MenuItem mSendEmailItem;
	MenuItem mSendMessageItem;
	MenuItem mShowCalendarItem;
	MenuItem mSetProfileItem;
	MenuItem mCallPickupItem;
	MenuItem mNotifyItem;
	/**
	 * Items switched off together by disableAll; the show/edit, put-on-hold and notify items are
	 * not in it, so their enabled state is set explicitly elsewhere.
	 */
	MenuItem[] mMenuitems;
	
	/**
	 * Number dialled or transferred to by the extension items; set only by build, and null when
	 * the target has no extension number.
	 */
	String mAnumber;
	/**
	 * Mobile number used by the mobile call and mobile transfer items; set only by build.
	 */
	String mMobile;
	/**
	 * Extension of the current ViewableContact, null when it has no extension tracker; read by the
	 * calendar and pickup listeners.
	 */
	Extension mExtension;
	
	public ContactRightClickMenu(
		final Menu menu,
		final Lisa lisa)
	{
		// Delegates with includeShowEdit true, so the menu starts with the show/create contact
		// item.
		this(menu, lisa, true);
	}
	
	public ContactRightClickMenu(
		final Menu menu,
		final Lisa lisa,
		final boolean includeShowEdit)
	{
		mLisa = lisa;
		// Created first so the show/edit item sits at the top of the menu.
		if (includeShowEdit)
		{
			mShowEditContactItem = new MenuItem(menu, SWT.CASCADE);
		}
		mCallMenuItem = new MenuItem(menu, SWT.CASCADE);
		// The submenu is created on the menu's shell and then attached to its cascade item; the
		// transfer submenu below is built the same way.
		final Menu callMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
		mCallItem = new MenuItem(callMenu, SWT.PUSH);
		mCallThroughDiversion = new MenuItem(callMenu, SWT.PUSH);
		// Through-diversion and voicemail calls start disabled; only prepareMenuItems for a
		// contact with an extension can enable them.
		mCallThroughDiversion.setEnabled(false);
		mCallVoicemailItem = new MenuItem(callMenu, SWT.PUSH);
		mCallVoicemailItem.setEnabled(false);
		mCallMobileItem = new MenuItem(callMenu, SWT.PUSH);
		mCallMenuItem.setMenu(callMenu);
		
		mTransferItem = new MenuItem(menu, SWT.CASCADE);
		mTransferItem.setText(I18nString.Direct_Transfer.toString());
		final Menu directTransferMenu = new Menu(menu.getShell(), SWT.DROP_DOWN);
		mTransferItem.setMenu(directTransferMenu);
		
		mCallPickupItem = new MenuItem(menu, SWT.PUSH);
		new MenuItem(menu, SWT.SEPARATOR);
		mSendEmailItem = new MenuItem(menu, SWT.PUSH);
		mSendMessageItem = new MenuItem(menu, SWT.PUSH);
		mShowCalendarItem = new MenuItem(menu, SWT.PUSH);
		mSetProfileItem = new MenuItem(menu, SWT.PUSH);
		new MenuItem(menu, SWT.SEPARATOR);
		mNotifyItem = new MenuItem(menu, SWT.CHECK);
		
		mCallMenuItem.setText(I18nString.Call_VERB.toString());
		mCallItem.setText(I18nString.Extension.toString());
		mCallVoicemailItem.setText(I18nString.Voicemail.toString());
		mCallThroughDiversion.setText(I18nString.Through_Diversion.toString());
		mTransferItem.setText(I18nString.Transfer.toString());
		mCallMobileItem.setText(I18nString.Mobile.toString());
		mSendEmailItem.setText(I18nString.Send_Email.toString() + "...");
		mSendMessageItem.setText(I18nString.Send_Message.toString() + "...");
		mShowCalendarItem.setText(I18nString.Calendar.toString() + "...");
		mSetProfileItem.setText(I18nString.Profile.toString() + "...");
		mNotifyItem.setText(I18nString.Notify_when_available.toString());
		// Stays disabled until an extension target enables it; reset does not disable it again.
		mNotifyItem.setEnabled(false);
		
		if (mShowEditContactItem != null)
		{
			mShowEditContactItem.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(final SelectionEvent se)
				{
					// Unknown or new contacts (see contactIsNew) open the new-contact editor with
					// mViewableContact, which may be null; known contacts are selected in the main
					// window.
					final MainView mainWindow =
						lisa.getComponent(MainView.class);
					if (mViewableContact == null
						|| contactIsNew(mViewableContact.getContact()))
					{
						mainWindow.getContactTabFolder().editNewContact(
							mViewableContact);
					}
					else if (mViewableContact != null)
					{
						mainWindow.selectContact(mViewableContact);
					}
				}
			});
		}
		
		// Looked up once here; all call and transfer listeners share this instance.
		final LisaExtensionTracker callHandler =
			mLisa.getComponent(LisaExtensionTracker.class);
		mCallItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent se)
			{
				// Across the four call listeners the flag pairs are (false,false) for the
				// extension, (false,true) for voicemail and (true,false) through diversion; the
				// mobile item dials mMobile instead of mAnumber.
				callHandler.placeCall(mViewableContact, mAnumber, false, false);
			}
		});
		mCallVoicemailItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent se)
			{
				callHandler.placeCall(mViewableContact, mAnumber, false, true);
			}
		});
		mCallThroughDiversion.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent se)
			{
				callHandler.placeCall(mViewableContact, mAnumber, true, false);
			}
		});
		mCallMobileItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent se)
			{
				callHandler.placeCall(mViewableContact, mMobile, false, false);
			}
		});
		
		mTransferDirectItem = new MenuItem(directTransferMenu, SWT.PUSH);
		mTransferDirectItem.setText(I18nString.Extension.toString());
		mTransferDirectItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent arg0)
			{
				// Transfer items redirect the incoming call with the same flag order as placeCall;
				// put on hold passes a fourth true argument.
				callHandler.redirectIncoming(mAnumber, false, false);
			}
		});
		mTransferThroughDiversion = new MenuItem(directTransferMenu, SWT.PUSH);
		mTransferThroughDiversion.setText(I18nString.Through_Diversion
			.toString());
		mTransferThroughDiversion.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent arg0)
			{
				callHandler.redirectIncoming(mAnumber, true, false);
			}
		});
		mTransferVoicemailItem = new MenuItem(directTransferMenu, SWT.PUSH);
		mTransferVoicemailItem.setText(I18nString.Voicemail.toString());
		mTransferVoicemailItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent arg0)
			{
				callHandler.redirectIncoming(mAnumber, false, true);
			}
		});
		mTransferPutOnHoldItem = new MenuItem(directTransferMenu, SWT.PUSH);
		mTransferPutOnHoldItem.setText(I18nString.Put_on_hold.toString());
		mTransferPutOnHoldItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent selectionEvent)
			{
				callHandler.redirectIncoming(mAnumber, false, false, true);
			}
		});
		mTransferMobileItem = new MenuItem(directTransferMenu, SWT.DROP_DOWN);
		mTransferMobileItem.setText(I18nString.Mobile.toString());
		mTransferMobileItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent arg0)
			{
				callHandler.redirectIncoming(mMobile, false, false);
			}
		});
		
		mSendEmailItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent se)
			{
				// Uses mEmails, which build fills with the single contact and the list overload
				// fills only when every contact has an email.
				LisaUtil.sendEmail(lisa, mEmails);
			}
		});
		
		mSendMessageItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent se)
			{
				// Prefers an internal chat: if the contact's number resolves to an ExtensionDTO,
				// its chat user key becomes the only member. Otherwise it opens a chat with the
				// contact's SMS number, and it does nothing if neither exists.
				final ChatResources chatResources =
					mLisa.getComponent(ChatResources.class);
				final String anumber =
					mViewableContact != null ? mViewableContact.getAnumber()
						: null;
				final ExtensionDTO extensionDTO =
					anumber != null ? mLisa.getComponent(ContactDirectory2.class)
						.getExtensionDTOFromNumber(anumber) : null;
				
				if (extensionDTO != null)
				{
					final List<ChatUserEntityKey> members =
						new ArrayList<ChatUserEntityKey>();
					members.add(extensionDTO.getChatUserKey());
					chatResources.switchToChatWithMembers(members,
						ChatResources.Cause.MANUAL);
				}
				else
				{
					final String mobileNumber =
						mViewableContact != null ? mViewableContact
							.getSmsNumber() : null;
					if (mobileNumber != null)
					{
						final List<String> mobileNumbers =
							new ArrayList<String>();
						mobileNumbers.add(mobileNumber);
						chatResources
							.switchToChatWithMembers(new ArrayList<ChatUserEntityKey>(),
								mobileNumbers, ChatResources.Cause.MANUAL);
					}
					
				}
			}
		});
		
		mShowCalendarItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(final SelectionEvent se)
			{
				// Uses mExtension from the last prepare call; this item is only enabled when
				// mExtension was non-null.
				new CalendarWindow(mExtension, mLisa);
			}
		});
		mSetProfileItem.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(final Event e)
			{
				// Opens profile activation for every extension collected in mExtensions: one for a
				// single contact, or several from the list overload.
				lisa.getController().openProfileActivationWindow(mExtensions);
			}
		});
		
		mCallPickupItem.setText(I18nString.Pick.toString());
		mCallPickupItem.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(final Event e)
			{
				// Resolves a tracker for mExtension through ExtensionHandler rather than reusing
				// the contact's own tracker.
				final ExtensionTracker extensionTracker =
					lisa
						.getComponent(ExtensionHandler.class)
						.getExtensionTracker(mExtension);
				lisa.getComponent(LisaExtensionTracker.class).callPickup(
					extensionTracker);
			}
		});
		
		mNotifyItem.addListener(SWT.Selection, new Listener()
		{
			
			@Override
			public void handleEvent(final Event event)
			{
				// The DTO was stored with setData by prepareMenuItems; reset clears it to null,
				// and then the click does nothing.
				final ExtensionDTO extensionDTO =
					(ExtensionDTO)mNotifyItem.getData();
				final PresenceNotificationHandler presenceNotificationHandler =
					mLisa.getComponent(PresenceNotificationHandler.class);
				// Toggles on the stored notification state rather than the item's check mark: an
				// existing notification is deleted, otherwise one is created. Each failure
				// callback shows an error dialog on the menu's parent.
				if (extensionDTO != null
					&& PresenceNotificationHandler
						.hasNotification(extensionDTO))
				{
					presenceNotificationHandler
						.deletePresenceNotification((ExtensionEntityKey)extensionDTO.getKey(),
							false, new Runnable()
							{
								@Override
								public void run()
								{
									CustomMessageBox
										.showErrorDialog(
											menu.getParent(),
											"",
											I18nString.Failed_to_remove_presence_notification
												.toString());
								}
								
							});
				}
				else if (extensionDTO != null)
				{
					presenceNotificationHandler
						.createPresenceNotification((ExtensionEntityKey)extensionDTO.getKey(),
							new Runnable()
							{
								@Override
								public void run()
								{
									CustomMessageBox
										.showErrorDialog(
											menu.getParent(),
											"",
											I18nString.Failed_to_create_presence_notification
												.toString());
								}
								
							});
				}
			}
		});
		
		// Collected after all items exist so disableAll can switch them off in one pass.
		mMenuitems =
			new MenuItem[] { mCallMenuItem, mCallItem, mCallVoicemailItem,
				mCallThroughDiversion, mTransferItem, mTransferDirectItem,
				mTransferVoicemailItem, mTransferThroughDiversion,
				mTransferMobileItem, mCallMobileItem, mSendEmailItem,
				mSendMessageItem, mShowCalendarItem, mSetProfileItem,
				mCallPickupItem };
		
	}
	
	@Override
	public void prepareMenuItems(final Extension extension)
	{
		// Resolves the extension to its ViewableContact and takes the full contact path.
		final ViewableContact vc =
			mLisa.getComponent(ViewableContactDirectory.class).findContact(
				extension);
		prepareMenuItems(vc);
	}
	
	/**
	 * A missing contact, a GLOBAL contact or one with id "0" counts as new. The item then reads
	 * Create contact and opens the new-contact editor instead of selecting the contact.
	 */
	boolean contactIsNew(final Contact contact)
	{
		
		return
			//ContactID 0
			(contact == null
				|| contact.getType() == Contact.ContactType.GLOBAL || "0"
					.equals(contact.getId()));
		
	}
	
	/**
	 * Only updates the label; the action is chosen again at click time from mViewableContact.
	 */
	private void initContactMenuItem(final ViewableContact contact)
	{
		if (mShowEditContactItem != null)
		{
			if (contact != null && !contactIsNew(contact.getContact()))
			{
				mShowEditContactItem.setText(I18nString.Show_Contact.toString());
			}
			else
			{
				mShowEditContactItem.setText(I18nString.Create_contact
					.toString());
			}
		}
	}
	
	@Override
	public void prepareMenuItems(final LoggedCallDTO loggedCall)
	{
		// Cleared first so a contact or binding from an earlier target never survives this call.
		mViewableContact = null;
		mMessengerBindings = null;
		
		final ViewableContact vc;
		vc =
			mLisa.getComponent(ViewableContactDirectory.class).getContact(
				loggedCall);
		// A call whose number matches a known contact reuses the contact path; otherwise an
		// unknown contact is built from the call's number.
		if (vc != null)
		{
			prepareMenuItems(vc);
		}
		else
		{
			reset();
			// Assigned here because build never sets mViewableContact, so the unknown contact
			// stays the target for show/edit and messaging.
			mViewableContact = new ViewableContactUnknown(loggedCall.getNumber());
			prepareMenuItems(loggedCall.getNumber());
			// The number also serves as the display name; getText would fall back to the number
			// anyway if the name were empty.
			addMessengerBinding(loggedCall.getNumber(), loggedCall.getNumber());
			
		}
		// Runs in both branches; when vc was found it repeats the label already set by the contact
		// path.
		initContactMenuItem(mViewableContact);
	}
	
	@Override
	public void prepareMenuItems(final Contact contact)
	{
		
		final ViewableContact vc =
			mLisa
				.getComponent(ViewableContactDirectory.class)
				.getViewableContactFromContact(contact);
		prepareMenuItems(vc);
		
	}
	
	/**
	 * contact must be non-null, since its extension tracker is read without a check.
	 */
	public void prepareMenuItems(final ViewableContact contact)
	{
		
		// Calls reset and then build, which resets again and clears mExtensions, so the extension
		// is added only after build has emptied the list.
		reset();
		
		mViewableContact = contact;
		
		mExtension =
			contact.getExtensionTracker() != null ? contact
				.getExtensionTracker().getExtension() : null;
		
		build(contact.getValueForColumn(Contact.CommonFields.ANUMBER, null),
			contact.getValueForColumn(Contact.CommonFields.MOBILE, null),
			contact);
		
		initContactMenuItem(contact);
		
		if (mExtension != null)
		{
			final LisaExtensionTracker callHandler =
				mLisa.getComponent(LisaExtensionTracker.class);
			
			// With an extension present, a through-diversion call needs only that no outgoing call
			// is active, and a voicemail call also needs the extension to have voicemail; the
			// transfer variants need an incoming call instead.
			mCallThroughDiversion.setEnabled(!callHandler.hasOutgoingCall());
			mCallVoicemailItem.setEnabled(!callHandler.hasOutgoingCall()
				&& mExtension.hasVoicemail());
			
			mTransferPutOnHoldItem.setEnabled(true);
			mTransferVoicemailItem.setEnabled(callHandler.hasIncomingCall()
				&& mExtension.hasVoicemail());
			mTransferThroughDiversion.setEnabled(callHandler.hasIncomingCall());
			
			// Guards against a duplicate entry, though build has just emptied the list.
			if (!mExtensions.contains(mExtension))
			{
				mExtensions.add(mExtension);
			}
			
			boolean messageEnabled;
			
			// Internal messaging is enabled only if the extension's number resolves to an
			// ExtensionDTO.
			final ExtensionDTO extensionDTO =
				mLisa.getComponent(ContactDirectory2.class)
					.getExtensionDTOFromNumber(mExtension.getAnumber());
			messageEnabled = extensionDTO != null;
			
			mSendMessageItem.setEnabled(messageEnabled);
			
			mCallPickupItem.setEnabled(contact.getExtensionTracker()
				.hasPickupChannel());
			mShowCalendarItem.setEnabled(true);
			mSetProfileItem.setEnabled(true);
			final int callCount = mExtension.getCallCount();
			final Profile activeProfile = mExtension.getActiveProfile();
			// A missing active profile counts as available.
			final boolean profileAvailable =
				activeProfile == null ? true : activeProfile.getAvailable();
			// Notify is usable when a notification already exists, so it can be removed, or when
			// the extension is busy. For example, callCount 0 with an available profile and no
			// notification leaves it disabled, while callCount 1 enables it.
			mNotifyItem
				.setEnabled((extensionDTO != null && PresenceNotificationHandler
					.hasNotification(extensionDTO))
					|| callCount != 0 || !profileAvailable);
			// The check mark mirrors whether a notification already exists for this extension.
			mNotifyItem
				.setSelection(extensionDTO != null
					&& PresenceNotificationHandler.hasNotification(extensionDTO));
			mNotifyItem.setData(extensionDTO);
			// A non-empty first name personalises the label; reset restores the generic text.
			if (mExtension.getFirstname() != null
				&& mExtension.getFirstname().length() > 0)
			{
				mNotifyItem.setText(I18nString.format(
					I18nString.Notify_when_X_is_available,
					mExtension.getFirstname()));
			}
		}
		else
		{
			// Put on hold needs an extension target, so contacts without one get it disabled.
			mTransferPutOnHoldItem.setEnabled(false);
		}
	}
	
	/**
	 * A one-element list takes the single-contact path. Larger lists only enable actions every
	 * contact supports, and calls and transfers stay disabled from reset.
	 */
	public void prepareMenuItems(final List<ViewableContact> contacts)
	{
		reset();
		
		mMessengerBindings = null;
		
		mViewableContact = null;
		mExtensions.clear();
		if (contacts.size() == 1)
		{
			prepareMenuItems(contacts.get(0));
		}
		else
		{
			mEmails.clear();
			
			final boolean allHasEmail =
				ContactUtils.allHasField(contacts, Contact.CommonFields.EMAIL);
			// All-or-nothing: one contact without an email disables the item and leaves mEmails
			// empty.
			if (allHasEmail)
			{
				mEmails.addAll(contacts);
			}
			mSendEmailItem.setEnabled(allHasEmail);
			
			// Profile activation is enabled only when checkCondition holds for EXTENSION, and it
			// then receives the extracted extensions.
			if (ContactUtils.checkCondition(contacts, ContactUtils.EXTENSION))
			{
				mExtensions.addAll(ContactUtils.extract(contacts,
					ContactUtils.EXTENSION));
				mSetProfileItem.setEnabled(true);
			}
			
			if (ContactUtils.checkCondition(contacts,
				ContactUtils.MESSAGE_NUMBER))
			{
				// get messenger bindings
				for (final ViewableContact vc : contacts)
				{
					final String name = vc.getFormattedName();
					addMessengerBinding(name, vc.getMessageNumber());
				}
				mSendMessageItem.setEnabled(true);
			}
			
		}
		
	}
	
	/**
	 * Does nothing for a null number, leaving the send message item as reset set it.
	 */
	void addMessengerBinding(final String name, final String number)
	{
		
		if (number != null)
		{
			if (mMessengerBindings == null)
			{
				mMessengerBindings = new ArrayList<MessageWindow.MessengerBinding>();
			}
			mMessengerBindings.add(new MessageWindow.MessengerBinding()
			{
				
				@Override
				public boolean send(
					final String message,
					final boolean viaSms,
					final boolean viaIm,
					final boolean viaEmail)
				{
					try
					{
						// Sends an SMS through the home client whatever the viaSms, viaIm and
						// viaEmail flags say, and returns its result. Authentication failures are
						// logged and passed to handleError, other client failures are only logged,
						// and both return false.
						return mLisa
							.getComponent(OperatorHomeTopClient.class)
							.getHomeUser()
							.sendSms(
								new SMS(number, message));
					}
					catch (final HomeClient.HomeClientAuthenticationException e)
					{
						sLogger.error("Authentication error", e);
						mLisa.getComponent(OperatorHomeTopClient.class)
							.handleError(e);
					}
					catch (final HomeClient.HomeClientException e)
					{
						sLogger.error("Client error", e);
					}
					return false;
				}
				
				@Override
				public String getText()
				{
					// Falls back to the number when the name is null or empty.
					if (name != null && name.length() > 0)
					{
						return name;
					}
					else
					{
						return number;
					}
				}
			});
			mSendMessageItem.setEnabled(true);
		}
	}
	
	@Override
	public void prepareMenuItems(final String data)
	{
		mTransferPutOnHoldItem.setEnabled(false);
		// numbers starting with "07" are treated as mobile numbers
		if (data.startsWith("07"))
		{
			build(null, data, null);
		}
		else
		{
			build(data, null, null);
		}
	}
	
	@Override
	public void reset()
	{
		// Leaves the notify item's enabled state and check mark as they were; only its data and
		// label are reset.
		disableAll();
		mNotifyItem.setData(null);
		mNotifyItem.setText(I18nString.Notify_when_available.toString());
	}
	
	void disableAll()
	{
		for (final MenuItem menuItem : mMenuitems)
		{
			menuItem.setEnabled(false);
		}
	}
	
	/**
	 * Central enablement step shared by all single-target paths; contact may be null, and then the
	 * email item is disabled.
	 */
	void build(final String anumber, final String mobile, final ViewableContact contact)
	{
		reset();
		
		final LisaExtensionTracker callHandler =
			mLisa.getComponent(LisaExtensionTracker.class);
		
		final boolean outgoing = callHandler.hasOutgoingCall();
		
		final boolean incoming = callHandler.hasIncomingCall();
		
		// Calling needs a connected handler with no outgoing call in progress. The call cascade is
		// enabled even when neither number exists, and both subitems are then disabled.
		if (!outgoing && callHandler.isConnected())
		{
			mCallMenuItem.setEnabled(true);
			mCallItem.setEnabled(anumber != null);
			mCallMobileItem.setEnabled(mobile != null);
		}
		// The transfer cascade depends only on an incoming call, while its extension and mobile
		// subitems depend only on which numbers are present.
		mTransferItem.setEnabled(incoming);
		mTransferDirectItem.setEnabled(anumber != null);
		mTransferMobileItem.setEnabled(mobile != null);
		
		mEmails.clear();
		String email = null;
		if (contact != null)
		{
			// The contact is added before its email is checked, so mEmails holds it even when the
			// email item ends up disabled.
			mEmails.add(contact);
			email =
				Utils.trimToNull(contact.getValueForColumn(
					Contact.CommonFields.EMAIL, null));
		}
		
		mSendEmailItem.setEnabled(email != null);
		mAnumber = anumber;
		mMobile = mobile;
		
		// Cleared here, so callers that add extensions must do so after build.
		mExtensions.clear();
	}
	
	/**
	 * These initialisers still run before the constructor body, so the listeners created there can
	 * rely on both lists being non-null.
	 */
	List<ViewableContact> mEmails = new ArrayList<ViewableContact>();
	List<Extension> mExtensions = new ArrayList<Extension>();
	ViewableContact mViewableContact;
	/**
	 * Null until addMessengerBinding gets a non-null number; set back to null by the logged-call
	 * and list overloads.
	 */
	ArrayList<MessageWindow.MessengerBinding> mMessengerBindings;
	private static Logger sLogger = Logger.getLogger(ContactRightClickMenu.class);
}
