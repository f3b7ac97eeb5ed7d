/*
 * Checks that "notify me when available" arrives over the push link once the colleague's call has
 * ended. A ReachablePushListener is subscribed on the shared Lisa's event bus. A presence
 * notification for extension 205 is created through a new PresenceNotificationHandler. The
 * operator then calls that extension and hangs up. Notices go into a blocking queue, so the test
 * thread can wait up to 10 s for the push and check that it names the called number.
 */
package se.valtatix.lisa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;
import static se.valtatix.lisa.LisaTelephony.await;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import se.valtatix.api.internal.entity.ExtensionEntityKey;
import se.valtatix.api.internal.tpn.ReachableNotice;
import se.valtatix.tdp.PresenceNotificationHandler;
import se.valtatix.tdp.net.ApplicationApiClient;
import se.valtatix.tdp.proxy.PushProxy;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallState;

/**
 * "Notify me when available": the operator asks about Anna (205) through the
 * PresenceNotificationHandler, calls her, and is told over the push link once the call has ended.
 */
class PresenceNotificationTest {

    @Test
    void toldWhenTheColleagueIsOffTheCall() throws Exception {
        LisaTelephony telephony = LisaTelephony.get();
        // The listener may be called off the test thread; the blocking queue hands each notice
        // over to the test thread.
        final BlockingQueue<ReachableNotice> told = new LinkedBlockingQueue<>();
        telephony.lisa.getEventBus().subscribe(PushProxy.ReachablePushListener.class,
                new PushProxy.ReachablePushListener() {
                    @Override
                    public void onPush(ReachableNotice reachableNotice) {
                        told.add(reachableNotice);
                    }
                });
        PresenceNotificationHandler handler = new PresenceNotificationHandler(telephony.lisa,
                telephony.lisa.getComponent(ApplicationApiClient.class));
        // The lambda fails the test if the handler ever invokes it.
        handler.createPresenceNotification(new ExtensionEntityKey(205), () -> fail("Not created"));

        Call call = telephony.tracker.placeCall(null, "0812345205", false, false);
        assertNotNull(call);
        await(call::isLinked);
        telephony.tracker.hangupOutgoing();
        // The notice is expected only after the call has ended, so wait for FINISHED before
        // polling.
        await(() -> call.inState(CallState.FINISHED));

        // poll returns null on timeout, and the next assertion turns that into a failure.
        ReachableNotice notice = told.poll(10, TimeUnit.SECONDS);
        assertNotNull(notice);
        assertEquals("0812345205", notice.getNumber());
    }
}
