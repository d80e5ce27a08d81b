/*
 * Polls the state of every container in a domain on a per-container schedule and keeps a shared
 * domain state object current. A single monitor thread (run) sleeps until the earliest Check in a
 * time-ordered list is due, parks it at the end of the list, and hands it to a worker from a
 * static pool of daemon threads. The Check polls through the agent manager, records the result and
 * reinserts itself at its next due time. State notifications, reschedule calls and cleanup change
 * the same list under m_monitorLockObj, while the worker pool is guarded by the s_workerThreadPool
 * stack's own monitor. Static metrics report the pool size and how often a poll had to wait for a
 * free worker; initMetrics must run before enableMetrics or disableMetrics.
 */
package com.bradetec.mf.framework.manager;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Stack;

/**
 * Dedicated thread that drives the polling schedule; run builds the first set of checks from the
 * domain state, and later changes arrive through reschedule, notifications and cleanup.
 */
final class DomainStateMonitor extends Thread
{
    /**
     * Per-instance switches: DEBUG_THREADS prints scheduler and worker hand-off traces to standard
     * output and the log, and DEBUG logs queue changes.
     */
    private boolean DEBUG_THREADS = false;
    private boolean DEBUG = false;
	private AgentManager  m_manager;
	private CurrentDomainState m_domainState;
	private IComponentContext m_context;
	
	/**
	 * Fallback poll interval and timeout in seconds, used when a container's MONITORING attributes
	 * lack them; updatePollingParams multiplies by 1000, so 60 becomes 60000 ms.
	 */
	private Integer m_defaultStatusPollInterval = new Integer(60);
	private Integer m_defaultStatusPollTimeout = new Integer( 30);
    /**
     * Milliseconds an idle worker waits for a task before it considers retiring.
     */
    private static final long MAX_IDLE_DURATION = 5000;
	/**
	 * Pending Check objects in ascending scheduledTime order, kept so by replaceCheck, which first
	 * removes any entry for the same container; Long.MAX_VALUE entries sit at the end and mean a
	 * poll is running or polling is disabled. Every access goes through m_monitorLockObj.
	 */
	private ArrayList m_scheduledStatusChecks = new ArrayList();
    private short m_maxWorkerThreads;
    private short m_minWorkerThreads;
    /**
     * Workers created by this monitor and not yet retired, idle or busy; assignTask compares it
     * with m_maxWorkerThreads before creating another.
     */
    private short m_workerThreadPoolSize = 0;


    /**
     * Static stack of idle WorkerThreads; its monitor also guards worker hand-off, the executing
     * count and m_workerThreadPoolSize, and waiting on it is how assignTask and idle workers
     * block.
     */
    private static Stack s_workerThreadPool = new Stack();
    /**
     * Workers currently running a task; raised in assignTask, lowered when a worker pushes itself
     * back, and added to the stack size for the pool-size metric.
     */
    private static int   s_executingWorkerThreads = 0;
    /**
     * Set by initMetrics; enableMetrics and disableMetrics dereference the registrar, so calling
     * them first throws NullPointerException.
     */
    private static volatile IMetricsRegistrar s_metricsRegistrar = null;
    private static volatile IStatistic s_poolSizeStatistic = null;
    private static volatile IStatistic s_maxPoolSizeStatistic = null;
    private static volatile IStatistic s_poolWaitsStatistic = null;
	
    /**
     * Cleared by cleanup to end the run loop and to stop assignTask from waiting again for a
     * worker.
     */
    private boolean m_run = true;
	private Object m_monitorLockObj = new Object();
    /**
     * True while a monitor's run loop is active; the pool-size provider reports 0 when it is
     * false.
     */
    private static boolean s_running = false;
    
    public static final String TASK_THREAD_NAME = "Container State Poller ";
    
    public static final short DEFAULT_MIN_THREADS = 0;
    public static final short DEFAULT_MAX_THREADS = 50;
    /**
     * Bounds checked by setMaxThreads: a new maximum must lie between 20 and 1000 inclusive and
     * not fall below the current minimum.
     */
    public static final short MAX_THREAD_LOWER_BOUND = 20;
    public static final short MAX_THREAD_UPPER_BOUND = 1000;

	/**
	 * Starts with a 0 to 50 worker range and an empty schedule; nothing is scheduled until run
	 * calls reschedule.
	 */
	DomainStateMonitor (AgentManager manager, CurrentDomainState domainState, IComponentContext context)
	{
		super("AGENT MANAGER - Domain State Monitor");
		
		m_manager = manager;
		m_domainState = domainState;
		m_context = context;

        m_minWorkerThreads = DEFAULT_MIN_THREADS;
        m_maxWorkerThreads = DEFAULT_MAX_THREADS;
	}
	
	/**
	 * Loops until cleanup clears m_run. Each pass either waits (up to one second when the list is
	 * empty, or until the head check is due) and re-evaluates, or takes the due head check. The
	 * lock is released before assignTask, so a blocked wait for a worker doesn't stop
	 * notifications or cleanup from changing the list.
	 */
	public void run()
	{
        s_running = true;
        // Seeds the list so each container already in the domain state gets a check due
        // immediately.
        reschedule ();
        
		while (m_run)
		{
            Check check = null;
			synchronized (m_monitorLockObj)
            {
                if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: count of scheduled status checks = " + m_scheduledStatusChecks.size());
				if (m_scheduledStatusChecks.isEmpty())
				{
                    if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: no scheduled status checks, sleep for a second...");
					try
                    {
                        // replaceCheck and cleanup call notifyAll on this lock, so an added check
                        // or a shutdown cuts the wait short; continue re-reads the list.
                        m_monitorLockObj.wait(1000);
                        continue;
                    }
					catch (InterruptedException ie)
					{
                        if (DEBUG_THREADS){
                            m_context.logMessage("DomainStateMonitor.run: InterruptedException thrown during wait(1000)...", 7);
                            ie.printStackTrace();
                        }
					}
				}
				else 
                {

					// The head is the earliest due check because replaceCheck inserts in time
					// order and reschedule puts new time-0 checks at the front.
					check = (Check)m_scheduledStatusChecks.get(0);
					if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: schedule check for container = " + check.container);
					if (check.scheduledTime > System.currentTimeMillis())
					{
						// Example: due at 1,060,000 ms with the clock at 1,045,000 ms gives a
						// 15,000 ms wait; if an earlier check is inserted meanwhile, the notify
						// wakes the loop and it recomputes.
						long interval = check.scheduledTime - System.currentTimeMillis();
                        if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: wait for interval = " + interval + " before polling...");
						try
                        {
                            // The clock can pass the due time between the comparison and the
                            // subtraction, and wait(0) would block until notified, so a
                            // non-positive interval just loops and takes the check.
                            if (interval > 0)
                            {
                                m_monitorLockObj.wait(interval);
                            }
                            continue;
                        }
                        catch (InterruptedException ie)
                        {
                            if (DEBUG_THREADS){
                                m_context.logMessage("DomainStateMonitor.run: InterruptedException thrown during wait(interval)...", 7);
                                ie.printStackTrace();
                            }
                        }
					}
                    else
                    {
                        if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: time to check for container = " + check.container);
                        //
                        // issue check status, update the next time the check is scheduled
                        //
                        check.scheduledTime = Long.MAX_VALUE;
                        // Setting Long.MAX_VALUE first makes replaceCheck move the check to the
                        // end, so the loop doesn't pick it again while it runs; Check.run sets the
                        // real next time when it finishes.
                        replaceCheck(check);
                        
                        if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: ...for container = " + check.container + ", m_run = " + m_run);
                    }
                    if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: exiting if block for container = " + check.container);
				}
                if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: about to release synch lock on DSM for container = " + check.container);
            }
            
            if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.run: get a worker threead for container = " + ( (check == null) ? null :check.container ) );
            // The worker calls Check.run; this call may block inside assignTask when every
            // permitted worker is busy.
            assignTask (check);
		}
        s_running = false;
	}

    /**
     * Gives the task to an idle worker popped from the stack, or starts a new daemon worker if
     * fewer than m_maxWorkerThreads exist. At the limit it counts one pool wait and blocks on the
     * stack until a worker returns or cleanup notifies; after waking it retries only while m_run
     * is true, otherwise the task is dropped. An interrupt during the wait also drops the task.
     */
    private void assignTask (Runnable task)
    {
        WorkerThread workerThread = null;

        synchronized(s_workerThreadPool)
        {
            
            while (workerThread == null)
            {
                try
                {
                    workerThread = (WorkerThread)s_workerThreadPool.pop();
                    break;
                }
                catch (EmptyStackException e)
                {
                    // Example with a maximum of 50: once 50 workers exist and all are busy, the
                    // next call waits here; with 49, the counter goes to 50 and a fresh worker
                    // starts below.
                    if (m_workerThreadPoolSize == m_maxWorkerThreads)
                    {
                        if (null != s_poolWaitsStatistic)
                        {
                            s_poolWaitsStatistic.updateValue(1);
                        }
                        try
                        {
                            if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.assignTask: wait on worker thread pool...");
                            s_workerThreadPool.wait();
                            if (m_run)
                            {
                                continue;
                            }
                        }
                        catch (InterruptedException ie)
                        {
                            if (DEBUG_THREADS){
                                m_context.logMessage("DomainStateMonitor.assignTask: InterruptedException thrown during wait on s_workerThreadPool...", 7);
                                ie.printStackTrace();
                            }
                        }
                        return;
                    }

                    // The limit check and the increment happen in the same locked block, so
                    // concurrent callers such as schedule and run cannot both take the last slot.
                    m_workerThreadPoolSize++;
                    break;
                }
            }
            if (workerThread == null)
            {
                if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.assignTask: assign task to new worker thread: " + task );
                workerThread = new WorkerThread();
                workerThread.task = task;
                workerThread.setDaemon (true);
                workerThread.start();
            }
            else
            {
                if (DEBUG_THREADS) System.out.println ("DomainStateMonitor.assignTask: assign task to existing worker thread: " + task );
                // An idle worker waits on the stack with task null; setting task and the notifyAll
                // below wakes it to run it.
                workerThread.task = task;
            }
            // notifyAll also wakes other idle workers and waiting assignTask callers; each
            // re-checks its own condition.
            s_executingWorkerThreads++;
            s_workerThreadPool.notifyAll();
        }
    }   
    
    public short getMaxThreads ()
    {
        return m_maxWorkerThreads;
    }

    /**
     * Rules are checked in the order upper bound, current minimum, lower bound, so 1500 reports
     * the 1000 limit and 10 with a minimum of 0 reports the 20 limit.
     */
    public void setMaxThreads (short maxThreads)
    {
        synchronized (m_monitorLockObj)
        {
            if (maxThreads > MAX_THREAD_UPPER_BOUND)
            {
                throw new IllegalArgumentException ("Maximum scheduler threads cannot exceed " + MAX_THREAD_UPPER_BOUND + ".");
            }

            if (maxThreads < m_minWorkerThreads)
            {
                throw new IllegalArgumentException ("Maximum scheduler threads cannot be less than the minimum scheduler threads.");
            }

            if (maxThreads < MAX_THREAD_LOWER_BOUND)
            {
                throw new IllegalArgumentException ("Maximum scheduler threads cannot be less than " + MAX_THREAD_LOWER_BOUND + ".");
            }

            m_maxWorkerThreads = maxThreads;
        }
    }

    public short getMinThreads ()
    {
        return m_minWorkerThreads;
    }

    /**
     * Accepts 0 up to the current maximum; idle workers retire only while the pool holds more than
     * this many.
     */
    public void setMinThreads (short minThreads)
    {
        synchronized (m_monitorLockObj)
        {
            if (minThreads < DEFAULT_MIN_THREADS)
            {
                throw new IllegalArgumentException ("Minimum number of domain state monitor threads cannot be less than " + DEFAULT_MIN_THREADS + ".");
            }

            if (minThreads > m_maxWorkerThreads)
            {
                throw new IllegalArgumentException ("Minimum number of domain state monitor threads must be less than, or equal to, the maximum number of domain state monitor threads.");
            }

            m_minWorkerThreads = minThreads;
        }
    }

	
	/**
	 * Empties the schedule, stops the run loop and wakes both the run loop and any assignTask wait
	 * so they see m_run false. It takes the monitor lock and then the pool lock, the only place
	 * both are held together.
	 */
	void cleanup()
	{
		synchronized (m_monitorLockObj)
		{
			m_scheduledStatusChecks.clear();
			m_run = false;
			m_monitorLockObj.notifyAll();
            synchronized (s_workerThreadPool)
            {
                s_workerThreadPool.notifyAll();
            }
		}
	}
	
	/**
	 * Brings the list in line with the domain state: drops checks whose container is gone and adds
	 * a check due at time 0 for each container that has none, leaving existing checks and their
	 * times untouched. A new check is skipped when updatePollingParams finds no configuration for
	 * it.
	 */
	void reschedule()
	{
		synchronized (m_monitorLockObj)
		{
			IContainerState containerStates[] = m_domainState.getDomainState();
			
			HashSet containers = new HashSet();
			for (int i = 0; i < containerStates.length; i++)
			{
				containers.add(containerStates[i].getRuntimeIdentity().getCanonicalName());
			}
            
			if (DEBUG) m_context.logMessage("DomainStateMonitor.reschedule(): number of containers=" + containerStates.length, 7);

			// Iterates over a copy because entries are removed from the list inside the loop.
			Object[] priorChecks = m_scheduledStatusChecks.toArray();
			HashSet currentChecks = new  HashSet();
			
			for (int i = 0; i < priorChecks.length; i++)
			{
				if (containers.contains(((Check)priorChecks[i]).container))
				{
					currentChecks.add(((Check)priorChecks[i]).container);
				}
				else
				{
					m_scheduledStatusChecks.remove(priorChecks[i]);
				}
			}
			
			for (int i = 0; i < containerStates.length; i++)
			{
				String container = containerStates[i].getRuntimeIdentity().getCanonicalName();
				
				if (!currentChecks.contains(container))
				{
					Check newCheck = new Check(0, container);
					if (newCheck.updatePollingParams())
					{
						// Index 0 with scheduledTime 0 puts it ahead of every dated check, so run
						// polls it on the next pass.
						m_scheduledStatusChecks.add(0, newCheck);
					}
				}
			}
		}
	}

    /**
     * Runs an immediate one-off poll on a worker outside the schedule, leaving the container's
     * Check unchanged; any failure is discarded, so the domain state keeps its previous value.
     */
    void schedule(final String container)
    {
        Runnable task = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Passes 0 as the second argument where Check.run passes the configured
                        // timeout in milliseconds.
                        IContainerState containerState = m_manager.getContainerState(container, 0);
                        m_domainState.updateContainerState(container, containerState);
                    }
                    catch (Exception e)
                    {
                    }
                }
            };
        
        assignTask (task);
    }

    /**
     * Restarts a container whose check is parked at Long.MAX_VALUE, whether running or disabled by
     * a zero interval, by replacing it with a fresh time-0 check at the front that re-reads its
     * polling parameters. A check already waiting for a real time is left alone, and nothing
     * happens if the container has no check.
     */
    void reschedule(String container)
    {
        synchronized (m_monitorLockObj)
            {
                int size = m_scheduledStatusChecks.size();
                
                for (int i = 0; i < size; i++)
                {
                    Check check = (Check)m_scheduledStatusChecks.get(i);
                    
                    if (check.container.equals(container)) 
                    { 
                        if (check.scheduledTime != Long.MAX_VALUE)
                        {
                            return;
                        }
                        else
                        {
                            m_scheduledStatusChecks.remove(i);
                            //
                            // create a new check so that updated polling parameters are used
                            //
                            Check newCheck = new Check(0, check);
                            if (newCheck.updatePollingParams())
                            {
                                m_scheduledStatusChecks.add(0, newCheck);
                                return;
                            }
                            else
                            {
                                // reschedule failed. we already dequeued the original check.
                                // punt.
                                return;
                            }
                        }
                    }
                }
            }
      
    }
        



	
	/**
	 * Records a state pushed by a container and pushes its next poll a full interval past now,
	 * since the notification already gave a fresh state. Uses the container's listed check, or a
	 * new one when none is listed, and replaceCheck reorders it.
	 */
	void handleContainerStateNotification(IContainerState containerState, long timestamp)
	{
		String sourceContainer = containerState.getRuntimeIdentity().getCanonicalName();
        m_domainState.updateContainerState(sourceContainer, containerState);

        if (DEBUG) m_context.logMessage("DomainStateMonitor.handleContainerStateNotification: received container state notification...", 7);

        // The message is logged only when the manager's trace mask has the status-polling bit set;
        // STATE_TEXT is indexed by the state code.
        if ((m_manager.m_traceMask & AgentManager.TRACE_STATUS_POLLING) > 0)
        {
            m_context.logMessage( "Container state notification received: " + sourceContainer + ", state=" + IContainerState.STATE_TEXT[ containerState.getState() ],
                                  7 );
        }

		Check replacementCheck = null;
		synchronized (m_monitorLockObj)
		{
			int size = m_scheduledStatusChecks.size();
			
			for (int i = 0; i < size; i++)
			{
				Check check = (Check)m_scheduledStatusChecks.get(i);
				
				if (check.container.equals(sourceContainer)) 
				{
                    replacementCheck = check;
                    break;
				}
			}
            
            // Without a listed check the state update above still stands, but no polling starts
            // when the container's configuration can't be found.
            if (replacementCheck == null)
            {
                if (DEBUG) m_context.logMessage("DomainStateMonitor.handleContainerStateNotification: didn't find check for container OR not time to check yet, returning...", 7);
                // Init a new Check obj and update its polling params so we can schedule it later
                replacementCheck = new Check (0, sourceContainer);
                if (! replacementCheck.updatePollingParams())
                {
                    return;
                }
            }
            
            // Example: a 60000 ms interval and a notification at 5,000,000 ms set the next poll to
            // 5,060,000 ms; an interval of 0 parks the check at Long.MAX_VALUE, so it is not
            // polled until reschedule(String) restarts it.
            replacementCheck.scheduledTime =
                (replacementCheck.pollingParams[0] == 0)
                ? Long.MAX_VALUE
                : System.currentTimeMillis() + replacementCheck.pollingParams[0];

            replaceCheck(replacementCheck);
		}
	}
	
	/**
	 * Removes the first list entry for the same container, then inserts check before the first
	 * entry with a strictly later time, so equal times keep arrival order, and Long.MAX_VALUE goes
	 * straight to the end. Example: times [100, 200, MAX] and a new 200 lands between the existing
	 * 200 and MAX. The finally notifyAll wakes run to recompute its wait, also on the early
	 * return.
	 */
	private void replaceCheck(Check check)
	{
		synchronized (m_monitorLockObj)
		{
            if (DEBUG) m_context.logMessage("DomainStateMonitor.replaceCheck(): container=" + check.container + ", checkTime=" + new Date(check.scheduledTime), 7);
			// remove original check
			int size = m_scheduledStatusChecks.size();

			for (int i = 0; i < size; i++)
			{
				Check existingCheck = (Check)m_scheduledStatusChecks.get(i);
				
				if (check.container.equals(existingCheck.container)) 
				{
					m_scheduledStatusChecks.remove(i);
					break;
				}
			}
            
            try
            {
                if (check.scheduledTime == Long.MAX_VALUE)
                {
                    m_scheduledStatusChecks.add(check);
                }
                else
                {
                    // insert the check in scheduled time order
                    size = m_scheduledStatusChecks.size();
			
                    for (int i = 0; i < size; i++)
                    {
                        Check existingCheck = (Check)m_scheduledStatusChecks.get(i);
				
                        if (check.scheduledTime < existingCheck.scheduledTime)
                        {
                            m_scheduledStatusChecks.add(i, check);
                            return;
                        }
                    }
                    m_scheduledStatusChecks.add(check);
                }
            }
            finally
            {
                m_monitorLockObj.notifyAll();
            }
		}
	}
    
	/**
	 * One container's schedule entry and also the task a worker runs to poll it. pollingParams
	 * holds the interval at index 0 and the timeout at index 1, both in milliseconds.
	 */
	private final class Check implements Runnable
	{
		long scheduledTime;	
		String container;
		long[] pollingParams = new long[2];
	
		/**
		 * Example with the clock at 10,000: a request of 4,000 becomes 10,000, 12,000 is kept, and
		 * 0 stays 0, which sorts ahead of every real time and so means run at once.
		 */
		private Check(long scheduledTime, String container)
		{
            // If the requested scheduled time is in the past, we assume that
            // the caller wants the poll to be run as soon as possible.
            long currentTime = System.currentTimeMillis();
            this.scheduledTime =
                ((scheduledTime != 0) && (scheduledTime < currentTime))
                ? currentTime
                : scheduledTime;
		    this.container = container;
		}
	
        
		/**
		 * Copies the container name and reuses lastCheck's pollingParams array object rather than
		 * a new one.
		 */
		private Check(long scheduledTime, Check lastCheck)
		{
            this(scheduledTime, lastCheck.container);
            this.pollingParams = lastCheck.pollingParams;
		}
		
		/**
		 * Refreshes the parameters, polls when the interval is non-zero, records the result or a
		 * failure, refreshes again, then requeues itself. The next time counts from when this poll
		 * started, not when it ended, so slow polls don't shift the schedule. Each failure exit
		 * drops the check from the list, so the container isn't polled again until reschedule() or
		 * a state notification adds a new check.
		 */
		public void run()
		{
            // Names the worker after the container; the worker resets the name to idle afterwards.
            Thread.currentThread().setName("Container State Poller [" + container + ']');
            
			if (! updatePollingParams())
            {
                if (DEBUG_THREADS) m_context.logMessage("DomainStateMonitor.Check.run: UNABLE TO UPDATE POLLING PARAMETERS!!! for container = " + container, 7);
                synchronized (m_monitorLockObj)
                {
                    m_scheduledStatusChecks.remove (this);
                }
                return;
            }
            
            long statusCheckStartTime = System.currentTimeMillis();
			
            if (DEBUG_THREADS) m_context.logMessage("DomainStateMonitor.Check.run: container = " + container + ", pollingParams[0] = " + pollingParams[0], 7);
			if (pollingParams[0] != 0)
			{
                if (DEBUG_THREADS) m_context.logMessage("DomainStateMonitor.Check.run: container = " + container + ", pollingParams[1] = " + pollingParams[1], 7);
                try
                {
                    if ((m_manager.m_traceMask & AgentManager.TRACE_STATUS_POLLING) > 0)
                    {
                        m_context.logMessage( "Polling: " + container, 7 );
                    }

					IContainerState containerState = m_manager.getContainerState(container, pollingParams[1]);
					m_domainState.updateContainerState(container, containerState);

                    if ((m_manager.m_traceMask & AgentManager.TRACE_STATUS_POLLING) > 0)
                    {
                        m_context.logMessage( "Polled container state: " + container + ", state=" + IContainerState.STATE_TEXT[ containerState.getState() ],
                                              7 );
                    }
                }
                catch (Exception e)
                {
                    if ((m_manager.m_traceMask & AgentManager.TRACE_STATUS_POLLING) > 0)
                    {
                        m_context.logMessage( "Polling failed: " + container, 7 );
                    }
                    try
                    {
                        // The poll failed, so state code 1 is recorded as of the poll's start
                        // time; an IllegalArgumentException from this call ends polling for the
                        // container.
                        m_domainState.updateContainerState(container, (short) 1, statusCheckStartTime);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        // container is no longer part of the domain, so stop polling it
                        synchronized (m_monitorLockObj)
                        {
                            m_scheduledStatusChecks.remove (this);
                        }
                        return;
                    }
                }
                //
                // update polling parameters again so that configuration changes take effect
                // for the next poll.
                //
                if (! updatePollingParams())
                {
                    if (DEBUG_THREADS) m_context.logMessage("DomainStateMonitor.Check.run: UNABLE TO UPDATE POLLING PARAMETERS after poll!!!...for container = " + container, 7);
                    synchronized (m_monitorLockObj)
                    {
                        m_scheduledStatusChecks.remove (this);
                    }
                    return;
                }
			}

            synchronized (m_monitorLockObj)
			{
				// Example: a start of 1,000,000 ms and an interval of 60,000 ms give 1,060,000 ms;
				// an interval of 0 parks the check at Long.MAX_VALUE.
				scheduledTime =
                    (pollingParams[0] == 0)
                    ? Long.MAX_VALUE
                    : statusCheckStartTime + pollingParams[0];
                replaceCheck(this);
                m_monitorLockObj.notifyAll();
			}

		}
		
		/**
		 * Reads STATUS_POLL_INTERVAL and STATUS_POLL_TIMEOUT in seconds from the container
		 * configuration's MONITORING attribute set and stores them in milliseconds. The finally
		 * block runs on every path, so a missing set, a missing attribute or a lookup exception
		 * still leaves the defaults in place: 60 s and 30 s give 60000 and 30000. Returns false
		 * only when the configuration lookup yields null; an exception still returns true.
		 */
		private boolean updatePollingParams()
		{
            Integer pollInterval = null;
            Integer pollTimeout = null;
            try
            {
                IContainerState containerState = m_domainState.getContainerState(container);

                String configID = containerState.getRuntimeIdentity().getConfigIdentity().getName();
                IElement containerConfig = m_context.getConfiguration(configID, true);
                
                if (containerConfig == null)
                {
                    return false;
                }
            
                IAttributeSet monitoringAttrs = (IAttributeSet)containerConfig.getAttributes().getAttribute("MONITORING");
            
                if (monitoringAttrs != null)
                {
                    pollInterval  = (Integer)monitoringAttrs.getAttribute("STATUS_POLL_INTERVAL");
                    pollTimeout   = (Integer)monitoringAttrs.getAttribute("STATUS_POLL_TIMEOUT");
                }
            }
            catch (Exception e)
            {
                // container probably removed from the domain; fall back to the default
                // polling parameters
                return true;
            }
            finally
            {
                if (pollInterval == null) { pollInterval = m_defaultStatusPollInterval; }
                if (pollTimeout == null) { pollTimeout = m_defaultStatusPollTimeout; }
        
                // The multiplication is int arithmetic before widening to long, so values above
                // 2,147,483 seconds overflow.
                pollingParams[0] = pollInterval.intValue() * 1000;
                pollingParams[1] = pollTimeout.intValue() * 1000;
            }
            return true;
		}

		// Writer method for diags.
        public String toString()
        {
            String status = "DomainStateMonitor.Check"
                + "[container=" + container
                + ",scheduledTime=" + scheduledTime
                + ",pollingParams[0]=" + pollingParams[0]
                + ",pollingParams[1]=" + pollingParams[1]
                + ']';

            return status;
        }
	}


    /**
     * Pooled daemon thread that runs one task at a time and returns itself to the idle stack
     * afterwards; role is cleared after each task, and setRole refuses to overwrite a role that is
     * set.
     */
    private class WorkerThread extends Thread
    {
        String role;

        private WorkerThread()
        {
            super(TASK_THREAD_NAME);
        }

        public synchronized void setRole (String role)
        {
            if (this.role != null)
            {
                throw new IllegalStateException ("Cannot reset execution role.");
            }
            this.role = role;
        }

        public synchronized String getRole ()
        {
            return role;
        }
        
        Runnable task;

        /**
         * While idle it waits on the stack for up to MAX_IDLE_DURATION; if no task came, the pool
         * holds more than the minimum workers and there are at least as many idle workers as
         * scheduled checks, it retires. Example: minimum 0, 3 idle workers and 2 scheduled checks,
         * so a worker that waited 5 s without a task exits. The task itself runs outside the stack
         * lock, so other workers and assignTask aren't held up.
         */
        public void run()
        {
            while (true)
            {
                synchronized (s_workerThreadPool)
                {
                    try
                    {
                        if (task == null)
                        {
                            s_workerThreadPool.wait (MAX_IDLE_DURATION);
                        }

                        // Checked again because wait can return on timeout or on a notifyAll meant
                        // for another thread.
                        if (task == null)
                        {
                            if (   (m_workerThreadPoolSize > m_minWorkerThreads)
                                && ( s_workerThreadPool.size() >= m_scheduledStatusChecks.size())
                                )
                            {
                                m_workerThreadPoolSize--;
                                s_workerThreadPool.remove (this);
                                return;
                            }
                            continue;
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        return;
                    }
                }

                try
                {
                    // Any Throwable from the task is logged so the worker survives and returns to
                    // the pool.
                    task.run();
                }
                catch (Throwable e)
                {
                    m_context.logMessage("Unhandled task failure, trace follows...", e, 2);
                }
                finally
                {
                    setName (TASK_THREAD_NAME + "[idle]");
                    role = null;
                    task = null;
                }
                synchronized(s_workerThreadPool)
                {
                    // Back on the stack and counted as idle; notifyAll wakes an assignTask caller
                    // waiting for a free worker.
                    s_workerThreadPool.push(this);
                    s_executingWorkerThreads--;
                    s_workerThreadPool.notifyAll();
                }
            }
        }
    }

    /**
     * Describes the three pool metrics in the order current pool size, maximum pool size since
     * reset, and pool waits.
     */
    public static IMetricInfo[] getMetricsInfo()
    {
        IMetricInfo[] infos = new IMetricInfo[3];
        infos[0] = 
            MetricsFactory.createMetricInfo
            ( IAgentManagerProxy.SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_METRIC_ID
                , (short) 0
                , "Size of thread pool used to poll for container(s) state."
                , null
                , false
                , true
                , true
                , false
                , "pool threads"
            );
        infos[1] = 
            MetricsFactory.createMetricInfo
            ( IAgentManagerProxy.SYSTEM_POLLTHREADS_MAXPOOLSIZE_METRIC_ID
                , (short) 0
                , "Maximum size of thread pool used to poll for container(s) state since last metrics reset."
                , null
                , false
                , true
                , false
                , false
                , "pool threads"
            );
        infos[2] = 
            MetricsFactory.createMetricInfo
            ( IAgentManagerProxy.SYSTEM_POLLTHREADS_POOLWAITS_METRIC_ID
                , (short) 0
                , "Number of times requests for container state had to wait because a pooled thread " +
                    "was not immediately available to service a poll request. Evaluated over the last 30 minutes."
                , null
                , false
                , true
                , true
                , false
                , "waits"
            );
        return infos;
    }

    /**
     * Builds the statistics behind those metrics. One provider, shared by the current and maximum
     * statistics, samples idle plus executing workers under the pool lock, or 0 when no monitor is
     * running; the waits statistic has no provider and is fed by assignTask each time it has to
     * wait.
     */
    public static void initMetrics (IMetricsRegistrar metricsRegistrarP)
    {
        s_metricsRegistrar = metricsRegistrarP;
        IStatisticProvider[] poolSizeProviders =
            { new IStatisticProvider ()
                {
                    public void updateStatistic (ISampledStatistic statistic)
                    {
                        if (s_running)
                        {
                            synchronized (s_workerThreadPool)
                            {
                                // Example: 3 idle and 2 executing workers sample as 5.
                                statistic.updateValue (s_workerThreadPool.size() + s_executingWorkerThreads);
                            }
                        }
                        else
                        {
                            statistic.updateValue (0);
                        }
                    }

                    public void resetStatistic (ISampledStatistic statistic)
                    {
                    }
                }
            };
        s_poolSizeStatistic =
            StatisticsFactory.createStatistic
            ( (short) 0
                , false
                , poolSizeProviders
                , (short) 0
            );
        s_maxPoolSizeStatistic =
            StatisticsFactory.createStatistic
            ( (short) 3
                , false
                , poolSizeProviders
                , (short) 0
            );
        s_poolWaitsStatistic =
            StatisticsFactory.createStatistic
            ( (short) 2
                , true
                , null // providers
                , (short) 1
            );
    }
    
    /**
     * Registers each requested pool metric with the registrar; identities that match none of the
     * three are ignored.
     */
    public static void enableMetrics (IMetricIdentity[] idsP)
    {
        for (int ii = 0; ii < idsP.length; ii++ )
        {
            if (idsP[ii].equals ( IAgentManagerProxy.SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_METRIC_ID ))
            {
                s_metricsRegistrar.registerMetric
                (   IAgentManagerProxy.SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_METRIC_ID
                    , s_poolSizeStatistic
                );
            }
            else if (idsP[ii].equals ( IAgentManagerProxy.SYSTEM_POLLTHREADS_MAXPOOLSIZE_METRIC_ID ))
            {
                s_metricsRegistrar.registerMetric
                (   IAgentManagerProxy.SYSTEM_POLLTHREADS_MAXPOOLSIZE_METRIC_ID
                    , s_maxPoolSizeStatistic
                );
            }
            else if (idsP[ii].equals ( IAgentManagerProxy.SYSTEM_POLLTHREADS_POOLWAITS_METRIC_ID ))
            {
                s_poolWaitsStatistic.reset(); // reset when enabled.
                s_metricsRegistrar.registerMetric
                (   IAgentManagerProxy.SYSTEM_POLLTHREADS_POOLWAITS_METRIC_ID
                    , s_poolWaitsStatistic
                );
            }
        }
    }
    
    /**
     * Unregisters each requested pool metric; other identities are ignored, and the statistics
     * themselves are kept, so a later enableMetrics can register them again.
     */
    public static void disableMetrics (IMetricIdentity[] idsP)
    {
        for (int ii = 0; ii < idsP.length; ii++ )
        {
            if (idsP[ii].equals ( IAgentManagerProxy.SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_METRIC_ID ))
            {
                s_metricsRegistrar.unregisterMetric
                (   IAgentManagerProxy.SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_METRIC_ID
                );
            }
            else if (idsP[ii].equals ( IAgentManagerProxy.SYSTEM_POLLTHREADS_MAXPOOLSIZE_METRIC_ID ))
            {
                s_metricsRegistrar.unregisterMetric
                (   IAgentManagerProxy.SYSTEM_POLLTHREADS_MAXPOOLSIZE_METRIC_ID
                );
            }
            else if (idsP[ii].equals ( IAgentManagerProxy.SYSTEM_POLLTHREADS_POOLWAITS_METRIC_ID ))
            {
                s_metricsRegistrar.unregisterMetric
                (   IAgentManagerProxy.SYSTEM_POLLTHREADS_POOLWAITS_METRIC_ID
                );
            }
        }
    }
}
