// Stand-in for com.bradetec.ma.plugin.IContainerExtensionFactory of the management console: makes
// and edits the configuration of a container extension.
package com.bradetec.ma.plugin;

import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;

public interface IContainerExtensionFactory
{
    public String getId();

    public String getDescription();

    public String getConfigType();

    public String getConfigVersion();

    public String getProductVersion();

    /** Whether the extension goes with a component of the given interface type. */
    public boolean isComponentDependent(String interfaceType, String modelRootType, String refType);

    /** Makes a new extension configuration for the given container configuration. */
    public IConfigBean createModel(IConfigBean container) throws ConfigServiceException;

    public JConfigDialog getPropertySheet(JConfigDialog parent, IPluginContext context) throws Exception;
}
