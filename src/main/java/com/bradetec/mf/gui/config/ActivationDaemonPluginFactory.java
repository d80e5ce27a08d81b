/*
 * Registers the activation daemon plugin type by adding identifying attributes to the factory when
 * it is constructed, and creates a new ActivationDaemonPlugin for each request.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.util.Map;

public class ActivationDaemonPluginFactory extends MFChildPluginFactory {
      
    public final static String PLUGIN_TYPE = "MF_ACTIVATION_DAEMON";
    public final static String DISPLAY_TYPE = "Activation Daemon";

    /**
     * These are key and value pairs put into the factory's attributes by the constructor: the type
     * id, the display name, and the templatable and upgradeable flags.
     */
    private static final Object[][] ATTRIBUTES = {
        {"TYPE", PLUGIN_TYPE},
        {"DISPLAY_TYPE", DISPLAY_TYPE},
        {"TEMPLATABLE", Boolean.TRUE},
        {"UPGRADEABLE", Boolean.TRUE},
    };

    public ActivationDaemonPluginFactory() {
        super();
        getAttributes().put(ATTRIBUTES);
    }

    /**
     * Each call returns a new plugin and passes the context, name and environment unchanged.
     */
    public IPlugin newInstance(IPluginContext pc, String name, Map env) throws Exception {
        // create the plug-in object
        return new ActivationDaemonPlugin(pc, name, env);
    }
}
