/*
 * Stand-in for the maker's app-manager library (not the maker's code): the MSI auto-updater. The
 * update server is the stand-in backend: its fixture lists the releases of each application type
 * under "releases" (version, date, release notes, installer content). A check compares the newest
 * release with the running version and, when it is newer, writes its installer to the pending
 * file and reports the download to the callback. Version comparison is real. Like an automatic
 * checker, start runs its first check in the background, a few seconds after the program started.
 */
package se.valtatix.api.appmanager.client;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.appmanager.dto.ApplicationType;
import se.valtatix.api.appmanager.dto.BrandingType;
import se.valtatix.api.appmanager.dto.BuildVersionDTO;
import se.valtatix.api.appmanager.dto.ReleaseDTO;
import se.valtatix.standin.Backend;

public class MSIApplicationUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(MSIApplicationUpdater.class);
    private static final int FIRST_CHECK_SECONDS = 5;

    /** Told about a found update and its download. */
    public interface MSIApplicationUpdaterCallback {
        void onUpdateReady(ReleaseDTO release);

        void onUpdateStarted(ReleaseDTO release);

        void onUpdateProgress(ReleaseDTO release, long downloadedBytes);

        void onUpdateFailed(ReleaseDTO release);
    }

    private final URL mManagerUrl;
    private final ApplicationType mApplicationType;
    private final BrandingType mBrandingType;
    private volatile BuildVersionDTO mCurrent;
    private volatile File mPendingMsi;
    private volatile MSIApplicationUpdaterCallback mCallback;
    private final ScheduledExecutorService mChecker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "update-checker");
        thread.setDaemon(true);
        return thread;
    });

    public MSIApplicationUpdater(URL managerUrl, ApplicationType applicationType, BrandingType brandingType,
            BuildVersionDTO current, String identifier, boolean betaUser) {
        mManagerUrl = managerUrl;
        mApplicationType = applicationType;
        mBrandingType = brandingType;
        mCurrent = current;
    }

    /** Starts updating the current version into the pending MSI file; the first check follows soon. */
    public void start(BuildVersionDTO current, File pendingMsi, MSIApplicationUpdaterCallback callback) {
        mCurrent = current;
        mPendingMsi = pendingMsi;
        mCallback = callback;
        mChecker.schedule(this::check, FIRST_CHECK_SECONDS, TimeUnit.SECONDS);
    }

    /** Stops updating: later checks report nothing. */
    public void shutdown() {
        mCallback = null;
    }

    /** Checks for an update now; a newer release's installer is written to the pending file. */
    public void check() {
        MSIApplicationUpdaterCallback callback = mCallback;
        List<JSONObject> releases = releases();
        if (callback == null || releases.isEmpty() || !updateExists(mCurrent, version(releases.get(0)))) {
            LOG.info("No update of {} {} {} from {}", mApplicationType, mBrandingType, mCurrent, mManagerUrl);
            return;
        }
        ReleaseDTO release = toDTO(releases.get(0));
        byte[] installer = releases.get(0).getString("installer").getBytes(StandardCharsets.UTF_8);
        callback.onUpdateStarted(release);
        try {
            Files.write(mPendingMsi.toPath(), installer);
        } catch (IOException e) {
            LOG.warn("Cannot write the update to " + mPendingMsi, e);
            callback.onUpdateFailed(release);
            return;
        }
        callback.onUpdateProgress(release, installer.length);
        callback.onUpdateReady(release);
    }

    /** The latest releases, newest first, at most max of them. */
    public List<ReleaseDTO> listReleases(int max) throws ExecutionException, InterruptedException {
        List<JSONObject> releases = releases();
        List<ReleaseDTO> list = new ArrayList<>();
        for (JSONObject release : releases.subList(0, Math.min(max, releases.size()))) {
            list.add(toDTO(release));
        }
        return list;
    }

    /** True when candidate is a later version than current. */
    public boolean updateExists(BuildVersionDTO current, BuildVersionDTO candidate) {
        return candidate != null && (current == null || candidate.compareTo(current) > 0);
    }

    /** The fixture's releases of this application type, newest first. */
    private List<JSONObject> releases() {
        Backend backend = Backend.get();
        List<JSONObject> list = new ArrayList<>();
        synchronized (backend) {
            JSONObject all = backend.root().optJSONObject("releases");
            JSONArray releases = all == null ? null : all.optJSONArray(mApplicationType.name());
            for (int i = 0; releases != null && i < releases.length(); i++) {
                list.add(releases.getJSONObject(i));
            }
        }
        list.sort(Comparator.comparing(MSIApplicationUpdater::version).reversed());
        return list;
    }

    private static BuildVersionDTO version(JSONObject release) {
        return BuildVersionDTO.fromString(release.getString("version"));
    }

    private static ReleaseDTO toDTO(JSONObject release) {
        ReleaseDTO dto = new ReleaseDTO();
        dto.setBuildVersion(version(release));
        dto.setReleaseDate(Backend.parseDate(release.optString("date")));
        dto.setHash(DigestUtils.sha256Hex(release.getString("installer")));
        dto.setReleaseNotes(release.optString("notes"));
        return dto;
    }
}
