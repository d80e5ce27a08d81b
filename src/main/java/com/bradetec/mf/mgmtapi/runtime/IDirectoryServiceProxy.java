package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.runtime.IBackupStatus;

import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * The Management API for the Directory Service.
 */
public interface IDirectoryServiceProxy 
{
	// Attributes

	


    /**
     * Retrieves the current state of the container.
     * @return Current container state
     */
    public Short getState();
    
    /**
     * Retrieves the current state of the container as a string.
     * @return Current container state as a string
     */
    public String getStateString();

    /**
     * Retrieves the current log level.
     * @return Current log level
     */
    public Integer getTraceMask();
    
    /**
     * Retrieves the current domain name of the container
     * @return Current domain name
     */
    public String getDomain();
    
    /**
     * Sets the log level. This currently requires a reload to take effect.
     * @param traceMask Log level
     */
    public void setTraceMask(Integer traceMask);

    /**
     * Retrieves the enabled log trace levels as a string
     * @return Enabled log trace levels
     */
    public String getTraceMaskValues();

    /**
     * Retrieves the classname of the container.
     * @return Container classname
     */
    public String getClassname();

    /**
     * Retrieves the classpath of the container.
     * @return Container classpath
     */
    public String getClasspath();

    /**
     * Retrieves the configuration ID of the container.
     * @return Configuration ID of the container
     */
    public String getConfigID();

    /**
     * Retrieves the current error message.
     * @return Current error message
     */
    public String getLastError();

    /**
     * Retrieves the current error level.
     * @return Current error level
     */
    public Integer getLastErrorLevel();

    /**
     * Retrieves the current error level as a string.
     * @return Current error level as a string
     */
    public String getLastErrorLevelString();

    /**
     * Retrieves the version of the container.
     * @return Current container version
     */
    public String getReleaseVersion();

    /**
     * Retrieves the container uptime in seconds.
     * @return Container uptime in seconds
     */
    public Long getUptime();

    /**
     *  Retrieves the attribute values for a list of attribute names
     *  @param attributeNames attribute names whose values are to be retrieved
     *  @return The list of attributes
     */
   
    public AttributeList getAttributes(String[] attributeNames);
   
    /**
     *  Sets the attribute values
     *  @param attributes attribute names and values
     *  @return The list of attributes which were successfully set
     */
    public AttributeList setAttributes(AttributeList attributes);

	/**
     *  Clears the current error.
     */
    public void clearError();
   
    /**
     * Start the container and its components.
     */
    public void start();
    
    /**
     * Stop the container and its components.
     */
    public void stop();
    
    /**
     * Starts the backup of the master directory service to a local 
     * or remote directory service.
     * @param backupRmiUrl RMI protocol URL to the backup directory service
     * or "local" for a local directory service backup
     * @param syncAll If true, all directory entries are backed up whether or not
     * they have been previously backed up.  If false, then only those entries
     * that have been updated since the last backup are updated.
     */
    public void startBackup(java.lang.String backupRmiUrl, java.lang.Boolean syncAll);
    
    /**
     * Gets the current status of the directory service backup.
     * @return IBackupStatus of the directory service
     */
    public IBackupStatus getBackupStatus();

  
    /**
     * Get the version of the directory service
     * @return Integer representation of the directory service version
     */
     public Integer getDirectoryServiceVersion();
     
     /**
      * Acquires a global lock or renews global lock 
      * @param lockName Name of the lock
      * @param leaseOwner Name of the lease owner
      * @param requestedLeaseInterval Requested interval in milli-seconds
      * @return Result of the lease request
      */
      public java.lang.Boolean leaseLock(java.lang.String lockName, 
                                  java.lang.String leaseOwner, 
                                  java.lang.Integer requestedLeaseInterval);

     /**
      * Release a global lock 
      * @param lockName Name of the lock
      * @param leaseOwner Name of the lease owner
      */
     public void releaseLock(java.lang.String lockName, 
                 java.lang.String leaseOwner); 

     /**
      * Get a list of external security domains with security SPI defined
      * 
      * @return list of external security domains
      */
 	 public String[] listExternalDomainWithManagementSPI();
 	 
 	 /**
      * Reload an external security domain with security SPI defined
      * 
      * @return whether the reloading is successful
      */
    public Boolean reloadExternalAuthenticationDomain(String externalDomain); 	 
       
    /**
     * DirectoryServcie MBean notification name:
     *  - configuration.storage.Change
     */
    public final static String CONFIGURATION_STORAGE_CHANGE_NOTIFICATION_ID = "configuration.storage.Change";
    /**
     * These directory service state literals are identical to those of the other proxies, so one
     * listener can handle all of them together.
     */
    public final static String SYSTEM_STATE_OFFLINE_NOTIFICATION_ID         = "system.state.Offline";
    public final static String SYSTEM_STATE_ONLINE_NOTIFICATION_ID          = "system.state.Online";  
    /**
     * "system.state.Failover" relates to the fault-tolerance attributes below, such as
     * getAllowFailover and getFaultTolerantState.
     */
    public final static String SYSTEM_STATE_FAILOVER_NOTIFICATION_ID        = "system.state.Failover";
    /**
     * A security denial for configuration uses "ConfigurePermissionDenied". This is distinct from
     * the agent's "ManagePermissionDenied", so a filter must list both to see either kind of
     * denial.
     */
    public final static String SYSTEM_SECURITY_CONFIGUREPERMISSIONDENIED_NOTIFICATION_ID
                                                                            = "system.security.ConfigurePermissionDenied";
                                                                            
    /**
     * Global identifier of the directory service.
     */
    public final static String GLOBAL_ID = "DIRECTORY SERVICE";
    
    /**
     * Indicates whether or not allow the failover of the associated local services
     * @return True if allow the failover of the associated local services; otherwise false
     */
    public Boolean getAllowFailover();

    /**
     * Indicates whether or not allow the failover of the associated local services
     * @param allowFailover True to allow the failover of the associated local services; otherwise false
     */
    public void setAllowFailover(Boolean allowFailover);

    /**
     * Retrieves the current Fault-Tolerant State of the container.
     * @return Current Fault-Tolerant State of the container
     */
    public Short getFaultTolerantState();

    /**
     * Retrieves the current Fault-Tolerant State of the container as a string.
     * @return Current Fault-Tolerant State of the container as a string
     */
    public String getFaultTolerantStateString();

    /**
     * Retrieves the current active role of the container in a cluster..
     * @return Current active role of the container in a cluster
     */
    public String getFaultToleranceRole();
    
    // Standard JMX Management API
	
   /**
	 * Registers an MBeanNotificationListener object with this management object
	 * 
	 * @param listener
	 *            The listener object which will handle the notifications
	 *            emitted by the management object
	 * @param filter
	 *            The filter object. If filter is null, no filtering will be
	 *            performed before handling notifications
	 * @param handback
	 *            The context to be sent to the listener when a notification is
	 *            emitted
	 */
	public void addNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback);

	/**
	 * Removes an MBeanNotificationListener object from this management object
	 * 
	 * @param listener
	 *            The listener object which will be removed
	 */
	public void removeNotificationListener(NotificationListener listener);

}
