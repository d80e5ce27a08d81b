package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.runtime.IChildContainerState;

import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * The Management API for the Activation Daemon.
 */
public interface IActivationDaemonProxy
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
     *  @return The list of attributes which were successfully Set
     */
    public AttributeList setAttributes(AttributeList attributes);

	/**
     *  Clears the current error.
     */
    public void clearError();

     /**
      * Loads the ActivationDaemon configuration and activates its components.
      * This method must be called to start the ActivationDaemon if it is not 
      * started via a container manager.
      */
     public void reload();
   
    /**
     * Loads the configuration for a container and activates it.
     * @param configID Configuration to load
     */
    public void activate(String configID);

     /**
     * Loads the configuration for a container, activates it, and starts it.
     * @param configID Configuration to load
     */
     public void launch(String configID); 
    
    /**
     * Unloads the configuration for a container.
     * @param configID Configuration to unload
     */
    public void deactivate(String configID);

    /**
     * Starts up the loaded services in an inactive container.
     */
    public void start();

    /**
     * Shuts down the services in an active container but does not unload it.
     */
   public void stop();

    /**
     * Retrieves the configuration ID of the container.
     * @return Configuration ID of the container
     */
    public String getConfigID();

    /**
     * Returns the state of the containers that are loaded in this ActivationDaemon.
     * @return the states of the containers that are managed by this ActivationDaemon.
     */
    public IChildContainerState[] getChildStates();

    /* used for JMX notifications */
    public static final String SYSTEM_STATE_ACTIVATE_NOTIFICATION_ID = "system.state.Activate";
    /**
     * Notification type strings are compared by exact value, so a registered NotificationFilter or
     * listener that switches on "system.state.Deactivate" stops matching if any of these literals
     * is renamed or re-cased.
     */
    public static final String SYSTEM_STATE_DEACTIVATE_NOTIFICATION_ID = "system.state.Deactivate";
	/**
	 * The same "system.state.Offline" literal is declared again in IAgentManagerProxy,
	 * ICollectionsMonitorProxy and IDirectoryServiceProxy, so one listener can test offline events
	 * from all of these sources with a single string.
	 */
	public static final String SYSTEM_STATE_OFFLINE_NOTIFICATION_ID = "system.state.Offline";
	/**
	 * This "system.state.Online" value is shared with the other proxy interfaces here. Changing it
	 * in one interface alone would split what listeners currently treat as one event type.
	 */
	public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID = "system.state.Online";
	/**
	 * The dot-separated form follows the category.subcategory.Event pattern of its neighbours.
	 * Filters that match on a prefix such as "system.state." rely on that pattern.
	 */
	public static final String SYSTEM_STATE_FAILURE_NOTIFICATION_ID = "system.state.Failure";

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
