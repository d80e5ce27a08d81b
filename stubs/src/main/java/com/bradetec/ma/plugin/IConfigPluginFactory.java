// Stand-in for com.bradetec.ma.plugin.IConfigPluginFactory of the management console: a factory
// of configuration plugins.
package com.bradetec.ma.plugin;

public interface IConfigPluginFactory extends IPluginFactory
{
}
