/*
 * Runs submitted jobs on a fixed pool of daemon threads that take waiting jobs from a priority
 * queue. Each job is wrapped in Queued, which stamps it with a rising number from the shared
 * counter, so jobs of equal priority run first come, first served. shutdown stops intake, and
 * shutdownWhenAllDone also blocks until the queued and running jobs have finished.
 */
package im.common.jobs;

import im.common.ProgramError;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs jobs on a fixed number of threads; waiting jobs are taken higher priority first, then in
 * the order they came.
 */
public class JobManager<T extends Job>
{
    private class Queued implements Runnable, Comparable<Queued>
    {
        private final T _job;
        /**
         * Set when Queued is built, so the number follows the order of submit calls; the outer
         * counter is already set by then, even though it is declared below.
         */
        private final long _order = _submitted.incrementAndGet();

        Queued(T job)
        {
            _job = job;
        }

        @Override
        public void run()
        {
            _job.run();
        }

        @Override
        public int compareTo(Queued other)
        {
            // Compares other against this, the reverse of the usual order, so a higher priority
            // sorts first: priority 5 against 2 gives a negative result, putting the 5 job ahead.
            // Ties fall to the lower submission number.
            int byPriority = Integer.compare(other._job.priority(), _job.priority());
            return byPriority != 0 ? byPriority : Long.compare(_order, other._order);
        }
    }

    private final ThreadPoolExecutor _executor;
    private final AtomicLong _submitted = new AtomicLong();

    public static <T extends Job> JobManager<T> start(int threads)
    {
        return new JobManager<>(threads);
    }

    private JobManager(int threads)
    {
        // Equal core and maximum sizes with zero keep-alive hold the pool at exactly threads; the
        // priority queue has no bound, so extra jobs wait rather than adding threads.
        _executor = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(), runnable ->
        {
            Thread thread = new Thread(runnable, "job manager");
            thread.setDaemon(true);
            return thread;
        });
        // With all threads started up front, every execute goes through the queue and so through
        // compareTo; otherwise the first jobs would go straight to new threads and skip the
        // ordering.
        _executor.prestartAllCoreThreads();
    }

    public void submit(T job)
    {
        _executor.execute(new Queued(job));
    }

    /**
     * Takes no more jobs; those already submitted still run
     */
    public void shutdown()
    {
        _executor.shutdown();
    }

    public void shutdownWhenAllDone()
    {
        shutdown();
        try
        {
            // Waits with no practical time limit for queued and running jobs to end.
            _executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }
}
