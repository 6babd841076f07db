package im.common;

public final class Threads
{
    /**
     * An interrupt ends the sleep early and sets the thread's interrupt flag again, so callers can
     * still see it.
     */
    public static void sleep(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private Threads()
    {
    }
}
