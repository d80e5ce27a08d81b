/*
 * Describes component collections to the plugin framework as type MF_COMPONENT_COLLECTION, shown
 * as "Component Collection" and not templatable, and creates a CollectionComponentPlugin for each
 * newInstance call.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * An <code>IPluginFactory</code> that creates <code>IPlugin</code>s
 * for component collections.
 */
public class CollectionComponentPluginFactory extends CollectionPluginFactory
{
	public static final String PLUGIN_TYPE = "MF_COMPONENT_COLLECTION";
	public static final String DISPLAY_TYPE = "Component Collection";

	/**
	 * Key and value pairs loaded into the factory's attributes by the constructor.
	 */
	private static final Object[][] ATTRIBUTES =
		{
			{"TYPE", PLUGIN_TYPE},
			{"DISPLAY_TYPE", DISPLAY_TYPE},
			{"TEMPLATABLE", Boolean.FALSE}};

	public CollectionComponentPluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}

	public IPlugin newInstance(IPluginContext context, String name, Map attributes) throws Exception
	{
		return new CollectionComponentPlugin(context, name, attributes);
	}

}
