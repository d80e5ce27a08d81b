// Stand-in for com.bradetec.ma.plugin.IPluginFilter of the management console: decides which
// elements a chooser shows.
package com.bradetec.ma.plugin;

public interface IPluginFilter
{
    /**
     * @param parent      the model of the parent node
     * @param properties  a HashMap describing the node: _FOLDER_NAME for folders, else
     *                    _ELEMENT_IDENTITY, TYPE and the element's meta attributes
     */
    public boolean isPluginVisible(Object parent, Object properties);
}
