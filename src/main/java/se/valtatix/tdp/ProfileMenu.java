/*
 * Builds and refreshes an SWT menu with one entry per profile, and reports the user's choice
 * through ProfileMenuCallback as an Activation. update() rebuilds the items on the UI thread and
 * tags each one with an ID and the Profile it stands for. One shared listener reads that tag back:
 * it either calls the callback directly or opens ProfileActivationWindow. That window reports back
 * through createActivator. Without an extension, items show "plusid: " labels and number
 * accelerators; with an extension, every profile gets a duration submenu.
 */
package se.valtatix.tdp;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.joda.time.DateTime;

import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.Profile.Activation;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.tdp.ProfileActivationWindow.ProfileActivator;
import se.valtatix.tdp.UI.UIRunnable;

public class ProfileMenu {
    
    /**
     * The three item IDs are offsets from one base, so the listener can tell the three kinds of
     * action apart in a single switch.
     */
    private static final int ID_PREFIX = 183562240;
    private static final int ID_STANDARD = ID_PREFIX + 1;
    private static final int ID_INDEFINITE = ID_PREFIX + 2;
    private static final int ID_CUSTOMIZE = ID_PREFIX + 3;
    /**
     * Keys for the named data slots on menu items; the unnamed data slot holds the profile id
     * instead.
     */
    private static final String EXTRA_PROFILE = "_profile_";
    private static final String EXTRA_PROFILELIST = "_profilelist_";

	private final Menu mMenu;
	private final ProfileMenuCallback mCallback;
	private final String mExtension;
	private final Listener mListener;
	
	/**
	 * Receives every activation chosen from the menu, whether it was picked directly or set up in
	 * the customize window.
	 */
	public interface ProfileMenuCallback {
	    void onActivateProfile(Activation activation);
	}

	public ProfileMenu(Menu parent, ProfileMenuCallback callback) {
	    this(parent, callback, null);
	}
	
	public ProfileMenu(Menu parent, ProfileMenuCallback callback, String extension) {
		mMenu = parent;
		mCallback = callback;
		mExtension = extension;
		// Shared by every actionable item; the item's ID picks the action and its EXTRA_PROFILE
		// data picks the profile.
		mListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				MenuItem menuItem = (MenuItem)event.widget;
				Profile profile = (Profile)menuItem.getData(EXTRA_PROFILE);
				switch(menuItem.getID()) {
				case ID_STANDARD: mCallback.onActivateProfile(new Activation(profile)); break;
				case ID_INDEFINITE: mCallback.onActivateProfile(new Activation(profile).setIndefinite()); break;
				// Only the customize item carries the full profile list, which the window needs
				// next to the chosen profile.
				case ID_CUSTOMIZE: 
				    @SuppressWarnings("unchecked")
				    List<Profile> profiles = (List<Profile>)menuItem.getData(EXTRA_PROFILELIST);
				    
				    new ProfileActivationWindow(mMenu.getShell(), SWT.TITLE | SWT.CLOSE)
				    	.open(profiles, profile, createActivator(profile), mExtension == null); break;
				}
			}
		};
	}
	
	/**
	 * Rejects null at once, then does all widget work inside UI.syncExec.
	 */
	public void update(final List<Profile> profiles) {
		if(profiles == null)
			throw new IllegalArgumentException("Argument must not be null");
		UI.syncExec(new UIRunnable(mMenu) {
			@Override public void run() {
				// If the items were built from these same profile objects and list, the current
				// items are reused and only the tick images change.
				if(profiles.size() == mMenu.getItemCount() && itemsMatch(profiles)) {
					// Same number of profiles: only move the tick to the active one
					Profile active = null;
					for(Profile p : profiles) {
						if(p.isActive()) {
							active = p;
							break;
						}
					}
					// When no profile is active, the ticks are left as they are.
					if(active == null)
						return;
					
					for(MenuItem item : mMenu.getItems()) {
						// Reads the profile id stored in the item's unnamed data slot when the
						// item was built.
						int profileid = (Integer)item.getData();
						if(profileid == active.getProfileid())
							item.setImage(ResourceHolder.Images.TICK.getImage());
						else
							item.setImage(ResourceHolder.Images.TRANSPARENT_16x16.getImage());
					}
					return;
				}

				// Otherwise every item is disposed and the menu is rebuilt from scratch.
				for(MenuItem item : mMenu.getItems()) {
					item.dispose();
				}
				
				final int accel;
				if(OSDetect.isMac())
					accel = SWT.COMMAND;
				else 
					accel = SWT.CONTROL;
				
				for(Profile profile : profiles) {
					// Without an extension, the plusid 0 profile gets a plain push item that
					// activates with the standard duration when clicked.
					if(mExtension == null && profile.getPlusid() == 0) {
						MenuItem profileItem = new MenuItem(mMenu, SWT.PUSH);
						profileItem.setImage(profile.isActive() ? ResourceHolder.Images.TICK.getImage() : ResourceHolder.Images.TRANSPARENT_16x16.getImage());
						profileItem.setText(profile.getPlusid() + ": " + I18n.trProfileDescription(profile.getDescription()));
						profileItem.setID(ID_STANDARD);
						profileItem.setData(profile.getProfileid());
						profileItem.setData(EXTRA_PROFILE, profile);
						// A plusid from 0 to 9 maps to a digit key; for example, plusid 3 gives
						// accel | '3', which is Ctrl+3, or Command+3 on Mac.
						if(profile.getPlusid() >= 0 && profile.getPlusid() < 10) {
							profileItem.setAccelerator(accel | ('0' + profile.getPlusid()));
							profileItem.setText(profileItem.getText() + "\tCTRL+" + profile.getPlusid());
						}
						else
							profileItem.setText(profileItem.getText());
						profileItem.addListener(SWT.Selection, mListener);
					}
					else {
						// Every other profile gets a cascade item whose submenu offers the
						// duration choices.
						MenuItem profileItem = new MenuItem(mMenu, SWT.CASCADE);
						Menu durationMenu = new Menu(mMenu.getShell(), SWT.DROP_DOWN);
						profileItem.setData(profile.getProfileid());
						if(mExtension == null)
							profileItem.setText(profile.getPlusid() + ": " + I18n.trProfileDescription(profile.getDescription()));
						else
							profileItem.setText(I18n.trProfileDescription(profile.getDescription()));
						profileItem.setMenu(durationMenu);
						profileItem.setImage(profile.isActive() ? ResourceHolder.Images.TICK.getImage() : ResourceHolder.Images.TRANSPARENT_16x16.getImage());
						// A "Standard" choice is offered only without an extension and only for
						// profiles that are not normal.
						if(mExtension == null && !profile.isNormal()) {
							MenuItem normalItem = new MenuItem(durationMenu, SWT.PUSH);
							normalItem.setText(I18nString.Standard.toString());
							normalItem.setID(ID_STANDARD);
							normalItem.setData(EXTRA_PROFILE, profile);
							normalItem.addListener(SWT.Selection, mListener);
						}
						MenuItem fromnowItem = new MenuItem(durationMenu, SWT.PUSH);
						fromnowItem.setText(I18nString.Until_further_notice.toString());
						fromnowItem.setID(ID_INDEFINITE);
						fromnowItem.setData(EXTRA_PROFILE, profile);
						fromnowItem.addListener(SWT.Selection, mListener);

						MenuItem customItem = new MenuItem(durationMenu, SWT.PUSH);
						customItem.setText(I18nString.Modify.toString() + "...");
						customItem.setData(EXTRA_PROFILE, profile);
						customItem.setData(EXTRA_PROFILELIST, profiles);
						customItem.setID(ID_CUSTOMIZE);
						customItem.addListener(SWT.Selection, mListener);
						
						if(mExtension == null) {
							// Index 0 is "Standard" when that item was added and "Until further
							// notice" otherwise, so the digit accelerator goes on whichever comes
							// first.
							MenuItem item = durationMenu.getItem(0);
							if(profile.getPlusid() >= 0 && profile.getPlusid() < 10) {
								item.setAccelerator(accel | ('0' + profile.getPlusid()));
								item.setText(item.getText() + "\tCTRL+" + profile.getPlusid());
							} else {
								item.setText(item.getText());
							}
						}
					}
				}
			}
		});
	}
	
	private boolean itemsMatch(List<Profile> profiles) {
		MenuItem[] items = mMenu.getItems();
		for(int i = 0; i < items.length; i++) {
			Menu sub = items[i].getMenu();
			MenuItem last = sub == null ? items[i] : sub.getItem(sub.getItemCount() - 1);
			if(last.getData(EXTRA_PROFILE) != profiles.get(i) || (sub != null && last.getData(EXTRA_PROFILELIST) != profiles))
				return false;
		}
		return true;
	}
	
	/**
	 * The window reports its result here, and each Activation is built from the profile the window
	 * passes back, together with the operator note.
	 */
	private ProfileActivator createActivator(final Profile profile) {
		return new ProfileActivator() {
			@Override
			public void activateEndDate(Profile profile, DateTime endDate, String operatornote) {
				mCallback.onActivateProfile(new Activation(profile).setEnd(endDate.toDate()).setOperatorNote(operatornote));
			}
			
			@Override
			public void activateIndefinite(Profile profile, String operatornote) {
				mCallback.onActivateProfile(new Activation(profile).setIndefinite().setOperatorNote(operatornote));
			}
		};
	}
	
}
