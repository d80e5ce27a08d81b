/*
 * Registers the directory service plugin type with the console's plugin library. The constructor
 * merges a fixed attribute table into the inherited attributes: the type, the display name, and
 * flags marking the type upgradeable but neither templatable nor creatable. newInstance builds a
 * DirectoryServicePlugin from the given context, type name and creation attributes.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class DirectoryServicePluginFactory
	extends MFChildPluginFactory
{
	public static final String PLUGIN_TYPE = "MF_DIRECTORY_SERVICE";
	public static final String DISPLAY_TYPE = "Directory Service";
	
	private static final Object[][] ATTRIBUTES =
	{
		{ "TYPE", PLUGIN_TYPE },
 	    { "DISPLAY_TYPE", DISPLAY_TYPE },
		{ "TEMPLATABLE", Boolean.FALSE },
 	    { "UPGRADEABLE", Boolean.TRUE },
 	    { "CREATABLE", Boolean.FALSE },
	};
	

	public DirectoryServicePluginFactory()
	{
		super();
		getAttributes().put(ATTRIBUTES);
	}
	
	/**
	 * @see com.bradetec.ma.plugin.IPluginFactory#newInstance(IPluginContext, String, Map)
	 */
	public IPlugin newInstance(IPluginContext pluginContext, String typeName, Map createAttrs)
	throws Exception
	{
		// Being in the same package, the factory can call the plugin's package-scope constructor.
		return (new DirectoryServicePlugin(pluginContext, typeName, createAttrs));
	}
}
