package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * Agent Manager Plugin Factory.
 *
 */
public class AgentManagerPluginFactory extends MFChildPluginFactory
{
	/** The config type handled by this factory. **/
	public static final String PLUGIN_TYPE = "MF_AGENT_MANAGER";
	/** Display name of the config type.
	 */
	public static final String DISPLAY_TYPE = "Agent Manager";


    /**
     * Descriptor for this type: upgradeable, but neither templatable nor creatable from the
     * console.
     */
    private static final Object[][] ATTRIBUTES =
    {
        { "TYPE", PLUGIN_TYPE },
        { "DISPLAY_TYPE", DISPLAY_TYPE },
        { "TEMPLATABLE", Boolean.FALSE },
        { "UPGRADEABLE", Boolean.TRUE },
        { "CREATABLE", Boolean.FALSE }
    };

	
	/**
	 * Our default constructor
	 *
	 */
    public AgentManagerPluginFactory()
    {
        // Registers the descriptor attributes once, when the factory is built.
        getAttributes().put( ATTRIBUTES );
    }

		
	/**
	 * Creates the agent manager plugin.
	 */
	public IPlugin newInstance( IPluginContext pCtx, String name, Map atts )
		throws Exception        
	{
		return new AgentManagerPlugin( pCtx, name, atts );
	}
    
	    
}
