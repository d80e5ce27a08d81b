package com.bradetec.mf.framework.manager;

import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.framework.IFrameworkComponentContext;

/**
 * A daemon loop that repeatedly leases the lock through AgentManager and moves the fault-tolerant
 * state to 2 when the lock is held, or to 3 when it is denied. While suspended it only moves state
 * 2 to state 1.
 */
class FaultDetector extends Thread
{
    private AgentManager                m_am;
    private IFrameworkComponentContext  m_context;
    private IStateManager               m_stateManager;
    /**
     * This is the pause between rounds in milliseconds. setTestInterval keeps it within 5000 to
     * 60000.
     */
    private long                        m_interval = 5000;
    private int                         m_traceMask;
    private boolean                     m_failoverConditionLogged = false;
    /**
     * These flags are written under this object's monitor but read in run() without it, and
     * neither is volatile.
     */
    private boolean                     m_isClosing = false;
    private boolean                     m_isSuspended = false;

    FaultDetector( AgentManager am )
    {
        super("AM Fault Detector");
        super.setDaemon(true);
        m_am = am;
        m_stateManager = am.getFaultToleranceStateManager();
        m_context = am.getContext();
    }


    @Override
    public void run()
    {
        short prePartnerCheckState;

        while (!m_isClosing)
        {
            // state can change between this line and the getState() call made
            // in the catch(...) block below, so remember precondition state
            prePartnerCheckState = m_stateManager.getState(null);

            try
            {
                if (m_isSuspended)
                {
                    // we're suspended but not stopped, so handle simple 
                    // cases in which Active -> Waiting is needed
                    if (m_stateManager.getState(null) == 2)
                    {
                        handleToWaiting(null);
                    }
                }
                else
                {
                    // presume we'll get lock and try
                    boolean aquiredLock = m_am.leaseLock();

                    if (aquiredLock)
                    {
                        // Holding the lock while in state 3 means this node is competing against a
                        // peer. Releasing the lock and waiting out the lease request timeout plus
                        // the interval gives an active peer the chance to renew before this node
                        // tries again.
                        if (m_stateManager.getState(null) == 3)
                        {
                            // this comprises a simple check for the "from Standby" condition which is
                            // when we're truly competing for the lock.  protects against a corner case.
                            m_am.releaseLock();

                            long backoffDuration = m_interval + m_am.getLeaseRequestTimeout();

                            synchronized( this )
                            {
                                // close(), suspendActiveState() and resumeAfterSuspend() all call
                                // notifyAll, so this wait can end early. An InterruptedException
                                // from this wait is caught by the generic handler below, not by
                                // the inner catch.
                                wait( backoffDuration ); // back off for the lease request timeout plus our interval
                            }

                            if (m_isClosing)
                            {
                                // The closing check follows the wait so that a close during the
                                // back-off does not take the lock again.
                                return;
                            }

                            aquiredLock = m_am.leaseLock();
                        }

                        if (aquiredLock)
                        {
                            handleToActive();
                        }
                    }

                    if (!aquiredLock)
                    {
                        handleToStandby(null);
                    }
                }
            }
            catch ( RecoverableStateChangeException e )
            {
                if ((m_traceMask & AgentManager.TRACE_FAULT_DETECTION) > 0)
                {
                    m_context.logMessage("Recoverable failure during fault tolerant state change, trace follows...", e, 7);
                }
                // ignore recoverable exceptions and continue, presuming subsequent exceptions will signal the problem again
            }
            catch ( NonRecoverableStateChangeException e )
            {
                if ((m_traceMask & AgentManager.TRACE_FAULT_DETECTION) > 0)
                {
                    m_context.logMessage("Non-recoverable failure during fault tolerant state change, trace follows...", e, 7);
                }
                // kill the thread since the change sequence was cut short and we probably won't recover consistently at this point
                return;
            }
            catch ( Exception e )
            {
              // If the state changed during the failed round, another party has already acted.
              // Moving to state 3 now could undo that change.
              if (m_stateManager.getState(null) != prePartnerCheckState)
              {
                  // we got here because the state changed out from under
                  // us, so restart the loop instead of possibly changing 
                  // the state back.
                  continue;
              }

              try
              {
                  if (m_isClosing)
                  {
                      return;
                  }

                  // Any other failure during the lock attempt is treated as a denied lock.
                  handleToStandby(e);
              }
              catch ( RecoverableStateChangeException sce )
              {
                if ((m_traceMask & AgentManager.TRACE_FAULT_DETECTION) > 0)
                {
                    m_context.logMessage("Recoverable failure during fault tolerant state change, trace follows...", sce, 7);
                }
                // ignore recoverable exceptions and continue, presuming subsequent exceptions will signal the problem again
              }
              catch ( NonRecoverableStateChangeException sce )
              {
                if ((m_traceMask & AgentManager.TRACE_FAULT_DETECTION) > 0)
                {
                  m_context.logMessage("Non-recoverable failure during fault tolerant state change, trace follows...", sce, 7);
                }
                // kill the thread since the change sequence was cut short and we probably won't recover consistently at this point
                return;
              }
            }

            // Sleep between iterations of the competition loop.
            if ( !m_isClosing )
            {
                synchronized( this )
                {
                    try
                    {
                        // A shorter pause while suspended makes a pending move from state 2 to
                        // state 1 happen quickly.
                        wait( m_isSuspended ? 500 : m_interval ); // faster iteration when suspended 
                    }
                    catch ( java.lang.InterruptedException ee )
                    {
                        // ignore, next time around will see we've been told to stop
                    }
                }
            }
        }
    }


    void setTraceMask( int traceMask )
    {
        m_traceMask = traceMask;
    }

    /**
     * The value is taken in milliseconds. The new interval applies from the next wait, not to a
     * wait already in progress.
     */
    void setTestInterval( long interval )
    {
        if (interval < 5000)
        {
            throw new IllegalArgumentException("Interval cannot be < 5 seconds"); 
        }

        if (interval > 60000)
        {
            throw new IllegalArgumentException("Interval cannot be > 60 seconds"); 
        }

        m_interval = interval;
    }


    synchronized void close()
    {
        m_isClosing = true;
        notifyAll();
    }


    synchronized void suspendActiveState()
    {
        // while suspended the detector loop moves an active state to waiting
        m_isSuspended = true;
        notifyAll();
    }

    synchronized void resumeAfterSuspend()
    {
        m_isSuspended = false;
        notifyAll(); // wake us up so we can check now
    }

    private synchronized void handleToActive() throws NonRecoverableStateChangeException, RecoverableStateChangeException
    {
        // log success
        int traceMask = m_traceMask;
        AgentManager am = m_am;

        if ((traceMask & 0x81) > 0)
        {
            m_context.logMessage("Fault tolerant AgentManager successfully acquired lock from DS", 7);
        }

        // Repeats only while requestStateChange refuses the change. Each pass re-reads the state,
        // so a refusal caused by a concurrent change is decided again from the new state.
        while (m_context.getContainer().isClosing() == false)
        {
            short currentState = m_stateManager.getState(null);

            // validate state
            if (!validateCurrentState(currentState))
            {
                return;
            }

            // check for an easy out: if we're already active we have nothing to do
            if (currentState == 2)
            {
                return;
            }

            // from state 1 go straight to active
            if (currentState == 1)
            {
                if (m_stateManager.requestStateChange(currentState, (short)2, null))
                {
                    return;
                }
            }

            // from state 3 we may only go active if failover is allowed
            if (currentState == 3)
            {
                // When failover is not allowed the node stays in state 3 even though it holds the
                // lock. m_failoverConditionLogged makes sure each change in that condition is
                // logged only once.
                if (m_am.getAllowFailover())
                {
                    if (m_failoverConditionLogged)
                    {
                        m_context.logMessage("Failover condition detected, transition to state: \"" + IFaultTolerantState.STATE_TEXT[2] + "\" is now enabled", 3);
                        m_failoverConditionLogged = false;
                    }

                    if (m_stateManager.requestStateChange(currentState, (short)2, null))
                    {
                        return;
                    }

                    // the change was refused, look at the state again
                    continue;
                }
                else if (!m_failoverConditionLogged)
                {
                    m_context.logMessage("Failover condition detected, however transition to state: \"" + IFaultTolerantState.STATE_TEXT[2] + "\" is not currently enabled", 2);
                    m_failoverConditionLogged = true;
                }

                // nothing more for us to do here
                return;
            }
        }   
    }

    private synchronized void handleToStandby( Exception e ) throws NonRecoverableStateChangeException, RecoverableStateChangeException
    {
        // log denial of lock
        int traceMask = m_traceMask;
        AgentManager am = m_am;

        if ((traceMask & 0x81) > 0)
        {
            if (e == null)
            {
                m_context.logMessage("Fault tolerant AgentManager denied lock from DS", 7);
            }
            else
            {
                m_context.logMessage("Fault tolerant AgentManager denied lock from DS, due to...", e, 7);
            }
        }

        while (m_context.getContainer().isClosing() == false)
        {
            short currentState = m_stateManager.getState(null);

            // validate state
            if (!validateCurrentState(currentState))
            {
                return;
            }

            // perform an extra warning for some state transitions
            switch (currentState)
            {
                case 2:                      
                    m_context.logMessage("An \"Active\" Agent Manager appears to be running elsewhere", 2);
                    break;

                case 3:
                    // if it was "failover available" we note that it's no longer available
                    if (m_failoverConditionLogged)
                    {
                        m_context.logMessage("Failover condition no longer detected", 3);
                        m_failoverConditionLogged = false;
                    }
                    // check for an easy out: if we're already in standby we have nothing more to do
                    return;

                default:
                    break;
            }

            // A refused change loops and reads the state again. Exceptions propagate to run(),
            // which keeps going if they are recoverable and stops the thread if not.
            if (m_stateManager.requestStateChange(currentState, (short)3, null))
            {
                return;
            }
        }
    }

    private synchronized void handleToWaiting( Exception e ) throws NonRecoverableStateChangeException, RecoverableStateChangeException
    {
        // log denial of lock
        int traceMask = m_traceMask;
        AgentManager am = m_am;

        if (((traceMask & AgentManager.TRACE_FAULT_DETECTION) > 0) && !m_isSuspended)
        {
            if (e == null)
            {
                m_context.logMessage("Fault tolerant AgentManager failed to acquire lock from DS", 7);
            }
            else
            {
                m_context.logMessage("Fault tolerant AgentManager failed to acquire lock from DS, due to...", e, 7);
            }
        }

        while (m_context.getContainer().isClosing() == false)
        {
            short currentState = m_stateManager.getState(null);

            // validate state
            if (!validateCurrentState(currentState))
            {
                return;
            }

            // check for an easy out: if we're already in waiting we have nothing more to do
            if (currentState == 1)
            {
                return;
            }

            // If the container is closing, the loop exits without making any change.
            if (m_stateManager.requestStateChange(currentState, (short)1, null))
            {
                return;
            }
        }
    }

    /**
     * Only states 1, 2 and 3 are handled. Any other value is logged, and the caller gives up for
     * this round without requesting a change.
     */
    private boolean validateCurrentState(short currentState)
    {
        // validate state
        switch (currentState)
        {
            case 1:
            case 2:
            case 3:
                return true;

            default:
                m_context.logMessage("Unhandled fault tolerant state: " + currentState, 2);
                return false;
        }
    }
}
