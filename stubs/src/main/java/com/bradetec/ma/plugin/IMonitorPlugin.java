// Stand-in for com.bradetec.ma.plugin.IMonitorPlugin of the management console: something the
// console's monitor dialog can show views of.
package com.bradetec.ma.plugin;

public interface IMonitorPlugin
{
    public String getPluginName();

    public String getPluginPath();

    /** The names of the monitor views it has. */
    public String[] getAllSupportedMonitors();

    public boolean isMonitorSupported(String name);

    /** The model of the named monitor view, or null. */
    public Object getMonitorModel(String name);

    /** The plugin it belongs to. */
    public IPlugin getParent();
}
