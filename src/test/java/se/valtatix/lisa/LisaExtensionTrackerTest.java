/*
 * Drives the operator's LisaExtensionTracker on the shared, logged-in LisaTelephony session. One
 * test places and hangs up an outgoing call. The other picks a queue entry, parks it and takes it
 * back, redirects it to a colleague's extension, then picks an entry from a second queue and hangs
 * it up. Both tests use one tracker, so each ends with its call finished and the tracker's spot
 * empty. Call state changes arrive asynchronously, so each step waits with LisaTelephony.await,
 * which polls every 20 ms and fails after 15 s.
 */
package se.valtatix.lisa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.valtatix.lisa.LisaTelephony.await;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallState;

/**
 * The operator's call handling through the stand-in PBX: an outgoing call, and the fixture's
 * scripted queue calls picked, parked, taken back, redirected and followed by the next one.
 */
class LisaExtensionTrackerTest {

    private static LisaTelephony sTelephony;

    @BeforeAll
    static void start() throws Exception {
        // The first call builds the session and blocks until its sync has finished, so queues and
        // extensions are loaded before any test runs.
        sTelephony = LisaTelephony.get();
    }

    @Test
    void placesACallAndHangsUp() throws Exception {
        LisaExtensionTracker tracker = sTelephony.tracker;

        // placeCall returns the Call at once, but linking happens later, so the checks below wait
        // for it.
        Call call = tracker.placeCall(null, "0701230000", false, false);

        assertNotNull(call);
        // The tracker's outgoing call must wrap the same Call object that placeCall returned, not
        // only some call.
        await(() -> tracker.getOutgoingCall() != null && tracker.getOutgoingCall().getCall() == call && call.isLinked());
        // The outgoing spot is taken, so a second call is refused
        assertNull(tracker.placeCall(null, "0701230001", false, false));
        // Hangup is asynchronous: wait for the call to finish and for the outgoing spot to be
        // free, so later calls are not refused.
        tracker.hangupOutgoing();
        await(() -> call.inState(CallState.FINISHED) && !tracker.hasOutgoingCall());
    }

    @Test
    void handlesAQueueCallAndPicksTheNextEntry() throws Exception {
        LisaExtensionTracker tracker = sTelephony.tracker;
        Queue switchboard = queue("q_1");
        // Entries come from scripted queue calls after the session starts, so wait until at least
        // one is listed before picking.
        await(() -> !switchboard.getQueueEntries().isEmpty());

        // Takes the first entry in the entry map's iteration order.
        CallData picked = tracker.pickCall(switchboard.getQueueEntries().values().iterator().next(), true);
        assertNotNull(picked);
        await(() -> tracker.getIncomingCall() == picked && picked.getCall().isLinked());
        // Picking removes the entry from the queue, and the call keeps the queue it came from.
        assertTrue(switchboard.getQueueEntries().isEmpty());
        assertEquals(switchboard, picked.getCall().getQueue());

        // Each call toggles the park state: the first parks the incoming call and frees the
        // incoming spot, the second takes the same call back.
        tracker.onParkToggleFirst();
        await(() -> picked.getCall().inState(CallState.PARKED) && !tracker.hasIncomingCall() && tracker.hasParkedCalls());
        tracker.onParkToggleFirst();
        await(() -> tracker.getIncomingCall() == picked && picked.getCall().isLinked() && !tracker.hasParkedCalls());

        // Redirecting frees the incoming spot and finishes the operator's leg, while the caller
        // goes on to extension 0812345203.
        tracker.redirectIncoming("0812345203", false, false);
        await(() -> !tracker.hasIncomingCall() && picked.getCall().inState(CallState.FINISHED));
        // Cecilia answers after the fixture's three seconds and talks to the queue caller
        await(() -> talksTo("0812345203", "0701234567"));
        Extension colleague = sTelephony.extensionHandler.getExtension("0812345203");
        // Hanging up the colleague's channels and waiting for a zero call count leaves that
        // extension idle for later tests on the shared session.
        sTelephony.extensionHandler.getExtensionTracker(colleague).hangupChannels();
        await(() -> colleague.getCallCount() == 0);

        // A second queue is used because the entry in the first one was taken above.
        Queue support = queue("q_2");
        await(() -> !support.getQueueEntries().isEmpty());
        CallData next = tracker.pickCall(support.getQueueEntries().values().iterator().next(), true);
        assertNotNull(next);
        await(() -> tracker.getIncomingCall() == next && next.getCall().isLinked());
        // Leaves the tracker with no incoming call, as the session was found.
        tracker.hangupIncoming();
        await(() -> !tracker.hasIncomingCall() && next.getCall().inState(CallState.FINISHED));
    }

    /**
     * Searches the client's queues by name. An unknown name fails the test with AssertionError
     * instead of returning null.
     */
    private static Queue queue(String name) {
        for (Queue q : sTelephony.lisa.getComponent(OperatorHomeTopClient.class).getQueues()) {
            if (q.getName().equals(name)) {
                return q;
            }
        }
        throw new AssertionError("No queue " + name);
    }

    /**
     * Checks each of the extension's channels for state 6 and a caller id equal to caller. It
     * returns false when none matches, which includes an extension with no channels.
     */
    private static boolean talksTo(String anumber, String caller) {
        for (Channel c : sTelephony.extensionHandler.getExtension(anumber).getChannels()) {
            if (c.getState() == 6 && caller.equals(c.getCallerId())) {
                return true;
            }
        }
        return false;
    }
}
