package im.common.jobs;

public interface Job extends Runnable
{
    String id();

    /**
     * Jobs of a higher priority are run first
     */
    int priority();
}
