/*
 * Plugs the replication connections node into the configuration tree. It declares the attribute
 * names and config paths for each connection entry, offers a menu item that adds a connection, and
 * supplies the property sheet and the table pane that lists connections. NewReplConnAction builds
 * an entry map from the directory service bean's REPLICATION_CONNECTIONS attribute and lets the
 * user fill it in a dialog. It then files the entry under its NAME, stores the bean and commits
 * when the server is transacted. The node is displayable only while its tree parent is a
 * DirectoryServicePlugin.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.tree.MutableTreeNode;

public class DSReplicationConnectionsPlugin extends AbstractConfigPlugin
{
    public static final String REPLICATION_CONNECTIONS_ATTR = "REPLICATION_CONNECTIONS"; 
    public static final String NAME_ATTR = "NAME"; 
    public static final String PROTOCOL_ATTR = "PROTOCOL"; 
    public static final String PRIMARY_ADDR_ATTR = "PRIMARY_ADDR"; 
    public static final String PRIMARY_PORT_ATTR = "PRIMARY_PORT"; 
    public static final String BACKUP_PORT_ATTR = "BACKUP_PORT"; 
    public static final String WEIGHT_ATTR = "WEIGHT"; 

    /**
     * Each path wraps one attribute name; the content pane and the add action read entry fields
     * through these paths.
     */
    public static final IConfigPath REPLICATION_CONNECTIONS = 
                                ConfigFactory.createConfigPath(REPLICATION_CONNECTIONS_ATTR);
    public static final IConfigPath NAME = 
                                ConfigFactory.createConfigPath(NAME_ATTR);
    public static final IConfigPath PROTOCOL  = 
                                ConfigFactory.createConfigPath(PROTOCOL_ATTR);
    public static final IConfigPath PRIMARY_ADDR = 
                                ConfigFactory.createConfigPath(PRIMARY_ADDR_ATTR);
    public static final IConfigPath PRIMARY_PORT = 
                                ConfigFactory.createConfigPath(PRIMARY_PORT_ATTR);
    public static final IConfigPath BACKUP_ADDR = 
                                ConfigFactory.createConfigPath("BACKUP_ADDR");
    public static final IConfigPath BACKUP_PORT = 
                                ConfigFactory.createConfigPath(BACKUP_PORT_ATTR);
    public static final IConfigPath WEIGHT = 
                                ConfigFactory.createConfigPath(WEIGHT_ATTR);
    /**
     * Path of a single entry inside the connections map: REPLICATION_CONNECTIONS followed by
     * entry.
     */
    public static final IConfigPath ENTRY = ConfigFactory.createConfigPath(REPLICATION_CONNECTIONS).append("entry");
    
    
    public DSReplicationConnectionsPlugin(IPluginContext context, String clazz,
            Map attributes)
    {
        super(context, clazz, attributes);
    }
    
    /**
     * Menu type 1 gets the add action, types 3 and 4 get null, and every other type falls back to
     * the superclass.
     */
    public JComponent[] getMenuItems(int menuType)
    {
        JComponent[] items = null;

        switch (menuType)
        {
            case 1:
                items = new JComponent[] { new JBasicMenuItem(new NewReplConnAction(this, this)) };
                break;
                
            case 3:
            case 4:
                break;

            default:
                items = super.getMenuItems(menuType);
        }

        return items;
    }
    
    /*
     * The plugin is always shown expanded.
     */
    public boolean expand()
    {
        return true;
    }
    
    public void setParent(MutableTreeNode newParent)
    {
        // Displayability is set from the new parent before the superclass links the node, so
        // placing it under anything other than a DirectoryServicePlugin makes it not displayable.
        setDisplayable(newParent instanceof DirectoryServicePlugin);
        super.setParent(newParent);
    }
    
    /**
     * Builds the sheet from the parent directory service plugin's bean. If the parent is not that
     * type or its model is not a ConfigBeanModel, the error is reported and null is returned.
     */
    public JPropSheetDialog getPropSheetDialog()
    {
        try
        {
            DirectoryServicePlugin dsPlugin = (DirectoryServicePlugin) this.getParent();
            ConfigBeanModel dsModel = (ConfigBeanModel) dsPlugin.getModel();
            IConfigBean dsBean = (IConfigBean)dsModel.getData();
            return new ReplicationConnectionsPropSheet(MgmtConsole.getMgmtConsole(), dsBean);
        }
        catch (Exception e)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, 
                "Cannot create DS Replication Parameters  property sheet", e, true);
        }
        
        return null;
    }
    
    /**
     * Stores the model with no other side effect; the add action later reads it expecting a
     * ConfigBeanModel whose data is the directory service bean.
     */
    public void setModel(ConfigBeanModel model)
    {
        m_model = model;
    }
    
    public String toString()
    {
        return "Replication Connections";
    }
    
    public String getPluginName()
    {
        return "Replication Connections";
    }
    public IContentPane createPluginContentPane()
    {
        return new DSReplicationConnectionsContentPane(this);
    }
    
    private static class NewReplConnAction extends BasicPluginAction
    {
        private final DSReplicationConnectionsPlugin owner;
        
        /**
         * The owner supplies the model and the dialog context, while plugin goes to the
         * superclass; the plugin's own menu passes itself for both.
         */
        public NewReplConnAction(DSReplicationConnectionsPlugin owner, DSReplicationConnectionsPlugin plugin)
        {
            super(plugin, "DSReplicationConnectionsPlugin.new");
            this.owner = owner;
        }
        
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                // Unlike the content pane's actions, this works on the bean held in the plugin
                // model rather than reloading the element from the server.
                final ConfigBeanModel dsModel = (ConfigBeanModel) owner.getModel();
                IConfigBean dsBean = (IConfigBean)dsModel.getData();
                final IConfigServer configService = dsBean.getConfigServer();
                final IAttributeMap attrMap = (IAttributeMap) dsBean.getAttribute(REPLICATION_CONNECTIONS);                                                 

                // The dialog edits this map, and it is filed under a name in attrMap only by the
                // setAttribute below.
                final IAttributeMap connAttrMap = attrMap.createAttributeMap("entry");
                
                JPropSheetDialog dialog = new NewReplicationConnDialog(
                    MgmtConsole.getMgmtConsole(), "ds-replication-connections", connAttrMap.getAttributeDescription());            

                ConfigBeanModel connModel = new ConfigBeanModel( connAttrMap, 
                    connAttrMap.getAttributeDescription(), "");
                
                dialog.editInstance(owner, connModel, true);
                
                dialog.setVisible(true);
                // Only close command 0 goes on to the name check and store; any other close stores
                // nothing.
                if ( dialog.getCloseCommand() == 0 )
                {
                    // check for unique connection name
                    String mapKey = (String) connAttrMap.getAttribute(NAME);
                    boolean warnDup = false;
                    // The map key is compared to every existing name; a match asks before
                    // overwriting, and any answer other than OK cancels the whole add.
                    for (Iterator i = attrMap.getAttributeNames().iterator(); i.hasNext();)
                    {
                        Object obj = i.next();
                        String cmpName = obj.toString().toString();
                        if (cmpName.equals(mapKey))
                        {
                            warnDup = true;
                            break;
                        }
                    }

                    if (warnDup)
                    {
                        if ( MgmtConsole.getMgmtConsole().showConfirmDialog( 
                            MgmtConsole.getMgmtConsole(),
                            "A replication connection with this name already exists do you want to overwrite?", 
                            "New Replication Connection", 
                            2, 0) != 0 )
                        {
                            return;
                        }
                    }

                    // Keyed by the entered NAME, so a confirmed duplicate replaces the existing
                    // entry under that key.
                    attrMap.setAttribute(mapKey, connAttrMap);

                    configService.storeConfigElement(dsBean);
                    if ( configService.isTransacted() )
                    {
                        // commit the stored changes
                        configService.commit();
                    }
                        
                    getPlugin().refresh();        
                }
            }
            catch (Exception e)
            {
                // Failures are printed to the error stream and reported to the user.
                e.printStackTrace();
                MgmtConsole.getMgmtConsole().notifyMessage(4, 
                    "Cannot create new replication connection", e, true);
            }
        }       
    }
}
