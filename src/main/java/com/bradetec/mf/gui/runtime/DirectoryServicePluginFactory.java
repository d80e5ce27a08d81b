/*
 * Registers the directory service plugin type, naming its type and display type and marking it not
 * reloadable. newInstance builds a new DirectoryServicePlugin for each request.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class DirectoryServicePluginFactory extends MFChildPluginFactory
{
	/**
	 * These entries are put after MFChildPluginFactory's own table, because the superclass
	 * constructor runs first.
	 */
	private static final Object[][] ATTRIBUTES = {
		{ "TYPE", "MF_DIRECTORY_SERVICE" },
		{ "DISPLAY_TYPE", "Directory Service" },
		{ "RELOADABLE", Boolean.FALSE },
	};


	public DirectoryServicePluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}

	public IPlugin newInstance(IPluginContext context, String type, Map attr)
		throws Exception
	{
		return new DirectoryServicePlugin(context, type, attr);
	}
}
