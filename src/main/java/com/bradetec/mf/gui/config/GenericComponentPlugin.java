/*
 * Component plugin whose property sheet edits a generic component's configuration. It declares
 * config paths for the class path, class name and archive name attributes.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.ComponentPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigPath;

import java.util.Map;

public class GenericComponentPlugin extends ComponentPlugin
{
    // Config attributes
    public static final IConfigPath CLASSPATH  = ConfigFactory.createConfigPath("CLASSPATH");
    public static final IConfigPath CLASSNAME  = ConfigFactory.createConfigPath("CLASSNAME");
    public static final IConfigPath ARCHIVE_NAME  = ConfigFactory.createConfigPath("ARCHIVE_NAME");
  
    public GenericComponentPlugin(IPluginContext context, String name, Map properties)
    {
        super(context, name, properties);
    }
 
    /**
     * Builds a new dialog on each call, with the shared management console as its parent and this
     * plugin's model metadata.
     */
    public JPropSheetDialog getPropSheetDialog()
    {
        return new GenericComponentPropSheet(MgmtConsole.getMgmtConsole(), "generic.component", getModelMetaData());
    }
    
}
