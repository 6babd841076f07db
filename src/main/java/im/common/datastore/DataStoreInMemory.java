/*
 * Stores the values themselves in a concurrent map sorted by key, so a reader gets back the very
 * object that was set.
 */
package im.common.datastore;

import im.common.collections.Sequence;
import im.common.functions.Actions;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nullable;

/**
 * Keeps the values themselves, in memory.
 */
public class DataStoreInMemory extends DataStore
{
    /**
     * Keys are sorted as strings, so "10" comes before "2" when values are walked. The map rejects
     * null values with a NullPointerException.
     */
    private final Map<String, Object> _values = new ConcurrentSkipListMap<>();

    public static DataStoreInMemory create()
    {
        return new DataStoreInMemory();
    }

    @Override
    public void set(String key, Object value)
    {
        _values.put(key, value);
    }

    @Override
    @Nullable
    public <T> T find(String key, Class<T> type)
    {
        // A missing key gives null. A value of another type throws ClassCastException.
        return type.cast(_values.get(key));
    }

    @Override
    public <T> Sequence<T> valuesAs(final Class<T> type)
    {
        return new Sequence<T>()
        {
            @Override
            public void each(Actions.Action1<T> action)
            {
                // Values are copied to a list first, so the walk sees a snapshot and sets made
                // during it do not change it.
                for (Object value : new ArrayList<>(_values.values()))
                {
                    action.run(type.cast(value));
                }
            }
        };
    }
}
