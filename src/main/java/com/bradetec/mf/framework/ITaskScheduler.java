package com.bradetec.mf.framework;

/**
 * The scheduler shared by the components of a container (agent.TaskScheduler).
 */
public interface ITaskScheduler
{
    /**
     * Queues the task for running; unlike the overload below, it has no expiration time.
     */
    public void scheduleTask(Runnable task, boolean higherPriority);

    /**
     * @param expirationTime the time after which the task is dropped if it did not run
     */
    public void scheduleTask(Runnable task, boolean higherPriority, long expirationTime);
}
