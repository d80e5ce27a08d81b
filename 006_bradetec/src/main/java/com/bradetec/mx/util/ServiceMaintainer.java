package com.bradetec.mx.util;

/**
 *  Service maintainer periodically runs maintenance on a service and
 *  tracks its accessibility.
 */

public class ServiceMaintainer extends Thread
{
    private boolean                 m_isAccessible;
    private long                    m_frequency;
    private ServiceMaintenance      m_maintenance;
    private boolean                 m_open;
    private boolean                 m_dontSleepInitially;
    private String                  m_contextID;
    
    /**
     * Creates and starts a <code>ServiceMaintainer</code> on its own
     * thread.
     */
    public ServiceMaintainer(    ServiceMaintenance svcMaint,
                                        long   frequency, 
                                        boolean isAccessible) 
    {
        super("Service Maintainer");
        init(svcMaint, frequency, isAccessible, null);
    }

    /**
     * Creates and starts a <code>ServiceMaintainer</code> on its own
     * thread.
     */
    public ServiceMaintainer(    String name,
                                        ServiceMaintenance svcMaint,
                                        long   frequency, 
                                        boolean isAccessible) 
    {
        super("Service Maintainer: " + name);
        init(svcMaint, frequency, isAccessible, null);
    }
    
    /**
     * Creates and starts a <code>ServiceMaintainer</code> on its own
     * thread.
     */
    public ServiceMaintainer(    ServiceMaintenance svcMaint,
                                        long   frequency, 
                                        boolean isAccessible,
                                        String contextId) 
    {
        super("mx.util.ServiceMaintainer for " + contextId);
        init(svcMaint, frequency, isAccessible, contextId);
    }

    private void init(ServiceMaintenance svcMaint,
                            long   frequency, 
                            boolean isAccessible,
                            String contextID) 
    {
        // Daemon status lets the JVM exit while this thread is still waiting between maintenance
        // runs.
        super.setDaemon(true);
                
        m_contextID = contextID;
        
        m_open = true;
        m_frequency = frequency;
        m_maintenance = svcMaint;
        m_isAccessible = isAccessible;
        
        // don't sleep the first time if the service is initially
        // not accessible
        if (!m_isAccessible)
            m_dontSleepInitially = true;
        else
            m_dontSleepInitially = false;
        
        // The thread starts from the constructor, so run() may begin before a subclass constructor
        // has finished.
        start();
    }

    /** 
     * Change the accessibility to true or to false. This util function automaitcally
     * generate a <code>notifyAll</code> call is status change from inaccessible to accessible.
     * 
     * @param isAccessible the accessibility of service to set
     * @return true if changes have made.
     */
    synchronized public boolean setAccesssibility(boolean isAccessible)
    {
        if (!m_open)
            return false;

        if (isAccessible == m_isAccessible)
            return false;
        
        // The callback runs while this object's monitor is held, so it must not wait on another
        // thread that needs this maintainer.
        m_maintenance.onAccessibilityChange(isAccessible);
        
        //set the boolean
        m_isAccessible = isAccessible;
        
        //if in the past inaccessible -> now accessible, then waken up the
        //the waiting thread.
        if (m_isAccessible)
            notifyAll();
        
        return true; 
    }


     /**
     * Waits if 1) this service maintainer is still active and 2) this service is inaccessible,
     * otherwise, it will return immediately.
     * 
     * @return always return true if the service is accessible.
     */
    synchronized public boolean waitToBeAccessible()
    {
        if ((!m_open))
            return false;
        else if (m_isAccessible)
            return true;

        try
        {
            // Woken by setAccesssibility(true) or interrupted; the result is read again because
            // either may end the wait.
            wait();
        }
        catch (InterruptedException ignored)
        {        }

        return m_isAccessible;
    }

    /**
     * Invoked when this service maintainer is to be shutdown. It stops the thread.
     */
    synchronized public void close()
    {
        if (m_open)
        {
            // The interrupt ends a pending wait(m_frequency) in run(), which then exits through
            // the InterruptedException handler.
            interrupt();
            m_open = false;
        }
    }

    /**
     * Get the accessibility of this service.
     */
    public boolean isAccessible()
    {
        // Reads the flags without locking, so a value set by another thread may be seen late.
        if (!m_open)
            return false;

        return m_isAccessible;
    }

    /**
     * The thread body.
     */
    @Override
    public void run()
    {
        try
        {
            while (m_open)
            {
                // An initially inaccessible service gets its first maintenance immediately instead
                // of after one full period.
                if (m_dontSleepInitially == false)
                    synchronized(this)
                    {
                        // This wait also returns early on notifyAll() from
                        // setAccesssibility(true), which starts the next run sooner than
                        // m_frequency.
                        super.wait(m_frequency);
                    }

                m_dontSleepInitially = false;

                Exception cause = doMaintenance();
                // Null clears the stored exception after a successful run; any exception marks the
                // service inaccessible.
                m_maintenance.setException(cause);
                
                setAccesssibility(cause == null);
            }
        }
        catch (InterruptedException ignored)
        {
        }
    }

    /**
     * Synchronized so maintenance never overlaps with accessibility changes or close() on this
     * object.
     */
    private synchronized Exception doMaintenance()
    {
        if ( m_contextID == null){
            return m_maintenance.doMaintenance();
        }else{
            return m_maintenance.doMaintenance(m_contextID);
        }
    }
}
