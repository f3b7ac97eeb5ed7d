package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.ProfileDuration;
import se.valtatix.standin.Backend;

class ProfileActivationEventsTest {

    private Application mApplication;
    private HomeUser mHomeUser;

    @BeforeEach
    void logIn() throws Exception {
        Backend.reset();
        mApplication = new Application();
        ApplicationHomeTopClient homeTopClient = mApplication.registerComponent(new ApplicationHomeTopClient(mApplication) {
        });
        mHomeUser = homeTopClient.getHomeUser();
        mHomeUser.login("desktop", "desktop1");
    }

    /**
     * Called again after an activation rather than reusing an earlier Profile object, so
     * assertions read the state HomeUser returns then; Optional.get throws NoSuchElementException
     * if no profile has this plusid.
     */
    private Profile profile(int plusid) throws Exception {
        return mHomeUser.getProfiles().stream().filter(p -> p.getPlusid() == plusid).findFirst().get();
    }

    @Test
    void activatingUntilADateMakesThatTheActiveProfile() throws Exception {
        Date end = new Date(System.currentTimeMillis() + 3_600_000L);
        AtomicReference<Boolean> result = new AtomicReference<>();

        new ProfileActivationEvents.ProfileActivator(mApplication).activateEndDate(profile(1), end, "In a meeting", result::set);

        assertTrue(result.get());
        Profile active = profile(1);
        assertTrue(active.isActive());
        // Activating profile 1 must also leave profile 0 inactive.
        assertFalse(profile(0).isActive());
        assertEquals(ProfileDuration.Type.UNTIL, active.getDuration().getType());
        // The end time is compared in whole seconds, so a stored end that drops milliseconds still
        // matches: 5123 ms and 5000 ms both give 5.
        assertEquals(end.getTime() / 1000, active.getDuration().getDurationEnd().getTime() / 1000);
        assertEquals("In a meeting", active.getOperatornote());
    }

    @Test
    void refusedSessionIsReportedAsFailure() throws Exception {
        Profile away = profile(2);
        // The profile is read while still logged in; logging out afterwards makes the activator's
        // call run without a session, which it must report as false.
        mHomeUser.logout();
        AtomicReference<Boolean> result = new AtomicReference<>();

        new ProfileActivationEvents.ProfileActivator(mApplication).activateIndefinite(away, "", result::set);

        assertFalse(result.get());
    }
}
