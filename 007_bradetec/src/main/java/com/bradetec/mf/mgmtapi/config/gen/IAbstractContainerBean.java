package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerBean;

/**
 * Generated base contract for the container configuration bean. Several string and int attributes
 * have a second getter that takes an argument of the attribute's own type alongside the plain one.
 * Monitoring, cache, components and connection have getters only, so they are changed through the
 * returned object.
 */
public interface IAbstractContainerBean extends IMgmtBeanBase
{
    // Returns attribute: maxThreads
    int getMaxThreads()
        throws MgmtException;
    
    // Sets attribute: maxThreads
    void setMaxThreads(int maxThreads)
        throws MgmtException;
    
    // Returns attribute MetaData: maxThreads
    IMgmtAttributeMetaData getMaxThreadsMetaData()
        throws MgmtException;
    
    //Returns attribute: monitoring
    IContainerBean.IMonitoringType getMonitoring()
        throws MgmtException;

    // Returns attribute MetaData: monitoring
    IMgmtAttributeMetaData getMonitoringMetaData()
        throws MgmtException;


    /**
     * Monitoring settings for the container: statusPollTimeout and statusPollInterval, both ints.
     */
    public interface IAbstractMonitoringType extends IMgmtSubBeanBase
    {
        //Returns attribute: statusPollTimeout
        int getStatusPollTimeout()
            throws MgmtException;
        
        //Sets attribute: statusPollTimeout
        void setStatusPollTimeout(int statusPollTimeout)  
            throws MgmtException;
        
        // Returns attribute MetaData: statusPollTimeout
        IMgmtAttributeMetaData getStatusPollTimeoutMetaData()
            throws MgmtException;
        //Returns attribute: statusPollInterval
        int getStatusPollInterval()
            throws MgmtException;
        
        //Sets attribute: statusPollInterval
        void setStatusPollInterval(int statusPollInterval)  
            throws MgmtException;
        
        // Returns attribute MetaData: statusPollInterval
        IMgmtAttributeMetaData getStatusPollIntervalMetaData()
            throws MgmtException;
    }
    
    //Returns attribute: cache
    IContainerBean.ICacheType getCache()
        throws MgmtException;

    // Returns attribute MetaData: cache
    IMgmtAttributeMetaData getCacheMetaData()
        throws MgmtException;


    /**
     * Cache settings. getPassword has an overload taking a String beside the plain getter.
     * maximumDataMemory is an int.
     */
    public interface IAbstractCacheType extends IMgmtSubBeanBase
    {
        //Returns attribute: password
        String getPassword()
            throws MgmtException;
        
        //Returns attribute: password
        String getPassword(String password)
            throws MgmtException;
        
        //Sets attribute: password
        void setPassword(String password)  
            throws MgmtException;
        
        // Returns attribute MetaData: password
        IMgmtAttributeMetaData getPasswordMetaData()
            throws MgmtException;
        
      
        //Returns attribute: cacheDirectory
        String getCacheDirectory()
            throws MgmtException;
      
        //Sets attribute: cacheDirectory
        void setCacheDirectory(String cacheDirectory) 
            throws MgmtException;
      
        // Returns attribute MetaData: cacheDirectory
        IMgmtAttributeMetaData getCacheDirectoryMetaData()
            throws MgmtException;
        //Returns attribute: persistentCache
        boolean getPersistentCache()
            throws MgmtException;
      
        //Sets attribute: persistentCache
        void setPersistentCache(boolean persistentCache) 
            throws MgmtException;
      
        // Returns attribute MetaData: persistentCache
        IMgmtAttributeMetaData getPersistentCacheMetaData()
            throws MgmtException;
        //Returns attribute: maximumDataMemory
        int getMaximumDataMemory()
            throws MgmtException;
      
        //Sets attribute: maximumDataMemory
        void setMaximumDataMemory(int maximumDataMemory) 
            throws MgmtException;
      
        // Returns attribute MetaData: maximumDataMemory
        IMgmtAttributeMetaData getMaximumDataMemoryMetaData()
            throws MgmtException;
    }
    
    //Returns attribute: components
    IContainerBean.IComponentsType getComponents()
        throws MgmtException;

    // Returns attribute MetaData: components
    IMgmtAttributeMetaData getComponentsMetaData()
        throws MgmtException;
			
		/**
		 * Components of the container keyed by string. Entries are made with createEntry and then
		 * attached under a key with addEntry, so an entry exists in the map only after addEntry.
		 */
		public interface IAbstractComponentsType extends IMgmtMapBase
		{
			/**
			 * Looks up the startup parameters stored under the given key.
			 */
			IContainerBean.IStartupParams getEntry( String key ) throws MgmtException;
			
			/**
			 * Makes a new startup-parameters object for the caller to fill in before passing it to
			 * addEntry.
			 */
			IContainerBean.IStartupParams createEntry() throws MgmtException;
			
			/**
			 * Stores the entry under the key given here.
			 */
			void addEntry( String key, IContainerBean.IStartupParams entry ) throws MgmtException;
			
			/**
			 * Removes the entry stored under the key.
			 */
			void deleteEntry( String key ) throws MgmtException;

			// entry attribute metadata
			IMgmtAttributeMetaData getEntryMetaData()
				throws MgmtException;
		}
			
    /**
     * Per-component startup settings: namespace, autoStart, traceMask, a configRef typed as
     * IMgmtBeanBase, and two optional maps, nativeLibraries and deploymentParameters, each with
     * create and set methods.
     */
    public interface IAbstractStartupParams extends IMgmtSubBeanBase
    {
        //Returns attribute: namespace
        String getNamespace()
            throws MgmtException;
        
        //Returns attribute: namespace
        String getNamespace(String namespace)
            throws MgmtException;
			
        //Sets attribute: namespace
        void setNamespace(String namespace)  
            throws MgmtException;
        
        // Returns attribute MetaData: namespace
        IMgmtAttributeMetaData getNamespaceMetaData()
            throws MgmtException;
        
	    
        //Returns attribute: nativeLibraries
        IContainerBean.ILibrariesType getNativeLibraries()
            throws MgmtException;

        //Sets attribute: nativeLibraries
        void setNativeLibraries( IContainerBean.ILibrariesType nativeLibraries ) throws
            MgmtException;

        //Creates attribute: nativeLibraries
        IContainerBean.ILibrariesType createNativeLibraries()
            throws MgmtException;


        // Returns attribute MetaData: nativeLibraries
        IMgmtAttributeMetaData getNativeLibrariesMetaData()
            throws MgmtException;
					
        //Returns attribute: autoStart
        boolean getAutoStart()
            throws MgmtException;
        
        //Sets attribute: autoStart
        void setAutoStart(boolean autoStart)  
            throws MgmtException;
        
        // Returns attribute MetaData: autoStart
        IMgmtAttributeMetaData getAutoStartMetaData()
            throws MgmtException;
        //Returns attribute: traceMask
        int getTraceMask()
            throws MgmtException;
      
        //Sets attribute: traceMask
        void setTraceMask(int traceMask) 
            throws MgmtException;
      
        // Returns attribute MetaData: traceMask
        IMgmtAttributeMetaData getTraceMaskMetaData()
            throws MgmtException;
        //Returns attribute: configRef
        IMgmtBeanBase getConfigRef()
            throws MgmtException;
      
        //Sets attribute: configRef
        void setConfigRef(IMgmtBeanBase configRef) 
            throws MgmtException;
      
        // Returns attribute MetaData: configRef
        IMgmtAttributeMetaData getConfigRefMetaData()
            throws MgmtException;
    
	  //Returns attribute: deploymentParameters
        IContainerBean.IDeploymentParametersSet getDeploymentParameters()
            throws MgmtException;

        //Sets attribute: deploymentParameters
        void setDeploymentParameters( IContainerBean.IDeploymentParametersSet deploymentParameters ) throws
            MgmtException;

        //Creates attribute: deploymentParameters
        IContainerBean.IDeploymentParametersSet createDeploymentParameters()
            throws MgmtException;


        // Returns attribute MetaData: deploymentParameters
        IMgmtAttributeMetaData getDeploymentParametersMetaData()
            throws MgmtException;
    }

    /**
     * Native libraries keyed by string; as with components, createEntry builds an entry and
     * addEntry attaches it under a key.
     */
    public interface IAbstractLibrariesType extends IMgmtMapBase
    {
        /**
         * Looks up the library parameters stored under the key.
         */
        IContainerBean.ILibraryParams getEntry( String key ) throws MgmtException;
        
        /**
         * Makes a new library-parameters object to fill in before addEntry.
         */
        IContainerBean.ILibraryParams createEntry() throws MgmtException;
        
        /**
         * Stores the library entry under the given key.
         */
        void addEntry( String key, IContainerBean.ILibraryParams entry ) throws MgmtException;
        
        /**
         * Removes the library entry stored under the key.
         */
        void deleteEntry( String key ) throws MgmtException;

        // entry attribute metadata
        IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException;
    }

    /**
     * One native library entry, which holds only a path string.
     */
    public interface IAbstractLibraryParams extends IMgmtSubBeanBase
    {
        //Returns attribute: nativeLibraryPath
        String getNativeLibraryPath()
            throws MgmtException;
        
        //Sets attribute: nativeLibraryPath
        void setNativeLibraryPath(String nativeLibraryPath)  
            throws MgmtException;
        
        // Returns attribute MetaData: nativeLibraryPath
        IMgmtAttributeMetaData getNativeLibraryPathMetaData()
            throws MgmtException;

    }

    /**
     * Deployment parameters keyed by parameter name; each value holds a single string.
     */
    public interface IAbstractDeploymentParametersSet extends IMgmtMapBase
    {
        /**
         * Looks up the parameter stored under the key.
         */
        IContainerBean.IDeploymentParameterType getEntry( String key ) throws MgmtException;
        
        /**
         * Makes a new parameter object to fill in before addEntry.
         */
        IContainerBean.IDeploymentParameterType createEntry() throws MgmtException;
        
        /**
         * Stores the parameter under the given key.
         */
        void addEntry( String key, IContainerBean.IDeploymentParameterType entry ) throws MgmtException;
        
        /**
         * Removes the parameter stored under the key.
         */
        void deleteEntry( String key ) throws MgmtException;

        // entry attribute metadata
        IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException;
    }
				
    /**
     * One deployment parameter, which holds only a String value.
     */
    public interface IAbstractDeploymentParameterType extends IMgmtSubBeanBase
    {
        //Returns attribute: value
        String getValue()
            throws MgmtException;
      
        //Sets attribute: value
        void setValue(String value) 
            throws MgmtException;
      
        // Returns attribute MetaData: value
        IMgmtAttributeMetaData getValueMetaData()
            throws MgmtException;

    }
		
    //Returns attribute: metrics
    IContainerBean.IMetricsCollectionType getMetrics()
        throws MgmtException;

    //Sets attribute: metrics
    void setMetrics( IContainerBean.IMetricsCollectionType metrics ) throws
        MgmtException;

    //Creates attribute: metrics
    IContainerBean.IMetricsCollectionType createMetrics()
        throws MgmtException;


    // Returns attribute MetaData: metrics
    IMgmtAttributeMetaData getMetricsMetaData()
        throws MgmtException;


    /**
     * Container metrics settings, with the same two int attributes as the agent manager's metrics
     * type.
     */
    public interface IAbstractMetricsCollectionType extends IMgmtSubBeanBase
    {
        //Returns attribute: refreshInterval
        int getRefreshInterval()
            throws MgmtException;
        
        //Sets attribute: refreshInterval
        void setRefreshInterval(int refreshInterval)  
            throws MgmtException;
        
        // Returns attribute MetaData: refreshInterval
        IMgmtAttributeMetaData getRefreshIntervalMetaData()
            throws MgmtException;
        //Returns attribute: collectionInterval
        int getCollectionInterval()
            throws MgmtException;
        
        //Sets attribute: collectionInterval
        void setCollectionInterval(int collectionInterval)
            throws MgmtException;
        
        // Returns attribute MetaData: collectionInterval
        IMgmtAttributeMetaData getCollectionIntervalMetaData()
            throws MgmtException;
    }
    
    // Returns attribute: hostsDirectoryService
    boolean getHostsDirectoryService()
        throws MgmtException;
    
    // Sets attribute: hostsDirectoryService
    void setHostsDirectoryService(boolean hostsDirectoryService)
        throws MgmtException;
    
    // Returns attribute MetaData: hostsDirectoryService
    IMgmtAttributeMetaData getHostsDirectoryServiceMetaData()
        throws MgmtException;

    
    //Returns attribute: connection
    IContainerBean.IConnectionType getConnection()
        throws MgmtException;

    // Returns attribute MetaData: connection
    IMgmtAttributeMetaData getConnectionMetaData()
        throws MgmtException;


    /**
     * Connection settings for the container. Primary and secondary connection URLs and management
     * nodes are separate attributes. Several string attributes also have a getter overload taking
     * a String. connectTimeout and requestTimeout are ints.
     */
    public interface IAbstractConnectionType extends IMgmtSubBeanBase
    {
        //Returns attribute: tryDsAmBackupsOnFailure
        boolean getTryDsAmBackupsOnFailure()
            throws MgmtException;
        
        //Sets attribute: tryDsAmBackupsOnFailure
        void setTryDsAmBackupsOnFailure(boolean tryDsAmBackupsOnFailure)  
            throws MgmtException;
        
        // Returns attribute MetaData: tryDsAmBackupsOnFailure
        IMgmtAttributeMetaData getTryDsAmBackupsOnFailureMetaData()
            throws MgmtException;
        //Returns attribute: connectionURLs
        String getConnectionURLs()
            throws MgmtException;
        
        //Sets attribute: connectionURLs
        void setConnectionURLs(String connectionURLs)  
            throws MgmtException;
        
        // Returns attribute MetaData: connectionURLs
        IMgmtAttributeMetaData getConnectionURLsMetaData()
            throws MgmtException;
        //Returns attribute: defaultPassword
        String getDefaultPassword()
            throws MgmtException;
        
        //Returns attribute: defaultPassword
        String getDefaultPassword(String defaultPassword)
            throws MgmtException;
	    
        //Sets attribute: defaultPassword
        void setDefaultPassword(String defaultPassword)  
            throws MgmtException;
        
        // Returns attribute MetaData: defaultPassword
        IMgmtAttributeMetaData getDefaultPasswordMetaData()
            throws MgmtException;
        //Returns attribute: defaultUser
        String getDefaultUser()
            throws MgmtException;
        
        //Returns attribute: defaultUser
        String getDefaultUser(String defaultUser)
            throws MgmtException;
	    
        //Sets attribute: defaultUser
        void setDefaultUser(String defaultUser)  
            throws MgmtException;
        
        // Returns attribute MetaData: defaultUser
        IMgmtAttributeMetaData getDefaultUserMetaData()
            throws MgmtException;
        //Returns attribute: managementNode
        String getManagementNode()
            throws MgmtException;
        
        //Returns attribute: managementNode
        String getManagementNode(String managementNode)
            throws MgmtException;
	    
        //Sets attribute: managementNode
        void setManagementNode(String managementNode)  
            throws MgmtException;
        
        // Returns attribute MetaData: managementNode
        IMgmtAttributeMetaData getManagementNodeMetaData()
            throws MgmtException;
        //Returns attribute: connectTimeout
        int getConnectTimeout()
            throws MgmtException;
        
        //Sets attribute: connectTimeout
        void setConnectTimeout(int connectTimeout)  
            throws MgmtException;
        
        // Returns attribute MetaData: connectTimeout
        IMgmtAttributeMetaData getConnectTimeoutMetaData()
            throws MgmtException;
        //Returns attribute: loadBalancing
        boolean getLoadBalancing()
            throws MgmtException;
        
        //Sets attribute: loadBalancing
        void setLoadBalancing(boolean loadBalancing)  
            throws MgmtException;
        
        // Returns attribute MetaData: loadBalancing
        IMgmtAttributeMetaData getLoadBalancingMetaData()
            throws MgmtException;
      
        //Returns attribute: SECONDARY_ConnectionURLs
        String getSECONDARY_ConnectionURLs()
            throws MgmtException;
      
        //Returns attribute: SECONDARY_ConnectionURLs
        String getSECONDARY_ConnectionURLs(String SECONDARY_ConnectionURLs)
            throws MgmtException;
	    
        //Sets attribute: SECONDARY_ConnectionURLs
        void setSECONDARY_ConnectionURLs(String SECONDARY_ConnectionURLs) 
            throws MgmtException;
      
        // Returns attribute MetaData: SECONDARY_ConnectionURLs
        IMgmtAttributeMetaData getSECONDARY_ConnectionURLsMetaData()
            throws MgmtException;
        //Returns attribute: requestTimeout
        int getRequestTimeout()
            throws MgmtException;
        
        //Sets attribute: requestTimeout
        void setRequestTimeout(int requestTimeout)  
            throws MgmtException;
        
        // Returns attribute MetaData: requestTimeout
        IMgmtAttributeMetaData getRequestTimeoutMetaData()
            throws MgmtException;
        //Returns attribute: secondaryManagementNode
        String getSecondaryManagementNode()
            throws MgmtException;
        
        //Returns attribute: secondaryManagementNode
        String getSecondaryManagementNode(String secondaryManagementNode)
            throws MgmtException;
	    
        //Sets attribute: secondaryManagementNode
        void setSecondaryManagementNode(String secondaryManagementNode)  
            throws MgmtException;
        
        // Returns attribute MetaData: secondaryManagementNode
        IMgmtAttributeMetaData getSecondaryManagementNodeMetaData()
            throws MgmtException;

    }
    // Returns attribute: classname
    String getClassname()
        throws MgmtException;
    
    
    // Returns attribute MetaData: classname
    IMgmtAttributeMetaData getClassnameMetaData()
        throws MgmtException;
    
    
    // Returns attribute: containerName
    String getContainerName()
        throws MgmtException;
    
    // Sets attribute: containerName
    void setContainerName(String containerName)
        throws MgmtException;
    
    // Returns attribute MetaData: containerName
    IMgmtAttributeMetaData getContainerNameMetaData()
        throws MgmtException;

    // Returns attribute: minThreads
    int getMinThreads()
        throws MgmtException;
    
    // Sets attribute: minThreads
    void setMinThreads(int minThreads)
        throws MgmtException;
    
    // Returns attribute MetaData: minThreads
    IMgmtAttributeMetaData getMinThreadsMetaData()
        throws MgmtException;
    // Returns attribute: directoryServicePingInterval
    int getDirectoryServicePingInterval()
        throws MgmtException;
    
    // Sets attribute: directoryServicePingInterval
    void setDirectoryServicePingInterval(int directoryServicePingInterval)
        throws MgmtException;
    
    // Returns attribute MetaData: directoryServicePingInterval
    IMgmtAttributeMetaData getDirectoryServicePingIntervalMetaData()
        throws MgmtException;
    // Returns attribute: logFileSizeThreshold
    long getLogFileSizeThreshold()
        throws MgmtException;
    
    // Sets attribute: logFileSizeThreshold
    void setLogFileSizeThreshold(long logFileSizeThreshold)
        throws MgmtException;
    
    // Returns attribute MetaData: logFileSizeThreshold
    IMgmtAttributeMetaData getLogFileSizeThresholdMetaData()
        throws MgmtException;
    // Returns attribute: logToConsole
    boolean getLogToConsole()
        throws MgmtException;
    
    // Sets attribute: logToConsole
    void setLogToConsole(boolean logToConsole)
        throws MgmtException;
    
    // Returns attribute MetaData: logToConsole
    IMgmtAttributeMetaData getLogToConsoleMetaData()
        throws MgmtException;
    // Returns attribute: logToFile
    boolean getLogToFile()
        throws MgmtException;
    
    // Sets attribute: logToFile
    void setLogToFile(boolean logToFile)
        throws MgmtException;
    
    // Returns attribute MetaData: logToFile
    IMgmtAttributeMetaData getLogToFileMetaData()
        throws MgmtException;
    // Returns attribute: logFile
    String getLogFile()
        throws MgmtException;
    
    // Returns attribute: logFile
    String getLogFile(String logFile)
        throws MgmtException;
    
    // Sets attribute: logFile
    void setLogFile(String logFile)
        throws MgmtException;
    
    // Returns attribute MetaData: logFile
    IMgmtAttributeMetaData getLogFileMetaData()
        throws MgmtException;
    // Returns attribute: traceMask
    int getTraceMask()
        throws MgmtException;
    
    // Returns attribute: traceMask
    int getTraceMask(int traceMask)
        throws MgmtException;
    
    // Sets attribute: traceMask
    void setTraceMask(int traceMask)
        throws MgmtException;
    
    // Returns attribute MetaData: traceMask
    IMgmtAttributeMetaData getTraceMaskMetaData()
        throws MgmtException;
    // Returns attribute: commandLine
    boolean getCommandLine()
        throws MgmtException;
    
    // Sets attribute: commandLine
    void setCommandLine(boolean commandLine)
        throws MgmtException;
    
    // Returns attribute MetaData: commandLine
    IMgmtAttributeMetaData getCommandLineMetaData()
        throws MgmtException;
    // Returns attribute: domainName
    String getDomainName()
        throws MgmtException;
    
    // Sets attribute: domainName
    void setDomainName(String domainName)
        throws MgmtException;
    
    // Returns attribute MetaData: domainName
    IMgmtAttributeMetaData getDomainNameMetaData()
        throws MgmtException;


}
