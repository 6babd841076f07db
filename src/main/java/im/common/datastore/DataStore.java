package im.common.datastore;

import im.common.collections.Sequence;

import javax.annotation.Nullable;

/**
 * Values kept under keys; setting a key again overwrites its value.
 */
public abstract class DataStore
{
    public void set(int key, Object value)
    {
        set(String.valueOf(key), value);
    }

    public abstract void set(String key, Object value);

    /**
     * The value under the key, or null when there is none
     */
    @Nullable
    public abstract <T> T find(String key, Class<T> type);

    /**
     * Every value, read as the type when the sequence is walked
     */
    public abstract <T> Sequence<T> valuesAs(Class<T> type);
}
