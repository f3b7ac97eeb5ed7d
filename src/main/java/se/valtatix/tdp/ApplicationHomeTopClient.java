/*
 * Connects HomeTopClient callbacks to the application's event bus and makes the client a
 * releasable application component. The constructor gets one bus proxy per listener interface, and
 * each connection, sync, extension, queue, refer and callgroup callback forwards to its proxy.
 * Removals are ignored except for queues. onPush parses a raw payload and routes it by notice type
 * to a push-listener proxy. start sets a flag that stop and hasApplicationResources check, so
 * stopping a client that never started does nothing.
 */
package se.valtatix.tdp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.api.internal.tpn.AbstractChatNotice;
import se.valtatix.api.internal.tpn.AbstractPushNotice;
import se.valtatix.api.internal.tpn.CallNotice;
import se.valtatix.api.internal.tpn.ContactUpdatedNotice;
import se.valtatix.api.internal.tpn.DebugNotice;
import se.valtatix.api.internal.tpn.LastQueueMemberNotice;
import se.valtatix.api.internal.tpn.MWINotice;
import se.valtatix.api.internal.tpn.ReachableNotice;
import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.tdp.proxy.PushProxy;
import se.valtatix.topclient.Callgroup;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Refer;
import se.valtatix.topclient.TopConnection;

@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class ApplicationHomeTopClient extends HomeTopClient implements Application.ApplicationComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationHomeTopClient.class);

    public ApplicationHomeTopClient(final Application application) {
        super();

        mNewExtensionListenerProxy = (ApplicationListener.NewExtensionListener) application.getEventBus().getProxy(ApplicationListener.NewExtensionListener.class);
        mNewQueueListenerProxy = application.getEventBus().getProxy(ApplicationListener.NewQueueListener.class);
        mRemovedQueueListenerProxy = application.getEventBus().getProxy(ApplicationListener.RemovedQueueListener.class);
        mSyncStopListenerProxy = application.getEventBus().getProxy(ApplicationListener.SyncStopListener.class);
        mSyncStartListenerProxy = application.getEventBus().getProxy(ApplicationListener.SyncStartListener.class);
        mNewReferListenerProxy = application.getEventBus().getProxy(ApplicationListener.NewReferListener.class);
        mNewCallgroupListenerProxy = application.getEventBus().getProxy(ApplicationListener.NewCallgroupListener.class);
        mOnConnectedProxy = application.getEventBus().getProxy(ApplicationListener.OnConnected.class);
        mOnDisconnectedProxy = application.getEventBus().getProxy(ApplicationListener.OnDisconnected.class);

        // The bus itself is also kept, because onPush looks up push-listener proxies on each call
        // rather than caching them.
        mEventBus = application.getEventBus();
    }

    private final ApplicationListener.SyncStartListener mSyncStartListenerProxy;
    private final ApplicationListener.SyncStopListener mSyncStopListenerProxy;
    private final ApplicationListener.NewExtensionListener mNewExtensionListenerProxy;
    private final ApplicationListener.NewQueueListener mNewQueueListenerProxy;
    private final ApplicationListener.RemovedQueueListener mRemovedQueueListenerProxy;
    private final ApplicationListener.NewReferListener mNewReferListenerProxy;
    private final ApplicationListener.NewCallgroupListener mNewCallgroupListenerProxy;
    private final ApplicationListener.OnConnected mOnConnectedProxy;
    private final ApplicationListener.OnDisconnected mOnDisconnectedProxy;

    private final EventBus mEventBus;

    // Does nothing here; settings passed in are discarded.
    public void setSetting(final String name, final String value) {
    }

    public void onNewExtension(Extension ext) {
        mNewExtensionListenerProxy.onNewExtension(ext);
    }

    // Extension, refer and callgroup removals are not forwarded to the bus; only queue removals
    // are.
    public void onRemovedExtension(Extension ext) {
    }

    public void onNewQueue(Queue queue) {
        mNewQueueListenerProxy.onNewQueue(queue);
    }

    public void onRemovedQueue(Queue queue) {
        mRemovedQueueListenerProxy.onRemovedQueue(queue);
    }

    // A reconnect reaches subscribers as an ordinary onConnected event.
    public void onReconnect() {
        mOnConnectedProxy.onConnected();
    }

    public void onSyncStart() {
        mSyncStartListenerProxy.onSyncStart();
    }

    public void onSyncStop() {
        mSyncStopListenerProxy.onSyncStop();
    }

    public void onNewRefer(Refer refer) {
        mNewReferListenerProxy.onNewRefer(refer);
    }

    public void onRemovedRefer(Refer refer) {
    }

    public void onNewCallgroup(Callgroup callgroup) {
        mNewCallgroupListenerProxy.onNewCallgroup(callgroup);
    }

    public void onRemovedCallgroup(Callgroup callgroup) {
    }

    public void onDisconnect() {
        mOnDisconnectedProxy.onDisconnected();
    }

    public void onPush(final String payload) {
        AbstractPushNotice apn = AbstractPushNotice.parse(payload);
        // A null result from parse is not dispatched; it is logged together with the raw payload.
        if (apn != null) {
            // The order of these instanceof checks decides the listener if a notice matches more
            // than one type, with chat notices tested first. A parsed notice of any other type is
            // logged and dropped.
            if (apn instanceof AbstractChatNotice) {
                mEventBus.getProxy(PushProxy.ChatPushListener.class).onPush((AbstractChatNotice) apn);
            } else if (apn instanceof DebugNotice) {
                mEventBus.getProxy(PushProxy.DebugPushListener.class).onPush((DebugNotice) apn);
            } else if (apn instanceof MWINotice) {
                mEventBus.getProxy(PushProxy.MWIPushListener.class).onPush((MWINotice) apn);
            } else if (apn instanceof CallNotice) {
                mEventBus.getProxy(PushProxy.CallPushListener.class).onPush((CallNotice) apn);
            } else if (apn instanceof ContactUpdatedNotice) {
                mEventBus.getProxy(PushProxy.ContactPushListener.class).onPush((ContactUpdatedNotice) apn);
            } else if (apn instanceof ReachableNotice) {
                mEventBus.getProxy(PushProxy.ReachablePushListener.class).onPush((ReachableNotice) apn);
            } else if (apn instanceof LastQueueMemberNotice) {
                mEventBus.getProxy(PushProxy.LastQueueMemeberPushListener.class).onPush((LastQueueMemberNotice) apn);
            } else {
                LOGGER.warn("Skipping unsupported push payload (" + apn.getClass().getCanonicalName());
            }

        } else
            LOGGER.warn("Push payload processing failed for: '" + payload + "'");
    }

    @Override
    public void releaseApplicationResources() {
        // stop() skips the superclass call unless start() has run.
        stop();
    }

    @Override
    public boolean hasApplicationResources() {
        final TopConnection conn = getTopConnection();
        // True only while started is set, a connection exists and it is running. stop() never
        // resets started, so after a stop the answer rests on the connection's isRunning.
        return conn != null && started && conn.isRunning();
    }

    private boolean started = false;

    @Override
    public void start() {
        // The flag is set before super.start(), so it is already true if that call throws, and a
        // later stop() will then call super.stop().
        started = true;
        super.start();
    }

    @Override
    public void stop() {
        if (started) {
            super.stop();
        }
    }

    public void handleError(HomeClient.HomeClientAuthenticationException e) {
        // Authentication failures are only logged; nothing here retries or signs in again.
        LOGGER.warn("Authentication problem when making request. Doing nothing.", e);
    }
}
