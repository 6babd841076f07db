package im.common.rx;

import im.common.Disposable;
import im.common.functions.Actions;

import java.util.ArrayList;
import java.util.List;

public abstract class Observable<T>
{
    /**
     * Sends the values to the observer until the returned Disposable is closed
     */
    public abstract Disposable subscribe(ObserverBase<T> observer);

    /**
     * The same values, each delivered on the scheduler
     */
    public Observable<T> observeOn(final Scheduler scheduler)
    {
        final Observable<T> source = this;
        return new Observable<T>()
        {
            @Override
            public Disposable subscribe(final ObserverBase<T> observer)
            {
                return source.subscribe(new ObserverBase<T>()
                {
                    @Override
                    public void onNext(final T value)
                    {
                        scheduler.schedule(() -> observer.onNext(value));
                    }
                });
            }
        };
    }

    /**
     * Runs the action on each value sent while subscribing
     */
    public void forEach(final Actions.Action1<T> action)
    {
        subscribe(new ObserverBase<T>()
        {
            @Override
            public void onNext(T value)
            {
                action.run(value);
            }
        }).close();
    }

    public List<T> toList()
    {
        List<T> result = new ArrayList<>();
        forEach(result::add);
        return result;
    }
}
