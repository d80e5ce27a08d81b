package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IEnterpriseAware;
import com.bradetec.mf.common.runtime.IEnterpriseStateAccess;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.mx.util.ServiceMaintenance;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.management.MBeanServer;

final public class ContainerImpl
implements IConnectionListener, IShutdown
{
    MBeanServer                         m_mbeanServer;                  // MBean server the components are registered with
    private IConfigCache                m_configCache;                  // config cache
    private String                      m_sonicArchiveSearchPath;       // search path for archives
    private IContainerIdentity          m_containerIdentity;            // container identity
    private JMSConnectorServer          m_connector;                    // Connector to DS and/or control container   
    private boolean                     m_generateCache;                // true when generating the cache (requires the DS)
    private boolean                     m_useLocalCacheLogged = false;  // config from cache log entry state
    private ServiceMaintainer           m_dsMonitor;                    // monitors access to DS
    private ServiceMaintainer           m_dsTemporaryMonitor;           // monitors access to DS
    private Object                      m_dsTemporaryMonitorLock = new Object();
        // guards m_dsTemporaryMonitor
    private long                        m_lastTimeWeSubscribed = 0;
        // time we last subscribed to the DS
    private boolean                     m_recentReconcileSucessful = false;
        // used to signal successful reconcile with m_dsTemporaryMonitor
    
    URLClassLoader                      m_defaultClassLoader;           // loader for internal components
    LocalFileManager                    m_fileManager;                  // manages local files
    private ContainerDS                 m_directory;                    // access to the Directory Service 
    private boolean                     m_isClosing = false;            // flag to tell if we are closing
    private Hashtable                   m_mBeans = new Hashtable();     // list of mbeans indexed by name of the component/agent they represent 

    
    /**
     * Inject and instantiate a component
     * 
     * @param id 							the ID to assign to the component
     * @param configID						the ID of the component's configuration
     * @param traceMask						force specific trace level (or -1 to use trace level in config)
     * @param frameworkOnly					if true will only load framework components
     * @return AbstractMBean the ComponentMBean, or null if the component was not loaded
     *
     * @exception Exception					if a problem occurs with instantiating the component
     */
    private final AbstractMBean internalLoadComponent(
    		String id, String configID, 
    		int traceMask, boolean frameworkOnly)
        throws Exception
    {
        // check that we don't already have a component with this ID in the configuration 
        if (m_mBeans.containsKey(id)) {
            throw new MFException("Component ID already exists: " + id);
        }
        
        IElement componentConfig = (IElement)getConfiguration(configID);
        if (componentConfig == null) {
            throw new MFException("Configuration unavailable: " + configID);
        }
        
        boolean isFrameworkComponent = true;
        IAttributeSet componentAttrs = componentConfig.getAttributes();
        String classname = (String)componentAttrs.getAttribute("CLASSNAME");

        // for special components, use default class loader
        Class componentClass = null;
        // The agent and the directory service come from the default class loader, with no shared
        // libraries or archive lookup.
        if (id.equals("AGENT") || id.equals("DIRECTORY SERVICE"))
        {
            ClassLoader loader = m_defaultClassLoader;
            componentClass = loader.loadClass(classname);
        }
        else
        {
            // if the component has any shared libraries that were declared explicitly then download them now
            if (!createDeclaredSharedLibraries(id, componentAttrs)) {
            	// A null return means the component is not loaded, and nothing has been registered
            	// or added to m_mBeans yet.
            	return null;
            }
	            
            // if the component has any dependent components then download them now
            if (!createDependentSharedLibraries(id, componentAttrs)) {
            	return null;
            }
            
        	// locate the component's archive 
            String archiveName = (String)componentAttrs.getAttribute("ARCHIVE_NAME");
            File archiveFile = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
            ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveFile);

            // Set up the classpath for the component/agent
            String classpath = (String)componentAttrs.getAttribute("CLASSPATH");
            ArrayList classpathURLs = translateClasspath(id, classpath);
    
	        // add archive classpath
	        URL[] urls = archive.getPrivateClasspath();
	        for (int i = 0; i < urls.length; i++) {
	            classpathURLs.add(urls[i]);
	        }
	        
	        // The typed empty array makes toArray return a URL[]; if the classpath and archive
	        // give no URLs, the loader gets an empty array.
	        urls = (URL[])classpathURLs.toArray(ExpandedSonicArchive.EMPTY_URL_ARRAY);
	        
            // check whether it's a framework component
	        ClassLoader loader = createDelegatingLoader(id, urls, archive, componentConfig, true);
        	componentClass = loader.loadClass(classname);
	        isFrameworkComponent = ContainerUtil.isFrameworkComponent(componentClass);
        
	        // If we're only supposed to be loading framework components then return null
	        if (!isFrameworkComponent) {
	        	if (frameworkOnly) {
	        		// With frameworkOnly set, non-framework components are skipped and null is
	        		// returned before any instance is created.
	        		return null;
	        	}
	        	// Not a framework component - so re-load
	        	// with MFCore delegation excluded.
	            loader = createDelegatingLoader(id, urls, archive, componentConfig, false);
	        	
	        	componentClass = (Class)loader.loadClass(classname);
	        }
        }

        // Create component instance
        IComponent component = (IComponent)componentClass.newInstance();
                
        // reset ID for global components and update reference to Agent/container if necessary
        if (isFrameworkComponent) {
        
            // DS component needs container reference
            if (component instanceof DSComponent) {
                ((DSComponent) component).setContainer(this);
            }

            if (component instanceof IGlobalFrameworkComponent) {
                // A global component is kept under its global ID from here on, so the MBean and
                // the m_mBeans entry use that ID, not the one checked above.
                id = ((IGlobalFrameworkComponent) component).getGlobalID();
            } else if (id.equals("AGENT")) {
                ((Agent)component).setContainer(this);
            }
    
            if (component instanceof IEnterpriseAware) {
                IEnterpriseAware ea = (IEnterpriseAware) component;
                ea.setEnterpriseStateAccess(new IEnterpriseStateAccess() {
                        public boolean isEnterprise() {
                            // Read the field once so the null check and the call see the same
                            // connector; before one exists, components are told they are not
                            // enterprise.
                            JMSConnectorServer connector = m_connector;
                            if (null == connector) {
                                return false;
                            }
                            return connector.isConnectionEnterpriseEnabled();
                        }
                    });
            }
        }

        // Based on the value of traceMask, either use this value or set to value from config 
        if (traceMask == -1) {
            Integer extensionTraceMask = (Integer) componentAttrs.getAttribute("TRACE_MASK");
            // A traceMask of -1 takes TRACE_MASK from the config, and 0 if the attribute is
            // absent; any other value, such as 7, is used as given.
            traceMask = (extensionTraceMask == null) ? 0 : extensionTraceMask.intValue();
        }

        component.setTraceMask(new Integer(traceMask));

        // Wrap the component in an MBean
        // Both framework and non-framework components are 
        // wrapped in appropriate MBeans.
        ComponentMBean mBean = isFrameworkComponent ? 
                (ComponentMBean)new FrameworkComponentMBean(this, component, id, configID) : 
                new ComponentMBean(this, component, id, configID);
        // The MBean is registered with the server before it is put in m_mBeans, and its
        // notification subscriptions are restored after both steps.
        m_mbeanServer.registerMBean(mBean, mBean.getObjectName());        
        m_mBeans.put(id, new MBeanHolder(mBean));
        restoreNotificationSubscriptionsFromCache((ComponentMBean)mBean);

        if (!m_generateCache) {
            logMessage(null, "Loaded ID=" + id, 3);
        }
        
		return mBean;
	}

    private ClassLoader createDelegatingLoader(
        String id, URL[] urls, 
        ExpandedSonicArchive archive,
        IElement componentConfig, boolean delegateToMFcore)
    {
        ArrayList delegateLoaderNames = new ArrayList();
        if (delegateToMFcore) {
            delegateLoaderNames.add("$MFcore"); // MFcore always first
        }
        
        // add other shared libraries from archive
        String sharedLibraryNames[] = archive.getSharedLibraryNames();
        for (int i = 0; i < sharedLibraryNames.length; ++i) {
            delegateLoaderNames.add(sharedLibraryNames[i]);
        }
                  
        // add Component dependencies from archive
        String dependsOn[] = archive.getDependsOn();
        for (int i = 0; i < dependsOn.length; ++i) {
            delegateLoaderNames.add(dependsOn[i]);
        }

        // The parent is the default loader's parent, so classes from the default loader are
        // reached only through the named delegates. The order is $MFcore if asked for, then the
        // archive's shared libraries, then its dependencies.
        return ClassLoaderFactory.createDelegatingLoader(
            m_containerIdentity.getCanonicalName(), 
            id,
            urls, 
            m_defaultClassLoader.getParent(), 
            (String[])delegateLoaderNames.toArray(IEmptyArray.EMPTY_STRING_ARRAY) );
    }


	/**
	 * Returns the backup version from the directory service.
	 * 
	 * @return Long						the backup version or null if the request timed out
	 */
    private Long getBackupTimestampFromDS()
    	throws Exception
    {
	    Long timeStamp = null;
	    try {
	    	IElement dsInfoElement = m_directory.getElement( 
					(String)m_containerIdentity.getCanonicalName(), 
					"/_MFVirtual/ds_version_info");
			if ( dsInfoElement == null ) {
				// older directory services do not support this element			
	            throw new Error("The DS is old - use a DS from a recent build.");
	        }
			
			IAttributeSet attributes = dsInfoElement.getAttributes();
			
	        timeStamp = (Long)attributes.getAttribute("BACKUP_VERSION");
	    }
	    catch (Exception e) {
            // A timeout gives a null result; other exceptions go to the caller. The Error for a
            // missing element is not an Exception, so this catch never handles it.
            if (!containsTimeout(e)) { throw e; }
        }
		return timeStamp;
	}
	

    /**
     * Starts the monitor that periodically reconciles the cache with the DS
     * and checks whether the DS is accessible.
     */
    private void startDSMonitoringThread(
        long frequency, boolean initalDSAcessibility)
    {
        ServiceMaintenance dsMaintenance = new ServiceMaintenance() {
            // This counts down once per call, so a reconcile runs on every third call, after which
            // it is reset to 3.
            private int callsUntilReconcile = 3;
            private long lastTimeWeDidMaintenance = 0;
            
            public Exception doMaintenance() {
 
                // count down to the next periodic reconcile; if we subscribed
                // since the last run, postpone it by another call
                callsUntilReconcile--;

                // If a subscription happened since the last run, the reconcile that is due now is
                // put off: the count is reset to 2, so it runs two calls later. The first call
                // never does this.
                if ((lastTimeWeDidMaintenance > 0) 
                    && (m_lastTimeWeSubscribed > lastTimeWeDidMaintenance) 
                    && (callsUntilReconcile == 0)) {
                        callsUntilReconcile = 2;
                }
                
                try
                {
                    synchronized(m_dsTemporaryMonitorLock) {
                        // Avoid doing reconcile/accessibility check if temporary monitor is running
                        if (null != m_dsTemporaryMonitor) {
                            // While the temporary monitor runs, the count is held at 2, so the
                            // periodic reconcile comes on the second call after that monitor
                            // stops.
                            callsUntilReconcile = 2;
                            return null;
                        }
                    }
                    
                    // first we reconcile our cache    
                    if (callsUntilReconcile == 0) {
                        reconcileCache();
                        callsUntilReconcile = 3;
                        return null;
                    }
                    // The accessibility check is skipped on the first call and whenever a
                    // subscription happened since the last run.
                    if ((lastTimeWeDidMaintenance != 0) 
                        && (m_lastTimeWeSubscribed <= lastTimeWeDidMaintenance)) {
                        return checkDSAccessibility(m_dsMonitor);
                    }
                    
                    return null;
                }
                finally {
                    // The time is stored even after an early return or an exception, so the
                    // subscription checks always compare against the most recent call.
                    lastTimeWeDidMaintenance = System.currentTimeMillis();
                }
            }

            public void onAccessibilityChange(boolean isDSAccessible) {
                
                if (isDSAccessible) {
                    // DS is accessible again, so reconcile our cache
                    reconcileCache();
                }
                else {
                    configuringFromCache();
                }
            }
            
        };

        m_dsMonitor = new ServiceMaintainer("Configuration Change Registrar", dsMaintenance, frequency, initalDSAcessibility);
    }

    
    /**
     * Starts a temporary monitor that checks DS accessibility until a reconcile succeeds.
     */
    private void startDSTemporaryMonitoringThread()
    {
        ServiceMaintenance dsMaintenance = new ServiceMaintenance() {
            public Exception doMaintenance() {
                
                ServiceMaintainer dsTmpMonitor = null;
                
                synchronized(m_dsTemporaryMonitorLock) {
                    // The temporary monitor stops itself on its first run after a successful
                    // reconcile. The reference is copied under the lock, so the check below runs
                    // without holding it.
                    if ((null != m_dsTemporaryMonitor) && m_recentReconcileSucessful) {
                        m_dsTemporaryMonitor.close();
                        m_dsTemporaryMonitor = null;
                        return null;
                    }
                    dsTmpMonitor = m_dsTemporaryMonitor;
                }
                return checkDSAccessibility(dsTmpMonitor);
            }

            public void onAccessibilityChange(boolean isDSAccessible) {
                if (isDSAccessible) {
                    // DS is accessible again, so reconcile our cache
                    reconcileCache();
                }
            }
        };

        // The check runs at half the request timeout, capped at one minute. For example, 30000 ms
        // gives 15000 ms, and 150000 ms gives 75000 ms, which is capped to 60000 ms.
        long frequency = m_connector.getRequestTimeout() / 2;
        
        final int ONE_MINUTE = 60 * 1000;
        if (frequency > ONE_MINUTE) { frequency = ONE_MINUTE; } // once per minute is enough

        // It starts out treating the DS as inaccessible.
        m_dsTemporaryMonitor = new ServiceMaintainer("Temporary DS Monitor", dsMaintenance, frequency, false);
    }
    
    /**
     * Handles the DS becoming inaccessible: shuts down when generating the cache,
     * otherwise logs (once) that configuration comes from the local cache.
     */
    private void configuringFromCache()
    {
        if (m_generateCache) {
            logMessage(null, "Directory Service unavailable, cannot generate cache", 1);
            // Without the DS the cache cannot be generated, so the container exits with status 1.
            shutdown(1);
        }
        else if ((m_dsMonitor == null || !m_dsMonitor.isAccessible()) && !m_useLocalCacheLogged) {
            // The flag is set before logging, so the message is written at most once while the
            // flag stays set.
            m_useLocalCacheLogged = true;
            // This is true only when the system property equals "true", ignoring case. A requested
            // cache start is logged at level 3, while an unavailable DS is logged at level 2.
            boolean configFromCacheRequest = Boolean.getBoolean("bradetec.mf.configureFromCache");
            String msg;
            if (configFromCacheRequest) {
                msg = "Configuring from cache"; 
            }
            else {
                msg = "Directory Service unavailable, configuration from local cache only";
            }
            logMessage(null, msg, configFromCacheRequest ? 3 : 2);
        }
    }

            
    private boolean updateConfigElements(IDirElement[] updatedElements)
        throws VersionOutofSyncException, PersistentCacheException, CacheClosedException
    {
        Long newBackupVersion = null;
        boolean callAgain = false;
        
        ArrayList elementsToReport = new ArrayList();
        // These arrays are indexed by position in updatedElements, while reportList may leave out
        // an element. Since only the last element can be left out, the indexes still line up.
        boolean[] reportToComponent = new boolean[updatedElements.length];
        boolean[] replacement = new boolean[updatedElements.length];
		
		for ( int i = 0; i < updatedElements.length; ++i ) {

			reportToComponent[i] = true;
			replacement[i] = false;
			IDirElement currentElement = updatedElements[i];

			// enveloped elements carry flags as envelope properties
			if (currentElement instanceof IEnvelope) {
				IEnvelope envelope = (IEnvelope)currentElement;

				// elements in a DRE envelope are not reported to the component
				reportToComponent[i] = (null == envelope.getProperty("DRE"));

				// RNF means more changes have to be fetched
				if (!callAgain && (null != envelope.getProperty("RNF"))) {
					callAgain = true;
				}

				// This is a replacement element 
				replacement[i] = (null != envelope.getProperty("R") ); 
				
				// The flags are read from the envelope first; from here on, the element inside the
				// envelope is used.
				currentElement = (IDirElement)envelope.getEnvelopedElement();
			}

			// the last element may be the DS version info carrying the backup version
			if ( (i+1) == updatedElements.length 
					&& currentElement.getIdentity().getName().equals("/_MFVirtual/ds_version_info") ) {

				// special element with backup version info:			
				IAttributeSet attributes = currentElement.getAttributes();
				newBackupVersion = (Long)attributes.getAttribute("BACKUP_VERSION");
			}
			else {
				elementsToReport.add(currentElement);
			}
		}
        
		// convert array list into array
        IElement[] reportList = new IElement[ elementsToReport.size() ];
        elementsToReport.toArray( reportList );
        cacheAndReportElements(reportList, reportToComponent, replacement);
        
        // The backup version is stored only when no RNF flag asks for more changes, so it advances
        // only after the full set of changes has been fetched.
        if ((null != newBackupVersion) && !callAgain) {
            m_configCache.setDSBackupVersion(newBackupVersion);
        }
        
        // While closing, this returns false so the caller stops asking for more changes.
        return  m_isClosing ? false : callAgain;
    }

}
