/*
 * What Lisa knows about one call beyond the telephony facade's Call: the contacts found for its
 * caller, its queue, the number the caller wanted (RDNIS) and the transferred call it came back
 * from, and how the operator placed or paused it. Exactly one CallData exists per Call (see
 * CallDataList), so the extension tracker's spots and every listener compare them by reference.
 * Each contact setter publishes the matching LisaExtensionTracker.OnNew...Contact event when the
 * contact changes, and renotifyListeners publishes all contacts already known again, for a
 * listener that has just started showing this call.
 */
package se.valtatix.lisa;

import se.valtatix.eventbus.EventBus;
import se.valtatix.tdp.viewablecontact.ViewableContact;
import se.valtatix.topclient.facade.Call;

public class CallData {

    CallData(Call call, EventBus eventBus) {
        mCall = call;
        mOnNewCallerContactProxy = eventBus.getProxy(LisaExtensionTracker.OnNewCallerContact.class);
        mOnNewQueueContactProxy = eventBus.getProxy(LisaExtensionTracker.OnNewQueueContact.class);
        mOnNewRdnisContactProxy = eventBus.getProxy(LisaExtensionTracker.OnNewRdnisContact.class);
        mOnNewTransferedCallContactProxy = eventBus.getProxy(LisaExtensionTracker.OnNewTransferedCallContact.class);
    }

    public Call getCall() {
        return mCall;
    }

    public ViewableContact getCallerContact() {
        return mCallerContact;
    }

    public void setCallerContact(ViewableContact callerContact) {
        boolean changed = mCallerContact != callerContact;
        mCallerContact = callerContact;
        if (changed) {
            mOnNewCallerContactProxy.onNewCallerContact(this);
        }
    }

    public ViewableContact getQueueContact() {
        return mQueueContact;
    }

    public void setQueueContact(ViewableContact queueContact) {
        boolean changed = mQueueContact != queueContact;
        mQueueContact = queueContact;
        if (changed) {
            mOnNewQueueContactProxy.onNewQueueContact(this);
        }
    }

    /**
     * The contact of the number the caller dialled, shown as "Wanted".
     */
    public ViewableContact getRdnisContact() {
        return mRdnisContact;
    }

    public void setRdnisContact(ViewableContact rdnisContact) {
        boolean changed = mRdnisContact != rdnisContact;
        mRdnisContact = rdnisContact;
        if (changed) {
            mOnNewRdnisContactProxy.onNewCallRdnisContact(this);
        }
    }

    /**
     * The contact a transferred call had been sent to, when this call is that call coming back.
     */
    public ViewableContact getTransferedCallContact() {
        return mTransferedCallContact;
    }

    public void setTransferedCallContact(ViewableContact transferedCallContact) {
        boolean changed = mTransferedCallContact != transferedCallContact;
        mTransferedCallContact = transferedCallContact;
        if (changed) {
            mOnNewTransferedCallContactProxy.onNewTransferedCallContact(this);
        }
    }

    /**
     * Publishes again every contact already known, e.g. when the call has just been put into a
     * spot whose window starts showing it.
     */
    public void renotifyListeners() {
        if (mCallerContact != null) {
            mOnNewCallerContactProxy.onNewCallerContact(this);
        }
        if (mQueueContact != null) {
            mOnNewQueueContactProxy.onNewQueueContact(this);
        }
        if (mRdnisContact != null) {
            mOnNewRdnisContactProxy.onNewCallRdnisContact(this);
        }
        if (mTransferedCallContact != null) {
            mOnNewTransferedCallContactProxy.onNewTransferedCallContact(this);
        }
    }

    /**
     * True when the operator placed this call past the destination's diversions.
     */
    public boolean isOverrideDiversion() {
        return mOverrideDiversion;
    }

    public void setOverrideDiversionCall(boolean overrideDiversion) {
        mOverrideDiversion = overrideDiversion;
    }

    /**
     * True when the operator placed this call straight to the destination's voicemail.
     */
    public boolean isVoicemailCall() {
        return mVoicemailCall;
    }

    public void setVoicemailCall(boolean voicemailCall) {
        mVoicemailCall = voicemailCall;
    }

    /**
     * True from pause() until the tracker sees the call PARKED; such a call stays in its spot
     * instead of moving to a parking spot.
     */
    public boolean isPendingPause() {
        return mPendingPause;
    }

    public void setPendingPause(boolean pendingPause) {
        mPendingPause = pendingPause;
    }

    /**
     * Puts the call on hold while it keeps its spot: parks it, marked as a pending pause. Returns
     * whether the park was accepted; if not, the mark is taken away again.
     */
    public boolean pause() {
        mPendingPause = true;
        boolean parked = mCall.park();
        if (!parked) {
            mPendingPause = false;
        }
        return parked;
    }

    /**
     * A short id of this CallData for the log.
     */
    public String getHash() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    public String toString() {
        return "CallData " + getHash() + " [call=" + mCall + ", caller=" + mCallerContact + ", queue=" + mQueueContact
                + ", rdnis=" + mRdnisContact + ", pendingPause=" + mPendingPause + "]";
    }

    private final Call mCall;

    // Written by bus handlers and read on the UI thread.
    private volatile ViewableContact mCallerContact;
    private volatile ViewableContact mQueueContact;
    private volatile ViewableContact mRdnisContact;
    private volatile ViewableContact mTransferedCallContact;
    private volatile boolean mOverrideDiversion;
    private volatile boolean mVoicemailCall;
    private volatile boolean mPendingPause;

    private final LisaExtensionTracker.OnNewCallerContact mOnNewCallerContactProxy;
    private final LisaExtensionTracker.OnNewQueueContact mOnNewQueueContactProxy;
    private final LisaExtensionTracker.OnNewRdnisContact mOnNewRdnisContactProxy;
    private final LisaExtensionTracker.OnNewTransferedCallContact mOnNewTransferedCallContactProxy;
}
