/*
 * Declares listener contracts for server push notices, with one single-method interface per notice
 * type. Each onPush method is marked as an EventBus callback with ASYNC execution. Subscribers
 * implement the interface that matches the notice they consume. Because the parameter types
 * differ, one class can implement several of these interfaces and its onPush overloads stay
 * distinct.
 */
package se.valtatix.tdp.proxy;

import se.valtatix.api.internal.tpn.AbstractChatNotice;
import se.valtatix.api.internal.tpn.CallNotice;
import se.valtatix.api.internal.tpn.ContactUpdatedNotice;
import se.valtatix.api.internal.tpn.DebugNotice;
import se.valtatix.api.internal.tpn.LastQueueMemberNotice;
import se.valtatix.api.internal.tpn.MWINotice;
import se.valtatix.api.internal.tpn.ReachableNotice;
import se.valtatix.eventbus.EventBus;

public interface PushProxy
{
    interface CallPushListener
    {
        @EventBus.Callback(execution = EventBus.Execution.ASYNC)
        void onPush(CallNotice callNotice);
    }

    interface MWIPushListener
    {
        @EventBus.Callback(execution = EventBus.Execution.ASYNC)
        void onPush(MWINotice mwiNotice);
    }

    interface DebugPushListener
    {
        @EventBus.Callback(execution = EventBus.Execution.ASYNC)
        void onPush(DebugNotice debugNotice);
    }

    interface ChatPushListener
    {
        /**
         * Takes the abstract base type, so a single listener accepts any AbstractChatNotice
         * subclass instance.
         */
        @EventBus.Callback(execution = EventBus.Execution.ASYNC)
        void onPush(AbstractChatNotice chatNotice);
    }

    interface ContactPushListener
    {
        @EventBus.Callback(execution = EventBus.Execution.ASYNC)
        void onPush (ContactUpdatedNotice contactUpdatedNotice);
    }

    interface ReachablePushListener
    {
        @EventBus.Callback(execution = EventBus.Execution.ASYNC)
        void onPush(ReachableNotice reachableNotice);
    }

    interface LastQueueMemeberPushListener
    {
        @EventBus.Callback(execution = EventBus.Execution.ASYNC)
        void onPush(LastQueueMemberNotice lastQueueMemberNotice);
    }
}
