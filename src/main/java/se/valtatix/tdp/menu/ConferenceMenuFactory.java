/*
 * Builds SWT context menus for one conference. The top menu is emptied and rebuilt every time it
 * is shown, from the conference stored as its data; showing it starts conference polling and
 * hiding it stops polling. While the menu is open, the participant submenu is subscribed to
 * conference updates on the event bus and rebuilds itself from fresh data. A self-rescheduling UI
 * task relabels each participant with its elapsed join time every 500 ms until the top menu hides.
 * Invitations go out either as a mailto link or as a chat message.
 */
package se.valtatix.tdp.menu;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ConferenceMemberDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.api.internal.entity.ConferenceEntityKey;
import se.valtatix.eventbus.EventBus;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.CallControlBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Conferences;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.topclient.Extension;

public class ConferenceMenuFactory{
	private static final Logger LOGGER = LoggerFactory.getLogger(ConferenceMenuFactory.class);
	/** Offset between server and local clock, subtracted from the local time when computing member join durations */
	private static volatile long cServerClientTimeOffset = 0;
	
	/**
	 * Lets menuShown bind the call action to the app and call-control binding captured by
	 * createMenu.
	 */
	private interface ActionCallback{
		void startCall(ConferenceDTO conference);
	}

	public static Menu createMenu(final Control parent, final Application app, final ConferenceDTO conference, final CallControlBinding callControlBinding) {
		Menu menu = new Menu(parent);
		menu.setData(conference);
		
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent event) {
				Menu menu = (Menu) event.widget;
				ConferenceDTO conference = (ConferenceDTO) menu.getData();
				// menuShown fires each time the same Menu opens, so old items are disposed before
				// rebuilding; otherwise they would pile up.
				for (MenuItem item : menu.getItems())
					item.dispose();
				ActionCallback cb = new ActionCallback() {
					@Override
					public void startCall(ConferenceDTO conference) {
						Conferences.call(conference, app, callControlBinding);
					}
				};
				createOpenCloseMenuItem(menu, app, conference);
				new MenuItem(menu, SWT.SEPARATOR);
				MenuItem item;
				item = new MenuItem(menu, SWT.CASCADE);
				item.setText(I18nString.Conference_invite.toString());
				if (conference.getState().equals(ConferenceDTO.ConferenceState.open)) {
					item.setEnabled(true);
					// Null extension and email mean only the email invite is offered, and it opens
					// with no recipient.
					createInviteMenuItem(item, app, null, null, conference);
				} else {
					item.setEnabled(false);
				}
				new MenuItem(menu, SWT.SEPARATOR);
				createCallInMenuItem(menu, cb, conference);
				new MenuItem(menu, SWT.SEPARATOR);
				createChatMenuItem(menu, app, conference.getConferenceMembers());
				createMemberMenuItems(menu, app, conference);
				// Polling is started on every show and matched by stopScheduledPolling in
				// menuHidden.
				app.getComponent(Conferences.class).startScheduledPolling();
			}

			@Override
			public void menuHidden(MenuEvent event) {
				final Menu menu = (Menu) event.widget;
				// Disposal is deferred to a later UI turn and skipped if the menu is visible again
				// by then, so a menu that was quickly re-shown keeps the items its menuShown just
				// built.
				UI.asyncExec(new UI.UIRunnable(menu) {
					@Override
					public void run() {
						if (!menu.isVisible()) {
							for (MenuItem item : menu.getItems())
								item.dispose();
						}
					}
				});
				app.getComponent(Conferences.class).stopScheduledPolling();
			}
		});
		return menu;
	}
	
	private static void createOpenCloseMenuItem(Menu parent, final Application app, final ConferenceDTO conference) {
		MenuItem item = new MenuItem(parent, SWT.CHECK);
		final boolean open = conference.getState().equals(ConferenceDTO.ConferenceState.open);
		// An open conference shows the "open" label and a checked item; a closed one shows the
		// verb form and is unchecked.
		item.setText(String.format("%s %s", open ? I18nString.Conference_open.toString() : I18nString.Open_verb, I18nString.Conference_for_new_participants));
		item.setSelection(open);
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Toggles against the state captured when the item was built, changes the shared
				// DTO in place, and sends the whole DTO to Conferences.
				conference.setState(open ? ConferenceDTO.ConferenceState.closed : ConferenceDTO.ConferenceState.open);
				app.getComponent(Conferences.class).updateConference((ConferenceEntityKey) conference.getKey(), conference);
			}
		});
	}

	/**
	 * Public so other menus can attach invite choices. The SMS choice is added only when an
	 * extension is given, and its recipient comes from that extension.
	 */
	public static void createInviteMenuItem(MenuItem parent, final Application app,
			final Extension extension, final String email, final ConferenceDTO conference) {
		Menu menu = new Menu(parent);
		parent.setMenu(menu);
		MenuItem mailItem = new MenuItem(menu, SWT.PUSH);
		mailItem.setText(I18nString.Conference_email_invite.toString());
		mailItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				openMailInvite(email, conference);
			}
		});
		if (extension != null) {
			MenuItem smsItem = new MenuItem(menu, SWT.PUSH);
			smsItem.setText(I18nString.Conference_sms_invite.toString());
			smsItem.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					openMessageInvite(extension, app, conference);
				}
			});
		}
	}
	
	private static void createCallInMenuItem(Menu parent, final ActionCallback cb, final ConferenceDTO conference) {
		MenuItem item = new MenuItem(parent, SWT.PUSH);
		// The label is the call-in text followed by the code label and the conference PIN in
		// parentheses.
		item.setText(I18nString.Conference_call_in.toString()
				+ String.format(" (%s %s)", I18nString.Conference_code.toString(), conference.getPin()));
		if (conference.getState().equals(ConferenceDTO.ConferenceState.open)) {
			item.setEnabled(true);
			item.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					LOGGER.info("User used menu to call conference '" + conference.getName() + "'");
					cb.startCall(conference);
				}
			});
		} else {
			item.setEnabled(false);
		}
	}

	private static void createChatMenuItem(Menu parent, final Application app, List<ConferenceMemberDTO> members) {
		MenuItem item = new MenuItem(parent, SWT.PUSH);
		final List<ChatUserEntityKey> chatUserKeys = new ArrayList<ChatUserEntityKey>();
		// Members are matched to chat users by phone number. Numbers with no extension or no chat
		// key are skipped.
		for (ConferenceMemberDTO member : members) {
			ExtensionDTO ext = app.getComponent(ContactDirectory2.class).getExtensionDTOFromNumber(member.getNumber());
			if (ext != null && ext.getChatUserKey() != null)
				chatUserKeys.add(ext.getChatUserKey());
		}
		
		item.setText(I18nString.Conference_chat.toString());
		// Group chat needs at least two resolved chat users. The listener checks again because the
		// list is fixed when the item is built.
		item.setEnabled(chatUserKeys.size() > 1);
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (chatUserKeys.size() > 1)
					app.getComponent(ChatResources.class).switchToChatWithMembers(chatUserKeys, ChatResources.Cause.MANUAL);
			}
		});
	}
	
	private static void createMemberMenuItems(final Menu parent, final Application app, final ConferenceDTO conference) {
		final MenuItem participantsItem;
		participantsItem = new MenuItem(parent, SWT.CASCADE);
		participantsItem.setText(I18nString.Conference_connected_participants.toString());
		final Menu menu = new Menu(participantsItem);
		participantsItem.setMenu(menu);
		
		// On each update, the conference is fetched again by key, and the submenu is rebuilt on
		// the UI thread because SWT widgets may only be changed there.
		final Conferences.ConferencesCallback.Adapter conferencesCallback = new Conferences.ConferencesCallback.Adapter() {
			@Override public void onConferencesUpdated() {
				final ConferenceDTO updatedConference = app.getComponent(Conferences.class)
						.getConference((ConferenceEntityKey) conference.getKey());
				UI.asyncExec(new UI.UIRunnable(menu, participantsItem) {
					@Override public void run() {
						updateMemberMenuItems(parent, menu, updatedConference.getConferenceMembers());
					}
				});
			}
		};
		
		final EventBus eventBus = app.getEventBus();
		eventBus.subscribe(Conferences.ConferencesCallback.class, conferencesCallback);
		
		// Each show subscribes a fresh callback, and the matching hide unsubscribes it and removes
		// this listener, so subscriptions do not build up across openings.
		parent.addMenuListener(new MenuAdapter() {
			public void menuHidden(MenuEvent event) {
				((Menu)event.widget).removeMenuListener(this);
				eventBus.unsubscribe(Conferences.ConferencesCallback.class, conferencesCallback);
			}
		});
		updateMemberMenuItems(parent, menu, conference.getConferenceMembers());
	}
	
	/**
	 * Widget order follows the members list because the items are created in that order; the
	 * HashMap only pairs each item with its member, so its iteration order does not matter.
	 */
	private static void updateMemberMenuItems(final Menu topMenu, final Menu parent, List<ConferenceMemberDTO> members) {
		final Map<MenuItem, ConferenceMemberDTO> items = new HashMap<MenuItem, ConferenceMemberDTO>();
		for (MenuItem item : parent.getItems())
			item.dispose();
		for (ConferenceMemberDTO member : members) {
			items.put(new MenuItem(parent, SWT.CHECK), member);
		}
		// This flag is shared by the refresh task and the hide listener below. Clearing it on hide
		// stops the task from scheduling itself again.
		final AtomicBoolean updateInfo = new AtomicBoolean(true);
		UI.asyncExec(new UI.UIRunnable(items.keySet().toArray(new MenuItem[items.size()])) {
			@Override public void run() {
				for (Map.Entry<MenuItem, ConferenceMemberDTO> item : items.entrySet()) {
					MenuItem menuItem = item.getKey();
					ConferenceMemberDTO member = item.getValue();
					String name;
					// The label prefers the contact's full name, then the E.164 caller ID when the
					// caller is known, and otherwise the unknown-caller text.
					if (member.getContact() != null) {
						name = String.format("%s %s", member.getContact().getFirstName(), member.getContact().getLastName());
					} else if (member.getCallerId() != null && !member.getCallerId().getUnknown()) {
						name = member.getCallerId().getE164();
					} else {
						name = I18nString.Unknown_Caller.toString();
					}
					menuItem.setText(String.format("%s - %s", name, 
							PBXMenuFactory.getFormattedLength(getLoggedInTime(member.getJoinTime()))));
				}
				if (updateInfo.get()) {
					// The task schedules itself again every 500 ms, so each participant's duration
					// keeps counting while the menu is open.
					UI.timerExec(500, this);
				}
			}
		});
		
		topMenu.addMenuListener(new MenuAdapter() {
			public void menuHidden(MenuEvent menuEvent) {
				((Menu)menuEvent.widget).removeMenuListener(this);
				updateInfo.set(false);
			}
		});
		// The placeholder is added after the refresh map is built, so the timer never relabels it.
		if (members.size() == 0) {
			MenuItem item = new MenuItem(parent, SWT.PUSH);
			item.setText(I18nString.Conference_no_participants.toString());
			item.setEnabled(false);
		}
	}
	
	/**
	 * Elapsed milliseconds since joining, using local time minus the offset. With offset 0, a
	 * current time of 100000 and a join time of 40000 give 60000.
	 */
	private static long getLoggedInTime(Date joinTime) {
		long correctedTime = System.currentTimeMillis() - cServerClientTimeOffset;
		return correctedTime - joinTime.getTime();
	}

	private static void openMailInvite(String email, ConferenceDTO conference) {
		String subject = I18nString.Conference_email_invite_subject.toString();
		String conferenceNumber = I18nString.Unknown_Caller.toString();
		if (conference.getNumber() != null && conference.getNumber().getE164() != null)
			conferenceNumber = conference.getNumber().getE164();
		String body = I18nString.format(I18nString.Conference_email_invite_body_template, 
				conferenceNumber, conference.getPin()) + ".";
		// A null email gives an empty recipient, and the link is handed to the desktop's default
		// handler.
		String mailto = String.format("mailto:%s?subject=%s&body=%s", email != null ? email : "",
				encodeMailtoPart(subject), encodeMailtoPart(body));
		Program.launch(mailto);
	}

	private static String encodeMailtoPart(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
	
	/**
	 * Sends the invite text as a chat message to the extension's chat user, with no URL encoding
	 * since this is not a link. Nothing happens if the number has no extension or chat key.
	 */
	private static void openMessageInvite(Extension extension, Application app, ConferenceDTO conference) {
		if (extension != null) {
			ExtensionDTO ext = app.getComponent(ContactDirectory2.class).getExtensionDTOFromNumber(extension.getAnumber());
			if (ext != null && ext.getChatUserKey() != null) {
				List<ChatUserEntityKey> chatUserKeys = new ArrayList<ChatUserEntityKey>();
				chatUserKeys.add(ext.getChatUserKey());
				String conferenceNumber = I18nString.Unknown_Caller.toString();
				if (conference.getNumber() != null && conference.getNumber().getE164() != null)
					conferenceNumber = conference.getNumber().getE164();
				String message = I18nString.format(I18nString.Conference_email_invite_body_template, conferenceNumber, conference.getPin()) + ".";
				app.getComponent(ChatResources.class)
					.switchToChatWithMembers(chatUserKeys, new ArrayList<>(), ChatResources.Cause.MANUAL, message);
			}
		}
	}
}
