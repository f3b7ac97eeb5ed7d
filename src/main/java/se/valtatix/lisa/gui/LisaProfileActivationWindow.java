/*
 * Opens the profile activation window for several extensions at once, offering only the profiles
 * that all of them share. When fetching that shared set fails or returns nothing, the problem is
 * logged and no window opens.
 */
package se.valtatix.lisa.gui;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.lisa.Lisa;
import se.valtatix.lisa.ProfileUtils;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ProfileActivationWindow;
import se.valtatix.topclient.Extension;

public class LisaProfileActivationWindow extends ProfileActivationWindow {

	public LisaProfileActivationWindow(Shell parent) {
		super(parent, 96);
		new WindowCloseListener(getShell());
	}

	public void open(List<Extension> extensions, Lisa application) {
		HomeUser homeUser = application.getComponent(ApplicationHomeTopClient.class).getHomeUser();
		List<Profile> profiles = null;
		try {
			// Either client failure leaves profiles null, so the size check below handles it the
			// same way as an empty intersection.
			profiles = ProfileUtils.getProfileIntersection(extensions, homeUser);
		} catch (HomeClient.HomeClientAuthenticationException e) {
			LOGGER.warn("Failed to get profile intersection", e);
		} catch (HomeClient.HomeClientException e) {
			LOGGER.warn("Failed to get profile intersection", e);
		}
		ProfileActivationWindow.ProfileActivator activator = ProfileUtils.createProfileActivator(extensions, application);
		
		if (profiles != null && profiles.size() > 0) {
			// The first common profile is passed in together with the full list and an activator
			// built for every given extension.
			open(profiles, profiles.get(0), activator, true);
		} else {
			LOGGER.info("No common profiles. Can not open profile activation window for multiple extensions");
		}
	}

	private static final Logger LOGGER = Logger.getLogger(LisaProfileActivationWindow.class);
}
