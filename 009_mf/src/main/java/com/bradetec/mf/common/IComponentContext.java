package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;

import java.io.File;
import java.net.URL;
import java.util.Date;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.naming.Context;

import progress.message.jclient.ConnectionStateChangeListener;

/**
 * Interface for component context.
 *
 */
public interface IComponentContext
{
	/**
	 * Get the canonical name of the component.
	 */
	ICanonicalName getComponentName();
    
    /**
     * Returns a snapshot of the current configuration that this component is deployed against.
     * @param mustLiveInMatchRoot as matched in <code>getConfigurations(String, boolean)</code>
     * @return current configuration against which this component is deployed.
     */
    IElement getConfiguration( boolean mustLiveInMatchRoot );
    
    /**
     * Returns a snapshot of the specified configuration.
     * @param configurationName same as <code>name</code> in <code>getConfigurations(String, boolean)</code>
     * @param mustLiveInMatchRoot same as <code>mustLiveInClosedRoot</code> in <code>getConfigurations(String, boolean)</code>
     * @return snapshot of the specified configuration.
     */
    IElement getConfiguration( String configurationName, boolean mustLiveInMatchRoot );
    
    /**
     * Returns a snapshot of the specified configuration combined with parent configuration and default
     * configuration for this component at top level.
     * 
     * If <code>createIfNotExist</code> is set to true and specified configuration doesn't exist, then default
     * configuration is returned and the default configurationg will be used to create the specified
     * configuration in directory service. (Note: if the root element of specified configuration doesn't exist 
     * either, then both containing configuration and specified configuration will be createed in directory
     * service)  
     *   
     * @param configurationName same as <code>name</code> in <code>getConfigurations(String, boolean)</code>
     * @param mustLiveInMatchRoot same as <code>mustLiveInClosedRoot</code> in <code>getConfigurations(String, boolean)</code>
     * @param createIfNotExist if true and <code>configurationName</code> doesn't exist in directory service,
     * then it will be created immediately.
     */
    IElement getConfiguration( String configurationName, boolean mustLiveInMatchRoot, boolean createIfNotExist );
    
    /**
     * Reads a configuration by file name. directoryReady and createIfNotExist appear in the
     * signatures without further explanation here.
     */
    IElement getFSConfiguration( String filename, boolean directoryReady );
    /**
     * Variant of the lookup above that also takes createIfNotExist.
     */
    IElement getFSConfiguration( String filename, boolean directoryReady, boolean createIfNotExist );
    
    /**
     * This method is used to arrange for file change detection. This method should be called by
     * any component that wishes to know of file change events. This function effectively arranges
     * for a file change notification if the file does not exist at time the time the call is made.
     * NOTE: This method must be called BEFORE attempting to access a file whether it exists or not.
     * 
     * @param filePathArg The path of the file on the file system to monitor for changes.
     * @return The canonical element file representation of the configuration file of interest.
     * If the file does not exist, a null value is returned.
     */
    IElement registerFileChangeInterest( String filePathArg );
    
    /**
     * Remove a file from interest list.
     * 
     * @param filePathArg The path of the file on the file system to monitor for changes.
     */
    void unregisterFileChangeInterest( String filePathArg );
    
    /**
     * This method will return the File object on the local file system which matches the
     * specified path of the file that has been deployed to the component instance. The file
     * specified by the 'filePathArg' argument must have been deployed to the local file system
     * in conjunction with a ManagedComponent deployment operation.
     * 
     * @param filePathArg The deployment path of the file for which the local file system File
     * object wrapping of the file is to be returned.
     * @return File object within the local file system pertaining to the 'filePathArg' argument
     * value.
     * @throws MFException Indicates that an unexpected exception condition occurred on this or
     * a remote Service node (i.e. Enterprise Manager).
     */
    File getLocalFile( String filePathArg ) 
        throws MFException;
    
    /**
     * Returns a snapshot of the specified configurations combined with parent configuration and default
     * configuration for this component at top level.
     * @param configurationNames an array of configuration names
     * @param mustLiveInMatchRoots an array of boolean, one for each specified configration and
     * it corresponds to <code>mustLiveInMatchRoot</code> in <code>getConfigurations(String, boolean)</code>
     * @return An array of snapshots of the specified configuration.
     */
    IElement[] getConfigurations( String[] configurationNames, boolean[] mustLiveInMatchRoots );
    /**
     * Returns one element per name. The mandatory flag applies to every name in the batch.
     */
    IElement[] getFSConfigurations( String[] configurationNames, boolean mandatory );
    /**
     * Selects configurations through a query string instead of a list of names. The mandatory flag
     * applies to the whole result.
     */
    IElement[] getConfigurations( String query, boolean mandatory );

    /**
     * Create a notification of specified type with specified information.
     * @param type
     * @param source the source of the notification
     * @param info
     * @param severity severity of the notification
     */    
    INotification createNotification( short type, String source, String info, int severity );
    
    /**
     * Send the specified notification to Enterprise manager.
     * @param notification
     */
    void sendNotification( INotification notification );
        
    /**
     * Log a text message.
     * @param message Text message to log
     * @param level Level to associate with the message
     */
    void logMessage( String message, int level );
    
    /**
     * Log a text message and an exception.
     * @param message Text message to log
     * @param level Level to associate with the message
     */
    void logMessage( String message, Throwable ex, int level );

    /**
     * Log an exception.
     * @param ex Exception to log
     * @param level Level to associate with the message
     */    
    void logMessage( Throwable ex, int level );    
        
    /**
     * Register an error condition with Enterprise Manager with the specified text
     * and severity.
     * @param msg
     * @param severity
     */
    boolean registerErrorCondition( String msg, int severity );
    
    /**
     * Clear an error condition.
     */
    void clearErrorCondition();
    
    /**
     * Schedule the specified runnable to execute at the specified time
     * on the service's scheduling thread.
     * @param runnable runnable to schedule.
     * @param when Time when to execute the task.
     */
    void scheduleTask( Runnable runnable, Date when );
    
    /**
     * Cancel a previously scheduled runnable task.
     * @param runnable Task previously scheduled.
     */
    void cancelTask( Runnable runnable );
    
    /**
     * Start the metrics manager.
     * @param metrics
     * @return a reference to the metrics registrar
     */
    IMetricsRegistrar initMetricsManagement( IMetricInfo[] metrics );
    
    /**
     * This method is to be used to add external classpath URL, such as from loading a jar file.
     * Note: A component can only add path that is within its deployment directory
     * @param path
     * @throws UnsupportedOperationException if the additional path is not within service private path or service deployment directory.
     */
    void addSharedPath( URL path ) throws UnsupportedOperationException;

    /**
     * This method is to be used to add classname to the list of classes shared
     * with the Service Container parent classloader.  This is most usefull for
     * older deployments whos deployment package contains both the library and
     * consumer of the library.  The library classes by default are only available
     * to the deployment package classloader, to benifit multiple opertating wrappers
     * at the Service level these classes need to be added to the parent classloader
     * library.
     * @param classname
     * @throws UnsupportedOperationException if the call is unsupported
     */
    public void addSharedClassname(String classname) throws UnsupportedOperationException;
    
    /**
     * Call Component's attributechangehandlers as a result of properties change.
     * Note that the component could be paused and processing threads must be shutdown.
     */
    void fireAttributeChangeHandlers();
    
    /**
     * Returns the deployment parameters as set in from attributes in the component's Manifest
     * file at deployment time.
     */
    IAttributeSet getDeploymentParameters();
    
    /**
     * Return private dir (an absolute path of local directory) for the specified subdir
     * 
     * @param subDir relative subdirectory
     * @return String which is the absolute path of the local private directory.
     */
    String getPrivateSubDir( String subDir );
    
    /**
     * Enable Fault Detection on the connection for the Managed Component's Service Runtime. This
     * method causes a ConnectionStateChangeListener to be registered to detect loss of external
     * connectivity within the system. The specified Connection must be pre-existing and
     * pre-authenticated. 
     * 
     * @param connection The Connection instance to enable fault detection
     *
     * @return The ConnectionStateChangeListener instance which was registered with the connection
     *
     * @throws IllegalStateException Indicates that:
     * - The specified connection was invalid or closed.
     * - The service was already processing faults within the connection.
     * @throws JMSException Indicates that an attempt to register a fault detection listener
     * within the Connection failed.
     */
    ConnectionStateChangeListener setFaultDetectionConnection( Connection connection )
        throws IllegalStateException, JMSException;
    
    /**
     * This is a InitialContext created based on the componentContext where this component started.
     * @return InitialContext
     */
    Context getInitialContext();


}
