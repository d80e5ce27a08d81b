// Stand-in for com.bradetec.ma.plugin.IRuntimeContext of the management console: the runtime side
// of the plugin context.
package com.bradetec.ma.plugin;

import com.bradetec.mf.jmx.client.IRemoteMBeanServer;

public interface IRuntimeContext
{
    /** The management connection to the domain's MBean servers, or null when offline. */
    public IRemoteMBeanServer getMBeanServer();

    /** The runtime plugin factory of a config type, or null. */
    public IRuntimePluginFactory getPluginFactory(String type, String configVersion, String productVersion);
}
