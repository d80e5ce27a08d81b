/*
 * Registers the component collection runtime plugin: the constructor adds its type, display name
 * and RUNTIME_ROOT flag to the factory attributes, and newInstance returns a
 * CollectionComponentPlugin for each context, instance name and attribute map.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 *   Plugin factory
 */
public class CollectionComponentPluginFactory 
    extends MFChildPluginFactory
{
    /**
     * Each row is a key and value pair put into the factory attributes as one set.
     */
    private static final Object[][] ATTRIBUTES =
    {
        {"TYPE",        "MF_COMPONENT_COLLECTION"},
        {"DISPLAY_TYPE",    "Component Collection"},
        {"RUNTIME_ROOT",  Boolean.TRUE}   // we are a top-level node, even if we are a child
    };

    public CollectionComponentPluginFactory()
    {
        getAttributes().put( ATTRIBUTES ); 
    }

     public IPlugin newInstance( IPluginContext context, String instanceName, Map attributes ) 
        throws Exception
    {
        return new CollectionComponentPlugin( context, instanceName, attributes );
    }
}
