/*
 * Runs a Runnable on the process main thread on macOS, where SWT must run there; on other systems
 * it runs directly on the caller's thread. On a Mac, the runnable runs inline when the caller is
 * already the main thread. Otherwise an Objective-C class RunOnMainLoop is made whose run selector
 * calls proc through an SWT Callback. Cocoa is asked to perform that selector on the main thread,
 * and the caller waits on a latch until proc has run. Cocoa internals are reached by reflection,
 * and static fields carry the runnable, callback and latch between the caller and proc.
 */
package se.valtatix.tdp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.internal.Callback;
import org.slf4j.LoggerFactory;

/**
 * SWT-application needs to be run on main thread in mac which is the reason this class exists.
 */
public final class SWTLauncher {

    /**
     * Counted down in proc's finally block, so the waiting caller is released even when the
     * runnable throws.
     */
    private static CountDownLatch mLatch;

    private static Callback mCallback;
    private static Runnable mRunnable;

    /**
     * Called by callback on mainloop
     */
    static long proc(long id, long sel) {
        // Entered from native code on the main thread with the message receiver and selector,
        // which are not used. The callback is disposed first because it serves a single handoff.
        // Any Throwable goes to the default uncaught-exception handler, or to the log if there is
        // none, so nothing is thrown back to the native caller. Returns 0.
        try {
            mCallback.dispose();
            mRunnable.run();
        } catch (Throwable t) {
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            if (h != null) {
                h.uncaughtException(Thread.currentThread(), t);
            } else {
                LoggerFactory.getLogger(SWTLauncher.class).error("Error", t);
            }
        } finally {
            mLatch.countDown();
        }
        return 0;
    }

    /**
     * Only fields needed by the launcher from {@link org.eclipse.swt.internal.cocoa.OS},
     * accessed reflectively.
     */
    private static class OS {

        /**
         * Selector and class pointers read once from static fields. A reflection failure becomes a
         * RuntimeException, which surfaces as ExceptionInInitializerError on first use of OS.
         */
        static final long sel_run, sel_alloc;

        static final Class<?> osClass;
        static final long class_NSObject;

        static {
            try {
                osClass = Class.forName("org.eclipse.swt.internal.cocoa.OS");

                sel_run = osClass.getField("sel_run").getLong(null);
                class_NSObject = osClass.getField("class_NSObject").getLong(null);
                sel_alloc = osClass.getField("sel_alloc").getLong(null);
            } catch (ReflectiveOperationException roe) {
                throw new RuntimeException(roe);
            }
        }

        static long objc_allocateClassPair(long l, String string, long l1)
                throws ReflectiveOperationException {
            // Each helper looks its method up on every call and invokes it statically with a null
            // receiver.
            Method m = osClass.getMethod("objc_allocateClassPair", long.class, String.class,
                    long.class);

            return (long) m.invoke(null, new Object[]{l, string, l1});
        }

        static boolean class_addMethod(long l, long l1, long l2, String string)
                throws ReflectiveOperationException {
            Method m = osClass.getMethod("class_addMethod", long.class, long.class, long.class,
                    String.class);

            return (boolean) m.invoke(null, new Object[]{l, l1, l2, string});
        }

        static void objc_registerClassPair(long l) throws ReflectiveOperationException {
            Method m = osClass.getMethod("objc_registerClassPair", long.class);

            m.invoke(null, new Object[]{l});
        }

        public static long method_setImplementation(long l, long l1)
                throws ReflectiveOperationException {
            Method m = osClass.getMethod("method_setImplementation", long.class, long.class);

            return (long) m.invoke(null, new Object[]{l, l1});
        }

        private static long class_getInstanceMethod(long l, long l1)
                throws ReflectiveOperationException {
            Method m = osClass.getMethod("class_getInstanceMethod", long.class, long.class);

            return (long) m.invoke(null, new Object[]{l, l1});
        }

        public static long objc_msgSend(long l, long l1) throws ReflectiveOperationException {
            Method m = osClass.getMethod("objc_msgSend", long.class, long.class);

            return (long) m.invoke(null, new Object[]{l, l1});
        }

        public static long objc_lookUpClass(String string) throws ReflectiveOperationException {
            Method m = osClass.getMethod("objc_lookUpClass", String.class);

            return (long) m.invoke(null, new Object[]{string});
        }
    }

    /**
     * Only methods needed by the launcher from {@link org.eclipse.swt.internal.cocoa.NSObject},
     * accessed reflectively.
     */
    private static class NSObject {

        static Object ctor(long id) throws ReflectiveOperationException {
            // Wraps a raw object pointer in SWT's NSObject wrapper so its instance methods can be
            // invoked.
            Class<?> nsObjectClass = Class.forName("org.eclipse.swt.internal.cocoa.NSObject");

            Constructor<?> ctor = nsObjectClass.getConstructor(long.class);

            Object nsObject = ctor.newInstance(new Object[]{id});
            return nsObject;
        }

        static Object init(Object nsObject) throws ReflectiveOperationException {
            Method m = nsObject.getClass().getMethod("init");

            return m.invoke(nsObject, new Object[]{});
        }

        static void performSelectorOnMainThread(Object nsObject, long l, boolean bln)
                throws ReflectiveOperationException {
            Class<?> cocoaIdClass = Class.forName("org.eclipse.swt.internal.cocoa.id");

            Method m = nsObject.getClass().getMethod("performSelectorOnMainThread", long.class,
                    cocoaIdClass, boolean.class);

            // The argument object is null. The boolean is the wait flag, and runOnMainLoop passes
            // false, so this returns at once and the latch does the waiting.
            m.invoke(nsObject, new Object[]{l, null, bln});
        }

        static void release(Object nsObject) throws ReflectiveOperationException {
            Method m = nsObject.getClass().getMethod("release");

            m.invoke(nsObject, new Object[]{});
        }

    }

    /**
     * Initializes on mainloop
     */
    private static void runOnMainLoop() throws ReflectiveOperationException {
        // A fresh latch and callback are made per handoff; the 2 matches proc's two long
        // parameters.
        mLatch = new CountDownLatch(1);
        final String className = "RunOnMainLoop";
        mCallback = new Callback(SWTLauncher.class, "proc", 2);
        long cls = OS.objc_lookUpClass(className);

        // A lookup result of 0 means the class is not registered yet. The first use makes an
        // NSObject subclass with a run method of type encoding "@:" bound to the callback address.
        // Later uses call method_setImplementation with the class's run method and the new address,
        // because the previous callback was disposed in proc.
        if (cls == 0) {
            cls = OS.objc_allocateClassPair(OS.class_NSObject, className, 0);

            OS.class_addMethod(cls, OS.sel_run, mCallback.getAddress(), "@:");
            OS.objc_registerClassPair(cls);
        } else {
            OS.method_setImplementation(OS.class_getInstanceMethod(cls, OS.sel_run),
                    mCallback.getAddress());
        }

        // Allocates, wraps and initialises an instance, queues run on the main thread, then
        // releases this side's reference.
        long id = OS.objc_msgSend(cls, OS.sel_alloc);
        Object nsObject = NSObject.ctor(id);
        NSObject.init(nsObject);
        NSObject.performSelectorOnMainThread(nsObject, OS.sel_run, false);
        NSObject.release(nsObject);

        try {
            // An interrupt ends the wait early, possibly before the runnable has run.
            mLatch.await();
        } catch (InterruptedException e) {
        }
    }

    /**
     * is mainthread check reflectively
     */
    private static void runOnMainThread(Runnable runnable) throws Exception {
        Class<?> nsThread = Class.forName("org.eclipse.swt.internal.cocoa.NSThread");
        Method isMainThread = nsThread.getMethod("isMainThread");
        // Static NSThread call reporting whether the current thread is the process main thread.
        Boolean result = (Boolean) isMainThread.invoke(null);

        if (result) {
            runnable.run();
        } else {
            // Stored for proc to run, since the native callback cannot take the runnable as an
            // argument.
            mRunnable = runnable;
            runOnMainLoop();
        }
    }

    /**
     * Runs the runnable on the mainthread, has mac specific launch
     */
    public static void execute(Runnable r) throws Exception {
        // only mac needs special launching
        if (OSDetect.isMac()) {
            runOnMainThread(r);
        } else {
            r.run(); //non-mac, just launch
        }
    }
}
