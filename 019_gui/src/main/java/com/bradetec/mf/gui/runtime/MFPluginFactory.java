/*
 * Root runtime plugin factory whose constructor registers a fixed attribute table, typing the
 * plugin as the root and copying display type, product versions and revision from the config-side
 * factory of the same name.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.AbstractRuntimePluginFactory;
import com.bradetec.ma.plugin.IPluginFactory;

public class MFPluginFactory extends AbstractRuntimePluginFactory
{
    private static final Object [][]        ATTRIBUTES = 
    {
        { "TYPE"                     , "MF_ROOT_PLUGIN" },
        { "DISPLAY_TYPE"             , com.bradetec.mf.gui.config.MFPluginFactory.DISPLAY_TYPE },
        { "CONFIG_VERSION"           , "103" },
        { "PRODUCT_VERSIONS"         , com.bradetec.mf.gui.config.MFPluginFactory.PRODUCT_VERSIONS },
        { "PLUGIN_REVISION"          , com.bradetec.mf.gui.config.MFPluginFactory.PLUGIN_REVISION },
    };
    
    public MFPluginFactory()
    {
        getAttributes().put(ATTRIBUTES);
    }
    
    /**
     * Returns a fresh array of three child factories on each call, in the order listed.
     */
    protected IPluginFactory[] createChildFactories()
    {
      return new IPluginFactory[]
         {
            new ContainerPluginFactory(),
            new CollectionContainerPluginFactory(),
            new CollectionComponentPluginFactory()
         };
    }
}
