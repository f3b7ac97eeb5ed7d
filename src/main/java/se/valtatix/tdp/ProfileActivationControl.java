/*
 * Builds an SWT form, inside a scrolling container, for picking a profile from a list and
 * activating it either until further notice or until a chosen date and time, with an optional
 * note. The open methods turn profiles into ProfileWrapper entries and hand them to
 * createContents, which discards any earlier widgets and rebuilds the form. Choosing an entry runs
 * populateFromWrapper to fill the note, end date and enabled state. Activate passes the choice to
 * a ProfileActivationWindow.ProfileActivator and stores it as the new defaults. When built with a
 * Shell, activating or cancelling disposes that shell.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;

public class ProfileActivationControl extends ScrolledComposite {
	/**
	 * Data keys that tag widgets so SWTBot UI tests can find them by id.
	 */
	public static final class SWTBOT {
		public static final String KEY = "org.eclipse.swtbot.widget.key";
		public static final String PROFILE_SELECTION_ID = "profile-selection";
		public static final String ACTIVATE_BUTTON_ID = "activate-profile-button";
	}
	
	/**
	 * The single content child of the scrolled composite; every form widget is created inside it,
	 * laid out as two columns of label and input.
	 */
	private Composite mWrapper = new Composite(this, SWT.NONE);
	private Combo mProfileListCombo;
	private Button mIndefiniteCheck;
	private DateTime mCalendar;
	private DateTime mTime;
	private Label mOperatornoteLabel;
	private Text mOperatornote;
	/**
	 * Set only by the Shell constructor. Null means the control is embedded, which decides whether
	 * a Cancel button exists, whether the shell is retitled and packed, and whether activation
	 * disposes the window.
	 */
	private Shell mShell;
	
	/**
	 * Selection and end date remembered for restoreDefaults; a null end date means until further
	 * notice.
	 */
	private Date mDefaultUntil;
	private int mDefaultSelectedIndex;
	private Button mOkButton;
	
	public ProfileActivationControl(Shell pShell, int style) {
		// The cast routes to the Composite constructor, so both constructors share one setup and
		// only this path records the shell.
		this((Composite) pShell, style);
		this.mShell = pShell;
	}
	
	public ProfileActivationControl(Composite notificationWindow, int style) {
		// Both scroll bars are always added to the caller's style.
		super(notificationWindow, style | SWT.H_SCROLL | SWT.V_SCROLL);
		
		setContent(mWrapper);
		setExpandHorizontal(true);
		setExpandVertical(true);
		
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		mWrapper.setLayout(layout);
		
		ControlAdapter resizeListener = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				recalculate();
			}
		};
		addControlListener(resizeListener);
		
		UI.asyncExec(new UI.UIRunnable(this) {
			@Override
			public void run() {
				adaptToSize();
			}
			
		});
	}
	
	private void adaptToSize() {
		recalculate();
		mWrapper.layout(true, true);
	}
	
	private void recalculate() {
		// The minimum size is the wrapper's preferred size with its width capped at 350 pixels.
		// Content wanting 500 wide gets a minimum of 350, so a horizontal scroll bar appears only
		// when the view is narrower than 350, while any shortfall in height scrolls vertically.
		Point contentSize = getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		contentSize.x = Math.min(350, contentSize.x);
		setMinSize(contentSize);
		// Re-lays out this control and its content within the shell so the new minimum size takes
		// effect.
		getShell().layout(new Control[] {this, getContent()});
	}
	
	/**
	 * @param profiles
	 * @param selected The profile that will be selected, may be null
	 */
	public void open(List<Profile> profiles, Profile selected, ProfileActivationWindow.ProfileActivator activator, boolean isProfile) {
		// With no selected profile there is no end date to propose; otherwise the selected
		// profile's own duration end becomes the default end time.
		Date until = null;
		if(selected != null) {
			until = selected.getDuration().getDurationEnd();
		}
		open(profiles, selected, until, activator, isProfile);
	}
		
	/**
	 * @param profiles The profiles
	 * @param selected The prefered selected profile, may be null
	 * @param defaultUntil May be null
	 * 
	 */
	public void open(List<Profile> profiles, Profile selected, Date defaultUntil, ProfileActivationWindow.ProfileActivator activator, boolean isProfile) {

		final ArrayList<ProfileWrapper> wrappers = new ArrayList<ProfileWrapper>(0);

		// Used later on to decide which profile is selected
		int selectedIndex = -1;

		// Wraps profiles in list order so combo index i always matches wrappers.get(i). The
		// selected profile is matched with equals; if several are equal the last one wins, and no
		// match leaves -1 so nothing is preselected.
		for(Profile profile : profiles) {

			if(profile.equals(selected)) {
				selectedIndex = wrappers.size();
			}

			wrappers.add(new ProfileWrapper(profile, isProfile));
		}

		createContents(wrappers, selectedIndex, defaultUntil, activator, isProfile);
		adaptToSize();
	}

	
	/**
	 * Rebuilds every widget from scratch, so calling it again on the same instance does not
	 * duplicate controls. The wrappers list must keep the same order as the combo entries, because
	 * combo selection indexes are used directly as list indexes.
	 */
	synchronized void createContents(final List<ProfileWrapper> wrappers, int selectedIndex, Date defaultUntil, final ProfileActivationWindow.ProfileActivator activator, boolean isProfile) {
		for(Control control : mWrapper.getChildren()) {
			control.dispose();
		}
				
		Label dateLabel;

		// Profiles
		Label profile = new Label(mWrapper, SWT.NONE);
		profile.setText(isProfile? I18nString.Profile.toString() : I18nString.PBX_Mode.toString());
		profile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		mProfileListCombo = new Combo(mWrapper, SWT.DROP_DOWN | SWT.READ_ONLY);
		mProfileListCombo.setData(SWTBOT.KEY, SWTBOT.PROFILE_SELECTION_ID);
		mProfileListCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		mProfileListCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The combo index maps straight into wrappers, which share its order.
				populateFromWrapper(wrappers.get(mProfileListCombo.getSelectionIndex()));
			}
		});
		
		// Calendar
		final Label indefiniteLabel = new Label(mWrapper, SWT.NONE);
		indefiniteLabel.setText(I18nString.Until_further_notice.toString());
		indefiniteLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		mIndefiniteCheck = new Button(mWrapper, SWT.CHECK);
		mIndefiniteCheck.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				setIndefinite(mIndefiniteCheck.getSelection());
			}
		});
		
		dateLabel = new Label(mWrapper, SWT.NONE);
		dateLabel.setText(I18nString.Date.toString());
		dateLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		
		mCalendar = new DateTime(mWrapper, SWT.CALENDAR | SWT.BORDER);
		mCalendar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// Time
		Label time = new Label(mWrapper, SWT.NONE);
		time.setText(I18nString.Time.toString());
		time.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		mTime = new DateTime(mWrapper, SWT.TIME | SWT.BORDER);
		mTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// Operator note
		mOperatornoteLabel = new Label(mWrapper, SWT.NONE);
		mOperatornoteLabel.setText(I18nString.Message.toString());
		mOperatornoteLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		
		mOperatornote = new Text(mWrapper, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		mOperatornote.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Hidden outright for PBX modes; for profiles, populateFromWrapper also excludes the note
		// and its label from the layout when the chosen profile does not support notes.
		mOperatornote.setVisible(isProfile);
		mOperatornote.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(TraverseEvent event) {
				// Let tab traversal leave the multi-line text
				if(event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					event.doit = true;
				}
			}
		});
		
		// Buttons
		Composite buttonComposite = new Composite(mWrapper, SWT.NONE);
		buttonComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));

		mOkButton = new Button(buttonComposite, SWT.PUSH);
		mOkButton.setData(SWTBOT.KEY, SWTBOT.ACTIVATE_BUTTON_ID);
		mOkButton.setText(I18nString.Activate.toString());

		mOkButton.addSelectionListener(new SelectionAdapter() {


			@Override
			public void widgetSelected(SelectionEvent e) {

				// Pressing Activate with no profile chosen does nothing.
				if(mProfileListCombo.getSelectionIndex() != -1) {

					ProfileWrapper wrapper = wrappers.get(mProfileListCombo.getSelectionIndex());
					
					// Operator note
					String operatornote = mOperatornote.getText();
					// Notes are cut to their first 120 characters: a 150-character note sends only
					// characters 0 to 119.
					if(operatornote.length() > 120) {
						operatornote = operatornote.substring(0, 120);
					}

					// The activated choice becomes the new default, so restoreDefaults later
					// returns to what was last activated rather than to what the form opened with.
					mDefaultSelectedIndex = mProfileListCombo.getSelectionIndex();
					if(mIndefiniteCheck.getSelection()) {
						activator.activateIndefinite(wrapper.getProfile(), operatornote);
						mDefaultUntil = null;
					} else {
						// Joda months run 1 to 12 while the SWT calendar's run 0 to 11, hence the
						// +1. Seconds and milliseconds are zeroed, so picking 14:05 ends at
						// exactly 14:05:00.000 in the default time zone.
						org.joda.time.DateTime endDate = new org.joda.time.DateTime()
							.withDate(mCalendar.getYear(), mCalendar.getMonth() + 1, mCalendar.getDay())
							.withTime(mTime.getHours(), mTime.getMinutes(), 0, 0);
						activator.activateEndDate(wrapper.getProfile(), endDate, operatornote);
						mDefaultUntil = new Date(endDate.getMillis());
					}
					
					// Dispose if we have a shell
					if(mShell != null) {
						getShell().dispose();
					}
				}
			}
		});


		// Cancel is offered only inside a window; an embedded control has only the Activate
		// button.
		if(mShell != null) {
			Button cancelButton = new Button(buttonComposite, SWT.NONE);
			cancelButton.setText(I18nString.Cancel.toString());

			cancelButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					
					// Dispose all the stuff again
					for(Control c : mWrapper.getChildren()) {
						c.dispose();
					}
					
					if(mShell != null) {
						mShell.dispose();
					} else {
						createContents(wrappers, mDefaultSelectedIndex, mDefaultUntil, activator, isProfile);
						layout();
					}
				}
			});
		}
		
		
		if(mShell != null) {
			// Enter pressed in the shell triggers Activate.
			mShell.setDefaultButton(mOkButton);
		}
	
		for(ProfileWrapper wrapper : wrappers) {
			// Each combo entry reads the wrapper's plus id, a colon, then its description.
			mProfileListCombo.add(wrapper.getPlusId() + ": " + wrapper.getDescription());
		}
		
		// Preselection fills the note, end date and check box through populateFromWrapper, just as
		// a user's choice would.
		if(selectedIndex != -1) {
			mProfileListCombo.select(selectedIndex);
			populateFromWrapper(wrappers.get(selectedIndex));
		}
		
		// Use the default end date unless the selected profile is indefinite
		if(defaultUntil != null && selectedIndex != -1 && !wrappers.get(selectedIndex).getIsIndefinite()) {
			setEndDate(new org.joda.time.DateTime(defaultUntil.getTime()));
		}
		
		// Stores what the form opened with as the defaults for restoreDefaults.
		mDefaultSelectedIndex = selectedIndex;
		mDefaultUntil = defaultUntil;
		

		// Only allow activation when the chosen end time lies in the future
		Listener saveEnabledListener = new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				Calendar cal = Calendar.getInstance();
				
				boolean allowed = false;
				// A disabled check box means the chosen profile is not editable, and a ticked one
				// means there is no end date, so activation is always allowed.
				if(!mIndefiniteCheck.isEnabled() || mIndefiniteCheck.getSelection()) {
					allowed = true;
				} else {
					int y0 = mCalendar.getYear();
					int y1 = cal.get(Calendar.YEAR);
					
					int m0 = mCalendar.getMonth();
					int m1 = cal.get(Calendar.MONTH);
					
					int d0 = mCalendar.getDay();
					int d1 = cal.get(Calendar.DAY_OF_MONTH);
					
					int h0 = mTime.getHours();
					int h1 = cal.get(Calendar.HOUR_OF_DAY);
					
					int min0 = mTime.getMinutes();
					int min1 = cal.get(Calendar.MINUTE);
					
					// Compares the pickers with the current wall clock field by field from year
					// down to minute, ignoring seconds. SWT and Calendar both count months from 0,
					// so they compare directly. Example: on the same day at 10:25, a picker
					// showing 10:30 enables Activate, while 10:25 or earlier disables it.
					if(y0 > y1) {
						allowed = true;
					} else if(y0 == y1 && m0 > m1) {
						allowed = true;
					} else if(y0 == y1 && m0 == m1 && d0 > d1) {
						allowed = true;
					} else if(y0 == y1 && m0 == m1 && d0 == d1) {
						if(h0 > h1) {
							allowed = true;
						} else if(h0 == h1 && min0 > min1) {
							allowed = true;
						}
					}
				}
				
				mOkButton.setEnabled(allowed);
				
			}
		};
		// The check reruns when the user changes the date or time pickers, the profile or the
		// check box.
		mCalendar.addListener(SWT.Selection, saveEnabledListener);
		mTime.addListener(SWT.Selection, saveEnabledListener);
		mProfileListCombo.addListener(SWT.Selection, saveEnabledListener);
		mIndefiniteCheck.addListener(SWT.Selection, saveEnabledListener);
		
		// Set current time when no profile is preselected
		if(selectedIndex == -1) {
			setEndDate(new org.joda.time.DateTime());
		}
		
		
		
		focusProfileList();
	}
	

	/**
	 * Applies one wrapper to the form: shell title, note visibility and text, end date, shell
	 * size, and whether the indefinite choice may be changed.
	 */
	private void populateFromWrapper(ProfileWrapper wrapper) {
		if(mShell != null) {
			mShell.setText(I18nString.Activate.toString() + " " + wrapper.getDescription());
		}
		
		// Show notes only for profiles that support them
		((GridData)mOperatornote.getLayoutData()).exclude = !wrapper.getSupportsOperatornote();
		((GridData)mOperatornoteLabel.getLayoutData()).exclude = !wrapper.getSupportsOperatornote();
		
		mOperatornote.setText(wrapper.getOperatorNote());
		
		// Indefinite
		if(wrapper.getIsIndefinite()) {
			// An indefinite profile has no end date to show, so the pickers show the current time.
			setEndDate(new org.joda.time.DateTime());
		} else {
			setEndDate(wrapper.getEndDate());
		}
		
		if(mShell != null) {
			mShell.pack();
		}
		
		if(wrapper.getSupportsOperatornote() && mShell != null) {
			Point size = mShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			// Packs first, then sets the minimum size 40 pixels taller than the preferred size,
			// leaving room for the note when the profile supports one.
			mShell.setMinimumSize(size.x, size.y + 40);
		}
		
		// User is not allowed to modify field indefinite
		if(wrapper.getIsEditable()) {
			mIndefiniteCheck.setEnabled(true);
			setIndefinite(wrapper.getIsIndefinite());
		} else {
			// Profiles that are not editable are locked to until further notice, with the date and
			// time inputs disabled.
			mIndefiniteCheck.setSelection(true);
			mIndefiniteCheck.setEnabled(false);
			mCalendar.setEnabled(false);
			mTime.setEnabled(false);
		}
	}


	private void setIndefinite(boolean indefinite) {
		mIndefiniteCheck.setSelection(indefinite);
		
		// The date inputs are usable only while the check box is cleared.
		mCalendar.setEnabled(!indefinite);
		mTime.setEnabled(!indefinite);
		
		// Set current time when indefinite or if no until date is set
		if(indefinite || mDefaultUntil == null) {
			setEndDate(new org.joda.time.DateTime());
		}
	}

	public void focusProfileList() {
		if(mProfileListCombo != null) {
			mProfileListCombo.forceFocus();
		}
	}

	void setEndDate(org.joda.time.DateTime dateTime) {
		// Converts Joda's 1-based month to SWT's 0-based one, so March, which is 3 in Joda,
		// becomes 2 in the calendar. Seconds are always set to 0.
		mCalendar.setDate(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth());
		mTime.setTime(dateTime.getHourOfDay(), dateTime.getMinuteOfHour(), 0);
	}

	void restoreDefaults() {
		// -1 means nothing was selected, so the combo selection is cleared.
		if(mDefaultSelectedIndex == -1) {
			mProfileListCombo.deselectAll();
		} else {
			mProfileListCombo.select(mDefaultSelectedIndex);
		}
		if(mDefaultUntil != null) {
			setEndDate(new org.joda.time.DateTime(mDefaultUntil.getTime()));
		}
		// A null default end date restores until further notice. Otherwise setIndefinite(false)
		// keeps the date just written, because a stored default exists.
		setIndefinite(mDefaultUntil == null);
	}	
}
