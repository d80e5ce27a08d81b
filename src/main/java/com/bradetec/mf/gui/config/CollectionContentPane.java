/*
 * Base table pane listing a collection's members, supplying two context menu entries: one deletes
 * the selected member and one jumps to its configuration. Deletion reads the runtime ID from the
 * selected row. It picks container or component paths by whether the owning plugin is a
 * CollectionContainerPlugin. It then removes that key from the parent bean's map, stores the
 * parent and refreshes the plugin. Both actions read the selection from the pane's table at the
 * moment they fire.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.GoToConfigurationAction;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public abstract class CollectionContentPane extends ConfigBeanTableContentPane
{
    /**
     * Constructor.
     * @param plugin
     */
    public CollectionContentPane( IPlugin plugin )
    {
        super( plugin );
    }

    /**
     * Menu type 4 yields the delete item and type 5 the go-to item, each as a one-element array;
     * any other type returns null, so callers must accept a null array.
     */
    public JComponent[] getMenuItems( int menuType )
    {
        switch ( menuType )
        {
            case 4 :
                return new JComponent[] { new JBasicMenuItem( new DeleteAction( this ) ) };

            case 5 :
                // The go-to entry wraps GoToComponentAction in GoToConfigurationAction, both tied
                // to this pane's plugin.
                return new JComponent[] { new JBasicMenuItem( new GoToConfigurationAction(
                    getPlugin(), new GoToComponentAction( this, getPlugin() ) ) ) };

            default :
                return null;
        }
    }

    static class DeleteAction extends BasicGuiAction
    {
        private final CollectionContentPane pane;

        public DeleteAction( CollectionContentPane pane )
        {
            super( "CollectionContentPane.delete" );
            this.pane = pane;
        }

        public void actionPerformed( ActionEvent event )
        {
            // The row model must be a ConfigBeanModel; its data supplies the runtime ID that keys
            // the entry in the parent collection.
            int row = pane.getTable().getSelectedRow();
            IModelTableModel model = (IModelTableModel) pane.getTable().getModel();
            ConfigBeanModel cm = (ConfigBeanModel) model.getRowModel( row );
            IAttributeMap cb = cm.getData();

            IConfigPath pathRT = pane.getPlugin() instanceof CollectionContainerPlugin ?
            // check if we are proccessing a container
                CollectionPlugin.CONTAINER_RUNTIME_ID :
                // else the parent is a component
                CollectionPlugin.COMPONENT_RUNTIME_ID;

            // This runtime ID string is the key later removed from the parent's CONTAINERS or
            // COMPONENTS map.
            String rtName = (String) cb.getAttribute( pathRT );

            IConfigPlugin plugin = (IConfigPlugin) pane.getPlugin();

            IConfigPath pathRef = pane.getPlugin() instanceof CollectionContainerPlugin ?
            // check if we are proccessing a container
                CollectionPlugin.CONTAINERS :
                // else the parent is a component
                CollectionPlugin.COMPONENTS;

            // retrieve the collection holding the entry to remove
            cm = (ConfigBeanModel) plugin.getModel();

            // The plugin's own model holds the parent bean that owns the collection map, unlike
            // the row model read above.
            IConfigBean cbParent = (IConfigBean) cm.getData();

            IAttributeMap components = (IAttributeMap) cbParent.getAttribute( pathRef );

            try
            {
                // The removal is persisted only by the store call; if either call throws, the
                // error is shown and the refresh below still runs.
                components.removeAttribute( rtName );
                cbParent.getConfigServer().storeConfigElement( cbParent );
            }
            catch ( ConfigServiceException cse )
            {
                MgmtConsole.displayMessage( 4,
                    "Error in DeleteAction.", cse, true );
            }

            plugin.refresh();
        }
    }

    static class GoToComponentAction extends BasicPluginAction
    {
        private final CollectionContentPane pane;

        public GoToComponentAction( CollectionContentPane pane, IPlugin plugin )
        {
            super( plugin, null );
            this.pane = pane;
        }

        public void actionPerformed( ActionEvent event )
        {
            int row = pane.getTable().getSelectedRow();
            IConfigBean comp = (IConfigBean) pane.getTable().getValueAt( row, 0 );
            String configName = comp.getName();
            // A name ending in _Default is cut back to the part before its last slash, so
            // "grp/item_Default" navigates to "grp"; other names are used unchanged.
            if ( configName.endsWith( "_Default" ) )
            {
                configName = configName.substring( 0, configName.lastIndexOf( '/' ) );
            }
            getContext().getWorkspace().goToConfiguration( configName, true );
        }

    }

}
