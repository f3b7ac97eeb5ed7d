/*
 * Wraps MSIApplicationUpdater as an application component. The constructor fixes the running build
 * version and builds the updater. start launches it only when a pending MSI path is configured,
 * and stop shuts it down, which also happens on resource release. Update events from the updater
 * are republished to MSICallback subscribers through an EventBus proxy, and the remaining methods
 * delegate queries such as release listing and version comparison.
 */
package se.valtatix.tdp.updater;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.appmanager.client.MSIApplicationUpdater;
import se.valtatix.api.appmanager.dto.ApplicationType;
import se.valtatix.api.appmanager.dto.BrandingType;
import se.valtatix.api.appmanager.dto.BuildVersionDTO;
import se.valtatix.api.appmanager.dto.ReleaseDTO;
import se.valtatix.eventbus.EventBus;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.Branding;
import se.valtatix.tdp.Utils;

public class ApplicationUpdater implements Application.ApplicationComponent
{
    private static final String MANAGER_URL = "https://updates.example";
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationUpdater.class);
    /**
     * System property naming the pending MSI file. start and isAutoUpdater both read it, and an
     * unset or empty value counts as absent.
     */
    public static final String PENDING_KEY =  "tvx.pending";

    private final MSIApplicationUpdater mUpdater;
    private final BuildVersionDTO mCurrentBuildVersionDTO;

    /**
     * Releasing resources shuts the updater down, even though hasApplicationResources always
     * reports false.
     */
    @Override
    public void releaseApplicationResources()
    {
        stop();
    }

    @Override
    public boolean hasApplicationResources()
    {
        return false;
    }

    public ApplicationUpdater(ApplicationType applicationType, String identifier, boolean betaUser)
    {
        BuildVersionDTO buildVersionDTO;

        try
        {
            // An unparsable version string falls back to 0.0.0, so construction continues instead
            // of failing. Only IllegalArgumentException is caught here.
            buildVersionDTO = BuildVersionDTO.fromString(Utils.getVersion());
        }
        catch(IllegalArgumentException exception)
        {
            LOGGER.warn("Failed to read actual version, defaulting to 0.0.0", exception);
            buildVersionDTO = new BuildVersionDTO();
            buildVersionDTO.setMajor(0);
            buildVersionDTO.setMinor(0);
            buildVersionDTO.setPatch(0);
        }

        mCurrentBuildVersionDTO = buildVersionDTO;

        try
        {
            // MalformedURLException is rethrown as an unchecked IllegalStateException, so
            // construction fails outright. The branding type is read once, at construction.
            mUpdater = new MSIApplicationUpdater(new URL(MANAGER_URL), applicationType, Branding.getBrandingType(), mCurrentBuildVersionDTO, identifier, betaUser);
        }
        catch(MalformedURLException exception)
        {
            throw new IllegalStateException("Invalid configuration", exception);
        }
    }

    public void start(EventBus eventBus)
    {
        String pendingFilePath = System.getProperty(PENDING_KEY);
        // Only a non-empty path starts the updater. Unlike isAutoUpdater, this does not check
        // tvx.msi, so tvx.pending alone is enough. The callback is bound to the EventBus passed
        // in.
        if(pendingFilePath != null && pendingFilePath.length() > 0)
        {
            File pendingMSI = new File(pendingFilePath);
            mUpdater.start(mCurrentBuildVersionDTO, pendingMSI, createUpdaterCallback(eventBus));

            LOGGER.info("Application is an MSI installation. Starting automatic update checker.");
        }
        else
        {
            LOGGER.info("Application is a non-upgrading MSI. Downloader is not being started.");
        }
    }

    public void stop()
    {
        mUpdater.shutdown();
    }

    public void checkForUpdate()
    {
        mUpdater.check();
    }

    /**
     * Always returns a new mutable list. It is empty when the updater returns null or when the
     * call fails with ExecutionException or InterruptedException; those failures are printed, not
     * rethrown.
     */
    public List<ReleaseDTO> listReleases()
    {
        ArrayList<ReleaseDTO> releases = new ArrayList<>();

        try
        {
            List<ReleaseDTO> releaseDTOList = mUpdater.listReleases(5);

            if(releaseDTOList != null)
            {
                releases.addAll(releaseDTOList);
            }
        }
        catch(ExecutionException | InterruptedException exception)
        {
            if(exception instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            exception.printStackTrace();
        }

        return releases;
    }

    public BuildVersionDTO getCurrentVersion()
    {
        return mCurrentBuildVersionDTO;
    }

    public boolean isNewer(BuildVersionDTO candidateB)
    {
        // Passes the current version first and the candidate second to updateExists.
        return mUpdater.updateExists(mCurrentBuildVersionDTO, candidateB);
    }

    public static boolean isAutoUpdater()
    {
        String properties = System.getProperty(PENDING_KEY);
        // Both properties must be present: tvx.msi with any value and tvx.pending non-empty.
        // Example: tvx.msi set with tvx.pending empty gives false.
        return System.getProperty("tvx.msi") != null && properties != null && properties.length() > 0;
    }

    public static boolean hasBetaAccess()
    {
        // Beta access also requires the VALTATIX branding type on top of the auto-updater check.
        return isAutoUpdater() && Branding.getBrandingType().equals(BrandingType.VALTATIX);
    }


    public interface MSICallback
    {
        @EventBus.Callback
        void onUpdateReady(ReleaseDTO bestCandidate);
        @EventBus.Callback
        void onUpdateStarted(ReleaseDTO targetRelease);
        @EventBus.Callback
        void onUpdateProgress(ReleaseDTO targetRelease, long downloadedBytes);
        @EventBus.Callback
        void onUpdateFailed(ReleaseDTO targetRelease);
    }

    /**
     * Each method looks up the MSICallback proxy on every call and forwards its arguments
     * unchanged, so every updater event is republished on the bus under MSICallback.
     */
    private MSIApplicationUpdater.MSIApplicationUpdaterCallback createUpdaterCallback(EventBus eventBus)
    {
        MSIApplicationUpdater.MSIApplicationUpdaterCallback callback = new MSIApplicationUpdater.MSIApplicationUpdaterCallback()
        {
            @Override
            public void onUpdateReady(ReleaseDTO bestCandidate)
            {
                eventBus.getProxy(MSICallback.class).onUpdateReady(bestCandidate);
            }

            @Override
            public void onUpdateStarted(ReleaseDTO targetRelease)
            {
                eventBus.getProxy(MSICallback.class).onUpdateStarted(targetRelease);
            }

            @Override
            public void onUpdateProgress(ReleaseDTO targetRelease, long downloadedBytes)
            {
                eventBus.getProxy(MSICallback.class).onUpdateProgress(targetRelease, downloadedBytes);
            }

            @Override
            public void onUpdateFailed(ReleaseDTO targetRelease)
            {
                eventBus.getProxy(MSICallback.class).onUpdateFailed(targetRelease);

            }
        };
        return callback;
    }
}
