/*
 * Registers the replication connections plugin type and creates its instances.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class DSReplicationConnectionsPluginFactory extends MFChildPluginFactory
{
    public static final String PLUGIN_TYPE  = "MF_REPLICATION_CONNECTION";
    public static final String DISPLAY_TYPE  = "Replication Connections";

    /**
     * Fixed attributes added in the constructor: the type is neither templatable nor creatable,
     * but it is upgradeable.
     */
    private static final Object[][] ATTRIBUTES =
    {
        { "TYPE",           PLUGIN_TYPE },
        { "DISPLAY_TYPE",   DISPLAY_TYPE },
        { "TEMPLATABLE",    Boolean.FALSE},
        { "UPGRADEABLE",    Boolean.TRUE},
        { "CREATABLE",      Boolean.FALSE},
    };

    public DSReplicationConnectionsPluginFactory()
    {
        super();

        getAttributes().put(ATTRIBUTES);
    }

    /**
     * Each call returns a new plugin, passing the namespace as its class argument.
     */
    public IPlugin newInstance(IPluginContext context, String namespace, Map attributes) throws Exception
    {
        return new DSReplicationConnectionsPlugin(context, namespace, attributes);
    }

}
