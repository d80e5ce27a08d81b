/*
 * Runs a single daemon thread that drains a FIFO of notification tasks queued by
 * enqueueNotificationTask, running each task unless its expiration time has passed. The FIFO is
 * the queue and also the monitor shared by producers, the worker loop, close and the metrics
 * provider. When the queue is bounded, a full queue drops its oldest entry, and the 50% and 75%
 * fill warnings each log once, re-arming only after the queue drains below 25% and 50%. Log
 * messages from enqueue, setQueueSize and run are written after the lock is released. initMetrics
 * must run before enableMetrics or disableMetrics, which use the registrar and statistics it
 * creates.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.framework.INotificationPublisher;
import com.bradetec.mf.mgmtapi.config.constants.IContainerConstants;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mx.util.FIFO;

/**
 * Implementation of the NotificationPublisher service.
 * Will typically be instantiated as a singleton for a container instance.
 * This service is used by components to enqueue tasks for asynchronously
 * publishing notifications of management events. 
 *
 * Abusive notification producing components cannot be supported using
 * logic in the publish method since the avoidance of stalling the calling
 * thread is one of the primary benefits provided by the service.
 *
 */
public class NotificationPublisher extends Thread implements INotificationPublisher
{
    /**
     * Every this many drops one summary line is logged and the counter restarts, so a steady
     * overflow logs once per 500 drops rather than once per drop.
     */
    private static final int DROPPED_NOTIFICATION_LOGGING_THRESHOLD = 500;
    
    
    private ContainerImpl m_container = null;
    /**
     * Each entry is a two-element Object array holding the Runnable at index 0 and its expiration
     * as a Long at index 1; this object is also the monitor guarding all shared queue state.
     */
    private FIFO m_notificationTasks = null;

    /**
     * Maximum number of queued entries; 0 means unlimited, in which case nothing is dropped and no
     * threshold warnings are logged.
     */
    private int m_queueSize;
    
    /**
     * A quarter of the queue size; once the queue drains below it, the 50% warning is re-armed.
     */
    private int m_25PercentThreshold;
    
    private int m_50PercentThreshold;
    /**
     * Set once the 50% warning has been logged, or suppressed by a 75% warning, so it fires only
     * once per fill cycle.
     */
    private boolean m_50PercentThresholdBreachLogged = false;
    
    private int m_75PercentThreshold;
    /**
     * Re-armed only when the queue drains below half, so a length hovering near 75% does not
     * repeat the warning.
     */
    private boolean m_75PercentThresholdBreachLogged = false;
    /**
     * Drops since the last summary log; reset to zero when it reaches
     * DROPPED_NOTIFICATION_LOGGING_THRESHOLD.
     */
    private int m_droppedSinceLastLogged = 0;
    /**
     * True after the first drop message; cleared by run once the queue falls below 75%, which also
     * logs that delivery resumed.
     */
    private boolean m_initialDropLogged = false;
    
    private IMetricsRegistrar m_metricsRegistrar;
    /**
     * These statistics are created by initMetrics and are null before it, which is why
     * m_droppedStatistic is null-checked before use.
     */
    private IStatistic m_awaitingDispatchStatistic;
    private IStatistic m_maxAwaitingDispatchStatistic;
    private IStatistic m_droppedStatistic;
    
    /**
     * Written under the queue lock by close and read by run's loop condition and again after each
     * wait.
     */
    private boolean m_isClosing = false;


    /**
     * Constructor 
     * @param container
     */
    NotificationPublisher(ContainerImpl container)
    {
        super("Management Notification Publisher Thread");
        // Daemon thread, so a pending queue does not keep the JVM from exiting.
        setDaemon(true);
        m_container = container;
        m_notificationTasks = new FIFO();
        // The default size goes through setQueueSize so the thresholds are computed the same way
        // as for later changes.
        setQueueSize(IContainerConstants.NOTIFICATION_DISPATCH_QUEUE_SIZE_DEFAULT);
    }


    /**
     * Only allowed while the container reports it is closing, otherwise throws RuntimeException.
     * Setting the flag and notifying under the lock wakes run if it waits on an empty queue so it
     * returns; entries still queued are not run once the loop sees the flag.
     */
    void close()
    {
        if (!m_container.isClosing())
        {
            throw new RuntimeException("Connot close publisher unless container is closing!");
        }
        
        synchronized(m_notificationTasks)
        {
            m_isClosing = true;
            m_notificationTasks.notifyAll();  // NOSONAR there should only ever be one thread waiting on the m_notificationTasks so no need to notify() a single thread
        }
    }


    /**
     * Negative sizes fall back to the default and zero means unlimited. Thresholds come from
     * shifts: for 1000 the half is 500, the quarter 250 and three quarters 750; for 10 they are 5,
     * 2 and 7. If the current length already exceeds a threshold not yet logged, that warning is
     * logged at once.
     */
    final void setQueueSize(int newQueueSize)
    {
        if (0 > newQueueSize)
        {
            newQueueSize = IContainerConstants.NOTIFICATION_DISPATCH_QUEUE_SIZE_DEFAULT;
        }
        
        // For zero the breach flags are cleared so warnings start fresh if a limit is set later;
        // m_25PercentThreshold keeps its old value but is only read when the size is positive.
        if (0 == newQueueSize)
        {
            // unlimited notification dispatch queue size
            // so no percentages to determine and no queue size 
            // related warnings to log
            m_50PercentThreshold = 0;
            m_50PercentThresholdBreachLogged = false;
            m_75PercentThreshold = 0;
            m_75PercentThresholdBreachLogged = false;
        }
        else  
        {
            // compute size percentages in advance so as not to
            // incur the extra performance hit in the normal
            // operation of maintaining the notifications dispatch queue
            m_50PercentThreshold = newQueueSize >> 1;
            m_25PercentThreshold = m_50PercentThreshold >> 1;            
            m_75PercentThreshold = m_50PercentThreshold + m_25PercentThreshold;
            boolean log50PercentThresholdBreached = false;
            boolean log75PercentThresholdBreached = false;

            synchronized(m_notificationTasks)
            {
                int currentSize = m_notificationTasks.size();
                // A 75% breach also marks the 50% warning as logged, so only the higher warning is
                // reported and the two log flags cannot both be set.
                if ((currentSize > m_75PercentThreshold) && (! m_75PercentThresholdBreachLogged))
                {
                    log75PercentThresholdBreached = true;
                    m_50PercentThresholdBreachLogged = true;
                    m_75PercentThresholdBreachLogged = true;
                }
                
                if ((currentSize > m_50PercentThreshold) && (! m_50PercentThresholdBreachLogged))
                {
                    log50PercentThresholdBreached = true;
                    m_50PercentThresholdBreachLogged = true;
                }
            }  // end synchronized block
                        
            // log percent breach after releasing thread contention lock
            if (log50PercentThresholdBreached)
            {
                m_container.logMessage(null, "Management notifications dispatch queue is 50% full", 2);
            }
            else if (log75PercentThresholdBreached)
            {
                m_container.logMessage(null, "Management notifications dispatch queue is 75% full", 2);
            }
        }
        
        // Assigned after the thresholds are ready; enqueue and run treat any positive value as a
        // bounded queue.
        m_queueSize = newQueueSize;
    }

    
    /**
     * Describes the three metrics, using the same identities that enableMetrics and disableMetrics
     * match on.
     */
    static IMetricInfo[] getMetricsInfo()
    {
        IMetricInfo[] infos = new IMetricInfo[3];
        
        infos[ 0 ] = MetricsFactory.createMetricInfo(
            IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID,
            (short) 0,
            "The number of management notifications awaiting dispatch.",
            null,
            false,
            true,
            true,
            false,
            "notifications");

        infos[ 1 ] = MetricsFactory.createMetricInfo(
            IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID,
            (short) 0,
            "The maximum number of management notifications awaiting dispatch since last metrics reset.",
            null,
            false,
            true,
            false,
            false,
            "notifications");
            
        infos[ 2 ] = MetricsFactory.createMetricInfo(
           IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID,
           (short) 0,
           "Number of times a management notification was dropped before dispatch to listeners. Evaluated over the last 30 minutes.",
           null,
           false,
           true,
           false,
           false,
           "notifications");

        return infos;
    }

    
    /**
     * Stores the registrar and builds the statistics; enableMetrics and disableMetrics use both,
     * so this must be called first.
     */
    void initMetrics(IMetricsRegistrar metricsRegistrar)
    {
        m_metricsRegistrar = metricsRegistrar;
        
        // CHECK - this should probably be short term too
        // however, care should be taken not to take so long
        // to resolve awaiting dispatch notifications that short term max awaiting
        // dispatch becomes equal to short term awaiting dispatch
        
        IStatisticProvider[] awaitingDispatchProviders = new IStatisticProvider[1];
        
        // One provider samples the queue length under the queue lock and feeds both the current
        // and the maximum awaiting-dispatch statistics.
        awaitingDispatchProviders[ 0 ] = new IStatisticProvider()
        {
            public void updateStatistic(ISampledStatistic statistic)
            {
                synchronized (m_notificationTasks)
                {
                    statistic.updateValue(m_notificationTasks.size());
                }
            }

            public void resetStatistic(ISampledStatistic statistic)
            { 
                // not implemented
            }
        };
        
        m_awaitingDispatchStatistic = StatisticsFactory.createStatistic((short) 0, false, awaitingDispatchProviders, (short) 0);
        m_maxAwaitingDispatchStatistic = StatisticsFactory.createStatistic((short) 3, false, awaitingDispatchProviders, (short) 0);
        // No provider: this statistic is fed only by updateValue(1) calls from enqueue overflows
        // and from expired tasks in run.
        m_droppedStatistic = StatisticsFactory.createStatistic((short) 2, true, null, (short) 1);
    }
    
    
    /**
     * Registers the statistic matching each requested id; ids not recognised here are ignored.
     */
    void enableMetrics(IMetricIdentity[] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[ i ].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID))
            {
                m_metricsRegistrar.registerMetric(
                    IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID, 
                    m_awaitingDispatchStatistic);
            }
            else if (ids[ i ].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID))
            {
                m_metricsRegistrar.registerMetric(
                    IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID,
                    m_maxAwaitingDispatchStatistic);
            }
            else if (ids[ i ].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID))
            {
                // Drops are counted whenever the statistic exists, registered or not, so resetting
                // here clears counts gathered while it was not registered.
                m_droppedStatistic.reset();
                m_metricsRegistrar.registerMetric(
                    IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID,
                    m_droppedStatistic);
            }
        }
    }
    
    
    /**
     * Unregisters matching ids; the statistic objects stay, and the dropped statistic keeps
     * counting after it is unregistered.
     */
    void disableMetrics(IMetricIdentity[] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (ids[ i ].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID))
            {
                m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID);
            }
            else if (ids[ i ].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID))
            {
                m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID);
            }
            else if (ids[ i ].equals(IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID))
            {
                m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID);
            }
        }
    }
    
    
    /**
     * Compliance with Runnable interface. 
     */
    public void run()
    {
        // One entry is taken per iteration under the lock and its task runs after the lock is
        // released, so a slow notification never blocks producers.
        Object[] taskArray = null;
        Runnable notificationTask = null;
        Long notificationExpiration = null;
        long expirationTime = 0;
        boolean logNotificationsDeliveryResumed;
        
        while (! m_isClosing)
        {
            notificationTask = null;
            notificationExpiration = null;
            logNotificationsDeliveryResumed = false;
            
            try
            {
                synchronized (m_notificationTasks)
                {
                    // When empty the thread waits for enqueue or close to notify; after waking it
                    // re-checks the closing flag and, if still open, restarts the loop to examine
                    // the queue again.
                    if (m_notificationTasks.isEmpty())
                    {
                        if (m_isClosing)
                        {
                            return;
                        }
                        else
                        {
                            m_notificationTasks.wait();
                            if (m_isClosing)
                            {
                                return;
                            }
                            else
                            {
                                continue;
                            }
                        }
                    }
                    else
                    {
                        // Oldest entry first; producers append at the end and overflow also
                        // removes index 0.
                        taskArray = (Object[])m_notificationTasks.remove(0);
                        
                        int currentSize = m_notificationTasks.size(); 
                        
                        // Hysteresis for bounded queues: with size 1000, the resumed message fires
                        // below 750 after a drop was logged, the 75% warning re-arms below 500 and
                        // the 50% warning below 250.
                        if (0 < m_queueSize)
                        {
                            // NO SECOND CHANCE ON THIS LOGGING!!!
                            if ((currentSize < m_75PercentThreshold) && (m_initialDropLogged))
                            {
                                // reset the initial drop logging trigger after
                                // dipping below 75% notifications queued
                                m_initialDropLogged = false;
                                logNotificationsDeliveryResumed = true;
                            }

                            if (currentSize < m_50PercentThreshold)
                            {
                                m_75PercentThresholdBreachLogged = false;
                            }

                            if (currentSize < m_25PercentThreshold)
                            {
                                m_50PercentThresholdBreachLogged = false;
                            }
                        }
                    }
                }
                
                // Logged outside the lock so the container's logging cannot hold up producers.
                if (logNotificationsDeliveryResumed)
                {
                    m_container.logMessage(null, "...normal management notifications delivery resumed", 2);
                }
            }
            catch (Exception e)
            {
                // Exceptions from the locked section, such as an interrupted wait, end the thread
                // during container shutdown; otherwise they are logged and the loop carries on.
                if (m_container.isClosing())
                {
                    // hopefully normal
                    return;
                }
                else
                {
                    m_container.logMessage("Exception while management processing notifications, trace follows... ", e, 1);
                    continue;
                }
            }
            
            notificationTask = (Runnable)taskArray[ 0 ];
            notificationExpiration = (Long) taskArray[ 1 ];
            
            try
            {
                // Entries with a null part are skipped silently; enqueue never stores a null task.
                if ((notificationExpiration != null) && (notificationTask != null))
                {
                    expirationTime = notificationExpiration.longValue();
                                            
                    // An expired task is not run, only counted in the dropped statistic, the same
                    // statistic used for overflow drops.
                    if (isExpired(expirationTime))
                    {
                        if (m_droppedStatistic != null)
                        {
                            m_droppedStatistic.updateValue(1);
                        }
                    }
                    else
                    {
                        notificationTask.run();
                    }
                }
            }
            catch (Exception e)
            {
                // A failing task does not stop the thread unless the container is closing.
                if (m_container.isClosing())
                {
                    // hopefully normal
                    return;
                }
                else
                {
                    m_container.logMessage("Failed to send management notification, trace follows... ", e, 1);
                }
            }
        }
    }

    
    /**
     * Compliance with INotificationPublisher interface. 
     */
    public void enqueueNotificationTask(Runnable notificationTask, long expirationTime)
    {
        // Null tasks are ignored. The expiration is boxed alongside the task so run can check it
        // just before dispatch.
        if (null != notificationTask)
        {
            Object[] taskArray = new Object[ 2 ];
            taskArray[ 0 ] = notificationTask;
            taskArray[ 1 ] = new Long(expirationTime);
            int currentSize;
            boolean log50PercentThresholdBreached = false;
            boolean log75PercentThresholdBreached = false;
            boolean logInitialNotificationDrop = false;
            boolean logNotificationsDropped = false;
            
            synchronized(m_notificationTasks)
            {
                // Only bounded queues drop or warn; an unlimited queue simply grows.
                if (0 < m_queueSize)
                {
                    // determine if the new notification should delete an older notification
                    // or if the new notification should be added and threshold logging
                    // initiated
                    currentSize = m_notificationTasks.size();                
                    // When full, the oldest entry is discarded to make room, so the new task is
                    // always accepted; if the size was lowered below the current length, one entry
                    // is removed per enqueue and the queue stays over the limit until run drains
                    // it.
                    if (currentSize >= m_queueSize)
                    {
                        m_notificationTasks.remove(0);
                        m_droppedSinceLastLogged++;
                        
                        if (null != m_droppedStatistic)
                        {
                            m_droppedStatistic.updateValue(1);
                        }

                        // With repeated overflow, drop 1 logs the start, drops 2 to 499 are
                        // silent, drop 500 logs a summary and resets the count, and the next drop
                        // logs nothing while m_initialDropLogged is still set.
                        if ((1 == m_droppedSinceLastLogged) && (! m_initialDropLogged))
                        {
                            m_initialDropLogged = true;
                            logInitialNotificationDrop = true;
                        }

                        if(DROPPED_NOTIFICATION_LOGGING_THRESHOLD == m_droppedSinceLastLogged)
                        {
                            logNotificationsDropped = true;
                            m_droppedSinceLastLogged = 0;
                        }
                    }
                    else 
                    {
                        // Threshold checks use the length before the new entry is added: with size
                        // 1000 the 75% warning fires when 751 entries are already queued.
                        if ((currentSize > m_75PercentThreshold) && (! m_75PercentThresholdBreachLogged))
                        {
                            log75PercentThresholdBreached = true;
                            m_50PercentThresholdBreachLogged = true;
                            m_75PercentThresholdBreachLogged = true;
                        }
                        else if ((currentSize > m_50PercentThreshold) && (! m_50PercentThresholdBreachLogged))
                        {
                            log50PercentThresholdBreached = true;
                            m_50PercentThresholdBreachLogged = true;
                        }
                    }
                }
                
                // queue the new notification
                m_notificationTasks.add(taskArray);
                // Wakes the worker if it is waiting on an empty queue.
                m_notificationTasks.notifyAll();  // NOSONAR there should only ever be one thread waiting on the m_notificationTasks so no need to notify() a single thread
            }  // end synchronized block
            
            // log dropped notifications after releasing thread contention lock
            if (log50PercentThresholdBreached)
            {
                // At most one of these flags is set per call, since threshold and drop flags come
                // from exclusive branches and the two drop flags need counts of 1 and 500.
                m_container.logMessage(null, "Management notifications dispatch queue is 50% full", 2);
            }
            else if (log75PercentThresholdBreached)
            {
                m_container.logMessage(null, "Management notifications dispatch queue is 75% full", 2);
            }
            else if (logInitialNotificationDrop)
            {
                m_container.logMessage(null, "Management notifications will be dropped due to slow/stopped delivery...", 2);
            }
            else if (logNotificationsDropped)
            {
                m_container.logMessage(
                    null,
                    DROPPED_NOTIFICATION_LOGGING_THRESHOLD + " management notifications dropped due to slow/stopped delivery",
                    2);
            }
        }
    }



    /**
     * Check expiration
     * @param expirationTime
     * @return
     */
    private boolean isExpired(long expirationTime)
    {
        // Compares against the wall clock in milliseconds; only a strictly later current time
        // counts as expired, so a task whose expiration equals the current millisecond still runs.
        boolean expired = false;
        
        if (System.currentTimeMillis() > expirationTime)
        {
            expired = true;
        }
        
        return expired;
    }

}
