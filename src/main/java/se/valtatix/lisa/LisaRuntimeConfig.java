/*
 * Extends the runtime configuration with feature flags that are derived from the home user's
 * features each time a load succeeds.
 */
package se.valtatix.lisa;

import java.util.concurrent.atomic.AtomicBoolean;

import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Feature;
import se.valtatix.tdp.RuntimeConfig;

public class LisaRuntimeConfig extends RuntimeConfig {

    @Override
    public synchronized boolean load(HomeUser homeUser) {
        // The flags are refreshed only when the base load succeeds; on failure they keep their
        // previous values, and showGhostInSearches is never set here, so it stays at its initial
        // true.
        boolean isLoaded = super.load(homeUser);

        if (isLoaded) {
            multiTenantMode.set(hasFeature(Feature.OPERATOR_MULTI_TENANT));
            adminRefer.set(hasFeature(Feature.ADMIN_REFER));
            hasOpeningHours.set(hasFeature(Feature.PBX_OPENING_HOURS));
            hasLastSpokeFeature.set(hasFeature(Feature.OPERATOR_LAST_SPOKE_TO_CALLER));
        }

        return isLoaded;
    }

    public final AtomicBoolean adminRefer = new AtomicBoolean();
    public final AtomicBoolean hasOpeningHours = new AtomicBoolean();
    public final AtomicBoolean showGhostInSearches = new AtomicBoolean(true);
    public final AtomicBoolean hasLastSpokeFeature = new AtomicBoolean(false);

}
