/*
 * Describes container collections to the plugin framework as type MF_CONTAINER_COLLECTION, shown
 * as "Container Collection" and not templatable, and creates a CollectionContainerPlugin for each
 * newInstance call.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * An <code>IPluginFactory</code> that creates <code>IPlugin</code>s
 * for container collections.
 */
public class CollectionContainerPluginFactory extends CollectionPluginFactory
{
	public static final String PLUGIN_TYPE = "MF_CONTAINER_COLLECTION";
	public static final String DISPLAY_TYPE = "Container Collection";

	/**
	 * Key and value pairs loaded into the factory's attributes by the constructor.
	 */
	private static final Object[][] ATTRIBUTES =
		{
			{"TYPE", PLUGIN_TYPE},
			{"DISPLAY_TYPE", DISPLAY_TYPE},
			{"TEMPLATABLE", Boolean.FALSE}};

	public CollectionContainerPluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}

	public IPlugin newInstance(IPluginContext context, String name, Map attributes) throws Exception
	{
		return new CollectionContainerPlugin(context, name, attributes);
	}

}
