package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.ComponentPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigPath;

import java.util.Map;

/**
 * Agent Manager plugin class.
 */
public class AgentManagerPlugin extends ComponentPlugin {

    /**
     * Config attribute paths that AgentManagerPropSheet binds to its fields.
     */
    public static final IConfigPath FAULT_TOLERANCE_ROLE = ConfigFactory.createConfigPath("FAULT_TOLERANCE_ROLE");
    public static final IConfigPath FAULT_DETECTION_INTERVAL = ConfigFactory.createConfigPath("FAULT_DETECTION_INTERVAL");
    public static final IConfigPath MIN_POLL_THREADS = ConfigFactory.createConfigPath("MIN_POLL_THREADS");
    public static final IConfigPath MAX_POLL_THREADS = ConfigFactory.createConfigPath("MAX_POLL_THREADS");
    public static final IConfigPath ARCHIVE_NAME = ConfigFactory.createConfigPath("ARCHIVE_NAME");
    public static final IConfigPath CLASSPATH = ConfigFactory.createConfigPath("CLASSPATH");

    /**
     * Sole constructor, used by our factory.
     * @param ctx The plugin context, from the factory.
     * @param type The config type.
     * @param attributes The attributes, from the factory.
     */
    AgentManagerPlugin(IPluginContext ctx, String type, Map attributes) 
    {
        super(ctx, type, attributes);
    }


    /**
     * getPropSheetDialog creates an instance of the properties sheet
     *
     * @return a newly created property sheet
     */
    public JPropSheetDialog getPropSheetDialog()
    {
        return new AgentManagerPropSheet(
                        MgmtConsole.getMgmtConsole(), 
                        getModelMetaData());
    }
    
    
    /**
	 * Override from ComponentPlugin
	 * MFComponents never have children in the config tree.
	 */
    public boolean expand(){
    	
    	return false;    	
    }


}
