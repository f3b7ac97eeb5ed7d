/*
 * Stand-in for the maker's API library (not the maker's code): the asynchronous client of the
 * internal REST API, answered in-process by the stand-in backend (ApiServer). Each request is an
 * InternalApiRunnable whose first type argument names the resource interface it wants; execute
 * hands it the resource on a worker thread, reports the outcome to onResult or onError, and returns
 * a Future that completes with the result or fails with the cause itself. The credentials are
 * checked on every request, as with HTTP basic authentication.
 */
package se.valtatix.api.internal.client;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiClient {

    private static final Logger LOG = LoggerFactory.getLogger(ApiClient.class);

    /** A request: run gets the resource named by the first type argument. */
    public abstract static class InternalApiRunnable<R, T> {

        public abstract T run(R resource);

        public void onResult(T result) {
        }

        public void onError(ApiClientException e) {
        }
    }

    /** A failed request; the cause is what the resource threw. */
    public static class ApiClientException extends Exception {

        private static final long serialVersionUID = 1L;

        public ApiClientException(Throwable cause) {
            super(cause == null ? null : cause.toString(), cause);
        }
    }

    /** Told about each request, for logging. */
    public interface RequestListener {
        void onRequestStart(String request);

        void onRequestEnd(String request, long timeMs);
    }

    private static final AtomicInteger sThreadCount = new AtomicInteger();

    private final ApiServer mServer;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApiClient-" + sThreadCount.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile RequestListener mRequestListener;

    public ApiClient(String loginName, String password, Locale locale, boolean flag) {
        this(loginName, password, locale, flag, 0);
    }

    /**
     * A client of the user; it contacts nothing until the first request. The locale, flag and call
     * timeout have no effect on the in-process stand-in.
     */
    public ApiClient(String loginName, String password, Locale locale, boolean flag, int callTimeoutMillis) {
        mServer = new ApiServer(loginName, password);
    }

    /** Adds a header sent with every request (the stand-in logs the headers with each request). */
    public void addRequestHeader(String name, String value) {
        synchronized (mHeaders) {
            mHeaders.put(name, value);
        }
    }

    public void setRequestListener(RequestListener listener) {
        mRequestListener = listener;
    }

    /**
     * Runs the request on a worker thread. onResult gets the result (also null); on failure onError
     * gets an ApiClientException whose cause is the failure, and the Future fails with that cause.
     */
    public <R, T> Future<T> execute(final InternalApiRunnable<R, T> runnable) {
        final CompletableFuture<T> future = new CompletableFuture<>();
        final Class<?> resourceType = resourceType(runnable);
        final String name = resourceType.getSimpleName();
        mExecutor.execute(() -> {
            RequestListener listener = mRequestListener;
            long start = System.currentTimeMillis();
            if (listener != null) {
                listener.onRequestStart(name);
            }
            T result;
            try {
                LOG.debug("Request to {} with headers {}", name, headers());
                @SuppressWarnings("unchecked")
                R resource = (R) mServer.resource(resourceType);
                result = runnable.run(resource);
            } catch (Throwable t) {
                end(listener, name, start);
                try {
                    runnable.onError(new ApiClientException(t));
                } catch (RuntimeException e) {
                    LOG.warn("onError of a request to " + name + " failed", e);
                }
                future.completeExceptionally(t);
                return;
            }
            end(listener, name, start);
            try {
                runnable.onResult(result);
            } catch (RuntimeException e) {
                LOG.warn("onResult of a request to " + name + " failed", e);
            }
            future.complete(result);
        });
        return future;
    }

    private Map<String, String> headers() {
        synchronized (mHeaders) {
            return new LinkedHashMap<>(mHeaders);
        }
    }

    private static void end(RequestListener listener, String name, long start) {
        if (listener != null) {
            listener.onRequestEnd(name, System.currentTimeMillis() - start);
        }
    }

    /** The class of the first type argument of the runnable's (anonymous) class. */
    private static Class<?> resourceType(InternalApiRunnable<?, ?> runnable) {
        for (Class<?> c = runnable.getClass(); c != null && c != InternalApiRunnable.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == InternalApiRunnable.class) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
                if (arg instanceof ParameterizedType) {
                    return (Class<?>) ((ParameterizedType) arg).getRawType();
                }
            }
        }
        throw new IllegalArgumentException("The request does not name its resource: " + runnable.getClass());
    }
}
