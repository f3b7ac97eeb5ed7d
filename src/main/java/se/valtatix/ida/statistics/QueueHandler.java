/*
 * Keeps live call-queue statistics per queue and for all queues combined, and pushes them to
 * registered sinks about once a second. Each added queue gets its own QueueObserver under its
 * name, and is also attached to one shared aggregated observer. Observers collect a
 * CallDetailRecord each time a call leaves a queue. A daemon thread then calls updateWorld, where
 * every observer turns those records plus the calls still waiting into numbers for its sinks,
 * after which the update runnables run. The thread stays blocked on a latch until resume() is
 * first called, and pause() and resume() swap or release that latch.
 */
package se.valtatix.ida.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.tdp.Application;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.QueueListenerAdapter;
import se.valtatix.topclient.QueueMember;

/**
 * Bundles queues together with an interval and calculates statistics for them.
 * 
 * Can connect things like GUIs for statistics to the queues.
 * 
 */
public final class QueueHandler implements Application.ApplicationComponent
{
    private static final Logger LOGGER = LoggerFactory.getLogger(QueueHandler.class);
    /**
     * Description the aggregated observer hands to its sinks instead of a queue description.
     */
    private static final String TEXT_TOTAL = "TOTALT";
    /**
     * Map key of the aggregated observer; listQueues skips it because that observer holds every
     * queue already held by the per-queue observers.
     */
    private static final String AGGREGATED_KEY = "__Total__";
    private final Thread mThread;
    /**
     * Set to true by the updater thread when it starts; releaseApplicationResources clears it so
     * the loop ends and the interrupt handler stays quiet.
     */
    private volatile boolean mIsRunning;
    /**
     * Both intervals are stored in milliseconds by setIntervals and read by the updater thread,
     * hence volatile.
     */
    private volatile long mStatisticsIntervalMs;
    private volatile long mServiceIntervalMs;
    private static enum LeaveReason
    {
        ANSWER, ABANDON;
        /**
         * Only the exact string "Answer" maps to ANSWER; any other value, null included, counts
         * the call as abandoned.
         */
        public static LeaveReason fromReason( String leaveReason )
        {
            if ( "Answer".equals( leaveReason ) )
            {
                return LeaveReason.ANSWER;
            }
            return LeaveReason.ABANDON;
        }
    }

    /**
     * This class is used to aggregate data concerning the queues in this handler and to send out events based on this
     * aggregated data.
     * 
     * 
     */
    private static final class QueueObserver extends QueueListenerAdapter
    {
        /**
         * Queues this observer reads live entries and members from; it is registered as a listener
         * on each of them.
         */
        private final CopyOnWriteArrayList<Queue> mQueues;
        private final CopyOnWriteArrayList<QueueSink> mQueueSinks;
        /**
         * Local clock minus server clock in milliseconds, refreshed on every queue join and
         * subtracted from local time to get server-aligned time.
         */
        private final AtomicLong mSystemTimeDelta = new AtomicLong( 0 );
        /**
         * Grows by one record per call that leaves a watched queue and is only emptied by
         * clearCallDetailRecords; updateWorld filters it by the statistics interval.
         */
        private final CopyOnWriteArrayList<CallDetailRecord> mCallDetailRecords;
        private final String mDescription;
        private QueueObserver()
        {
            this( null );
        }

        private QueueObserver( String description )
        {
            mDescription = description;
            mCallDetailRecords = new CopyOnWriteArrayList<CallDetailRecord>();
            mQueues = new CopyOnWriteArrayList<Queue>();
            mQueueSinks = new CopyOnWriteArrayList<QueueSink>();
        }

        private void clearCallDetailRecords()
        {
            mCallDetailRecords.clear();
        }

        /**
         * Registering as listener is what makes onQueueJoin and onQueueLeave feed this observer's
         * clock offset and records.
         */
        private void addQueue( Queue queue )
        {
            mQueues.add( queue );
            queue.addQueueListener( this );
        }

        private void addQueueSink( QueueSink queueSink )
        {
            mQueueSinks.add( queueSink );
        }

        private void removeQueueSink( QueueSink queueSink )
        {
            mQueueSinks.remove( queueSink );
        }

        /**
         * Detaches from every queue before dropping the lists so queues no longer call back into a
         * stopped observer.
         */
        private void stop()
        {
            for ( Queue queue : mQueues )
            {
                queue.removeQueueListener( this );
            }
            mQueues.clear();
            mQueueSinks.clear();
        }

        /**
         * Uses the explicit description if one was given, otherwise the first queue's own
         * description, otherwise "Not set".
         */
        private String getDescription()
        {
            if ( mDescription != null )
            {
                return mDescription;
            }

            if ( mQueues.size() > 0 )
            {
                return mQueues.get( 0 ).getDescription();
            }
            return "Not set";
        }

        private int getNumLoggedInAgents()
        {
            int loggedInAgents = 0;
            for ( Queue queue : mQueues )
            {
                for ( QueueMember member : queue.getMembers() )
                {
                    if ( member.isLoggedin() )
                    {
                        loggedInAgents++;
                    }
                }
            }
            return loggedInAgents;
        }

        private int getNumAgents()
        {
            int agents = 0;
            for ( Queue queue : mQueues )
            {
                agents += queue.getMembers().size();
            }
            return agents;
        }

        private int getNumCalls()
        {
            int calls = 0;
            for ( Queue queue : mQueues )
            {
                calls += queue.getQueueEntries().size();
            }
            return calls;
        }

        /**
         * Longest current wait in milliseconds among calls still queued, or 0 when no call is
         * waiting.
         */
        private long getWaitTime()
        {
            long max = 0;
            for ( Queue queue : mQueues )
            {
                for ( QueueEntry qe : queue.getQueueEntries().values() )
                {
                    max = Math.max( max, getCorrectedWaitTime( qe ) );
                }
            }
            return max;
        }

        private long getCorrectedCurrentTimeMillis()
        {
            return System.currentTimeMillis() - mSystemTimeDelta.get();
        }

        /**
         * Join time arrives in seconds on the server clock, so it is scaled to milliseconds and
         * compared with the corrected clock. Example: a delta of 500 ms and a join at 1000 s read
         * 2,500 ms later give 1,001,000 − 1,000,000 = 1,000 ms.
         */
        private long getCorrectedWaitTime( QueueEntry queueEntry )
        {
            return getCorrectedCurrentTimeMillis() - queueEntry.getJoinTime() * 1000L;
        }

        private void updateWorld( final long statisticsIntervalMs, final long serviceIntervalMs )
        {
            // Cutoff on the local clock, which is the same clock used for record end times;
            // records ending at or before it fall outside the window.
            long time = System.currentTimeMillis() - statisticsIntervalMs;
            int abandonedCalls = 0;
            int answeredCalls = 0;
            long totalWaitTimeSeconds = 0;
            int answeredWithinServiceInterval = 0;
            int serviceIntervalAmount = 0;
            for ( CallDetailRecord cdr : mCallDetailRecords )
            {
                // A statistics interval of 0 keeps every record since the last clear.
                if ( statisticsIntervalMs != 0 && cdr.mEndTime <= time )
                {
                    // Outside of the interval, do not bother to consider...
                    continue;
                }

                switch ( cdr.mReason )
                {
                // An answered call always counts toward the service level denominator, and toward
                // the numerator only if answered within the service interval.
                case ANSWER:
                    if ( cdr.mWaitTimeMs <= serviceIntervalMs )
                    {
                        answeredWithinServiceInterval++;
                    }
                    answeredCalls++;
                    serviceIntervalAmount++;
                    break;
                // An abandoned call only enters the denominator if it waited longer than the
                // service interval; quick hang-ups leave the service level untouched.
                case ABANDON:
                    if ( cdr.mWaitTimeMs > serviceIntervalMs )
                    {
                        serviceIntervalAmount++;
                    }
                    abandonedCalls++;
                    break;
                }
                // Wait times are summed in milliseconds for both answered and abandoned calls.
                totalWaitTimeSeconds += cdr.mWaitTimeMs;
            }
            int currentNumCalls = 0;
            long currentTotalWaitTimeMs = 0L;
            // Calls still waiting are included so the average reflects current queue pressure as
            // well as finished calls.
            for ( Queue queue : mQueues )
            {
                for ( QueueEntry qe : queue.getQueueEntries().values() )
                {
                    long waitTimeMs = getCorrectedCurrentTimeMillis() - qe.getJoinTime() * 1000L;
                    currentNumCalls++;
                    currentTotalWaitTimeMs += waitTimeMs;
                }
            }

            final int numCDRs = answeredCalls + abandonedCalls;
            for ( QueueSink sink : mQueueSinks )
            {
                int serviceLevel = 0;
                long averageWaitTime = 0L;
                if ( numCDRs > 0 )
                {
                    // Example with a 20 s service interval: answered after 10, 15 and 30 s,
                    // abandoned after 25 s and after 5 s gives 2 within interval out of 3 + 1 = 4
                    // counted calls, so 50.
                    serviceLevel = (int)Math.round( 100 * (double)answeredWithinServiceInterval
                            / (double)serviceIntervalAmount );
                    // Average over finished and waiting calls together. Example: finished waits 10
                    // s and 30 s plus one waiting call at 20 s give 60,000 / 3 = 20,000 ms.
                    averageWaitTime = ( currentTotalWaitTimeMs + totalWaitTimeSeconds ) / ( currentNumCalls + numCDRs );
                }
                else if ( currentNumCalls > 0 )
                {
                    // With no finished calls in the window, the average comes from waiting calls
                    // only; with neither, it stays 0.
                    averageWaitTime = currentTotalWaitTimeMs / (long)currentNumCalls;
                }
                // Agent, call and longest-wait figures are recomputed from the live queues for
                // each sink.
                sink.update( getDescription(), getNumAgents(), getNumLoggedInAgents(), getNumCalls(), answeredCalls,
                        abandonedCalls, serviceLevel, getWaitTime(), averageWaitTime );
            }
        }

        /**
         * Records the leave using the server-aligned wait time and the local end time; a null
         * entry is only logged and adds no record.
         */
        public void onQueueLeave( QueueEntry qe )
        {
            if ( qe != null )
            {
                long inQueueMilliseconds = getCorrectedCurrentTimeMillis() - qe.getJoinTime() * 1000L;
                mCallDetailRecords.add( new CallDetailRecord( System.currentTimeMillis(), inQueueMilliseconds, LeaveReason.fromReason( qe.getLeaveReason() ) ) );
            }
            else
            {
                LOGGER.warn( "Queue entry was null, statistics will not include this call" );
            }
        }

        /**
         * Each join resets the offset so that the joining call reads a wait of 0 at that moment;
         * later waits use this latest offset.
         */
        @Override
        public void onQueueJoin( QueueEntry qe )
        {
            // Estimate the offset between the local clock and the server clock
            mSystemTimeDelta.set( System.currentTimeMillis() - qe.getJoinTime() * 1000L );
        }

        /**
         * Member changes need no bookkeeping because member counts are read live from the queues
         * on each update.
         */
        public void onNewQueueMember( QueueMember qm )
        {
        }

        public void onQueueMemberUpdate( QueueMember qm )
        {
        }

        public void onRemovedQueueMember( QueueMember qm )
        {
        }
    }

    /**
     * Used for statistics
     * 
     * 
     */
    private static final class CallDetailRecord
    {
        /**
         * Local wall-clock milliseconds when the call left, compared against updateWorld's
         * interval cutoff.
         */
        private final long mEndTime;
        /**
         * Server-aligned time spent in queue, in milliseconds.
         */
        private final long mWaitTimeMs;
        private final LeaveReason mReason;

        private CallDetailRecord( long endTime, long waitTimeMs, LeaveReason reason )
        {
            mEndTime = endTime;
            mWaitTimeMs = waitTimeMs;
            mReason = reason;
        }
    }

    private final ConcurrentHashMap<String, QueueObserver> mQueueObservers = new ConcurrentHashMap<String, QueueObserver>();
    /**
     * Time of the last clearStatistics, used as the start of the statistics period.
     */
    private final AtomicLong mStatisticsClearTimestamp = new AtomicLong( System.currentTimeMillis() );
    /**
     * The updater thread waits on whichever latch is current; the first one starts closed, so no
     * updates run until resume() is called.
     */
    private final AtomicReference<CountDownLatch> mPauseLatchRef = new AtomicReference<CountDownLatch>(
            new CountDownLatch( 1 ) );
    /**
     * Callbacks run on the updater thread after every observer has pushed its figures.
     */
    private final CopyOnWriteArrayList<Runnable> mOnUpdateRunnables = new CopyOnWriteArrayList<Runnable>();

    public QueueHandler( int statisticsInterval, int serviceInterval )
    {
        // Runs before the aggregated observer exists, so this first updateWorld touches no
        // observer and no runnable.
        setIntervals( statisticsInterval, serviceInterval );
        // Created up front so addQueue and addAggregatedQueueSink can always find the aggregated
        // observer.
        mQueueObservers.put( AGGREGATED_KEY, new QueueObserver( TEXT_TOTAL ) );
        mThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    mIsRunning = true;
                    while ( mIsRunning )
                    {
                        // Blocks here while paused; once a latch is counted down it stays open, so
                        // later passes do not block on it.
                        mPauseLatchRef.get().await();

                        long time = System.currentTimeMillis();
                        updateWorld();
                        // Keeps a period of about one second: an update taking 200 ms leads to an
                        // 800 ms sleep.
                        long sleepInterval = 1000L - ( System.currentTimeMillis() - time );
                        if ( sleepInterval < 0 )
                        {
                            // We are taking too long
                            LOGGER.warn( "Updating statistics is taking too long!!!" );
                        }
                        else
                        {
                            Thread.sleep( sleepInterval );
                        }
                    }
                }
                catch ( InterruptedException e )
                {
                    // An interrupt after releaseApplicationResources is expected and not logged.
                    if ( mIsRunning )
                    {
                        // Unexpected exception
                        LOGGER.error( "Queuehandler was interrupted unexpectedly", e );
                    }
                }
            }
        };
        // Empties all record lists and stamps the clear time before the thread starts.
        clearStatistics();
        mThread.setName( "statistics-updater" );
        // Daemon so the updater thread never keeps the JVM alive on its own.
        mThread.setDaemon( true );
        mThread.start();
    }

    /**
     * Add a runnable that will be run each time the statistics are updated
     * 
     * @param runnable
     */
    public void addOnUpdateRunnable( Runnable runnable )
    {
        mOnUpdateRunnables.add( runnable );
    }

    /**
     * Remove a runnable
     * 
     * @param runnable
     * @return true if found and removed (else false)
     */
    public boolean removeOnUpdateRunnable( Runnable runnable )
    {
        return mOnUpdateRunnables.remove( runnable );
    }

    /**
     * Set the intervals to use when calculating statistics
     * 
     * @param statisticsInterval
     *            seconds, 0 means always use stats for whole "season"
     * @param serviceInterval
     *            seconds
     */
    public void setIntervals( int statisticsInterval, int serviceInterval )
    {
        // Seconds are widened to long before scaling, so large second values do not overflow int.
        mStatisticsIntervalMs = statisticsInterval * 1000L;
        mServiceIntervalMs = serviceInterval * 1000L;
        // Pushes figures right away so sinks reflect the new intervals without waiting for the
        // next tick.
        updateWorld();
    }

    /**
     * Get the queues in this handler
     * 
     * @return queues
     */
    public List<Queue> listQueues()
    {
        ArrayList<Queue> queues = new ArrayList<Queue>();
        for ( String queueName : mQueueObservers.keySet() )
        {
            if ( AGGREGATED_KEY.equals( queueName ) ) continue;
            queues.addAll( mQueueObservers.get( queueName ).mQueues );
        }
        // Orders queues by ascending getPosition value.
        Collections.sort( queues, new Comparator<Queue>()
        {
            @Override
            public int compare( Queue o1, Queue o2 )
            {
                return o1.getPosition() - o2.getPosition();
            }
        } );
        return Collections.unmodifiableList( queues );
    }

    /**
     * @return the start of the statistics period: the time of the last reset, or the start of the current interval
     *         if the last reset lies further back than one interval
     */
    public long getStartOfStatisticsTimestamp()
    {
        // If the last clear lies further back than one interval, the statistics only cover the current interval,
        // so return the start of that interval instead of the clear timestamp
        if( mStatisticsIntervalMs == 0 || mStatisticsClearTimestamp.get() + mStatisticsIntervalMs > System.currentTimeMillis() )
        {
            return mStatisticsClearTimestamp.get();
        }
        // Example: with a one-hour interval and the last clear two hours ago, this returns now
        // minus one hour.
        return System.currentTimeMillis()- mStatisticsIntervalMs;
    }

    /**
     * Pause the updates of statistics
     */
    public void pause()
    {
        // Installs a fresh closed latch so the next loop pass blocks, and opens the old one so a
        // thread already waiting on it can finish its pass.
        mPauseLatchRef.getAndSet( new CountDownLatch( 1 ) ).countDown();
    }

    /**
     * Resume the updates of statistics
     */
    public void resume()
    {
        // Opens the current latch; calling it again while not paused has no further effect.
        mPauseLatchRef.get().countDown();
    }

    /**
     * Adds a sink for the aggregated calculations for this handler.
     * 
     * @param queueSink
     */
    public void addAggregatedQueueSink( QueueSink queueSink )
    {
        // Sink receives totals over every added queue, described with TEXT_TOTAL.
        mQueueObservers.get( AGGREGATED_KEY ).addQueueSink( queueSink );
    }

    /**
     * Add a sink for statistics data
     * 
     * @param queue
     *            for which queue to add the sink
     * @param queueSink
     */
    public void addQueueSink( Queue queue, QueueSink queueSink )
    {
        // The queue must already have been added with addQueue, since the observer is looked up by
        // queue name.
        mQueueObservers.get( queue.getName() ).addQueueSink( queueSink );
    }

    /**
     * Removes a sink for statistics data
     * 
     * @param queue
     *            for which queue to remove the sink
     * @param queueSink
     *            queue sink to remove
     */
    public void removeQueueSink( Queue queue, QueueSink queueSink )
    {
        mQueueObservers.get( queue.getName() ).removeQueueSink( queueSink );
    }

    /**
     * Adds a queue to the handler
     * 
     * @param queue
     */
    public void addQueue( Queue queue )
    {
        // A fresh observer without description takes the queue's own description.
        QueueObserver queueObserver = new QueueObserver();
        queueObserver.addQueue( queue );
        mQueueObservers.put( queue.getName(), queueObserver );
        // The same queue also feeds the aggregated observer, so each call produces one record in
        // both observers.
        mQueueObservers.get( AGGREGATED_KEY ).addQueue( queue );
    }

    /**
     * Clears the statistics (everything!)
     */
    public void clearStatistics()
    {
        // Only the records are dropped; queues, sinks and clock offsets stay in place.
        for ( QueueObserver qo : mQueueObservers.values() )
        {
            qo.clearCallDetailRecords();
        }
        mStatisticsClearTimestamp.set( System.currentTimeMillis() );
    }

    /**
     * The time a call is in queue is corrected with an offset between the local clock and the server clock, this
     * method gives you the corrected time in millis
     * 
     * @param queueEntry
     * @return correct wait time in millis
     */
    public long getCorrectedWaitTime( QueueEntry queueEntry )
    {
        // Uses the offset kept by the observer registered under the entry's queue name.
        return mQueueObservers.get( queueEntry.getQueue().getName() ).getCorrectedWaitTime( queueEntry );
    }

    /**
     * Runs on the updater thread and also from setIntervals on the caller's thread.
     */
    private void updateWorld()
    {
        for ( QueueObserver qo : mQueueObservers.values() )
        {
            qo.updateWorld( mStatisticsIntervalMs, mServiceIntervalMs );
        }
        for ( Runnable onUpdateRunnable : mOnUpdateRunnables )
        {
            onUpdateRunnable.run();
        }
    }

    @Override
    public void releaseApplicationResources()
    {
        // Cleared first so the loop exits after its current pass instead of running again.
        mIsRunning = false;
        for ( QueueObserver qo : mQueueObservers.values() )
        {
            qo.stop();
        }
        mQueueObservers.clear();
        // Opens the latch so a paused updater thread can wake, see the cleared flag and end.
        resume();
    }

    @Override
    public boolean hasApplicationResources()
    {
        // Stays true until both the thread flag is cleared and all observers are removed.
        return mIsRunning || !mQueueObservers.isEmpty();
    }

    /**
     * Implemented by consumers of the statistics; update is called on the updater thread once per
     * second for each registered sink.
     */
    public interface QueueSink
    {
        /**
         * 
         * @param description
         * @param numAgents
         *            agents total
         * @param numLoggedInAgents
         * @param numCalls
         * @param answeredCalls
         * @param abandonedCalls
         * @param serviceLevel
         * @param waitTime
         *            longest wait time in milliseconds
         * @param averageWaitTime
         *            average wait time in milliseconds
         */
        public void update( String description, int numAgents, int numLoggedInAgents, int numCalls, int answeredCalls,
                int abandonedCalls, int serviceLevel, long waitTime, long averageWaitTime );
    }
}
