/*
 * Registers the generic component plugin type with its type, its display type and a dynamic
 * runtime flag. newInstance returns a new GenericComponentPlugin each time.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class GenericComponentPluginFactory extends MFChildPluginFactory
{
	private static final Object[][] ATTRIBUTES = {
		{ "TYPE", "MF_GENERIC_COMPONENT" },
		{ "DISPLAY_TYPE", "Generic Component" },
		{ "DYNAMIC_RUNTIME", new Boolean(true) }
	};


	public GenericComponentPluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}

	public IPlugin newInstance(IPluginContext context, String type, Map attr)
		throws Exception
	{
		return new GenericComponentPlugin(context, type, attr);
	}
}
