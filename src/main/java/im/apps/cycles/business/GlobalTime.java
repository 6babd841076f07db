package im.apps.cycles.business;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counter shared by threads: each change takes the next tick, so changes can be asked for since
 * a given tick.
 */
public class GlobalTime
{
    private final AtomicInteger _now = new AtomicInteger();

    public static GlobalTime create()
    {
        return new GlobalTime();
    }

    public int tick()
    {
        return _now.incrementAndGet();
    }

    public int peek()
    {
        return _now.get();
    }

    /**
     * Later ticks come after the given time
     */
    public void movePast(int time)
    {
        _now.accumulateAndGet(time, Math::max);
    }
}
