package im.common.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * A moment in time and the zone it is shown in. Its fields are plain, so it goes through Json and
 * back unchanged.
 */
public class DateTime
{
    private static final DateTimeFormatter _sortable = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final DateTimeFormatter _noTimeZone = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public final long millis;
    public final String zone;

    public DateTime(long millis, String zone)
    {
        this.millis = millis;
        this.zone = zone;
    }

    public long timeInMillis()
    {
        return millis;
    }

    public String toStringSortable()
    {
        return _sortable.format(Instant.ofEpochMilli(millis).atZone(ZoneId.of(zone)));
    }

    public String toStringNoTimeZone()
    {
        return _noTimeZone.format(Instant.ofEpochMilli(millis).atZone(ZoneId.of(zone)));
    }

    @Override
    public String toString()
    {
        return toStringSortable();
    }
}
