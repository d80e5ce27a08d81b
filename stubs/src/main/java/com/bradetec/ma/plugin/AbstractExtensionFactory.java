// Stand-in for com.bradetec.ma.plugin.AbstractExtensionFactory of the management console: the
// base of container extension factories.
package com.bradetec.ma.plugin;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

/**
 * createModel makes a new configuration of the factory's type and version in the container's
 * config server, under "/System/Container Extensions/CONTAINER/ID", and hands it to modelCreated.
 */
public abstract class AbstractExtensionFactory implements IContainerExtensionFactory
{
    public static final String EXTENSIONS_FOLDER = "/System/Container Extensions/";

    public boolean isComponentDependent(String interfaceType, String modelRootType, String refType)
    {
        return false;
    }

    public IConfigBean createModel(IConfigBean container) throws ConfigServiceException
    {
        IConfigServer server = container.getConfigServer();
        String containerName = container.getName().substring(container.getName().lastIndexOf('/') + 1);
        IConfigBean model = server.createConfigBean(EXTENSIONS_FOLDER + containerName + "/" + getId(),
                                                    getConfigType(), getConfigVersion(), false);
        modelCreated(model);
        return model;
    }

    /** Fills in a model just made; does nothing unless overridden. */
    public void modelCreated(IConfigBean model) throws ConfigServiceException
    {
    }

    public String toString()
    {
        return getId();
    }
}
