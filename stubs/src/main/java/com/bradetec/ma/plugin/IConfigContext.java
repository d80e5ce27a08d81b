// Stand-in for the configuration side of the management console's plugin context: the config
// server of the connection and the configuration plugin factories.
package com.bradetec.ma.plugin;

import com.bradetec.mx.config.IConfigServer;

public interface IConfigContext
{
    public IConfigServer getConfigServer();

    /** The configuration plugin factory of a config type, or null. */
    public IConfigPluginFactory getPluginFactory(String type, String configVersion, String productVersion);
}
