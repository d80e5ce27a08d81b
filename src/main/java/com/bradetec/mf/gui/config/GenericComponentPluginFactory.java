/*
 * Registers the generic component plugin type and creates GenericComponentPlugin instances. Its
 * attribute table is added in the constructor, after the parent constructor has added the shared
 * child attributes.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class GenericComponentPluginFactory extends MFChildPluginFactory
{
    public static final String PLUGIN_TYPE = "MF_GENERIC_COMPONENT";
    public static final String DISPLAY_TYPE = "Generic Component";
    
    // creatable only when the system property is set to "true"
    private static final boolean SUPPORTED = System.getProperty("bradetec.ma.genericComponent", "false").equals("true") ? true : false;
    
    /**
     * CREATABLE follows the system property, which is read once when the class loads. For example,
     * -Dbradetec.ma.genericComponent=true enables creation, while any other value, including
     * "TRUE", leaves it false.
     */
    private static final Object[][] ATTRIBUTES =
    {
        {"TYPE", PLUGIN_TYPE},
        {"DISPLAY_TYPE", DISPLAY_TYPE},
        {"CREATABLE", new Boolean(SUPPORTED)},          
        {"TEMPLATABLE", Boolean.TRUE},
        {"UPGRADEABLE", Boolean.TRUE}
    };

    public GenericComponentPluginFactory()
    {
        getAttributes().put(ATTRIBUTES);
    }

    public IPlugin newInstance(IPluginContext context, String pluginID, Map props)throws Exception
    {
        return new GenericComponentPlugin(context, pluginID, props);
    }
    
    
}
