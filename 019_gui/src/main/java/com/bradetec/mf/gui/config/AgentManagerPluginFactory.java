/*
 * Supplies the Agent Manager plugin type. The constructor loads its type, display name and
 * template and upgrade flags into the inherited attribute table. newInstance then builds an
 * AgentManagerPlugin from the given context, name and configuration.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * 
 * Factory for generating plugins for Agent Manager.
 */
public class AgentManagerPluginFactory extends MFChildPluginFactory
{
    public static final String PLUGIN_TYPE = "MF_AGENT_MANAGER";
    public static final String DISPLAY_TYPE = "Agent Manager";
    
    /**
     * Each row is a key and value pair that the constructor loads into the attribute table as a
     * whole.
     */
    private static final Object[][] ATTRIBUTES =
    {
        { "TYPE",   PLUGIN_TYPE },
        { "DISPLAY_TYPE",   DISPLAY_TYPE },
        { "TEMPLATABLE",   Boolean.FALSE },
        { "UPGRADEABLE",   Boolean.TRUE }
    };
    
    public AgentManagerPluginFactory()
    {
        getAttributes().put(ATTRIBUTES);
    }
    
    public IPlugin newInstance( IPluginContext context, String name, Map configuration ) throws Exception
    {
        return new AgentManagerPlugin(context, name, configuration);
    }
}
