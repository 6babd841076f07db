/*
 * A span of time held as whole milliseconds.
 */
package im.common.time;

public final class TimeSpan
{
    private final long _milliseconds;

    public static TimeSpan fromSeconds(long seconds)
    {
        // For example, 3 seconds becomes 3000 milliseconds.
        return new TimeSpan(seconds * 1000);
    }

    private TimeSpan(long milliseconds)
    {
        _milliseconds = milliseconds;
    }

    public long totalMilliseconds()
    {
        return _milliseconds;
    }

    @Override
    public String toString()
    {
        // Prints as the milliseconds count followed by "ms", for example "3000ms".
        return _milliseconds + "ms";
    }
}
