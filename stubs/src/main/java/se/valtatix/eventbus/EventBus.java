/*
 * Stand-in for the maker's event bus library (not the maker's code). A publish/subscribe bus keyed
 * by listener interface: getProxy(iface) returns a java.lang.reflect.Proxy whose every call is
 * published to the listeners subscribed for iface at that moment. Delivery follows the method's
 * @Callback execution: SYNC runs on the publishing thread before the call returns, DEFAULT runs in
 * publish order on one daemon "bus thread", ASYNC runs on a small daemon pool. A listener that is
 * unsubscribed before a queued event reaches it no longer gets that event. An exception thrown by
 * one listener is logged and the others still get the event.
 */
package se.valtatix.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus
{
    private static final Logger LOG = LoggerFactory.getLogger(EventBus.class);

    /** How a callback is delivered relative to the publishing thread. */
    public enum Execution
    {
        /** On the bus thread, in publish order (the default). */
        DEFAULT,
        /** On the publishing thread, before the proxy call returns. */
        SYNC,
        /** On a pool thread, without ordering. */
        ASYNC
    }

    /** Marks a bus callback method and chooses its execution. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Callback
    {
        Execution execution() default Execution.DEFAULT;
    }

    private final ConcurrentHashMap<Class<?>, CopyOnWriteArrayList<Object>> mListeners = new ConcurrentHashMap<Class<?>, CopyOnWriteArrayList<Object>>();
    private final ConcurrentHashMap<Class<?>, Object> mProxies = new ConcurrentHashMap<Class<?>, Object>();
    private final ExecutorService mBusThread = Executors.newSingleThreadExecutor(new DaemonThreadFactory("eventbus"));
    private final ExecutorService mAsyncPool = Executors.newCachedThreadPool(new DaemonThreadFactory("eventbus-async"));

    /** Returns an object implementing iface; a call on it publishes that call to iface's listeners. */
    public <T> T getProxy(final Class<T> iface)
    {
        return iface.cast(mProxies.computeIfAbsent(iface, i -> Proxy.newProxyInstance(
                iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                    {
                        return invokeObjectMethod(iface, proxy, method, args);
                    }
                    publish(iface, method, args);
                    return null;
                })));
    }

    public <T> void subscribe(Class<T> iface, T listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("listener is null");
        }
        mListeners.computeIfAbsent(iface, i -> new CopyOnWriteArrayList<Object>()).addIfAbsent(listener);
    }

    public <T> void unsubscribe(Class<T> iface, T listener)
    {
        CopyOnWriteArrayList<Object> listeners = mListeners.get(iface);
        if (listeners != null)
        {
            // Identity, not equals, decides which entry goes.
            for (Object candidate : listeners)
            {
                if (candidate == listener)
                {
                    listeners.remove(candidate);
                    break;
                }
            }
        }
    }

    private void publish(final Class<?> iface, final Method method, final Object[] args)
    {
        CopyOnWriteArrayList<Object> listeners = mListeners.get(iface);
        if (listeners == null || listeners.isEmpty())
        {
            return;
        }
        final Object[] snapshot = listeners.toArray();
        Callback callback = method.getAnnotation(Callback.class);
        Execution execution = callback != null ? callback.execution() : Execution.DEFAULT;
        switch (execution)
        {
            case SYNC:
                deliver(iface, snapshot, method, args);
                break;
            case ASYNC:
                for (final Object listener : snapshot)
                {
                    mAsyncPool.execute(() -> deliver(iface, new Object[] { listener }, method, args));
                }
                break;
            default:
                mBusThread.execute(() -> deliver(iface, snapshot, method, args));
                break;
        }
    }

    private void deliver(Class<?> iface, Object[] snapshot, Method method, Object[] args)
    {
        for (Object listener : snapshot)
        {
            if (!isSubscribed(iface, listener))
            {
                continue;
            }
            try
            {
                method.setAccessible(true);
                method.invoke(listener, args);
            }
            catch (InvocationTargetException e)
            {
                LOG.error("Listener " + listener + " failed in " + iface.getName() + "." + method.getName(), e.getCause());
            }
            catch (Exception e)
            {
                LOG.error("Could not deliver " + iface.getName() + "." + method.getName() + " to " + listener, e);
            }
        }
    }

    private boolean isSubscribed(Class<?> iface, Object listener)
    {
        CopyOnWriteArrayList<Object> listeners = mListeners.get(iface);
        if (listeners != null)
        {
            for (Object candidate : listeners)
            {
                if (candidate == listener)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object invokeObjectMethod(Class<?> iface, Object proxy, Method method, Object[] args)
    {
        switch (method.getName())
        {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "EventBus proxy for " + iface.getName();
        }
    }
}
