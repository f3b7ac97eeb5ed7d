/*
 * Writes application log4j output to size-limited rolling files in a per-application temp
 * directory. Rolled-over files are renamed to "pending-..." files, and a listener is handed the
 * list of pending files. Several processes can share the directory, so lock files coordinate them:
 * a shared lock serialises construction and notification across processes, and a per-instance lock
 * marks a live writer. Files left by instances that no longer hold their lock are adopted or
 * reported as orphans. A daemon thread drains an action queue: it notifies the listener on
 * request, forces a timed rollover when the queue stays idle for the timeout, and stops once close
 * clears the running flag and wakes it.
 */
package se.valtatix.tdp.debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.topclient.Utils;

public class ReportingAppender extends RollingFileAppender
{
    public static final int MAX_PENDING_FILES = 5;
    /**
     * NOOP only wakes the rollover thread so it re-checks mIsRunning; ROLLOVER asks it to notify
     * the listener. Both are compared by identity.
     */
    private static final Object NOOP = new Object();
    private static final Object ROLLOVER = new Object();

    /**
     * Random per class load, and shared by every appender in this JVM; generateUniqueId adds a
     * counter to it so that each appender still gets a distinct id.
     */
    private static final String INSTANCE_ID = UUID.randomUUID()
            .toString()
            .replace("-", "");
    private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger(0);

    private static String generateUniqueId()
    {
        return Utils.MD5Sum(INSTANCE_ID + INSTANCE_COUNT.incrementAndGet());
    }

    /**
     * 60 * 60 * 1000 = 3,600,000 ms. This is how long the rollover thread may wait for a queued
     * action before it forces a TIMER rollover.
     */
    private static final long DEFAULT_ROLLOVER_TIMEOUT_MS = 60 * 60 * 1000; // 1 hour
    private static final long SHUTDOWN_TIMEOUT_MS = 500;

    private static final String VERSION_REGEX = "(SNAPSHOT|[a-f0-9]{40})";
    public static final String LOG_FORMAT = "%d %p %c{2} [%t] %m %n";

    private static final String LOGFILE_SUFFIX = ".tvx";
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in int arithmetic before it is
     * widened to long.
     */
    private static final long MAX_FILE_LIFETIME_MS = 7 * 24 * 60 * 60 * 1000; // 7 days
    /**
     * Normal backup depth and size; appendCrashLog raises them to the DEBUG_ values for the crash
     * dump and restores them afterwards.
     */
    private static final int MAX_LOG_FILES = 1;
    private static final int DEBUG_MAX_LOG_FILES = 5;
    private static final String MAX_FILE_SIZE = "64KB";
    private static final String DEBUG_MAX_FILE_SIZE = "20MB";

    /**
     * Regex that recognises pending files of this application: the id must be 32 hex chars, then a
     * version, then a numeric timestamp, then one of the report reasons.
     */
    private final String mPendingMatcher;
    private final String mUniqueId;
    /**
     * Ids of other instances whose lock was found held by someone else. Their pending files and
     * orphan logs are left alone. The set is filled by removeStaleLockFiles and getPending and is
     * cleared only at construction.
     */
    private final Set<String> mSkipInstanceIds;
    private final long mTimerTimeoutMs;
    private final File mLogDirectory;
    private final String mApplicationname;

    private void error(String error)
    {
        error(error, null);
    }

    /**
     * Prefixes the message with this appender's id so that output from several instances sharing
     * log4j's internal log can be told apart.
     */
    private void error(String error, Throwable t)
    {
        LogLog.error(mUniqueId + ": " + error, t);
    }

    private void warn(String warn)
    {
        warn(warn, null);
    }

    private void warn(String warn, Throwable t)
    {
        LogLog.warn(mUniqueId + ": " + warn, t);
    }

    /**
     * Cross-process mutex backed by an OS file lock on a named file. The file exists while the
     * lock is held, and a successful release deletes it.
     */
    public static class InternalFileLock
    {
        private final File mFile;

        public InternalFileLock(String filename)
        {
            mFile = new File(filename);
            // deleteOnExit is registered only when this object created the path's first use; a
            // lock file already on disk is left for release to remove.
            if(!mFile.exists()) mFile.deleteOnExit();
        }

        public synchronized boolean fileExists()
        {
            return mFile.exists();
        }

        /**
         * Returns true only if this call newly acquired the lock. A second call on an object that
         * already holds a valid lock returns false. Another holder in a different process makes
         * tryLock return null; another holder in this JVM throws OverlappingFileLockException.
         * Both give false.
         */
        public synchronized boolean tryTake()
        {
            boolean valid = false;

            if(mFileLock == null || !mFileLock.isValid())
            {
                // Allocate the file
                try
                {
                    mFileChannel = new RandomAccessFile(mFile, "rw").getChannel();
                    try
                    {
                        mFileLock = mFileChannel.tryLock();
                        valid = (mFileLock != null && mFileLock.isValid());
                    }
                    catch(OverlappingFileLockException e)
                    {
                        // Never mind; failed
                        LogLog.warn(this +": Lock " + mFile.getName() + " is already in use");
                    }
                    catch(IOException ioe)
                    {
                        // Never mind; failed
                        LogLog.error(this+": Failed to create lock " + mFile.getName(), ioe);
                    }
                    finally
                    {
                        // The channel is kept open only while the lock is held, so failed attempts
                        // do not leak file handles.
                        if(!valid)
                        {
                            try
                            {
                                mFileChannel.close();
                            }
                            catch(IOException e)
                            {
                                LogLog.error(this+": Failed to close channel after file lock failed");
                            }
                        }
                    }
                }
                catch(FileNotFoundException e)
                {
                    // Never mind; failed
                    LogLog.error(this+": Failed to allocate lock file channel", e);
                }
            }

            return valid;
        }

        /**
         * Does nothing and returns false unless this object holds a valid lock. Otherwise it
         * unlocks, closes the channel and deletes the file, and returns true only if all three
         * steps succeeded. Each step is attempted even if an earlier one failed.
         */
        public synchronized boolean release()
        {
            boolean successLock = false;
            boolean successChannel = false;
            boolean successFile = false;

            if(mFileLock != null && mFileLock.isValid())
            {
                if(mFileLock != null)
                {
                    try
                    {
                        mFileLock.release();
                        successLock = true;
                    }
                    catch(IOException e)
                    {
                        LogLog.error("Failed to release file lock", e);
                    }
                    finally
                    {
                        mFileLock = null;
                    }
                }

                if(mFileChannel != null)
                {
                    try
                    {
                        mFileChannel.close();
                        successChannel = true;
                    }
                    catch(IOException e)
                    {
                        LogLog.error("Failed to close access file", e);
                    }
                    finally
                    {
                        mFileChannel = null;
                    }
                }

                if(mFile != null && mFile.exists())
                {
                    successFile = mFile.delete();
                }

                if(!successLock || !successChannel || !successFile)
                {
                    LogLog.error("Error releasing lock "+mFile.getName()+" ("+successLock+"/"+successChannel+"/"+successFile+")");
                }
            }

            return successLock && successChannel && successFile;
        }

        private FileLock mFileLock = null;
        private FileChannel mFileChannel = null;
    }

    /**
     * Uses the one-hour default timer, so a report is rolled at least hourly while idle.
     */
    public static ReportingAppender create(String applicationname) throws IOException
    {
        return create(applicationname, DEFAULT_ROLLOVER_TIMEOUT_MS);
    }

    public static ReportingAppender create(String applicationname, long timerTimeoutMs) throws IOException
    {
        PatternLayout layout = new PatternLayout(LOG_FORMAT);

        File logdir = getLogdir(applicationname);
        logdir.mkdirs();

        String uniqueId = generateUniqueId();

        // A fresh lock object for the directory's shared lock. The appender itself uses a separate
        // one, so within one JVM the two contend through OverlappingFileLockException.
        InternalFileLock sharedLock = new InternalFileLock(getSharedLockFile(logdir).getAbsolutePath());

        try
        {
            // Up to 10 attempts 50 ms apart, about half a second in all. The constructor runs only
            // while the shared lock is held, so its stale-lock cleanup and orphan adoption cannot
            // interleave with another process's notification or construction.
            for(int i=0; i<10; i++)
            {
                if(sharedLock.tryTake())
                {
                    try
                    {
                        return new ReportingAppender(applicationname, layout, logdir, uniqueId, timerTimeoutMs);
                    }
                    finally
                    {
                        // Released even if the constructor throws, so a failed start never leaves
                        // the directory locked.
                        sharedLock.release();
                    }
                }
                else
                {
                    Thread.sleep(50);
                }
            }
        }
        catch(InterruptedException e)
        {
            LogLog.error("Interrupted while attempting to take shared lock", e);
        }

        // Reached when every attempt failed or the wait was interrupted.
        throw new IllegalStateException("Unable to take shared lock when starting Appender "+uniqueId);
    }

    private ReportingAppender(String applicationname, PatternLayout layout, File directory, final String uniqueId, final long timerTimeoutMs) throws IOException
    {
        // The log file is named app-id-gitsha.tvx in the log directory and is opened in append
        // mode. getPending and removeStaleLockFiles split names on '-' and expect the id as the
        // third token, so the application name must not contain '-'.
        super(layout, new File(directory, applicationname + '-' + uniqueId + '-' + se.valtatix.tdp.Utils.getGitSha1() + LOGFILE_SUFFIX).getAbsolutePath(), true);

        mUniqueId = uniqueId;
        mSkipInstanceIds = new HashSet<>();

        setThreshold(Level.INFO);
        setMaxBackupIndex(MAX_LOG_FILES);
        setMaxFileSize(MAX_FILE_SIZE);
        // INSTANCE_ID is the same for all appenders in this JVM, so they all share this name.
        setName("reportingappender-" + INSTANCE_ID);

        mTimerTimeoutMs = timerTimeoutMs;
        mLogDirectory = directory;
        mApplicationname = applicationname;

        // For example, "pending-app-<32 hex>-SNAPSHOT-1700000000000-TIMER" matches; the reason
        // alternatives come from getReportReasonMatch.
        mPendingMatcher = "pending-" + mApplicationname + "-[a-fA-F0-9]{32}-" + VERSION_REGEX + "-[0-9]+-" + getReportReasonMatch();

        mSharedLock = new InternalFileLock(getSharedLockFile(mLogDirectory).getAbsolutePath());

        mInstanceLock = new InternalFileLock(getLockFile(mUniqueId).getAbsolutePath());
        // Holding our own lock for the appender's lifetime is what marks this instance as live to
        // other processes. If it cannot be taken, construction fails.
        if(mInstanceLock.tryTake())
        {
            // Clean up old lock files
            removeStaleLockFiles();

            // Assimilate orphaned log-files
            assimilateOrphans();

            // Timer thread
            new Thread()
            {
                {
                    setName(ReportingAppender.this.getName() + "-rollover-thread");
                    setDaemon(true);
                }

                @Override
                public void run()
                {
                    try
                    {
                        do
                        {
                            // A ROLLOVER item triggers notification; a timeout with nothing queued
                            // (null) forces a TIMER rollover, which itself enqueues ROLLOVER so
                            // the next loop notifies. NOOP falls through to the mIsRunning check.
                            Object o = mActionQueue.poll(mTimerTimeoutMs, TimeUnit.MILLISECONDS);
                            if(o == ROLLOVER)
                            {
                                notifyRollOver();
                            }
                            else if(o == null)
                            {
                                onTimerOccurred();
                            }
                        } while(mIsRunning);
                    }
                    catch(InterruptedException e)
                    {
                        ReportingAppender.this.error("Roll over thread was interrupted", e);
                    }
                    catch(Throwable t)
                    {
                        ReportingAppender.this.error("An unrecoverable error occurred on rollover-thread", t);
                    }
                    finally
                    {
                        // Counted down on every exit path so that close never waits longer than
                        // its timeout for this thread.
                        mShutdownLatch.countDown();
                        if(mIsRunning)
                        {
                            ReportingAppender.this.warn("ReportingAppender's internal thread is shutting down erroneously");
                        }
                    }
                }
            }.start();
        }
        else
        {
            throw new IllegalStateException("Unable to aquire instance lock for "+mUniqueId+" when creating appender");
        }
    }

    public String getApplicationName()
    {
        return mApplicationname;
    }

    public String getUniqueId()
    {
        return mUniqueId;
    }

    /**
     * True when construction or a later getPending found another instance's lock still held.
     */
    public boolean existingInstances()
    {
        return !mSkipInstanceIds.isEmpty();
    }

    /**
     * Hands only the first existing backup to pending: with a base name of app-id-sha.tvx it
     * checks .0, then .1, up to the backup index. With the normal index of 1 that is the .1 file
     * just produced by rollover.
     */
    private void moveRolledOverToPending(HomeClient.ReportReason reason)
    {
        ArrayList<String> filenames = new ArrayList<>();

        String filename = getFile();
        if(filename != null)
        {
            // Move the first existing file in the backlog to pending
            for(int index=0; index<=getMaxBackupIndex(); index++)
            {
                File file = new File(filename + '.' + index);
                if(file.exists())
                {
                    filenames.add(moveToPending(file.getAbsolutePath(), reason).getAbsolutePath());
                    return;
                }
            }
        }
    }

    private String getReportReasonMatch()
    {
        // For reasons ROLLOVER and TIMER this would build "(ROLLOVER|TIMER)", in the enum's
        // declaration order.
        StringBuilder sb = new StringBuilder("(");
        for(HomeClient.ReportReason rr : HomeClient.ReportReason.values())
        {
            if(sb.length() > 1) sb.append("|");
            sb.append(rr.toString());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Also entered by log4j's size-triggered rollover, so size overflows are reported with reason
     * ROLLOVER, or DEBUG_CRASH while mForceRuntime is set.
     */
    @Override
    public synchronized void rollOver()
    {
        internalRollOver();
        moveRolledOverToPending(HomeClient.ReportReason.ROLLOVER);
        mActionQueue.add(ROLLOVER);
    }

    private synchronized void internalRollOver()
    {
        if(getFile() == null) return;
        // If the current file is missing, the first super call reopens it, so the second call has
        // a current file to shift into the .1 backup.
        if(!new File(getFile()).exists()) super.rollOver();
        super.rollOver();
    }

    private synchronized void rollOverAndNotify(HomeClient.ReportReason reason)
    {
        internalRollOver();
        moveRolledOverToPending(reason);
        mActionQueue.add(ROLLOVER);
    }

    private final AtomicReference<RollOverListener> mRollOverListenerRef = new AtomicReference<>();

    /**
     * Enqueues a notification so that a newly set listener promptly receives the files that are
     * already pending.
     */
    public void setRollOverListener(RollOverListener listener)
    {
        mRollOverListenerRef.set(listener);
        mActionQueue.add(ROLLOVER);
    }

    /**
     * First flushes the normal log to pending as RUNTIME_ERROR. It then writes the events into a
     * fresh file with a 20MB limit and five backups, and rolls that out as well. While
     * mForceRuntime is set, every file moved to pending, including size-triggered ones, is
     * labelled DEBUG_CRASH. The finally block restores the normal limits even if appending throws.
     */
    public void appendCrashLog(List<LoggingEvent> events)
    {
        if(events.isEmpty()) return;

        try
        {
            setMaxBackupIndex(DEBUG_MAX_LOG_FILES);
            rollOverAndNotify(HomeClient.ReportReason.RUNTIME_ERROR);
            mForceRuntime = true;
            setMaxFileSize(DEBUG_MAX_FILE_SIZE);
            for(LoggingEvent event : events)
            {
                append(event);
            }
            rollOverAndNotify(HomeClient.ReportReason.DEBUG_CRASH);
        }
        finally
        {
            setMaxFileSize(MAX_FILE_SIZE);
            mForceRuntime = false;
            setMaxBackupIndex(MAX_LOG_FILES);
        }
    }

    private void onTimerOccurred()
    {
        rollOverAndNotify(HomeClient.ReportReason.TIMER);
    }

    public void onUserInitiatedReport()
    {
        rollOverAndNotify(HomeClient.ReportReason.USER_INITIATED);
    }

    public void onUserLogout()
    {
        rollOverAndNotify(HomeClient.ReportReason.LOGOUT);
    }

    private InternalFileLock mInstanceLock;
    private InternalFileLock mSharedLock;

    private File getLockFile(String uid)
    {
        return new File(mLogDirectory, "lock-" + mApplicationname + '-' + uid);
    }

    private static File getSharedLockFile(File dir)
    {
        return new File(dir, "lock-shared");
    }

    private volatile boolean mIsRunning = true;
    private volatile boolean mForceRuntime = false;
    private final LinkedBlockingQueue<Object> mActionQueue = new LinkedBlockingQueue<>();
    private final CountDownLatch mShutdownLatch = new CountDownLatch(1);
    private volatile long mDiscardedPendingCount = 0;

    /**
     * Runs on the rollover thread. Under the shared lock, only one process at a time gathers
     * pending files, hands them to the listener and ages out old files. If the lock is busy, this
     * round is skipped until the next ROLLOVER item arrives.
     */
    private void notifyRollOver()
    {
        if(mSharedLock.tryTake())
        {
            try
            {
                RollOverListener listener = mRollOverListenerRef.get();
                if(listener != null)
                {
                    List<String> files = getPending(mLogDirectory);

                    listener.onRollOver(files.toArray(new String[files.size()]));
                }
                else
                {
                    error("No roll over listener being notified");
                }

                removeAgedLogFiles();
            }
            finally
            {
                if(!mSharedLock.release())
                {
                    error("Failed to release shared file lock");
                }
            }
        }
        else
        {
            warn("Failed to take shared pending file lock. Skipping roll over this time.");
        }
    }

    /**
     * Collects this application's pending files: always our own, plus those of instances whose
     * lock can be taken, meaning the instance is not running. An instance whose lock is held goes
     * on the skip list and is not probed again. Taking and releasing a free lock also deletes its
     * lock file.
     */
    private List<String> getPending(File dir)
    {
        List<String> pending = new ArrayList<>();

        File[] listFiles = dir.listFiles();
        if(listFiles != null)
            for(File f : listFiles)
                if(f.isFile() && f.getName().matches(mPendingMatcher))
                {
                    // The name's third '-' token is the id; for example "pending-app-<id>-..."
                    // yields <id>.
                    String uid = f.getName().split("-")[2];
                    if(uid.equals(mUniqueId))
                    {
                        // Include our own pending files in case we crashed
                        pending.add(f.getAbsolutePath());
                    }
                    else if(!mSkipInstanceIds.contains(uid))
                    {
                        // Test all other pending files with their corresponding lock-file
                        InternalFileLock instanceLock = new InternalFileLock(getLockFile(uid).getAbsolutePath());
                        if(instanceLock.tryTake())
                        {
                            try
                            {
                                // Include files matching this application name with no corresponding lock
                                pending.add(f.getAbsolutePath());
                            }
                            finally
                            {
                                instanceLock.release();
                            }
                        }
                        else
                        {
                            LogLog.warn("Found in-use lock file " + uid + ", adding to skip list");
                            mSkipInstanceIds.add(uid);
                        }
                    }
                }

        // Eliminate old pending files if too many
        Collections.sort(pending);
        // Keeps only the last 5 by path order. For example, 8 pending files give removeUntil 3, so
        // the three lowest-sorting paths are deleted. Within one id and version these are the
        // oldest timestamps. An entry is dropped from the list even if its delete fails.
        int removeUntil = pending.size() -  MAX_PENDING_FILES;
        if(removeUntil > 0)
            for(int i=0; i<removeUntil; i++)
            {
                File r = new File(pending.remove(0));
                if(r.delete())
                {
                    mDiscardedPendingCount ++;
                    warn("Discarding pending file (#" + mDiscardedPendingCount + "): " + r.getName());
                }
            }

        return pending;
    }

    /**
     * Cuts at the first '.', so "app-id-sha.tvx.1" and "app-id-sha.tvx" both become "app-id-sha";
     * the timestamp added by moveToPending keeps the pending names apart.
     */
    private static String stripSuffix(String filename)
    {
        int i = filename.indexOf('.');
        if(i != -1) return filename.substring(0, i);
        return filename;
    }

    /**
     * Deletes this application's log and pending files in the log directory whose last
     * modification is more than 7 days old. In sandbox mode the log directory is the system temp
     * directory itself.
     */
    private void removeAgedLogFiles()
    {
        long now = System.currentTimeMillis();

        File[] listFiles = mLogDirectory.listFiles();
        if(listFiles != null)
            for(File file : listFiles)
            {
                String name = file.getName();
                if(!name.startsWith(mApplicationname + '-') && !name.startsWith("pending-" + mApplicationname + '-')) continue;
                long lastModified = file.lastModified();
                long delta = now - lastModified;
                if(delta > MAX_FILE_LIFETIME_MS)
                {
                    if(file.delete())
                    {
                        warn("Removed old file "+file.getName()+" that was "+delta+"ms old");
                    }
                    else
                    {
                        error("Failed to remove old file "+file.getName()+" that was "+delta+"ms old");
                    }
                }
            }
    }

    /**
     * Lock names have the form lock-app-id, which is three '-' tokens; "lock-shared" has two and
     * is ignored, as is our own id. A lock that can be taken belongs to a dead instance, and
     * releasing it deletes the file. A held lock marks a live instance, whose id is skipped.
     */
    private void removeStaleLockFiles()
    {
        mSkipInstanceIds.clear();

        File[] listFiles = mLogDirectory.listFiles();
        if(listFiles != null)
            for(File file : listFiles)
            {
                String[] tokens = file.getName().split("-");
                if(tokens.length == 3 &&
                        "lock".equals(tokens[0]) &&
                        !mUniqueId.equals(tokens[2]))
                {
                    String uuid = tokens[2];
                    File lockfile = getLockFile(uuid);
                    InternalFileLock ifl = new InternalFileLock(lockfile.getAbsolutePath());

                    if(ifl.tryTake())
                    {
                        if(!ifl.release())
                        {
                            error("Failed to remove stale lock file "+lockfile.getName());
                        }
                    }
                    else
                    {
                        mSkipInstanceIds.add(uuid);
                        warn("Found in-use lock file "+lockfile.getName());
                    }
                }
            }
    }

    /**
     * A missing lock file means not running. An existing file is probed by taking it; success
     * means no one holds it, and the release then deletes it.
     */
    public boolean isInstanceRunning(String uniqueid)
    {
        boolean running = false;

        File lockFile = getLockFile(uniqueid);
        if(lockFile.exists())
        {
            InternalFileLock ifl = new InternalFileLock(lockFile.getAbsolutePath());

            if(ifl.tryTake())
            {
                if(!ifl.release())
                {
                    error("Failed to release file lock");
                }
            }
            else
            {
                running = true;
            }
        }

        return running;
    }

    /**
     * Adopts JVM fatal-error logs named hs_err_pid<digits>.log from the given directory by
     * renaming them into pending files with reason CRASH under the given id. A log that cannot be
     * renamed is deleted so it is not retried forever.
     */
    private boolean moveCrashToLogDir(File dir, String uid)
    {
        boolean moved = false;

        File[] listFiles = dir.listFiles();
        if(listFiles != null)
            for(File file : listFiles)
            {
                if(file.getName().matches("^hs_err_pid[0-9]+.log$"))
                {
                    File newfile = new File(mLogDirectory,
                            String.format("pending-%s-%s-%d-%s",
                                    mApplicationname,
                                    uid,
                                    file.lastModified(),
                                    HomeClient.ReportReason.CRASH.toString()));
                    if(file.renameTo(newfile))
                    {
                        moved = true;
                    }
                    else
                    {
                        error("Failed to consume native crash log");
                        if(file.delete())
                        {
                            warn("Deleted unconsumed native crash log");
                        }
                        else
                        {
                            error("Failed to delete unconsumed native crash log");
                        }
                    }
                }
            }

        return moved;
    }

    /**
     * Renames the file to pending-<base>-<now ms>-<reason> in the log directory. The new File is
     * returned even when the rename fails, and that failure is only logged.
     */
    private File moveToPending(String filename, HomeClient.ReportReason reason)
    {
        if(mForceRuntime) reason = HomeClient.ReportReason.DEBUG_CRASH;

        File oldfile = new File(filename);
        File newfile = new File(mLogDirectory,
                String.format("pending-%s-%d-%s", stripSuffix(oldfile.getName()), System.currentTimeMillis(), reason));

        if(!oldfile.renameTo(newfile))
        {
            error("Failed to move '" + oldfile.getName() + "' (exists? " + oldfile.exists() + ") to '" + newfile.getName() + "' (exists? " + newfile.exists() + ")");
        }

        return newfile;
    }

    /**
     * Adopts current .tvx logs of other instances. The id used for the lock check is the second
     * '-' token of the name. Skipped ids and logs whose lock cannot be taken are left in place.
     */
    private void assimilateOrphans()
    {
        File[] listFiles = mLogDirectory.listFiles();
        if(listFiles != null)
            for(File file : listFiles)
            {
                String name = file.getName();
                if(name.endsWith(LOGFILE_SUFFIX) && !name.contains(mUniqueId))
                {
                    String app = name.substring(0, name.indexOf('-'));
                    String uid = name.split("-")[1];

                    InternalFileLock ifl = new InternalFileLock(getLockFile(uid).getAbsolutePath());

                    if(!mSkipInstanceIds.contains(uid) && ifl.tryTake())
                        try
                        {
                            // Get rollovers
                            for(int i = 1; i > 0; i--)
                            {
                                File other = new File(mLogDirectory, name + '.' + i);
                                if(other.exists())
                                {
                                    moveToPending(other.getAbsolutePath(), HomeClient.ReportReason.RUNTIME_ERROR);
                                }
                                else
                                {
                                    break;
                                }
                            }

                            // Get current
                            File pending = moveToPending(file.getAbsolutePath(), HomeClient.ReportReason.RUNTIME_ERROR);

                            if(pending != null && !moveCrashToLogDir(new File("."), uid))
                            {
                                // TODO: scan for native crash log
                            }
                        }
                        finally
                        {
                            if(!ifl.release())
                            {
                                error("Failed to release orphan lock for " + uid);
                            }
                        }
                }
            }
    }

    /**
     * Order matters. The file name is captured and the writer closed first, so nothing more is
     * written. The thread is then stopped and awaited for up to 500 ms. After that the last log is
     * moved to pending, and finally the instance lock is released so other instances treat this
     * id's files as orphans.
     */
    @Override
    public void close()
    {
        String cleanup = getFile();
        super.close();

        mIsRunning = false;
        // Wakes the thread from its poll so it sees mIsRunning is false without waiting out the
        // timer.
        mActionQueue.add(NOOP);

        try
        {
            mShutdownLatch.await(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch(InterruptedException e)
        {
            warn("Interrupted while waiting for shut down", e);
        }

        if(cleanup != null && new File(cleanup).exists())
        {
            moveToPending(cleanup, HomeClient.ReportReason.ROLLOVER);
        }

        if(!mInstanceLock.release())
        {
            error("Failed to release instance lock");
        }
    }

    /**
     * In sandbox mode, all applications share the temp directory itself; otherwise each
     * application gets a subdirectory of it.
     */
    public static File getLogdir(String applicationname)
    {
        if(se.valtatix.tdp.Utils.isRunningInSandboxMode())
        {
            return new File(System.getProperty("java.io.tmpdir"));
        }
        else
        {
            return new File(System.getProperty("java.io.tmpdir"), applicationname);
        }
    }

    public String getLogDirectory()
    {
        return mLogDirectory.getAbsolutePath();
    }

    /**
     * Receives the absolute paths of all pending files, at most 5, on the rollover thread while
     * the shared lock is held.
     */
    public interface RollOverListener
    {
        void onRollOver(String... files);
    }
}
