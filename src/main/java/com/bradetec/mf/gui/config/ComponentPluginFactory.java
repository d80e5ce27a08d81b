/*
 * Abstract plugin factory that adds TYPE "MF_COMPONENT" and DISPLAY_TYPE "Component" to its
 * inherited attribute set when constructed. Its newInstance returns null unless a subclass
 * overrides it.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public abstract class ComponentPluginFactory extends MFChildPluginFactory 
{	
	//
	// constants
	//
	public static final String PLUGIN_TYPE = "MF_COMPONENT";
	public static final String DISPLAY_TYPE = "Component";
	private static final Object[][] ATTRIBUTES = {
		{"TYPE", PLUGIN_TYPE},
		{"DISPLAY_TYPE", DISPLAY_TYPE}
	};		
    
	public ComponentPluginFactory()
	{   
		super();		
		getAttributes().put(ATTRIBUTES);		                        
	}
	
	public IPlugin newInstance(
    	IPluginContext context, String name, Map factoryattrs) throws Exception
    {
        return null;
    }
		
}
