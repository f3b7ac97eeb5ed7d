/*
 * Builds SWT context menus for a queue or a refer target. The menus rebuild their items each time
 * they are shown. The item set depends on RuntimeConfig: call and transfer actions always appear,
 * opening-hour profiles and queue statistics only when enabled. Item actions go through an
 * ActionCallback that forwards to event-bus proxies. Extension-tracker and queue listeners keep
 * the items live while the menu is open; each listener is detached when its item is disposed or
 * its parent menu hides. A shared clock offset, updated on each queue join, corrects the displayed
 * wait times.
 */
package se.valtatix.tdp.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.entity.QueueEntityKey;
import se.valtatix.api.internal.entity.QueueMemberEntityKey;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.CallControlEvents;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ProfileControlEvents;
import se.valtatix.tdp.QueueControlEvents;
import se.valtatix.tdp.QueueUtil;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.RuntimeConfig;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.UI.UIRunnable;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.net.ApplicationApiClient;
import se.valtatix.topclient.Profile;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListenerAdapter;
import se.valtatix.topclient.QueueMember;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListenerAdapter;

public class PBXMenuFactory
{
	private static final Logger LOG = LoggerFactory.getLogger(PBXMenuFactory.class);
	/**
	 * Local clock minus the server join clock, in ms, shared by every menu; it stays 0 until the
	 * first onQueueJoin, so wait times use the raw local clock until then.
	 */
	private static final AtomicLong SERVER_CLIENT_TIME_OFFSET_MS = new AtomicLong(0L);

	public static Menu createMenu(Application app, Widget parent, Queue queue)
	{
		return createMenuInternal(app, parent, queue);
	}

	public static Menu createMenu(Application app, Widget parent, Refer refer)
	{
		return createMenuInternal(app, parent, refer);
	}

	/**
	 * Creates an empty menu that carries the queue or refer as its data; items are built lazily in
	 * menuShown from that data.
	 */
	private static Menu createMenuInternal(Application app, Widget parent, Object object)
	{
		final Menu menu;
		// The SWT Menu constructor overload fixes the menu style: a MenuItem parent yields a
		// drop-down, a Menu parent a cascade, and any other widget is cast to Control for a
		// pop-up, so a non-Control widget throws ClassCastException.
		if(parent instanceof MenuItem)
		{
			menu = new Menu((MenuItem)parent);
		}
		else if(parent instanceof Menu)
		{
			menu = new Menu((Menu)parent);
		}
		else
		{
			menu = new Menu((Control)parent);
		}

		// menuShown reads this data back to choose between queue and refer items; any other type
		// leaves the menu empty.
		menu.setData(object);
		menu.addMenuListener(new MenuListener()
						{
							@Override
							public void menuShown(MenuEvent event)
							{
								Menu menu = (Menu)event.widget;
								// Items left from a previous showing are disposed first, which
								// also fires their dispose listeners, such as the call item's
								// tracker removal, before fresh items are built.
								for(MenuItem item : menu.getItems())
								{
									item.dispose();
								}

								// Every action is routed through this callback so item listeners
								// never touch the event bus directly; a new callback is created on
								// every showing.
								ActionCallback cb = new ActionCallback()
												{
													@Override
													public void startCall(String number)
													{
														LOG.info("User pressed item in PBX menu to start call to '" + number + "'");
														// The call is placed with a null second argument
														// through the CallControlEvents proxy; transfers and
														// queue picks below use the same bus.
														app.getEventBus()
																.getProxy(CallControlEvents.class)
																.call(number, null);
													}

													@Override
													public void transferBlind(String number)
													{
														app.getEventBus().getProxy(CallControlEvents.class).transferBlind(number);
													}

													@Override
													public void transferAttended(String number)
													{
														app.getEventBus().getProxy(CallControlEvents.class).transferAttended(number);
													}

													@Override
													public void pickFirstQueueCall(Queue queue)
													{
														app.getEventBus().getProxy(QueueControlEvents.class).pickFirstCall(queue);
													}

													@Override
													public void profileActivateIndefinite(Profile profile)
													{
														app.getEventBus().getProxy(ProfileControlEvents.class).activateIndefinite(profile.getAnumber(), profile.getPlusid(), null);
													}

													@Override
													public void profileCustomize(Profile profile)
													{
														app.getEventBus().getProxy(ProfileControlEvents.class).customizeProfile(profile.getAnumber(), profile.getPlusid());
													}
												};

								// Read from event.widget rather than the captured parameter,
								// though both are the same menu object set in createMenuInternal.
								Object object = event.widget.getData();
								if(object instanceof Queue)
								{
									createQueueMenuItems(menu, app, (Queue)object, cb);
								}
								else if(object instanceof Refer)
								{
									createReferMenuItems(menu, app, (Refer)object, cb);
								}
							}

							@Override
							public void menuHidden(MenuEvent event)
							{
								final Menu menu = (Menu)event.widget;
								// Disposal is deferred to a later UI turn so a selection delivered
								// after the hide still finds its item; the isVisible check skips
								// disposal if the menu was shown again in the meantime.
								UI.asyncExec(new UIRunnable(menu)
								{
									@Override
									public void run()
									{
										if(! menu.isVisible())
										{
											for(MenuItem item : menu.getItems())
											{
												item.dispose();
											}
										}
									}
								});
							}
						});
		return menu;
	}

	/**
	 * A refer gets Call and Transfer items wired to the personal extension tracker, plus an
	 * Opening Hours cascade only when the config enables opening hours and the refer has at least
	 * one profile.
	 */
	private static void createReferMenuItems(Menu menu, Application application, Refer refer, ActionCallback cb)
	{
		MenuItem callItem = createCallMenuItem(application, menu, refer.getAnumber(), cb);

		MenuItem xferItem = createTransferMenuItem(menu, refer.getAnumber(), cb);

		attachExtensionTracker(application, callItem, xferItem);

		RuntimeConfig config = application.getComponent(RuntimeConfig.class);
		if(config.hasOpeningHours())
		{
			List<Profile> profiles = refer.getProfiles();
			if(profiles != null && !profiles.isEmpty())
			{
				// The separator is added only together with the profile cascade, so an empty
				// profile list leaves no stray separator.
				new MenuItem(menu, SWT.SEPARATOR);
				createOpeningHoursMenuItem(menu, profiles, refer.getActiveProfile(), cb);
			}
		}
	}

	/**
	 * Same call, transfer and opening-hours layout as for a refer, followed by a queued-calls
	 * cascade and a Members cascade when queue statistics are enabled.
	 */
	private static void createQueueMenuItems(Menu menu, Application application, final Queue queue, ActionCallback cb)
	{
		MenuItem callItem = createCallMenuItem(application, menu, queue.getAnumber(), cb);

		MenuItem xferItem = createTransferMenuItem(menu, queue.getAnumber(), cb);

		attachExtensionTracker(application, callItem, xferItem);

		RuntimeConfig config = application.getComponent(RuntimeConfig.class);
		if(config.hasOpeningHours())
		{
			List<Profile> profiles = queue.getProfiles();
			if(profiles != null && !profiles.isEmpty())
			{
				new MenuItem(menu, SWT.SEPARATOR);
				createOpeningHoursMenuItem(menu, queue.getProfiles(), queue.getActiveProfile(), cb);
			}
		}

		if(config.hasQueueStatistics())
		{
			ContactDirectory2 cd = application.getComponent(ContactDirectory2.class);
			new MenuItem(menu, SWT.SEPARATOR);

			createQueueMenuItem(menu, queue, cb, cd);
			new MenuItem(menu, SWT.SEPARATOR);

			createQueueMemberItems(application, menu, queue, cd);
		}
	}

	/**
	 * Enables Transfer sub-items only while the personal extension has a linked call, and enables
	 * Call only while the extension has no calls; the state is applied now and again on every
	 * tracker update.
	 */
	private static void attachExtensionTracker(Application application, final MenuItem callItem, final MenuItem xferItem)
	{
		final ExtensionTracker et = application.getComponent(ExtensionHandler.class).getPersonalExtensionTracker();
		ExtensionTrackerListenerAdapter etl = new ExtensionTrackerListenerAdapter()
						{
							@Override
							public void onNewExtensionState(ExtensionState newState)
							{
								// Tracker callbacks can arrive off the UI thread, so widget
								// updates are posted to the UI thread with the two items handed to
								// UIRunnable.
								UI.asyncExec(new UI.UIRunnable(callItem, xferItem)
								{
									@Override
									public void run()
									{
										boolean hasLinkedCall = et.getLinkedCall() != null;
										for(MenuItem item : xferItem.getMenu().getItems())
										{
											item.setEnabled(hasLinkedCall);
										}

										callItem.setEnabled(et.getExtension().getCallCount() == 0);
									}
								});
							}
						};
		et.addListener(etl);

		// Applies the current state right away; without this the items would keep their default
		// enabled state until the first tracker event.
		boolean hasLinkedCall = et.getLinkedCall() != null;
		for(MenuItem item : xferItem.getMenu().getItems())
		{
			item.setEnabled(hasLinkedCall);
		}

		callItem.setEnabled(et.getExtension().getCallCount() == 0);

		// The call item's disposal, which happens when the menu is rebuilt or hidden, is what
		// detaches this listener from the long-lived tracker.
		callItem.addDisposeListener(new DisposeListener()
						{
							@Override
							public void widgetDisposed(DisposeEvent event)
							{
								et.removeListener(etl);
							}
						});
	}

	/**
	 * Mark-and-sweep sync of the member submenu with queue.getMembers(): every item is marked
	 * "false", matching or newly created items are marked "true", and items still marked "false"
	 * are disposed at the end.
	 */
	private static void updateQueueMemberItems(final Application application, final Menu menu, final Queue queue, final ContactDirectory2 contactDirectory)
	{
		for(MenuItem item : menu.getItems())
		{
			item.setData("keep", "false");
		}

		for(final QueueMember qm : queue.getMembers())
		{
			MenuItem found = null;
			// Items are matched to members by the a-number stored under "member"; linear search
			// makes each update quadratic in member count.
			for(MenuItem item : menu.getItems())
			{
				String number = (String)item.getData("member");
				if(number != null && number.equals(qm.getAnumber()))
				{
					found = item;
					break;
				}
			}

			if(found == null)
			{
				// New members get a CHECK item whose checked state mirrors isLoggedin; members
				// without an extension stay visible but disabled and have no listener.
				found = new MenuItem(menu, SWT.CHECK);
				found.setData("member", qm.getAnumber());
				found.setText(qm.getAnumber());
				if(qm.getExtension() != null)
				{
					found.addListener(SWT.Selection, new Listener()
					{
						@Override
						public void handleEvent(Event event)
						{
							ContactDirectory2 contactDirectory = application.getComponent(ContactDirectory2.class);
							ExtensionDTO memberExtensionDTO = contactDirectory.getExtensionDTOFromNumber(qm.getExtension().getAnumber());
							if(memberExtensionDTO != null)
							{
								QueueMemberEntityKey memberKey = new QueueMemberEntityKey((Integer)((ExtensionEntityKey)memberExtensionDTO.getKey()).getId());
								// The queue id is the text after the first underscore in the queue
								// name, e.g. "q_42" yields 42; Integer.parseInt throws
								// NumberFormatException if that text is not numeric.
								String queueId = queue.getName().substring(queue.getName().indexOf("_") + 1);
								QueueEntityKey queueKey = new QueueEntityKey(Integer.parseInt(queueId));
								ApplicationApiClient apiClient = application.getComponent(ApplicationApiClient.class);
								// SWT has already toggled the check state when Selection fires, so
								// the new state decides between log-in and log-out.
								boolean logIn = ((MenuItem)event.widget).getSelection();
								if(logIn)
								{
									QueueUtil.logIn(queueKey, memberKey, apiClient);
								}
								else
								{
									QueueUtil.logOut(queueKey, memberKey, apiClient);
								}
							}
						}
					});
				}
				else
				{
					found.setEnabled(false);
				}
			}

			// Selection is re-synced on every update, so a toggle that the server has not yet
			// confirmed reverts to the reported isLoggedin state on the next member event.
			found.setData("keep", "true");
			found.setSelection(qm.isLoggedin());

			// The "contact" marker ensures at most one lookup per item; the async result relabels
			// the item as "number - display name" on the UI thread, and a null contact keeps the
			// bare number.
			if(found.getData("contact") == null)
			{
				found.setData("contact", "true");
				final MenuItem _item = found;
				contactDirectory.lookupBestMatchAsync(qm.getAnumber(), new ContactDirectory2.LookupSingleContactCallable()
				{
					@Override
					public void onResult(final ContactDTO contact)
					{
						if(contact != null)
						{
							UI.asyncExec(new UIRunnable(_item)
							{
								@Override
								public void run()
								{
									_item.setText(qm.getAnumber() + " - " + ContactDirectory2.getDisplayName(contact, true, qm.getAnumber()));
								}
							});
						}
					}
				});
			}
		}

		// Sweep: the items still marked "false" belong to members no longer in the queue.
		for(MenuItem item : menu.getItems())
		{
			if("false".equals(item.getData("keep")))
			{
				item.dispose();
			}
		}
	}

	/**
	 * Adds a Members cascade whose submenu is kept in step with queue member events while the
	 * parent menu stays open.
	 */
	private static void createQueueMemberItems(final Application app, final Menu parent, final Queue queue, final ContactDirectory2 contactDirectory)
	{
		MenuItem memberitem = new MenuItem(parent, SWT.CASCADE);
		memberitem.setText(I18nString.Members.toString());
		final Menu menu = new Menu(memberitem);

		memberitem.setMenu(menu);

		// All three member events trigger a full resync on the UI thread against qm.getQueue()
		// rather than patching a single item.
		QueueListenerAdapter qla = new QueueListenerAdapter()
						{
							@Override
							public void onNewQueueMember(final QueueMember qm)
							{
								UI.asyncExec(new UIRunnable(menu)
								{
									@Override
									public void run()
									{
										updateQueueMemberItems(app, menu, qm.getQueue(), contactDirectory);
									}
								});
							}

							@Override
							public void onRemovedQueueMember(final QueueMember qm)
							{
								UI.asyncExec(new UIRunnable(menu)
								{
									@Override
									public void run()
									{
										updateQueueMemberItems(app, menu, qm.getQueue(), contactDirectory);
									}
								});
							}

							@Override
							public void onQueueMemberUpdate(final QueueMember qm)
							{
								UI.asyncExec(new UIRunnable(menu)
								{
									@Override
									public void run()
									{
										updateQueueMemberItems(app, menu, qm.getQueue(), contactDirectory);
									}
								});
							}
						};
		queue.addQueueListener(qla);

		// Hiding the parent menu detaches the queue listener and this one-shot menu listener
		// itself, so no queue events reach the discarded submenu.
		parent.addMenuListener(new MenuAdapter()
		{
			@Override
			public void menuHidden(MenuEvent event)
			{
				((Menu)event.widget).removeMenuListener(this);
				queue.removeQueueListener(qla);
			}
		});

		// Populates the submenu immediately, since member events only report later changes.
		updateQueueMemberItems(app, menu, queue, contactDirectory);
	}

	/**
	 * The number travels as the item's data and is read back on selection; the item is disabled
	 * when SIP is unavailable.
	 */
	private static MenuItem createCallMenuItem(final Application application, Menu parent, String number, final ActionCallback cb)
	{
		MenuItem item = new MenuItem(parent, SWT.PUSH);
		item.setText(I18nString.Call_VERB.toString());
		item.setData(number);
		item.addListener(SWT.Selection, new Listener()
						{
							@Override
							public void handleEvent(Event event)
							{
								cb.startCall((String)event.widget.getData());
							}
						});

		RuntimeConfig runtimeConfig = application.getComponent(RuntimeConfig.class);
		if(!runtimeConfig.hasSIP())
		{
			item.setEnabled(false);
		}
		return item;
	}

	/**
	 * Builds a Transfer cascade with blind ("Direct") and attended ("Announced...") push items,
	 * both carrying the target number as widget data.
	 */
	private static MenuItem createTransferMenuItem(Menu parent, String number, final ActionCallback cb)
	{
		MenuItem item = new MenuItem(parent, SWT.CASCADE);
		Menu menu = new Menu(item);

		item.setText(I18nString.Transfer.toString());
		item.setMenu(menu);

		MenuItem blindItem = new MenuItem(menu, SWT.PUSH);
		blindItem.setText(I18nString.Direct.toString());
		blindItem.setData("type", "blind");
		blindItem.setData("number", number);
		MenuItem attendedItem = new MenuItem(menu, SWT.PUSH);
		attendedItem.setText(I18nString.Announced.toString() + "...");
		attendedItem.setData("type", "attended");
		attendedItem.setData("number", number);

		// One shared listener dispatches on the "type" data; an item with any other type does
		// nothing.
		Listener listener = new Listener()
						{
							@Override
							public void handleEvent(Event event)
							{
								if("blind".equals(event.widget.getData("type")))
								{
									cb.transferBlind((String)event.widget.getData("number"));
								}
								else if("attended".equals(event.widget.getData("type")))
								{
									cb.transferAttended((String)event.widget.getData("number"));
								}
							}
						};

		blindItem.addListener(SWT.Selection, listener);
		attendedItem.addListener(SWT.Selection, listener);

		return item;
	}

	/**
	 * Adds the two actions for one opening-hours profile, "Until further notice" and "Modify...",
	 * dispatched through a shared listener on the "type" data.
	 */
	private static void createProfileMenuItem(Menu menu, final Profile profile, final ActionCallback cb)
	{
		Listener listener = new Listener()
						{
							@Override
							public void handleEvent(Event event)
							{
								String type = (String)event.widget.getData("type");
								if("indefinite".equals(type))
								{
									cb.profileActivateIndefinite(profile);
								}
								else if("custom".equals(type))
								{
									cb.profileCustomize(profile);
								}
							}
						};

		MenuItem indefinite = new MenuItem(menu, SWT.PUSH);
		indefinite.setText(I18nString.Until_further_notice.toString());
		indefinite.setData("type", "indefinite");
		indefinite.addListener(SWT.Selection, listener);

		MenuItem custom = new MenuItem(menu, SWT.PUSH);
		custom.setText(I18nString.Modify.toString() + "...");
		custom.setData("type", "custom");
		custom.addListener(SWT.Selection, listener);
	}

	private static void createOpeningHoursMenuItem(Menu parent, List<Profile> profiles, Profile active, ActionCallback cb)
	{
		MenuItem item = new MenuItem(parent, SWT.CASCADE);
		Menu hoursMenu = new Menu(item);

		item.setText(I18nString.Opening_Hours.toString());
		item.setMenu(hoursMenu);

		for(Profile profile : profiles)
		{
			MenuItem profileItem = new MenuItem(hoursMenu, SWT.CASCADE);
			profileItem.setText(I18n.trQueueDescription(profile.getDescription()));
			// The active profile is found by reference identity, not equals(); the others get a
			// transparent 16x16 image so every label lines up with the tick.
			profileItem.setImage((profile == active ? ResourceHolder.Images.TICK.getImage() : ResourceHolder.Images.TRANSPARENT_16x16.getImage()));

			Menu profileMenu = new Menu(profileItem);
			profileItem.setMenu(profileMenu);

			createProfileMenuItem(profileMenu, profile, cb);
		}
	}

	/**
	 * Shows the live count of queued calls as a cascade title, with a "pick first call" action as
	 * item 0 and one disabled item per queue entry showing wait time and caller id, refreshed
	 * every 500 ms while the parent menu is open.
	 */
	private static void createQueueMenuItem(final Menu parent, final Queue queue, final ActionCallback cb, final ContactDirectory2 contactDirectory)
	{
		MenuItem titleItem = new MenuItem(parent, SWT.CASCADE);

		final Menu queueEntryMenu = new Menu(parent);
		titleItem.setMenu(queueEntryMenu);

		MenuItem pickItem = new MenuItem(queueEntryMenu, SWT.PUSH);
		pickItem.setText(I18nString.Pick_the_first_call.toString());
		pickItem.addListener(SWT.Selection, new Listener()
						{
							@Override
							public void handleEvent(Event event)
							{
								cb.pickFirstQueueCall(queue);
							}
						});

		if(!Utils.currentLocaleUsePluralAtZeroQuantity())
		{
			LOG.warn("Current locale does not use plural at zero quantity");
		}

		// Cleared when the parent menu hides, which stops the 500 ms self-rescheduling refresh
		// below.
		final AtomicBoolean updateQueueInfo = new AtomicBoolean(true);

		// Copies the entries map before reading it so each pass sees one consistent set while
		// queue events keep arriving.
		UI.asyncExec(new UIRunnable(titleItem, queueEntryMenu)
		{
			@Override
			public void run()
			{
				Map<String, QueueEntry> entries = new HashMap<>(queue.getQueueEntries());
				// The singular form is used only for exactly one entry, so 0 and 2 both read as
				// "calls".
				String countableCallString = entries.size() == 1 ? I18nString.Call.toString().toLowerCase() : I18nString.Calls.toString().toLowerCase();
				titleItem.setText(entries.size() + " " + countableCallString);

				// "Pick the first call" is enabled only while at least one call is waiting.
				queueEntryMenu.getItem(0).setEnabled(!entries.isEmpty());

				int delta = entries.size() - queueEntryMenu.getItemCount() + 1; // +1 because we have the pick action as the first menu item
				// Example: three entries with only the pick item present gives delta 3 - 1 + 1 =
				// 3, for four items in all; existing surplus items are never removed here.
				if(delta > 0)
				{
					for(int i = 0; i < delta; i++)
					{
						new MenuItem(queueEntryMenu, SWT.PUSH);
					}
				}

				for(String key : entries.keySet())
				{
					final QueueEntry qe = entries.get(key);
					// An entry's queue position is used directly as the item index, so position 1
					// maps to the first item after the pick action; entries whose position is out
					// of range are skipped this pass.
					int position = qe.getPosition();
					if(position < queueEntryMenu.getItemCount())
					{
						final MenuItem item = queueEntryMenu.getItem(position);
						// The caller id is stored once under "displaytext" so the later contact
						// lookup can extend it without being overwritten on each refresh.
						if(item.getData("displaytext") == null)
						{
							item.setData("displaytext", Utils.getCallerId(qe));
						}

						// The wait time prefix is recomputed on every 500 ms pass, for example
						// "1:05 - caller".
						item.setText(String.format("%s - %s", getFormattedLength(getCorrectedWaitTime(qe)), item.getData("displaytext")));
						item.setEnabled(false);

						// As with member items, the "contact" marker limits each item to one
						// lookup, whose result appends the display name to "displaytext" for the
						// next refresh to pick up.
						if(item.getData("contact") == null)
						{
							item.setData("contact", "true");
							contactDirectory.lookupBestMatchAsync(qe.getCallerId(), new ContactDirectory2.LookupSingleContactCallable()
							{
								@Override
								public void onResult(final ContactDTO contact)
								{
									if(contact != null)
									{
										UI.asyncExec(new UIRunnable(item)
										{
											@Override
											public void run()
											{
												String number = (String)item.getData("displaytext");
												item.setData("displaytext", number + " - " + ContactDirectory2.getDisplayName(contact, true, qe.getCallerId()));
											}
										});
									}
								}
							});
						}
					}
				}

				// Rescheduling itself keeps the refresh running until the flag is cleared by
				// menuHidden.
				if(updateQueueInfo.get())
				{
					UI.timerExec(500, this);
				}
			}
		});

		QueueListenerAdapter qla = new QueueListenerAdapter()
						{
							// Every join refreshes the shared offset, for example a local
							// 1,000,010,000 ms against a join time of 1,000,000 s gives an offset
							// of 10,000 ms.
							@Override
							public void onQueueJoin(QueueEntry qe)
							{
								// offset between the local clock and the server's join time
								SERVER_CLIENT_TIME_OFFSET_MS.set(System.currentTimeMillis() - (qe.getJoinTime() * 1000L));
							}

							@Override
							public void onQueueLeave(QueueEntry qe)
							{
								final int position = qe.getPosition();
								// syncExec blocks the listener thread until the item at the
								// leaving entry's position has been disposed, so later indices
								// shift down by one before the next refresh.
								UI.syncExec(new UIRunnable(queueEntryMenu)
								{
									@Override
									public void run()
									{
										if(position < queueEntryMenu.getItemCount())
										{
											queueEntryMenu.getItem(position).dispose();
										}
									}
								});
							}
						};
		queue.addQueueListener(qla);

		// On hide the refresh loop stops, this listener removes itself, and the queue listener is
		// detached.
		parent.addMenuListener(new MenuAdapter()
		{
			@Override
			public void menuHidden(MenuEvent event)
			{
				updateQueueInfo.set(false);
				((Menu)event.widget).removeMenuListener(this);
				queue.removeQueueListener(qla);
			}
		});
	}

	/**
	 * Subtracting the offset converts the local clock to the server's join-time clock.
	 */
	private static long getCorrectedCurrentTimeMillis()
	{
		return System.currentTimeMillis() - SERVER_CLIENT_TIME_OFFSET_MS.get();
	}

	/**
	 * Example: offset 10,000 ms, local now 1,000,040,000 ms and join time 1,000,000 s give
	 * 1,000,030,000 - 1,000,000,000 = 30,000 ms waited.
	 */
	private static long getCorrectedWaitTime(QueueEntry queueEntry)
	{
		return getCorrectedCurrentTimeMillis() - (queueEntry.getJoinTime() * 1000L);
	}

	/**
	 * Integer division truncates to whole seconds, then splits minutes and seconds, for example
	 * 125,400 ms gives 125 s and "2:05"; minutes are not capped at 60.
	 */
	static String getFormattedLength(long ms) {
		ms = ms / 1000;
		long minutes = ms/60;
		long seconds = ms - (minutes * 60);
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * The actions a menu item can trigger; createMenuInternal implements it by forwarding each
	 * action to an event-bus proxy.
	 */
	private interface ActionCallback
	{
		public void startCall(String number);

		public void transferBlind(String number);

		public void transferAttended(String number);

		public void profileActivateIndefinite(Profile profile);

		public void profileCustomize(Profile profile);

		public void pickFirstQueueCall(Queue queue);
	}
}
