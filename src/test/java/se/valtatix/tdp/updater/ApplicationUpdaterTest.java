/*
 * Runs ApplicationUpdater end to end against the backend fixture. The pending file's path goes in
 * through a system property. Readiness arrives through an EventBus subscription and reaches the
 * test thread through a blocking queue. The second half raises the running version to 3.2 and
 * checks that a new check neither reports nor writes anything.
 */
package se.valtatix.tdp.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.valtatix.api.appmanager.dto.ApplicationType;
import se.valtatix.api.appmanager.dto.ReleaseDTO;
import se.valtatix.eventbus.EventBus;

/**
 * The updater as Ida and Lisa start it with tvx.pending set: the fixture's newest release is newer
 * than the running build, so its installer is written to the pending file and reported ready on the
 * bus; once the running build is the newest, a check reports and writes nothing.
 */
class ApplicationUpdaterTest {

    @Test
    void writesTheNewestReleaseAndReportsNothingWhenRunningTheNewest(@TempDir Path dir) throws Exception {
        // The pending file lives in the JUnit temporary directory, so nothing is left behind after
        // the test.
        Path pending = dir.resolve("update.msi");
        System.setProperty(ApplicationUpdater.PENDING_KEY, pending.toString());
        EventBus bus = new EventBus();
        // The updater reports from its own background thread, and the queue lets the test wait for
        // that report with a timeout.
        BlockingQueue<ReleaseDTO> ready = new LinkedBlockingQueue<>();
        bus.subscribe(ApplicationUpdater.MSICallback.class, new ApplicationUpdater.MSICallback() {
            public void onUpdateReady(ReleaseDTO release) { ready.add(release); }
            public void onUpdateStarted(ReleaseDTO release) { }
            public void onUpdateProgress(ReleaseDTO release, long bytes) { }
            public void onUpdateFailed(ReleaseDTO release) { }
        });
        ApplicationUpdater updater = new ApplicationUpdater(ApplicationType.DESKTOP, "desktop", false);
        List<ReleaseDTO> releases = updater.listReleases();
        // listReleases is expected newest first, so 3.2.0 comes before 3.1.2.
        assertEquals("3.2.0", releases.get(0).getBuildVersion().getVersionString());
        assertEquals("3.1.2", releases.get(1).getBuildVersion().getVersionString());

        updater.start(bus);
        // MSIApplicationUpdater runs its first check 5 seconds after start, so a 15-second wait
        // leaves room. A null result would fail on the next line.
        ReleaseDTO release = ready.poll(15, TimeUnit.SECONDS);
        assertEquals(releases.get(0).getBuildVersion(), release.getBuildVersion());
        // The file must hold exactly the installer: its SHA-256 hex digest has to equal the hash
        // reported with the release.
        assertEquals(release.getHash(), DigestUtils.sha256Hex(Files.readAllBytes(pending)));

        // Deleting the file lets the existence check below show whether the second check wrote
        // anything.
        Files.delete(pending);
        // With major 3 and minor 2, release 3.2.0 is at most equal to the running version whenever
        // its patch is 0 or more, so isNewer must be false.
        updater.getCurrentVersion().setMajor(3);
        updater.getCurrentVersion().setMinor(2);
        assertFalse(updater.isNewer(release.getBuildVersion()));
        updater.checkForUpdate();
        // The 1-second poll gives any background report time to arrive before the test concludes
        // that none came.
        assertNull(ready.poll(1, TimeUnit.SECONDS));
        assertFalse(Files.exists(pending));
        updater.stop();
    }
}
