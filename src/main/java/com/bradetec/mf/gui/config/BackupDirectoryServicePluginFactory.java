/*
 * Registers the backup directory service plugin type with fixed attributes and builds one
 * BackupDirectoryServicePlugin per request.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * 
 * The plugin factory class for editing the backup state of a given 
 * DirectoryService plugin.
 *
 */
public class BackupDirectoryServicePluginFactory extends MFChildPluginFactory
{
	
	public static final String SHARED_PLUGIN_TYPE = "MF_BACKUPDS_SHARED";
	public static final String PLUGIN_TYPE = "MF_BACKUP_DIRECTORY_SERVICE";
	public static final String DISPLAY_TYPE = "Backup Directory Service";

	/**
	 * CREATABLE false and CHILD_BEARING false mean these plugins are not offered for direct
	 * creation and take no children.
	 */
	private static final Object[][] ATTRIBUTES = {
		{"TYPE"			, PLUGIN_TYPE},
		{"DISPLAY_TYPE"	, DISPLAY_TYPE},	
		{"COMPONENT"			, Boolean.TRUE},
		{"UPGRADEABLE"			, Boolean.TRUE},
		{"CHILD_BEARING", Boolean.FALSE},
		{"CREATABLE", Boolean.FALSE}
		};



	public BackupDirectoryServicePluginFactory() {
		
		getAttributes().put(ATTRIBUTES);	
	}//ctor
	
	/**
	 * @see com.bradetec.ma.plugin.IPluginFactory#newInstance(IPluginContext, String, Map)
	 */
	public IPlugin	newInstance(
		IPluginContext context,
		String path,
		Map defaults)
		throws Exception
	{
		// The requested path becomes the plugin's name, and the defaults pass through unchanged.
		return new BackupDirectoryServicePlugin(context, path, defaults);
	}//newInstance


}
