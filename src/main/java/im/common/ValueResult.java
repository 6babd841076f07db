package im.common;

import javax.annotation.Nullable;

public abstract class ValueResult<T> extends Result
{
    /**
     * Return this as a plain Result.
     */
    public abstract Result toResult();

    @Nullable
    public abstract T value();
}
