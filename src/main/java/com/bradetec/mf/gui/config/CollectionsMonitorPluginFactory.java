/*
 * Registers the Collections Monitor plugin type: the constructor puts fixed attributes into the
 * inherited attribute table, and newInstance builds a CollectionsMonitorPlugin for each request.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * Factory for Collections Monitor plugins.
 */
public class CollectionsMonitorPluginFactory extends MFChildPluginFactory
{	
	public static final String PLUGIN_TYPE   = "MF_COLLECTION_MONITOR";
	public static final String DISPLAY_TYPE  = "Collections Monitor";

    /**
     * Each row is one attribute name and its value; the plugin type is marked as not templatable
     * and as upgradeable.
     */
    private static final Object[][] ATTRIBUTES =
	{	
        { "TYPE",            PLUGIN_TYPE },
		{ "DISPLAY_TYPE",    DISPLAY_TYPE },
		{ "TEMPLATABLE",     Boolean.FALSE },
		{ "UPGRADEABLE",     Boolean.TRUE},
	};						
	
	public CollectionsMonitorPluginFactory()
	{
		getAttributes().put(ATTRIBUTES);
	}	
    
    /**
     * Creates a Collections Monitor plugin instance.
     */
    public IPlugin newInstance(IPluginContext ctxt, String iconBase, Map attributeMap)	throws Exception 
	{	
		return new CollectionsMonitorPlugin(ctxt, iconBase, attributeMap);
	}

}
