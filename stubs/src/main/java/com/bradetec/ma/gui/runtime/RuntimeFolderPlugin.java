// Stand-in for com.bradetec.ma.gui.runtime.RuntimeFolderPlugin of the management console: a folder
// of the runtime tree.
package com.bradetec.ma.gui.runtime;

import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class RuntimeFolderPlugin extends AbstractRuntimePlugin
{
    public RuntimeFolderPlugin(IPluginContext context, String name, Map attributes)
    {
        super(context, name, attributes);
    }

    public boolean expand()
    {
        return true;
    }
}
