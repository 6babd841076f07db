/*
 * Shares one time, one configuration and one set of repositories among the parts of a running
 * server, and lets any thread wait until stop is called. The controller builds the repositories
 * from the configuration's local directory when it is created. The stop is a one-shot latch: once
 * stop is called, every waitForFinish returns at once, both for waiters already blocked and for
 * later ones.
 */
package im.apps.cycles.business;

import im.common.ProgramError;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.time.TimeSpan;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the parts of a running server share: the time, the configuration, the local repositories
 * and the stop.
 */
public class CyclesController
{
    public static class Testing
    {
        /**
         * Builds a controller over a fresh temporary directory, with each configured directory
         * named below it, port 0 and the name "testing". Only the joblog directory is created
         * ahead.
         */
        public static CyclesController create()
        {
            Filename root = TemporaryDirectory.create().path();
            return CyclesController.create(GlobalTime.create(), new CyclesConfiguration(root.slash("log"), root.slash("job"), root.slash("joblog").ensureDirectory(),
                    root.slash("project"), root.slash("status"), root.slash("local"), root.slash("archive"), 0, "testing"));
        }
    }

    private final GlobalTime _time;
    private final CyclesConfiguration _configuration;
    private final Repositories _repositories;
    /**
     * The count starts at 1, so the first stop releases all waiters. A later stop finds the count
     * at zero and has no effect.
     */
    private final CountDownLatch _stopped = new CountDownLatch(1);

    public static CyclesController create(GlobalTime time, CyclesConfiguration configuration)
    {
        return new CyclesController(time, configuration);
    }

    private CyclesController(GlobalTime time, CyclesConfiguration configuration)
    {
        _time = time;
        _configuration = configuration;
        // Runs once for each controller, so every caller of repositories() shares this one
        // instance.
        _repositories = Repositories.create(configuration.localDir);
    }

    public CyclesConfiguration configuration()
    {
        return _configuration;
    }

    public GlobalTime time()
    {
        return _time;
    }

    public Repositories repositories()
    {
        return _repositories;
    }

    public void stop()
    {
        _stopped.countDown();
    }

    /**
     * Returns once stop is called
     */
    public void waitForFinish()
    {
        try
        {
            _stopped.await();
        }
        catch (InterruptedException e)
        {
            // An interrupted wait is turned into an unchecked ProgramError and is not retried.
            throw ProgramError.insteadOf(e);
        }
    }

    /**
     * True once stop is called, false when the time runs out first
     */
    public boolean waitForFinish(TimeSpan timeout)
    {
        try
        {
            // The timeout is passed to the latch in whole milliseconds. For example, a span of 1.5
            // seconds waits at most 1500 ms.
            return _stopped.await(timeout.totalMilliseconds(), TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }
}
