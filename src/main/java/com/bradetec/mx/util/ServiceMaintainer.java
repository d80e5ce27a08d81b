package com.bradetec.mx.util;

/**
 * Daemon thread that runs maintenance every m_frequency ms and tracks whether the service is
 * accessible. All state changes go through m_lock.
 */
public class ServiceMaintainer
        extends Thread
{
	private boolean					m_isAccessible;
	private long					m_frequency;
	private ServiceMaintenance		m_maintenance;
	private boolean					m_open;
	private boolean                    m_dontSleepInitially;
	private String                  m_contextID;
	
	// guards changes in accessibility state
	private Object					m_lock					= new Object();

	public ServiceMaintainer( ServiceMaintenance maintenance,
	        long frequency, boolean initialAccessibility )
	{
		super("Service Maintainer");
		init(maintenance, frequency, initialAccessibility, null);
	}
	
	public ServiceMaintainer( String purpose, ServiceMaintenance maintenance, long frequency,
	        boolean initialAccessibility )
	{
		super("Service Maintainer: "+purpose);
		init(maintenance, frequency, initialAccessibility, null);
	}

    public ServiceMaintainer( ServiceMaintenance maintenance, long frequency,
            boolean initialAccessibility, String contextID )
    {
        super("mx.util.ServiceMaintainer for "+contextID);
        init(maintenance, frequency, initialAccessibility, contextID);
    }

    private void init(ServiceMaintenance maintenance,
                      long frequency,
                      boolean initialAccessibility,
                      String contextID)
    {
        // This must come before start(), because setDaemon is rejected once a thread is running.
        super.setDaemon(true);
        m_contextID = contextID;
        m_open	= true;
        m_frequency	= frequency;
        m_maintenance	= maintenance;
        m_isAccessible		= initialAccessibility;
        
		if ( !m_isAccessible ) {
			// The service starts out inaccessible, so recovery is tried at once instead of after
			// the first wait.
			m_dontSleepInitially = true;	// first time through, do the maintenance
		}
		else {
	        m_dontSleepInitially = false;
		}
		
        // The thread starts from the constructor, so every field must be assigned above this line.
        start();
    }
    
    public Object getLock() {
    	return m_lock;
    }
    
    /**
     * @return true if the accessibility changed
     */
	public boolean setAccesssibility( boolean isAccessible ) {
    	synchronized (m_lock) {
    		if (!m_open) {
    			return false;	// not accessible when not open
    		}
    		if ( isAccessible == m_isAccessible ) {
    			return false;	// unchanged accessibility doesn't notify
    		}
    		// changed accessibility.
			m_maintenance.onAccessibilityChange( isAccessible );
    		m_isAccessible = isAccessible;
    		if ( isAccessible ) {
    			// Only waiters for accessibility exist, so losing accessibility wakes no one.
    			m_lock.notifyAll();
    		}
    		return true;
    	}
	}

	/**
	 * Blocks to wait for service to be accessible.
	 * Does nothing (and returns immediately) if already accessible. 
	 * Returns immediately if not open.
	 * @return false if not open.
	 */
	public boolean waitToBeAccessible( ) {
		synchronized (m_lock) {
			if (!m_open) {
				return false;
			}
			if ( m_isAccessible ) {
				return true;
			}
			try {
				// A single wait: the method may return false if woken by an interrupt or by close.
				m_lock.wait();	// wait to be notified of accessibility
			} 
			catch (InterruptedException e) { // smother exception to get return value
				// do nothing. return current state
			}
			return m_isAccessible;
		}
	}
	
	public void close() {
		synchronized (m_lock) {
			if (m_open) {
				// This interrupt breaks run out of its timed wait with InterruptedException, which
				// ends the loop.
				interrupt();		// kill us off when things close
				m_open = false;
				m_lock.notifyAll();	// release callers waiting for accessibility
			}	
		}
	}
	
	public boolean isAccessible() {
		if ( !m_open ) {
			return false;	// never accessible once closed
		}
		return m_isAccessible;
	}	
	
	/**
	 * Infinite loop that wakes up for maintenance periodically
	 */
	public void run() {
		try {

			while( m_open ) { 
								
				if ( !m_dontSleepInitially ) {
					synchronized( m_lock ) {
						// A frequency of 0 makes Object.wait block until notified rather than
						// poll.
						m_lock.wait( m_frequency );	
						// we expect to be woken with interruption when closing 
						// so we timed-out
					}
				}
				m_dontSleepInitially = false;

				Exception e = doMaintenance();
				m_maintenance.setException( e );
				// A null result means the maintenance succeeded and marks the service accessible.
				// Any exception marks it inaccessible.
				setAccesssibility( e == null );
			}
 		}
 		catch( InterruptedException e ) {
 			// smother all InterruptedExceptions caused by closing
 		}
	}
    
	/**
	 * Performs maintenance and returns any exception caught.
	 * @return returns null if successful
	 */
	private Exception	doMaintenance( )
	{
		Exception e = null;
		// Guard the maintenance by a lock so that 
		// two maintenance threads do not run at the same time
		// eg. someone ^C's the app during service unavailable and registration 
		// eg. onShutdown (and interrupt) during service unavailable
		synchronized ( m_lock ) {	
			if ( m_contextID == null ) {
				e = m_maintenance.doMaintenance();		// try to recover
			}
			else {
				e = m_maintenance.doMaintenance( m_contextID );		// try to recover
			}
		}
		return e;
	}
}
