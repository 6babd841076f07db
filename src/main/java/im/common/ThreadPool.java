/*
 * Holds one static scheduled executor with 8 core threads, created when the class is loaded. run
 * hands work straight to it, and executor() exposes it for scheduling.
 */
package im.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * One shared pool of daemon threads for background and scheduled work.
 */
public final class ThreadPool
{
    private static final ScheduledExecutorService _executor = new ScheduledThreadPoolExecutor(8, runnable ->
    {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        // Daemon threads do not keep the JVM alive, so pending or running tasks can be cut off
        // when the program exits.
        thread.setDaemon(true);
        return thread;
    });

    public static ScheduledExecutorService executor()
    {
        return _executor;
    }

    public static void run(Runnable runnable)
    {
        _executor.execute(runnable);
    }

    private ThreadPool()
    {
    }
}
