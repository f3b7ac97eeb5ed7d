/*
 * Adds a Profiles cascade menu whose entries come from the home user's profiles, and it activates
 * the profile the user picks. Activation and reloading both run on daemon threads, so network
 * calls stay off the UI thread and do not keep the process alive. The menu is filled once at
 * construction and filled again after every activation. Once a sync has finished, it is also
 * refreshed each time the tracked extension reports new redirects.
 */
package se.valtatix.lisa.gui;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.i18n.I18nString;
import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.OperatorHomeTopClient;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationListener;
import se.valtatix.tdp.ProfileMenu;
import se.valtatix.tdp.UI;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.ExtensionListenerAdapter;

public class LisaProfileMenu {
	private final OperatorHomeTopClient mHomeTopClient;
	private final MenuItem mProfileItem;
	private final ProfileMenu mProfileMenu;
	private Extension mRedirectExtension;

	public LisaProfileMenu(Application application, Menu parent, Shell shell, OperatorHomeTopClient homeTopClient, EventBus eventBus) {
		mHomeTopClient = homeTopClient;
		
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		mProfileItem = new MenuItem(parent, SWT.CASCADE);
		// The leading "&" gives the menu item a keyboard mnemonic on its first letter.
		mProfileItem.setText("&" + I18nString.Profiles.toString());
		mProfileItem.setMenu(menu);
		mProfileMenu = new ProfileMenu(menu, new ProfileMenu.ProfileMenuCallback() {
			@Override
			public void onActivateProfile(Profile.Activation pa) {
				activate(pa);
			}
		});
		eventBus.subscribe(ApplicationListener.SyncStopListener.class
				, new ApplicationListener.SyncStopListener() {
					
					@Override
					public void onSyncStop() {
						// Redirect changes can change the active profile. Listening for them is
						// only wired up after a sync stops, which is when the tracked extension is
						// read.
						Extension tracked = application.getComponent(LisaExtensionTracker.class).getExtension();
						if (tracked == mRedirectExtension) {
							return;
						}
						mRedirectExtension = tracked;
						tracked.addExtensionListener(new ExtensionListenerAdapter(){
							@Override
							public void onNewRedirects(Extension extension) {
								update();
							}
						});
					}
				});
		update();
	}
	
	private void activate(final Profile.Activation pa) {
		new Thread() {
			{
				this.setDaemon(true);
			}
			public void run() {
				try {
					mHomeTopClient.getHomeUser().activateProfile(pa);
				} catch (HomeClient.HomeClientAuthenticationException e) {
					mHomeTopClient.handleError(e);
				} catch (HomeClient.HomeClientException e) {
					LOGGER.warn("Failed to activate profile", e);
				}
				// The menu is reloaded whether or not activation succeeded, so it shows the
				// server's current state either way.
				update();
			};
		}.start();
	}
	
	private void update() {
		new Thread() {
			{
				this.setDaemon(true);
			}

			public void run() {
				try {
					List<Profile> profiles = mHomeTopClient.getHomeUser().getProfiles();
					mProfileMenu.update(profiles);
				} catch (HomeClient.HomeClientAuthenticationException e) {
					mHomeTopClient.handleError(e);
				} catch (HomeClient.HomeClientException e) {
					LOGGER.warn("Failed to update profiles", e);
				}
			};
		}.start();
	}
	

	public void dispose() {
		// Disposal is done through UI.syncExec, so dispose() can be called from a non-UI thread.
		UI.syncExec(new UI.UIRunnable(mProfileItem) {
			@Override
			public void run() {
				mProfileItem.dispose();
			}
		});
	}

	private static final Logger LOGGER = Logger.getLogger(LisaProfileMenu.class);

}
