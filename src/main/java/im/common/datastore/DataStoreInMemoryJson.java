/*
 * Stores each value as its JSON text in a concurrent map sorted by key, and decodes a new object
 * on every find and on every walk.
 */
package im.common.datastore;

import im.common.collections.Sequence;
import im.common.functions.Actions;
import im.common.json.Json;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nullable;

/**
 * Keeps each value as JSON in memory, so what is read back is a copy, as from the file store.
 */
public class DataStoreInMemoryJson extends DataStore
{
    private final Map<String, String> _values = new ConcurrentSkipListMap<>();

    public static DataStoreInMemoryJson create()
    {
        return new DataStoreInMemoryJson();
    }

    @Override
    public void set(String key, Object value)
    {
        // The value is encoded at the time of set, so later changes to that object are not stored
        // until set is called again.
        _values.put(key, Json.encode(value));
    }

    @Override
    @Nullable
    public <T> T find(String key, Class<T> type)
    {
        String text = _values.get(key);
        // A missing key gives null. Otherwise the stored text is decoded into the type asked for.
        return text == null ? null : Json.decode(text, type);
    }

    @Override
    public <T> Sequence<T> valuesAs(final Class<T> type)
    {
        return new Sequence<T>()
        {
            @Override
            public void each(Actions.Action1<T> action)
            {
                // The texts are copied before the walk, so each walk decodes a snapshot of the
                // values in key order.
                for (String text : new ArrayList<>(_values.values()))
                {
                    action.run(Json.decode(text, type));
                }
            }
        };
    }
}
