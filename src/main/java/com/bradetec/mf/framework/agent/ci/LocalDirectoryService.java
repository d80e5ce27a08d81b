/*
 * Opens a directory service in one of two ways: directly, where the getDS methods fill an
 * environment Hashtable and hand it to DirectoryServiceFactory, or on replicated storage. In the
 * replicated path, openReplicatedStorage opens Storage with a DSStateHandler. getReplicatedDS then
 * blocks until the handler has seen a first replication state, and again until a daemon thread has
 * built the directory object from m_dsEnv. openReplicatedStorage must run before getReplicatedDS.
 * close releases the directory, then the storage, then wakes any thread still waiting on the
 * handler.
 */
package com.bradetec.mf.framework.agent.ci;

import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.zenvenix.Storage;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

public final class LocalDirectoryService {

  private IDirectoryService m_ds = null;
  private Storage m_dsStorage = null;
  /**
   * Set by DSStateHandler.close. Both wait loops and the activation thread check it, so once it is
   * true, waiting callers return without a directory.
   */
  private boolean m_closing = false;
  private ILogger m_logger = null;
  private String m_domainName = null;
  /**
   * Kept so the no-argument getDS can rebuild the directory from the activation thread with the
   * caller's environment. That getDS puts CI_FIRST_PHASE and STORAGE_TYPE_ATTRIBUTE into this same
   * table.
   */
  private Hashtable m_dsEnv = null;
  /**
   * Read from _TRACE_MASK. Bit 0x1000 turns on replication tracing and state-change logging, and
   * bit 1 turns on verbose tracing; for example, 0x1001 enables both.
   */
  private int m_traceMask = 0;

  private DSStateHandler m_stateHandler = null;

  /**
   * Writes to standard output and ignores the severity level; only main uses it.
   */
  static class TestLogger implements ILogger
  {
    public void logMessage(String message, Throwable exception, int severityLevel)
    {
      System.out.println(message + " Cause: ");
      exception.printStackTrace();
    }

    public void logMessage(String message, int severityLevel)
    {
      System.out.println(message);
    }
  }


  public static void main(String[] args) throws Exception
  {
    // args[0] is the host directory and args[1] the mode. "primary" and "create" are recognised,
    // and any other value starts as backup.
    String hostDir = args[0];
    String op = args[1];
    boolean primary = false;
    boolean create = false;
    if (op.equals("primary"))
        primary = true;
    else if (op.equals("create"))
      create = true;
    
    if (primary)
        System.out.println("Start as PRIMARY");
    else if (create)
        System.out.println("Start as CREATE");
    else
        System.out.println("Start as BACKUP");
        
    HashMap commConfig = new HashMap();
    // the replication channels read Integer ports, a protocol and a weight
    commConfig.put("BACKUP_PORT",new Integer(2507));
    commConfig.put("PRIMARY_PORT",new Integer(2506));
    commConfig.put("PROTOCOL","TCP");
    commConfig.put("WEIGHT",new Integer(1));
    // A one-element array, so this run uses a single replication channel.
    HashMap[] commConfigs = new HashMap[1];
    commConfigs[0] = commConfig;
    Hashtable directoryEnv = new Hashtable();
    directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE",hostDir);
    directoryEnv.put("REPLICATION_CONNECTIONS",commConfigs);
    directoryEnv.put("STORAGE_TYPE_ATTRIBUTE","PSE_STORAGE");
    directoryEnv.put("DUAL_ACTIVE_RESOLUTION",Boolean.TRUE);
    directoryEnv.put("PING_INTERVAL",new Integer(30));
    directoryEnv.put("RETRY_INTERVAL",new Integer(180));
    
    LocalDirectoryService ld = new LocalDirectoryService();
    // Create mode builds the directory through the factory without opening replicated storage,
    // then stops.
    if (create)
    {
       ld.getDS(new TestLogger(),"Domain1",directoryEnv);
       return;
    }
    // Start Active is off; getReplicatedDS then blocks until the storage reaches a state that
    // triggers activation.
    ld.openReplicatedStorage(new TestLogger(),"Domain1",directoryEnv,new Boolean(primary),Boolean.FALSE);
    IDirectoryAdminService ds = ld.getReplicatedDS();
    System.out.println("Got ds " + ds);
  }

  /**
   * Builds its own environment and does not touch m_dsEnv. isSharedHostDirectory is unboxed, so it
   * must not be null.
   */
  public IDirectoryAdminService getDS(ILogger logger, String domainName, String hostDir,
      String encryptionPassword, Boolean isSharedHostDirectory) throws Exception
  {
    m_logger = logger;
    m_domainName = domainName;

    Hashtable directoryEnv = new Hashtable();
    // Override the default storage type
    directoryEnv.put("STORAGE_TYPE_ATTRIBUTE",
        "PSE_STORAGE");

    if (hostDir!= null)
    directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", hostDir);

    // Setup up secure storage if needed
    if (encryptionPassword != null)
    {
      // An empty password is treated like a missing one, and no PASSWORD entry is added.
      if (encryptionPassword.length() != 0)
        directoryEnv.put("PASSWORD", encryptionPassword);
    }

    if (isSharedHostDirectory)
        directoryEnv.put("IS_SHARED_STORAGE",Boolean.TRUE);
    directoryEnv.put("CI_FIRST_PHASE",Boolean.TRUE);

    // This will cause the DS object to be properly created
    DirectoryServiceFactory factory = new DirectoryServiceFactory(directoryEnv);
    m_ds = factory.createDirectoryService(domainName, logger);
    return m_ds;
  }

  public IDirectoryAdminService getDS(ILogger logger, String domainName, Hashtable dsEnv) throws Exception
  {
    m_logger = logger;
    m_domainName = domainName;
    m_dsEnv = dsEnv;
    // If _TRACE_MASK is present it must be an Integer, or the cast throws ClassCastException.
    Integer tmp = (Integer)dsEnv.get("_TRACE_MASK");
    if (tmp != null)
      m_traceMask = tmp.intValue();

    return getDS();
  }

  /**
   * Called by the public getDS and by the activation thread. Each call replaces m_ds with a newly
   * created directory object.
   */
  private IDirectoryAdminService getDS() throws Exception
  {
    m_dsEnv.put("CI_FIRST_PHASE",Boolean.TRUE);
    m_dsEnv.put("STORAGE_TYPE_ATTRIBUTE","PSE_STORAGE");
    // This will cause the DS object to be properly created
    DirectoryServiceFactory factory = new DirectoryServiceFactory(m_dsEnv);
    m_ds = factory.createDirectoryService(m_domainName, m_logger);

    return m_ds;
  }

  public void openReplicatedStorage(ILogger logger, String domainName, Hashtable dsEnv,
          Boolean isPrimary, Boolean startActive) throws Exception
  {
      m_logger = logger;
      m_logger.logMessage("Starting Directory Service Replication with the Start Active option "+
              ((startActive.booleanValue() == true) ? "enabled":"disabled"), 3);
      m_domainName = domainName;
      m_dsEnv = dsEnv;
      Integer tmp = (Integer)dsEnv.get("_TRACE_MASK");
      if (tmp!=null) {
          m_traceMask = tmp.intValue();
      }
      // HOST_DIRECTORY_ATTRIBUTE must be set and must exist. The domain directory below it is
      // created with mkdir, which adds only that one level.
      File hostDir = new File((String)dsEnv.get("HOST_DIRECTORY_ATTRIBUTE"));
      if (hostDir.exists() == false)
          throw new DirectoryServiceException("Directory Service  host directory \""+hostDir.getPath()+"\" was not found.");

      File domainDir = new File(hostDir, domainName);
      if (domainDir.exists() == false) {
          if (domainDir.mkdir()==false)
              throw new DirectoryServiceException("Domain directory \""+domainDir.getPath()+"\" was not found and could not be created.");
      }
      File storageDir= new File(domainDir,"data.odb");
      // Setup up the storage parameters
      HashMap storageParameters = new HashMap();
      storageParameters.put("NO_READ_LOCK",Boolean.TRUE);
      // Keys missing from dsEnv are copied across as null values.
      storageParameters.put("REPLICATION_RETRY_INTERVAL",dsEnv.get("RETRY_INTERVAL"));
      storageParameters.put("REPLICATION_PING_INTERVAL",dsEnv.get("PING_INTERVAL"));
      storageParameters.put("REPLICATION_FAILURE_DETECTION_TIMEOUT",dsEnv.get("FAILURE_DETECTION_TIMEOUT"));
      storageParameters.put("MAX_REPLICATION_LOG_SIZE",dsEnv.get("MAX_REPLICATION_LOG_SIZE"));
      storageParameters.put("REPLICATION_TIMEOUT",dsEnv.get("REPLICATION_TIMEOUT"));
      storageParameters.put("REPLICATION_SSL",dsEnv.get("SSL_PARAMETERS"));
      // With mask 0x1000, trace is true and trace_verbose is false.
      boolean trace = (m_traceMask & 0x1000 ) > 0;
      boolean trace_verbose = (m_traceMask & 1 ) > 0;
      Storage.setReplicationTracing(trace,trace_verbose);

      storageParameters.put("_TEMPORARY_CONNECTION",Boolean.TRUE);

      // Kept in a field so getReplicatedDS can wait on the same handler that openStorage reports
      // to.
      m_stateHandler = new DSStateHandler();

      try {

      // Open the storage
      m_dsStorage = Storage.openStorage(new DSReplicationConroller(),
                                        m_stateHandler,storageDir.getAbsolutePath(),
                                        storageParameters,isPrimary,startActive,
                                        (Boolean)dsEnv.get("DUAL_ACTIVE_RESOLUTION"),
                                        (HashMap[])dsEnv.get("REPLICATION_CONNECTIONS") );

      }
      catch(Exception e) {
          // On failure the process exits with code 4 instead of throwing, and m_dsStorage stays
          // null.
          m_logger.logMessage("Failed to open the Directory Service store: "+e.toString(),1);
          System.exit(4);
      }
  }

  public IDirectoryAdminService getReplicatedDS() throws Exception
  {
      if ((m_dsStorage == null) || (m_stateHandler == null))
          throw new Exception("Storage is not open.");
      return getDSWhenReady(m_stateHandler);
  }

  /**
   * setState starts activation while holding the handler lock, so once waitForInitialState
   * returns, m_activationStarted already shows whether the first state was 1 or 2. For example, a
   * first state of 3 makes this return null. It also returns null if the handler was closed first.
   */
  private IDirectoryAdminService getDSWhenReady(DSStateHandler stateHandler) throws Exception {
      stateHandler.waitForInitialState();
      if (stateHandler.m_activationStarted  == false) {
          return null;
      }

      if(stateHandler.waitForActivation()) {
          return m_ds;
      } else {
          // An Exception from the activation thread is rethrown as is, and any other Throwable is
          // wrapped using its text. A close with no result gives the generic failure.
          if (stateHandler.m_activationFailure != null) {
              if (stateHandler.m_activationFailure instanceof Exception)
                   throw (Exception)stateHandler.m_activationFailure;
              else
                  throw new Exception(stateHandler.m_activationFailure.toString());
          } else
          throw new Exception("Failed to open the Directory Service");
      }
  }

  // Replication state handler. It tracks the storage replication state and
  // activates the directory service once the storage becomes usable.

  private class DSStateHandler extends ReplicationStateHandler  {
      private boolean m_gotInitialState = false;
      private boolean m_activationSucceeded = false;
      private boolean m_activationFailed = false;
      /**
       * Set under the handler lock by activateInThread; it stops a second activation thread from
       * being started.
       */
      private boolean m_activationStarted = false;
      Throwable m_activationFailure = null;

      public void newState(short state)
      {
        // States 5 and 4 are only logged here; states 1 and 2 start activation in setState.
        if (state == 5) {
            m_logger.logMessage("Using Deep Synchronization to replicate the Directory Service", 3);
        }

        if (state == 4) {
            m_logger.logMessage("The Directory Service is performing replication synchronization", 3);
        }

        if ((m_traceMask & 0x1000 ) != 0) {
            m_logger.logMessage("Storage replication state changed to "+stateToString(state), 7);
        }
        setState(state);
      }

      public void shutdownState(String shutdownReason, Exception e) {
          m_logger.logMessage(shutdownReason,e,1);
          int exitCode = 4;
          // Exit code 11 is used only when the reason contains both "Both" and "unreplicated";
          // otherwise, including a null reason, the code is 4.
          if ((shutdownReason != null) && (shutdownReason.indexOf("Both")!=-1) && (shutdownReason.indexOf("unreplicated")!=-1))
              exitCode = 11;
          System.exit(exitCode);
      }

      public void newMessage(String message, boolean warning) {
          // Warnings are logged at severity 2 and other messages at 3.
          m_logger.logMessage(message, ((warning)? 2:3) );
      }

      private synchronized void setActivationResult(boolean ok, Throwable failureCause)
      {
        if (ok)
          m_activationSucceeded = true;
        else
        {
          m_activationFailed = true;
          m_activationFailure = failureCause;
        }
        notifyAll();
      }

      private synchronized void close()
      {
        m_closing = true;
        notifyAll();
      }

      /**
       * Any state, whatever its value, counts as the initial state. The waiter woken by notifyAll
       * cannot run until this method returns, which is after activateInThread.
       */
      private synchronized void setState(short state)
      {
        m_gotInitialState = true;
        notifyAll();

        if (state == 2 || state == 1)
        {
          activateInThread();
        }
      }

      private synchronized void waitForInitialState() throws InterruptedException
      {
        while(!m_gotInitialState && !m_closing)
          wait();
      }

      private synchronized boolean waitForActivation() throws InterruptedException
      {
        while( !m_activationSucceeded && !m_activationFailed && !m_closing)
          wait();

        return m_activationSucceeded;
      }

      /**
       * Runs under setState's lock. Only the first call does anything, and if closing has begun,
       * the flag is set but no thread starts.
       */
      private void activateInThread()
      {
        if (m_activationStarted) return;
        m_activationStarted = true;
        if(m_closing) return;

        // The thread builds the directory without holding the handler lock. It then reports
        // through setActivationResult, which wakes waitForActivation. As a daemon, it does not
        // keep the JVM alive.
        Thread activation = new Thread( "com.bradetec.mf.framework.agent.ci.LocalDirectoryService launcher Fault Tolerant Activation Thread" )
        {
          public void run()
          {
            try
            {
              if( m_closing )
              {
                return;
              }

              getDS(); // Create the directory object
              setActivationResult(true, null);
            }
            catch(Throwable t)
            {
              setActivationResult(false, t);
            }
          }
        };
        activation.setDaemon(true);
        activation.start();
      }
  }

  private class DSReplicationConroller extends ReplicationController {
      /**
       * Always lets this node become active.
       */
      public boolean allowedToGetActive() {
          return true;
      }
  }

  /**
   * Closing the handler last sets m_closing and wakes any thread blocked in getReplicatedDS.
   */
  public void close() throws Exception
  {
      if (m_ds != null)
          m_ds.close();
      m_ds = null;
      if (m_dsStorage  != null)
          m_dsStorage.close();
      m_dsStorage = null;
      if (m_stateHandler != null)
          m_stateHandler.close();
  }

}
