/*
 * Abstract base for child plugin factories; constructing one registers attributes marking the
 * plugin stateable and reloadable, with config version and revision shared with the root.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.AbstractRuntimePluginFactory;

public abstract class MFChildPluginFactory extends AbstractRuntimePluginFactory
{
    private static final Object [][]        ATTRIBUTES = 
    {
       { "CONFIG_VERSION"    , "103" },
       { "PLUGIN_REVISION"   , com.bradetec.mf.gui.config.MFPluginFactory.PLUGIN_REVISION },
       { "STATEABLE", Boolean.TRUE },
       { "RELOADABLE", Boolean.TRUE },
    };
    
    public MFChildPluginFactory()
    {
        getAttributes().put(ATTRIBUTES);
    }
}
