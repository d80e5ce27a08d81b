/*
 * Root runtime plugin factory. Its attributes reuse the display type, product versions and
 * revision from the config package's MFPluginFactory, which is written fully qualified because it
 * shares this class's simple name. createChildFactories supplies the container and collection
 * factories.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.AbstractRuntimePluginFactory;
import com.bradetec.ma.plugin.IPluginFactory;

public class MFPluginFactory extends AbstractRuntimePluginFactory
{
	private static final Object[][] ATTRIBUTES = {
		{ "TYPE", "MF_ROOT_PLUGIN" },
		{ "DISPLAY_TYPE", com.bradetec.mf.gui.config.MFPluginFactory.DISPLAY_TYPE },
		{ "CONFIG_VERSION", "101" },
		{ "PRODUCT_VERSIONS", com.bradetec.mf.gui.config.MFPluginFactory.PRODUCT_VERSIONS },
		{ "PLUGIN_REVISION", com.bradetec.mf.gui.config.MFPluginFactory.PLUGIN_REVISION },
	};

	public MFPluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}


	/**
	 *	Create instances of the child plugin factories
	 */
	protected IPluginFactory[] createChildFactories()
	{
		// Each call returns a new array holding new instances of the three child factories.
		return new IPluginFactory[]
		{
			new ContainerPluginFactory(),
			new CollectionContainerPluginFactory(),
			new CollectionComponentPluginFactory()
		};
	}
}
