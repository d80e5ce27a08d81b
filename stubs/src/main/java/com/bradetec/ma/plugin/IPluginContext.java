// Stand-in for com.bradetec.ma.plugin.IPluginContext of the management console: what a plugin
// reaches of the console: its connection, its config and runtime sides, its workspace window.
package com.bradetec.ma.plugin;

import com.bradetec.ma.gui.WorkspaceWindow;
import com.bradetec.ma.gui.domain.ConnectionInfo;

public interface IPluginContext
{
    public IConfigContext getConfigContext();

    public IRuntimeContext getRuntimeContext();

    public ConnectionInfo getConnectionInfo();

    public WorkspaceWindow getWorkspace();

    /** The plugin factories the console has loaded. */
    public PluginLibrary getLibrary();
}
