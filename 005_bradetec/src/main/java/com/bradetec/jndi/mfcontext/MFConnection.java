/*
 * Forwards directory service operations as remote invoke requests through a shared
 * ConnectorClient, and drops that connector after a period of idleness. Each operation first calls
 * checkIdleTimeout, which records use, reconnects through the manager and restarts the verifier
 * when the manager has no connector, and counts the call as in progress. The operation's finally
 * block then calls callEnded, which uncounts it and wakes the verifier. An IdleStateVerifier
 * thread waits on this object's monitor until the idle time since the last use has passed or close
 * is called, then tells the manager to disconnect. Remote failures pass through throwException,
 * which turns them into NoPermissionException, DirectoryServiceException or NamingException.
 */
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
 * Connection to a directory service. This allows thread safe usage of the
 * underlying jms connection. 
 */

public final class MFConnection
{
    /**
     * Supplies the connector and performs connect and disconnect; the verifier disconnects through
     * it and checkIdleTimeout reconnects through it.
     */
    private MFConnectionManager m_manager = null;    
    /**
     * Connector used by every operation; init replaces it with the manager's current one after a
     * reconnect.
     */
    private ConnectorClient m_connector = null;
    /**
     * Used as both the source and the target name of every invoke request, and parsed into
     * m_dsObjectName.
     */
    private String m_dsName;
    private ObjectName m_dsObjectName;
    /**
     * Milliseconds since the epoch of the last start or end of an operation, or of the last init;
     * the verifier measures idleness from it.
     */
    private long m_lastUsageTime = 0;
    /**
     * Idle period in milliseconds after which the verifier disconnects.
     */
    private long m_idleTimeout = 0;
    /**
     * Set by close to make the verifier stop waiting and disconnect; cleared again by init.
     */
    private boolean m_exiting = false;
    // Operations started and not yet ended; the verifier does not drop the connector under them.
    private int m_callsInProgress = 0;
    
    /**
     * Passed only with the read operations; the operations that change the directory send no role.
     */
    private static final String READER_ROLE = "READER";
    private static final String COMMS_TYPE = "jmx";
    private static final String INVOKE_OPERATION = "invoke";
    /**
     * Parameter types of the outer invoke request: target object name, operation name, argument
     * array and argument type names. Each method builds its argument array in this order.
     */
    private static final String [] INVOKE_SIGNATURE =
                        {
                            ObjectName.class.getName(),
                            String.class.getName(),
                            Object [].class.getName(),
                            String[].class.getName()    
                        };    
        
    MFConnection (MFConnectionManager manager, String name, long idleTimeout)
    {
        m_manager = manager;
        
        // Example: a name of "Domain1" gives "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE", an
        // object name whose domain is "Domain1.DIRECTORY SERVICE" and whose ID key is "DIRECTORY
        // SERVICE".
        m_dsName = name + 
            ".DIRECTORY SERVICE:" + 
            "ID" +
            "=" +
            "DIRECTORY SERVICE";
        
        try
        {
            m_dsObjectName = new ObjectName(m_dsName);
        }
        catch (MalformedObjectNameException e)
        {
            // Ignored. Assume we do not get here.
        }
        
        // Set before init, because the verifier started there reads the timeout.
        m_idleTimeout = idleTimeout;
        
        init ();
    }
    
    //
    // Initialise fields and start the idle state verifier.
    //
    synchronized void init ()
    {
        // Takes whatever connector the manager holds now; after a reconnect this is the new one.
        m_connector = m_manager.getConnector ();    
        // Starts the idle period from now, so a fresh verifier does not expire at once on an old
        // timestamp.
        m_lastUsageTime = System.currentTimeMillis();
        // A reconnect after close must not leave the new verifier exiting at once.
        m_exiting = false;
        // The new thread blocks on this object's monitor until the synchronized caller releases
        // it, so it sees the fields set above. Each init starts its own thread.
        new IdleStateVerifier().start ();
    }
    
    //
    // Close the connection.
    //
    synchronized void close ()
    {
        m_exiting = true;
        // Wakes a verifier blocked in wait so it sees m_exiting, leaves its loop and disconnects;
        // no disconnect happens here directly.
        notifyAll ();
    }

    //                
    // DirectoryService methods
    //
    private final static String [] SET_ELEMENT_SIGNATURE = 
                    {   
                        IBasicElement.class.getName(),
                        IDeltaView.class.getName()  
                    };

    /**
     * Writes element under the given view and returns nothing.
     */
    void setElement (IBasicElement element, IDeltaView view) 
        throws DirectoryServiceException, NamingException
    {        
        // Called outside the try: if reconnecting throws, the call was never counted, so callEnded
        // must not run for it.
        checkIdleTimeout ();
        try
        {
            // The inner array names the directory service object, the operation and its arguments,
            // typed by SET_ELEMENT_SIGNATURE. The connector carries it as an invoke request
            // addressed to m_dsName.
            m_connector.invoke 
                             (
                                 COMMS_TYPE,
                                 m_dsName,
                                 m_dsName,   // m_dsName is used. M_endpoint should not be used.
                                 INVOKE_OPERATION,
                                 new Object[] 
                                    {
                                        m_dsObjectName,
                                        "setElement",
                                        new Object [] 
                                        { 
                                            element,
                                            view
                                        },
                                        SET_ELEMENT_SIGNATURE
                                    },
                                 INVOKE_SIGNATURE 
                            );
        }
        catch (Exception e)
        {
            // throwException always throws, so a failed call never returns normally.
            throwException (e);
        }
        finally
        {
            // Runs on success and on failure alike, so the in-progress count goes back to its
            // value from before checkIdleTimeout.
            callEnded ();
        }        
    }

    private final static String [] GET_ELEMENT_SIGNATURE1 = 
                    {
                        String.class.getName(), 
                        Boolean.class.getName() 
                    };

    /**
     * Reads one element by path. isDeleted is boxed to match the Boolean type in
     * GET_ELEMENT_SIGNATURE1, and the request is sent with READER_ROLE.
     */
    IDirElement getElement (String path, boolean isDeleted) 
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            // A remote result of another type raises ClassCastException, which the catch below
            // reports as a NamingException like any other failure.
            return (IDirElement)
            
                m_connector.invoke 
                    (
                        COMMS_TYPE,
                        m_dsName,
                        m_dsName,   // m_dsName is used. M_endpoint should not be used.
                        INVOKE_OPERATION,
                        new Object[] 
                           {
                               m_dsObjectName,
                               "getElement",
                               new Object [] { path, new Boolean (isDeleted)},
                               GET_ELEMENT_SIGNATURE1
                           },
                        INVOKE_SIGNATURE,
                        READER_ROLE    // Role security.
                    );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }
        // Reached only to satisfy the compiler, because throwException never returns normally.
        return null;
    }

    private final static String[] DELETE_ELEMENT_SIGNATURE = 
                    {
                        String.class.getName(), 
                        IDeltaView.class.getName() 
                    };

    /**
     * Deletes the element at path under view and returns the identity that the directory service
     * sends back.
     */
    IElementIdentity deleteElement (String path, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            return (IElementIdentity)
            
                m_connector.invoke 
                    (
                        COMMS_TYPE,
                        m_dsName,
                        m_dsName,   // m_dsName is used. M_endpoint should not be used.
                        INVOKE_OPERATION,
                        new Object[]
                            {
                                m_dsObjectName,
                                "deleteElement",
                                new Object []
                                {
                                    path,
                                    view
                                },
                                DELETE_ELEMENT_SIGNATURE
                            },
                        INVOKE_SIGNATURE
                    );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }        
        return null;
    }

    private final static String [] CREATE_DIRECTORY_SIGNATURE1 = 
                    {
                        String.class.getName()
                    };

    /**
     * Creates a directory at path. Like the other writes, it sends no role and returns nothing.
     */
    void createDirectory (String path)
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            m_connector.invoke
                (
                    COMMS_TYPE,
                    m_dsName,
                    m_dsName,   // m_dsName is used. M_endpoint should not be used.
                    INVOKE_OPERATION,
                    new Object[]
                       {
                           m_dsObjectName,
                           "createDirectory",
                           new Object []
                           {
                               path
                           },
                           CREATE_DIRECTORY_SIGNATURE1
                       },
                    INVOKE_SIGNATURE
                );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }        
    }

    private final static String [] DELETE_DIRECTORY_SIGNATURE = 
                    {
                        String.class.getName()
                    };

    /**
     * Removes the directory at path, with the same request shape as createDirectory.
     */
    void deleteDirectory (String path) 
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            m_connector.invoke
                (
                    COMMS_TYPE,
                    m_dsName,
                    m_dsName,   // m_dsName is used. M_endpoint should not be used.
                    INVOKE_OPERATION,
                    new Object[]
                       {
                           m_dsObjectName,
                           "deleteDirectory",
                           new Object []
                           {
                               path
                           },
                           DELETE_DIRECTORY_SIGNATURE
                       },
                    INVOKE_SIGNATURE
                );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }        
    }

    private final static String [] LIST_DIRECTORIES_SIGNATURE = 
                    {
                        String.class.getName()
                    };

    /**
     * Returns the identities of the directories under path, read with READER_ROLE.
     */
    IDirIdentity [] listDirectories (String path)
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            return (IDirIdentity[])
            
                m_connector.invoke 
                    (
                        COMMS_TYPE,
                        m_dsName,
                        m_dsName,   // m_dsName is used. M_endpoint should not be used.
                        INVOKE_OPERATION,
                        new Object[]
                           {
                               m_dsObjectName,
                               "listDirectories",
                               new Object [] 
                               {
                                   path
                               },
                               LIST_DIRECTORIES_SIGNATURE
                           },                               
                        INVOKE_SIGNATURE,
                        READER_ROLE     // Role security.
                    );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }        
        return null;                
    }

    private final static String [] LIST_ELEMENTS_SIGNATURE =
                    {
                        String.class.getName()
                    };
            
    /**
     * Returns the identities of the elements under path, read with READER_ROLE.
     */
    IElementIdentity [] listElements (String path)
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            return (IElementIdentity[])
            
                m_connector.invoke 
                    (
                        COMMS_TYPE,
                        m_dsName,
                        m_dsName,   // m_dsName is used. M_endpoint should not be used.
                        INVOKE_OPERATION,
                        new Object[]
                         {
                             m_dsObjectName,
                             "listElements",
                             new Object [] 
                             {
                                 path
                             },
                             LIST_ELEMENTS_SIGNATURE
                         },
                        INVOKE_SIGNATURE,
                        READER_ROLE     // Role security.                        
                    );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }        
        return null;
    }

    private final static String [] LIST_ALL_SIGNATURE = 
                    {
                        String.class.getName()
                    };

    /**
     * Same request shape as listElements, with the listAll operation and an IIdentity array as the
     * result.
     */
    IIdentity [] listAll (String path)
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            return (IIdentity[])
            
                m_connector.invoke 
                    (
                        COMMS_TYPE,
                        m_dsName,
                        m_dsName,   // m_dsName is used. M_endpoint should not be used.
                        INVOKE_OPERATION,
                        new Object[] 
                          {
                              m_dsObjectName,
                              "listAll",
                              new Object [] 
                              {
                                  path
                              },
                              LIST_ALL_SIGNATURE
                          },
                        INVOKE_SIGNATURE,
                        READER_ROLE     // Role security.
                    );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }        
        return null;
    }

    private final static String [] GET_ALL_ELEMENTS_SIGNATURE1 =  
                    {
                        String.class.getName(), 
                        Boolean.class.getName()
                    };

    /**
     * Fetches full elements under path, with isDeleted boxed as Boolean as in getElement.
     */
    IDirElement [] getAllElements (String path, boolean isDeleted)
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            return (IDirElement[])
            
                m_connector.invoke 
                    (
                        COMMS_TYPE,
                        m_dsName,
                        m_dsName,   // m_dsName is used. M_endpoint should not be used.
                        INVOKE_OPERATION,
                        new Object[] 
                           {
                               m_dsObjectName,
                               "getAllElements",
                               new Object [] 
                               {
                                   path,
                                   new Boolean (isDeleted)
                               },
                               GET_ALL_ELEMENTS_SIGNATURE1
                           },                                   
                        INVOKE_SIGNATURE,
                        READER_ROLE     // Role security.
                    );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }        
        return null;        
    }

    private final static String [] GET_ALL_DIRECTORIES_SIGNATURE1 = 
                    {
                        String.class.getName()
                    };

    IDirIdentity [] getAllDirectories (String path)
        throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout ();
        try
        {
            return (IDirIdentity[])
            
                m_connector.invoke 
                    (
                        COMMS_TYPE,
                        m_dsName,
                        m_dsName,   // m_dsName is used. M_endpoint should not be used.
                        INVOKE_OPERATION,
                        new Object[]
                           {
                               m_dsObjectName,
                               "listDirectories",
                               new Object [] 
                               {
                                   path
                               },
                               GET_ALL_DIRECTORIES_SIGNATURE1
                           },
                        INVOKE_SIGNATURE,
                        READER_ROLE     // Role security.
                    );
        }
        catch (Exception e)
        {
            throwException (e);
        }
        finally
        {
            callEnded ();
        }        
        return null;        
    }
    
    //
    // Thread checks if timeout expired.
    //
    // Very important: synchronized (this) used to avoid deadlock.
    // For example, one thread is inside this method at the time
    // is read is the 2nd part of the timeout! If this same it then
    // timed out and called disconnect, then deadlock would occur
    // since the other thread is doing an operation.
    //
    private class IdleStateVerifier extends Thread
    {
        /**
         * Names the thread with its hash code, so verifiers started by separate init calls can be
         * told apart.
         */
        private IdleStateVerifier ()
        {
            setName ("JNDI connection - idle state verifier " + hashCode ());
        }
        
        public void run ()
        {
            // Holds the monitor for the whole run. wait releases it, so checkIdleTimeout,
            // callEnded and close can run while the thread sleeps, and all of them are blocked
            // while disconnect runs.
            synchronized (MFConnection.this)
            {
                //
                // Note that when this thread start we know that usage
                // has just occurred if we are here we either timed out
                // or someone called close directly (e.g. App shutdown
                // or equivalent).
                //
                while (!(m_exiting))
                {
                    // Example: last use at 1000 ms, a timeout of 30000 ms and now at 25000 ms give
                    // 6000 ms to wait before rechecking. A wake-up from callEnded or close
                    // recomputes this from the current fields.
                    long timeUntilExpiry = m_lastUsageTime + m_idleTimeout -
                                           System.currentTimeMillis();
                    // A timeout of zero or less expires at once, so the connection is disconnected
                    // as soon as the verifier runs. While an operation runs, it waits until
                    // callEnded or close wakes it.
                    if (m_callsInProgress > 0)
                    {
                        // wait(0) waits with no time limit, until notifyAll.
                        timeUntilExpiry = 0;
                    }
                    else if (timeUntilExpiry <= 0)
                    {
                        break;
                    }                    
                    try
                    {
                        // Returns on notifyAll, on timeout or spuriously; in each case the loop
                        // recomputes from the current fields.
                        wait (timeUntilExpiry);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the waiting and disconnects at once, whether or not
                        // calls are in progress.
                        break;
                    }
                }            
              
                // Runs with the monitor held, so no operation can start or reconnect during the
                // disconnect. The next checkIdleTimeout finds no connector and reconnects.
                m_manager.disconnect ();
            }
        }
    }
           
    //
    // Keep this synchronized because if not, then there is a threading
    // issue where another one thread could hold onto the connector
    // which a second thread is trying to close.
    //
    private synchronized void checkIdleTimeout ()
        throws NamingException
    {
        // Refreshing the timestamp here keeps the time before this call from counting as idle.
        m_lastUsageTime = System.currentTimeMillis();
        // A null connector means the manager has disconnected, for example after the verifier
        // timed out. It is reconnected before m_connector is used.
        if (m_manager.getConnector () == null)
        {
            m_manager.connect ();
            // init also clears m_exiting and starts a new verifier for the new connector.
            init ();
        }
        // The operation counts as in progress until callEnded.
        m_callsInProgress++;
    }
    
    //
    // Ends an operation counted by checkIdleTimeout. Its end counts as use,
    // and the verifier is woken to measure the idle time from it.
    //
    private synchronized void callEnded ()
    {
        m_callsInProgress--;
        m_lastUsageTime = System.currentTimeMillis();
        // Wakes the verifier, which waited without limit while calls ran, so it restarts its timer
        // from the time set above.
        notifyAll ();
    }
    
    //
    // Security exceptions are reported as NoPermissionException; other
    // exceptions are unwrapped and rethrown as DirectoryServiceException
    // when possible, otherwise wrapped in a NamingException.
    //
    private void throwException (Exception e)
        throws DirectoryServiceException, NamingException
    {
        // Checked before mapping, so only a top-level MFSecurityException becomes
        // NoPermissionException. One that is wrapped inside another exception ends up as a
        // NamingException.
        if (e instanceof MFSecurityException)
        {
            throw new NoPermissionException (e.getMessage ());
        }
        else
        {
            Exception mapped = mapException (e);
            if (mapped instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException) mapped;
            }
            else
            {
                NamingException ne = new NamingException ();
                // The root cause is the original exception, not the unwrapped one.
                ne.setRootCause (e);   
                throw ne;
            }
        }        
    }
    
    //
    // Map exceptions back down to the most descriptive one.
    //
    private Exception mapException (Exception e)
    {
        Method getTargetExceptionMethod = null;
        Class cls = e.getClass ();
        Object targetException = null;
        
        //
        // Search for cause method on this.
        //
        try
        {
            // Any public getTargetException method is used, whatever the exception class;
            // java.lang.reflect.InvocationTargetException is one class that has it.
            getTargetExceptionMethod = 
                cls.getMethod ("getTargetException");
        }
        catch (NoSuchMethodException ex)
        {
            // No unwrapping method, so this exception is the most specific one.
            return e;
        }
        
        //
        // Call target method.
        //
        try
        {
            targetException = getTargetExceptionMethod.invoke (e);
        }
        catch (Exception ex)
        {
            // A failed reflective call becomes a RuntimeException, which escapes throwException
            // and the operation unchanged; callEnded still runs in the operation's finally.
            throw new RuntimeException ("Error extracting target exception");
        }
        
        if (targetException == null)
        {
            return e;
        }
        else
        {
            // Recurses through each nested target. Example: a wrapper holding a wrapper that holds
            // a DirectoryServiceException yields that DirectoryServiceException.
            return mapException ((Exception) targetException);
        }        
    }
}
