/*
 * Creates its value at most once, even when threads race, by using double-checked locking on a
 * volatile field.
 */
package im.common;

import javax.annotation.Nullable;

/**
 * A value created on first use, once, whichever thread asks first.
 */
public abstract class Lazy<T>
{
    @Nullable
    private volatile T _value;

    protected abstract T create();

    public T value()
    {
        // The volatile field is read once into a local, so that once the value exists a call takes
        // no lock.
        T value = _value;
        if (value == null)
        {
            synchronized (this)
            {
                // The field is checked again under the lock because another thread may have
                // created the value while this one waited.
                value = _value;
                if (value == null)
                {
                    // A null from create leaves the value unset, so the next call runs create
                    // again.
                    value = create();
                    _value = value;
                }
            }
        }
        return value;
    }
}
