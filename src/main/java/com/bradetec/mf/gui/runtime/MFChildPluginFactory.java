/*
 * Base class for the MF child runtime plugin factories. Its constructor puts the shared attributes
 * (config version, plugin revision, stateable and reloadable flags) before any subclass
 * constructor adds its own.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.AbstractRuntimePluginFactory;

public abstract class MFChildPluginFactory extends AbstractRuntimePluginFactory
{
	private static final Object[][] ATTRIBUTES = {
		{ "CONFIG_VERSION", "101" },
		{ "PLUGIN_REVISION", com.bradetec.mf.gui.config.MFPluginFactory.PLUGIN_REVISION },
		{ "STATEABLE", Boolean.TRUE },
		{ "RELOADABLE", Boolean.TRUE },	
	};
	
	public MFChildPluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}
}
