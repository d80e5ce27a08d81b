// Stand-in for com.bradetec.ma.plugin.IConfigPlugin of the management console: a node of the
// configuration tree.
package com.bradetec.ma.plugin;

import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigServer;

public interface IConfigPlugin extends IPlugin
{
    /** The config type of the node's configuration. */
    public IAttributeDescription getModelMetaData();

    /** Loads the node's configuration from the config server as its model. */
    public Object createModel(IConfigServer configServer, boolean refreshPlugin);

    /** Whether the configuration is a template (prototype). */
    public boolean isTemplatePrototype();

    public void deletePlugin(IConfigServer configServer) throws Exception;

    public void copyPlugin(IConfigServer configServer, String newPathName, Object context) throws Exception;

    public void renamePlugin(IConfigServer configServer, String newPathName) throws Exception;
}
