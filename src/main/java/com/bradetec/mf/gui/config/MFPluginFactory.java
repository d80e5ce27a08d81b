/*
 * Root plugin factory that describes the product plugin through its attribute table and supplies
 * the child factories for each component type. The display type and the product family ID both
 * come from the product name, and the revision comes from the build number. All three are read
 * once when the class loads.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.AbstractConfigPluginFactory;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mf.gui.Version;

public class MFPluginFactory extends AbstractConfigPluginFactory
{

	public static final String PLUGIN_TYPE = "MF_ROOT_PLUGIN";
	public static final String DISPLAY_TYPE = Version.getProductName();
	public static final String CONFIG_VERSION = "101";
	
	// product version(s) the plugin works with
	public static final String[] PRODUCT_VERSIONS =
	{ "3.0" };

	public static final String PLUGIN_REVISION = Version.getBuildNumber();

	private static final Object[][] ATTRIBUTES =
	{ { "TYPE", PLUGIN_TYPE }, { "DISPLAY_TYPE", DISPLAY_TYPE },
  // config type/version
			{ "CONFIG_VERSION", CONFIG_VERSION },
			// supported product version(s)
			{ "PRODUCT_VERSIONS", PRODUCT_VERSIONS },
			// plugin release/revision
			{ "PLUGIN_REVISION", PLUGIN_REVISION },
			// id that represents a family of related products
			{ "PRODUCT_FAMILY_ID", DISPLAY_TYPE } };

	public MFPluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}
	
	/**
	 * Builds a new array of factory instances on every call. Children extending
	 * MFChildPluginFactory, such as GenericComponentPluginFactory, take CONFIG_VERSION and
	 * PLUGIN_REVISION from this class.
	 */
	protected IPluginFactory[] createChildFactories()
	{
		return new IPluginFactory[]
		{
			new ContainerPluginFactory(),
			new CollectionContainerPluginFactory(),
			new CollectionComponentPluginFactory(),
			new ActivationDaemonPluginFactory(),
			new DirectoryServicePluginFactory(),
			new AgentManagerPluginFactory(),
			new GenericComponentPluginFactory(),
			new CollectionsMonitorPluginFactory()
		};

	}

}
