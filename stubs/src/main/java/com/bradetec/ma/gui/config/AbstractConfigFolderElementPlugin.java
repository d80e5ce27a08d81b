// Stand-in for com.bradetec.ma.gui.config.AbstractConfigFolderElementPlugin of the management
// console: a configuration node shown as a folder that holds its configuration.
package com.bradetec.ma.gui.config;

import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

/**
 * The node's path is a folder; its configuration is the element "_Default" inside it (a path
 * that already names the element is kept).
 */
public abstract class AbstractConfigFolderElementPlugin extends AbstractConfigPlugin
{
    public static final String ELEMENT_NAME = "_Default";

    public AbstractConfigFolderElementPlugin(IPluginContext context, String path, Map attributes)
    {
        super(context, path, attributes);
    }

    public String _getPluginPath()
    {
        String path = getPluginPath();
        return path.endsWith("/" + ELEMENT_NAME) ? path : path + "/" + ELEMENT_NAME;
    }

    public String getPluginName()
    {
        String path = getPluginPath();
        if (path.endsWith("/" + ELEMENT_NAME))
        {
            path = path.substring(0, path.length() - ELEMENT_NAME.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
