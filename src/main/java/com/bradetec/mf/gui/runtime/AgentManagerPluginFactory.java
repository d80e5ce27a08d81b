/*
 * Registers the agent manager runtime plugin: the constructor adds the MF_AGENT_MANAGER type and
 * its display name to the factory attributes, and newInstance builds an AgentManagerPlugin from
 * each context, instance name and attribute map.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 *   Plugin factory
 */
public class AgentManagerPluginFactory 
    extends MFChildPluginFactory
{
    private static final Object[][] ATTRIBUTES =
    {
        {"TYPE", "MF_AGENT_MANAGER"},
        {"DISPLAY_TYPE", "Agent Manager"}
    };

    public AgentManagerPluginFactory()
    {
        getAttributes().put( ATTRIBUTES );
    }

    public IPlugin newInstance( IPluginContext context, String instanceName, Map attributes ) 
        throws Exception
    {
        return new AgentManagerPlugin( context, instanceName, attributes );
    }
}
