/*
 * Builds and maintains an SWT list of colleague extensions, personal and shared contacts, PBX
 * queues, refers and conferences, grouped under collapsible headers. recreate collects the entries
 * on the calling thread into a group-to-rows map, sorts groups and rows, and hands both to
 * rebuildUI through UI.syncExec. rebuildUI disposes every previous child and popup menu and
 * creates one row control per entry. Each row reports mouse, focus and keyboard selection back
 * through select, which tells the ActionBinding what is selected and stores it as data on the
 * shared item popup menu, so the menu can prepare its items when shown. filter and openGroup then
 * hide and show existing rows by switching visibility and GridData.exclude together, while each
 * row keeps itself current by listening to extension, queue, refer or conference events and
 * applying changes on the UI thread.
 */
package se.valtatix.ida.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ChatSessionDTO;
import se.valtatix.api.internal.dto.ConferenceDTO;
import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.entity.ChatUserEntityKey;
import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.ida.CallControlBinding;
import se.valtatix.ida.IdaPreferenceStorage;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.Conferences;
import se.valtatix.tdp.ContactDirectory;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.DemoUtils;
import se.valtatix.tdp.ListData;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.extension.SortOrder;
import se.valtatix.tdp.gui.FocusComposite;
import se.valtatix.tdp.gui.GroupControl;
import se.valtatix.tdp.gui.NavigatableListComposite;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.menu.ConferenceMenuFactory;
import se.valtatix.tdp.menu.MenuItemHolder;
import se.valtatix.tdp.menu.PBXMenuFactory;
import se.valtatix.tdp.messaging.ChatResources;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Profile;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListener;
import se.valtatix.topclient.QueueMember;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;

/**
 * Stacks every entry as a direct child in one column, with each group header placed before its
 * rows. openGroup and filter both depend on that child order, because they treat every non-header
 * row as belonging to the nearest header before it.
 */
public final class BuddyListComposite extends NavigatableListComposite implements GroupControl.GroupActions {
    private static final Logger LOG = LoggerFactory.getLogger(BuddyListComposite.class);

    /**
     * Display name of the group for extensions without a department. In ungrouped mode it is also
     * the map key under which EMPTY_GROUP is stored.
     */
    private static final String DEFAULT_GROUPNAME = I18nString.Other.toString();
    /**
     * Sort index that puts the primary department group first. The PBX group in FIRST mode uses
     * this value minus one zero, which is a prefix of it, so that group orders ahead even of the
     * primary group.
     */
    private static final String SORT_FIRST_INDEX = "0000000000";
    /**
     * Sort index of the no-department group. SORT_LAST_INDEX repeats the same escaped character
     * two more times, so as a String this value is a prefix of SORT_LAST_INDEX and orders before
     * it.
     */
    private static final String SORT_EMPTY_GROUP_INDEX = "\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6";
    /**
     * Base sort index for the trailing groups. Personal contacts use it as it is. The PBX group in
     * LAST mode and shared contacts append a suffix, so both are longer strings with this one as
     * prefix and order after personal contacts. Contact rows also use it as the fallback for
     * missing fields.
     */
    private static final String SORT_LAST_INDEX = "\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6\u00f6";
    /**
     * Sentinel that lookupGroupName returns when there is no department. recreate compares it by
     * reference, so only this exact instance marks the fallback group. An equal string built
     * elsewhere would be treated as a real department name.
     */
    private static final String EMPTY_GROUP_KEY = "__empty_group__";
    private static final String TEXT_AVAILABLE_FOR_CHAT = I18nString.Available_for_chat.toString();
    /**
     * Single shared placeholder group for ungrouped mode. rebuildUI recognises it by reference and
     * draws no header for it. Its name, and so its sort index, is nine zeros.
     */
    public static final GroupListData EMPTY_GROUP = new GroupListData("000000000");

    /**
     * Popup menu shared by extension, contact and dummy rows. rebuildUI installs a new one on
     * every rebuild and disposes the old one. select stores the selected Extension, Contact or
     * String as the menu's data, and the menu's Show listener reads it. select calls get() on this
     * unconditionally, so rebuildUI must have run before any row can be selected.
     */
    private final AtomicReference<Menu> mCurrentMenu = new AtomicReference<>();
    /**
     * Lowercased, trimmed name of the department to list first. recreate compares it with
     * lowercased department keys. It starts empty, and no department key is empty, so no group is
     * primary until setPrimaryGroup is called.
     */
    private final AtomicReference<String> mPrimaryGroupName = new AtomicReference<>("");
    private final Application mApplication;
    private final ExtensionHandler mExtensionHandler;
    private final ContactDirectory mContactDirectory;
    private final ContactDirectory2 mContactDirectory2;
    private final ActionBinding mActionBinding;
    private final CallControlBinding mCallControlBinding;

    /**
     * Placeholder row that filter shows when nothing matches. It is null until the first rebuild,
     * which filter checks, and rebuildUI replaces it each time.
     */
    private DummyControl mCurrentDummyControl;
    private MenuFactory mMenuFactory;
    /**
     * Menu with "Expand all" and "Minimize all" items, shown by right-clicking any group header.
     * rebuildUI creates a new one on each rebuild.
     */
    private Menu mExpandGroupsMenu;

    /**
     * Doubles each ampersand so an SWT label shows it literally instead of using it as a mnemonic
     * marker. For example, "R&D" becomes "R&&D". A null string is returned as null. Every label
     * text set in this class passes through here.
     */
    private static String escapeAmpersands(String string) {
        if (string != null) {
            return string.replaceAll("&", "&&");
        }
        return null;
    }

    /**
     * Stores the collaborators and takes ContactDirectory2 from the application. It then sets a
     * one-column grid so rows stack vertically, with a white background that children inherit
     * through INHERIT_DEFAULT. No rows exist until recreate is called.
     */
    public BuddyListComposite(Composite parent, int style, ExtensionHandler extensionHandler, MenuFactory menuFactory,
                              ContactDirectory contactDirectory, ActionBinding actionBinding, Application application,
                              CallControlBinding callControlBinding) {
        super(parent, style);
        mExtensionHandler = extensionHandler;
        mContactDirectory = contactDirectory;
        mContactDirectory2 = application.getComponent(ContactDirectory2.class);
        mActionBinding = actionBinding;
        mCallControlBinding = callControlBinding;
        mMenuFactory = menuFactory;
        mApplication = application;
        setLayout(UIHelper.createGridLayout(1, false));
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
    }

    /**
     * Single selection handler for every row type, reached from mouse, focus and keyboard
     * handlers. For each control type it passes the selected item to the ActionBinding and records
     * on the item menu what that menu should act on. Queue, conference and refer rows store the
     * control itself as menu data, which the item menu's Show listener ignores; those rows carry
     * their own menus. A null control, or an unrecognised type, ends with a null selection.
     */
    @Override
    public void select(FocusComposite control) {
        // Cleared first so that an item from the previous selection cannot linger as menu data if
        // this selection sets none.
        mCurrentMenu.get().setData(null);

        boolean handled = false;
        if (control != null) {
            handled = true;
            if (control instanceof BuddyControl) {
                control.forceFocus();
                Extension extension = ((ExtensionListData) control.getData()).getData();
                mActionBinding.select(extension);
                mCurrentMenu.get().setData(extension);
            } else if (control instanceof BuddyGroupControl) {
                control.setFocus();
                mActionBinding.select("");
            } else if (control instanceof ContactControl) {
                control.setFocus();
                Contact contact = ((ContactListData) control.getData()).getData();
                mActionBinding.select(contact);
                mCurrentMenu.get().setData(contact);
            } else if (control instanceof DummyControl) {
                control.setFocus();
                // The dummy row's text is the concatenated filter terms, read from the current
                // dummy row, which is the only one that exists. The Show listener then prepares
                // the menu for it as a String entry.
                String dummyText = mCurrentDummyControl.getDummyText();
                mActionBinding.select(dummyText);
                mCurrentMenu.get().setData(dummyText);
            } else if (control instanceof QueueControl) {
                control.setFocus();
                mActionBinding.select(((QueueListData) control.getData()).getData());
                mCurrentMenu.get().setData(control);
            } else if (control instanceof ConferenceControl) {
                control.setFocus();
                ConferenceListData conferenceListData = ((ConferenceListData) control.getData());
                ConferenceDTO conference = conferenceListData.getData();
                // Falls back to the localised unknown-caller text when the conference has no
                // number or no E.164 form.
                String number = I18nString.Unknown_Caller.toString();
                if (conference.getNumber() != null && conference.getNumber().getE164() != null) {
                    number = conference.getNumber().getE164();
                }
                mActionBinding.select(number);
                mCurrentMenu.get().setData(control);
            } else if (control instanceof ReferControl) {
                control.setFocus();
                mActionBinding.select(((ReferListData) control.getData()).getData());
                mCurrentMenu.get().setData(control);
            } else {
                handled = false;
            }
        }

        // Reached both for a null control and for a control type not listed above.
        if (!handled) {
            mActionBinding.select(null);
            mCurrentMenu.get().setData(null);
        }
    }

    void openMessageWindow2(ChatSessionDTO chatSession) {
        mActionBinding.openMessageWindow2(chatSession);
    }

    /**
     * Rebuilds the whole list. It blocks the calling thread while waiting for conferences when the
     * PBX group is shown, and then while UI.syncExec runs rebuildUI. groupDataMap only removes
     * duplicate groups, and listDataMap maps each GroupListData to its rows. expandedView selects
     * the larger or the compact layout for the rows. reloadConferences is passed through to
     * Conferences.getConferences.
     */
    public final void recreate(final BuddyGroupBinding groupBinding,
                               final SortOrder sortOrder, final boolean expandedView, boolean reloadConferences) {
        final HashMap<String, GroupListData> groupDataMap = new HashMap<>();
        final HashMap<GroupListData, ArrayList<ListData<?>>> listDataMap = new HashMap<>();

        // Grouped mode creates one group per distinct department of the monitored extensions.
        // Groups are created lazily, the first time an extension with that department appears.
        if (groupBinding.isGroupingEnabled()) {
            for (Extension extension : mExtensionHandler.listExtensions(false)) {
                String groupName = lookupGroupName(mContactDirectory, extension);

                // Keys are trimmed and lowercased, so "Sales" and "sales " land in one group. The
                // group displays the spelling of the first extension seen with that department.
                String lowerCaseGroupName = groupName.trim().toLowerCase();
                if (!groupDataMap.containsKey(lowerCaseGroupName)) {
                    GroupListData groupListData;
                    // lookupGroupName returns the constant itself when there is no department
                    if (groupName == EMPTY_GROUP_KEY) {
                        groupListData = new GroupListData(DEFAULT_GROUPNAME);
                        groupListData.setSortIndex(SORT_EMPTY_GROUP_INDEX);
                    } else {
                        groupListData = new GroupListData(groupName);
                        // Only a real department can be the primary group. The fallback group
                        // always keeps SORT_EMPTY_GROUP_INDEX.
                        if (mPrimaryGroupName.get().equals(lowerCaseGroupName)) {
                            groupListData.setSortIndex(SORT_FIRST_INDEX);
                        }
                    }

                    groupDataMap.put(lowerCaseGroupName, groupListData);
                    listDataMap.put(groupListData, new ArrayList<>());
                }
                ExtensionListData extensionListData = new ExtensionListData(extension);
                // Fills the row's filter and sort keys according to the chosen SortOrder. See
                // updateIndices.
                extensionListData.updateIndices(mContactDirectory2, sortOrder);
                listDataMap.get(groupDataMap.get(lowerCaseGroupName)).add(extensionListData);
            }
        } else {
            // Ungrouped mode puts every extension into the single EMPTY_GROUP, which rebuildUI
            // draws without a header.
            groupDataMap.put(DEFAULT_GROUPNAME, EMPTY_GROUP);
            ArrayList<ListData<?>> arrayList = new ArrayList<>();
            listDataMap.put(EMPTY_GROUP, arrayList);
            for (Extension extension : mExtensionHandler.listExtensions(false)) {
                ExtensionListData extensionListData = new ExtensionListData(extension);
                extensionListData.updateIndices(mContactDirectory2, sortOrder);
                arrayList.add(extensionListData);
            }
        }
        if (groupDataMap.size() <= 1) {// either a single empty group, or nothing at all
            // When grouping produced only the no-department group, that group is renamed from
            // Other to Colleagues. In ungrouped mode the key is DEFAULT_GROUPNAME, so this lookup
            // finds nothing and EMPTY_GROUP keeps its name. The check runs before the PBX and
            // contact groups are added, so those do not count here.
            GroupListData defaultGroup = groupDataMap.get((EMPTY_GROUP_KEY.toLowerCase()));
            if (defaultGroup != null) {
                defaultGroup.setData(I18nString.Colleagues.toString());
            }
        }

        // The PBX numbers group exists only for FIRST and LAST. Any other display setting leaves
        // it out entirely.
        IdaPreferenceStorage.PbxNumbersDisplay disp = groupBinding.getPbxNumbersDisplay();
        if (disp == IdaPreferenceStorage.PbxNumbersDisplay.FIRST || disp == IdaPreferenceStorage.PbxNumbersDisplay.LAST) {
            final GroupListData group = new GroupListData(I18nString.PBX_numbers.toString());
            if (disp == IdaPreferenceStorage.PbxNumbersDisplay.FIRST) {
                // Drops one zero and leaves nine, a prefix of SORT_FIRST_INDEX, so in FIRST mode
                // this group orders before the primary department group. Ungrouped mode has no
                // primary group and uses SORT_FIRST_INDEX, so the headerless EMPTY_GROUP stays
                // first.
                group.setSortIndex(groupBinding.isGroupingEnabled()
                        ? SORT_FIRST_INDEX.substring(0, SORT_FIRST_INDEX.length() - 1) : SORT_FIRST_INDEX);
            } else {
                // One character longer than SORT_LAST_INDEX, with it as a prefix, so in LAST mode
                // the group orders after personal contacts.
                group.setSortIndex(SORT_LAST_INDEX + "\u00f6");
            }
            groupDataMap.put(group.getData(), group);

            ArrayList<ListData<?>> entries = new ArrayList<>();
            listDataMap.put(group, entries);

            // Queues, refers and conferences are appended in that order. The later sort of each
            // row list decides their final order.
            ApplicationHomeTopClient ahtc = mApplication.getComponent(ApplicationHomeTopClient.class);
            for (Queue queue : ahtc.getQueues()) {
                entries.add(new QueueListData(queue));
            }
            for (Refer refer : ahtc.getRefers()) {
                entries.add(new ReferListData(refer));
            }
            try {
                Conferences conferences = mApplication.getComponent(Conferences.class);
                // Waits for the conference list. If the wait is interrupted or the load fails, a
                // warning is logged and the group keeps only its queues and refers.
                List<ConferenceDTO> list = conferences.getConferences(reloadConferences).get();
                if (list != null && list.size() > 0) {
                    for (ConferenceDTO conferenceDTO : list) {
                        entries.add(new ConferenceListData(conferenceDTO));
                    }
                }
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while loading conferences", e);
            } catch (ExecutionException e) {
                LOG.warn("Failed to load conferences", e);
            }
        }

        // Personal contacts group: only external contacts whose type is PERSONAL.
        if (groupBinding.showPersonalContacts()) {
            String groupName = I18nString.Personal_contacts.toString();
            final GroupListData groupListData = new GroupListData(groupName);
            groupListData.setSortIndex(SORT_LAST_INDEX);
            groupDataMap.put(groupName, groupListData);

            final ArrayList<ListData<?>> list = new ArrayList<>();
            listDataMap.put(groupListData, list);

            for (Contact c : mContactDirectory.listExternalContacts()) {
                if (c.getType() == Contact.ContactType.PERSONAL) {
                    ContactListData contactListData = new ContactListData(c, sortOrder);
                    list.add(contactListData);
                }
            }
        }

        // Shared contacts group: SHARED external contacts, plus bound contacts whose A-number the
        // extension handler is not monitoring. A person who already appears as a colleague
        // extension row is therefore not listed a second time here.
        if (groupBinding.showSharedContacts()) {
            String groupName = I18nString.Shared_contacts.toString();
            final GroupListData groupListData = new GroupListData(groupName);
            // SORT_LAST_INDEX is a prefix of this value, so shared contacts order after personal
            // contacts.
            groupListData.setSortIndex(SORT_LAST_INDEX + "last");
            groupDataMap.put(groupName, groupListData);

            final ArrayList<ListData<?>> list = new ArrayList<>();
            listDataMap.put(groupListData, list);

            for (Contact c : mContactDirectory.listExternalContacts()) {
                if (c.getType() == Contact.ContactType.SHARED) {
                    ContactListData contactListData = new ContactListData(c, sortOrder);
                    list.add(contactListData);
                }
            }

            for (Contact c : mContactDirectory.listBoundContacts()) {
                boolean isKnownExtension = mExtensionHandler.isMonitoring(c.getField(Contact.CommonFields.ANUMBER).getValue(""));
                if (!isKnownExtension) {
                    ContactListData contactListData = new ContactListData(c, sortOrder);
                    list.add(contactListData);
                }
            }
        }

        // Groups, and the rows inside each group, are sorted by ListData's natural ordering.
        // Without these sorts the order would follow HashMap iteration, which is arbitrary.
        final ArrayList<GroupListData> orderedGroups = new ArrayList<>(groupDataMap.values());
        java.util.Collections.sort(orderedGroups);

        for (List<ListData<?>> dataVector : listDataMap.values()) {
            Collections.sort(dataVector);
        }

        // All widget work happens inside UI.syncExec, using only the data prepared above. The maps
        // are not touched again on this thread.
        UI.syncExec(new UI.UIRunnable(this) {
            @Override
            public void run() {
                rebuildUI(groupBinding, expandedView, orderedGroups, listDataMap);
            }
        });
    }

    /**
     * Must run on the UI thread. It replaces the menus, disposes the old rows, creates headers and
     * rows in sorted order, restores each header's open state, appends the hidden dummy row and
     * lays out. The resulting child order is what openGroup and filter rely on.
     */
    private void rebuildUI(final BuddyGroupBinding groupBinding, final boolean expandedView, ArrayList<GroupListData> orderedGroups, HashMap<GroupListData, ArrayList<ListData<?>>> listDataMap) {
        final Menu itemMenu = new Menu(getShell(), SWT.POP_UP);
        // The new menu is published before the old one is disposed, so select always finds a live
        // menu through mCurrentMenu.
        Menu oldExtensionMenu = mCurrentMenu.getAndSet(itemMenu);
        if (oldExtensionMenu != null) {
            oldExtensionMenu.dispose();
        }

        // Disposing the old rows fires their dispose listeners. Those listeners detach observers,
        // queue listeners and event-bus subscriptions from the rows being replaced.
        for (Control child : getChildren()) {
            child.dispose();
        }

        final MenuItemHolder holder = mMenuFactory.createMenu(itemMenu);
        // Before the item menu opens, prepares its items for whatever select stored as data. Data
        // of any other type, including null or a control, is not passed to the holder.
        final Listener showListener = new Listener() {
            public void handleEvent(Event event) {
                Object data = event.widget.getData();
                if (data instanceof Extension) {
                    holder.prepareMenuItems((Extension) data);
                } else if (data instanceof Contact) {
                    holder.prepareMenuItems((Contact) data);
                } else if (data instanceof String) {
                    holder.prepareMenuItems((String) data);
                }
            }
        };

        itemMenu.addListener(SWT.Show, showListener);
        // Removes the Show listener when this menu is disposed on the next rebuild.
        itemMenu.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                itemMenu.removeListener(SWT.Show, showListener);
            }
        });

        // "Expand all" toggles every closed header and "Minimize all" toggles every open one. Each
        // toggle goes through toggleOpen, so rows are shown or hidden by openGroup and the new
        // state is stored through the toggle callback.
        mExpandGroupsMenu = new Menu(getShell(), SWT.POP_UP);
        MenuItem item = new MenuItem(mExpandGroupsMenu, SWT.NONE);
        item.setText(I18nString.Expand_all.toString());
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                for (Control child : getChildren()) {
                    if (child instanceof BuddyGroupControl) {
                        if (!((BuddyGroupControl) child).isOpen()) {
                            ((BuddyGroupControl) child).toggleOpen();
                        }
                    }
                }
            }
        });
        item = new MenuItem(mExpandGroupsMenu, SWT.NONE);
        item.setText(I18nString.Minimize_all.toString());
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent selectionEvent) {
                for (Control child : getChildren()) {
                    if (child instanceof BuddyGroupControl) {
                        if (((BuddyGroupControl) child).isOpen()) {
                            ((BuddyGroupControl) child).toggleOpen();
                        }
                    }
                }
            }
        });

        for (final GroupListData groupListData : orderedGroups) {
            ArrayList<ListData<?>> data = listDataMap.get(groupListData);
            // No header is drawn for EMPTY_GROUP or for a group with no rows. Rows of EMPTY_GROUP
            // have no header before them, so openGroup never hides them.
            if (groupListData != EMPTY_GROUP && !data.isEmpty()) {
                BuddyGroupControl buddyGroupControl = new BuddyGroupControl(this, SWT.NONE, groupListData, null);
                buddyGroupControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                buddyGroupControl.layout();
                buddyGroupControl.setMenu(mExpandGroupsMenu);
            }
            // Only extension and contact rows receive the shared item menu. Queue, conference and
            // refer rows build their own menus in their constructors.
            for (ListData<?> listData : data) {
                if (listData instanceof ExtensionListData) {
                    ExtensionListData extensionListData = ((ExtensionListData) listData);
                    BuddyControl buddyControl = new BuddyControl(this, SWT.NONE,
                            extensionListData,
                            mExtensionHandler.getObservable(extensionListData.getData().getAnumber()), expandedView);
                    buddyControl.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                    buddyControl.layout();
                    buddyControl.setMenu(itemMenu);
                } else if (listData instanceof ContactListData) {
                    ContactControl contactControl = new ContactControl(this, SWT.NONE,
                            (ContactListData) listData);
                    contactControl.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                    contactControl.layout();
                    contactControl.setMenu(itemMenu);
                } else if (listData instanceof QueueListData) {
                    QueueControl control = new QueueControl(this, SWT.NONE, (QueueListData) listData, expandedView);
                    control.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                    control.layout();
                } else if (listData instanceof ConferenceListData) {
                    ConferenceControl control = new ConferenceControl(this, SWT.NONE, (ConferenceListData) listData, expandedView);
                    control.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                    control.layout();
                } else if (listData instanceof ReferListData) {
                    ReferControl control = new ReferControl(this, SWT.NONE, (ReferListData) listData, expandedView);
                    control.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                    control.layout();
                }
            }
        }

        // Second pass, run once all rows exist, because a header can only hide rows that already
        // follow it. A header is toggled when its stored state differs from open, the initial
        // state. The callback is attached only afterwards, so this restoring toggle is not written
        // back into the binding.
        for (Control control : getChildren()) {
            if (control instanceof BuddyGroupControl) {
                final BuddyGroupControl buddyGroupControl = (BuddyGroupControl) control;
                final GroupListData groupListData = (GroupListData) buddyGroupControl.getData();
                if (groupBinding.isGroupOpen(groupListData.getData()) != buddyGroupControl.isOpen()) {
                    buddyGroupControl.toggleOpen();
                }
                buddyGroupControl.setToggleCallback(new ToggleCallback() {
                    @Override
                    public void onToggle(boolean isOpen) {
                        groupBinding.setGroupOpen(groupListData.getData(), isOpen);
                    }
                });
            }
        }

        // The dummy row is always the last child. It starts excluded from layout and hidden, and
        // only filter reveals it.
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        layoutData.exclude = true;
        mCurrentDummyControl = new DummyControl(this, SWT.NONE, expandedView);
        mCurrentDummyControl.setLayoutData(layoutData);
        mCurrentDummyControl.setVisible(false);
        mCurrentDummyControl.setMenu(itemMenu);

        layout();
    }

    /**
     * Shows only the rows matching any of the terms, and shows a header only when a row under it
     * matches. Filtering counts as active only when the first term is non-empty, so filter() or
     * filter("") restores the normal view, where each header decides its rows by its open state.
     * For example, while filtering "ann", the Sales header stays hidden unless a row between it
     * and the next header matches.
     */
    @Override
    public final void filter(String... orTerms) {
        // Redrawing is suspended while many controls change visibility, and re-enabled after the
        // final layout.
        setRedraw(false);
        Control[] children = getChildren();
        final boolean isFiltering = orTerms != null && orTerms.length > 0 && orTerms[0].length() > 0;

        // Every header is switched into or out of filtering mode first. That hides its folder
        // icon, makes it unselectable and freezes its open state.
        for (int c = 0; c < children.length; c++) {
            if (children[c] instanceof BuddyGroupControl) {
                BuddyGroupControl buddyGroupControl = (BuddyGroupControl) children[c];
                buddyGroupControl.setFilteringMode(isFiltering);
            }
        }

        // showGroupControls tells whether rows under the current header are visible when not
        // filtering. It starts true, so rows before any header, such as the ungrouped list, stay
        // visible. foundMatch starts true when not filtering, so the dummy row stays hidden in
        // that case.
        boolean showGroupControls = true;
        boolean foundMatch = !isFiltering;
        BuddyGroupControl lastGroupControl = null;

        for (int c = 0; c < children.length; c++) {
            if (children[c] instanceof BuddyGroupControl) {
                BuddyGroupControl buddyGroupControl = (BuddyGroupControl) children[c];
                // While filtering, each header starts hidden and is revealed by its first matching
                // row. Otherwise headers are shown and their rows follow the open state.
                if (isFiltering) {
                    showGroupControls = true;
                } else {
                    showGroupControls = buddyGroupControl.isOpen();
                }
                lastGroupControl = buddyGroupControl;
                if (isFiltering) {
                    ((GridData) lastGroupControl.getLayoutData()).exclude = true;
                    lastGroupControl.setVisible(false);
                } else {
                    ((GridData) lastGroupControl.getLayoutData()).exclude = false;
                    lastGroupControl.setVisible(true);
                }
            } else {
                boolean showControl = showGroupControls;
                if (isFiltering) {
                    // Every non-header child must carry a ListData. The dummy row carries an empty
                    // one and passes through here like any row, but its visibility is overwritten
                    // after the loop.
                    ListData<?> listData = (ListData<?>) children[c].getData();
                    // Matching ignores the open state, so a match inside a closed group is still
                    // shown.
                    showControl = listData.filter(orTerms);
                    if (showControl) {
                        if (lastGroupControl != null && !lastGroupControl.isVisible()) {
                            ((GridData) lastGroupControl.getLayoutData()).exclude = false;
                            lastGroupControl.setVisible(true);
                        }
                    }
                    if (showControl) {
                        foundMatch = true;
                    }
                }

                ((GridData) children[c].getLayoutData()).exclude = !showControl;
                children[c].setVisible(showControl);
            }
        }


        // The dummy row appears only when filtering matched nothing. Its text becomes the terms
        // joined without a separator, so "ann" and "123" give "ann123". select and Enter later use
        // that text.
        if (mCurrentDummyControl != null && !mCurrentDummyControl.isDisposed()) {
            ((GridData) mCurrentDummyControl.getLayoutData()).exclude = foundMatch;
            mCurrentDummyControl.setVisible(!foundMatch);
            if (isFiltering) {
                final StringBuilder sb = new StringBuilder();
                for (String t : orTerms) {
                    sb.append(t);
                }
                mCurrentDummyControl.setDummyText(sb.toString());
            }
        }
        layout();
        setRedraw(true);
    }

    /**
     * Forwards a hover event and the hovered item to the action binding, which shows the tooltip.
     */
    private <T> void tooltipListData(Event event, T listData) {
        this.mActionBinding.showTooltip(event, listData);
    }

    private interface VisibilityCallback {
        void setVisible(boolean visible);
    }

    /**
     * Group header row, showing a folder icon, the group name and a second bold label. Its open
     * state and filtering mode decide, through openGroup and filter, which following rows are
     * visible. Every header starts open, matching the open-folder icon set in its constructor.
     */
    private final class BuddyGroupControl extends FocusComposite {
        private final CLabel mText1;
        private final CLabel mText2;
        private final Label mImage1;
        private final AtomicBoolean mIsFiltering = new AtomicBoolean(false);
        private final AtomicBoolean mIsOpen = new AtomicBoolean(true);
        /**
         * Set by rebuildUI once the stored open state has been applied, and invoked after every
         * later toggle.
         */
        private final AtomicReference<ToggleCallback> mToggleCallback = new AtomicReference<>();

        private BuddyGroupControl(final BuddyListComposite parent, int style, final GroupListData data, final VisibilityCallback visibilityCallback) {
            super(parent, style, data);
            GridLayout gridLayout = UIHelper.createGridLayout(3, false);
            gridLayout.marginRight = 2;
            this.setLayout(gridLayout);

            mImage1 = new Label(this, SWT.NONE);
            GridData gridData = new GridData(64, SWT.FILL, false, false, 1, 1);
            mImage1.setLayoutData(gridData);

            mText1 = new CLabel(this, SWT.NONE);
            gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
            mText1.setLayoutData(gridData);

            mText2 = new CLabel(this, SWT.NONE);
            gridData = new GridData(SWT.DEFAULT, SWT.FILL, false, false, 1, 1);
            mText2.setLayoutData(gridData);

            mText1.setText(escapeAmpersands(data.getData()));
            mImage1.setImage(ResourceHolder.Images.FOLDER_OPEN.getImage());
            mText1.setFont(ResourceHolder.Fonts.STANDARD_SMALL_BOLD.getFont());
            mText2.setFont(ResourceHolder.Fonts.STANDARD_SMALL_BOLD.getFont());

            // Starts with the light gradient used for the unfocused state.
            focusOut();

            Listener mouseListener = new Listener() {
                public void handleEvent(Event event) {
                    // A left click selects the header. A double click, or any click on the folder
                    // icon, also toggles it. A right click opens the expand/minimize menu at the
                    // pointer, after converting the widget-relative position to display
                    // coordinates.
                    if (event.button == 1) {
                        ((BuddyListComposite) getParent()).select(BuddyGroupControl.this);
                        if (event.type == SWT.MouseDoubleClick || event.widget == mImage1) {
                            toggleOpen();
                        }
                    } else if (event.button == 3) {
                        Control control = (Control) event.widget;
                        Menu menu = BuddyListComposite.this.mExpandGroupsMenu;
                        if (menu != null) {
                            Point point = control.toDisplay(event.x, event.y);
                            menu.setLocation(point);
                            menu.setVisible(true);
                        }
                    }
                }
            };
            addListenerToControls(SWT.MouseDown, mouseListener, this, mText1, mText2, mImage1);
            addListenerToControls(SWT.MouseDoubleClick, mouseListener, this, mText1, mText2);
        }

        /**
         * Enter and both arrow keys toggle the header open or closed.
         */
        @Override
        protected void onReturn() {
            toggleOpen();
        }

        @Override
        protected void onArrowRight() {
            toggleOpen();
        }

        @Override
        protected void onArrowLeft() {
            toggleOpen();
        }

        public void setToggleCallback(ToggleCallback cb) {
            mToggleCallback.set(cb);
        }

        @Override
        public boolean isSelectable() {
            return !isFiltering();
        }

        /**
         * Hides the folder icon and removes it from the layout while filtering, and records the
         * mode that isSelectable and toggleOpen check.
         */
        public void setFilteringMode(boolean isFiltering) {
            ((GridData) mImage1.getLayoutData()).exclude = isFiltering;
            mImage1.setVisible(!isFiltering);
            this.mIsFiltering.set(isFiltering);
        }

        private boolean isFiltering() {
            return this.mIsFiltering.get();
        }

        /**
         * Receiving focus counts as selecting the header.
         */
        protected void gotFocus() {
            ((BuddyListComposite) this.getParent()).select(this);
        }

        boolean isOpen() {
            return this.mIsOpen.get();
        }

        /**
         * Outside filtering mode, flips the state, has the parent show or hide the rows under this
         * header, and swaps the icon. openGroup is called before mIsOpen changes but does not read
         * it. In filtering mode nothing changes, yet the callback still runs with the unchanged
         * state. The shell always receives a Resize so its listeners can react to the changed
         * height.
         */
        void toggleOpen() {
            if (!isFiltering()) {
                boolean open = !isOpen();
                ((BuddyListComposite) getParent()).openGroup(this, open);
                mImage1.setImage(open ?
                        ResourceHolder.Images.FOLDER_OPEN.getImage() :
                        ResourceHolder.Images.FOLDER_CLOSED.getImage());
                mIsOpen.set(open);
                layout();
            }
            ToggleCallback cb = mToggleCallback.get();
            if (cb != null) {
                cb.onToggle(mIsOpen.get());
            }
            this.getShell().notifyListeners(SWT.Resize, null);
        }

        /**
         * Dark gradient while focused. focusOut restores the light one.
         */
        @Override
        public void focusIn() {
            super.focusIn();
            this.setBackgroundImage(ResourceHolder.Images.GROUP_GRADIENT_DARK.getImage());
        }

        @Override
        public void focusOut() {
            super.focusOut();
            this.setBackgroundImage(ResourceHolder.Images.GROUP_GRADIENT_LIGHT.getImage());
        }
    }

    /**
     * Receives a header's state after each toggle. rebuildUI uses it to store that group's open
     * state in the BuddyGroupBinding.
     */
    private interface ToggleCallback {
        void onToggle(boolean isOpen);
    }

    /**
     * Row for one colleague extension, showing a presence lamp and a name, and in expanded view
     * the profile description, profile duration and an operator-note icon. It observes the
     * extension's observable and repaints on each change until it is disposed.
     */
    private final class BuddyControl extends FocusComposite implements Observer {
        private final Label mLampImage;
        private final Label mVideoImage;
        private final CLabel mExtensionLabel;
        private final CLabel mProfileNameLabel;
        private final CLabel mProfileDurationLabel;
        private final Label mOperatorNoteLabel;
        /**
         * Decides both the margins and whether the three profile widgets exist. When it is false
         * those fields are null, and every use of them is guarded by this flag.
         */
        private final boolean mShowProfile;

        private BuddyControl(final BuddyListComposite parent, int style, final ExtensionListData data, final ExtensionHandler.ExtensionObservable observable, boolean showProfile) {
            super(parent, style, data);
            mShowProfile = showProfile;
            GridLayout gridLayout = new GridLayout(5, false);
            // Five columns. The lamp and the video image each span two rows at the outer columns,
            // and the name spans the three middle columns of the first row. Profile name, duration
            // and note fill those middle columns on the second row.
            if (mShowProfile) {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 4;
                gridLayout.marginTop = 4;
                gridLayout.marginLeft = 2;
                gridLayout.marginRight = 5;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            } else {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 2;
                gridLayout.marginTop = 2;
                gridLayout.marginLeft = 5;
                gridLayout.marginRight = 5;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            }
            this.setLayout(gridLayout);

            mLampImage = new Label(this, SWT.CENTER);
            GridData layoutData = new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 2);
            mLampImage.setLayoutData(layoutData);

            mExtensionLabel = new CLabel(this, SWT.NONE);
            layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
            mExtensionLabel.setLayoutData(layoutData);
            mExtensionLabel.setMargins(0, 0, 3, 0);
            mExtensionLabel.setToolTipText("");

            mVideoImage = new Label(this, SWT.NONE);
            layoutData = new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 2);
            mVideoImage.setLayoutData(layoutData);

            if (mShowProfile) {
                mProfileNameLabel = new CLabel(this, SWT.NONE);
                layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
                mProfileNameLabel.setLayoutData(layoutData);
                mProfileNameLabel.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL_ITALIC.getFont() : ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
                mProfileNameLabel.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());
                mProfileNameLabel.setMargins(0, 0, 3, 0);
                mProfileNameLabel.setToolTipText("");

                mProfileDurationLabel = new CLabel(this, SWT.NONE);
                layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
                mProfileDurationLabel.setLayoutData(layoutData);
                mProfileDurationLabel.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL.getFont() : ResourceHolder.Fonts.STANDARD_TINY.getFont());
                mProfileDurationLabel.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());
                mProfileDurationLabel.setMargins(0, 0, 3, 0);
                mProfileDurationLabel.setToolTipText("");

                mOperatorNoteLabel = new Label(this, SWT.NONE);
                layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1);
                mOperatorNoteLabel.setLayoutData(layoutData);
                mOperatorNoteLabel.setImage(ResourceHolder.Images.OPERATOR_NOTE.getImage());
                mOperatorNoteLabel.setVisible(false);
            } else {
                mProfileNameLabel = null;
                mProfileDurationLabel = null;
                mOperatorNoteLabel = null;
            }
            Listener mouseDownListener = new Listener() {
                public void handleEvent(Event event) {
                    // A double click finds the extension's chat user key through ContactDirectory2
                    // and opens a chat with that single member. No chat opens when the number has
                    // no ExtensionDTO. A plain mouse-down selects the row.
                    if (event.type == SWT.MouseDoubleClick) {
                        // double click opens a chat with the buddy
                        ChatResources chatResources = BuddyListComposite.this.mApplication.getComponent(ChatResources.class);
                        List<ChatUserEntityKey> keys = new ArrayList<>();
                        ContactDirectory2 contactDirectory = BuddyListComposite.this.mApplication.getComponent(ContactDirectory2.class);
                        ExtensionDTO extension = contactDirectory.getExtensionDTOFromNumber(data.getData().getAnumber());
                        if (extension != null) {
                            keys.add(extension.getChatUserKey());
                            chatResources.switchToChatWithMembers(keys, ChatResources.Cause.MANUAL);
                        }
                    } else if (event.type == SWT.MouseDown) {
                        parent.select(BuddyControl.this);
                    }
                }
            };
            // Hovering any wired part of the row asks for the Extension's tooltip.
            Listener hoverListener = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    parent.tooltipListData(event, data.getData());
                }
            };

            addListenerToControls(SWT.MouseDown, mouseDownListener, this, mExtensionLabel, mLampImage);
            addListenerToControls(SWT.MouseDoubleClick, mouseDownListener, this, mExtensionLabel, mLampImage);
            addListenerToControls(SWT.MouseHover, hoverListener, this, mExtensionLabel, mLampImage);
            if (mShowProfile) {
                addListenerToControls(SWT.MouseDown, mouseDownListener, mProfileNameLabel, mProfileDurationLabel);
                addListenerToControls(SWT.MouseDoubleClick, mouseDownListener, mProfileNameLabel, mProfileDurationLabel);
                addListenerToControls(SWT.MouseHover, hoverListener, mProfileNameLabel, mProfileDurationLabel);
            }

            // The label is set first. The row then registers as observer before calling refresh,
            // so notifications caused by refresh reach update. It finally paints the current state
            // directly, so the row is correct even if refresh notifies nothing. The dispose
            // listener detaches the observer when a rebuild disposes the row.
            reload();
            observable.addObserver(this);
            observable.refresh();
            updateState(observable);
            this.addListener(SWT.Dispose, new Listener() {
                public void handleEvent(Event event) {
                    observable.deleteObserver(BuddyControl.this);
                }
            });
        }

        /**
         * The label is "first last" when a first name exists, otherwise the last name alone,
         * otherwise the result of DemoUtils.getDemoExtension for the A-number. The last-name part
         * always comes from DemoUtils.getDemoLastname with "" as the last argument. A null first
         * name counts as empty.
         */
        private void reload() {
            Extension extension = ((ExtensionListData) this.getData()).getData();
            String firstname = extension.getFirstname() != null ? extension.getFirstname() : "";
            String lastname = DemoUtils.getDemoLastname(extension.getFirstname(), extension.getLastname(), "");
            String text;
            if (firstname.length() > 0) {
                text = firstname + " " + lastname;
            } else if (lastname.length() > 0) {
                text = lastname;
            } else {
                text = DemoUtils.getDemoExtension(extension.getAnumber());
            }
            mExtensionLabel.setText(escapeAmpersands(text));
        }

        /**
         * Passes the menu to the labels and the lamp, so right-clicking most of the row opens it.
         * The profile labels exist only in expanded view.
         */
        @Override
        public void setMenu(Menu menu) {
            super.setMenu(menu);
            mExtensionLabel.setMenu(menu);
            mLampImage.setMenu(menu);
            if (mShowProfile) {
                mProfileNameLabel.setMenu(menu);
                mProfileDurationLabel.setMenu(menu);
            }
        }

        protected void gotFocus() {
            ((BuddyListComposite) this.getParent()).select(this);
        }

        /**
         * Notifications may arrive on any thread, so the state is read and applied inside
         * UI.asyncExec. A null observable is ignored.
         */
        @Override
        public void update(final Observable observable, Object arg1) {
            if (observable != null) {
                UI.asyncExec(new UI.UIRunnable(this) {
                    public void run() {
                        updateState((ExtensionHandler.ExtensionObservable) observable);
                    }
                });
            }
        }

        /**
         * Returns early if the row has been disposed, since a rebuild can dispose it before a
         * queued update runs. AVAILABLE, BUSY, RINGING and UNVAILABLE map to their lamp images,
         * and any other state maps to grey unknown. Images are small in expanded view and tiny in
         * compact view.
         */
        private void updateState(ExtensionHandler.ExtensionObservable extensionObservable) {
            if (this.isDisposed()) {
                return;
            }
            final ExtensionState currentState = extensionObservable.getCurrentState();
            final ResourceHolder.SizedImages statusImage;
            if (currentState == ExtensionState.AVAILABLE) {
                statusImage = ResourceHolder.SizedImages.STATUS_AVAILABLE;
            } else if (currentState == ExtensionState.BUSY) {
                statusImage = ResourceHolder.SizedImages.STATUS_BUSY;
            } else if (currentState == ExtensionState.RINGING) {
                statusImage = ResourceHolder.SizedImages.STATUS_RINGING;
            } else if (currentState == ExtensionState.UNVAILABLE) {
                statusImage = ResourceHolder.SizedImages.STATUS_UNAVAILABLE;
            } else {
                statusImage = ResourceHolder.SizedImages.UNKNOWN_GRAY;
            }
            mLampImage.setImage(statusImage.getImage(mShowProfile ? ResourceHolder.ImageSizes.SMALL : ResourceHolder.ImageSizes.TINY));
            if (mShowProfile) {
                // A trailing space is added to the profile description except on Mac.
                mProfileNameLabel.setText(escapeAmpersands(extensionObservable.getCurrentProfileDescription() + (OSDetect.isMac() ? "" : " ")));
                mProfileDurationLabel.setText(escapeAmpersands(extensionObservable.getCurrentProfileDuration()));
                String currentOperatorNote = extensionObservable.getCurrentOperatorNote();
                // The note icon is shown only when the operator note is non-empty, and the note
                // becomes its tooltip.
                mOperatorNoteLabel.setVisible(currentOperatorNote.length() > 0);
                mOperatorNoteLabel.setToolTipText(currentOperatorNote);
            }
        }

        /**
         * Arrow keys do nothing on extension rows.
         */
        @Override
        protected void onArrowRight() {
        }

        @Override
        protected void onArrowLeft() {
        }

        /**
         * Enter calls the extension. Its A-number goes through Utils.getInternationalizedNumber
         * together with the user's own A-number, and the result is dialled with callFixed.
         */
        @Override
        protected void onReturn() {
            String extensionNumber = ((ExtensionListData) this.getData()).getData().getAnumber();
            String myNumber = BuddyListComposite.this.mApplication.getComponent(
                    ExtensionHandler.class).getPersonalExtensionTracker().getExtension().getAnumber();
            String numberToCall = Utils.getInternationalizedNumber(
                    extensionNumber, myNumber);

            LOG.info("User pressed Enter to call buddy with number '" + numberToCall);
            mActionBinding.callFixed(numberToCall);
        }
    }

    /**
     * Placeholder row shown by filter when nothing matches. Its text is the typed terms, Enter
     * dials that text, and the item menu receives it as a String entry.
     */
    private final class DummyControl extends FocusComposite {
        private final Label mIcon;
        private final Label mText;
        private final Label mSpacer;

        protected DummyControl(Composite parent, int style, boolean expandedView) {
            // Carries an empty anonymous ListData<String>, so filter's cast of child data succeeds
            // for this row as well.
            super(parent, style, new ListData<String>("") {
            });
            GridLayout gridLayout = new GridLayout(2, false);
            // Expanded view shows a small icon spanning two rows, with the text and a spacer
            // stacked beside it. Compact view shows a tiny icon and the text side by side, with no
            // spacer, which is why setMenu checks mSpacer for null.
            if (expandedView) {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 2;
                gridLayout.marginTop = 2;
                gridLayout.marginLeft = 2;
                gridLayout.marginRight = 2;
                gridLayout.horizontalSpacing = 0;
                gridLayout.verticalSpacing = 0;
            } else {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 2;
                gridLayout.marginTop = 2;
                gridLayout.marginLeft = 5;
                gridLayout.marginRight = 2;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            }
            this.setLayout(gridLayout);
            Listener mouseListener = new Listener() {
                public void handleEvent(Event event) {
                    ((BuddyListComposite) getParent()).select(DummyControl.this);
                }
            };
            if (expandedView) {
                mIcon = new Label(this, SWT.NONE);
                mIcon.setImage(ResourceHolder.Images.UNKNOWN_GRAY_SMALL.getImage());
                GridData gridData = new GridData(GridData.CENTER, GridData.CENTER, false, true, 1, 2);
                mIcon.setLayoutData(gridData);
                mText = new Label(this, SWT.NONE);
                gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
                mText.setLayoutData(gridData);
                mSpacer = new Label(this, SWT.NONE);
                gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
                mSpacer.setLayoutData(gridData);
                addListenerToControls(SWT.MouseDown, mouseListener, this, mIcon, mText, mSpacer);
            } else {
                mIcon = new Label(this, SWT.NONE);
                mIcon.setImage(ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage());
                GridData gridData = new GridData(GridData.CENTER, GridData.CENTER, false, true, 1, 1);
                mIcon.setLayoutData(gridData);

                mText = new Label(this, SWT.NONE);

                gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
                mText.setLayoutData(gridData);
                mSpacer = null;
                addListenerToControls(SWT.MouseDown, mouseListener, this, mIcon, mText);
            }
            layout();
        }

        /**
         * Stores the escaped form in the label. getDummyText undoes the escaping, so typing "a&b"
         * makes the label hold "a&&b" while select and onReturn pass on "a&b".
         */
        void setDummyText(String text) {
            mText.setText(escapeAmpersands(text));
        }

        String getDummyText() {
            return mText.getText().replace("&&", "&");
        }

        @Override
        protected void gotFocus() {
            ((BuddyListComposite) this.getParent()).select(this);
        }

        @Override
        public void setMenu(Menu menu) {
            super.setMenu(menu);
            mIcon.setMenu(menu);
            mText.setMenu(menu);
            if (mSpacer != null) {
                mSpacer.setMenu(menu);
            }
        }

        /**
         * Enter dials the text as typed.
         */
        @Override
        protected void onReturn() {
            LOG.info("User pressed Enter to call dummy with number '" + getDummyText());
            mActionBinding.callFixed(getDummyText());
        }
    }

    /**
     * Row for an external or bound contact, showing a globe icon and the contact's display name. A
     * double click opens a chat by mobile number, and Enter calls the contact.
     */
    private final class ContactControl extends FocusComposite {
        private final CLabel mInfo;

        private ContactControl(
                final BuddyListComposite parent, int style,
                final ContactListData data) {
            super(parent, style, data);
            GridLayout gridLayout = new GridLayout(1, false);
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginBottom = 2;
            gridLayout.marginTop = 2;
            gridLayout.marginLeft = 5;
            gridLayout.marginRight = 0;
            gridLayout.verticalSpacing = 0;
            gridLayout.horizontalSpacing = 3;
            this.setLayout(gridLayout);
            Listener mouseDownListener = new Listener() {
                public void handleEvent(Event event) {
                    parent.select(ContactControl.this);
                }
            };
            Listener mouseDoubleClickListener = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    // Opens a chat addressed only by the contact's mobile number, with no
                    // chat-user keys. Nothing happens when the contact has no mobile number or it
                    // is empty.
                    final String mobileNumber = data.getData().getField(Contact.CommonFields.MOBILE).getValue();
                    if (mobileNumber != null && !mobileNumber.isEmpty()) {
                        List<String> mobileNumbers = new ArrayList<>();
                        mobileNumbers.add(mobileNumber);
                        ChatResources chatResources = BuddyListComposite.this.mApplication.getComponent(ChatResources.class);
                        chatResources.switchToChatWithMembers(new ArrayList<>(), mobileNumbers, ChatResources.Cause.MANUAL);
                    }
                }
            };

            mInfo = new CLabel(this, SWT.NONE);
            mInfo.setImage(ResourceHolder.Images.GLOBAL_TINY.getImage());
            // The display name comes from ContactDirectory.createDisplayName and is escaped for
            // the label.
            mInfo.setText(escapeAmpersands(ContactDirectory.createDisplayName(data.getData())));
            GridData gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
            mInfo.setLayoutData(gridData);
            mInfo.setMargins(0, 0, 0, 0);

            addListenerToControls(SWT.MouseDown, mouseDownListener, this, mInfo);
            addListenerToControls(SWT.MouseDoubleClick, mouseDoubleClickListener, this, mInfo);

            Listener hoverListener = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    parent.tooltipListData(event, data.getData());
                }
            };
            addListenerToControls(SWT.MouseHover, hoverListener, this, mInfo);

            layout();
        }

        @Override
        public void setMenu(Menu menu) {
            super.setMenu(menu);
            mInfo.setMenu(menu);
        }

        @Override
        protected void gotFocus() {
            ((BuddyListComposite) this.getParent()).select(this);
        }

        /**
         * Enter prefers the A-number and calls it with callFixed. Otherwise it uses the mobile
         * number with callMobile, and when neither is set it logs an error and places no call.
         * Only null counts as missing here, so an empty A-number still takes the first branch.
         */
        @Override
        protected void onReturn() {
            ContactListData data = (ContactListData) getData();
            Contact contact = data.getData();
            if (contact.getField(Contact.CommonFields.ANUMBER).getValue() != null) {
                LOG.info("User pressed Enter to call contact");
                mActionBinding.callFixed(contact);
            } else if (contact.getField(Contact.CommonFields.MOBILE).getValue() != null) {
                LOG.info("User pressed Enter to call contact (mobile)");
                mActionBinding.callMobile(contact);
            } else {
                LOG.error("No number to call");
            }
        }
    }

    /**
     * Called from toggleOpen. Example: with children [Sales, A, B, Support, C], openGroup(Sales,
     * false) hides A and B and leaves C untouched. Visibility and GridData.exclude are changed
     * together so hidden rows take no space. The method then lays out and sends the shell a
     * Resize.
     */
    @Override
    public void openGroup(Composite groupControl, boolean enabled) {
        /*
         * Shows or hides the items that follow the given group control,
         * up to the next group control.
         */
        boolean active = false;
        Control[] children = getChildren();
        for (Control control : children) {
            if (control == groupControl) {
                active = true;
            } else if (control instanceof BuddyGroupControl) {
                active = false;
            }
            // Headers and the dummy row are never changed here. The dummy row's visibility belongs
            // to filter alone.
            boolean affectedByGroup = control instanceof FocusComposite && !(control instanceof BuddyGroupControl) && !(control instanceof DummyControl);
            if (!active || !affectedByGroup) {
                continue;
            }
            ((GridData) control.getLayoutData()).exclude = !enabled;
            control.setVisible(enabled);
        }
        layout();
        this.getShell().notifyListeners(SWT.Resize, null);
    }

    /**
     * Row data for one extension. updateIndices must be called to fill its filter and sort keys.
     */
    private static final class ExtensionListData extends ListData<Extension> {
        private ExtensionListData(Extension extension) {
            super(extension);
        }

        /**
         * The filter index holds the trimmed, lowercased first name, last name and email, the
         * trimmed mobile number and the raw A-number. Keywords and department come from the
         * contact DTO found through ContactDirectory2, and stay empty strings when there is none.
         */
        private void updateIndices(ContactDirectory2 contactDirectory, SortOrder extensionOrder) {
            Extension data = this.getData();
            String filterFirstname = data.getFirstname() != null ? data.getFirstname().trim().toLowerCase() : "";
            String filterLastname = data.getLastname() != null ? data.getLastname().trim().toLowerCase() : "";
            String filterEmail = data.getEmail() != null ? data.getEmail().trim().toLowerCase() : "";
            String filterMobile = data.getMobile() != null ? data.getMobile().trim() : "";
            String filterAnumber = data.getAnumber();
            String filterDepartment = new String();
            String filterKeyword = new String();

            ContactDTO contactDTO = null;
            ExtensionDTO extensionDTO = contactDirectory.getExtensionDTOFromNumber(data.getAnumber());
            if (extensionDTO != null ) {
                contactDTO = extensionDTO.getContact();
            }

            if (contactDTO != null) {
                filterDepartment = contactDTO.getDepartment() != null ? contactDTO.getDepartment() : "";
                filterKeyword = contactDTO.getKeywords() != null ? contactDTO.getKeywords() : "";
            }

            setFilterIndex(filterFirstname, filterLastname, filterEmail, filterAnumber, filterMobile, filterKeyword, filterDepartment);

            // A missing or blank name becomes SORT_EMPTY_GROUP_INDEX, so all nameless extensions
            // share one key. For Anna Berg at 201, FIRSTNAME gives "annaberg201", LASTNAME gives
            // "berganna201" and EXTENSION gives "201". Any other order uses the position padded to
            // ten digits, so 42 becomes "0000000042" and string order matches numeric order for
            // non-negative positions.
            String firstname = data.getFirstname() != null && data.getFirstname().trim().length() > 0 ? data.getFirstname().trim().toLowerCase() : SORT_EMPTY_GROUP_INDEX;
            String lastname = data.getLastname() != null && data.getLastname().trim().length() > 0 ? data.getLastname().trim().toLowerCase() : SORT_EMPTY_GROUP_INDEX;
            String anumber = data.getAnumber();
            String sortIndex;
            if (extensionOrder.equals(SortOrder.FIRSTNAME)) {
                sortIndex = firstname + lastname + anumber;
            } else if (extensionOrder.equals(SortOrder.LASTNAME)) {
                sortIndex = lastname + firstname + anumber;
            } else if (extensionOrder.equals(SortOrder.EXTENSION)) {
                sortIndex = anumber;
            } else {
                sortIndex = String.format("%010d", data.getPosition());
            }

            this.setSortIndex(sortIndex);
        }
    }

    /**
     * Row data for a contact. The constructor fills both its filter index and its sort index.
     */
    private static final class ContactListData extends ListData<Contact> {
        private ContactListData(Contact contact, SortOrder sortOrder) {
            super(contact);
            // Keywords come from ContactDirectory's own keyword field. When that field is blank,
            // trimToNull yields null and the common KEYWORDS field is used instead.
            String keywords = contact.getField(ContactDirectory.CONTACT_FIELD_KEYWORD).getValue("");
            if (Utils.trimToNull(keywords) == null) {
                keywords = contact.getField(Contact.CommonFields.KEYWORDS).getValue("");
            }
            this.setFilterIndex(contact.getField(Contact.CommonFields.COMPANYNAME).getValue(""),
                    contact.getField(Contact.CommonFields.FIRSTNAME).getValue(""),
                    contact.getField(Contact.CommonFields.LASTNAME).getValue(""),
                    contact.getField(Contact.CommonFields.ANUMBER).getValue(""),
                    contact.getField(Contact.CommonFields.MOBILE).getValue(""),
                    contact.getField(Contact.CommonFields.DEPARTMENT).getValue(""), keywords);

            // Each field is read with SORT_LAST_INDEX as its fallback. FIRSTNAME, LASTNAME and
            // EXTENSION put their own field first. Any other order starts with the company name,
            // then last name, first name and A-number.
            String firstname = contact.getField(Contact.CommonFields.FIRSTNAME).getValue(SORT_LAST_INDEX);
            String lastname = contact.getField(Contact.CommonFields.LASTNAME).getValue(SORT_LAST_INDEX);
            String anumber = contact.getField(Contact.CommonFields.ANUMBER).getValue(SORT_LAST_INDEX);
            String mobile = contact.getField(Contact.CommonFields.MOBILE).getValue(SORT_LAST_INDEX);
            String companyname = contact.getField(Contact.CommonFields.COMPANYNAME).getValue(SORT_LAST_INDEX);
            String sortIndex;
            if (sortOrder.equals(SortOrder.FIRSTNAME)) {
                sortIndex = firstname + lastname + anumber + mobile;
            } else if (sortOrder.equals(SortOrder.LASTNAME)) {
                sortIndex = lastname + firstname + anumber + mobile;
            } else if (sortOrder.equals(SortOrder.EXTENSION)) {
                sortIndex = anumber + lastname + firstname + mobile;
            } else {
                sortIndex = companyname + lastname + firstname + anumber;
            }

            this.setSortIndex(sortIndex);
        }
    }

    /**
     * Queue rows sort by position, padded to ten digits, and filter on A-number and description.
     */
    private static class QueueListData extends ListData<Queue> {
        public QueueListData(Queue data) {
            super(data);
            this.setSortIndex(String.format("%010d", data.getPosition()));
            this.setFilterIndex(data.getAnumber(), data.getDescription());
        }
    }

    /**
     * Refer rows sort by position, padded to ten digits. No filter index is set here.
     */
    private static class ReferListData extends ListData<Refer> {
        public ReferListData(Refer data) {
            super(data);
            this.setSortIndex(String.format("%010d", data.getPosition()));
        }
    }

    /**
     * Header data whose display name is also its initial sort index. recreate overrides the index
     * for the primary, no-department, PBX and contact groups.
     */
    private static final class GroupListData extends ListData<String> {
        public GroupListData(String data) {
            super(data);
            this.setSortIndex(data);
        }
    }

    /**
     * Conference rows set neither a sort index nor a filter index here.
     */
    private static final class ConferenceListData extends ListData<ConferenceDTO> {
        public ConferenceListData(ConferenceDTO data) {
            super(data);
        }
    }

    /**
     * Conference row showing a state icon, the name and, in big mode, an open/closed description.
     * It follows conference updates on the event bus until disposed, and has its own
     * ConferenceMenuFactory menu.
     */
    private class ConferenceControl extends FocusComposite {
        private Label mIcon;
        private CLabel mName;
        private CLabel mState;
        private final Control[] mControls;
        private final Menu mMenu;
        private final boolean mBigMode;

        private ConferenceControl(BuddyListComposite parent, int style, ConferenceListData data, boolean bigMode) {
            super(parent, style, data);

            mBigMode = bigMode;

            GridLayout gridLayout = new GridLayout(2, false);
            if (bigMode) {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 4;
                gridLayout.marginTop = 4;
                gridLayout.marginLeft = 2;
                gridLayout.marginRight = 5;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            } else {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 2;
                gridLayout.marginTop = 2;
                gridLayout.marginLeft = 5;
                gridLayout.marginRight = 5;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            }
            this.setLayout(gridLayout);

            if (bigMode) {
                mIcon = new Label(this, SWT.NONE);
                mIcon.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 2));

                mName = new CLabel(this, SWT.NONE);
                mName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
                mName.setMargins(0, 0, 3, 0);

                mState = new CLabel(this, SWT.NONE);
                mState.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1));
                mState.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL_ITALIC.getFont() : ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
                mState.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());
                mState.setMargins(0, 0, 3, 0);

                // mControls lists every widget that shares the mouse listener, the menu and the
                // tooltip.
                mControls = new Control[]{this, mIcon, mName, mState};
            } else {
                mIcon = new Label(this, SWT.NONE);
                mIcon.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));

                mName = new CLabel(this, SWT.NONE);
                mName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                mName.setMargins(0, 0, 3, 0);

                mState = null;

                mControls = new Control[]{this, mIcon, mName};
            }

            final ConferenceDTO conference = data.getData();

            Listener mouseDownListener = new Listener() {
                @Override
                public void handleEvent(Event event) {
                    if (event.type == SWT.MouseDown) {
                        ((BuddyListComposite) getParent()).select(ConferenceControl.this);
                    }
                }
            };

            addListenerToControls(SWT.MouseDown, mouseDownListener, mControls);

            // On any conference update, fetches this conference again by key and repaints with the
            // fresh DTO. If the lookup returns null, update does nothing.
            final Conferences.ConferencesCallback.Adapter conferencesCallback = new Conferences.ConferencesCallback.Adapter() {
                @Override
                public void onConferencesUpdated() {
                    Conferences conferences = BuddyListComposite.this.mApplication.getComponent(Conferences.class);
                    ConferenceDTO updatedConference = conferences.getConference(conference.getKey());
                    ConferenceControl.this.update(updatedConference, true);
                }
            };

            final EventBus eventBus = BuddyListComposite.this.mApplication.getEventBus();
            eventBus.subscribe(Conferences.ConferencesCallback.class, conferencesCallback);
            // Unsubscribes on dispose, so a rebuild does not leave callbacks updating disposed
            // rows.
            this.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent disposeEvent) {
                    eventBus.unsubscribe(Conferences.ConferencesCallback.class, conferencesCallback);
                }
            });

            mMenu = ConferenceMenuFactory.createMenu(this, BuddyListComposite.this.mApplication, conference, BuddyListComposite.this.mCallControlBinding);
            for (Control control : mControls) {
                control.setMenu(mMenu);
            }

            // The initial paint leaves the menu data as the factory set it. Only the later calls
            // with update true store the fresh DTO on the menu.
            update(conference, false);

            layout();
        }

        /**
         * Widget changes are deferred through UI.asyncExec. Every control gets a tooltip built
         * from the invite template with the conference's E.164 number, or the unknown-caller text,
         * and its PIN.
         */
        private void update(final ConferenceDTO conference, final boolean update) {
            if (conference != null) {
                UI.asyncExec(new UI.UIRunnable(mControls) {
                    public void run() {
                        if (update) {
                            mMenu.setData(conference);
                        }
                        mIcon.setImage(getIcon(conference));
                        mName.setText(escapeAmpersands(conference.getName()));

                        if (mBigMode) {
                            mState.setText(escapeAmpersands(getStateDesc(conference)));
                            layout(new Control[]{mIcon, mName, mState});
                        } else {
                            layout(new Control[]{mIcon, mName});
                        }

                        for (Control c : mControls) {
                            String number = I18nString.Unknown_Caller.toString();
                            if (conference.getNumber() != null && conference.getNumber().getE164() != null) {
                                number = conference.getNumber().getE164();
                            }
                            c.setToolTipText(I18nString.format(I18nString.Conference_email_invite_body_template, number, conference.getPin()));
                        }
                    }
                });
            }
        }

        /**
         * Joins the open or closed text with the "for new participants" text, separated by one
         * space.
         */
        private String getStateDesc(ConferenceDTO conference) {
            return String.format("%s %s", conference.getState().equals(ConferenceDTO.ConferenceState.open) ? I18nString.Conference_open.toString() : I18nString.Conference_closed.toString(), I18nString.Conference_for_new_participants.toString());
        }

        /**
         * An open conference gets a green or available icon, and any other state gets a grey or
         * unavailable icon. Big mode uses the small images and compact mode the tiny ones.
         */
        private Image getIcon(ConferenceDTO conference) {
            if (conference.getState().equals(ConferenceDTO.ConferenceState.open)) {
                if (mBigMode)
                    return ResourceHolder.Images.CALLGROUP_GREEN_SMALL.getImage();
                else
                    return ResourceHolder.Images.STATUS_AVAILABLE_TINY.getImage();
            } else {
                if (mBigMode)
                    return ResourceHolder.Images.CALLGROUP_GREY_SMALL.getImage();
                else
                    return ResourceHolder.Images.STATUS_UNAVAILABLE_TINY.getImage();
            }
        }

        @Override
        protected void gotFocus() {
            ((BuddyListComposite) this.getParent()).select(this);
        }

        /**
         * Enter places the call through Conferences.call, passing the application and the
         * call-control binding.
         */
        @Override
        protected void onReturn() {
            ConferenceDTO conference = ((ConferenceListData) getData()).getData();
            LOG.info("User pressed Enter to call conference '" + conference.getName() + "'");
            Conferences.call(conference, BuddyListComposite.this.mApplication, BuddyListComposite.this.mCallControlBinding);
        }
    }

    /**
     * Queue row showing an icon for the open state and waiting callers, the description with
     * logged-in counts, a tick when the user is logged in and, in expanded view, the active
     * profile and its end time. It listens to the queue until disposed and carries its own PBX
     * menu.
     */
    private class QueueControl extends FocusComposite implements QueueListener {
        private Label mIcon;
        private CLabel mName;
        private Label mTick;
        private CLabel mProfileNameLabel;
        private CLabel mProfileDurationLabel;
        private final boolean mExpanded;

        /**
         * Four columns. The icon and the tick span two rows at the outer columns, and the name
         * spans the two middle columns. The profile labels fill the middle columns on the second
         * row.
         */
        protected QueueControl(BuddyListComposite parent, int style, ListData<Queue> data, boolean expanded) {
            super(parent, style, data);

            mExpanded = expanded;

            GridLayout gridLayout = new GridLayout(4, false);
            if (mExpanded) {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 4;
                gridLayout.marginTop = 4;
                gridLayout.marginLeft = 2;
                gridLayout.marginRight = 5;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            } else {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 2;
                gridLayout.marginTop = 2;
                gridLayout.marginLeft = 5;
                gridLayout.marginRight = 5;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            }
            this.setLayout(gridLayout);

            mIcon = new Label(this, SWT.NONE);
            GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 2);
            mIcon.setLayoutData(gridData);

            mName = new CLabel(this, SWT.NONE);
            gridData = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
            mName.setLayoutData(gridData);
            mName.setMargins(0, 0, 3, 0);

            mTick = new Label(this, SWT.NONE);
            gridData = new GridData(SWT.END, SWT.CENTER, false, true, 1, 2);
            mTick.setLayoutData(gridData);
            mTick.setImage(ResourceHolder.Images.CHECK.getImage());

            if (mExpanded) {
                mProfileNameLabel = new CLabel(this, SWT.NONE);
                gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
                mProfileNameLabel.setLayoutData(gridData);
                mProfileNameLabel.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL_ITALIC.getFont() : ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
                mProfileNameLabel.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());
                mProfileNameLabel.setMargins(0, 0, 3, 0);
                mProfileNameLabel.setToolTipText("");

                mProfileDurationLabel = new CLabel(this, SWT.NONE);
                gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
                mProfileDurationLabel.setLayoutData(gridData);
                mProfileDurationLabel.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL.getFont() : ResourceHolder.Fonts.STANDARD_TINY.getFont());
                mProfileDurationLabel.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());
                mProfileDurationLabel.setMargins(0, 0, 3, 0);
                mProfileDurationLabel.setToolTipText("");
            }
            final Queue queue = data.getData();
            // The listener is registered before the first update and removed in the dispose
            // listener, so a rebuild leaves no listener on the queue.
            queue.addQueueListener(this);

            this.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent event) {
                    queue.removeQueueListener(QueueControl.this);
                }
            });
            updateQueueEntries(queue, null);
            updateQueueMembers(queue);
            updateQueueProfile(queue);
            Listener mouseDownListener = new Listener() {
                public void handleEvent(Event event) {
                    if (event.type == SWT.MouseDown) {
                        ((BuddyListComposite) getParent()).select(QueueControl.this);
                    }
                }
            };

            // In compact view the profile labels are null entries. The menu loop below skips them.
            Control[] controls = new Control[]{this, mIcon, mName, mTick, mProfileNameLabel, mProfileDurationLabel};
            addListenerToControls(SWT.MouseDown, mouseDownListener, controls);

            Menu menu = PBXMenuFactory.createMenu(BuddyListComposite.this.mApplication, this, queue);
            for (Control control : controls) {
                if (control != null) {
                    control.setMenu(menu);
                }
            }
        }

        /**
         * Counts waiting entries except skipQueueEntry, and counts members and logged-in members.
         * No active profile counts as available. In expanded view, "Support" with 2 of 5 members
         * logged in shows as "Support (2 <Of> 5)". In compact view, 3 waiting callers show the
         * ringing icon and "Support (3 <In_queue>)", and 0 waiting show the plain queue icon. A
         * closed queue shows the closed or unavailable icon with the bare description.
         */
        private void updateQueueEntries(Queue queue, QueueEntry skipQueueEntry) {
            final Profile profile = queue.getActiveProfile();
            int numEntries = 0;
            for (QueueEntry qe : queue.getQueueEntries().values()) {
                if (qe == skipQueueEntry) {
                    continue;
                }
                numEntries++;
            }
            int numMembers = 0;
            int numMembersLoggedIn = 0;
            for (QueueMember queueMember : queue.getMembers()) {
                if (queueMember.isLoggedin()) {
                    numMembersLoggedIn++;
                }
                numMembers++;
            }
            final boolean available = (profile == null ? true : profile.getAvailable());
            final String description = queue.getDescription();
            final int entryCount = numEntries;
            final int loggedInCount = numMembersLoggedIn;
            final int memberCount = numMembers;
            UI.asyncExec(new UI.UIRunnable(this, mIcon, mName) {
                public void run() {
                    Image image;
                    String text = description;
                    if (mExpanded) {
                        if (available) {
                            image = ResourceHolder.QueueEntry.getImage(entryCount);
                            text += " (" + loggedInCount + " " + I18nString.Of.toString() + " " + memberCount + ")";
                        } else {
                            image = ResourceHolder.Images.QUEUE_CLOSED_SMALL.getImage();
                        }
                    } else {
                        if (available) {
                            if (entryCount == 0) {
                                image = ResourceHolder.Images.QUEUE_TINY.getImage();
                            } else {
                                image = ResourceHolder.Images.STATUS_RINGING_TINY.getImage();
                                text += " (" + entryCount + " " + I18nString.In_queue.toString() + ")";
                            }
                        } else {
                            image = ResourceHolder.Images.STATUS_UNAVAILABLE_TINY.getImage();
                        }
                    }
                    mName.setText(escapeAmpersands(text));
                    mIcon.setImage(image);
                    layout(new Control[]{mIcon, mName});
                }
            });
        }

        /**
         * Enter dials the queue number after Utils.getInternationalizedNumber, the same way
         * extension rows do.
         */
        @Override
        protected void onReturn() {
            String queueNumber = ((QueueListData) this.getData()).getData().getAnumber();
            String myNumber = BuddyListComposite.this.mApplication.getComponent(
                    ExtensionHandler.class).getPersonalExtensionTracker().getExtension().getAnumber();
            String numberToCall = Utils.getInternationalizedNumber(
                    queueNumber, myNumber);
            LOG.info("User pressed Enter to call queue '" + numberToCall + "'");
            mActionBinding.callFixed(numberToCall);
        }

        /**
         * Shows the tick when the user's own A-number is among the logged-in members. In expanded
         * view it also rewrites the name as the description plus logged-in and total counts, so
         * whichever of this and updateQueueEntries runs last decides the name text.
         */
        private void updateQueueMembers(Queue queue) {
            ExtensionTracker et = BuddyListComposite.this.mApplication.getComponent(
                    ExtensionHandler.class).getPersonalExtensionTracker();
            String personalAnumber = et.getExtension().getAnumber();
            List<QueueMember> members = queue.getMembers();
            boolean personalLoggedIn = false;
            int numberLoggedInMembers = 0;
            for (QueueMember qm : members) {
                if (qm.isLoggedin()) {
                    numberLoggedInMembers++;
                    if (qm.getAnumber().equals(personalAnumber)) {
                        personalLoggedIn = true;
                    }
                }
            }
            final boolean finalPersonalLoggedIn = personalLoggedIn;
            final int finalNumberLoggedInMembers = numberLoggedInMembers;
            UI.asyncExec(new UI.UIRunnable(mName, mTick) {
                @Override
                public void run() {
                    mTick.setVisible(finalPersonalLoggedIn);
                    if (mExpanded) {
                        mName.setText(escapeAmpersands(queue.getDescription() + " (" +
                                finalNumberLoggedInMembers + " " + I18nString.Of.toString() +
                                " " + members.size() + ")"));
                    }
                    layout();
                }
            });
        }

        /**
         * The profile is read on the calling thread. In expanded view the first profile label
         * shows the translated description, and the duration shows "until" with the formatted end
         * date, or nothing. Without a profile, the first label shows the queue number.
         * updateQueueEntries runs again because availability changes the icon.
         */
        private void updateQueueProfile(final Queue queue) {
            final Profile profile = queue.getActiveProfile();
            UI.asyncExec(new UI.UIRunnable(mProfileNameLabel, mProfileDurationLabel, this) {
                public void run() {
                    if (mExpanded) {
                        if (profile != null) {
                            mProfileNameLabel.setText(I18n.trQueueDescription(escapeAmpersands(profile.getDescription())));

                            Date until = queue.getActiveProfileUntil();
                            if (until != null) {
                                mProfileDurationLabel.setText(escapeAmpersands(I18nString.until.toString() +
                                        " " + Utils.getFormattedProfileEndDate(until)));
                            } else {
                                mProfileDurationLabel.setText("");
                            }
                        } else {
                            mProfileNameLabel.setText(escapeAmpersands(queue.getAnumber()));
                        }
                    }
                    updateQueueEntries(queue, null);
                    layout();
                }
            });
        }

        protected void gotFocus() {
            ((BuddyListComposite) this.getParent()).select(this);
        }

        /**
         * A join recounts the entries. A leave recounts while skipping the leaving entry, so it is
         * not counted even if the queue still holds it.
         */
        @Override
        public void onQueueJoin(QueueEntry queueEntry) {
            updateQueueEntries(queueEntry.getQueue(), null);
        }

        public void onQueueLeave(QueueEntry queueEntry) {
            updateQueueEntries(queueEntry.getQueue(), queueEntry);
        }

        /**
         * Does nothing here. Profile labels refresh on onNewRedirects instead.
         */
        @Override
        public void onNewProfile(Queue queue, Profile profile) {
        }

        /**
         * Member additions, removals and updates all recompute the tick and the logged-in counts.
         */
        public void onNewQueueMember(QueueMember queueMember) {
            updateQueueMembers(queueMember.getQueue());
        }

        public void onRemovedQueueMember(QueueMember queueMember) {
            updateQueueMembers(queueMember.getQueue());
        }

        public void onQueueMemberUpdate(QueueMember queueMember) {
            updateQueueMembers(queueMember.getQueue());
        }

        @Override
        public void onNewRedirects(Queue queue) {
            updateQueueProfile(queue);
        }
    }

    /**
     * Refer row showing an icon for the active profile's availability, the description and, in
     * expanded view, the profile and its end time. It refreshes through the refer's onNewRedirects
     * callback. Three columns: the icon spans two rows and the name spans the other two columns.
     */
    private class ReferControl extends FocusComposite {
        private Label mIcon;
        private CLabel mName;
        private CLabel mProfileNameLabel;
        private CLabel mProfileDurationLabel;
        private final boolean mExpanded;

        protected ReferControl(BuddyListComposite parent, int style, ListData<Refer> data, boolean expanded) {
            super(parent, style, data);

            mExpanded = expanded;

            GridLayout gridLayout = new GridLayout(3, false);
            if (mExpanded) {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 4;
                gridLayout.marginTop = 4;
                gridLayout.marginLeft = 2;
                gridLayout.marginRight = 5;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            } else {
                gridLayout.marginWidth = 0;
                gridLayout.marginHeight = 0;
                gridLayout.marginBottom = 2;
                gridLayout.marginTop = 2;
                gridLayout.marginLeft = 5;
                gridLayout.marginRight = 5;
                gridLayout.verticalSpacing = 0;
                gridLayout.horizontalSpacing = 3;
            }
            this.setLayout(gridLayout);

            mIcon = new Label(this, SWT.NONE);
            mName = new CLabel(this, SWT.NONE);

            GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 2);
            mIcon.setLayoutData(gridData);

            gridData = new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1);
            mName.setLayoutData(gridData);
            mName.setMargins(0, 0, 3, 0);

            if (mExpanded) {
                mProfileNameLabel = new CLabel(this, SWT.NONE);
                gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
                mProfileNameLabel.setLayoutData(gridData);
                mProfileNameLabel.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL_ITALIC.getFont() : ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
                mProfileNameLabel.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());
                mProfileNameLabel.setMargins(0, 0, 3, 0);
                mProfileNameLabel.setToolTipText("");

                mProfileDurationLabel = new CLabel(this, SWT.NONE);
                gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
                mProfileDurationLabel.setLayoutData(gridData);
                mProfileDurationLabel.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL.getFont() : ResourceHolder.Fonts.STANDARD_TINY.getFont());
                mProfileDurationLabel.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());
                mProfileDurationLabel.setMargins(0, 0, 3, 0);
                mProfileDurationLabel.setToolTipText("");
            }
            // The description is set once. Later updates change only the icon and the profile
            // labels.
            mName.setText(escapeAmpersands(data.getData().getDescription()));

            Listener mouseDownListener = new Listener() {
                public void handleEvent(Event event) {
                    if (event.type == SWT.MouseDown) {
                        ((BuddyListComposite) getParent()).select(ReferControl.this);
                    }
                }
            };
            final Refer refer = data.getData();
            // A redirect change reapplies the profile and then queues one more layout of the row.
            final Refer.ReferListener referListener = new Refer.ReferListenerAdapter() {
                @Override
                public void onNewRedirects(Refer refer) {
                    updateReferProfile(refer);
                    UI.asyncExec(new UI.UIRunnable(ReferControl.this) {
                        @Override
                        public void run() {
                            layout();
                        }
                    });
                }
            };
            refer.addReferListener(referListener);
            // Removed on dispose, so a rebuild leaves no listener on the refer.
            this.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent event) {
                    refer.removeReferListener(referListener);
                }
            });

            updateReferProfile(refer);

            Control[] controls = new Control[]{this, mIcon, mName, mProfileNameLabel, mProfileDurationLabel};
            addListenerToControls(SWT.MouseDown, mouseDownListener, controls);

            Menu menu = PBXMenuFactory.createMenu(BuddyListComposite.this.mApplication, this, refer);
            for (Control control : controls) {
                if (control != null) {
                    control.setMenu(menu);
                }
            }

        }


        /**
         * Enter dials the refer number after Utils.getInternationalizedNumber.
         */
        @Override
        protected void onReturn() {
            String referNumber = ((ReferListData) this.getData()).getData().getAnumber();
            String myNumber = BuddyListComposite.this.mApplication.getComponent(
                    ExtensionHandler.class).getPersonalExtensionTracker().getExtension().getAnumber();
            String numberToCall = Utils.getInternationalizedNumber(
                    referNumber, myNumber);
            LOG.info("User pressed Enter to call refer '" + numberToCall + "'");
            mActionBinding.callFixed(numberToCall);
        }

        /**
         * The icon is chosen on the calling thread. An available profile gives the IVR or queue
         * icon, an unavailable one gives the closed or unavailable icon, and no profile is treated
         * like an available one. Labels and icon are applied later in UI.asyncExec.
         */
        private void updateReferProfile(final Refer refer) {
            final Profile profile = refer.getActiveProfile();

            Image image;
            if (profile != null) {
                if (mExpanded) {
                    if (profile.getAvailable()) {
                        image = ResourceHolder.Images.IVR_SMALL.getImage();
                    } else {
                        image = ResourceHolder.Images.IVR_CLOSED_SMALL.getImage();
                    }
                } else {
                    if (profile.getAvailable()) {
                        image = ResourceHolder.Images.QUEUE_TINY.getImage();
                    } else {
                        image = ResourceHolder.Images.STATUS_UNAVAILABLE_TINY.getImage();
                    }
                }
            } else {
                if (mExpanded) {
                    image = ResourceHolder.Images.IVR_SMALL.getImage();
                } else {
                    image = ResourceHolder.Images.QUEUE_TINY.getImage();
                }
            }
            final Image finalImage = image;
            UI.asyncExec(new UI.UIRunnable(mIcon, mProfileNameLabel, mProfileDurationLabel, this) {
                @Override
                public void run() {
                    if (mExpanded) {
                        if (profile != null) {
                            mProfileNameLabel.setText(I18n.trQueueDescription(escapeAmpersands(profile.getDescription())));

                            Date until = refer.getActiveProfileUntil();
                            if (until != null) {
                                mProfileDurationLabel.setText(escapeAmpersands(I18nString.until.toString() +
                                        " " + Utils.getFormattedProfileEndDate(until)));
                            } else {
                                mProfileDurationLabel.setText("");
                            }
                        } else {
                            mProfileNameLabel.setText(escapeAmpersands(refer.getAnumber()));
                        }
                    }
                    mIcon.setImage(finalImage);
                    layout();
                }
            });
        }

        protected void gotFocus() {
            ((BuddyListComposite) this.getParent()).select(this);
        }
    }

    /**
     * Returns the department of the best-matching contact with its first letter upper-cased, so
     * "sales" becomes "Sales". No contact, a null or empty department, or an interrupted lookup
     * returns the EMPTY_GROUP_KEY instance itself, which recreate detects by reference.
     */
    private static String lookupGroupName(ContactDirectory contactDirectory, Extension extension) {
        String groupName = EMPTY_GROUP_KEY;
        try {
            Contact contact = contactDirectory.lookupBestMatch(extension.getAnumber());
            if (contact != null) {
                groupName = contact.getField(Contact.CommonFields.DEPARTMENT).getValue();
                if (groupName == null || groupName.length() == 0) {
                    groupName = EMPTY_GROUP_KEY;
                } else {
                    groupName = groupName.substring(0, 1).toUpperCase() + groupName.substring(1);
                }
            }
        } catch (InterruptedException e) {
            LOG.error("Error looking up contact", e);
        }
        return groupName;
    }

    /**
     * Normalised the same way recreate builds its group keys. The change takes effect at the next
     * recreate.
     */
    public void setPrimaryGroup(String groupName) {
        this.mPrimaryGroupName.set(groupName.trim().toLowerCase());
    }

    /**
     * Settings that recreate reads in addition to GroupBinding's grouping and open-state methods:
     * whether to show personal contacts, whether to show shared contacts, and where to place the
     * PBX numbers group.
     */
    public interface BuddyGroupBinding extends GroupControl.GroupBinding {
        boolean showPersonalContacts();

        boolean showSharedContacts();

        IdaPreferenceStorage.PbxNumbersDisplay getPbxNumbersDisplay();
    }
}
