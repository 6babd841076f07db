package im.common.rx;

import im.common.Disposable;

import javax.annotation.Nullable;

/**
 * Holds a Disposable that is set after construction; closing closes it, or the one set later.
 */
public class DeferredDisposer implements Disposable
{
    @Nullable
    private Disposable _disposable;
    private boolean _closed;

    public static DeferredDisposer create()
    {
        return new DeferredDisposer();
    }

    public synchronized void setTo(Disposable disposable)
    {
        if (_closed)
        {
            disposable.close();
            return;
        }
        _disposable = disposable;
    }

    @Override
    public synchronized void close()
    {
        _closed = true;
        if (_disposable != null)
        {
            _disposable.close();
            _disposable = null;
        }
    }
}
