package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.INotificationPublisher;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.OutOfPersistentSpaceException;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import javax.management.Notification;

/**
 * The container class provides a home and life-cycle support for MBeans.
 */
public final class ContainerImpl implements IConnectionListener, IShutdown
{
	// static variables
	static private ContainerImpl m_container;

	// instance variables
	private IConfigCache m_configCache;
	private String m_sonicArchiveSearchPath;
	private IContainerIdentity m_containerIdentity;
	private JMSConnectorServer m_connector;
	private Object m_reportingChangeLock = new Object();
	URLClassLoader m_defaultClassLoader;
	Agent m_agent;
	LocalFileManager m_fileManager;
	private ContainerDS m_directory;
	private boolean m_isClosing = false;
	private Hashtable m_mBeans = new Hashtable();
	private ArrayList m_reloadingIDs = new ArrayList();
    private HashSet m_storedLibraries = new HashSet();


	private class ElementChange implements IElementChange, Serializable
	{
    	IBasicElement m_element;
    	boolean m_replacement;

        public ElementChange()
        {
        }

        /**
         * Only the element is written, so a deserialized change has m_replacement false and never
         * reports type 3.
         */
        private void writeObject(ObjectOutputStream s) throws IOException
        {
        	s.writeObject(m_element);
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
        {
        	m_element = (IBasicElement)s.readObject();
        }

		ElementChange(IBasicElement element, boolean replacement)
		{
			m_element = element;
			m_replacement = replacement;
		}

		public IBasicElement getElement()
		{
			return m_element;
		}

		// 1 = delta, 2 = deleted, 3 = replaced, 0 = added
		public short getChangeType()
		{
        	// The order matters. A delta is tested first because the cast to IElement on the next
        	// line applies only to non-delta elements. A deleted element reports 2 even when it
        	// was flagged as a replacement.
        	if (m_element instanceof IDeltaElement)
            	return 1;
            else if (((IElement) m_element).isDeleted())
            	return 2;
            else if (m_replacement)
            	return 3;

            return 0;
		}
	}

	private final class FSElementChange extends ElementChange implements IFSElementChange, Serializable
	{
		private String m_logicalPath;

        public FSElementChange()
        {
        	super();
        }

        /**
         * Writes the element, then the logical path. readObject must read them back in this same
         * order.
         */
        private void writeObject(ObjectOutputStream s) throws IOException
        {
        	s.writeObject(m_element);
        	s.writeObject(m_logicalPath);
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
        {
        	m_element = (IBasicElement)s.readObject();
        	m_logicalPath = (String)s.readObject();
        }

		/**
		 * Calls the no-argument constructor and then sets the inherited fields directly, because
		 * ElementChange has no constructor that takes all three.
		 */
		FSElementChange(String logicalPath, IBasicElement element, boolean replacement)
		{
			super();
			m_logicalPath = logicalPath;
			m_element = element;
			m_replacement = replacement;
		}

		public String getLogicalPath()
		{
			return m_logicalPath;
		}
	}

	/**
	 * Runs on every component before any is loaded. IDs whose archives fail go into
	 * componentsWithArchiveFailures, which loadConfiguredComponents then skips. Each pass checks
	 * m_isClosing so that shutdown can interrupt a long load.
	 */
	private void loadComponentArchives(Object components[], boolean isExtensions, HashSet componentsWithArchiveFailures)
	{
    	for (int i=0; i<components.length; i++)
        {
        	if (m_isClosing)
        		throw new ShutdownInProgressException();

            Map.Entry componentEntry = (Map.Entry) components[i];

            String id = (String) componentEntry.getKey();
            if (m_mBeans.containsKey(id))
            	continue;

            IAttributeSet attrs = (IAttributeSet) componentEntry.getValue();
            // Extensions and ordinary components keep their configuration reference under
            // different attribute names.
            String configID = ((Reference)attrs.getAttribute(isExtensions ? "EXTENSION_CONFIG_REF" : "CONFIG_REF")).getElementName();
            IElement componentConfig = getConfiguration(configID);

            IAttributeSet componentAttrs = componentConfig.getAttributes();
            // Dependent libraries are attempted only if the declared ones succeeded.
            // createDependentSharedLibraries relies on this, because it does not null-check
            // ARCHIVE_NAME.
            if (!createDeclaredSharedLibraries(id, componentAttrs))
            	componentsWithArchiveFailures.add(id);
            else if (!createDependentSharedLibraries(id, componentAttrs))
            	componentsWithArchiveFailures.add(id);
        }
	}

	private boolean createDeclaredSharedLibraries(String id, IAttributeSet componentAttrs)
	{
        String archiveName = (String) componentAttrs.getAttribute("ARCHIVE_NAME");
        if (archiveName == null)
        {
        	logMessage(null, "Failed to load ID=" + id + " - archive attribute is not set", 1);
        	return false;
        }
        try
        {
        	File archiveDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
        	if (archiveDir == null)
            {
            	logMessage(null, "Failed to load ID=" + id + " - archive not found: " + archiveName, 1);
            	return false;
            }
            ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveDir);
            createSharedLibraries(id, archive);
        }
		catch (Exception e)
		{
	    	// Running out of persistent space shuts the container down with code 7. The failure is
	    	// still logged and false is returned afterwards.
	    	if (e instanceof OutOfPersistentSpaceException)
			{
				// can't store archive, no purpose in running...
                logMessage(null, e.getMessage() , 1);
                shutdown(7);
			}
			logMessage(null, "Failed to load ID=" + id + " - error while loading archive " + archiveName + ", trace follows...", e, 1);
			return false;
		}

		return true;
	}


	private boolean createDependentSharedLibraries(String id, IAttributeSet componentAttrs)
	{
        String archiveName = (String) componentAttrs.getAttribute("ARCHIVE_NAME");

    	String[] dependsOnSharedLibraries = null;
		try
        {
			File archiveDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
			ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveDir);
            dependsOnSharedLibraries = archive.getDependsOn();
		}
		catch (Exception e)
		{
			logMessage(null, "Failed to load ID=" + id + " - error while loading archive " + archiveName + ", trace follows...", e, 1);
			return false;
		}

		for (int i=0; i<dependsOnSharedLibraries.length; i++)
        {
			try
	        {
	            // Dependencies whose names start with "$" are skipped and never resolved through
	            // the archive search path.
	            if (dependsOnSharedLibraries[i].startsWith("$"))
	                continue;

				File archiveDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, dependsOnSharedLibraries[i]);
				ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveDir);

		        // shared libraries of dependent archives are created without a component ID
		        createSharedLibraries(null, archive);
			}
			catch (Exception e)
			{
				// The first failing dependency stops the loop. Libraries already created for
				// earlier dependencies stay registered.
				logMessage(null, "Failed to load ID=" + id + " - error while loading dependent archive " + dependsOnSharedLibraries[i] + ", trace follows...", e, 1);
				return false;
			}
		}

		return true;
	}

	private void createSharedLibraries(String id, ExpandedSonicArchive archive)
	{
        String[] libraryNames = archive.getSharedLibraryNames();
        for (int i=0; i<libraryNames.length; ++i)
        {
        	URL[] urls = archive.getSharedLibraryClasspath(libraryNames[i]);
        	// Delegate loaders use the default loader's parent as their parent, not the default
        	// loader itself.
        	ClassLoaderFactory.createDelegateLoader(m_containerIdentity.getCanonicalName(), id,
        		libraryNames[i], urls, m_defaultClassLoader.getParent());
        }
	}

    /**
     * Extensions whose EXTENSION_ACTIVE is missing are treated as inactive. Ordinary components
     * have no such check.
     */
    private void loadConfiguredComponents(Object components[], boolean isExtensions, boolean frameworkOnly, HashSet componentsWithArchiveFailures)
    {
		for (int i=0; i<components.length; i++)
        {
        	if (m_isClosing)
        		throw new ShutdownInProgressException();

            Map.Entry componentEntry = (Map.Entry) components[i];

        	if (isExtensions)
            {
            	IAttributeSet extensionAttrs = (IAttributeSet) componentEntry.getValue();
                Boolean isActive = (Boolean) extensionAttrs.getAttribute("EXTENSION_ACTIVE");
                if (isActive == null)
                	isActive = new Boolean(false);
                if (!isActive.booleanValue())
                    continue;
            }

			// skip already loaded, or with archive load errors
            String id = (String) componentEntry.getKey();
            if (m_mBeans.containsKey(id) || componentsWithArchiveFailures.contains(id))
            	continue;

			loadConfiguredComponent(id, (IAttributeSet) componentEntry.getValue(), isExtensions, frameworkOnly);
		}
	}

	/**
	 * Returns null when there is no monitor. Only the monitor thread itself pings the DS. Any
	 * other thread just wakes the monitor and returns null without knowing the result.
	 */
	private Exception checkDSAccessibility(ServiceMaintainer dsMonitor)
	{
		if (dsMonitor == null)
	        return null;

        if (Thread.currentThread() == dsMonitor)
        {
        	try
            {
            	String retValue = m_directory.ping("PONG");
	            // Any reply other than exactly "PONG", including null, counts as inaccessible.
	            if (retValue == null || !retValue.equals("PONG"))
                {
                	return new Exception("The DS is not accessible.");
                }
            }
            catch (Exception e)
            {
            	return e;
            }
        }
        else
        {
        	synchronized(dsMonitor.getLock())
            {
            	dsMonitor.getLock().notifyAll();
            }
        }

		return null;
	}

	/*
	 * Resolves each ';'-separated element of <code>classpath</code> to a URL.
	 * Elements that cannot be resolved are logged and skipped.
	 */
	private ArrayList translateClasspath(String id, String classpath) throws Exception
	{
		ArrayList urls = new ArrayList();

        LogicalFile file = null;

		if (classpath == null || classpath.length() == 0)
        	return urls;

        // StringTokenizer drops empty tokens, so "a;;b" yields two elements.
        StringTokenizer st = new StringTokenizer(classpath, ";");
		while (st.hasMoreTokens())
        {
        	String path = st.nextToken();
            file = m_fileManager.localFileFromLocation(null, path, false, null);
			if (file == null)
            {
				logMessage(null, "Unable to evaluate classpath element for " +
					"ID=" + id + ": " + path, 2);
                continue;
            }
            urls.add(file.getURL());
		}

		return urls;
	}

	/**
	 * Copies the stream into IContainer.LIBX_DIR in 512-byte chunks until read returns -1. The
	 * sync forces the bytes to disk before the chmod step runs.
	 */
	void writeLibrary(String filename, InputStream inputStream) throws IOException
	{
        File library = new File(IContainer.LIBX_DIR, filename);

		byte[] bytes = new byte[512];

        try
		{
		    FileOutputStream fos = new FileOutputStream(library);
		    while (true)
		    {
		        int numBytes = inputStream.read(bytes);
		        if (numBytes < 1)
		        	break;
			    fos.write(bytes, 0, numBytes);
		    }
			inputStream.close();
		    fos.flush();
		    fos.getFD().sync();
		    fos.close();
        }
        catch (FileNotFoundException e)
        {
        	// this could be that the lib dir is removed
        	if (!IContainer.LIBX_DIR.exists())
            {
        		logMessage(null, "Native library directory \"" + IContainer.LIBX_DIR + "\" does not exist", 1);
        		shutdown(10);
            }
        	// else something else has caused a problem
        }

		// A ":" path separator is taken to mean a Unix-like system, where the library needs the
		// owner-execute bit. A non-zero chmod exit is logged at severity 2, not thrown.
		if (System.getProperty("path.separator").equals(":"))
		{
			Process chmod = Runtime.getRuntime().exec("chmod u+x " + library.getPath());
			try
            {
				if (chmod.waitFor() != 0)
					logMessage(null, "Failed to set execute permissions for native library: " + library.getPath(), 2);
			}
			catch (InterruptedException e)
			{
				// Don't care.
			}
		}
	}

	private void writeLibraries(AttributeSet libraries) throws Exception
	{
		Iterator iterator = libraries.getAttributes().values().iterator();
		while (iterator.hasNext())
        {
        	AttributeSet libraryAttrs = (AttributeSet)iterator.next();

            String nativeLibrary = (String)libraryAttrs.getAttribute("NATIVE_LIBRARY_PATH");
            // Each native library path is handled only once for the life of this container. The
            // path is recorded before localFileFromLocation runs, so a path that fails there is
            // not retried.
            if (m_storedLibraries.contains(nativeLibrary))
            	continue;
            m_storedLibraries.add(nativeLibrary);

			m_fileManager.localFileFromLocation(null, nativeLibrary, true, null);
		}
	}

	void sendDirectedNotification(String commsType, String destination, int listenerHash, Notification notification, Object handback)
	{
		m_connector.sendDirectedNotification(commsType, destination, listenerHash, notification, handback);
	}

    /**
     * A ConfigException here is turned into an Error, so callers never see a checked exception.
     */
    private String getParentName(String elementName)
    {
    	try
        {
            return new EntityName(elementName).getParent();
        }
        catch (ConfigException e)
        {
            // should never happen
        	e.printStackTrace();
            logMessage(null, e, 1);
            throw new Error();
        }
    }

    private void reportElement(IBasicElement elementToReport, boolean replacement, String logicalName) throws CacheClosedException
    {
    	String elementName = elementToReport.getIdentity().getName();

        // Iterates over a snapshot, so components can be added or removed while a change is being
        // reported.
        Object[] entries = m_mBeans.entrySet().toArray();
        for (int i = 0; i < entries.length; i++)
        {
            Map.Entry entry = (Map.Entry) entries[i];

            // Make sure that the mbean is there.
            MBeanHolder holder = (MBeanHolder) entry.getValue();
            if (holder == null)
            	continue;
            AbstractMBean mBean = holder.mBean;
            if (mBean == null)
            	continue;

            try
            {
                if (mBean.acceptChanges(elementName, getParentName(elementName)))
                {
                    // A file request takes precedence over a logical request. When no logical name
                    // is supplied, it is derived from the storage name.
                    if (mBean.isFileRequest(elementName))
                    	mBean.handleFileChange(new FSElementChange(logicalName == null ? m_configCache.storageToLogical(elementName) : logicalName, elementToReport, replacement));
                    else if (mBean.isLogicalRequest(elementName))
                    	mBean.handleElementChange(new FSElementChange(logicalName == null ? m_configCache.storageToLogical(elementName) : logicalName, elementToReport, replacement));
                    else
                    	mBean.handleElementChange(new ElementChange(elementToReport, replacement));
                }
            }
            catch (Throwable t)
            {
            	// must catch everything, otherwise the following components won't get the change
                logMessage(null, "Failed to pass configuration change to component " + (String) entry.getKey() + ", trace follows... ", t, 2);
            }
        }
    }

    /**
     * Does nothing while closing or when there is no cache. Trace output needs both mask bits
     * 0x200 and 1 to be set.
     */
    private void cacheAndReportElement(IBasicElement element, boolean reportToComponent, boolean replacement) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
    	// no caching or reporting if shutting down or we don't have a cache
    	if (m_isClosing)
    		return;
    	if (m_configCache == null)
    		return;

        if ((m_agent.m_traceMask & 0x200) > 0 &&
            (m_agent.m_traceMask & 1) > 0)
        	logMessage(null, "Handling configuration change [" + element.getIdentity().getName() + "]", 7);

        // The lock keeps cache updates and their reports in a single order, so components receive
        // changes in the order the cache stored them.
        synchronized (m_reportingChangeLock)
        {
        	// convert to logical
        	String logicalName = m_configCache.storageToLogical(element.getIdentity().getName());

        	// set element in cache
        	IBasicElement elementToReport = setElement(element);
            // Null means there is nothing to report, for example a version conflict on a runtime
            // directory that setElement ignored.
            if (elementToReport == null)
            	return;

            // report the change to the component
            if (!reportToComponent)
            	return;

            reportElement(elementToReport, replacement, logicalName);
        }
    }

    /**
     * Known cache exceptions are logged and rethrown. handleThrowable always throws, so the null
     * return is never reached.
     */
    private IBasicElement[] setElements(IElement[] elements) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        try
        {
        	return m_configCache.setElements(elements);
        }
        catch (VersionOutofSyncException e)
        {
        	logMessage(null, "Cache reconciliation is required: ", 3);
        	throw e;
        }
        catch (CacheClosedException e)
        {
        	logMessage(null, "Failed to set in cache element: ", e, 1);
        	throw e;
        }
        catch (PersistentCacheException e)
        {
        	logMessage(null, "Failed to set in cache element: ", e, 1);
        	throw e;
        }
        catch (Throwable t)
        {
        	// throwable, with no specific name
	        handleThrowable(t, "");
            return null;
        }
    }

    private IBasicElement setElement(IBasicElement element) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
    	String elementName = element.getIdentity().getName();

    	try
        {
        	return m_configCache.setElement(element);
        }
        catch (VersionOutofSyncException e)
        {
        	// Version conflicts are ignored for elements whose first name component starts with
        	// "_" and ends with "Runtime". The change is dropped without reconciliation.
        	String rootDirectory = element.getIdentity().getNameComponents()[0];
        	if (rootDirectory.startsWith("_") && rootDirectory.endsWith("Runtime"))
		        return null;

        	logMessage(null, "Cache reconciliation is required for element: " + elementName, 3);
        	throw e;
        }
        catch (CacheClosedException e)
        {
        	// While closing, cache failures are expected, so they are rethrown without logging.
        	if (!m_isClosing)
        		logMessage(null, "Failed to set in cache element: " + elementName, e, 1);
        	throw e;
        }
        catch (PersistentCacheException e)
        {
        	if (!m_isClosing)
        		logMessage(null, "Failed to set in cache element: " + elementName, e, 1);
        	throw e;
        }
        catch (Throwable t)
        {
	        handleThrowable(t, elementName);
            return null;
        }
    }

	/**
	 * reportToComponent and replacement are indexed in parallel with elements and must be at least
	 * as long. The trace message names the parent of the first element only.
	 */
	private void cacheAndReportElements(IElement[] elements, boolean[] reportToComponent, boolean[] replacement) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
    	// no caching or reporting if we don't have a cache
    	if (m_configCache == null)
    		return;

		if (elements.length == 0)
        	return;

        if ((m_agent.m_traceMask & 0x200) > 0 &&
            (m_agent.m_traceMask & 1) > 0)
        	logMessage(null, "Handling configuration changes in directory [" + getParentName(elements[0].getIdentity().getName()) + "]", 7);

        synchronized (m_reportingChangeLock)
        {
        	// set element in cache
        	IBasicElement[] elementsToReport = setElements(elements);

            // report the change to the component
            for (int i=0; i<elementsToReport.length; i++)
            {
	            if (elementsToReport[i] == null || !reportToComponent[i])
	            	continue;

	            reportElement(elementsToReport[i], replacement[i], null);
            }
        }
     }

     /**
      * Always throws. Runtime exceptions and Errors pass through unchanged. Any other Throwable
      * becomes an Error that carries only its toString text.
      */
     private void handleThrowable(Throwable t, String elementName)
     {
	     logMessage(null, "Failed to set in cache element: " + elementName, t, 1);
	     if (t instanceof RuntimeException)
	     	throw (RuntimeException)t;
	     if (t instanceof Error)
	     	throw (Error)t;
	     throw new Error(t.toString());
	}

	/**
	 * Returns true after incrementing the holder's request count, and the caller must balance it
	 * with unblockReload. While this component is reloading, the method waits in 100 ms slices on
	 * m_reloadingIDs, which releases the lock. It resumes only once no ID at all is reloading.
	 */
	private boolean blockReload(ICanonicalName target)
	{
    	synchronized(m_reloadingIDs)
        {
			MBeanHolder holder = (MBeanHolder) m_mBeans.get(target.getComponentName());

            // Someone must be trying to reload the component.
			if (m_reloadingIDs.size() > 0 && m_reloadingIDs.contains(target.getComponentName()))
			{
        		logMessage(target.getComponentName(), "Management request blocked during component reload...", 3);

				while (true)
                {
					if (m_reloadingIDs.isEmpty())
					{
                        // The holder is looked up again because the reload may have replaced or
                        // removed it. If it was removed, the method returns false.
                        holder = (MBeanHolder) m_mBeans.get(target.getComponentName());
						if (holder == null)
                        	break;

		        		logMessage(target.getComponentName(), "...request resumed after reload", 3);

						holder.incrementRequestCount();
                        return true;
					}

                    try
                    {
						m_reloadingIDs.wait(100);
					}
                    catch (InterruptedException e)
                    {
					}

					// Shutdown ends the wait and the request fails. An interrupt only shortens one
					// slice.
					if (m_isClosing)
						break;
				}

                return false;
			}

			if (holder == null)
            	return false;

			holder.incrementRequestCount();

			return true;
        }
	}

	/**
	 * Undoes the count taken in blockReload. Nothing happens if the component is no longer
	 * registered.
	 */
	private void unblockReload(ICanonicalName target)
	{
        MBeanHolder holder = (MBeanHolder) m_mBeans.get(target.getComponentName());
        if (holder == null)
        	return;

        holder.decrementRequestCount();
	}

	// used to launch containers
	ArrayList prepareCacheForActivatedContainer(String adName, String containerName, String containerID,
			String containerWorkDirDirectoryName, String cacheHostDirectoryName, String cachePassword,
			HashMap activationProps) throws Exception
	{
		return LaunchContainer.prepareCacheForActivatedContainer(m_connector, m_directory.getLocalDS(),
			new ContainerLogger(adName), m_containerIdentity.getDomainName(), containerName,
            containerID, containerWorkDirDirectoryName, cacheHostDirectoryName, cachePassword, activationProps);
	}

	private final class ContainerLogger implements ILogger
	{
		String m_componentName;

		ContainerLogger()
		{
            m_componentName = null;
		}

		ContainerLogger(String componentName)
		{
            m_componentName = componentName;
		}

		public void logMessage(String message, int severityLevel)
		{
			ContainerImpl.this.logMessage(m_componentName, message, severityLevel);
		}

		public void logMessage(String message, Throwable error, int severityLevel)
		{
			ContainerImpl.this.logMessage(m_componentName, message, error, severityLevel);
		}
	}

	/**
	 * Forwards to the static m_container, not to the enclosing instance.
	 */
	private final class Delegate implements IContainer
	{
		public boolean isBooted()
		{
			return m_container.isBooted();
		}

		public boolean isClosing()
		{
			return m_container.isClosing();
		}

		public boolean isHostingComponent(String id)
		{
			return m_container.isHostingComponent(id);
		}

		public IContainerState getContainerState()
		{
			return m_container.getContainerState();
		}

		public IContainerIdentity getContainerIdentity()
		{
			return m_container.getContainerIdentity();
		}

		public ITaskScheduler getTaskScheduler()
		{
			return m_container.getTaskScheduler();
		}

		public INotificationPublisher getNotificationPublisher()
		{
			return m_container.getNotificationPublisher();
		}

		public void addGlobalComponentSupport(String globalID, String instanceID, IGlobalComponentListener globalComponentListener) throws Exception
		{
			m_container.addGlobalComponentSupport(globalID, instanceID, globalComponentListener);
		}

		public void removeGlobalComponentSupport(String globalID, String instanceID)
		{
			m_container.removeGlobalComponentSupport(globalID, instanceID);
		}

        public void setLocalDS(IFrameworkComponent ds)
        {
            m_container.setLocalDS(ds);
        }

		public void shutdown(int exitCode)
		{
            m_container.shutdown(exitCode);
		}

		public void shutdown(int exitCode, boolean cleanRestart)
		{
            m_container.shutdown(exitCode, cleanRestart);
		}

		public void logMessage(String id, String message, int severityLevel)
		{
			m_container.logMessage(id, message, severityLevel);
		}

		public void logMessage(String id, Throwable exception, int severityLevel)
		{
			m_container.logMessage(id, exception, severityLevel);
		}

		public void logMessage(String id, String message, Throwable exception, int severityLevel)
		{
			m_container.logMessage(id, message, exception, severityLevel);
		}

		public IConnectorServer getConnectorServer()
		{
			return m_container.getConnectorServer();
		}

		public IElement getConfigurationFromDS(String configID)
		{
			// look in directory
			return m_container.m_directory.getElement(m_container.m_containerIdentity.getCanonicalName(),configID);
		}

		public ArrayList prepareCacheForActivatedContainer(String adName, String containerName, String containerID, String containerWorkDirDirectoryName, String cacheHostDirectoryName, String cachePassword, HashMap activationProps) throws Exception
		{
			return m_container.prepareCacheForActivatedContainer(adName, containerName, containerID, containerWorkDirDirectoryName, cacheHostDirectoryName, cachePassword, activationProps);
		}

		public File getCacheDirectory()
		{
			return m_container.m_configCache.getCacheRootDirectory();
		}
	}

	/**
	 * A distinct type, so that an aborted load can be told apart from other runtime failures.
	 */
	private final class ShutdownInProgressException extends RuntimeException
	{
		// nothing - just a unique type
	}
}
