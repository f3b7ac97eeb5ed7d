/*
 * Finds the profiles that several extensions share and builds an activator that applies one chosen
 * profile to each of them. Profiles are fetched per extension by its Anumber through a HomeUser
 * and matched only by description string, because each extension returns its own Profile objects.
 * The activator looks up, for every extension, that extension's own profile with the chosen
 * description via findProfile. It then posts an activation on the application's event bus with a
 * shared callback that only logs the outcome.
 */
package se.valtatix.lisa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.ApplicationHomeTopClient;
import se.valtatix.tdp.ProfileActivationEvents;
import se.valtatix.tdp.ProfileActivationWindow;
import se.valtatix.topclient.Extension;

public class ProfileUtils {

    private static final Logger LOGGER = Logger.getLogger(ProfileUtils.class);

    /**
     * Return a collection of the intersection of profiles that are common for
     * all the extensions that are provided.
     *
     * @param extensions the extensions to have common profiles
     */
    public static List<Profile> getProfileIntersection(final List<Extension> extensions,
                                                       final HomeUser homeUser)
            throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {

        // Stays empty unless the multi-extension branch adds matches.
        List<Profile> profilesIntersection = new ArrayList<Profile>();

        // extensions.get(0) needs at least one extension, so an empty list throws here. The first
        // extension's profiles are the candidates, and the result keeps their objects and their
        // order.
        List<Profile> startProfiles =
                homeUser.getProfiles(extensions.get(0).getAnumber());

        if (extensions.size() > 1) {
            // Holds descriptions rather than Profile objects, because profiles are compared across
            // extensions by their description text.
            ArrayList<String> intersection = new ArrayList<String>();

            for (Profile p : startProfiles) {
                intersection.add(p.getDescription());
            }

            for (int i = 1; i < extensions.size(); i++) {
                Extension extension = extensions.get(i);

                ArrayList<String> extensionProfiles = new ArrayList<String>();
                for (Profile p : homeUser.getProfiles(extension.getAnumber())) {
                    extensionProfiles.add(p.getDescription());
                }

                // Narrows the candidates to descriptions this extension also has. For example,
                // first A,B,C, second A,C and third C,D leave only C.
                intersection.retainAll(extensionProfiles);
            }

            // And add them to the actual intersection
            for (Profile p : startProfiles) {
                // Every candidate from the first extension whose description survived is kept,
                // including repeated descriptions.
                if (intersection.contains(p.getDescription())) {
                    profilesIntersection.add(p);
                }
            }
        } else {
            // With one extension the list from getProfiles itself is returned, not a new list
            // built here.
            profilesIntersection = startProfiles;
        }

        return profilesIntersection;
    }

    /**
     * Scans the extension's profiles and returns the first whose description equals name, or null
     * when none matches; client failures propagate to the caller.
     */
    static Profile findProfile(final Extension ext, final String name,
                               final HomeUser homeUser)
            throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        for (Profile p : homeUser.getProfiles(ext.getAnumber())) {
            if (p.getDescription().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public static ProfileActivationWindow.ProfileActivator createProfileActivator(
            final List<Extension> extensions, final Application application) {
        // One callback instance is shared by every activation this activator posts.
        final ProfileActivationEvents.CallbackResult cb =
                new ProfileActivationEvents.CallbackResult() {
                    @Override
                    public void onResult(final boolean success) {
                        LOGGER.info("Profile activation was " +
                                (success ? "successful" : "unsuccessful"));
                    }
                };

        // The HomeUser is resolved once, when the activator is built, and reused by every later
        // activation.
        final HomeUser homeUser = application.getComponent(ApplicationHomeTopClient.class).getHomeUser();
        ProfileActivationWindow.ProfileActivator activator =
                new ProfileActivationWindow.ProfileActivator() {
                    @Override
                    public void activateEndDate(final Profile profile,
                                                final DateTime endDate,
                                                final String operatornote) {
                        // Posts one event per extension, in list order, each carrying that
                        // extension's matching profile.
                        for (Extension extension : extensions) {
                            Profile profileToSet = null;
                            // A lookup failure is logged and profileToSet stays null, and the
                            // event below is still posted with that null.
                            try {
                                profileToSet =
                                        findProfile(extension, profile.getDescription(), homeUser);
                            } catch (HomeClient.HomeClientAuthenticationException e) {
                                LOGGER.warn("Failed to find profile", e);
                            } catch (HomeClient.HomeClientException e) {
                                LOGGER.warn("Failed to find profile", e);
                            }
                            // The Joda end date is passed on as a java.util.Date built from the
                            // same epoch milliseconds.
                            application.getEventBus()
                                    .getProxy(ProfileActivationEvents.class)
                                    .activateEndDate(profileToSet,
                                            new Date(endDate.getMillis()),
                                            operatornote,
                                            cb);
                        }
                    }

                    @Override
                    public void activateIndefinite(final Profile profile,
                                                   final String operatornote) {
                        // Same per-extension lookup and posting as activateEndDate, without an end
                        // date.
                        for (Extension extension : extensions) {
                            Profile profileToSet = null;
                            try {
                                profileToSet =
                                        findProfile(extension, profile.getDescription(), homeUser);
                            } catch (HomeClient.HomeClientAuthenticationException e) {
                                LOGGER.warn("Failed to find profile", e);
                            } catch (HomeClient.HomeClientException e) {
                                LOGGER.warn("Failed to find profile", e);
                            }
                            application.getEventBus()
                                    .getProxy(ProfileActivationEvents.class)
                                    .activateIndefinite(profileToSet,
                                            operatornote,
                                            cb);
                        }
                    }
                };

        return activator;
    }

}
