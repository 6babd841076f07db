package im.common.collections;

import im.common.Disposable;
import im.common.functions.Actions;
import im.common.rx.Observable;
import im.common.rx.ObserverBase;

/**
 * A lazy sequence: nothing is read until it is walked, and it is read again at each walk.
 */
public abstract class Sequence<T>
{
    public abstract void each(Actions.Action1<T> action);

    /**
     * The same sequence, running the action on each item as it passes
     */
    public Sequence<T> touch(final Actions.Action1<T> touched)
    {
        final Sequence<T> source = this;
        return new Sequence<T>()
        {
            @Override
            public void each(final Actions.Action1<T> action)
            {
                source.each(item ->
                {
                    touched.run(item);
                    action.run(item);
                });
            }
        };
    }

    /**
     * An observable that walks the sequence for each subscriber
     */
    public Observable<T> toObservable()
    {
        final Sequence<T> source = this;
        return new Observable<T>()
        {
            @Override
            public Disposable subscribe(final ObserverBase<T> observer)
            {
                source.each(observer::onNext);
                return () -> {};
            }
        };
    }
}
