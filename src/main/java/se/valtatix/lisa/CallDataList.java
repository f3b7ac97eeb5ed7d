/*
 * Hands out the one CallData of each Call: the first get for a call creates it, every later get
 * returns that same object, which the extension tracker's spots rely on when they compare by
 * reference. Calls are told apart by identity. An entry is dropped when its call reaches FINISHED;
 * a get for a call that has already finished and is no longer held gets a CallData that is not
 * kept, so finished calls never pile up.
 */
package se.valtatix.lisa;

import java.util.IdentityHashMap;
import java.util.Map;

import se.valtatix.eventbus.EventBus;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;

public class CallDataList {

    public CallDataList(EventBus eventBus) {
        mEventBus = eventBus;
    }

    public CallData get(Call call) {
        CallData callData;
        boolean created = false;
        synchronized (mCallData) {
            callData = mCallData.get(call);
            if (callData == null) {
                callData = new CallData(call, mEventBus);
                if (!call.inState(CallState.FINISHED)) {
                    mCallData.put(call, callData);
                    created = true;
                }
            }
        }
        if (created) {
            // Added outside the lock: a call may report its state to the listener at once.
            call.addListener(mFinishedListener);
            if (call.inState(CallState.FINISHED)) {
                remove(call);
            }
        }
        return callData;
    }

    private void remove(Call call) {
        synchronized (mCallData) {
            mCallData.remove(call);
        }
        call.removeListener(mFinishedListener);
    }

    private final CallListenerAdapter mFinishedListener = new CallListenerAdapter() {
        @Override
        public void onNewCallState(Call call, CallState newState, CallState oldState) {
            if (newState == CallState.FINISHED) {
                remove(call);
            }
        }
    };

    private final Map<Call, CallData> mCallData = new IdentityHashMap<Call, CallData>();
    private final EventBus mEventBus;
}
