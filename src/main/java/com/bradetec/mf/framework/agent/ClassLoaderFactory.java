/*
 * Builds and tracks three kinds of URL class loaders: one global loader, shared delegate loaders
 * keyed by container and delegate name, and private delegating loaders keyed by container and
 * component id. A private loader looks for a class or resource first in the global loader's URLs,
 * then in each named shared loader, then in its own URLs, and last through its parent; a shared
 * loader skips the shared step. The registries are static maps updated by synchronized static
 * methods, and usage sets let removeLoaderUsages drop a shared loader once its last user is gone.
 * The global loader must be created or set before any delegating or delegate loader loads
 * anything, because both read m_globalLoader on every lookup. When this class is itself loaded by
 * a DelegatingLoader, a diagnostics provider is registered, and the trace masks it sets make class
 * and resource loads write trace lines.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.framework.IContainer;
import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ClassLoaderFactory
{
	private static final boolean DEBUG = false;
	
	/**
	 * Private loaders keyed "containerName:id"; a later create or add under the same key replaces
	 * the earlier entry.
	 */
	private static HashMap m_delegatingLoaders = new HashMap();
	/**
	 * Shared loaders keyed "containerName:delegateName"; DelegatingLoader looks them up by name on
	 * every load, so a removed entry is simply skipped.
	 */
	private static HashMap m_delegateLoaders = new HashMap();
	
	/**
	 * Null until createGlobalLoader or setGlobalLoader runs; loaders created earlier also see a
	 * replacement, since they read this field on each lookup.
	 */
	private static URLClassLoader m_globalLoader;
	/**
	 * Maps a shared loader key to the "containerName:id" key of the component that owns it; read
	 * by getDependentComponents and pruned by removeLoaderUsages.
	 */
	private static HashMap m_delegateLoaderOwners = new HashMap();
	/**
	 * Maps a shared loader key to a HashSet of "containerName:id" keys of components using it;
	 * when a set becomes empty the shared loader is dropped from m_delegateLoaders too.
	 */
	private static HashMap m_delegateLoaderUsages = new HashMap();
	
	// Used for logging class loading failures; set through setTraceMask().
	private static volatile IContainer m_container;
	/**
	 * Tested against Agent.TRACE_CLASS_LOADING_FAILURES to decide whether failed class loads are
	 * logged.
	 */
	private static int m_traceMask;
	
	/**
	 * Zero-length arrays passed to toArray so the result has the right element type.
	 */
	public static final String[] EMPTY_STRING_ARRAY = new String[0];
	public static final URL[] EMPTY_URL_ARRAY = new URL[0];
	
	/**
	 * Read once at class initialization; a path-separator list of files put in front of every
	 * private loader's classpath.
	 */
	private static String m_devPrivateClasspath = System.getProperty("bradetec.mf.devPrivateClasspath");
	/**
	 * Same as above for shared loaders; the global loader's equivalent property is read on each
	 * createGlobalLoader call instead.
	 */
	private static String m_devSharedClasspath = System.getProperty("bradetec.mf.devSharedLibraryClasspath");
	
	// actual trace flags for SDF diagnostics
	private static final int SDF_TRACE_NOTHING = 0x00000000;
	/**
	 * Bits combined into the class and resource trace masks; for example 1|2|4 = 7 traces name,
	 * loader and path.
	 */
	private static final int SDF_TRACE_NAME = 0x00000001;
	private static final int SDF_TRACE_LOADER_NAME = 0x00000002;
	private static final int SDF_TRACE_LOADED_PATH = 0x00000004;
	private static final int SDF_TRACE_LOADING_THREAD = 0x00000008;
	
	/**
	 * Diagnosed object instance ids; updateTraceLevel and showTraceLevel pick the class or
	 * resource mask by these.
	 */
	private static final String SDF_DOIID_CLASSES = "Classes";
	private static final String SDF_DOIID_RESOURCES = "Resources";

    // Set only when this class was loaded by a delegating loader and diagnostics are registered.
    public static Class m_classLoaderFactoryClass;

    /**
     * Parameter types used to find traceLoading(String) by reflection.
     */
    private static final Class[] TRACE_LOADING_SIGNATURE = new Class[] { String.class };

	/**
	 * Public so traceClassLoading and traceResourceLoading can read them by reflection on
	 * m_classLoaderFactoryClass; a mask of 0 or less disables tracing.
	 */
	public static int m_sdfClassTraceMask = 0;
	public static int m_sdfResourceTraceMask = 0;
	
	private static IDiagnosticsManager m_diagnosticsManager;
	/**
	 * Null unless the static block registered it; traceLoading forwards to it.
	 */
	private static ClassLoaderDiagnostics m_classLoaderDiagnostics;
	
	/**
	 * Registers the class loading diagnostics subsystem when this class
	 * has been loaded by a delegating loader.
	 */
	static {
        // Comparing class names rather than Class objects matches a DelegatingLoader from any
        // defining loader, not only the one visible here.
        if (ClassLoaderFactory.class.getClassLoader().getClass().getName().equals(DelegatingLoader.class.getName())) {
			m_classLoaderFactoryClass = ClassLoaderFactory.class;
            m_diagnosticsManager = DiagnosticsManagerAccess.createManager();
			m_classLoaderDiagnostics = new ClassLoaderDiagnostics();
			m_classLoaderDiagnostics.register();
		}
	}
	
	/**
	 * Until this runs, m_container is null and logClassLoadingFailure returns without logging.
	 */
	static void setTraceMask(int traceMask, IContainer container)
	{
		m_traceMask = traceMask;
		m_container = container;
	}
	
	/**
	 * Prepends the dev private classpath if set, escapes spaces in the URLs in place (so the
	 * caller's array is changed when nothing was prepended), registers the loader and records it
	 * as a user of each named shared loader.
	 */
	public static synchronized ClassLoader createDelegatingLoader(String containerName, String id, URL[] classpath, ClassLoader parent, String[] delegateLoaderNames)
	{
		if (m_devPrivateClasspath != null)
		{
			classpath = prependClasspath(m_devPrivateClasspath, classpath);
		}
		
		escapeURLs(classpath);
		
		ClassLoader loader = new DelegatingLoader(containerName, id, classpath, parent, delegateLoaderNames);
		m_delegatingLoaders.put(containerName + ':' + id, loader);
		// These usage records are what removeLoaderUsages later uses to decide when a shared
		// loader can go.
		addDelegateLoaderUsages(containerName, id, delegateLoaderNames);
		
		return loader;
	}
	
	public static synchronized URLClassLoader getDelegatingLoader(String containerName, String id)
	{
		return (URLClassLoader)m_delegatingLoaders.get(containerName + ':' + id);
	}
	
	/**
	 * An existing shared loader under "containerName:delegateName" is reused, in which case the
	 * classpath computed here is not applied to it; the owner entry is written on every call, so
	 * the last caller with a non-null id becomes owner.
	 */
	public static synchronized ClassLoader createDelegateLoader(String containerName, String id, String delegateName, URL[] classpath, ClassLoader parent)
	{
		if (m_devSharedClasspath != null)
		{
			classpath = prependClasspath(m_devSharedClasspath, classpath);
		}
		
		escapeURLs(classpath);
		
		ClassLoader loader = (ClassLoader)m_delegateLoaders.get(containerName + ':' + delegateName);
		if (loader == null)
		{
			loader = new DelegateLoader(containerName, delegateName, classpath, parent);
		}
		
		addDelegateLoader(containerName, id, delegateName, loader);
		
		return loader;
	}

	public static synchronized URLClassLoader createGlobalLoader(String containerName, URL[] classpath, ClassLoader parent)
	{
		/*
		 * m_globalLoader == null	|	colocation		|	behavior
		 * ==============================================================
		 * true						|	true			|	create
		 * true						|	false			|	create
		 * false					|	true			|	use existing
		 * false					|	false			|	create
		 */
		if (m_globalLoader != null && Boolean.getBoolean("bradetec.mf.lsd.colocate"))
		{
			return m_globalLoader;

		}
		
		// the rest of this code executes in two cases:
		// 1) this is the first invocation of this method on this colocated classloader
		// 2) this is not colocated, so the loader is either created or overwritten
		
		String devClasspath = System.getProperty("bradetec.mf.devGlobalClasspath");
		// Unlike the private and shared dev classpaths, this property is read on each call.
		if (devClasspath != null)
		{
			classpath = prependClasspath(devClasspath, classpath);
		}
		
		escapeURLs(classpath);
		
		m_globalLoader = new GlobalLoader(containerName, classpath, parent);
		return m_globalLoader;
	}

	/**
	 * Only fills an empty slot; an existing global loader is never replaced here.
	 */
	public static synchronized void setGlobalLoader(URLClassLoader globalLoader)
	{
		if (m_globalLoader == null)
		{
			m_globalLoader = globalLoader;
		}		
	}
	
	public static synchronized void addDelegatingLoader(String containerName, String id, String[] delegateLoaderNames, ClassLoader loader)
	{
		m_delegatingLoaders.put(containerName + ':' + id, loader);
		addDelegateLoaderUsages(containerName, id, delegateLoaderNames);
	}
	
	/**
	 * With a null id the loader is registered but no owner is recorded, so getDependentComponents
	 * cannot reach it.
	 */
	public static synchronized void addDelegateLoader(String containerName, String id, String delegateName, ClassLoader loader)
	{
		m_delegateLoaders.put(containerName + ':' + delegateName, loader);
		if (id != null)
		{
			// the owning component's id is used as the identity of the delegate's owner
			m_delegateLoaderOwners.put(containerName + ':' + delegateName, containerName + ':' + id);
		}
	}
	
	/**
	 * For container "C", id "a" and delegates {"x","y"}, usages become C:x -> {C:a} and C:y ->
	 * {C:a}; the HashSet makes repeated registration of the same component harmless.
	 */
	private synchronized static void addDelegateLoaderUsages(String containerName, String id, String[] delegateNames)
	{
		if (delegateNames == null || delegateNames.length == 0)
		{
			return;
		}
		
		for (int i = 0; i < delegateNames.length; i++)
		{
			HashSet delegateLoaderUsage = (HashSet)m_delegateLoaderUsages.get(containerName + ':' + delegateNames[i]);
			if (delegateLoaderUsage == null)
			{
				delegateLoaderUsage = new HashSet();
				m_delegateLoaderUsages.put(containerName + ':' + delegateNames[i], delegateLoaderUsage);
			}
			
			delegateLoaderUsage.add(containerName + ':' + id);
		}
	}
	
	/**
	 * Removes the component from every usage set, drops shared loaders left without users, removes
	 * its owner entry and finally its private loader entry.
	 */
	public synchronized static void removeLoaderUsages(String containerName, String id)
	{
		// iterate through the delegates HashMap
		// For each entry, remove any usage for the specified component
		// If the resulting set of usages is empty, then remove it from the master list
		Iterator iterator = m_delegateLoaderUsages.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			HashSet delegateLoaderUsage = (HashSet)entry.getValue();
			// HashSet.remove returns true only when the component was a user, so loaders it never
			// used are left untouched.
			if (delegateLoaderUsage.remove(containerName + ':' + id))
			{
				 if (delegateLoaderUsage.isEmpty())
				 {
				 	m_delegateLoaders.remove(entry.getKey());
				 	// Removing through the iterator keeps the iteration valid while the map
				 	// shrinks.
				 	iterator.remove();
				 }
			}
		}
		
		iterator = m_delegateLoaderOwners.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			String ownerID = (String)entry.getValue();
			if (ownerID.equals(containerName + ':' + id))
			{
				iterator.remove();
				// The break stops after the first owner entry that matches this component.
				break;
			}
		}
		
		m_delegatingLoaders.remove(containerName + ':' + id);
	}
	
	// if this plugin is used to load a shared classloader, returns the identities
	// of components depending on the classloader
	public synchronized static String[] getDependentComponents(String containerName, String id)
	{
		// Finds the first shared loader owned by "containerName:id" and returns its users; e.g.
		// owner C:a of C:x with users {C:b, C:c} yields ["C:b", "C:c"] in HashSet order, which is
		// unspecified.
		Iterator iterator = m_delegateLoaderOwners.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry)iterator.next();
			String ownerID = (String)entry.getValue();
			if (ownerID .equals(containerName + ':' + id))
			{
				String delegateName = (String)entry.getKey();
				// If the owned shared loader has no recorded users, an empty array is returned.
				HashSet ids = (HashSet)m_delegateLoaderUsages.get(delegateName);
				if (ids == null)
				{
					return EMPTY_STRING_ARRAY;
				}
				return (String[])ids.toArray(EMPTY_STRING_ARRAY);
			}
		}
		
		return EMPTY_STRING_ARRAY;
	}
	
	/**
	 * For "a.jar" and "b.jar" joined by File.pathSeparator plus existing [u1], returns [URL of
	 * a.jar, URL of b.jar, u1]; an element whose URL cannot be built is printed and skipped, and
	 * existingClasspath must not be null.
	 */
	public static URL[] prependClasspath(String addClasspath, URL[] existingClasspath)
	{
		ArrayList aggregatedClasspath = new ArrayList();
		StringTokenizer st = new StringTokenizer(addClasspath, File.pathSeparator);
		while (st.hasMoreTokens())
		{
			String pathElement = st.nextToken();
			if (pathElement.length() > 0)
			{
				try
				{
					// File.toURL leaves spaces unescaped, which escapeURLs handles afterwards.
					aggregatedClasspath.add(new File(pathElement).toURL());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		for (int i = 0; i < existingClasspath.length; i++)
		{
			aggregatedClasspath.add(existingClasspath[i]);
		}
		
		return (URL[])aggregatedClasspath.toArray(EMPTY_URL_ARRAY);
	}
	
	/**
	 * Private loader of one component; notFounds remembers names for which getResource returned
	 * null, so later lookups of those names return null at once and the set is only ever added to.
	 */
	public static class DelegatingLoader
		extends URLClassLoader
	{
		private String containerName;
		private String id;
		private String[] delegateLoaderNames;
		private HashSet notFounds = new HashSet();
		
		private DelegatingLoader(String containerName, String id, URL[] urls, ClassLoader parent, String[] delegateLoaderNames)
		{
			super(urls, parent);
			this.containerName = containerName;
			this.id = id;
			this.delegateLoaderNames = delegateLoaderNames;
		}
		
		public String[] getDelegateLoaderNames()
		{
			// A copy is returned, so changes made by the caller do not alter this loader's lookup
			// list; null stays null.
			return delegateLoaderNames == null ? null : delegateLoaderNames.clone();
		}
		
		public String toString()
		{
			return '[' + containerName + ':' + id + "] " + DelegatingLoader.class.getName();
		}
		
		public Class loadClass(String name)
			throws ClassNotFoundException
		{
			return loadClass(name, false);
		}

		/**
		 * Order: arrays through Class.forName, already loaded classes, the global loader if its
		 * URLs hold the .class file, each named shared loader in list order, this loader's own
		 * URLs, then parent delegation; synchronized on this loader instance.
		 */
		protected synchronized Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException
		{
            Class loadedClass = null;
            
			try
			{
				// array classes are resolved through Class.forName
				if (name.startsWith("["))
				{
					loadedClass = Class.forName(name, false, this);
					return loadedClass;
				}
				
				loadedClass = findLoadedClass(name);
				if (loadedClass != null )
				{
					return loadedClass;
				}
				
				// classes available from the global loader are always loaded there
				String classFilename = name.replace('.', '/') + ".class";
				// findResource searches only the global loader's own URLs, not its parents, so
				// classes visible only through its parents fall through to the final
				// super.loadClass step.
				URL url = m_globalLoader.findResource(classFilename);
				if (url != null)
	            {
					loadedClass = m_globalLoader.loadClass(name);
					return loadedClass;
	            }
				
				if (delegateLoaderNames != null)
				{
					for (int i = 0; i < delegateLoaderNames.length; i++)
					{
						URLClassLoader loader = (URLClassLoader)m_delegateLoaders.get(containerName + ':' + delegateLoaderNames[i]);
						// not tracking usage dependency, so the loader may be missing
						if (loader != null)
						{
							url = loader.findResource(classFilename);
							if (url != null)
							{
								loadedClass = loader.loadClass(name);
				            	return loadedClass;
							}
						}
					}
				}
 
				try
				{	
					loadedClass = findClass(name);
		            // Only classes defined here are traced; classes returned by the global or
		            // shared loaders are traced by those loaders.
		            traceClassLoading(loadedClass, this, findResource(classFilename));
					return loadedClass;
				}
				catch(ClassNotFoundException e) {}
				catch (NoClassDefFoundError e) {}
				
				try
				{
	            	// this may try to load classes on behalf of the owned jars that are shared.				
					loadedClass = super.loadClass(name, resolve);
					return loadedClass;				
				}
				catch (LinkageError e)
				{
					logClassLoadingFailure(name, e);
					throw e;
				}
				catch (ClassNotFoundException e)
				{
					logClassLoadingFailure(name, e);
					throw e;
				}
			}
			finally
			{
				// Runs on every return path, but resolves only when a class was found and
				// resolution was requested.
				if (loadedClass != null && resolve == true)
				{
					resolveClass(loadedClass);
				}
			}
		}

		/**
		 * Same search order as loadClass; only non-.class names are traced here, since class files
		 * are traced when the class itself is loaded.
		 */
		public URL getResource(String name)
		{
			// Locks the set itself because getResource is not synchronized on the loader.
			synchronized (notFounds)
			{
				if (notFounds.contains(name))
				{
					return null;
				}
			}
			
			URL url = null;
			
			url = m_globalLoader.findResource(name);
			if (url != null)
			{
				if (!name.endsWith(".class"))
				{
					traceResourceLoading(name, m_globalLoader, url);
				}
				return url;
			}
			
			if (delegateLoaderNames != null)
			{
				for (int i = 0; i < delegateLoaderNames.length; i++)
				{
					URLClassLoader loader = (URLClassLoader)m_delegateLoaders.get(containerName + ':' + delegateLoaderNames[i]);
					// not tracking usage dependency, so the loader may be missing
					if (loader != null)
					{
						url = loader.findResource(name);
						if (url != null)
						{
							if (!name.endsWith(".class"))
							{
								traceResourceLoading(name, loader, url);
							}
							return url;
						}
					}
				}
			}
			
			// check this jar's contents next
			url = findResource(name);
			if (url != null)
			{
				if (!name.endsWith(".class"))
				{
					traceResourceLoading(name, this, url);
				}
				return url;
			}
			
			url = super.getResource(name);
			if (url != null)
			{
				if (!name.endsWith(".class"))
				{
					// A null loader is shown as "<system loader>" in the trace line.
					traceResourceLoading(name, null, url);
				}
			}
			
			// Misses are cached, so a resource added later under the same name stays invisible to
			// this loader.
			if (url == null)
			{
				synchronized (notFounds)
				{
					notFounds.add(name);
				}
			}
			
			return url;
		}

		/**
		 * An IOException while opening the stream is reported as null, the same as a missing
		 * resource.
		 */
		public InputStream getResourceAsStream(String name)
		{
			// no synchronization required here
			URL url = getResource(name);
			try
			{
				return (url != null)? url.openStream() : null;
			}
			catch (IOException e)
			{				
				return null;
			}
		}
		
		/**
		 * Returns at once without a container or for names containing ".prBundle_" after the first
		 * character; otherwise, when the failure trace bit is set, logs the full loader graph with
		 * URLs and the throwable.
		 */
		private void logClassLoadingFailure(String name, Throwable throwable)
		{
			if (m_container == null)
			{
				return;
			}
			
			// failures for resource bundle classes are expected
			if (name.indexOf(".prBundle_") > 0)
			{
				return;
			}
			
			// include the loader URLs in the logged message
			boolean traceDetail = true;

			// agent-only/classloading debug is enabled
			if ((m_traceMask & Agent.TRACE_CLASS_LOADING_FAILURES) > 0)
			{
				// failures under the "AGENT" id are logged without an id
				String logID = id.equals("AGENT")? null : id;
				
				StringBuffer sb = new StringBuffer("Failed to load class (").append(name).append(")...");
				sb.append(IContainer.NEWLINE);
				sb.append("Class loader graph...");
				sb.append(IContainer.NEWLINE);
				sb.append("\tPrivate loader: " + this);
				
				if (traceDetail)
				{
					appendURLs(sb, this.getURLs());
				}
				
				if (delegateLoaderNames != null)
				{
					for (int i = 0; i < delegateLoaderNames.length; i++)
					{
						ClassLoader loader = (ClassLoader)m_delegateLoaders.get(containerName + ':' + delegateLoaderNames[i]);
						if (loader != null)
						{
							sb.append(IContainer.NEWLINE);
							sb.append("\tShared loader : " + loader + " (" + containerName + ':' + delegateLoaderNames[i] + ')');
							if (traceDetail)
							{
								appendURLs(sb, ((URLClassLoader)loader).getURLs());
							}
						}
					}
				}
				
				sb.append(IContainer.NEWLINE);
				sb.append("\tGlobal loader : " + getParent());
				if (traceDetail)
				{
					appendURLs(sb, ((URLClassLoader)this.getParent()).getURLs());
				}
				
				if (traceDetail)
				{
					if (m_container == null)
					{
						System.out.println(sb.toString());
					}
					else
					{
						// Logged through the container with level 7 and the throwable attached.
						m_container.logMessage(logID, sb.toString(), throwable, 7);
					}
				}
				else
				{
					sb.append(IContainer.NEWLINE);
					sb.append(throwable.getClass().getName()).append(": ").append(name);
					m_container.logMessage(logID, sb.toString(), 7);
				}
			}			
		}

		private void appendURLs(StringBuffer sb, URL[] urls)
		{
			for (int i = 0; i < urls.length; i++)
			{
				sb.append(IContainer.NEWLINE).append("\t\t").append(urls[i].toExternalForm());
			}
		}
	}
	
	/**
	 * Shared loader; same lookup as DelegatingLoader without the step through other shared
	 * loaders, and failures are not logged.
	 */
	public static class DelegateLoader
		extends URLClassLoader
	{
		private String containerName;
		private String delegateName;
		private HashSet notFounds = new HashSet();
		
		private DelegateLoader(String containerName, String delegateName, URL[] urls, ClassLoader parent)
		{
			super(urls, parent);
			this.containerName = containerName;
			this.delegateName = delegateName;
		}
		
		public String toString()
		{
			return '[' + containerName + ':' + delegateName + "] " + DelegateLoader.class.getName();
		}
		
		public Class loadClass(String name)
			throws ClassNotFoundException
		{
			return loadClass(name, false);
		}

		protected synchronized Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException
		{
            Class loadedClass = null;
            
			try
			{
				// array classes are resolved through Class.forName
				if (name.startsWith("["))
				{
					loadedClass = Class.forName(name, false, this);
					return loadedClass;
				}
				
				loadedClass = findLoadedClass(name);
				if (loadedClass != null )
				{
					return loadedClass;
				}
				
				// classes available from the global loader are always loaded there
				String classFilename = name.replace('.', '/') + ".class";
				// Only the global loader's own URLs are searched here; classes from its parents
				// come through super.loadClass below.
				URL url = m_globalLoader.findResource(classFilename);
				if (url != null)
	            {
					loadedClass = m_globalLoader.loadClass(name);
					return loadedClass;
	            }
				
				try
				{	
					loadedClass = findClass(name);
		            traceClassLoading(loadedClass, this, findResource(classFilename));
					return loadedClass;
				}
				catch(ClassNotFoundException e) {}
				catch (NoClassDefFoundError e) {}
				
            	// this may try to load classes on behalf of the owned jars that are shared.				
				loadedClass = super.loadClass(name, resolve);
				return loadedClass;				
			}
			finally
			{
				if (loadedClass != null && resolve == true)
				{
					resolveClass(loadedClass);
				}
			}
		}

		public URL getResource(String name)
		{
			synchronized (notFounds)
			{
				if (notFounds.contains(name))
				{
					return null;
				}
			}
			
			URL url = null;
	
			// Same order as loadClass: global URLs, own URLs, then parent; misses are cached in
			// notFounds like in the private loader.
			url = m_globalLoader.findResource(name);
			if (url != null)
			{
				if (!name.endsWith(".class"))
				{
					traceResourceLoading(name, m_globalLoader, url);
				}
				return url;
			}
			
			// check this jar's contents next
			url = findResource(name);
			if (url != null)
			{
				if (!name.endsWith(".class"))
				{
					traceResourceLoading(name, this, url);
				}
				return url;
			}
			
			url = super.getResource(name);
			if (url != null)
			{
				if (!name.endsWith(".class"))
				{
					traceResourceLoading(name, null, url);
				}
			}
			
			if (url == null)
			{
				synchronized (notFounds)
				{
					notFounds.add(name);
				}
			}
			
			return url;
		}

		public InputStream getResourceAsStream(String name)
		{
			// no synchronization required here
			URL url = getResource(name);
			try
			{
				return (url != null)? url.openStream() : null;
			}
			catch (IOException e)
			{				
				return null;
			}
		}	
	}

	/**
	 * Global loader with plain parent-first delegation; every class it returns is traced with its
	 * defining loader, including classes defined by its parents.
	 */
	public static class GlobalLoader
		extends URLClassLoader
	{
		private String containerName;
		private HashSet notFounds = new HashSet();
		
		private GlobalLoader(String containerName, URL[] urls, ClassLoader parent)
		{
			super(urls, parent);
			this.containerName = containerName;		
		}
		
		public String toString()
		{
			return '[' + containerName + ':' + "GLOBAL] " + GlobalLoader.class.getName();
		}
		
		public Class loadClass(String name)
			throws ClassNotFoundException
		{
			return loadClass(name, false);
		}

		protected synchronized Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException
		{
			Class loadedClass = null;
			
			// array classes are resolved through Class.forName
			if (name.startsWith("["))
			{
				loadedClass = Class.forName(name, false, this);
				return loadedClass;
			}
			
			loadedClass = findLoadedClass(name);
			if (loadedClass != null )
			{
				return loadedClass;
			}
			
			loadedClass = super.loadClass(name, resolve);
			// A class defined by the bootstrap loader has a null getClassLoader and is traced as
			// "<system loader>"; the path comes from this loader's getResource.
			traceClassLoading(loadedClass, loadedClass.getClassLoader(), getResource(name.replace('.', '/') + ".class"));
			return loadedClass;
		}
		
		public URL getResource(String name)
		{
			synchronized (notFounds)
			{
				if (notFounds.contains(name))
				{
					return null;
				}
			}
			
			URL url = super.getResource(name);
			
			if (url != null)
			{
				if (!name.endsWith(".class"))
				{
					// find the topmost ancestor that provides the resource
					ClassLoader loader = this;
					// Walks up while the parent also finds the resource, so the trace names the
					// topmost loader providing it; e.g. if both the system loader and this loader
					// have it, the system loader is named.
					while (loader.getParent() != null && loader.getParent().getResource(name) != null)
					{
						loader = loader.getParent();
					}
					
					traceResourceLoading(name, loader, url);
				}
			}
			
			if (url == null)
			{
				synchronized (notFounds)
				{
					notFounds.add(name);
				}
			}
			
			return url;
		}

		public InputStream getResourceAsStream(String name)
		{
			// no synchronization required here
			URL url = getResource(name);
			try
			{
				return (url != null)? url.openStream() : null;
			}
			catch (IOException e)
			{				
				return null;
			}
		}
	}
	
	/**
	 * Rewrites in place each URL whose external form contains a space; e.g. "file:/C:/My
	 * Jars/a.jar" becomes "file:/C:/My%20Jars/a.jar".
	 */
	private static void escapeURLs(URL[] urls)
	{
		for(int i=0; i<urls.length; i++)
		{
			if( urls[i].toExternalForm().indexOf(" ") > -1)
			{
				urls[i]=escapeURL(urls[i]);
			}

		}
	}
    /**
     * Reflection reaches the statics of the class held in m_classLoaderFactoryClass, which may be
     * a copy of this class from another loader with its own static masks; any failure is printed
     * so tracing never stops a load.
     */
    public static void traceClassLoading(Class loadedClass, ClassLoader loader, URL url)
    {
        if (m_classLoaderFactoryClass != null)
        {
            try
            {
                // the trace mask is read reflectively from the class that owns the diagnostics
                Field sdfClassTraceMaskField = m_classLoaderFactoryClass.getField("m_sdfClassTraceMask");
                int sdfClassTraceMask = sdfClassTraceMaskField.getInt(null);
                if (sdfClassTraceMask > 0)
                {
	                String sdfTraceMessage = getSDFTraceMessage(sdfClassTraceMask, "class", loadedClass.getName(), loader, url);
	                Method traceLoadingMethod = m_classLoaderFactoryClass.getMethod("traceLoading", TRACE_LOADING_SIGNATURE);
	                traceLoadingMethod.invoke(null, new Object[] { sdfTraceMessage });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
	
    /**
     * Same reflective path as traceClassLoading, using the resource mask instead.
     */
    public static void traceResourceLoading(String name, ClassLoader loader, URL url)
    {
        if (m_classLoaderFactoryClass != null)
        {
            try
            {
                // the trace mask is read reflectively from the class that owns the diagnostics
                Field sdfResourceTraceMaskField = m_classLoaderFactoryClass.getField("m_sdfResourceTraceMask");
                int sdfResourceTraceMask = sdfResourceTraceMaskField.getInt(null);
                if (sdfResourceTraceMask > 0)
                {
	                String sdfTraceMessage = getSDFTraceMessage(sdfResourceTraceMask, "resource", name, loader, url);
	                Method traceLoadingMethod = m_classLoaderFactoryClass.getMethod("traceLoading", TRACE_LOADING_SIGNATURE);
	                traceLoadingMethod.invoke(null, new Object[] { sdfTraceMessage });
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Each set bit adds one part, with a newline only between parts; mask 5 gives "Loaded class:
	 * x.Y" then "  - Path  : <url>", while mask 2 gives only the loader line.
	 */
	private static String getSDFTraceMessage(int traceMask, String type, String name, ClassLoader loader, URL path)
	{
		StringBuffer sb = new StringBuffer();
		if ((traceMask & SDF_TRACE_NAME) > 0)
		{
			sb.append("Loaded ").append(type).append(": ").append(name);
		}
		if ((traceMask & SDF_TRACE_LOADER_NAME) > 0)
		{
			if (sb.length() > 0)
			{
				sb.append(IDiagnosticsConstants.NEWLINE);
			}
			sb.append("  - Loader: ").append((loader == null)? "<system loader>" : loader.toString());
		}
		if ((traceMask & SDF_TRACE_LOADED_PATH) > 0)
		{
			if (sb.length() > 0)
			{
				sb.append(IDiagnosticsConstants.NEWLINE);
			}
			sb.append("  - Path  : ").append(path.toExternalForm());
		}
		if ((traceMask & SDF_TRACE_LOADING_THREAD) > 0)
		{
			if (sb.length() > 0)
			{
				sb.append(IDiagnosticsConstants.NEWLINE);
			}
			sb.append("  - Thread: \"").append(Thread.currentThread()).append("\" of group \"").append(Thread.currentThread().getThreadGroup()).append('"');
		}
		
		return sb.toString();
	}
	
	/**
	 * Found by name through reflection in traceClassLoading and traceResourceLoading, so renaming
	 * it or changing its signature breaks tracing; requires m_classLoaderDiagnostics to be set.
	 */
	public static void traceLoading(String traceMessage)
    {
		m_classLoaderDiagnostics.traceLoading(traceMessage);
	}

	
	/**
	 * With returnDelims set, each space comes back as its own token and is replaced by "%20"; if
	 * the new URL cannot be built, the original URL is returned.
	 */
	private static URL escapeURL(URL url)
	{
		URL result = url;
		
		try
		{
			StringBuffer newURL = new StringBuffer("");
			StringTokenizer token= new StringTokenizer(
				url.toExternalForm(), " ", true);
								
			while (token.hasMoreTokens())
			{
					
				String newToken = token.nextToken();

				if(newToken.equals(" "))
				{
					newURL.append("%20");
				}
				else
				{
					newURL.append(newToken);
				}
			}
				
			result = new URL(newURL.toString());
		}
		catch(MalformedURLException e)
		{
			// the unescaped url is returned if the escaped one cannot be constructed
		}

		return result;						
	}
	
	/**
	 * Diagnostics provider exposing the class and resource trace masks, trace level operations and
	 * a dump of the loader hierarchy.
	 */
	private static class ClassLoaderDiagnostics extends AbstractDiagnosticsProvider
	{
		private static String[] OPERATIONS;
		
		private static HashMap SHOW_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
		
		private static final String UPDATE_TRACE_LEVEL_OP = "updateTraceLevel";
		
		private static HashMap UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
		private static HashMap PARAM_DESCRIPTOR = new HashMap();
		private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
		private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
		private static HashMap LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR = new HashMap();
		
		/**
		 * The example levels work out to 1|2|4 = 7 for classes and 1|4 = 5 for resources.
		 */
		String description = 
			"Use this subsystem to help diagnose the Sonic MF specific class loading hierarchy." + NEWLINE + NEWLINE +
			"The diagnosis includes tracing of class and resource loading and dumping of the current class loader hierarchy." + NEWLINE +
			"Two diagnosed object instances are used to distinguish between classes (\"" + SDF_DOIID_CLASSES + "\") and resources (\"" + SDF_DOIID_RESOURCES + "\")." + NEWLINE +
			"Tracing can be configured so that in addition to loaded class or resource names, the associated loader and/or path can be traced." + NEWLINE + NEWLINE +
			"Examples:" + NEWLINE +
			"  sonic.mf.classloading " + UPDATE_TRACE_LEVEL_OP + " doiID=" + SDF_DOIID_CLASSES + " integerTraceLevel=" + (SDF_TRACE_NAME | SDF_TRACE_LOADER_NAME |SDF_TRACE_LOADED_PATH) + NEWLINE +
			"  sonic.mf.classloading " + UPDATE_TRACE_LEVEL_OP + " doiID=" + SDF_DOIID_RESOURCES + " integerTraceLevel=" + (SDF_TRACE_NAME |SDF_TRACE_LOADED_PATH) + NEWLINE;
		
		/**
		 * Each operation name maps to its parameter descriptor map, and OPERATIONS is computed
		 * from PARAM_DESCRIPTOR here, so a new operation needs an entry in this block.
		 */
		static
		{
			UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("doiID", "values: \"" + SDF_DOIID_CLASSES + "\", \"" + SDF_DOIID_RESOURCES + "\"");
			// Bit 8, the loading thread, is honoured by getSDFTraceMessage but not listed in this
			// descriptor.
			UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("integerTraceLevel", "bits: " + SDF_TRACE_NAME + " - trace name, " + SDF_TRACE_LOADER_NAME + " - trace class loader name, " + SDF_TRACE_LOADED_PATH + " - trace loaded path");
			
			PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
			
			PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
			PARAM_DESCRIPTOR.put("showTraceLevel", SHOW_TRACE_LEVEL_PARAM_DESCIPTOR);
			PARAM_DESCRIPTOR.put(UPDATE_TRACE_LEVEL_OP, UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR);
			PARAM_DESCRIPTOR.put("listDiagnosticsInstances", LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR);
			
			OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);
		}
	
		ClassLoaderDiagnostics()
		{
			super("sonic.mf.classloading");
		}
	
	
	
		public String describe()
		{
			return description;
		}
	
		public String[] getOperations()
		{
			return OPERATIONS;
		}
	
		/**
		 * Returns null for an operation name with no descriptor.
		 */
		public HashMap describeParameters(String operationName)
		{
			return (HashMap)PARAM_DESCRIPTOR.get(operationName);
		}
	
		public String[] getDOInstances()
		{
			return new String[] { SDF_DOIID_CLASSES, SDF_DOIID_RESOURCES };
		}
	
		/**
		 * Only the mask named by doiID changes; the other mask is passed so parseTraceLevel knows
		 * whether the shared tracer is still needed, and a non-numeric level leaves the mask
		 * unchanged and appends the exception text.
		 */
		public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
		{
			
			try
			{
				if (doiID.equals(SDF_DOIID_CLASSES))
					m_sdfClassTraceMask = parseTraceLevel(doiID, parameters, buffer, m_sdfClassTraceMask, m_sdfResourceTraceMask);
	
				if (doiID.equals(SDF_DOIID_RESOURCES))
					m_sdfResourceTraceMask = parseTraceLevel(doiID, parameters, buffer, m_sdfResourceTraceMask, m_sdfClassTraceMask);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				buffer.append(e.toString());
			}
		}
	
		/**
		 * An unknown doiID appends nothing.
		 */
		public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
		{
			if (doiID.equals(SDF_DOIID_CLASSES))
				buffer.append("Trace level for \"").append(m_subsystemName).append("\" [").append(doiID).append("] is ").append(m_sdfClassTraceMask);
			if (doiID.equals(SDF_DOIID_RESOURCES))
				buffer.append("Trace level for \"").append(m_subsystemName).append("\" [").append(doiID).append("] is ").append(m_sdfResourceTraceMask);
		}
	
		/**
		 * Writes the root-first parent chain of the global loader, then all shared and then all
		 * private loaders one level deeper; for a chain A -> B -> global with A's parent null,
		 * indents are 0, 2 and 4 spaces and the others get 6.
		 */
		public void appendStateDump(String doiID, HashMap Parameters, StringBuffer buffer)
		{
			if (m_globalLoader == null)
			{
				buffer.append("Unable to write state of \"").append(m_subsystemName).append(" as core MF class loaders bhave not yet been created");
				return;
			}
			
			IStateWriter writer = null;
			try
			{
				writer = m_diagnosticsContext.getStateWriter();
				
				// dump the full parent chain of the global loader, then the shared and private loaders
				ArrayList parents = new ArrayList();
				parents.add(m_globalLoader);
				while(((ClassLoader)parents.get(0)).getParent() != null)
				{
					// Inserting each parent at index 0 keeps the list ordered from root to global
					// loader.
					parents.add(0, ((ClassLoader)parents.get(0)).getParent());
				}
						
				for (int i = 0; i < parents.size(); i++)
				{
					dumpClassLoader(writer, createIndent(i), (ClassLoader)parents.get(i));
				}

				Iterator sharedLoaders = m_delegateLoaders.values().iterator(); 
				while (sharedLoaders.hasNext())
				{
					dumpClassLoader(writer, createIndent(parents.size()), (ClassLoader)sharedLoaders.next());
				}
				
				Iterator privateLoaders = m_delegatingLoaders.values().iterator();
				while (privateLoaders.hasNext())
				{
					dumpClassLoader(writer, createIndent(parents.size()), (ClassLoader)privateLoaders.next());
				}
			}
			catch (Exception e)
			{
				buffer.append("Failed to use state file: " + e);
				// On failure only the error is reported; the finally block still closes the
				// writer.
				return;
			}
			finally
			{
				if (writer != null)
				{
					writer.close();
				}
			}
			
			if (writer != null)
			{
				buffer.append("Dump of \"").append(m_subsystemName).append("\" written to ").append(writer.getFilePath());
			}
		}
		
		/**
		 * Two spaces per level; offset 0 gives an empty string.
		 */
		private String createIndent(int offset)
		{
			String indent = "";
			for (int i = 0; i < offset; i++)
			{
				indent += "  ";
			}
			
			return indent;
		}
		
		/**
		 * Loader kinds are matched by class name, so these nested types from any defining loader
		 * are labelled; private loaders also list their shared loader names, and every
		 * URLClassLoader lists its URLs.
		 */
		private void dumpClassLoader(IStateWriter writer, String indent, ClassLoader classLoader)
			throws Exception
		{
			// loader kinds are identified by class name
			if (classLoader.getClass().getName().equals("com.bradetec.mf.framework.agent.ClassLoaderFactory$GlobalLoader"))
			{
				writer.write(indent + "+ <sonic global loader> " + classLoader.toString());
			}
			else if (classLoader.getClass().getName().startsWith("com.bradetec.mf.framework.agent.ClassLoaderFactory$DelegateLoader"))
			{
				writer.write(indent + "+ <sonic delegate/shared loader> " + classLoader.toString());
			}
			else if (classLoader.getClass().getName().startsWith("com.bradetec.mf.framework.agent.ClassLoaderFactory$DelegatingLoader"))
			{
				writer.write(indent + "+ <sonic delegating/private loader> " + classLoader.toString());			
			}
			else
			{
				writer.write(indent + "+ <system loader> " + classLoader.getClass().getName());
			}
			writer.write(NEWLINE);
			
			if (classLoader.getClass().getName().startsWith("com.bradetec.mf.framework.agent.ClassLoaderFactory$DelegatingLoader"))
			{
				writer.write(indent + "  + <depends on>");
				writer.write(NEWLINE);
				// use reflection here since the classloader classes could be different
				Class delegatingLoaderClass = classLoader.getClass();
				// Reflection calls getDelegateLoaderNames on whatever class the loader actually
				// has, which need not be the DelegatingLoader class visible here.
				Method getDelegateLoaderNamesMethod = delegatingLoaderClass.getMethod("getDelegateLoaderNames");
				String[] delegates = (String[])getDelegateLoaderNamesMethod.invoke(classLoader);
				if (delegates == null || delegates.length == 0)
				{
					writer.write(indent + "    - <none>");
					writer.write(NEWLINE);
				}
				else
				{ 
					for (int i = 0; i < delegates.length; i++)
					{
						writer.write(indent + "    - [" + delegates[i] + ']');
						writer.write(NEWLINE);
					}
				}
			}

			if (classLoader instanceof URLClassLoader)
			{
				writer.write(indent + "  + <urls>");
				writer.write(NEWLINE);
				URL[] urls = ((URLClassLoader)classLoader).getURLs();
				for (int i = 0; i < urls.length; i++)
				{
					writer.write(indent + "    - " + urls[i].toExternalForm());
					writer.write(NEWLINE);
				}
			}
		}
		
		/**
		 * A missing level counts as 0; the shared tracer is closed only when this instance goes
		 * from traced to 0 while the other is already 0, e.g. classes 7 -> 0 with resources 0
		 * closes it, but with resources 5 it stays open.
		 */
		private int parseTraceLevel(String doiID, HashMap parameters, StringBuffer buffer, int currentTraceMask, int otherTraceMask)
			throws Exception
		{
			String traceLevel = (String)parameters.get("integerTraceLevel");
			if (traceLevel == null)
				traceLevel = new String("0");
			
			int traceMask = Integer.parseInt(traceLevel);
			
			// close the shared tracer once neither instance is traced any more
			if (traceMask == SDF_TRACE_NOTHING && currentTraceMask > SDF_TRACE_NOTHING && otherTraceMask == SDF_TRACE_NOTHING && m_tracer != null)
			{
				m_tracer.close();
				m_tracer = null;
			}
			
			// A non-zero level opens the tracer if needed, reports its file path and writes a
			// start line; a negative level is returned and stored but disables tracing because
			// trace checks require a mask above 0.
			if (traceMask > SDF_TRACE_NOTHING)
			{
				if (m_tracer == null)
				{
					m_tracer = m_diagnosticsContext.getTracer();
				}
				
				buffer.append("Trace file for \"").append(m_subsystemName).append("\" [").append(doiID).append("] is \"").append(m_tracer.getFilePath()).append('"');
				
				m_tracer.trace("Start tracing " + m_subsystemName + "." + doiID + " with tracing level " + traceLevel, false);
			}
			
			return traceMask;
		}
		
		private void traceLoading(String traceMessage)
		{
			// Reading m_tracer once into a local keeps a concurrent close that sets the field to
			// null from causing a failure between the check and the call.
			ITracer tracer = m_tracer;
			if (tracer != null)
			{
				try
				{
				    tracer.trace(traceMessage, false);
				}
				catch (IOException e)
				{
				    e.printStackTrace();
				}
			}
		}
	}
}
