package im.common.rx;

import im.common.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An observable whose values are pushed in by onNext, to everyone subscribed at the time.
 */
public class Subject<T> extends Observable<T>
{
    private final List<ObserverBase<T>> _observers = new CopyOnWriteArrayList<>();

    public static <T> Subject<T> create()
    {
        return new Subject<>();
    }

    public void onNext(T value)
    {
        for (ObserverBase<T> observer : _observers)
        {
            observer.onNext(value);
        }
    }

    @Override
    public Disposable subscribe(final ObserverBase<T> observer)
    {
        _observers.add(observer);
        return () -> _observers.remove(observer);
    }
}
