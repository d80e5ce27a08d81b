/*
 * Plugin factory for container configurations. At construction it adds its type and display name
 * to the inherited attribute set, marking it not a component but templatable, a primary
 * configuration and upgradeable. newInstance builds a ContainerPlugin from the given context, key
 * and attributes.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class ContainerPluginFactory extends MFChildPluginFactory 
{	
	//
	// constants
	//
	public static final String PLUGIN_TYPE = "MF_CONTAINER";
	public static final String DISPLAY_TYPE = "Container";
        
    private static final Object[][] ATTRIBUTES = {
		{"TYPE", PLUGIN_TYPE},
		{"DISPLAY_TYPE", DISPLAY_TYPE},
        {"COMPONENT", Boolean.FALSE},  
        {"TEMPLATABLE", Boolean.TRUE},
        {"PRIMARY_CONFIGURATION", Boolean.TRUE},
        {"UPGRADEABLE", Boolean.TRUE}
	};		
    
	public ContainerPluginFactory()
	{   
		super();		
		getAttributes().put(ATTRIBUTES);		                        
	}
	
	public IPlugin newInstance(IPluginContext context, String key, Map attrs) throws Exception
	{
		return new ContainerPlugin(context, key, attrs);
	}	
	
}
