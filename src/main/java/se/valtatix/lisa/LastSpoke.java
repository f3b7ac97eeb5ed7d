/*
 * Keeps, for each incoming caller id, the most recent call record for every number that caller has
 * spoken to, as fetched from the home API. A new incoming call starts a background fetch once its
 * caller id is known. The fetch stores the filtered result under that id and fires
 * OnCallLogUpdated through the event bus. Clearing the call drops the entry and asks the main
 * view's contacts table to refresh, and getCallLog reads entries by the same caller id.
 */
package se.valtatix.lisa;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.CDR;
import se.valtatix.lisa.mainview.MainView;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;

/**
 * This class is responsible for keeping track of the latest conversation between
 * the incoming caller and any users associated with the agent.
 */
public class LastSpoke implements LisaComponent {

    LastSpoke(Lisa lisa) {
        mLisa = lisa;
        // Both listeners are fields initialised before this constructor body runs, so they are
        // non-null when subscribed.
        mLisa.getEventBus().subscribe(LisaExtensionTracker.OnNewIncomingCall.class, mOnNewIncomingCall);
        mLisa.getEventBus().subscribe(LisaExtensionTracker.OnClearIncomingCall.class, mOnClearIncomingCall);
        mOnCallLogUpdatedProxy = mLisa.getEventBus().getProxy(OnCallLogUpdated.class);
        mHomeTopClient = mLisa.getComponent(OperatorHomeTopClient.class);
    }

    @Override
    public void releaseApplicationResources() {
        mLisa.getEventBus().unsubscribe(LisaExtensionTracker.OnNewIncomingCall.class, mOnNewIncomingCall);
        mLisa.getEventBus().unsubscribe(LisaExtensionTracker.OnClearIncomingCall.class, mOnClearIncomingCall);
    }

    @Override
    public boolean hasApplicationResources() {
        return false;
    }

    private void fetchCallLog(final Call call) {
        // The lookup runs on a daemon thread, so the network call does not block the event that
        // triggered it and does not keep the JVM alive.
        final Thread fetcher = new Thread() {
            {
                setDaemon(true);
            }

            @Override
            public void run() {
                try {
                    // Only records from the last four months up to now are requested.
                    Date from = new DateTime().minusMonths(4).toDate();
                    Date to = new Date(); //now

                    final String callerid = call.getCallerId();
                    final List<CDR> cdrs = mHomeTopClient.getHomeUser().lastSpokeToAnum(callerid, "lisa", from, to);
                    final Map<String, CDR> filtered = filter(cdrs);
                    synchronized (mCallLogs) {
                        // A call that was cleared meanwhile must not have its log stored again.
                        if (mIncomingCall != call) {
                            return;
                        }
                        mCallLogs.put(callerid, filtered);
                    }
                    mOnCallLogUpdatedProxy.onCallLogUpdated();
                } catch (HomeClient.HomeClientAuthenticationException ex) {
                    LOGGER.warn("Failed to load call log", ex);
                } catch (HomeClient.HomeClientException ex) {
                    LOGGER.warn("Failed to load call log", ex);
                }
            }
        };
        fetcher.start();
    }

    /**
     * Reduces the records to one per number, keeping the latest; records for the same number at
     * 10:00 and 11:00 leave only the 11:00 one, and on equal times the first one seen is kept.
     */
    private Map<String, CDR> filter(List<CDR> cdrs) {
        final HashMap<String, CDR> map = new HashMap<String, CDR>();
        for (CDR cdr : cdrs) {
            CDR previousCdr = map.get(cdr.getNumber());
            if (previousCdr == null || cdr.getDateTime().after(previousCdr.getDateTime())) {
                map.put(cdr.getNumber(), cdr);
            }
        }
        return map;
    }

    public interface OnCallLogUpdated {
        @EventBus.Callback
        void onCallLogUpdated();
    }

    class CallInfo {

        final String mBnumber;
        final Date mDate;

        CallInfo(String bnumber, Date date) {
            mBnumber = bnumber;
            mDate = date;
        }
    }

    /**
     * The outer key is the incoming caller id and the inner key is the number of each record.
     */
    Map<String, Map<String, CDR>> mCallLogs = Collections.synchronizedMap(new HashMap<String, Map<String, CDR>>());
    LisaExtensionTracker.OnNewIncomingCall mOnNewIncomingCall = new LisaExtensionTracker.OnNewIncomingCall() {
        @Override
        public void onNewIncomingCall(CallData callData) {
            mIncomingCall = callData.getCall();
            // When the caller id is not yet known, the fetch waits for the call's onNewCallerId
            // callback instead.
            if (mIncomingCall.getCallerId() != null) {
                fetchCallLog(mIncomingCall);
            } else {
                callData.getCall().addListener(new CallListenerAdapter() {
                    public void onNewCallerId(Call call) {
                        fetchCallLog(call);
                    }
                });
            }
        }
    };
    LisaExtensionTracker.OnClearIncomingCall mOnClearIncomingCall = new LisaExtensionTracker.OnClearIncomingCall() {
        @Override
        public void onClearIncomingCall() {
            // Removal uses the caller id, which is the same key fetchCallLog stored under.
            synchronized (mCallLogs) {
                if (mIncomingCall != null && mIncomingCall.getCallerId() != null) {
                    mCallLogs.remove(mIncomingCall.getCallerId());
                }
                mIncomingCall = null;
            }

            /*
             * Since we might have removed information needed by the main view
             * call the main view to ask it to update its contents.
             */
            mLisa.getComponent(MainView.class).getContactsTable().onModelUpdated();
        }
    };
    private final Lisa mLisa;
    private final OnCallLogUpdated mOnCallLogUpdatedProxy;
    private volatile Call mIncomingCall;
    private static final Logger LOGGER = Logger.getLogger(LastSpoke.class);
    private final OperatorHomeTopClient mHomeTopClient;

    /**
     * Returns null when no log has been stored for that caller id, including after the incoming
     * call was cleared.
     */
    public Map<String, CDR> getCallLog(String anumber) {
        return mCallLogs.get(anumber);
    }
}
