/*
 * Captures a Profile's values once at construction so they can be read through package-private
 * getters without touching the Profile again. Text, end date and flags are derived when the object
 * is built, so later changes to the Profile are not reflected. The isProfile flag chooses between
 * the profile and queue wordings and decides whether operator notes are supported.
 */
package se.valtatix.tdp;

import org.joda.time.DateTime;

import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.ProfileDuration;
import se.valtatix.i18n.I18n;
import se.valtatix.i18n.I18nString;

class ProfileWrapper {
    
    private final String mDescription;
    private final int mPlusId;
    private final DateTime mEndDate;
    private final boolean mSupportsOperatornote;
    private final String mOperatornote;
    private final boolean mIsIndefinite;
    private final boolean mIsEditable;
    private final Profile mProfile;

    public ProfileWrapper(Profile profile, boolean isProfile) {          
        
    	// A null description falls back to the generic "Profile" string; otherwise profiles and
    	// queues use different translation lookups.
    	mDescription = profile.getDescription() != null ? 
    			isProfile
    			? I18n.trProfileDescription(profile.getDescription())
    			: I18n.trQueueDescription(profile.getDescription())
    					: I18nString.Profile.toString();
    	mPlusId = profile.getPlusid();
        // Requires getDuration() to be non-null, since its end and type are both read here.
        mEndDate = new DateTime(profile.getDuration().getDurationEnd());
        mSupportsOperatornote = isProfile;
        // A missing operator note becomes an empty string, so callers never see null.
        mOperatornote = profile.getOperatornote() != null ? profile.getOperatornote() : "";
        mIsIndefinite = (profile.getDuration().getType() == ProfileDuration.Type.INDEFINITE);
        // Only profiles that are not normal count as editable.
        mIsEditable = (!profile.isNormal());
        mProfile = profile;
    }
    
    Profile getProfile() {
    	return mProfile;
    }
    
    int getPlusId() {
        return mPlusId;
    }
    
    String getDescription() {
        return mDescription;
    }

    boolean getSupportsOperatornote() {
        return mSupportsOperatornote;
    }
    
    String getOperatorNote() {
        return mOperatornote;
    }
    
    boolean getIsIndefinite() {
        return mIsIndefinite;
    }
    
    boolean getIsEditable() {
        return mIsEditable;
    }
    
    DateTime getEndDate() {
        return mEndDate;
    }
}
