package com.bradetec.mf.framework;

/**
 * Publishes the notifications of the components of a container without blocking them
 * (agent.NotificationPublisher).
 */
public interface INotificationPublisher
{
    /**
     * @param expirationTime the time after which the task is dropped if it did not run
     */
    public void enqueueNotificationTask(Runnable notificationTask, long expirationTime);
}
