/*
 * Base plugin for collection nodes in the configuration tree. It defines the attribute paths
 * shared by the collection code, opens CollectionPropSheet as its property dialog, offers an add
 * menu item and never expands. After each update it asks the workspace, through Helper.invoke, to
 * refresh the collection state for this plugin's path.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.gui.config.action.CollectionAddAction;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigPath;

import java.util.Map;

import javax.swing.JComponent;

public abstract class CollectionPlugin extends AbstractConfigPlugin
{
    public static final IConfigPath COMPONENTS = ConfigFactory.createConfigPath( "COMPONENTS" );
    public static final IConfigPath CONTAINERS = ConfigFactory.createConfigPath( "CONTAINERS" );
    /**
     * Each entry path is the matching list path extended by an "entry" segment.
     */
    public static final IConfigPath COMPONENTS_COMPONENT =
                    ConfigFactory.createConfigPath( COMPONENTS ).append( "entry" );
    public static final IConfigPath CONTAINERS_CONTAINER =
                    ConfigFactory.createConfigPath( CONTAINERS ).append( "entry" );
    public static final IConfigPath CONFIG_REF = ConfigFactory.createConfigPath( "CONFIG_REF" );

    /**
     * The runtime ID paths name the attribute that keys each member; the content pane's delete
     * action reads one of them from the selected row.
     */
    public static final IConfigPath CONTAINER_RUNTIME_ID = ConfigFactory
        .createConfigPath( "CONTAINER_RUNTIME_ID" );
    public static final IConfigPath COMPONENT_RUNTIME_ID = ConfigFactory
        .createConfigPath( "COMPONENT_RUNTIME_ID" );

    CollectionPlugin( IPluginContext context, String parentPath, Map externalConfig )
    {
        super( context, parentPath, externalConfig );
    }

    public JPropSheetDialog getPropSheetDialog()
    {
        return new CollectionPropSheet( MgmtConsole.getMgmtConsole(), getModelMetaData() );
    }

    public boolean expand()
    {
        return false;
    }

    public JComponent[] getPluginMenuItems()
    {
        return new JComponent[] { new JBasicMenuItem( new CollectionAddAction( this ) ) };
    }

    public void onUpdated()
    {
        // The superclass update runs first, then the workspace refresh is handed to Helper.invoke
        // rather than run inline.
        super.onUpdated();

        Helper.invoke( new Runnable()
        {
            public void run()
            {
                CollectionPlugin.this.getPluginContext().getWorkspace().updateCollectionState(
                    CollectionPlugin.this.getPluginPath() );
            }
        } );
    }
}
