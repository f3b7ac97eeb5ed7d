/*
 * Builds an SWT list of logged calls, grouped under date headings, with one popup menu shared by
 * every row. recreate discards the previous rows and menu, then creates one CDRControl per call.
 * Contact details and live extension status are applied later on the UI thread, and contact
 * details also extend that row's search index. When a row gains focus it calls select, which
 * passes the call to the action binding and stores either the matching Extension or the call
 * itself as the menu's data. The menu's Show listener reads that data to prepare its items, and
 * filter hides rows that do not match by removing them from the grid layout.
 */
package se.valtatix.tdp.cdr;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.dto.ContactDTO;
import se.valtatix.api.internal.dto.ExtensionDTO;
import se.valtatix.api.internal.dto.LoggedCallDTO;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ActionBinding;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ContactDirectory2;
import se.valtatix.tdp.ListData;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.tdp.Utils;
import se.valtatix.tdp.extension.ExtensionHandler;
import se.valtatix.tdp.gui.FocusComposite;
import se.valtatix.tdp.gui.NavigatableListComposite;
import se.valtatix.tdp.gui.UIHelper;
import se.valtatix.tdp.menu.MenuFactory;
import se.valtatix.tdp.menu.MenuItemHolder;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.facade.ExtensionState;

public final class CDRListComposite extends NavigatableListComposite {
	private static final Logger LOGGER = LoggerFactory.getLogger(CDRListComposite.class);

	private static final String LIST_IS_EMPTY = I18nString.Your_call_list_is_empty.toString();

	private final Application mApplication;
	private final ExtensionHandler mExtensionHandler;
	private final ActionBinding mActionBinding;
	private final MenuFactory mMenuFactory;

	private String mMyNumber;
	/**
	 * The popup menu shared by all rows of the current list. recreate swaps in a new one and
	 * disposes the old one. select dereferences it without a null check, so select must only run
	 * after recreate has set it.
	 */
	private final AtomicReference<Menu> mCurrentMenu = new AtomicReference<Menu>();

	public CDRListComposite(Composite parent, int style, ExtensionHandler extensionHandler, MenuFactory menuFactory, Application application, ActionBinding actionBinding) {
		super(parent, style);
		mApplication = application;
		mExtensionHandler = extensionHandler;
		mActionBinding = actionBinding;
		mMenuFactory = menuFactory;
		
		setLayout(UIHelper.createGridLayout(1, false));
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
	}

	@Override
	public void select(FocusComposite control) {
		if (control != null) {
			LoggedCallDTO cdr = ((CDRListData) control.getData()).getData();
			control.setFocus();
			mActionBinding.select(cdr);
			Extension extension = mExtensionHandler.getExtension(cdr.getNumber());
			if (extension != null) {
				mCurrentMenu.get().setData(extension);
			} else {
				mCurrentMenu.get().setData(cdr);
			}
		} else {
			// A null control clears the selection, and the null menu data makes the Show listener
			// reset the menu items.
			mActionBinding.select(null);
			mCurrentMenu.get().setData(null);
		}
	}

	@Override
	public void filter(String... orTerms) {
		// Redraw is suspended so that hiding many rows repaints only once, after layout() runs at
		// the end.
		setRedraw(false);
		Control[] children = getChildren();
		for (int c = 0; c < children.length; c++) {
			// Only call rows are filtered. Date headings and the empty-list label stay visible
			// whatever the terms are.
			if (children[c] instanceof FocusComposite) {
				@SuppressWarnings("unchecked")
				ListData<LoggedCallDTO> listData = ((ListData<LoggedCallDTO>) children[c].getData());
				boolean matching = listData.filter(orTerms);
				((GridData) children[c].getLayoutData()).exclude = !matching;
				children[c].setVisible(matching);
			}
		}
		layout();
		setRedraw(true);
	}

	/**
	 * Looks the number up lazily and caches it. It returns null, and tries again on the next call,
	 * until a personal extension tracker exists. Once set, the value is never refreshed.
	 */
	private String getMyNumber() {
		if (mMyNumber == null && mExtensionHandler.getPersonalExtensionTracker() != null) {
			mMyNumber = mExtensionHandler.getPersonalExtensionTracker().getExtension().getAnumber();
		}
		return mMyNumber;
	}

	/**
	 * Every call replaces the whole list. Row order follows loggedCalls exactly, and showProfile
	 * chooses the expanded row layout with the duration label.
	 */
	public void recreate(List<LoggedCallDTO> loggedCalls, boolean showProfile) {
		setRedraw(false);
		final Menu contentMenu = new Menu(getShell(), SWT.POP_UP);
		// getAndSet installs the new menu before the old one is disposed, so mCurrentMenu never
		// refers to a disposed menu.
		Menu oldExtensionMenu = mCurrentMenu.getAndSet(contentMenu);

		if (oldExtensionMenu != null) {
			oldExtensionMenu.dispose();
		}

		// This disposes date headings and the empty-list label along with the old rows.
		for (Control child : getChildren()) {
			child.dispose();
		}

		// The epoch seed makes the first listed call get a heading unless it falls on that same
		// day. A heading is added only when the date differs from the previous row's date, so the
		// input is expected to be grouped by day. For example, calls at 10:00 and 08:00 today
		// followed by one yesterday produce headings before the first and third rows only.
		DateTime lastDatetime = new DateTime(0);

		if (loggedCalls.size() > 0) {
			for (final LoggedCallDTO loggedCall : loggedCalls) {

				// Calls with this number are not listed
				if (loggedCall.getNumber().equals("01234")) {
					continue;
				}

				DateTime datetime = new DateTime(loggedCall.getStartTime());
				// The comparison uses year, month and day in the DateTime's default zone, so a
				// heading is added even when only the year differs.
				if (lastDatetime.getYear() != datetime.getYear() || lastDatetime.getMonthOfYear() != datetime.getMonthOfYear() || lastDatetime.getDayOfMonth() != datetime.getDayOfMonth()) {
					Label dateLabel = new Label(this, SWT.CENTER);
					dateLabel.setText(Utils.getTextualDay(datetime));
					dateLabel.setFont(ResourceHolder.Fonts.STANDARD_BOLD.getFont());
					dateLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
					dateLabel.setBackgroundImage(ResourceHolder.Images.GROUP_GRADIENT_LIGHT.getImage());
				}
				lastDatetime = datetime;
				CDRListData listData = new CDRListData(loggedCall);
				final CDRControl cdrControl = new CDRControl(this, SWT.NONE, listData, showProfile);
				cdrControl.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 1, 1));
				cdrControl.layout();
				cdrControl.setMenu(contentMenu);

				ContactDirectory2 cd2 = mApplication.getComponent(ContactDirectory2.class);
				// When a contact is known, applying it is deferred with asyncExec so the rows are
				// built first. The extension observable is resolved now, through the contact's
				// extension and its top route key.
				if (loggedCall.getContact() != null) {
					ExtensionDTO extensionDTO = cd2.getExtensionDTOFromContact(loggedCall.getContact());
					final ExtensionHandler.ExtensionObservable extensionObservable;
					if (extensionDTO != null) {
						extensionObservable = mExtensionHandler.getObservable(extensionDTO.getTopRouteKey());
					} else {
						extensionObservable = null;
					}

					UI.asyncExec(new UI.UIRunnable(cdrControl) {
						@Override
						public void run() {
							cdrControl.updateWithContact(loggedCall.getContact());
							if (extensionObservable != null) {
								cdrControl.updateWithExtension(extensionObservable);
							}
						}
					});
				} else {
					// Without a contact, a placeholder built from the telephone number is applied
					// immediately. Its fields still enter the search index, and no status observer
					// is attached.
					cdrControl.updateWithContact(ContactDirectory2.createDummyContactDTO(loggedCall.getTelephoneNumber()));
				}
			}

			// The menu items are created once per list and then reconfigured on each Show from the
			// data that select stored.
			final MenuItemHolder holder = mMenuFactory.createMenu(contentMenu);
			final Listener showListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					Object data = contentMenu.getData();
					if (data instanceof LoggedCallDTO) {
						holder.prepareMenuItems((LoggedCallDTO) data);
					} else if (data instanceof Extension) {
						holder.prepareMenuItems((Extension) data);
					} else {
						holder.reset();
					}
				}
			};

			contentMenu.addListener(SWT.Show, showListener);
			// Removes the Show listener when the menu is disposed, which happens on the next
			// recreate.
			contentMenu.addListener(SWT.Dispose, new Listener() {
				@Override
				public void handleEvent(Event event) {
					contentMenu.removeListener(SWT.Show, showListener);
				}
			});

		} else {
			// This runs only when the input list is empty. If every call is skipped by the number
			// check, neither rows nor this label appear.
			Label label = new Label(this, SWT.NONE | SWT.CENTER);
			label.setText(LIST_IS_EMPTY);
			label.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true, 1, 1));
		}
		layout();
		setRedraw(true);
	}

	/**
	 * One row of the list. It shows an icon, a description, a direction-and-time label and, in the
	 * expanded layout, a duration. It watches an extension's status and forwards focus, Enter and
	 * hover events to the list and the action binding.
	 */
	private class CDRControl extends FocusComposite implements Observer {

		private final Label mIcon;
		private final CLabel mDescription;
		private final CLabel mDuration;
		private final CLabel mDirectionAndTime;
		private final boolean mExpandedLayout;
		/**
		 * Set by updateWithContact and read by the hover listener; hovering does nothing until a
		 * contact has arrived.
		 */
		private final AtomicReference<ContactDTO> mContactRef = new AtomicReference<ContactDTO>();
		private final LoggedCallDTO mLoggedCall;

		public CDRControl(final CDRListComposite parent, int style, CDRListData data, final boolean expandedLayout) {
			super(parent, style, data);
			mExpandedLayout = expandedLayout;
			mLoggedCall = data.getData();

			// There are four columns. The icon and the direction-and-time label each span two
			// rows, and the description spans two columns, so the duration falls under the
			// description in the second row.
			GridLayout gridLayout = new GridLayout(4, false);

			if (mExpandedLayout) {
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

			setLayout(gridLayout);

			mIcon = new Label(this, SWT.NONE);
			mIcon.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, true, 1, 2));

			mDescription = new CLabel(this, SWT.NONE);
			mDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
			mDescription.setMargins(0, 0, 3, 0);
			mDescription.setToolTipText("");

			mDirectionAndTime = new CLabel(this, SWT.NONE);
			mDirectionAndTime.setLayoutData(new GridData(SWT.DEFAULT, GridData.CENTER, false, true, 1, 2));
			mDirectionAndTime.setMargins(0, 0, 3, 0);

			// mDuration exists only in the expanded layout, so every other use of it must first
			// check mExpandedLayout.
			if (mExpandedLayout) {
				mDuration = new CLabel(this, SWT.NONE);
				mDuration.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
				mDuration.setFont(OSDetect.isWindows() ? ResourceHolder.Fonts.STANDARD_SMALL_ITALIC.getFont() : ResourceHolder.Fonts.STANDARD_TINY_ITALIC.getFont());
				mDuration.setForeground(ResourceHolder.Colors.DARKER_GRAY.getColor());
				mDuration.setMargins(0, 0, 3, 0);
				mDuration.setToolTipText("");

				int durationInSeconds = data.getData().getDurationInSeconds();
				// Seconds are turned into text by Utils.textualRoundedTime.
				mDuration.setText(Utils.textualRoundedTime(durationInSeconds));
			} else {
				mDuration = null;
			}

			// The gray unknown image doubles as a marker: updateWithContact replaces the icon only
			// while it still shows this image.
			mIcon.setImage(mExpandedLayout ? ResourceHolder.Images.UNKNOWN_GRAY_SMALL.getImage() : ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage());

			mDescription.setText(Utils.getPresentationOfRoutingNumber(mLoggedCall.getNumber(), getMyNumber()));
			
			mDirectionAndTime.setText(new SimpleDateFormat("HH:mm").format(mLoggedCall.getStartTime()));
			
			// Missed calls are drawn in red and get no direction image. Outgoing calls get an
			// arrow and tooltip. All others get a transparent image so the column keeps the same
			// width.
			if (mLoggedCall.getLoggedCallType().equals(LoggedCallDTO.LoggedCallType.missed)) {
				mDescription.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			} else {
				mDescription.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				if (mLoggedCall.getLoggedCallType().equals(LoggedCallDTO.LoggedCallType.outgoing)) {
					mDirectionAndTime.setImage(ResourceHolder.Images.CALL_OUTGOING.getImage());
					mDirectionAndTime.setToolTipText(I18nString.Outgoing_Calls.toString());
				} else {
					mDirectionAndTime.setImage(ResourceHolder.Images.TRANSPARENT_22x22.getImage());
				}
			}

			setBackgroundMode(SWT.INHERIT_DEFAULT);

			Listener listener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					setFocus();
				}
			};

			// A click on any child gives focus to the row, which triggers gotFocus and so select.
			addListenerToControls(SWT.MouseDown, listener, this, mIcon, mDescription, mDirectionAndTime);

			if (mExpandedLayout) {
				addListenerToControls(SWT.MouseDown, listener, mDuration);
			}

			addListenerToControls(SWT.MouseHover, new Listener() {
				@Override
				public void handleEvent(Event event) {
					ContactDTO contact = mContactRef.get();
					if (contact != null) {
						mActionBinding.showTooltip(event, contact);
					}
				}
			}, this, mIcon, mDuration, mDescription, mDirectionAndTime);
		}

		/**
		 * Registers as an observer and unregisters when the row is disposed, so the observable
		 * stops notifying a row that is gone. The immediate update shows the current state without
		 * waiting for a change.
		 */
		private void updateWithExtension(final ExtensionHandler.ExtensionObservable observable) {
			if (observable != null) {
				observable.addObserver(this);
				this.addListener(SWT.Dispose, new Listener() {
					@Override
					public void handleEvent(Event event) {
						observable.deleteObserver(CDRControl.this);
					}
				});
				update(observable, null);
			}
		}

		private void updateWithContact(ContactDTO contact) {
			// A guard is needed because this usually runs asynchronously, after recreate may
			// already have disposed the row.
			if(isDisposed()) {
				return;
			}

			mContactRef.set(contact);

			String displayName = ContactDirectory2.getDisplayName(contact, true, I18nString.Withheld.toString());
			String keywords = contact.getKeywords();

			//Augment search index
			CDRListData listdata = (CDRListData) getData();
			// The new terms are appended to the index, so a filter run after this point also
			// matches the contact's names, email, department, keywords and numbers.
			listdata.appendFilterIndex(contact.getFirstName(), contact.getLastName(), contact.getEmail(), contact.getDepartment(), keywords, displayName);
			if (contact.getFixed() != null) {
				listdata.appendFilterIndex(contact.getFixed().getNationalFormat());
				listdata.appendFilterIndex(contact.getFixed().getNumber());
			}
			if (contact.getMobile() != null) {
				listdata.appendFilterIndex(contact.getMobile().getNationalFormat());
				listdata.appendFilterIndex(contact.getMobile().getNumber());
			}

			mDescription.setText(displayName);

			// The icon changes only while it still shows the unknown placeholder, so an icon
			// already set by a status update is kept.
			if (mExpandedLayout) {
				if (mIcon.getImage() == ResourceHolder.Images.UNKNOWN_GRAY_SMALL.getImage()) {
					if (contact.getType() != ContactDTO.ContactDTOType.global) {
						mIcon.setImage(ResourceHolder.Images.GLOBAL_SMALL.getImage());
					}
				}
			} else {
				if (mIcon.getImage() == ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage()) {
					if (contact.getType() != ContactDTO.ContactDTOType.global) {
						mIcon.setImage(ResourceHolder.Images.GLOBAL_TINY.getImage());
					}
				}
			}

			layout();
		}

		@Override
		protected void gotFocus() {
			((CDRListComposite) getParent()).select(this);
		}

		@Override
		public void setMenu(Menu menu) {
			super.setMenu(menu);
			mIcon.setMenu(menu);
			mDescription.setMenu(menu);
			mDirectionAndTime.setMenu(menu);
			
			if (mExpandedLayout) {
				mDuration.setMenu(menu);
			}
		}

		@Override
		public void update(Observable observable, Object arg) {
			final ExtensionHandler.ExtensionObservable extensionObservable = (ExtensionHandler.ExtensionObservable) observable;

			UI.asyncExec(new UI.UIRunnable(this) {

				@Override
				public void run() {
					ExtensionState currentState = extensionObservable.getCurrentState();

					// An unavailable profile overrides every known state. For example, BUSY
					// without a profile shows the unavailable icon, while UNKNOWN always shows the
					// gray icon.
					if(!extensionObservable.isProfileAvailable() && !currentState.equals(ExtensionState.UNKNOWN)){
						mIcon.setImage(mExpandedLayout ? ResourceHolder.Images.STATUS_UNAVAILABLE_SMALL.getImage() : ResourceHolder.Images.STATUS_UNAVAILABLE_TINY.getImage());
					} else {
						switch(currentState){
							case AVAILABLE:
								mIcon.setImage(mExpandedLayout ? ResourceHolder.Images.STATUS_AVAILABLE_SMALL.getImage() : ResourceHolder.Images.STATUS_AVAILABLE_TINY.getImage());
								break;
		
							case BUSY:
								mIcon.setImage(mExpandedLayout ? ResourceHolder.Images.STATUS_BUSY_SMALL.getImage() : ResourceHolder.Images.STATUS_BUSY_TINY.getImage());
								break;
		
							case RINGING:
								mIcon.setImage(mExpandedLayout ? ResourceHolder.Images.STATUS_RINGING_SMALL.getImage() : ResourceHolder.Images.STATUS_RINGING_TINY.getImage());
								break;
								
							case UNKNOWN:
								mIcon.setImage(mExpandedLayout ? ResourceHolder.Images.UNKNOWN_GRAY_SMALL.getImage() : ResourceHolder.Images.UNKNOWN_GRAY_TINY.getImage());
								break;
								
							// Any other state leaves the current icon unchanged.
							default:
								break;
						}
					}
				}
			});
		}

		@Override
		protected void onReturn() {
			CDRListData cld = (CDRListData) getData();
			LOGGER.info("User pressed enter to call CDR");
			mActionBinding.callFixed(cld.getData());
		}
	}

	/**
	 * The initial filter terms are the number, the start time's text and the call type name, for
	 * example the term "missed". The sort key is the start time's toString text.
	 */
	private static final class CDRListData extends ListData<LoggedCallDTO> {
		public CDRListData(LoggedCallDTO cdr) {
			super(cdr);
			setFilterIndex(cdr.getNumber(), cdr.getStartTime().toString(), cdr.getLoggedCallType().name());
			setSortIndex(cdr.getStartTime().toString());
		}
	}
}
