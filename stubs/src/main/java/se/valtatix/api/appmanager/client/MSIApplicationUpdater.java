/*
 * Stand-in for the maker's app-manager library (not the maker's code): the MSI auto-updater. The
 * update server is a host this machine does not have, so the stand-in contacts nothing: it knows
 * no releases, a check finds no update, and no download is ever started. Version comparison is
 * real.
 */
package se.valtatix.api.appmanager.client;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.appmanager.dto.ApplicationType;
import se.valtatix.api.appmanager.dto.BrandingType;
import se.valtatix.api.appmanager.dto.BuildVersionDTO;
import se.valtatix.api.appmanager.dto.ReleaseDTO;

public class MSIApplicationUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(MSIApplicationUpdater.class);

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

    public MSIApplicationUpdater(URL managerUrl, ApplicationType applicationType, BrandingType brandingType,
            BuildVersionDTO current, String identifier, boolean betaUser) {
        mManagerUrl = managerUrl;
        mApplicationType = applicationType;
        mBrandingType = brandingType;
        mCurrent = current;
    }

    /** Starts checking for updates of the current version; the pending MSI file is where a download would go. */
    public void start(BuildVersionDTO current, File pendingMsi, MSIApplicationUpdaterCallback callback) {
        mCurrent = current;
        check();
    }

    /** Stops checking; the stand-in runs nothing in the background, so there is nothing to stop. */
    public void shutdown() {
    }

    /** Checks for an update now: the stand-in knows no release, so there is none. */
    public void check() {
        LOG.info("No update of {} {} {} available from {} (stand-in: no update server)", mApplicationType,
                mBrandingType, mCurrent, mManagerUrl);
    }

    /** The latest releases, at most max of them: none are known. */
    public List<ReleaseDTO> listReleases(int max) throws ExecutionException, InterruptedException {
        return new ArrayList<>();
    }

    /** True when candidate is a later version than current. */
    public boolean updateExists(BuildVersionDTO current, BuildVersionDTO candidate) {
        return candidate != null && (current == null || candidate.compareTo(current) > 0);
    }
}
