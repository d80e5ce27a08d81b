package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.runtime.ComponentPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * Base factory for MF_COMPONENT plugins
 */
public class ComponentPluginFactory extends MFChildPluginFactory
{
    /**
     * plugin type definitions
     */
    private static final Object[][] ATTRIBUTES =
    {   // plugin type
        { "TYPE", "MF_COMPONENT" },
        // display name for type
        { "DISPLAY_TYPE", "Component" }
    };
    /** default c'tor */
    public ComponentPluginFactory()
    {
        // Registers the MF_COMPONENT type attributes so plain components are recognised before
        // newInstance is called.
        getAttributes().put( ATTRIBUTES );
    }

    /**
     * Returns a new instance of the ComponentPlugin
     */
    public IPlugin newInstance( IPluginContext context, String name, Map attributes ) 
        throws Exception
    {
        // Plain components use the generic ComponentPlugin, with no subclass.
        return new ComponentPlugin( context, name, attributes );
    }
}
