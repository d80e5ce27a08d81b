package com.bradetec.mf.framework.directory;

import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.zenvenix.Storage;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.directory.impl.DiskFileDSHandler;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.sdf.AbstractMFComponentTracing;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DSComponent extends AbstractFrameworkComponent 
    implements  IGlobalFrameworkComponent, 
                com.bradetec.mf.common.ILogger , 
                IClassLoaderUtility, 
                IValidationConstants,
                IHandlerConstants,
                IDebuggingMasks,              
                IFaultTolerantDS,
                IGlobalComponentListener
{
    public static final String MF_DIR_SEPARATOR_STRING;

    // Whether the replicated storage is opened as the active side
    private static boolean m_startActive;

    private String                      m_faultToleranceRole = "";
    private String                      m_partnerRole = "";
    private String                      m_hostDir;
    private String                      m_domainName;

    private DSStateHandler              m_replicationStateHandler;
    private int                         m_replicationRetryInterval;
    private int                         m_replicationPingInterval;
    private int                         m_replicationFailureDetectionTimeout;
    private int                         m_maxReplicationLogSize;
    private int                         m_replicationTimeout;
    private boolean                     m_dualActiveResolution;
    private HashMap[]                   m_replConnections;
    private HashMap                     m_replSSLParams;

    private IDirectoryService           m_ds;
    private Storage                          m_dsStorage;
    private IStateManager               m_faultToleranceStateManager;
    private boolean                     m_isNotFaultTolerant;
    private boolean                     m_isBackup;

    /**
     * @param dde The Domain Element to set.
     */
    public void setDomainElement(IDeltaDirElement dde) throws MFException
    {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.setDomainElement(dde);

    }
    
   public String resolveURL (String url)
   {
       validateStarted();
       validateActive();
       
       try {
           return (String)(new URL(url).getContent());           
       } catch (Exception e )
       {
           m_context.logMessage("Failed request to resolve URL \"" + url + "\",  trace follows...", e, 2);
           return "";
       }
   }

   public String[] listExternalDomainWithManagementSPI() throws MFException
   {
       validateStarted();
       validateActive();
       String[] domainList = m_ds.listExternalDomainWithManagementSPI();
       
       // check permissions on listExternalDomainWithMgmtSPI elementPath
       // return only elements on which caller has permissions
       ArrayList prunedDomainList = new ArrayList(); 
       for (int i=0; i < domainList.length; i++) {
           
           String logicalName = m_ds.storageToLogical(domainList[i]);
           try {
               if (logicalName != null) {
                   EntityName en = new EntityName(logicalName);
                   String parentName = en.getParent();
                   if (parentName.equals(MF_DIR_SEPARATOR_STRING)) {
                       configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, true);
                   } else {
                       configurePermissionReadCheck(parentName+MF_DIR_SEPARATOR_STRING, null, true);
                   }
               } else {
                   configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
               }
               prunedDomainList.add(domainList[i]);
               
           } catch (ConfigException configE) {
               throw new DirectoryServiceException("Unable to check permissions in listExternalDomainWithManagementSPI: " +configE.toString());
           } catch (ConfigurePermissionDeniedException cpde) {
               // silently ignore domain
               continue;
           }

       }
       String[] prunedDomainArray = new String[prunedDomainList.size()];
       prunedDomainList.toArray(prunedDomainArray);
       return prunedDomainArray;
   }
   
   public Boolean reloadExternalAuthenticationDomain (String mfDomainDescriptor) throws MFException 
   {
       validateStarted();
       validateActive();
       return m_ds.reloadExternalAuthenticationDomain(mfDomainDescriptor);
   }

   /**
    * This method creates a container and optionally an ActivationDaemon and HostManager
    */
   private void createContainerWithADandHM(
       String containerMFpath,
       String adMFpath,
       String adName,
       String hmMFpath,
       String hmName ) throws Exception
   {
       MFMgmtBeanFactory factory = new MFMgmtBeanFactory();
       factory.connect(m_ds);

       // ensure folders exist
       ensureFolderExists ( containerMFpath, factory );
       ensureFolderExists ( adMFpath, factory );
       ensureFolderExists ( hmMFpath, factory );

       IContainerBean container = factory.createContainerBean(containerMFpath);

       // set write permission check on container MFpath
       configurePermissionWriteCheck (containerMFpath, null, true);
       
       if (hmMFpath != null)
       {
           IHostManagerBean hm = null;
           // see if the host manager exists
           try
           {
               hm = factory.getHostManagerBean(hmMFpath);
               // set read permission check on host manager
               configurePermissionReadCheck(hmMFpath, null, true);
           }
           catch (ConfigurePermissionDeniedException cpde)
           {
                throw cpde;
           }
           catch (Exception e)
           {
               // ignore
           }

           if ( hm == null )
           {
               // set write permission check on host manager
               configurePermissionWriteCheck(hmMFpath, null, true);
               hm = factory.createHostManagerBean(hmMFpath);
               factory.saveHostManagerBean(hm);
           }

           // save hm to container
           IContainerBean.IComponentsType compList = container.getComponents();
           IContainerBean.IStartupParams startParams = compList.createEntry();
           startParams.setAutoStart(true);
           startParams.setConfigRef(hm);
           compList.addEntry(hmName, startParams);
       }

       if (adMFpath != null)
       {
           IActivationDaemonBean daemon = null;
           // see if the daemon already exists
           try
           {
               daemon = factory.getActivationDaemonBean(adMFpath);
               // set read permission check on AD
               configurePermissionReadCheck(adMFpath, null, true);
           }
           catch (ConfigurePermissionDeniedException cpde)
           {
                throw cpde;
           }
           catch (Exception e)
           {
               // ignore
           }

           if ( daemon == null )
           {
               // set write permission check on AD
               configurePermissionWriteCheck(adMFpath, null, true);
               daemon = factory.createActivationDaemonBean(adMFpath);
               factory.saveActivationDaemonBean(daemon);
           }

           // save daemon to container
           IContainerBean.IComponentsType compList = container.getComponents();
           IContainerBean.IStartupParams startParams = compList.createEntry();
           startParams.setAutoStart(true);
           startParams.setConfigRef(daemon);
           compList.addEntry(adName, startParams);
       }

       // save the container
       factory.saveContainerBean(container);

       factory.commit();
   }

   private void ensureFolderExists(String MFpath, MFMgmtBeanFactory factory)
   {
       try
    {
        String parentPath = new EntityName(MFpath).getParent();
        factory.createFolder(parentPath);
    }
    catch (Exception e)
    {
        // ignore this on the assumption the folder exists
    }
   }
   
   public IDirectoryAdminService getDS(){
       return m_ds;
   }

   //---------------------------------------------------------------------//
   //---------------------------------------------------------------------//
   // Methods that provide backup control and status
   //
   // These wrap the corresponding methods in the Directory Service
   //---------------------------------------------------------------------//
   //---------------------------------------------------------------------//
   public void startBackup(
       String backupDir, 
       Boolean overwrite)
       throws MFException
   {
       validateStarted();
       validateActive();
       m_ds.startBackup(backupDir, overwrite);

   }
   
   public IBackupStatus getBackupStatus() throws MFException
   {
       validateStarted(); 
       validateActive();      
       return m_ds.getBackupStatus();

   }
   

    @Override
    public void globalComponentAlreadyExists(String existingComponentID)
    {
        if( m_isNotFaultTolerant )
        {
            m_context.logMessage("A non-fault tolerant or \"PRIMARY\" Directory Service appears to be running elsewhere; it must be shutdown prior to starting this container hosting the \"PRIMARY\" Directory Service", 1);
            abortContainer( 5 );
        }
        else
        if( existingComponentID.startsWith( '[' + m_faultToleranceRole + ']' ) )
        {
            // Don't allow this DS to start if another DS with the same fault tolerant role is running...
            m_context.logMessage("A \"" + m_faultToleranceRole + "\" Directory Service appears to be running elsewhere; it must be shutdown prior to starting this container hosting the \"" + m_faultToleranceRole + "\" Directory Service", 1);
            abortContainer( 5 );
        }
    }

    private static void setReplicationTracing(int traceMask)
    {
         boolean replicationTrace=((traceMask & 0x800) > 0);
         Storage.setReplicationTracing(replicationTrace, false);
    }

    void openStorageForReplication()
    {
        File domainDir = new File(new File(m_hostDir), m_domainName);
        File storageDir = new File(domainDir, "data.odb");
        HashMap storageParameters = new HashMap();
        storageParameters.put("NO_READ_LOCK", Boolean.TRUE);

        // User set parameters
        storageParameters.put("REPLICATION_RETRY_INTERVAL", new Integer(m_replicationRetryInterval));
        storageParameters.put("REPLICATION_PING_INTERVAL", new Integer(m_replicationPingInterval));
        storageParameters.put("REPLICATION_FAILURE_DETECTION_TIMEOUT", new Integer(m_replicationFailureDetectionTimeout));      
        storageParameters.put("MAX_REPLICATION_LOG_SIZE", new Integer(m_maxReplicationLogSize));       
        storageParameters.put("REPLICATION_TIMEOUT", new Integer(m_replicationTimeout));      
        if (m_replSSLParams != null)
            storageParameters.put("REPLICATION_SSL", m_replSSLParams);
        //--------------------------------------------------
        // Prepare tracing (before replication starts), if nessesary
        //--------------------------------------------------
        setReplicationTracing(m_traceMask); 

        m_replicationStateHandler = new DSStateHandler( m_faultToleranceStateManager );
        m_dsStorage = Storage.openStorage( new DSReplicationConroller(), 
                                           m_replicationStateHandler, 
                                           storageDir.getAbsolutePath(), 
                                           (HashMap)storageParameters, 
                                           (m_isBackup ? false : true), 
                                           m_startActive, 
                                           m_dualActiveResolution, 
                                           m_replConnections);
    
    }
    
    /**
     * Tests whether the file named by the "_TEST_DSReplication_startActive" system property exists,
     * optionally deleting it.
     * 
     * @param deleteFile whether to delete the file once found
     */
    private static boolean testStartActive( boolean deleteFile )
    {
       String nameOfFile = System.getProperty("_TEST_DSReplication_startActive");  
       if ( nameOfFile == null )
           return false;
       File file = new File(nameOfFile);
       if ( ! file.exists() )
           return false;
       if ( deleteFile )
           file.delete();
        return true;
    }

    private class DSStateHandler extends ReplicationStateHandler 
    {
        private static final int NO_NEW_STATE = 0;
        private static final int TO_ACTIVE = 1;
        private static final int TO_STANDBY = 2;
        private IStateManager m_stateManager;
        private int           m_currentState = 0;
        private int           m_inStateActivation = 0;
        private int           m_newState = 0;
        private int           m_storageState = 0;
        private boolean       m_closing = false;
        private boolean       m_firstPhaseOfDeepSyncDone = false; 

        DSStateHandler( IStateManager stateManager )
        {
            m_stateManager = stateManager;
            Thread t = new Thread( "DSComponent.DSStateHandler replication state activator " )
            {
               @Override
               public void run()
               {
                   for(;;)
                   {
                       boolean toActive = waitForNewState();
                       if( m_closing || m_container.isClosing() )
                           break;
                           
                       activateNewState( toActive );
                       finishedActivation();
                   }
               }
            };
            t.setDaemon( true );
            t.start();
        }
        
        String getStandbyStorageState()
        {
            switch( m_storageState )
            {
                case 4:
                    return "Synchronizing";
                    
                case 5:
                    return "Copying data (deep synchronization)";
                    
                default:
                    return null;
           }
        }
        
        /**
         * Called by the replication infrastructure, when the storage replication state changes!
         */
        public void newState( short newState )
        {
            if( m_context != null && (m_firstPhaseOfDeepSyncDone && newState == 3 ||
                                      m_storageState == 5 && 
                                          newState == 3 ) )
               m_context.logMessage( "...completed copying data from " + m_partnerRole, 3);
            
            m_firstPhaseOfDeepSyncDone = m_storageState == 5 && 
            4 == newState; 
           m_storageState = newState;
           
           if( m_closing || m_container.isClosing() )
               return;
               
           if( (m_traceMask & 0x800) > 0 )
               m_context.logMessage( "Storage replication state chaned to: " + stateToString(newState), 7 );
               
           stateChanged(newState == 2 || 
                        newState == 1);
        }
        
        public void newMessage( String message, boolean error)
        {
            if( m_context != null )
                m_context.logMessage( message, (error ? 2 : 3) );
        }
        
        public void shutdownState( String message, Exception e )
        {
            if( e != null )
                m_context.logMessage( message, e, 1 );
            else
                m_context.logMessage( message, 1 );
            int exitCode =  4;
            if( message != null && 
                message.indexOf("Both" ) != -1 &&
                message.indexOf("unreplicated" ) != -1 )
                exitCode = 11;
            abortContainer( exitCode );    
        }
        
        synchronized void close()
        {
            m_closing = true;
            // Wake up the state activator thread so it can terminate
            this.notifyAll();
        }
        
        private void activateNewState(boolean toActive)
        {
            short oldState = m_stateManager.getState( null );
            try
            {
                m_stateManager.requestStateChange( m_stateManager.getState( null ), 
                    toActive ? (short) 2 : (short) 3,
                     null );
                if( !toActive && m_storageState == 5 )
                    m_context.logMessage( "Copying data from " + m_partnerRole + " (deep synchronization)...", 3);
            }
            catch( Exception e )
            {
              boolean shutdown = false;
              if( oldState == 3 && !(e instanceof IOException) )
               {
                   // Restart the container unless the failure was caused by an I/O error
                   Throwable t = e.getCause();
                   if( t == null || !(t instanceof IOException) )
                       shutdown = true;
              }
                 
              if( shutdown )
              {
                   m_context.logMessage( "The transition to active state failed, recovering by restarting the container...", e,  2);
                   abortContainer( 14 );
              }
              else
              {
                   m_context.logMessage( "The transition to active state failed...", e,  1);                   
                   abortContainer( 4 );
              }
          }
        }

        private synchronized boolean waitForNewState()
        {
            while( m_newState == NO_NEW_STATE && !m_closing )
            {
                try{ this.wait(); } catch( InterruptedException e ) { }
            }
            if( m_closing || m_container.isClosing() )
                return false;
            
            m_inStateActivation = m_newState;
            m_newState = NO_NEW_STATE;
            return m_inStateActivation == TO_ACTIVE;
        }
        private synchronized void finishedActivation()
        {
            m_currentState = m_inStateActivation;
            m_inStateActivation = NO_NEW_STATE;
        }

        private synchronized void stateChanged( boolean active )
        {
            int inCommingState = active ? TO_ACTIVE : TO_STANDBY;
            if( m_inStateActivation == NO_NEW_STATE && inCommingState != m_currentState )
            {
                // Nothing in progress, so trigger a state change...
                m_newState = inCommingState;
            }
            else
            if( m_newState == NO_NEW_STATE && m_inStateActivation != inCommingState )
            {
                // A state change in progress and in opposite direction, so we need to change back to
                // be aligned with storage eventually...
                m_newState = inCommingState;
            }
            // If m_newState is present in any other condition, it is no longer relevant and should
            // be cleared. What can happen is that the activation thread didn't start as quickly as
            // it should've and try to change the state because the storage changes the state again. 
            else
            if( m_newState != inCommingState )
                m_newState = NO_NEW_STATE;
                    
            this.notifyAll();
        }
    }

    private class DSReplicationConroller extends ReplicationController
    {

        public boolean allowedToGetActive()
        {
            return getAllowFailover().booleanValue();
        }

    }  

    private class SdfMFTracingIntegration extends AbstractMFComponentTracing
    {
        private boolean m_updateTraceLevelWasCalled = false;

        SdfMFTracingIntegration()
        {
            super("sonic.mf.ds", DSComponent.this.getTraceMaskValues());
            setTraceMask();
        }   
        
        /**
         * Sets the SDF trace mask from the component's current trace mask.
         */
        private void setTraceMask()
        {
            setTraceMask(new Integer(DSComponent.this.m_traceMask));
        }  
        
        boolean wasUpdated()
        {
            return m_updateTraceLevelWasCalled;
        }
        
        @Override
        public void updateTraceLevel(String doiIDNotUsed, HashMap fullHashMapOfDOIvaluesNotUsed, StringBuffer errors)
        {
            super.updateTraceLevel(doiIDNotUsed, fullHashMapOfDOIvaluesNotUsed, errors);
            m_updateTraceLevelWasCalled = true;
            DSComponent.this.setTraceMask(getCurrentMask(), true);
        }
    }
    
    /**
     * Shuts the container down with the given exit code, from a separate thread.
     * 
     * @param exitCode the container's exit code
     */
    private void abortContainer(int exitCode)
    {
        m_context.logMessage("Aborting container", 1);
        Thread shutdownChecker = new Thread("DIRECTORY SERVICE - Shutdown Handler")
        {
           @Override
           public void run()
           {
               m_frameworkContext.getContainer().shutdown( exitCode);
           }
        };        
        // Don't set daemon as we really want it to run!
        shutdownChecker.start();  
    }        
    private boolean checkPermissions( String elementOrDirName )
    {
        if ( getContext().getPermissionsManager().isPermissionsCheckingEnabled() == false ) 
            return false;

        // Permissions on internal directories are not applied
        return !elementOrDirName.startsWith("/_MFContext");
    }

    public void setManagementPermissions(String[] elementPaths, String methodName, IManagementPermission[][] permissions) throws MFException
    {
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return;
        validateStarted();
        validateActive();
        m_ds.setManagementPermissions(elementPaths, methodName, permissions, getContext() );
    }

    public void removeManagementPermissions(String[] elementPaths, String methodName, String[][] principals) throws MFException
    {
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return;
        validateStarted();
        validateActive();
        m_ds.removeManagementPermissions(elementPaths, methodName, principals, getContext(), true);
    }

    public void removeManagementPermissions(String[] elementPaths, String methodName) throws MFException
    {
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return;
        validateStarted();
        validateActive();
        m_ds.removeManagementPermissions(elementPaths, methodName, getContext(), true);
    }

    public IManagementPermission[][] getManagementPermissions(String[] elementPaths, String methodName) throws MFException
    {
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return new IManagementPermission[0][0];
        validateStarted();
        validateActive();
        return m_ds.getManagementPermissions(elementPaths, methodName, getContext(), true);
    }
    
    public void removeAllManagementPermissions() throws MFException
    {
        if ( m_ds.isPermissionsCheckingEnabled() == false ) return;
        validateStarted();
        validateActive();
        m_ds.removeAllManagementPermissions();
    }

    public void suspendChangeNotifications(String notificationPath, 
            String[] methodNames) throws MFException
    {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck(notificationPath, notificationPath, true);
        m_ds.suspendChangeNotifications(notificationPath,methodNames);
    }

    public void resumeChangeNotifications(String notificationPath) throws MFException
    {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck(notificationPath, notificationPath, true);
        m_ds.resumeChangeNotifications(notificationPath);
    }

    public void resumeAllChangeNotifications() throws MFException
    {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
        m_ds.resumeAllChangeNotifications();
    }

    public void setDefaultManagementPermissions() throws MFException
    {
        validateStarted();
        validateActive();
        m_ds.setDefaultManagementPermissions();
    }

    // convenience methods that call configurePermissionCheck
    private void configurePermissionReadCheck(String path, String originalPath, boolean isLogical) throws DirectoryServiceException {
        configurePermissionCheck(path, originalPath, 1, isLogical);
    }
    private void configurePermissionWriteCheck(String path, String originalPath, boolean isLogical) throws DirectoryServiceException {
        configurePermissionCheck(path, originalPath, 4, isLogical);
    }
    private void configurePermissionDeleteCheck(String path, String originalPath, boolean isLogical) throws DirectoryServiceException {
        configurePermissionCheck(path, originalPath, 16, isLogical);
    }

    /*
     * The caller must supply the logical and orginal path.
     * This info helps the method to avoid permissions checks on internal directories.
     */
    private void configurePermissionCheck(String path, String originalPath, int requestedRights, boolean isLogical) throws DirectoryServiceException {
        // avoid permissions checks on _MFContext/__internal dirs
        if (originalPath != null && originalPath.startsWith("/_MFContext") ) return;
        // no permissions checks on paths under the DiskFileDSHandler prefix
        if (path != null && path.startsWith(DiskFileDSHandler.getHandlerName())) return;
        if ( getContext().getPermissionsManager().isPermissionsCheckingEnabled() == true ) 
            getContext().getPermissionsManager().configurePermissionCheck( getContext(), m_ds.getPermissionsPath(path), isLogical, requestedRights );
    }
}
