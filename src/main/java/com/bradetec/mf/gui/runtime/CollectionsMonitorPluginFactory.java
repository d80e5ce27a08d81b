package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * Factory for CollectionsMonitorPlugin plugin
 */
public class CollectionsMonitorPluginFactory extends MFChildPluginFactory
{
    /**
     * TYPE identifies this plugin kind, and DISPLAY_TYPE is the name shown to the user.
     */
    private static final Object[][] ATTRIBUTES =
    {   // plugin type
        { "TYPE", "MF_COLLECTION_MONITOR" },
        // display name for type
        { "DISPLAY_TYPE", "Collections Monitor" }
    };
    /** default c'tor */
    public CollectionsMonitorPluginFactory()
    {
        // The type attributes are registered when the factory is built, so they are in place
        // before any instance is created.
        getAttributes().put( ATTRIBUTES );
    }    

    /**
     * Returns a new instance of the CollectionsMonitorPlugin
     */
    public IPlugin newInstance( IPluginContext context, String name, Map attributes ) 
        throws Exception
    {
        // The attributes map is passed on as the plugin map argument of the plugin constructor.
        return new CollectionsMonitorPlugin( context, name, attributes );
    }

}
