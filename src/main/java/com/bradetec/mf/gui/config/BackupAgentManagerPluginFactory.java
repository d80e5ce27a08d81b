/*
 * Registers the attributes of the backup agent manager type and creates a BackupAgentManagerPlugin
 * for each requested instance. A static helper tells whether a bean is of that type.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.IConfigBean;

import java.util.Map;

/**
 *  Factory for the BackupAgentManagerPlugin.
 */
public class BackupAgentManagerPluginFactory extends MFChildPluginFactory {

    /** Type identifier for Shared AM plugin. */
    public static final String SHARED_PLUGIN_TYPE = "MF_BACKUP_AGENT_MANAGER_SHARED";
    
    public static final String PLUGIN_TYPE = "MF_BACKUP_AGENT_MANAGER";
    public static final String DISPLAY_TYPE = "Backup Agent Manager";
    
    /**
     * Marks the type as a component that is upgradeable but not creatable, keyed by PLUGIN_TYPE
     * rather than SHARED_PLUGIN_TYPE.
     */
    private static final Object[][] ATTRIBUTES = {
        { "TYPE", PLUGIN_TYPE },
        { "DISPLAY_TYPE", DISPLAY_TYPE },
        { "COMPONENT", Boolean.TRUE },
        { "UPGRADEABLE", Boolean.TRUE },
        { "CREATABLE", Boolean.FALSE }
    };
    
    public BackupAgentManagerPluginFactory() {

        getAttributes().put(ATTRIBUTES);           
    }
    
    public IPlugin newInstance(IPluginContext context, String _pluginType, Map _typeAttributes) throws Exception {
        return new BackupAgentManagerPlugin(context, _pluginType,
                _typeAttributes);
    }

    public static boolean isBackupAgentManager(IConfigBean bean){
        String configTypeStr = bean.getConfigType().getName();

        // Exact, case-sensitive match on the config type name, so a bean of SHARED_PLUGIN_TYPE
        // yields false.
        if(configTypeStr.equals(PLUGIN_TYPE))
            return true;

        return false;
    }
}
