/*
 * Keeps a cached map from number to opening-hour profiles, refreshed from the home API by a timer.
 * The timer first runs one second after construction and then every five minutes. Each reload
 * stores the new map atomically and then notifies every registered listener on the UI thread. The
 * listeners are notified even when loading failed, in which case the previous map is kept.
 * getOpeningHours returns an empty map until the first successful load.
 * releaseApplicationResources cancels the timer.
 */
package se.valtatix.lisa;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.tdp.Application;
import se.valtatix.tdp.UI;

public class OpeningHours implements Application.ApplicationComponent
{
    OpeningHours(final OperatorHomeTopClient homeTopClient)
    {
        mHomeTopClient = homeTopClient;
        // Field initializers run before this body, so mTimer and mTimerTask already exist here.
        mTimer.schedule(mTimerTask, 1000, TimeUnit.MINUTES.toMillis(5));
    }

    public Map<String, List<Profile>> reload()
    {
        try
        {
            Map<String, List<Profile>> anumbersWithOpeningHours = mHomeTopClient.getHomeUser().getOpeningHourProfiles();
            mProfiles.set(anumbersWithOpeningHours);
        } catch (HomeClient.HomeClientAuthenticationException ex)
        {
            // An authentication failure is handed to handleError, which shuts the application
            // down; other failures are only logged.
            mHomeTopClient.handleError(ex);
        } catch (HomeClient.HomeClientException ex)
        {
            LOGGER.warn("Failed to load opening hours", ex);
        }

        for (final OpeningHoursListener listener : mListeners)
        {
            UI.asyncExec(new UI.UIRunnable()
            {
                @Override
                public void run()
                {
                    listener.onOpeningHoursReloaded();
                }
            });
        }

        // Returns the cached map, which after a failed load is the last successful result or an
        // empty map.
        return getOpeningHours();
    }

    Map<String, List<Profile>> getOpeningHours()
    {
        Map<String, List<Profile>> anumbersWithOpeningHours = mProfiles.get();
        if (anumbersWithOpeningHours == null)
        {
            // A new empty map is returned on every call until a load succeeds; it is not stored.
            anumbersWithOpeningHours = new HashMap<String, List<Profile>>();
        }
        return anumbersWithOpeningHours;
    }
    TimerTask mTimerTask = new TimerTask()
    {
        @Override
        public void run()
        {
            reload();
        }
    };
    private final OperatorHomeTopClient mHomeTopClient;

    public interface OpeningHoursListener
    {
        void onOpeningHoursReloaded();
    }

    public void addListener(OpeningHoursListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void releaseApplicationResources()
    {
        mTimer.cancel();
    }
    private final AtomicReference<Map<String, List<Profile>>> mProfiles = new AtomicReference<Map<String, List<Profile>>>();
    private static final Logger LOGGER = Logger.getLogger(OpeningHours.class);
    private final Timer mTimer = new Timer();
    private final List<OpeningHoursListener> mListeners = new CopyOnWriteArrayList<OpeningHoursListener>();

    @Override
    public boolean hasApplicationResources()
    {
        return false;
    }
}
