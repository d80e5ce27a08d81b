package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.plugin.IConfigPluginFactory;
import com.bradetec.ma.plugin.IContainerExtensionFactory;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.PluginClassLoader;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.gui.config.ext.TestExtensionFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides container extension support for dynamic configuration.  Extension factories
 * are loaded from the directory service and can be looked up by type and version or
 * filtered by component.
 */
public class ExtensionSupport 
{
	//
	// MEMBERS
	//	
    public static final boolean TEST_EXTENSION = System.getProperty("testContainerExtensions", "false").equalsIgnoreCase("true");
	
	private String m_cVersion;
	
	private List m_features;

	// directory service locations for extension definitions
	private static final String MF_LIBRARY_BASE =       "/_MFLibrary/";
	/**
	 * Extensions are read from "/_MFLibrary/plugins/extensions".
	 */
	private static final String MF_LIBRARY_PLUGINS =    MF_LIBRARY_BASE + "plugins";
	private static final String MF_LIBRARY_EXTENSIONS = MF_LIBRARY_PLUGINS + "/extensions";
	
	// query attribute names
	private static final String CONTAINER_TYPE = "MF_CONTAINER";
	
	private static final AttributeName FACTORY_CLASS = new AttributeName( "FACTORY_CLASS" );
	private static final AttributeName FACTORY_CLASSPATH = new AttributeName( "FACTORY_CLASSPATH" );
	private static final AttributeName CONTAINER_PRODUCT_VERSION = new AttributeName( "CONTAINER_PRODUCT_VERSION" );
	private static final AttributeName CONTAINER_CONFIG_VERSION = new AttributeName( "CONTAINER_CONFIG_VERSION" );
	
	//
	// CONSTRUCTORS
	//

	/**
	 * All extensions
	 */	
	public ExtensionSupport()
	{
		this (null);
	}
	
	/**
	 * Extensions for a single config version only
	 * 
	 * @param configVersion
	 */
	public ExtensionSupport( String configVersion )
	{
		m_cVersion = configVersion;
		m_features = new ArrayList();
	}
	
	// setup query and get all features into a data structure
	public void init( IPluginContext ctx ) throws Exception
	{
		IDirectoryAdminService dirService = (IDirectoryAdminService)ctx.getConnectionInfo().getDirectoryService();
		
		// Starts empty so a failed lookup below just loads nothing instead of leaving null.
		IDirElement[] results = new IDirElement[0];	// no results
		
		try
		{
			results = dirService.getAllElements( MF_LIBRARY_EXTENSIONS, false );
		}
		catch (DirectoryServiceException ex)
		{
			// notify user that no extension jars were loaded
			MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to load extensions from '" + MF_LIBRARY_EXTENSIONS + "'. Check to see if extensions directory is missing.", ex, false);
		}
	            
		// Each element is loaded separately; one failure is reported and the rest still load.
		for (int rIndx = 0; rIndx < results.length; rIndx++)
		{
			try
			{	 				
				// Get the class		
	            
				String factoryClassName = (String)results[rIndx].getAttribute( FACTORY_CLASS );
				String factoryClassPath = (String)results[rIndx].getAttribute( FACTORY_CLASSPATH );
				String compProdVersion = (String)results[rIndx].getAttribute( CONTAINER_PRODUCT_VERSION );
				String compConfigVersion = (String)results[rIndx].getAttribute( CONTAINER_CONFIG_VERSION );
				
				// With a config version filter, other versions are skipped; an element with no
				// config version then throws and is reported as a load failure.
				if (m_cVersion != null && !compConfigVersion.equals(m_cVersion) )
					continue;
	
				// Use the container plugin factory's class loader if one is available
				IConfigPluginFactory descriptor = ctx.getLibrary().getChildConfigPluginFactory(CONTAINER_TYPE, compConfigVersion, compProdVersion);
	
	            // Falls back to this class's loader when no matching container plugin factory
	            // exists.
	            ClassLoader loader = getClass().getClassLoader();
                
				if (descriptor != null)
				{
					loader = descriptor.getClass().getClassLoader();
				}

	            // build urls for plugin class loading
	            if (loader instanceof PluginClassLoader)
	            {
	                ((PluginClassLoader)loader).buildURLs(factoryClassPath, ctx.getConnectionInfo());
	            }					
				
				// Initialises the class and builds a new instance, so a factory needs a public
				// no-argument constructor.
				IContainerExtensionFactory factory = (IContainerExtensionFactory) Class.forName(
						factoryClassName, true, loader).newInstance();
				
				System.out.println(factory);
				
				m_features.add(factory);
			}
			catch( Throwable tex )
			{				
				String msg = "Could not load extension factory: " 
					+ (String)results[rIndx].getAttribute( FACTORY_CLASSPATH );
				
				MgmtConsole
				.getMgmtConsole()
				.notifyMessage(3, msg, tex, true);
			}
		}

        // if test extension flags set, manually load the test extension
        if (TEST_EXTENSION) {
            // The test factory is added after the directory-loaded ones, even when loading failed.
            m_features.add(new TestExtensionFactory());
        }
	}

	// releases the loaded factories
	public void cleanup() throws Exception
	{				
		m_features.clear();
		// After cleanup the list is null, so any later lookup throws a NullPointerException until
		// a new instance is made.
		m_features = null;		
	}


	/**
	 * Get all registered factories
	 */
	public IContainerExtensionFactory[] getFactories()
	{
		return (IContainerExtensionFactory[])m_features.toArray( new IContainerExtensionFactory[0] );
	}

	/**
	 * Get a specific type and version
	 * 
	 * @param type
	 * @param version
	 */
	public IContainerExtensionFactory getFactory(String type, String version)
	{
		Iterator iter = m_features.iterator();
        
        System.out.println("getFactory(" + type + ", " + version + ")");

		while (iter.hasNext())
		{
			IContainerExtensionFactory factory = (IContainerExtensionFactory)iter.next();

            System.out.println("factory (" + factory.getConfigType() + ", " + factory.getConfigVersion() + ")");
			// Returns the first match in load order; null if none. Both type and version must
			// match exactly.
			if (factory.getConfigType().equals(type) &&
				factory.getConfigVersion().equals(version))
			{
				return factory;
			}
		}
		
		return null;
	}
	
	/**
	 * Get all features applicable based on the parameters passed in.
	 * 
	 * @param componentName
	 * @param productVersion
	 * @param configVersion
	 */
	public IContainerExtensionFactory[] getFactories(String componentName, String productVersion, String configVersion)
	{
        System.out.println("getFactories(" + componentName + ", pV=" + productVersion + ", cV=" + configVersion + ")");
		List filteredFactories = new ArrayList();
		
		for( Iterator iter = m_features.iterator(); iter.hasNext();)
		{
			IContainerExtensionFactory factory = (IContainerExtensionFactory)iter.next();
			
			// Each factory decides for itself whether it applies; an empty array means none do.
			if (factory.isComponentDependent(componentName, productVersion, configVersion))
			{
				filteredFactories.add(factory);
			}
		}

		return (IContainerExtensionFactory[])filteredFactories.toArray( new IContainerExtensionFactory[0] );
	}
}
