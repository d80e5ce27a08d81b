package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;

import java.io.File;
import java.util.Date;

import javax.naming.Context;

/**
 * Services a container gives each hosted component: configuration access, notifications, logging,
 * scheduling, metrics and naming.
 */
public interface IComponentContext
{
    // Return Values for Checks (File, Element, etc)
    public static final int NOTAVAILABLE   = -1;
    /**
     * Returned by checkFSConfiguration when availability cannot be confirmed; callers should treat
     * it as neither available nor missing.
     */
    public static final int MAYBENOTAVAILABLE = 0;
    public static final int AVAILABLE        =  1;

    /**
     * Declared to throw any Exception, so callers must handle checked failures from the restart.
     */
    void restartContainer() throws Exception;
    
    /**
     * AbstractComponent uses this name in its "not online" message.
     */
    ICanonicalName getComponentName();
   
    /**
     * Replaces the runtime configuration element for this component.
     */
    void setRuntimeConfiguration(IDirElement runtimeConfig);
    
    /**
     * gets an element from the configuration.  This can be done asynchronously but is not required.
     */
    IElement getConfiguration(boolean waitForIt);
    /**
     * gets an element from the configuration.  This can be done asynchronously but is not required.
     */
    IElement getConfiguration(String dirName, boolean waitFor);
    /**
     * gets an element from the configuration.  This can be done asynchronously but is not required.
     */
    IElement getConfiguration(String dirName, boolean waitForIt, boolean includeBlobs);

    /**
     * check if a File System Configuration file is accessible.
     */
    int checkFSConfiguration(String filePath);
    /**
     * gets a File from the file system configuration.  This can be done asynchronously but is not required.
     */
    IElement getFSConfiguration(String filePath, boolean waitFor);
    /**
     * gets an element from the configuration.  This can be done asynchronously but is not required.
     */
    IElement getFSConfiguration(String filePath, boolean waitForIt, boolean includeBlobs);
    /**
     * add a component to receive FS Register related events for the specific file path
     */
    IElement registerFileChangeInterest(String filePath);
    /**
     * remove a component from receiving FS Register related events for the specific file path
     */
    void unregisterFileChangeInterest(String filePath);
    /**
     * create and register the config file for wirting
     */
    File getLocalFile(String filePath) throws MFException;
    /**
     * gets the configuration(s) associated with the sepcified names
     */
    IElement[] getConfigurations(String [] elementPaths, boolean[] includeBlobs);
    
    /**
     * gets the File System configuration(s) associated with the sepcified names
     */
    IElement[] getFSConfigurations(String [] filePaths, boolean includeBlobs);
    
    /**
     * get all of the configurations that are a direct child of the named configuration
     */
    
    IElement[] getConfigurations(String elementPath, boolean includeBlobs);

    /**
     * Creates a notification for the spmcomponent to send
     * @param category the category of notification
     * @param subcategory the subcategory of the notification
     * @param eventName the name of the notification event
     * @param severityLevel the severity level of the event
     */
    INotification createNotification(short category, String subcategory, String eventName, int severityLevel);
    /**
     * Send notifications built by createNotification; AbstractComponent always creates and sends
     * them in that order.
     */
    void sendNotification(INotification notification);

    /**
     * Logs a message with the given trace level
     * @param msg message to be logged
     * @param traceLevel level at which to log message in tracing system
     */
    public void logMessage(String msg, int traceLevel);
    
        
    /**
     * Logs a message with given tracelevel, using the supplied Throwable
     * @param msg message to be logged
     * @param t throwable to be logged
     * @param traceLevel level at which to log message in tracing system
     */
    public void logMessage(String msg, Throwable t, int traceLevel);
    
    /**
     * Logs a Throwable with given tracelevel
     * @param t throwable to be logged
     * @param traceLevel level at which to log message in tracing system
     */
    public void logMessage(Throwable t, int traceLevel);
        
    /**
     * Register an error condition
     * @param msg message to be used when error logged, or null for default
     * @param severityLevel severity level for notification of timeout, or -1 for default
     * @return true if error is now active (i.e. was not already set)
     */
    boolean registerErrorCondition(String msg, int severityLevel);

    /**
     * Clear the error condition
     */
    void clearErrorCondition();

    /**
     * Schedule a task to run
     * @param task the task to run
     * @param date the date to run the task
     */
    public void scheduleTask(Runnable task, Date date);
    /**
     * cancel a scheduled task
     * @param task the task to cancel
     */
    public void cancelTask(Runnable task);
    /**
     * Register a list of metrics to the metrics manager
     * @param metrics list of metric info objects to register
     * @return The metrics manager interface
     */
    IMetricsRegistrar initMetricsManagement(IMetricInfo[] metrics);

    /**
     * Fire all attribute change handlers to reset management settings to configuration
     */
    void fireAttributeChangeHandlers();
    
    /**
     * Get the deployment parameters as an attribute set
     */
    IAttributeSet getDeploymentParameters();
        
    /**
     * gets an element from the configuration.  This can be done asynchronously but is not required.
     */
    IElement getContainerConfiguration(boolean includeBlobs);
    
    /**
     * Returns the absolute path to the component's private sub directory in the container
     * @param componentType type of the component whose private sub directory needs to be returned
     * @return path to the private sub directory in the container
     */
    String getPrivateSubDir(String componentType);
    
    /**
     * Sets the fault detection connection for the container
     */
    Object setFaultDetectionConnection(Object con) throws Exception;
    
    /**
     * Get the Lookup InitialContext.  May return null if there is an error obtaining the context.
     */
    Context getInitialContext();
    
    /**
     * Returns true if all DSI operations are working.
     */
    boolean isDirectoryServiceAccessible();
    
}
