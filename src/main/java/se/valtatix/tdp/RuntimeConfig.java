/*
 * Holds per-session settings read from a HomeUser: the set of enabled features and the account,
 * plus a SIP flag set separately and a multi-tenant flag. load must succeed before feature queries
 * or getMobileExtension, which otherwise throw IllegalStateException. hasSIP likewise throws until
 * setHasSIP has been called.
 */
package se.valtatix.tdp;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.homeapiclient.dao.Feature;

/**
 * Container for Runtime information
 */
public class RuntimeConfig implements Application.ApplicationComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeConfig.class);

    public void releaseApplicationResources() {
    }

    public boolean hasApplicationResources() {
        return false;
    }

    public synchronized boolean load(final HomeUser homeUser) {
        // Cleared first, so a failed reload leaves the config unloaded and the guarded getters
        // throw. Client exceptions are logged rather than rethrown, and the method returns true
        // only when both the feature and account calls succeed.
        mIsLoaded = false;

        try {
            // All Feature values are asked for; the returned set holds those the user has, wrapped
            // read-only.
            mFeatures = Collections.unmodifiableSet(homeUser.hasFeatures(Feature.values()));
            mAccount = homeUser.getAccount();
            mIsLoaded = true;
        } catch (HomeClient.HomeClientAuthenticationException e) {
            LOGGER.error("Failed to load RuntimeConfig", e);
        } catch (HomeClient.HomeClientException e) {
            LOGGER.error("Failed to load RuntimeConfig", e);
        }

        return mIsLoaded;
    }

    public synchronized String getUsername() {
        return mAccount.getAnumber();
    }

    public synchronized Account.MobileExtension getMobileExtension() {
        assertLoaded();

        return mAccount.getMobileExtension();
    }

    public synchronized boolean hasAdminRefer() {
        return hasFeature(Feature.ADMIN_REFER);
    }

    public synchronized boolean hasOpeningHours() {
        return hasFeature(Feature.PBX_OPENING_HOURS);
    }

    public boolean hasSms() {
        return hasFeature(Feature.EXTENSION_SMS);
    }

    public synchronized boolean hasQueueStatistics() {
        return hasFeature(Feature.DESKTOP_QUEUE_STATISTICS);
    }

    /**
     * mHasSIP is a Boolean so null can mean "never set", which is reported as
     * IllegalStateException.
     */
    public boolean hasSIP() {
        if(mHasSIP == null) {
            throw new IllegalStateException("SIP information has not been set");
        }
        return mHasSIP;
    }

    public void setHasSIP(boolean hasSIP) {
        mHasSIP = hasSIP;
    }

    /**
     * Throws IllegalStateException before a successful load; afterwards it is a set lookup.
     */
    protected synchronized boolean hasFeature(final Feature feature) {
        assertLoaded();

        return mFeatures.contains(feature);
    }

    private void assertLoaded() {
        if (!mIsLoaded) {
            throw new IllegalStateException("RuntimeConfig has not been loaded");
        }
    }

    private boolean mIsLoaded = false;

    private Boolean mHasSIP;

    private Set<Feature> mFeatures;

    private Account mAccount;

    /**
     * Public and atomic, so any thread may read or change it without the object's monitor.
     */
    public final AtomicBoolean multiTenantMode = new AtomicBoolean(false);

}
