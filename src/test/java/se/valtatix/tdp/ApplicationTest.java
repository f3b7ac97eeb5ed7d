/*
 * Exercises Application's component registry and event bus with no backend. One test registers two
 * ExecutorWrappers, the second naming the first as its dependency. Lookup by class returns the
 * second, and releasing resources shuts down both and empties the registry. The other test
 * publishes two events through a bus proxy while the first listener blocks, and removes the second
 * listener in between. Events must arrive in publish order, and the removed listener must get
 * neither event, not even the one published before its removal.
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    @Test
    void componentRegisteredBeforeItsDependencyWinsLookupAndReleaseEmptiesTheRegistry() {
        Application app = new Application();
        ExecutorWrapper shared = app.registerComponent(new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor()));
        // Passing shared as the dependency puts preferred ahead of it, so a lookup by class
        // returns preferred.
        ExecutorWrapper preferred = app.registerComponent(new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor()), shared);

        assertSame(preferred, app.getComponent(ExecutorWrapper.class));
        // Release returns true here and shuts down both executors. Afterwards findComponent
        // answers null, while getComponent throws NoSuchComponentException.
        assertTrue(app.releaseComponentResources());
        assertTrue(shared.isShutdown() && preferred.isShutdown());
        assertNull(app.findComponent(ExecutorWrapper.class));
        assertThrows(Application.NoSuchComponentException.class, () -> app.getComponent(ExecutorWrapper.class));
    }

    @Test
    void busDeliversInPublishOrderAndNotToListenersUnsubscribedMeanwhile() throws Exception {
        Application app = new Application();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        CountDownLatch unsubscribed = new CountDownLatch(1);
        ProfileControlEvents first = new Listener() {
            @Override
            public void customizeProfile(String userIdentifier, int profileId) {
                // Holds each delivery until the latch opens, for at most 5 s, so the second
                // listener is removed while the events are still pending.
                await(unsubscribed);
                received.add("first " + profileId);
            }
        };
        ProfileControlEvents second = new Listener() {
            @Override
            public void customizeProfile(String userIdentifier, int profileId) {
                received.add("second " + profileId);
            }
        };
        app.getEventBus().subscribe(ProfileControlEvents.class, first);
        app.getEventBus().subscribe(ProfileControlEvents.class, second);
        ProfileControlEvents publisher = app.getEventBus().getProxy(ProfileControlEvents.class);

        publisher.customizeProfile("201", 1);
        // The first listener holds the bus until the second is gone: the queued event must not reach it.
        app.getEventBus().unsubscribe(ProfileControlEvents.class, second);
        unsubscribed.countDown();
        publisher.customizeProfile("201", 2);

        // The first listener sees 1 and then 2. The 200 ms of silence after that shows the second
        // listener received nothing.
        assertEquals("first 1", received.poll(5, TimeUnit.SECONDS));
        assertEquals("first 2", received.poll(5, TimeUnit.SECONDS));
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Waits at most 5 s and ignores a timeout. An interrupt restores the thread's flag instead of
     * throwing, since customizeProfile cannot throw checked exceptions.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Empty bodies for the two methods the test never publishes, so each listener only overrides
     * customizeProfile.
     */
    private abstract static class Listener implements ProfileControlEvents {
        @Override
        public void activateIndefinite(String userIdentifier, int profileId, String operatornote) {
        }

        @Override
        public void activateUntil(String userIdentifier, int profileId, String operatornote, Date date) {
        }
    }
}
