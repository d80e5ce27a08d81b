package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;

import java.io.File;
import java.util.Date;

import javax.naming.Context;

/**
 * The IComponentContext interface is the set of container services that are exposed to 
 * a component.
 */
public interface IComponentContext {

    /** Log levels (see runtime.Level) for logMessage: a fatal error, an error, a warning, trace output. */
    public static final int SEVERITY_FATAL = 1;
    public static final int SEVERITY_ERROR = 2;
    public static final int SEVERITY_WARNING = 3;
    public static final int TRACE_INFO = 7;

    /** Get the ICanonicalName that identifies the component to which this context is tied. */
    public ICanonicalName getComponentName();

	/** Get configuration from the Naming Service */
	public IElement getConfiguration(boolean includeChildren);

	/** Get configuration from the Naming Service 
	 *  @param path Relative names rooted from the the root Element owned by Contianer
	 * */
	public IElement getConfiguration(String path, boolean includeChildren);

	/** Get configuration from the Naming Service 
	 *  @param path Relative names rooted from the the root Element owned by Contianer
	 * */
	public IElement getConfiguration(String path, boolean includeChildren, boolean includeAttributes);

	/** Get configuration from the Local File System.
	 *  @param path Relative names rooted from the the root Element owned by Contianer.
	 *  @param includeChildren <code>true</code> to include children in returned IElement, else <code>false</code>.
	 *  */
	public IElement getFSConfiguration(String path, boolean includeChildren);

	/** Get configuration from the Local File System.
	 *  @param path Relative names rooted from the the root Element owned by Contianer.
	 *  @param includeChildren <code>true</code> to include children in returned IElement, else <code>false</code>.
	 *  @param includeAttrs <code>true</code> to include attributes in returned IElement, else <code>false</code>.
	 *  */
	public IElement getFSConfiguration(String path, boolean includeChildren, boolean includeAttrs);

    /** Register interest for changes in FS files pointed to by the path. 
     *  @return current content of the file, or <code>null</code> if the file doesn't exist yet.
     *  @param path Relative names rooted from the the root Element owned by Contianer
     * */
    public IElement registerFileChangeInterest( String path );
    
    /** Unregister interest for changes in FS files pointed to by the path. 
     *  @param path Relative names rooted from the the root Element owned by Contianer
     * */
    public void unregisterFileChangeInterest( String path ) ;
    
    /**
     * Use this method to get a File object for local path. 
     * The returned File object is *NOT* guaranteed to be up-to-date.
     */
    public File getLocalFile(String path) throws MFException;

	/** Get the specified configurations from the Naming Service */
	public IElement[] getConfigurations(String[] paths, boolean[] includeChildren);

	/** Get the specified configurations from the Local File System.
	 * 	@param paths Complete names of folders of interest.
	 */
	public IElement[] getFSConfigurations(String[] paths, boolean includeChildren);

	/** returns an array of elements if there are any elements that match,
	 * 	otherwise returns an empty array if no matches
	 * 	Component code will need to know which paths yield results if it is
	 * 	searching on multiple paths and needs to know which root that match 
	 * 	correspond with the results
	 *  @param pattern path to element.
	 */
    public IElement[] getConfigurations(String pattern, boolean isRegex);
    
    /**
	 * Use this method to create Notification whose ref is bound to the given context.
     * @param type Plugin/Component has to set the type of the Notification object.
     * @param category String : Plugin/Component can set the category of the Notification object. 
     * @param name String : Mandatory. Name of the Notification object. 
     * @param severity Integer : severity of event that triggered this notification
     */
    public INotification createNotification(short type, String category, String name, int severity);
    
    /**
	 * Use this method to send Notification object.
     * @param notification : INotification to be sent
     */
    public void sendNotification(INotification notification);
    
    /**
     * Use this method to log a message.
     * @param logMessage the message to log
     * @param logLevel of the message 
     */
    public void logMessage (String logMessage, int logLevel);
    
    /**
     * @param logMessage the message to log
     * @param logLevel of the message
     * @param throwable Stack Trace of this object will be logged
     */
    public void logMessage (String logMessage, Throwable throwable, int logLevel);
    
    /**
	 * Use this method when you don't have much of a message to log, but just the 
	 * Stack Trace of the throwable object that you are trying to log.
	 * 
     * @param throwable Stack Trace of this object will be logged
     * @param logLevel of the message
     */
    public void logMessage (Throwable throwable, int logLevel);
    
    /**
     * This method should be used to register an error condition in the Plugin/Component.
     * 
     * @param errId The identifier to the error condition 
     * @param severity severity of event that triggered error condition
     * @return boolean 'true' indicates that errId has been registered.
     */
    public boolean registerErrorCondition(String errId, int severity);
    
    /**
     * This method clears the registered error condition.
     */
	public void clearErrorCondition();

    /**
     * Use this method to schedule a task.
     * 
     * @param task instance of Runnable interface implementing run() method.
     * @param when Time at which task is to be run. 
     */
    public void scheduleTask(Runnable task, Date when);
    
    /**
     * This method cancels the specified scheduled task.
     * 
     * @param task The same instance of Runnable object that was scheduled.
     */
    public void cancelTask(Runnable task);
    
    /**
     * @param moduleGroups The Metrics in this group will be managed by Metrics Manager.
     */
    public IMetricsRegistrar initMetricsManagement(IMetricInfo[] moduleGroups);
    
    /**
     * Call this method after manually setting MBean attribute values to have attribute
     * change notifications fired.
     * 
     * @see com.bradetec.mf.common.IComponent#handleElementChange(com.bradetec.mf.common.config.IElementChange)
     */
    public void fireAttributeChangeHandlers(); 
	
    /**
     * Parameters that describe the deployment of this component, as supplied by the container.
     */
    public IAttributeSet getDeploymentParameters();

	/**
	 * Returns the path of a private subdirectory with the given name for this component.
	 */
	public String getPrivateSubDir(String subDirName);

	/*
	 *  Gives components the ability to create a fault detection connection
	 */
    public Object setFaultDetectionConnection(Object xmfConnection) throws Exception;

	/**
	 * A JNDI initial context provided by the container.
	 */
	public Context getInitialContext();
}
