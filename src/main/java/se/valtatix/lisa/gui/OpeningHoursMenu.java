/*
 * Adds an opening-hours cascade to the menubar. Its dropdown lists each number together with the
 * profiles that can be activated for it. Each time the dropdown is shown, reloadOpeningHours
 * fetches profiles and descriptions on an executor thread and hands them to the UI thread. On the
 * first pass the UI thread builds the submenus; after that it only moves the active-profile tick.
 * initProfileMenu gives each profile a duration submenu whose actions call activateProfile on the
 * home user; failures are logged and authentication errors go to handleError.
 */
package se.valtatix.lisa.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.OpeningHours;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.lisa.mainview.MainView;
import se.valtatix.tdp.ExecutorWrapper;
import se.valtatix.tdp.ProfileActivationWindow;
import se.valtatix.tdp.ResourceHolder;
import se.valtatix.tdp.UI;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;

/**
 * Menu displayed in the menubar, with sub-menus
 * for the opening hours of each queue or refer number.
 */
public class OpeningHoursMenu {

	private Lisa mLisa;
	private final MenuItem mOpeninghoursItem;
	/**
	 * Dropdown attached to mOpeninghoursItem; its top-level items carry their number as item data,
	 * which the refresh pass reads back.
	 */
	private final Menu mDropDown;



	public OpeningHoursMenu(Lisa lisa, Menu menubar) {
		mLisa = lisa;

		// Create the button
		mOpeninghoursItem = new MenuItem(menubar, SWT.CASCADE);
		// The leading '&' makes the following character the SWT keyboard mnemonic of the menubar
		// entry.
		mOpeninghoursItem.setText("&" +I18nString.Opening_Hours.toString());
		mDropDown = new Menu(mLisa.getComponent(MainView.class).getShell(), SWT.DROP_DOWN);
		mOpeninghoursItem.setMenu(mDropDown);

		// Reloading on every show keeps the ticks current; the items themselves are added
		// asynchronously, after the menu has already opened.
		mDropDown.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				reloadOpeningHours();
			}
		});
	}

	/**
	 * The remote lookups run through ExecutorWrapper so the UI thread is not blocked, and widgets
	 * are touched only inside UI.asyncExec, because SWT widgets may only be used on their UI
	 * thread.
	 */
	public void reloadOpeningHours() {

		mLisa.getComponent(ExecutorWrapper.class).tryExecute(new Runnable() {
			@Override
			public void run() {
				final HomeTopClient homeTopClient = mLisa.getComponent(OperatorHomeTopClient.class);
				// Maps each number to its profiles; the key order decides the order of the number
				// submenus on the first build.
				final Map<String, List<Profile>> anumbersWithOpeningHours =
						mLisa.getComponent(OpeningHours.class).reload();


				/**
				 *  Get descriptions for the affected anumbers
				 */
				final HashMap<String, String> numberToDescription = new HashMap<String, String>(
						homeTopClient.getQueues().size() + homeTopClient.getRefers().size());
				for (Queue q : homeTopClient.getQueues()) {
					numberToDescription.put(q.getAnumber(), q.getDescription());
				}
				// Refers are added after queues, so if a queue and a refer share a number, the
				// refer description is the one kept.
				for (Refer r : homeTopClient.getRefers()) {
					numberToDescription.put(r.getAnumber(), r.getDescription());
				}
				final Shell shell = mLisa.getComponent(MainView.class).getShell();

				/*
				 * Build the menu on first use, otherwise only refresh the profile menus.
				 */
				UI.asyncExec(new UI.UIRunnable(mDropDown) {
					@Override
					public void run() {
						// An empty dropdown means this is the first load; after that the set of
						// number submenus stays as first built, and only their profile entries are
						// refreshed.
						// A lone placeholder from an earlier load is removed so the numbers can be
						// built now.
						if (mDropDown.getItemCount() == 1 && mDropDown.getItem(0).getData() == null) {
							mDropDown.getItem(0).dispose();
						}
						if (mDropDown.getItemCount() == 0) {
							boolean hasChild = false;
							for (String anumber : anumbersWithOpeningHours.keySet()) {
								// Numbers that have opening hours but no matching queue or refer
								// get no entry, since there is no label to show for them.
								if (!numberToDescription.containsKey(anumber))
									continue;

								final MenuItem item = new MenuItem(mDropDown, SWT.CASCADE);
								item.setText(numberToDescription.get(anumber));
								// The number is stored on the item so the refresh branch can look
								// its profiles up again.
								item.setData(anumber);
								final Menu parentMenu = new Menu(shell, SWT.DROP_DOWN);
								item.setMenu(parentMenu);

								initProfileMenu(parentMenu, anumbersWithOpeningHours.get(anumber), anumber);
								hasChild = true;
							}

							// If no number was listed, a single placeholder item is shown.
							if (!hasChild) {
								final MenuItem item = new MenuItem(mDropDown, SWT.PUSH);
								item.setText(I18nString.Nothing_set.toString());
							}

							// The menu label stays enabled so that showing the dropdown again reloads it
							mDropDown.getParentItem().setEnabled(true);

						} else {
							for (MenuItem item : mDropDown.getItems()) {
								String anumber = (String) item.getData();

								// The placeholder item carries no data, so it is skipped here.
								if (anumber != null && anumbersWithOpeningHours.get(anumber) != null) {
									for (MenuItem old : item.getMenu().getItems()) {
										old.dispose();
									}
									initProfileMenu(item.getMenu(),
											anumbersWithOpeningHours.get(anumber),
											anumber);
								}
							}

						}
					}
				});
			}
		});
	}

	/**
	 * On the first call, fills a number's submenu with one cascade per profile; on later calls,
	 * when the menu already has items, it only moves the tick to the active profile. The anumber
	 * argument decides whether a Standard entry appears and sets the last flag passed to the
	 * activation window.
	 */
	private void initProfileMenu(final Menu menu, final List<Profile> profiles, final String anumber) {
		if (menu.getItemCount() == 0) {
			final OperatorHomeTopClient homeTopClient = mLisa.getComponent(OperatorHomeTopClient.class);

			// Callbacks for the activation window opened by Modify...; both send a
			// Profile.Activation carrying the operator note, one with an end date and one
			// indefinite.
			final ProfileActivationWindow.ProfileActivator activator = new ProfileActivationWindow.ProfileActivator() {
				@Override
				public void activateEndDate(final Profile profile, final DateTime endDate, String operatornote) {
					try {
						// A false result from activateProfile is only logged; the menu is left
						// unchanged.
						if (!homeTopClient.getHomeUser().activateProfile(
								new Profile.Activation(profile).setEnd(endDate.toDate()).setOperatorNote(
										operatornote))) {
							mLogger.error("Error activating profile with end date");
						}
					} catch (HomeClient.HomeClientException e) {
						mLogger.error("Error activating profile with end date", e);
					} catch (HomeClient.HomeClientAuthenticationException e) {
						mLogger.error("Authentication has been revoked", e);

						// Authentication failures are also passed to the client's handleError,
						// while ordinary client errors are only logged.
						homeTopClient.handleError(e);
					}
				}

				@Override
				public void activateIndefinite(final Profile profile,  String operatornote) {
					try {
						if (!homeTopClient.getHomeUser().activateProfile(
								new Profile.Activation(profile).setIndefinite().setOperatorNote(
										operatornote))) {
							mLogger.error("Error activating indefinite profile");
						}
					} catch (HomeClient.HomeClientException e) {
						mLogger.error("Error activating indefinite profile", e);
					} catch (HomeClient.HomeClientAuthenticationException e) {
						mLogger.error("Authentication has been revoked", e);
						homeTopClient.handleError(e);
					}
				}
			};

			final Shell shell = mLisa.getComponent(MainView.class).getShell();
			for (final Profile profile : profiles) {
				final MenuItem profileItem = new MenuItem(menu, SWT.CASCADE);
				final Menu durationMenu = new Menu(shell, SWT.DROP_DOWN);
				// The profile id becomes the item data that the refresh branch compares against
				// the active profile.
				profileItem.setData(profile.getProfileid());
				profileItem.setText(profile.getPlusid() + ": " + I18n.trQueueDescription(profile.getDescription()));
				profileItem.setMenu(durationMenu);
				// The active profile gets a tick, and the others get a transparent image in its
				// place.
				profileItem.setImage(profile.isActive() ?
						ResourceHolder.Images.TICK.getImage() : ResourceHolder.Images.TRANSPARENT_16x16.getImage());

				// Standard appears only when no number is given and the profile is not the normal
				// one; it sends a plain activation with no end and no note.
				if (anumber == null && !profile.isNormal()) {
					final MenuItem normalItem = new MenuItem(durationMenu, SWT.PUSH);
					normalItem.setText(I18nString.Standard.toString());
					normalItem.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							try {
								homeTopClient.getHomeUser().activateProfile(
										new Profile.Activation(profile));
							} catch (HomeClient.HomeClientException e1) {
								mLogger.error("Error activating profile", e1);
							} catch (HomeClient.HomeClientAuthenticationException e1) {
								mLogger.error("Authentication has been revoked", e1);
								homeTopClient.handleError(e1);
							}
						}
					});
				}

				final MenuItem customItem = new MenuItem(durationMenu, SWT.PUSH);
				customItem.setText(I18nString.Modify.toString() + "...");
				customItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The last argument is true only when no number was given.
						new LisaProfileActivationWindow(shell).open
							(profiles, profile, activator, (anumber == null));
					}
				});

				final MenuItem fromnowItem = new MenuItem(durationMenu, SWT.PUSH);
				fromnowItem.setText(I18nString.Until_further_notice.toString());
				fromnowItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							if (!homeTopClient.getHomeUser().activateProfile(
									new Profile.Activation(profile).setIndefinite())) {
								mLogger.error("Error activating indefinite profile");
							}
						} catch (HomeClient.HomeClientException e1) {
							mLogger.error("Error activating indefinite profile", e1);
						} catch (HomeClient.HomeClientAuthenticationException e1) {
							mLogger.error("Authentication has been revoked", e1);
							homeTopClient.handleError(e1);
						}
					}
				});

			}
		} else {
			// If several profiles report active, the last one in the list wins; for ids 3
			// (inactive) and 7 (active), the tick moves to the item whose data is 7.
			int activeProfileId = 0;
			for (final Profile profile : profiles) {
				if (profile.isActive()) {
					activeProfileId = profile.getProfileid();
				}
			}

			for (final MenuItem item : menu.getItems()) {
				// The item data is the Integer profile id set when the menu was built, unboxed
				// before the comparison.
				item.setImage(((Integer)item.getData()) == activeProfileId ?
						ResourceHolder.Images.TICK.getImage() : ResourceHolder.Images.TRANSPARENT_16x16.getImage());
			}
		}
	}

	public void dispose() {
		// Runs synchronously on the UI thread, so the menubar entry is gone by the time dispose
		// returns.
		UI.syncExec(new UI.UIRunnable(mOpeninghoursItem) {
			@Override
			public void run() {
				mOpeninghoursItem.dispose();
			}
		});
	}

	/**
	 * Declared last, but as an instance initializer it is set before the constructor body runs.
	 */
	private final Logger mLogger = LoggerFactory.getLogger(getClass());
}
