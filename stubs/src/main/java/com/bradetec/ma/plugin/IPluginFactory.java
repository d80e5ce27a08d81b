// Stand-in for com.bradetec.ma.plugin.IPluginFactory of the management console: makes the plugins
// of one type.
package com.bradetec.ma.plugin;

import java.util.Map;

public interface IPluginFactory
{
    public PluginAttributes getAttributes();

    /** The factories of the types that may stand below this one. */
    public IPluginFactory[] getChildFactories();

    public IPlugin newInstance(IPluginContext context, String name, Map attributes) throws Exception;
}
