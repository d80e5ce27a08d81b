/*
 * Registers the activation daemon runtime plugin: the constructor adds its TYPE and DISPLAY_TYPE
 * attributes to the factory's attribute set, and newInstance builds an ActivationDaemonPlugin from
 * the given context, instance name and attribute map.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 *   Plugin factory
 */
public class ActivationDaemonPluginFactory 
    extends MFChildPluginFactory
{
    private static final Object[][] ATTRIBUTES =
    {
        {"TYPE", "MF_ACTIVATION_DAEMON"},
        {"DISPLAY_TYPE", "Activation Daemon"}
    };

    public ActivationDaemonPluginFactory()
    {
        getAttributes().put( ATTRIBUTES );
    }

    public IPlugin newInstance( IPluginContext context, String instanceName, Map attributes ) 
        throws Exception
    {
        return new ActivationDaemonPlugin( context, instanceName, attributes );
    }
}
