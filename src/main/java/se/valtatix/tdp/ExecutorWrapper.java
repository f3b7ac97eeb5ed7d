/*
 * A ScheduledExecutorService that hands every call on to the executor it wraps, and an application
 * component that shuts that executor down when the application releases its resources. Tasks are
 * wrapped so that an exception escaping a task is logged instead of disappearing into a Future
 * nobody reads; the exception still reaches the Future, and a periodic task still stops on it.
 * tryExecute is execute for callers that may run after shutdown: it returns false instead of
 * throwing RejectedExecutionException.
 */
package se.valtatix.tdp;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorWrapper implements ScheduledExecutorService, Application.ApplicationComponent
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorWrapper.class);

    private final ScheduledExecutorService mDelegate;

    public ExecutorWrapper(ScheduledExecutorService delegate)
    {
        mDelegate = delegate;
    }

    /**
     * Executes the task unless the executor has been shut down.
     *
     * @return false if the task was rejected, e.g. because the application is shutting down
     */
    public boolean tryExecute(Runnable command)
    {
        try
        {
            execute(command);
            return true;
        }
        catch (RejectedExecutionException e)
        {
            LOGGER.info("Task rejected, executor is shut down: " + command);
            return false;
        }
    }

    private static Runnable logging(final Runnable task)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    task.run();
                }
                catch (RuntimeException | Error e)
                {
                    LOGGER.error("Uncaught error in task " + task, e);
                    throw e;
                }
            }
        };
    }

    private static <T> Callable<T> logging(final Callable<T> task)
    {
        return new Callable<T>()
        {
            @Override
            public T call() throws Exception
            {
                try
                {
                    return task.call();
                }
                catch (Exception | Error e)
                {
                    LOGGER.error("Uncaught error in task " + task, e);
                    throw e;
                }
            }
        };
    }

    @Override
    public void execute(Runnable command)
    {
        mDelegate.execute(logging(command));
    }

    @Override
    public Future<?> submit(Runnable task)
    {
        return mDelegate.submit(logging(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result)
    {
        return mDelegate.submit(logging(task), result);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task)
    {
        return mDelegate.submit(logging(task));
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit)
    {
        return mDelegate.schedule(logging(command), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit)
    {
        return mDelegate.schedule(logging(callable), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit)
    {
        return mDelegate.scheduleAtFixedRate(logging(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit)
    {
        return mDelegate.scheduleWithFixedDelay(logging(command), initialDelay, delay, unit);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException
    {
        return mDelegate.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException
    {
        return mDelegate.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException
    {
        return mDelegate.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        return mDelegate.invokeAny(tasks, timeout, unit);
    }

    @Override
    public void shutdown()
    {
        mDelegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow()
    {
        return mDelegate.shutdownNow();
    }

    @Override
    public boolean isShutdown()
    {
        return mDelegate.isShutdown();
    }

    @Override
    public boolean isTerminated()
    {
        return mDelegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
    {
        return mDelegate.awaitTermination(timeout, unit);
    }

    /** Stops the executor; running tasks are interrupted and queued ones dropped. */
    @Override
    public void releaseApplicationResources()
    {
        mDelegate.shutdownNow();
    }

    @Override
    public boolean hasApplicationResources()
    {
        return !mDelegate.isShutdown();
    }
}
