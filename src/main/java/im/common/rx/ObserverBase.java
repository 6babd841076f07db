/*
 * Receives each value an Observable sends; subclasses supply onNext.
 */
package im.common.rx;

public abstract class ObserverBase<T>
{
    public abstract void onNext(T value);
}
