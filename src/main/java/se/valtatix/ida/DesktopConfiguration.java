/*
 * Extends the runtime configuration with desktop feature checks and SIP credential loading. After
 * the base load succeeds, load fetches SIP credentials only when the softphone is enabled and
 * clears them otherwise. Every accessor is synchronized on the instance, so a reader never runs in
 * the middle of a load.
 */
package se.valtatix.ida;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.HomeUser;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.homeapiclient.dao.Feature;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.tdp.OSDetect;
import se.valtatix.tdp.RuntimeConfig;

public class DesktopConfiguration extends RuntimeConfig
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopConfiguration.class);

    private SIPCredentials mSipCredentials;

    DesktopConfiguration()
    { }

    @Override
    public synchronized boolean load(HomeUser homeUser)
    {
        boolean load = super.load(homeUser);
        // When the base load fails, the previously held credentials are left as they were.
        if (load) {
            if (hasSoftphone()) {
                try {
                    // If this fetch fails, the error is only logged: the old credentials stay in
                    // place and load still returns the base result.
                    mSipCredentials = homeUser.getSIPCredentials();
                } catch (HomeClient.HomeClientAuthenticationException e) {
                    LOGGER.error("Failed to load SIP credentials", e);
                } catch (HomeClient.HomeClientException e) {
                    LOGGER.error("Failed to load SIP credentials", e);
                }
            } else {
                mSipCredentials = null;
            }
        }
        return load;
    }

    public synchronized SIPCredentials getSipCredentials()
    {
        return mSipCredentials;
    }

    public synchronized boolean hasMobileExtension()
    {
        Account.MobileExtension mex = getMobileExtension();
        // An extension with empty text counts as no mobile extension.
        return mex != null && mex.getExtension().length() > 0;
    }

    public synchronized boolean hasSoftphone()
    {
        // Both conditions are needed: the platform and load feature checked by hasLoadSoftphone,
        // and the softphone feature itself.
        return hasLoadSoftphone() && hasFeature(Feature.DESKTOP_SOFTPHONE);
    }

    public synchronized boolean hasLoadSoftphone() {
        // Needs the load feature and a platform that is neither Windows with bit width "64" nor
        // ARM; for example, a 64-bit Windows host returns false even when the feature is granted.
        return hasFeature(Feature.DESKTOP_LOAD_SOFTPHONE) && !(OSDetect.isWindows() && "64".equals(OSDetect.getBitwidth())) && !OSDetect.platformIsArm();
    }

    public synchronized boolean hasExternalContacts()
    {
        return hasFeature(Feature.DESKTOP_EXTERNAL_CONTACTS);
    }

    public synchronized boolean hasGroupBlf()
    {
        return hasFeature(Feature.DESKTOP_GROUP_BLF);
    }

    public synchronized boolean hasTightBlf()
    {
        return hasFeature(Feature.DESKTOP_TIGHT_BLF);
    }

    @Override
    public synchronized boolean hasOpeningHours()
    {
        // Opening hours are enabled only when the base configuration allows them and the desktop
        // feature flag is also present.
        return super.hasOpeningHours() && hasFeature(Feature.DESKTOP_OPENING_HOURS);
    }

    public synchronized boolean hasMarkToDial()
    {
        return hasFeature(Feature.DESKTOP_MARK_TO_DIAL);
    }

    public synchronized boolean hasLDAPSync() { return hasFeature(Feature.DESKTOP_LDAP_SYNC);
    }

    public synchronized boolean hasAppLaunch() { return hasFeature(Feature.DESKTOP_APPLAUNCH); }
}
