/*
 * Decides where a piece of work runs; observeOn uses it for each value, and threadPool hands work
 * to ThreadPool.
 */
package im.common.rx;

import im.common.ThreadPool;

public abstract class Scheduler
{
    public static final Scheduler threadPool = new Scheduler()
    {
        @Override
        public void schedule(Runnable work)
        {
            ThreadPool.run(work);
        }
    };

    public abstract void schedule(Runnable work);
}
