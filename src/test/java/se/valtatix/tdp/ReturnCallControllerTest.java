package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.valtatix.lisa.LisaTelephony.await;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import se.valtatix.lisa.LisaExtensionTracker;
import se.valtatix.lisa.LisaTelephony;
import se.valtatix.standin.Pbx;
import se.valtatix.topclient.facade.Call;

/**
 * The operator redirects a call to a colleague who does not answer; after the return-call delay
 * (one second here) the call is offered back and picking it up brings it to the operator again.
 */
class ReturnCallControllerTest {

    @Test
    void offersAnUnansweredRedirectBackAndPicksItUp() throws Exception {
        LisaTelephony telephony = LisaTelephony.get();
        LisaExtensionTracker tracker = telephony.tracker;
        BlockingQueue<ReturnCallController.TransferedCall> offered = new LinkedBlockingQueue<>();
        telephony.lisa.getEventBus().subscribe(ReturnCallController.ReturnCallCallback.class,
                new ReturnCallController.ReturnCallCallback() {
                    @Override
                    public void onNewReturnCall(ReturnCallController.TransferedCall returnCall) {
                        if (returnCall != null) {
                            offered.add(returnCall);
                        }
                    }

                    @Override
                    public void onTransferedCallPickedUp(ReturnCallController.TransferedCall transferedCall) {
                    }

                    @Override
                    public void onTransferedCallListUpdated(List<ReturnCallController.TransferedCall> calls) {
                    }
                });

        // Anna (205) calls the operator's phone, which the fixture answers after two seconds
        assertNotNull(Pbx.get().originate("0812345205", "0812345201"));
        await(() -> tracker.getIncomingCall() != null && tracker.getIncomingCall().getCall().isLinked());
        Call redirected = tracker.getIncomingCall().getCall();

        // Bertil (204) never answers; overriding his diversion makes his phone ring
        tracker.redirectIncoming("0812345204", true, false);
        ReturnCallController.TransferedCall returnCall = offered.poll(10, TimeUnit.SECONDS);
        assertNotNull(returnCall);
        assertEquals("0812345204", returnCall.getRedirectDestination());

        assertTrue(telephony.returnCalls.pickupOldestReturnCall());
        await(() -> tracker.getIncomingCall() != null && tracker.getIncomingCall().getCall() != redirected
                && tracker.getIncomingCall().getCall().isLinked()
                && "0812345205".equals(tracker.getIncomingCall().getCall().getCallerId()));
        tracker.hangupIncoming();
        await(() -> !tracker.hasIncomingCall());
    }
}
