package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFactory;

import java.util.Map;

/**
 *  Factory implementation for MF_CONTAINER plugin
 */
public class ContainerPluginFactory extends MFChildPluginFactory
{          
    /**
     * plugin type definitions
     */
    private static final Object[][] ATTRIBUTES =
    {   // plugin type
        { "TYPE", "MF_CONTAINER" },
        // display name for type
        { "DISPLAY_TYPE", "Container" },
        // mark as runtime root type plugin
        { "RUNTIME_ROOT", Boolean.TRUE },
        // mark it as child bearing
        { "CHILD_BEARING", Boolean.TRUE }        
    };
    /** default c'tor */
    public ContainerPluginFactory()
    {
        // Marks containers as runtime roots that have children. The child factories below supply
        // the plugin types allowed under a container.
        getAttributes().put( ATTRIBUTES );
    }

    /**
     * create list of child factories
     */
    protected IPluginFactory[] createChildFactories()
    {
        // Each child type a container can hold needs an entry here. A component type that is left
        // out gets no matching factory among this container's children.
        return new IPluginFactory[] 
        {
            // component plugin
            new ComponentPluginFactory(),
            // agent manager
            new AgentManagerPluginFactory(),
            // directory service
            new DirectoryServicePluginFactory(),
            // activation daemon
            new ActivationDaemonPluginFactory(),            
            // generic component
            new GenericComponentPluginFactory(),
            // collections monitor
            new CollectionsMonitorPluginFactory()
        };
    }

    /**
     * Returns a new instance of the ContainerPlugin
     */
    public IPlugin newInstance( IPluginContext context, String name, Map attributes ) 
        throws Exception
    {
        // Builds the container plugin itself. Its children come from the factories listed above.
        return new ContainerPlugin( context, name, attributes );
    }
}
