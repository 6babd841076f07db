/*
 * Builds DateTime values from the system clock, in UTC or in the system's default zone.
 */
package im.common.time;

import java.time.ZoneId;

public final class Clock
{
    public static DateTime now()
    {
        return new DateTime(System.currentTimeMillis(), "UTC");
    }

    public static DateTime nowLocal()
    {
        return new DateTime(System.currentTimeMillis(), ZoneId.systemDefault().getId());
    }

    public static DateTime secondsAgo(int seconds)
    {
        // Multiplying by 1000L keeps the product a long, so large second counts don't overflow an
        // int.
        return new DateTime(System.currentTimeMillis() - seconds * 1000L, "UTC");
    }

    private Clock()
    {
    }
}
