/*
 * Stand-in for the maker's telephony client library (not the maker's code): the call events every
 * ExtensionTracker publishes on the application's event bus, for all calls of all trackers
 * (subscribers compare call.getExtensionTracker()).
 */
package se.valtatix.topclient.facade;

import se.valtatix.eventbus.EventBus;

public interface EventbusCallbacks {

    interface OnNewCallListener {
        @EventBus.Callback
        void onNewCall(Call call);
    }

    interface OnNewCallStateCallback {
        @EventBus.Callback
        void onNewCallState(Call call, CallState newState, CallState oldState);
    }

    interface OnNewCallerIdCallback {
        @EventBus.Callback
        void onNewCallerId(Call call);
    }

    interface OnLinkCallback {
        @EventBus.Callback
        void onLink(Call call);
    }

    interface OnUnlinkCallback {
        @EventBus.Callback
        void onUnlink(Call call);
    }

    interface OnQueueCallInfo {
        @EventBus.Callback
        void onQueueCallInfo(Call call);
    }
}
