/*
 * Tests the Options singleton against a backend reset before each test. An option saved with
 * setOption comes back from the next login's settings. An option first added from a setting whose
 * last flag is true changes only in the local Options and is not saved on the server.
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.HttpHomeClient;
import se.valtatix.homeapiclient.dao.Setting;
import se.valtatix.standin.Backend;

class OptionsTest {

    /** The name Lisa's QueueManager saves its inactive queues under (QueueManager.OPTION_INACTIVE_QUEUES). */
    private static final String INACTIVE_QUEUES = "lisa.inactive_queues";

    @BeforeEach
    void freshBackend() {
        // Options is shared across tests, but resetting the backend removes settings saved by
        // earlier tests.
        Backend.reset();
    }

    private static HomeUser logIn() throws Exception {
        HomeUser user = new HomeUser(new HttpHomeClient());
        user.login("operator", "operator1");
        return user;
    }

    @Test
    void savedOptionIsReadBackInTheNextSession() throws Exception {
        // Each logIn opens a new session, so saving in one session and reading in another shows
        // the value was stored on the server.
        Options.getInstance().setOption(logIn(), INACTIVE_QUEUES, "q_1,q_2");

        List<Setting> settings = logIn().getSettings();
        Options.getInstance().addOptions(settings);

        assertEquals("q_1,q_2", Options.getInstance().getOption(INACTIVE_QUEUES));
    }

    @Test
    void lockedOptionChangesOnlyLocally() throws Exception {
        // The setting's name carries a "tt." prefix, while setOption and getOption below use the
        // name without it.
        Options.getInstance().addOptions(List.of(new Setting("tt.lisa.qc_0_to_1", "/admin.wav", true)));

        Options.getInstance().setOption(logIn(), "lisa.qc_0_to_1", "/mine.wav");

        assertEquals("/mine.wav", Options.getInstance().getOption("lisa.qc_0_to_1"));
        // No server setting holds the local value, so the change was not saved.
        assertTrue(logIn().getSettings().stream().noneMatch(s -> "/mine.wav".equals(s.getValue())));
    }
}
