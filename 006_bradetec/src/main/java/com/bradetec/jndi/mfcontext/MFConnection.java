package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;

import java.lang.reflect.Method;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

/**
 * Client side of the Directory Service for one manager. Every operation is sent as a JMX "invoke"
 * through the manager's connector, with the real operation name, its arguments and its signature
 * packed into the outer argument array.
 */
public final class MFConnection 
{

	private MFConnectionManager	m_manager		= null;
	private ConnectorClient 	m_connector 	= null;
	private String				m_dsName;
	private ObjectName			m_dsObjectName;
	/**
	 * Holds the last time this connection was used. Time is in milliseconds.
	 */
	private long 				m_lastUsageTime = 0;
	/**
	 * Holds the time (in milliseconds) after which this connection should be closed if it is not used.
	 */
	private long				m_idleTimeout	= 0;
	private boolean				m_exiting		= false;
	/**
	 * Operations started and not yet ended. The verifier does not drop the connector under them.
	 */
	private int					m_callsInProgress	= 0;
	
	
	/**
	 * Constructor
	 * @param manager the owning connection manager
	 * @param domain the domain name
	 * @param idleTimeout idle time in milliseconds after which the connection is dropped
	 */
	MFConnection(MFConnectionManager manager, String domain, long idleTimeout)
	{
		m_manager = manager;
		
		// The Directory Service's JMX name is derived from the domain. For domain "Domain1" it is
		// "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE", and the same string is also passed as
		// the target of every invoke.
		m_dsName = domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
		try
		{
			// If the domain makes a malformed name, the exception is swallowed and m_dsObjectName
			// stays null, so later invokes carry a null object name.
			m_dsObjectName = new ObjectName(m_dsName);
		}
		catch(MalformedObjectNameException e)
		{
		}
		
		m_idleTimeout = idleTimeout;
		
		// Runs last, after m_idleTimeout is set, because the verifier thread started here reads it
		// to compute its first wait.
		init();
	}	
	
	/**
	 * Takes the manager's current connector, clears the exit flag and starts a fresh idle verifier.
	 * Each call, including a reconnect from checkIdleTimeout, starts one more verifier thread.
	 */
	synchronized void init()
	{
		m_connector = m_manager.getConnector(); 
		m_lastUsageTime = System.currentTimeMillis();
		m_exiting = false;
		new IdleStateVerifier().start();
	}
	
	synchronized void close()
	{
		// The flag is set and waiters are woken under this object's lock. A verifier blocked in
		// wait() then sees m_exiting, leaves its loop and disconnects the manager.
		m_exiting = true;
		this.notifyAll();
	}	

    /**
     * setElement stores or updates the supplied Configuration to the Directory Service.
     * @param element the element to store.
     * @param view delta view
     * @throws DirectoryServiceException
     * @throws NamingException 
     */
    private static final String[] SET_ELEMENT_SIGNATURE =
    {
    	IBasicElement.class.getName(),
    	IDeltaView.class.getName()
    };
	/**
	 * The argument order and count must match SET_ELEMENT_SIGNATURE, because the server resolves
	 * the operation by that signature.
	 */
	void setElement( IBasicElement element, IDeltaView view )
		throws DirectoryServiceException, NamingException 
	{
		checkIdleTimeout();
		try
		{
			m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
				 new Object[] {m_dsObjectName, "setElement", new Object[]{element, view}, SET_ELEMENT_SIGNATURE},
				 INVOKE_SIGNATURE);
		}
		catch(Exception e)
		{
			// Never returns normally; it always throws. The methods that return a value still need
			// their trailing "return null" to compile.
			throwException(e);
		}
		finally
		{
			callEnded();
		}
	}
    /**
     * getElement returns the element by name, if not found returns null.
     * @param name the name of the element
     * @return element if found, null if it doesnt exist.
     */	
    private static final String[] GET_ELEMENT_SIGNATURE1 =
    {
    	String.class.getName(),
    	Boolean.class.getName()
    };
    
	IDirElement getElement(String name, boolean populate) 
		throws DirectoryServiceException, NamingException
	{
		checkIdleTimeout();
		try
		{
			// Read operations pass READER_ROLE; write operations (set, delete, create) pass no
			// role. populate is boxed because the signature declares java.lang.Boolean.
			return (IDirElement)m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
				 new Object[] {m_dsObjectName, "getElement", new Object[]{name, new Boolean(populate)}, GET_ELEMENT_SIGNATURE1},
				 INVOKE_SIGNATURE,
				 READER_ROLE);
		}
		catch(Exception e)
		{
			throwException(e);
			return null;
		}
		finally
		{
			callEnded();
		}
	}
	
    /**
     * deleteElement removes to the Directory Service the supplied element (by name).  The View
     * is used to choose if the operation is applied to the staged configuration store or the active
     * configuration store.
     * @param fullDirName name of the element to remove.
     * @param view associated with delete.
     * @return IElementIdentity of the element deleted. 
     * @throws NamingException 
     */
    private static final String[] DELETE_ELEMENT_SIGNATURE =
	{
    	String.class.getName(),
    	IDeltaView.class.getName()
    };
	
    IElementIdentity deleteElement(String fullDirName, IDeltaView view) 
    	throws DirectoryServiceException, VersionOutofSyncException, NamingException 
    {
    	checkIdleTimeout();
    	try
    	{
    		return (IElementIdentity)m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
    			 new Object[] {m_dsObjectName, "deleteElement", new Object[]{fullDirName, view}, DELETE_ELEMENT_SIGNATURE},
    			 INVOKE_SIGNATURE);
		}
		catch(Exception e)
		{
			throwException(e);
			return null;
		}
		finally
		{
			callEnded();
		}
    }
    /**
     * Creates the given directory in the Directory Service.  Any of the parent dirs that don't exist
     * will be created.
     * @param dirname name of new directory.
     */
    private static final String[] CREATE_DIRECTORY_SIGNATURE1 =
    {
    	String.class.getName()
    };
	
    void createDirectory(String dirname) 
    	throws DirectoryServiceException, NamingException 
    {
    	checkIdleTimeout();
    	try
    	{
    		m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
    			 new Object[] {m_dsObjectName, "createDirectory", new Object[]{dirname}, CREATE_DIRECTORY_SIGNATURE1},
    			 INVOKE_SIGNATURE);
		}
		catch(Exception e)
		{
			throwException(e);
		}
		finally
		{
			callEnded();
		}
    }
    /**
     * Deletes the given directory and all elements/dirs below it. 
     * @param dirname name of directory to remove.
     */    	
    private static final String[] DELETE_DIRECTORY_SIGNATURE =
    {
    	String.class.getName()
    };
	
    void deleteDirectory(String dirname) 
    	throws DirectoryServiceException, NamingException
    {
    	checkIdleTimeout();
    	try
    	{
    		m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
    			 new Object[] {m_dsObjectName, "deleteDirectory", new Object[]{dirname}, DELETE_DIRECTORY_SIGNATURE},
    			 INVOKE_SIGNATURE);
		}
		catch(Exception e)
		{
			throwException(e);
		}
		finally
		{
			callEnded();
		}
    }	
    /**
     * Returns all immediate subdirectories to this directory. 
     * @param dirname name of directory to list.
     * @return IDirIdentity[] of immediate subdirs.
     */
    private static final String[] LIST_DIRECTORIES_SIGNATURE =
    {
    	String.class.getName()
    };
	
    IDirIdentity[] listDirectories(String dirname) 
    	throws DirectoryServiceException, NamingException
    {
    	checkIdleTimeout();
    	try
    	{
    		return (IDirIdentity[])m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
    			 new Object[] {m_dsObjectName, "listDirectories", new Object[]{dirname}, LIST_DIRECTORIES_SIGNATURE},
    			 INVOKE_SIGNATURE,
    			 READER_ROLE);
		}
		catch(Exception e)
		{
			throwException(e);
			return null;
		}
		finally
		{
			callEnded();
		}
    }	

    /**
     * Returns all immediate elements to this directory. 
     * @param dirname name of directory to list.
     * @return IElementIdentity[] of immediate elements.
     */
    private static final String[] LIST_ELEMENTS_SIGNATURE =
    {
    	String.class.getName()
    };
	
    IElementIdentity[] listElements(String dirname) 
    	throws DirectoryServiceException, NamingException
    {
    	checkIdleTimeout();
    	try
    	{
    		return (IElementIdentity[])m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
    			 new Object[] {m_dsObjectName, "listElements", new Object[]{dirname}, LIST_ELEMENTS_SIGNATURE},
    			 INVOKE_SIGNATURE,
    			 READER_ROLE);
		}
		catch(Exception e)
		{
			throwException(e);
			return null;
		}
		finally
		{
			callEnded();
		}
    }	
    /**
     * Returns all immediate elements and directories to this directory.
     * 
     * @param dirname name of directory to list.
     * @return IIdentity[] of immediate elements or directories.
     */
    private static final String[] LIST_ALL_SIGNATURE =
    {
    	String.class.getName()
    };
	
    IIdentity[] listAll(String dirname) 
    	throws DirectoryServiceException, NamingException
    {
    	checkIdleTimeout();
    	try
    	{
    		return (IIdentity[])m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
    			 new Object[] {m_dsObjectName, "listAll", new Object[]{dirname}, LIST_ALL_SIGNATURE},
    			 INVOKE_SIGNATURE,
    			 READER_ROLE);
		}
		catch(Exception e)
		{
			throwException(e);
			return null;
		}
		finally
		{
			callEnded();
		}
    }	
    /**
     * getAllElements returns the elements in a directory.
     * Note that if populate=false then only the name/type/target of the elements is supplied on
     * in the resulting IDirElements.
     * @param populate flag to indicate if the not only get the ids of elements but also populate with properties and
     * description.
     * @return IDirElement[] elements found.
     */	
    private static final String[] GET_ALL_ELEMENTS_SIGNATURE1 =
    {
    	String.class.getName(),
    	Boolean.class.getName()
    };
    
	IDirElement[] getAllElements(String dirname, boolean populate) 
		throws DirectoryServiceException, NamingException
	{
		checkIdleTimeout();
		try
		{
			return (IDirElement[])m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
				 new Object[] {m_dsObjectName, "getAllElements", new Object[]{dirname, new Boolean(populate)}, GET_ALL_ELEMENTS_SIGNATURE1},
				 INVOKE_SIGNATURE,
				 READER_ROLE);
		}
		catch(Exception e)
		{
			throwException(e);
			return null;
		}
		finally
		{
			callEnded();
		}
	}
	
    /**
     * getAllDirectories returns the subdirs in a directory.
     * @param dirname name of directory to list.
     * @return IDirIdentity[] elements found.
     */	
    private static final String[] GET_ALL_DIRECTORIES_SIGNATURE1 =
    {
    	String.class.getName()
    };
    
	IDirIdentity[] getAllDirectories(String dirname) 
		throws DirectoryServiceException, NamingException
	{
		checkIdleTimeout();
		try
		{
			// Sends "listDirectories", not "getAllDirectories", so this behaves exactly like
			// listDirectories(dirname).
			return (IDirIdentity[])m_connector.invoke("jmx", m_dsName, m_dsName, INVOKE_OPERATION,
				 new Object[] {m_dsObjectName, "listDirectories", new Object[]{dirname}, GET_ALL_DIRECTORIES_SIGNATURE1},
				 INVOKE_SIGNATURE,
				 READER_ROLE);
		}
		catch(Exception e)
		{
			throwException(e);
			return null;
		}
		finally
		{
			callEnded();
		}
	}
	
    /**
     * Called before every operation. It records the use time, which pushes back the idle
     * disconnect, and reconnects if the connector was dropped by idle timeout, close or a
     * connector exception.
     */
    private synchronized void checkIdleTimeout()
    	throws NamingException
    {
    	// Stamped before the reconnect check so that a verifier waking at this moment sees a
    	// changed time and keeps waiting.
    	m_lastUsageTime = System.currentTimeMillis();
    	
    	// This may indicate server restart or server failover. So try a reconnect.
    	if ( m_manager.getConnector() == null )
    	{
    		m_manager.connect();
    		init();
    	}
    	// The operation counts as in progress until callEnded.
    	m_callsInProgress++;
    }
    
    /**
     * Ends an operation counted by checkIdleTimeout. Its end counts as use, and the verifier is
     * woken to measure the idle time from it.
     */
    private synchronized void callEnded()
    {
    	m_callsInProgress--;
    	m_lastUsageTime = System.currentTimeMillis();
    	notifyAll();
    }
    
    /**
     * An MFSecurityException becomes NoPermissionException. Otherwise a DirectoryServiceException,
     * even one wrapped inside target exceptions, is rethrown as is, and anything else is wrapped
     * in a NamingException that keeps the original as root cause.
     */
    private void throwException(Exception e)
    	throws DirectoryServiceException, NamingException
    {
    	if ( e instanceof MFSecurityException )
    	{
    		throw new NoPermissionException(e.getMessage());
    	}
    	else
    	{
			Exception t = mapException(e);
		
			if ( t instanceof DirectoryServiceException )
			{
				throw (DirectoryServiceException)t;
			}
			
			NamingException ne = new NamingException();
			
			ne.setRootCause(e);
			
			throw ne;
		}
	}
	
	/**
	 * Unwraps exceptions that expose getTargetException, such as InvocationTargetException,
	 * recursively down to the innermost one. The exception is returned unchanged if it has no such
	 * method or its target is null.
	 */
	private Exception mapException(Exception e)
	{
		Class c = e.getClass();
		Method m = null;
		Object target = null;
		
		try
		{
			m = c.getMethod("getTargetException", (Class[])null);
		}
		catch(NoSuchMethodException unused)
		{
			return e;
		}
		
		try
		{
			target = m.invoke(e, (Object[])null);
		}
		catch(Exception unused)
		{
			throw new RuntimeException("Error extracting target exception");
		}

		if ( target == null )
		{
			return e;
		}
		else
		{
			// The target is cast to Exception, so a target that is an Error would raise
			// ClassCastException here.
			return mapException((Exception)target);
		}
	}
	
	/*----------------------------------------------------------------------------
	 * Private Constants
	 *--------------------------------------------------------------------------*/
	
	private static final String READER_ROLE = "READER";
	private static final String COMMS_TYPE = "jmx";
	private static final String INVOKE_OPERATION = "invoke";

    /**
     * The outer signature of the generic "invoke" operation: object name, operation name, argument
     * array, signature array.
     */
    private static final String[] INVOKE_SIGNATURE =
    {
    	ObjectName.class.getName(),
    	String.class.getName(),
    	Object[].class.getName(),
    	String[].class.getName()
    };

	/*----------------------------------------------------------------------------
	 * Inner Classes
	 *--------------------------------------------------------------------------*/
	private class IdleStateVerifier extends Thread
	{
		private IdleStateVerifier()
		{
			super.setName("JNDI connection - idle state verifier " + hashCode());
		}	
		
		@Override
		public void run()
		{
			// The whole loop runs holding the connection's lock, so wait() releases it while
			// sleeping and checkIdleTimeout can update m_lastUsageTime in the meantime.
			final MFConnection	mfConnection = MFConnection.this;
			
			synchronized(mfConnection)
			{
				while(!m_exiting)
				{
					final long	lastUsageTime = m_lastUsageTime;
					// The time left until the idle deadline. Example: last used at 10000, timeout
					// 30000, now 25000 gives a 15000 ms sleep. If the value is 0, wait() blocks
					// until notified; if it is negative, wait() throws IllegalArgumentException,
					// which is not caught here. While an operation runs, it waits until callEnded or
					// close wakes it.
					final long	msToSleep = m_callsInProgress > 0 ? 0 : lastUsageTime + m_idleTimeout - System.currentTimeMillis();
					
					try
					{
						mfConnection.wait(msToSleep);
						// A changed use time means the connection was used while sleeping, so the
						// wait is recomputed from the new time, as it is while an operation runs.
						// An unchanged time, or an interrupt, falls through to the break.
						if ( m_lastUsageTime != lastUsageTime || m_callsInProgress > 0 )
						{
							continue;
						}					
					}
					catch(InterruptedException unused)
					{				
					}
	
					break;			 			
				}
	
				// Reached both on idle timeout and on close. It drops only the connector; the next
				// operation reconnects through checkIdleTimeout.
				m_manager.disconnect();
			}
		}
	}

}
