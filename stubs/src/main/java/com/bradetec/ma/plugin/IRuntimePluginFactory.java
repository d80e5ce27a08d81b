// Stand-in for com.bradetec.ma.plugin.IRuntimePluginFactory of the management console: a factory
// of runtime plugins.
package com.bradetec.ma.plugin;

import java.util.Map;

public interface IRuntimePluginFactory extends IPluginFactory
{
    /**
     * Makes the plugin of a runtime object: attributes holds its state under STATE; the plugin
     * gets the factory's attributes, the product version and those.
     */
    public IPlugin createPlugin(IPluginContext context, String name, String productVersion, Map attributes)
        throws Exception;
}
