/*
 * Checks that tryExecute runs a task and returns true while the wrapper holds its executor. After
 * releaseApplicationResources it returns false, does not run the task and throws nothing.
 */
package se.valtatix.tdp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ExecutorWrapperTest {

    @Test
    void tryExecuteRunsTasksUntilReleasedAndThenRefusesWithoutThrowing() throws Exception {
        ExecutorWrapper executor = new ExecutorWrapper(Executors.newSingleThreadScheduledExecutor());
        CountDownLatch ran = new CountDownLatch(1);
        assertTrue(executor.tryExecute(ran::countDown));
        // Waiting on the latch proves the task actually ran, not only that it was accepted.
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        executor.releaseApplicationResources();
        AtomicBoolean lateTaskRan = new AtomicBoolean();
        assertFalse(executor.hasApplicationResources());
        assertFalse(executor.tryExecute(() -> lateTaskRan.set(true)));
        // The refused task must not have run.
        assertFalse(lateTaskRan.get());
    }
}
