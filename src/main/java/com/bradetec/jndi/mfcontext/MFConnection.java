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
 * Implements a connection that maps JNDI operations to MF directory service operations.
 */
public final class MFConnection {

    private MFConnectionManager m_manager = null;
    private ConnectorClient m_connector = null;

    private String m_dsName;
    private ObjectName m_dsObjectName;

    private long m_lastUsageTime = 0;
    private long m_idleTimeout = 0;   

    /**
     * Flag signaling that the connection is closing down.
     */
    private boolean m_exiting = false;

    /**
     * Operations started and not yet ended. The verifier does not drop the connector under them.
     */
    private int m_callsInProgress = 0;

    /**
     * Builds the directory service MBean name from the domain, e.g. domain "Dom1" gives
     * "Dom1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE". The name string is used as the invoke target,
     * and the ObjectName is passed as the first argument of every remote invoke.
     */
    MFConnection(MFConnectionManager manager, String domainName, long idleTimeout)
    {
        m_manager = manager;
        m_dsName    = domainName + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE";

        // If the name is malformed, m_dsObjectName stays null and the remote calls are still made,
        // with a null ObjectName argument.
        try {
            m_dsObjectName = new ObjectName(m_dsName);
        } catch (MalformedObjectNameException e) {
            //Ignore. There is nothing we can do about it.
        }
        m_idleTimeout = idleTimeout;
        init();
    }
    
    
    /**
     * Takes the manager's current connector, resets the usage clock and the exit flag and starts a
     * new idle verifier thread. It runs on construction and again on every reconnect, so each
     * reconnect adds its own verifier thread.
     */
    synchronized void init()
    {
        m_connector = m_manager.getConnector();
        m_lastUsageTime = System.currentTimeMillis();
        m_exiting = false;
        // start an idle state verifier
        IdleStateVerifier idleStateVerifier = new IdleStateVerifier();
        // The hash code only makes the thread name distinct, so several verifiers can be told
        // apart.
        idleStateVerifier.setName("JNDI connection - idle state verifier " +
                                  idleStateVerifier.hashCode());
        idleStateVerifier.start();
    }    
    
    /**
     * Sets the exit flag and wakes the verifier so it leaves its wait at once. The verifier then
     * disconnects the manager on its way out.
     */
    synchronized void close()
    {
        m_exiting = true;

        notifyAll();
    }
    
    /**
     * Null-safe, because the manager clears its connector on disconnect or on a failed connect.
     */
    synchronized boolean isConnected()
    {
        return m_connector == null ? false : m_connector.isConnected();
    }
    
    synchronized boolean isEnterpise()
    {
        return m_connector != null && m_connector.isConnectionEnterpriseEnabled();
    }
    
    /**
     * Parameter types of the remote setElement, passed as the signature argument of the nested
     * invoke.
     */
    private static final String[] SET_ELEMENT_SIGNATURE = {IBasicElement.class.getName(),
                                                           IDeltaView.class.getName()};

	/**
	 * Every directory operation first runs checkIdleTimeout, which records the use and reconnects
	 * if the connector was dropped. All remote calls go through the generic JMX "invoke"
	 * operation: the target ObjectName, the operation name, its arguments and its signature.
	 */
	void setElement(IBasicElement element,
                    IDeltaView view) throws DirectoryServiceException, NamingException 
	{
	    // This must run before m_connector is used, because it may replace a connector that was
	    // closed by the idle verifier.
	    checkIdleTimeout();
	    try {
	        m_connector.invoke(COMMS_TYPE, m_dsName, m_dsName,
	                           INVOKE_OPERATION,
	                           new Object[]{m_dsObjectName,  "setElement",
                                            new Object[]{element, view},
                                            SET_ELEMENT_SIGNATURE},
	        		           INVOKE_SIGNATURE);
	    } catch (Exception e) {
	        throwException(e);
        } finally {
            callEnded();
        }
	}
	
    private static final String READER_ROLE = "READER";
    
    private static final String COMMS_TYPE = "jmx";
    private static final String INVOKE_OPERATION = "invoke";
    /**
     * Signature of the outer "invoke" operation: ObjectName, operation name, argument array and
     * signature array. It must match the Object[] built at each call site.
     */
    private static final String[] INVOKE_SIGNATURE = {ObjectName.class.getName(),
                                                      String.class.getName(),
                                                      Object[].class.getName(),
                                                      String[].class.getName()};

    private static final String[] GET_ELEMENT_SIGNATURE1 = {String.class.getName(),
                                                          Boolean.class.getName()};

	IDirElement getElement(String elementName,
                           boolean forUpdate) throws DirectoryServiceException, NamingException 
	{
        checkIdleTimeout();
        
	    try {
	        // Read-only calls pass READER_ROLE as an extra argument; write calls such as
	        // setElement, deleteElement and the directory create/delete omit it.
	        Object o = m_connector.invoke(COMMS_TYPE,
	                                        m_dsName, m_dsName,
	                                     INVOKE_OPERATION,
	                                     new Object[]{m_dsObjectName,  "getElement",
                                                      new Object[]{elementName, new Boolean(forUpdate)},
                                                      GET_ELEMENT_SIGNATURE1},
                                     INVOKE_SIGNATURE, READER_ROLE);
	        
	        return ((IDirElement)o);
	    } catch (Exception e) {
	        // throwException always throws, so the return that follows only satisfies the
	        // compiler.
	        throwException(e);
			
	        // this is never reached if the exception is thrown
	        return null;
	    } finally {
	        callEnded();
	    }
	}	

    private static final String[] DELETE_ELEMENT_SIGNATURE = {String.class.getName(),
                                                            IDeltaView.class.getName()};

	IElementIdentity deleteElement(String elementName,
                                   IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException, NamingException 
	{
        checkIdleTimeout();
		try {
			Object o = m_connector.invoke(COMMS_TYPE,
                                            m_dsName, m_dsName,
                                         INVOKE_OPERATION,
                                         new Object[]{m_dsObjectName,  "deleteElement",
                                                      new Object[]{elementName, view},
                                                      DELETE_ELEMENT_SIGNATURE},
                                         INVOKE_SIGNATURE);
			
			return ((IElementIdentity)o);
		} catch (Exception e) {
		    throwException(e);
	        // this is never reached if the exception is thrown	
		    return null;
		} finally {
			callEnded();
		}
	}

    private static final String[] CREATE_DIRECTORY_SIGNATURE1 = {String.class.getName()};

	void createDirectory(String dirName) throws DirectoryServiceException, NamingException 
	{
        checkIdleTimeout();
		try {
			m_connector.invoke(COMMS_TYPE,
                                 m_dsName, m_dsName,
                              INVOKE_OPERATION,
                              new Object[]{m_dsObjectName,  "createDirectory",
                                           new Object[]{dirName},
                                           CREATE_DIRECTORY_SIGNATURE1},
                              INVOKE_SIGNATURE);
		} catch (Exception e) {
            throwException(e);
		} finally {
			callEnded();
		}
	}

    private static final String[] DELETE_DIRECTORY_SIGNATURE = {String.class.getName()};

	void deleteDirectory(String dirName) throws DirectoryServiceException, NamingException 
	{
        checkIdleTimeout();
		try {
			m_connector.invoke(COMMS_TYPE, 
                                 m_dsName, m_dsName,
                              INVOKE_OPERATION,
                              new Object[]{m_dsObjectName,  "deleteDirectory",
                                           new Object[]{dirName},
                                           DELETE_DIRECTORY_SIGNATURE},
                              INVOKE_SIGNATURE);
		} catch (Exception e) {
            throwException(e);
		} finally {
			callEnded();
		}
	}

    private static final String[] LIST_DIRECTORIES_SIGNATURE = {String.class.getName()};

	IDirIdentity[] listDirectories(String dirName) throws DirectoryServiceException, NamingException 
	{
        return retrieveDirectories(dirName, LIST_DIRECTORIES_SIGNATURE);
	}

    private static final String[] LIST_ELEMENTS_SIGNATURE = {String.class.getName()};

	IElementIdentity[] listElements(String dirName) throws DirectoryServiceException, NamingException 
	{
        checkIdleTimeout();
		try {
			Object o = m_connector.invoke(COMMS_TYPE,
                                            m_dsName, m_dsName,
                                         INVOKE_OPERATION,
                                         new Object[]{m_dsObjectName,  "listElements",
                                                      new Object[]{dirName},
                                                      LIST_ELEMENTS_SIGNATURE},
                                         INVOKE_SIGNATURE, READER_ROLE);
			
			return ((IElementIdentity[])o);
		} catch (Exception e) {
            throwException(e);
			
			// this code is never reached. throwException() handles the exception by throwing an appropriate exception.
			return null;
		} finally {
			callEnded();
		}
	}
	    
    private static final String[] LIST_ALL_SIGNATURE = {String.class.getName()};
    private static final String[] LOOKUP_IDENITY_SIGNATURE = {String.class.getName()};

	IIdentity lookupIdentity(String identityName) throws DirectoryServiceException, NamingException
	{
        checkIdleTimeout();
		try {
			Object o = m_connector.invoke(COMMS_TYPE,
                                            m_dsName, m_dsName,
                                         INVOKE_OPERATION,
                                         new Object[]{m_dsObjectName,  "lookupIdentity",
                                                      new Object[]{identityName},
                                                      LOOKUP_IDENITY_SIGNATURE},
                                         INVOKE_SIGNATURE, READER_ROLE);
			
			return ((IIdentity)o);
		} catch (Exception e) {
            throwException(e);
			
			//this is never reached. throwException() handles the exception by throwing an appropriate exception
			return null;
		} finally {
			callEnded();
		}
	}

	IIdentity[] listAll(String dirName) throws DirectoryServiceException, NamingException 
	{
        checkIdleTimeout();
		try {
			Object o = m_connector.invoke(COMMS_TYPE, 
                                            m_dsName, m_dsName,
                                         INVOKE_OPERATION,
                                         new Object[]{m_dsObjectName,  "listAll",
                                                      new Object[]{dirName},
                                                      LIST_ALL_SIGNATURE},
                                         INVOKE_SIGNATURE, READER_ROLE);
			
			return ((IIdentity[])o);
		} catch (Exception e) {
            throwException(e);
			
			// this code is never reached. throwException() handles the exception by throwing an appropriate exception.
			return null;
		} finally {
			callEnded();
		}
	}


    private static final String[] GET_ALL_ELEMENTS_SIGNATURE1 = {String.class.getName(),
                                                          Boolean.class.getName()};

	IDirElement[] getAllElements(String dirName, 
								 boolean forUpdate) throws DirectoryServiceException, NamingException 
	{
        checkIdleTimeout();
		try {
			Object o = m_connector.invoke(COMMS_TYPE,
                                            m_dsName, m_dsName,
                                         INVOKE_OPERATION,
                                         new Object[]{m_dsObjectName,  "getAllElements",
                                                      new Object[]{dirName, new Boolean(forUpdate)},
                                                      GET_ALL_ELEMENTS_SIGNATURE1},
                                         INVOKE_SIGNATURE, READER_ROLE);
			
			return ((IDirElement[])o);
		} catch (Exception e) {
            throwException(e);
			
			// this code is never reached. throwException() handles the exception by throwing an appropriate exception.
			return null;
		} finally {
			callEnded();
		}
	}


    private static final String[] GET_ALL_DIRECTORIES_SIGNATURE1 = {String.class.getName()};

	IDirIdentity[] getAllDirectories(String dirName) throws DirectoryServiceException, NamingException
	{
        return retrieveDirectories(dirName, GET_ALL_DIRECTORIES_SIGNATURE1);
	}

    /**
     * Shared by listDirectories and getAllDirectories. Both send the remote operation name
     * "listDirectories" and differ only in the signature array passed, and both arrays are a
     * single String.
     */
    private IDirIdentity[] retrieveDirectories(String dirName, String[] signature)
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout();
        try {
            Object o = m_connector.invoke(COMMS_TYPE,
                                            m_dsName, m_dsName,
                                         INVOKE_OPERATION,
                                         new Object[]{m_dsObjectName,  "listDirectories",
                                                      new Object[]{dirName},
                                                      signature},
                                         INVOKE_SIGNATURE, READER_ROLE);

            return ((IDirIdentity[])o);
        } catch (Exception e) {
            throwException(e);

            // this code is never reached. throwException() handles the exception by throwing an appropriate exception.
            return null;
        } finally {
            callEnded();
        }
    }

    private static final String[] RESOLVE_URL_SIGNATURE = {String.class.getName()};

	String resolveURL(String url) throws DirectoryServiceException, NamingException 
	{
        checkIdleTimeout();
		try {
			Object o = m_connector.invoke(COMMS_TYPE,
                                            m_dsName, m_dsName,
                                         INVOKE_OPERATION,
                                         new Object[]{m_dsObjectName,  "resolveURL",
                                                      new Object[]{url},
                                                      RESOLVE_URL_SIGNATURE},
                                         INVOKE_SIGNATURE, READER_ROLE);
			
			return ((String)o);
		} catch (Exception e) {
            throwException(e);
			
	        // this is never reached if the exception is thrown
			return null;
		} finally {
			callEnded();
		}
	}

    /**
     * Synchronized on the connection, so it also updates m_lastUsageTime under the same lock the
     * verifier reads it with. That pushes back the idle deadline. If the connector was dropped, it
     * reconnects and restarts the verifier through init. It counts the operation as in progress
     * until callEnded.
     */
    private synchronized void checkIdleTimeout() throws NamingException
    {
        m_lastUsageTime = System.currentTimeMillis();

        if (m_manager.getConnector() == null) {
            m_manager.connect();
            init();
        }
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
     * The first check runs on the raw exception, so an MFSecurityException wrapped inside another
     * exception is not reported as a NoPermissionException. Other exceptions are unwrapped first;
     * a DirectoryServiceException is rethrown as is, and anything else becomes a NamingException
     * whose root cause is the original, still-wrapped exception.
     */
    private void throwException(Exception e) throws DirectoryServiceException, NamingException 
	{
	    // an MFSecurityException (authorization failure) is reported as a NoPermissionException
	    // carrying the original message.
        if (e instanceof MFSecurityException) {
            throw new NoPermissionException(e.getMessage());
        }
		
		Exception mappedException = mapException(e);
		
		if (mappedException instanceof DirectoryServiceException) {			
			throw (DirectoryServiceException)mappedException;
		} else {
			NamingException namingException = new NamingException();
			namingException.setRootCause(e);
			throw namingException;
		}
	}
    /**
     * Unwraps, by reflection, any exception that has a public getTargetException() method,
     * recursing until a cause is null or the method is absent. For example, a wrapper around a
     * wrapper around a DirectoryServiceException yields the DirectoryServiceException.
     */
    private Exception mapException(Exception exception) 
    {
    	Class exceptionClass = exception.getClass();    	
    	Method getTargetExceptionMethod = null;
        
    	Object exceptionObject;
    	
    	try {        	
        	getTargetExceptionMethod = exceptionClass.getMethod("getTargetException");
            exceptionObject = null;
        }
        catch (NoSuchMethodException nsme)
        {        
            return exception;
        }
        
        try
        {
            exceptionObject = getTargetExceptionMethod.invoke(exception);
        }        
        catch (Exception e) 
        {
            // If the reflective call itself fails, a RuntimeException escapes and takes the place
            // of the original exception.
            throw new RuntimeException("Error extracting target exception");
        }
        
        if (exceptionObject == null)
        {
            return exception;
        }

        // The cast assumes the target is an Exception; a target that is only a Throwable (such as
        // an Error) would raise a ClassCastException.
        return mapException((Exception) exceptionObject);        
    }
    
    /**
     * Thread that monitors how long was the connection idle and then closes it if
     * the idle state exceeded the time specified with the idle timeout property of the
     * JNDI connection.
     */
    private class IdleStateVerifier extends Thread {
        /**
         * Holds the connection monitor for the whole loop, but wait() releases it, so the
         * operations and close() can still run. The deadline is recomputed after each wake-up,
         * because checkIdleTimeout or callEnded may have moved m_lastUsageTime.
         */
        @Override
        public void run() {
            synchronized (MFConnection.this) {
                while (!m_exiting) {
                    // For example, last use at t=1000 with a timeout of 5000, checked at t=3000,
                    // gives a wait of 3000 ms. An idle timeout of 0 or less makes the wait
                    // non-positive at once, so the connection disconnects immediately. While an
                    // operation runs, it waits until callEnded or close wakes it.
                    long waitTime = m_lastUsageTime + m_idleTimeout - System.currentTimeMillis();
                    if (m_callsInProgress > 0) {
                        waitTime = 0;
                    } else if (waitTime <= 0) {
                        break;
                    }
    
                    try {
                        MFConnection.this.wait(waitTime);
                    } catch (InterruptedException ie) {
                        break;
                    }
                } // while
                
                // Reached on idle expiry, on close() or on interrupt. Only the connector is
                // dropped; the next operation reconnects through checkIdleTimeout.
                m_manager.disconnect();
            } // synchronized
        } // run()
        
    } // class IdleStateVerifier
}
