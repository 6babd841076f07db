package im.common;

/**
 * An AutoCloseable whose close throws nothing, for try-with-resources.
 */
public interface Disposable extends AutoCloseable
{
    @Override
    void close();
}
