/*
 * Runs a dispatcher thread that hands queued Runnable tasks to a pool of reusable worker threads,
 * created on demand. Callers enqueue through scheduleTask into a higher- or normal-priority queue,
 * each paired index-for-index with a list of expiration times. The dispatcher loop always drains
 * the higher-priority queue first, drops expired tasks, and pops an idle worker from a stack
 * cache, creating one if the pool is below its maximum or waiting for one to return if it is not.
 * Workers run one task at a time, push themselves back onto the cache, and retire after an idle
 * timeout when the pool has spare threads. Pool size and wait counts are exposed as metrics once
 * initMetrics has supplied a registrar.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Stack;

public final class TaskScheduler extends Thread implements ITaskScheduler
{
    /**
     * Owning container, used to check shutdown state, log messages and read the agent trace mask.
     */
    private ContainerImpl m_container;
    private short m_maxThreads = 50;
    private short m_minThreads = 0;
    
    /**
     * Each task list is index-aligned with its expiration list; every add and remove below touches
     * both lists together so that entry i of one always belongs to entry i of the other.
     */
    private ArrayList<Runnable> m_normalPriorityTasks = new ArrayList<Runnable>();
    /**
     * An expiration of 0 means the task never expires; any other value is an absolute time
     * compared with System.currentTimeMillis().
     */
    private ArrayList<Long> m_normalPriorityTaskExpirationTimes = new ArrayList<Long>();
    private ArrayList<Runnable> m_higherPriorityTasks = new ArrayList<Runnable>();
    private ArrayList<Long> m_higherPriorityTaskExpirationTimes = new ArrayList<Long>();
    
    /**
     * Idle workers waiting for work; its monitor also guards m_executingThreads and is what the
     * dispatcher waits on when the pool is full.
     */
    private Stack<ExecutionThread> m_executionThreadCache = new Stack<ExecutionThread>();
    /**
     * Workers handed a task and not yet pushed back; idle plus executing gives the pool size.
     */
    private int m_executingThreads = 0;
    
    /**
     * Used both as the worker idle wait and as the interval between sweeps of expired queued
     * tasks.
     */
    private static final long MAX_IDLE_DURATION = 5000;  // 5 seconds
    
    private IMetricsRegistrar m_metricsRegistrar;
    private IStatistic m_poolSizeStatistic;
    private IStatistic m_maxPoolSizeStatistic;
    private IStatistic m_poolWaitsStatistic;
    
    public static final String TASK_THREAD_NAME = "Task Runner ";
    
    /**
     * Set only by close; the dispatcher loop checks it at the top of each pass and around its
     * wait.
     */
    private boolean m_isClosing =false;
    /**
     * Guards both task queues, the closing flag and the min/max settings, and is the monitor the
     * dispatcher waits on for new tasks.
     */
    private Object m_taskSchedulerLockObj = new Object();
    
    
    TaskScheduler(ContainerImpl container)
    {
        super("Task Scheduler");
        setDaemon(true);
        m_container = container;
    }
    
    /**
     * Only allowed once the container itself is closing, otherwise a RuntimeException is thrown.
     * It signals the dispatcher thread alone; workers are not interrupted here and finish their
     * current task.
     */
    void close()
    {
        if ( !m_container.isClosing() )
        {
            throw new RuntimeException("Connot close task scheduler unless container is closing!");
        }

        synchronized ( m_taskSchedulerLockObj )
        {
            m_isClosing = true;
            m_taskSchedulerLockObj.notifyAll();  // sync with wait
        }
    }

    /**
     * Dispatcher loop: dequeue a task by priority, discard it if expired, periodically sweep the
     * queues, then obtain a worker and hand it the task.
     */
    public void run()
    {  
        // First sweep is scheduled one idle period after the dispatcher starts.
        long nextObsoleteTaskCleanupTime = System.currentTimeMillis() + MAX_IDLE_DURATION;
        while (!m_isClosing)
        {
            Runnable task = null;
            long expirationTime = 0;
            
            synchronized ( m_taskSchedulerLockObj )
            {
                // Higher-priority tasks are served strictly first, so normal tasks run only when
                // that queue is empty.
                if (!m_higherPriorityTasks.isEmpty())
                {
                    task = m_higherPriorityTasks.remove(0);
                    expirationTime = m_higherPriorityTaskExpirationTimes.remove(0).longValue();
                }
                else if (!m_normalPriorityTasks.isEmpty())
                {
                    task = m_normalPriorityTasks.remove(0);
                    expirationTime = m_normalPriorityTaskExpirationTimes.remove(0).longValue();
                }
                else
                {
                    try
                    {
                        if ( m_isClosing )
                        {
                            return;
                        }
                        // Releases the lock so scheduleTask and close can proceed, and is woken by
                        // their notifyAll.
                        m_taskSchedulerLockObj.wait();  // woken by scheduleTask() or close()
                        if ( m_isClosing )
                        {
                            return;
                        }
                        // After waking, the queues are re-read from the top rather than assuming a
                        // task is present.
                        continue; // loop to the top so we don't act on the wait sync
                    }
                    catch (InterruptedException ie)
                    {
                        return;
                    }
                }
            }
            
            if (task == null)
            {
                continue;
            }
            
            // A task that expired while queued is discarded silently here; only the periodic sweep
            // logs dropped tasks.
            if (expirationTime != 0 && System.currentTimeMillis() > expirationTime)
            {
                continue;
            }
            
            // The sweep runs only when a live task has just been dequeued, so an idle scheduler
            // never sweeps. For example, a task dequeued 6 seconds after the last sweep triggers
            // one and schedules the next for 5 seconds later.
            if (System.currentTimeMillis() >= nextObsoleteTaskCleanupTime)
            {
                removeObsoleteTasks(m_higherPriorityTasks, m_higherPriorityTaskExpirationTimes);
                removeObsoleteTasks(m_normalPriorityTasks, m_normalPriorityTaskExpirationTimes);
                
                nextObsoleteTaskCleanupTime = System.currentTimeMillis() + MAX_IDLE_DURATION;
            }
            
            ExecutionThread executionThread = null;
            // Loops until a worker is obtained, either popped from the cache, newly created, or
            // popped after waiting for one to be returned.
            do
            {
                synchronized (m_executionThreadCache)
                {
                    try
                    {
                        // Stack.pop throws EmptyStackException when no worker is idle, which sends
                        // control to the creation or wait branch.
                        executionThread = m_executionThreadCache.pop();
                        if (executionThread != null)
                        {
                            m_executingThreads++;
                        }
                    }
                    catch (EmptyStackException e)
                    {
                        // Pool is full when idle plus executing equals the maximum, e.g. 0 idle
                        // and 50 executing with the default limit of 50.
                        if (getTotalPoolSize() == m_maxThreads)
                        {
                            if (m_poolWaitsStatistic != null)
                            {
                                m_poolWaitsStatistic.updateValue(1);
                            }
                            try
                            {
                                // Released by the notifyAll a worker issues after pushing itself
                                // back; the do-while then retries the pop.
                                m_executionThreadCache.wait();
                            }
                            catch (InterruptedException ie)
                            {
                                // Interruption while waiting for a worker ends the dispatcher, and
                                // the task in hand is not run.
                                return;
                            }
                        }
                        else if (executionThread == null)
                        {
                            // A new worker is counted as executing before it is given its task; it
                            // starts idle and waits for the hand-off below.
                            executionThread = new ExecutionThread();
                            executionThread.setName(TASK_THREAD_NAME + executionThread.hashCode());
                            executionThread.setDaemon(true);
                            executionThread.start();
                            m_executingThreads++;
                        }
                    }
                }
            }
            while (executionThread == null);

            // Setting the task and notifying under the worker's own lock means the worker either
            // sees m_task already set or is woken from its wait, so the hand-off is not lost.
            synchronized ( executionThread.getExecutionThreadLockObj() )
            {
                executionThread.m_task = task;
                executionThread.getExecutionThreadLockObj().notifyAll();
            }
        }
    }

    /**
     * Removes expired entries from one queue and its matching expiration list, keeping both
     * aligned by removing through paired iterators.
     */
    private void removeObsoleteTasks(ArrayList<Runnable> taskList, ArrayList<Long> taskExpirationTimeList)
    {
        long currentTime = System.currentTimeMillis();
        ArrayList obsoleteTasks = new ArrayList();
        
        // Removal happens under the task lock, while logging is done afterwards outside it so
        // enqueuing callers are not held up by log calls.
        synchronized (m_taskSchedulerLockObj)
        {
            Iterator tasks = taskList.iterator();
            Iterator taskExpirations = taskExpirationTimeList.iterator();
            while (tasks.hasNext())
            {
                Object task = tasks.next();
                long expirationTime = ((Long) taskExpirations.next()).longValue();
                // Same expiry rule as the dispatcher: 0 never expires, otherwise strictly past the
                // stored time.
                if (expirationTime != 0 && currentTime > expirationTime)
                {
                    tasks.remove();
                    taskExpirations.remove();
                    obsoleteTasks.add(task);
                }
            }
        }
        
        if (!obsoleteTasks.isEmpty())
        {
            Iterator tasks = obsoleteTasks.iterator();
            while (tasks.hasNext())
            {
                Object task = tasks.next();
                // One message is logged per dropped task, at level 2.
                m_container.logMessage(null,
                    "Dropped obsolete task " + task
                    + "; consider changing size of management thread pool, management request timeout or Domain Manager hardware", 2);                
            }
        }
    }
    
    int getMaxThreads()
    {
        return m_maxThreads;
    }
    
    /**
     * Checks run in order: above 1000, then not above the minimum, then below 20. With minimum 0,
     * a value of 10 fails the 20 check; the accepted range fits in a short.
     */
    void setMaxThreads(int maxThreads)
    {
        synchronized (m_taskSchedulerLockObj)
        {
            if (maxThreads > 1000)
            {
                throw new IllegalArgumentException("Maximum scheduler threads cannot exceed 1000.");
            }
            else if (maxThreads <= m_minThreads)
            {
                throw new IllegalArgumentException("Maximum scheduler threads cannot be less than the minimum scheduler threads.");
            }
            else if (maxThreads < 20)
            {
                throw new IllegalArgumentException("Maximum scheduler threads cannot be less than 20.");
            }
            m_maxThreads = (short) maxThreads;
        }
    }

    int getMinThreads()
    {
        return m_minThreads;
    }
    
    /**
     * The minimum must lie in 0 to max minus 1; it is the floor below which idle workers do not
     * retire.
     */
    void setMinThreads(int minThreads)
    {
        synchronized (m_taskSchedulerLockObj)
        {
            if (minThreads < 0)
            {
                throw new IllegalArgumentException("Minimum scheduler threads cannot be less than 0.");
            }
            else if (minThreads >= m_maxThreads)
            {
                throw new IllegalArgumentException("Minimum scheduler threads must be less than the maximum scheduler threads.");
            }
            m_minThreads = (short) minThreads;
        }
    }

    /**
     * Enqueues with expiration 0, so the task is never dropped as obsolete, then wakes the
     * dispatcher.
     */
    public void scheduleTask(Runnable task, boolean higherPriority)
    {
        synchronized (m_taskSchedulerLockObj)
        {
            if (higherPriority)
            {
                m_higherPriorityTasks.add(task);
                m_higherPriorityTaskExpirationTimes.add(0l);
            }
            else
            {
                m_normalPriorityTasks.add(task);
                m_normalPriorityTaskExpirationTimes.add(0l);
            }
            m_taskSchedulerLockObj.notifyAll();
        }
    }
    
    /**
     * expirationTime is an absolute wall-clock time in milliseconds; 0 disables expiry.
     */
    public void scheduleTask(Runnable task, boolean higherPriority, long expirationTime)
    {
        synchronized (m_taskSchedulerLockObj)
        {
            if (higherPriority)
            {
                m_higherPriorityTasks.add(task);
                m_higherPriorityTaskExpirationTimes.add(expirationTime);
            }
            else
            {
                m_normalPriorityTasks.add(task);
                m_normalPriorityTaskExpirationTimes.add(expirationTime);
            }
            m_taskSchedulerLockObj.notifyAll();
        }
    }
    
    /**
     * Returns the role set on the calling worker for its current task, or null when called from
     * any thread that is not a pool worker.
     */
    public static String getCurrentRole()
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread instanceof ExecutionThread)
        {
            return ((ExecutionThread) currentThread).getRole();
        }
        return null;
    }

    /**
     * Same as getCurrentRole but for the user ID; null outside a pool worker.
     */
    public static String getCurrentUserID() 
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread instanceof ExecutionThread)
        {
            return ((ExecutionThread) currentThread).getUserID();
        }
        return null;    
    }
    
    public static boolean isExecutionThread()
    {
        return Thread.currentThread() instanceof ExecutionThread;
    }
    
    /**
     * Describes the three metrics this scheduler can supply: current pool size, maximum pool size
     * since reset, and pool waits.
     */
    static IMetricInfo[] getMetricsInfo()
    {
        IMetricInfo[] infos = new IMetricInfo[3];
        
        infos[0] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC_ID,
            (short) 0, "Size of thread pool used to service transient management tasks.",
            null, false, true, true, false, "pool threads");
        infos[1] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_THREADS_MAXPOOLSIZE_METRIC_ID,
            (short) 0, "Maximum size of thread pool used to service transient management"
            + " tasks since last metrics reset.", null, false, true, false, false, "pool threads");
        infos[2] = MetricsFactory.createMetricInfo(IAgentProxy.SYSTEM_THREADS_POOLWAITS_METRIC_ID,
            (short) 0, "Number of times transient management tasks had to wait because a pooled "
            + "thread was not immediately available to service such tasks. "
            + "Evaluated over the last 30 minutes.", null, false, true, true, false, "waits");
        
        return infos;
    }
    
    /**
     * Must run before enableMetrics or disableMetrics, which use the registrar stored here; until
     * it runs, pool-wait counting in the dispatcher is skipped because the statistic is null.
     */
    void initMetrics(IMetricsRegistrar metricsRegistrar)
    {
        m_metricsRegistrar = metricsRegistrar;
        
        IStatisticProvider[] poolSizeProviders = new IStatisticProvider[1];
        // One provider samples getTotalPoolSize and is shared by both the current-size and
        // maximum-size statistics.
        poolSizeProviders[0] = new IStatisticProvider()
        {
            private Object lock = new Object();
            
            public void updateStatistic(ISampledStatistic statistic) 
            {
                synchronized ( lock )
                {
                    statistic.updateValue(getTotalPoolSize());
                }
            }
                
            public void resetStatistic(ISampledStatistic statistic) 
            {
                // nothing to do
            }
        };
        m_poolSizeStatistic = StatisticsFactory.createStatistic((short) 0, false, 
            poolSizeProviders, (short) 0);
        m_maxPoolSizeStatistic = StatisticsFactory.createStatistic((short) 3, false, 
            poolSizeProviders, (short) 0);
        // Created without providers; its value comes only from the updateValue(1) calls made each
        // time the dispatcher has to wait for a worker.
        m_poolWaitsStatistic = StatisticsFactory.createStatistic((short) 2, true, 
            null, (short) 1);
    }
    
    /**
     * Registers the statistic for each recognised metric id and ignores any other id. The
     * pool-waits count is reset first, so it starts from zero when enabled.
     */
    void enableMetrics( IMetricIdentity[] ids )
    {
        for (int i = 0; i < ids.length; i++)
        {
            if ( ids[i].equals(IAgentProxy.SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC_ID) )
            {
                m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC_ID, 
                    m_poolSizeStatistic);
            }
                else if ( ids[i].equals(IAgentProxy.SYSTEM_THREADS_MAXPOOLSIZE_METRIC_ID) )
                {
                    m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_THREADS_MAXPOOLSIZE_METRIC_ID, 
                        m_maxPoolSizeStatistic);
                }
                else if ( ids[i].equals(IAgentProxy.SYSTEM_THREADS_POOLWAITS_METRIC_ID) )
                {
                    m_poolWaitsStatistic.reset();
                    m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_THREADS_POOLWAITS_METRIC_ID, 
                        m_poolWaitsStatistic);
                }
        }
    }
    
    /**
     * Unregisters each recognised metric id; other ids are ignored.
     */
    void disableMetrics( IMetricIdentity[] ids )
    {
        for (int i = 0; i < ids.length; i++)
        {
            if ( ids[i].equals(IAgentProxy.SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC_ID) )
            {
                m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC_ID);
            }
                else if ( ids[i].equals(IAgentProxy.SYSTEM_THREADS_MAXPOOLSIZE_METRIC_ID) )
                {
                    m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_THREADS_MAXPOOLSIZE_METRIC_ID);
                }
                else if ( ids[i].equals(IAgentProxy.SYSTEM_THREADS_POOLWAITS_METRIC_ID) )
                {
                    m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_THREADS_POOLWAITS_METRIC_ID);
                }
        } 
    }
    
    /**
     * Idle cached workers plus executing workers, e.g. 3 idle and 2 executing gives 5. Re-entering
     * the cache monitor from code already holding it is allowed because Java monitors are
     * reentrant.
     */
    int getTotalPoolSize()
    {
        synchronized (m_executionThreadCache)
        {
            return m_executionThreadCache.size() + m_executingThreads;
        }
    }

    /**
     * Pooled worker that carries a per-task role and user ID readable through the static accessors
     * while its task runs.
     */
    public class ExecutionThread extends Thread
    {
        String m_userID;
        String m_role;
        Runnable m_task;
        /**
         * Guards m_task, m_role and m_userID and is the monitor the dispatcher notifies when it
         * assigns a task.
         */
        Object m_executionThreadLockObj = new Object();

        private ExecutionThread()
        {
        }
        
        /**
         * A role can be set once per task; it is cleared after each task, so the next task can set
         * it again.
         */
        void setRole(String role)
        {
            synchronized ( m_executionThreadLockObj )
            {
                if (m_role != null)
                {
                    throw new IllegalStateException("Cannot reset execution role.");
                }
                m_role = role;
            }
        }
        
        private String getRole()
        {
            synchronized ( m_executionThreadLockObj )
            {
                return m_role;
            }
        }
        
        /**
         * Unlike setRole, the user ID may be overwritten while a task runs.
         */
        void setUserID(String userID)
        {
            synchronized ( m_executionThreadLockObj )
            {
                m_userID = userID;
            }
        }
        
        private String getUserID()
        {
            synchronized ( m_executionThreadLockObj )
            {
                return m_userID;
            }
        }

        public Object getExecutionThreadLockObj()
        {
            return m_executionThreadLockObj;
        }
        
        public void run()
        {
            while (true)
            {
                Runnable localTask = null;
            
                synchronized ( m_executionThreadLockObj )
                {
                    try
                    {
                        if (m_task == null)
                        {
                            // Waits at most one idle period, woken early when the dispatcher
                            // assigns a task.
                            m_executionThreadLockObj.wait(MAX_IDLE_DURATION);
                        }
                        if (m_task == null)
                        {
                            synchronized (m_executionThreadCache)
                            {
                                // Retires only when the pool is above its minimum, idle workers at
                                // least match the queued tasks, and this worker is still in the
                                // cache. For example, pool size 4, minimum 0, 2 idle and 1 queued
                                // task retires; remove fails if the dispatcher has already popped
                                // this worker, so it keeps waiting.
                                if ((getTotalPoolSize() > m_minThreads) &&
                                        ((m_executionThreadCache.size() >= m_higherPriorityTasks.size() +
                                                m_normalPriorityTasks.size()) &&
                                                m_executionThreadCache.remove(this)))
                                {
                                    return;
                                }
                            }
                            // A worker that cannot retire goes back to waiting for a task.
                            continue;
                        }
                        else
                        {
                            localTask = m_task;
                        }
                    }
                    catch (InterruptedException ie)
                    { 
                        // Lowers the executing count on interruption only if a task had been
                        // assigned, then ends the thread without running it.
                        if (m_task != null)
                        {
                            if (m_executingThreads > 0)
                            {
                                m_executingThreads--;
                            }
                        }
                        return;
                    }
                }

                try
                {
                    // The thread name shows the running task's class while it executes.
                    super.setName(TASK_THREAD_NAME + hashCode() + " [" + localTask.getClass().getName() + ']');
                    localTask.run();
                }
                catch (MFServiceNotActiveException e)
                {
                    // 0x20 is the task failure trace bit
                    if ( (m_container.m_agent.m_traceMask & 0x20) > 0 )
                    {
                        m_container.logMessage(null, "Unhandled task failure due to inactive service, trace follows...", e, 7);
                    }
                }
                catch (Throwable e)
                {
                    // Failures during container shutdown are logged only when the task-failure
                    // trace bit is set; at other times they are always logged.
                    if ( m_container.isClosing() )
                    {
                        if ( (m_container.m_agent.m_traceMask & 0x20) > 0 )
                        {
                            m_container.logMessage(null, "Unhandled task failure during shutdown, trace follows...", e, 2);
                        }
                    }
                    else
                    {
                        m_container.logMessage(null, "Unhandled task failure, trace follows...", e, 2);
                    }
                }
                finally
                {
                    // Clearing role, task and user ID here lets the next task set its role and
                    // prevents a stale task being rerun.
                    synchronized ( m_executionThreadLockObj )
                    {
                        super.setName(TASK_THREAD_NAME + hashCode() + " [idle]");
                        m_role = null;
                        m_task = null;
                        m_userID = null;
                    }
                }
                //  Return this execution thread to the cache.
                synchronized (m_executionThreadCache)
                {
                    // Returning to the cache and decrementing the executing count together keeps
                    // the pool size unchanged, and notifyAll wakes a dispatcher waiting for a free
                    // worker.
                    m_executionThreadCache.push(this);
                    if (m_executingThreads > 0)
                    {
                        m_executingThreads--;
                    }
                    m_executionThreadCache.notifyAll();
                }
            }
        }
    }    
}
