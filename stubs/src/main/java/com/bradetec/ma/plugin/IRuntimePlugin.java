// Stand-in for com.bradetec.ma.plugin.IRuntimePlugin of the management console: a node of the
// runtime tree.
package com.bradetec.ma.plugin;

public interface IRuntimePlugin extends IPlugin
{
    /** Invokes an operation of the node's runtime object. */
    public Object invokeAction(String action, Object[] parameters, String[] signature);
}
