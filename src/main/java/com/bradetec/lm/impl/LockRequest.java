package com.bradetec.lm.impl;

import com.bradetec.lm.DeadlockException;
import com.bradetec.lm.LockWaitInterruptedException;

public class LockRequest
{   	
	public static final int REQ_STATUS_WAITING  =  0x00;	// mutually exclusive with CONVERTING
	public static final int REQ_STATUS_GRANTED  =  0x01;	// mutually exclusive with CONVERTING
	public static final int REQ_STATUS_CONVERTING  =  0x02;	// mutually exclusive with GRANTED and WAITING
  
	public static final int REQ_STATUS_CANCELLED  =  0x03;
	public static final int REQ_STATUS_DENIED_DEADLOCK  =  0x04;
	public static final int REQ_STATUS_DENIED_TIMEOUT  =  0x05;
  
	// Entity that requested the Lock
    java.lang.Object m_owner;
  
    // Current status of this LockRequest
    int m_status;
	
	// Lock object that the request is for
	Lock m_lock;
	
    // Mode of lock
    int m_mode;
  
	// Mode requested by a lock conversion
    int m_convertMode;
   
	// Thread currently waiting on this request
	volatile Thread m_currentWaiter;
	
	// If this request has Waiters (ie. m_status was REQ_STATUS_CONVERTING or
	// REQ_STATUS_WAITING originally), then the following is the final results of
	// the wait request (either REQ_STATUS_GRANTED or one of the deny reasons)
	int m_waitResult;
	
	// Indicates that the Lock should be fully released rather than downgraded
	// when all locks of the requestor are released
	boolean m_markedForRelease;
  
   	/**
   	* Constructor
    */
	LockRequest(Lock lock, int mode, java.lang.Object owner)
	{
    	m_lock = lock;
    	m_mode = mode;
		m_status = REQ_STATUS_WAITING;
		m_owner = owner;
	}
   
	Lock getLock()
   	{
   		return m_lock;
   	}

	synchronized void setStatus(int stat)
	{
		m_status = stat;
	}

	synchronized int getStatus()
	{
		return m_status;
	}

	java.lang.Object getOwner()
	{
		return m_owner;
	}

	synchronized int getMode()
	{
		return m_mode;
	}
	
	synchronized void setMode(int m)
	{
		m_mode = m;
	}
      
	synchronized void setConvertMode(int mode) 
	{
		m_convertMode = mode;
	}

	synchronized int getConvertMode() 
	{
    	return m_convertMode;
    }

	int getRequestedMode()
	{
		if(getStatus() == REQ_STATUS_CONVERTING)
			return getConvertMode();	// in the middle of a lock conversion, they want the converted mode
		else
			return getMode();
	}

    synchronized int getCurrentGrantedMode()
    {
    	if(getStatus() == REQ_STATUS_GRANTED || getStatus() == REQ_STATUS_CONVERTING)
    		return m_mode;	// note that in a conversion we're still holding the original mode
    	else
    		return 0;
    }
      
	/**
	 * Snapshots the current status as the wait result, so a request still WAITING or CONVERTING
	 * keeps waitForLock blocked until setWaitResult changes it.
	 */
	synchronized void setWaiter(Thread t)
    {
    	m_currentWaiter = t;
    	m_waitResult = m_status;
    }

	synchronized Thread getWaiter()
    {
    	return m_currentWaiter;
    }

	synchronized void setWaitResult(int result)
	{
		m_waitResult = result;
		notifyAll();
	}
	
	synchronized void setMarkedForRelease(boolean value)
	{
		m_markedForRelease = value;
	}
	
	synchronized boolean getMarkedForRelease()
	{
		return m_markedForRelease;
	}
	
	public boolean waitForLock(long timeout) throws LockWaitInterruptedException, DeadlockException
	{
		long timeToWait = timeout;
		// Example: timeout 3000 at time 1000 gives endtime 4000; after a spurious wakeup at 2500,
		// 1500 ms remain.
		long endtime = System.currentTimeMillis() + timeout;
		
		synchronized(this)
		{
			for(;;)
			{
				if(m_waitResult != LockRequest.REQ_STATUS_WAITING &&
					m_waitResult != LockRequest.REQ_STATUS_CONVERTING)
					break;
				
				if(timeout == -1)
				{	// wait indefinitely
					try
					{
						wait();
					}
					catch(InterruptedException ex)
					{
						throw new LockWaitInterruptedException();
					}
				}
				else
				{
					// A timeout of 0 skips waiting altogether and reports not granted, unless a
					// result has already been recorded.
					if (timeToWait <= 0)
						break;

					try
					{
						wait(timeToWait);
						timeToWait = endtime - System.currentTimeMillis();
					}
					catch(InterruptedException ex)
					{
						throw new LockWaitInterruptedException();
					}
				}
			}
							
			// A deadlock denial is reported as an exception; a cancel or timeout result just
			// returns false.
			if(m_waitResult == LockRequest.REQ_STATUS_DENIED_DEADLOCK)
				throw new DeadlockException();
			
			return m_waitResult == LockRequest.REQ_STATUS_GRANTED;	// no indication of completion == time out
		}
		
	}
	
	static String getStringStatus(int status)
	{
		switch(status)
		{
		case  REQ_STATUS_WAITING: 		return "WAITING";
		case  REQ_STATUS_GRANTED: 		return "GRANTED";
		case  REQ_STATUS_CONVERTING:	return "CONVERTING";
		case  REQ_STATUS_CANCELLED: 	return "CANCELLED";
		case  REQ_STATUS_DENIED_DEADLOCK: return "DEADLOCK";
		case  REQ_STATUS_DENIED_TIMEOUT:	return "TIMEOUT";
		}

		return("UNKNOWN***");
	}
	
	public String toStringAll()
    {
    	return 
			"LockRequest: requestor= "+m_owner+" status= "+getStringStatus(m_status)+" Mode= "+Lock.getStringMode(m_mode)+(m_convertMode>0 ? " ConvertMode "+Lock.getStringMode(m_convertMode) : "");
    }

    public String toString()
    {
    	return "LockRequest: owner " + m_owner;
    }

}
