/*
 * Shows a directory service's replication connections as a table of name, primary URL, backup URL
 * and weight, and lets the user edit or delete entries. getRowModel reloads the stored element at
 * the plugin path and wraps its REPLICATION_CONNECTIONS map as the table's row source. Each
 * URLTableColumn then reads one entry's attribute map to build its cell. The edit and delete
 * actions both run later on the Swing event thread. Each reloads the element from the config
 * server, changes the connections map, stores the element and calls refresh so the table is
 * rebuilt from the stored state.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class DSReplicationConnectionsContentPane extends ConfigBeanTableContentPane
{
    public DSReplicationConnectionsContentPane(IPlugin plugin)
    {
        super(plugin);
    }
    
    /**
     * Column 0 is the plain name column. The other three share URLTableColumn and differ only by
     * the id that picks which attributes to read; widths 30, 35, 35 and 20 are passed as given.
     */
    public TableColumn[] getColumns()
    {
        TableColumn[] columns = new TableColumn[] {
                new ConfigBeanTableColumn (0, "Name", 30),
                new URLTableColumn(1, "Primary URL", URLTableColumn.PRIMARY_URL, 35),
                new URLTableColumn(2, "Backup URL", URLTableColumn.BACKUP_URL, 35),
                new URLTableColumn(3, "Weight", URLTableColumn.WEIGHT, 20) };

        // For a template prototype plugin only the name column gets the bold italic renderer; the
        // URL and weight columns keep their default rendering.
        if ( ((IConfigPlugin) getPlugin()).isTemplatePrototype() )
        {
            columns[0].setCellRenderer(new URLTemplateTableCellRenderer());
        }
        
        return columns;
    }
    
    /**
     * One column class serves three cells: m_id, set once in the constructor, selects either the
     * weight value or which address and port pair buildUrl joins.
     */
    class URLTableColumn extends ConfigBeanTableColumn
    {
        public static final int PRIMARY_URL = 0;
        public static final int BACKUP_URL = 1;
        public static final int WEIGHT = 2;
        private int m_id;
        
        public URLTableColumn(int row, String label, int id, int width)
        {
            super(row, label, width);
            m_id = id;
        }
        

        /**
         * Reads from the row's attribute map, so rowModel must be a ConfigBeanModel, and an id
         * outside the three constants leaves the value null. Any exception, including buildUrl
         * failing on a missing PROTOCOL, is reported through the console and the cell shows an
         * empty string.
         */
        public Object getColumnValue(Object rowModel)
        {
            Object value = null;

            try
            {
                IAttributeMap attrMap = ((ConfigBeanModel) rowModel).getData();        
                // The protocol is read for every column, including weight, which does not use it.
                String protocol = (String) attrMap.getAttribute(DSReplicationConnectionsPlugin.PROTOCOL);
                
                
                if (m_id == WEIGHT)
                {
                    value = attrMap.getAttribute(DSReplicationConnectionsPlugin.WEIGHT);
                }
                else if (m_id == PRIMARY_URL)
                {
                    value = buildUrl(protocol, attrMap.getAttribute(DSReplicationConnectionsPlugin.PRIMARY_ADDR), 
                            attrMap.getAttribute(DSReplicationConnectionsPlugin.PRIMARY_PORT));
                }
                else if (m_id == BACKUP_URL)
                {
                    value = buildUrl(protocol, attrMap.getAttribute(DSReplicationConnectionsPlugin.BACKUP_ADDR), 
                            attrMap.getAttribute(DSReplicationConnectionsPlugin.BACKUP_PORT));
                }
            }
            catch (Exception npe)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(4, 
                        "Failure in Replication Connections Table Cell Renderer", npe, false);
                value = "";
            }

            return value;
        }
        
        private StringBuffer buildUrl(String protocol, Object addr, Object port)
        {
            StringBuffer buf = new StringBuffer();
            buf.append(protocol.toLowerCase()).append("://").append(addr);
            if (port != null)
            {
                buf.append(":").append(port);
            }
            
            return buf;
        }
    }
    
    /**
     * Follows the plugin's model to its directory service bean, reloads the element at the plugin
     * path through that bean's config server, and wraps the REPLICATION_CONNECTIONS map with its
     * attribute description as the row model. If any cast or load fails, the exception is dropped
     * and null is returned.
     */
    protected ConfigBeanModel getRowModel(IPlugin plugin)
    {
        ConfigBeanModel model = null;
        try
        {
            DSReplicationConnectionsPlugin replPlugin = (DSReplicationConnectionsPlugin) plugin;
            ConfigBeanModel dsModel = (ConfigBeanModel) replPlugin.getModel();
            IConfigBean dsBean = (IConfigBean) dsModel.getData();
            IConfigServer configService = dsBean.getConfigServer();
            IConfigBean bean = (IConfigBean)configService.loadConfigElement(replPlugin.getPluginPath());
            IAttributeDescription desc = bean.getConfigType().getAttributeDescription(
                    DSReplicationConnectionsPlugin.REPLICATION_CONNECTIONS);
                
            IAttributeMap connAttrMap = (IAttributeMap) 
                bean.getAttribute(DSReplicationConnectionsPlugin.REPLICATION_CONNECTIONS);
            model = new ConfigBeanModel(connAttrMap, desc, null);
        }
        catch (Exception ex)
        {
        }
           
        return model;
    }
    
    public JComponent[] getMenuItems(int menuType)
    {
        JComponent[] items = null;

        // Menu type 6 offers the default properties action and type 4 the delete action; any other
        // type gets null.
        if (menuType == 6)
        {
            items = new JComponent[] {
                new JBasicMenuItem(getDefaultAction()) };
        }
        else if (menuType == 4)
        {
            items = new JComponent[] {
                new JBasicMenuItem(new ConnectionDeleteAction(getPlugin())),
            } ;
        }
        
        return items;
    }
    
    public BasicAction getDefaultAction()
    {
        return new ConnectionPropertiesAction(getPlugin());
    }
    
    class ConnectionPropertiesAction extends BasicPluginAction
    {
        public ConnectionPropertiesAction(IPlugin plugin)
        {
            super(plugin, "edit.properties");
        }
        
        /**
         * The work is deferred with invokeLater so the dialog opens after the current event is
         * handled. The selected row only supplies the entry's NAME. The entry actually edited is
         * looked up by that name in a freshly loaded copy of the element, so that copy is what
         * carries the change when it is stored.
         */
        public void actionPerformed(ActionEvent e) 
        {
            SwingUtilities.invokeLater( new Runnable() 
                {
                    public void run()
                    {
                        try
                        {
                            JRowTable table = DSReplicationConnectionsContentPane.this.getTable();
                            // getSelectedRow gives the first selected index; isEnabled limits this
                            // action to a single selected row.
                            ConfigBeanModel model = (ConfigBeanModel) ((IModelTableModel) table.getModel()).getRowModel(table.getSelectedRow());

                            IAttributeMap connAttrMap = model.getData(); 

                            IConfigServer configService = ((IConfigBean)((ConfigBeanModel)getPlugin().getModel()).getData()).getConfigServer();
                            IConfigBean bean = (IConfigBean)configService.loadConfigElement(getPlugin().getPluginPath());
                            // The entry description comes from the REPLICATION_CONNECTIONS.entry
                            // path, while the entry value comes from the REPLICATION_CONNECTIONS
                            // map read next.
                            IAttributeDescription connAttrDesc = bean.getConfigType().getAttributeDescription(
                                ConfigFactory.createConfigPath("REPLICATION_CONNECTIONS.entry"));
                            // The dialog edits the selected entry as held by the element that is stored.
                            IAttributeMap freshConnMap = (IAttributeMap) 
                                bean.getAttribute(DSReplicationConnectionsPlugin.REPLICATION_CONNECTIONS);
                            model = new ConfigBeanModel((IAttributeMap) freshConnMap.getAttribute(
                                (String) connAttrMap.getAttribute(DSReplicationConnectionsPlugin.NAME)), connAttrDesc, null);


                            JPropSheetDialog dialog = new NewReplicationConnDialog(
                                MgmtConsole.getMgmtConsole(), "ds-replication-connections", connAttrDesc);

                                dialog.editInstance(getPlugin(), model, false);

                            dialog.setVisible(true);
                            // Close command 0 is the only case that stores and refreshes; any
                            // other close leaves the reloaded bean unsaved.
                            if ( dialog.getCloseCommand() == 0 )
                            {
                                configService.storeConfigElement(bean);
                                DSReplicationConnectionsContentPane.this.refresh();
                            }            
                        }
                        catch (Exception e)
                        {
                            MgmtConsole.getMgmtConsole().notifyMessage(4, 
                                "Unable to initialize replication connection property sheet.", e, true);
                        }
                    }
                } );
        }
        
        /**
         * Properties is offered only when exactly one row is selected; zero or several selected
         * rows disable it.
         */
        public boolean isEnabled()
        {
            return (DSReplicationConnectionsContentPane.this.getTable().getSelectedRowCount() == 1);
        }
    }
    
    class ConnectionDeleteAction extends BasicPluginAction
    {
        public ConnectionDeleteAction(IPlugin plugin)
        {
            super(plugin, "edit.delete");
        }
        
        /**
         * Proceeds only when the confirmation returns 0. It then removes every selected entry by
         * its NAME from a freshly loaded connections map and stores the element once for the whole
         * batch. It commits when the server is transacted and finally refreshes the table.
         */
        public void actionPerformed(ActionEvent e) 
        {
            SwingUtilities.invokeLater( new Runnable() 
            {
                public void run()
                {
                    try
                    {
                        if ( MgmtConsole.getMgmtConsole().showConfirmDialog( 
                                "Are you sure you want to delete the selected connection(s)?", 
                                "Delete Replication Connection", 
                                3, 
                                0) == 0 )                                
                        {
                            // The selected items are the table's row models, each a
                            // ConfigBeanModel holding one entry's attribute map.
                            Object items[] = DSReplicationConnectionsContentPane.this.getSelectedItems();                   
                            IConfigServer configService = ((IConfigBean)((ConfigBeanModel)getPlugin().getModel()).getData()).getConfigServer();
                            IConfigBean bean = (IConfigBean)configService.loadConfigElement(getPlugin().getPluginPath());
                            IAttributeMap connAttrMap = (IAttributeMap) 
                                bean.getAttribute(ConfigFactory.createConfigPath(DSReplicationConnectionsPlugin.REPLICATION_CONNECTIONS)); 
                            
                            for (int i=0; i<items.length; i++)
                            {
                                
                                ConfigBeanModel model = (ConfigBeanModel) items[i];
                                connAttrMap.removeAttribute(
                                    (String) model.getData().getAttribute(DSReplicationConnectionsPlugin.NAME));
                            }             

                            configService.storeConfigElement(bean);
                            if ( configService.isTransacted() )
                            {
                                // commit the stored changes
                                configService.commit();
                            }
                            
                            DSReplicationConnectionsContentPane.this.refresh();
                        }
                    }
                    catch (Exception e)
                    {
                        MgmtConsole.getMgmtConsole().notifyMessage(4, 
                            "Unable to delete the replication connection(s).", e, true);
                    }
                }
            } );
        }
    }  

    /*
     * Table cell renderer that renders cells in a bold italic font; used for the
     * name column when the associated plugin is a template prototype.
     */
    private class URLTemplateTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer
    {
        /**
         * Created lazily on the first render from the table's font, then reused for every later
         * cell.
         */
        private Font m_highlightFont;
        
        protected URLTemplateTableCellRenderer()
        {
            super(JLabel.LEFT);
            m_highlightFont = null;
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, 
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The superclass call runs first so its setup is done before the font is replaced; the
            // renderer returns itself as the component.
            super.getTableCellRendererComponent(table,value, isSelected, hasFocus, row, column);

            if (m_highlightFont == null)
            {
                m_highlightFont = table.getFont().deriveFont(Font.BOLD | Font.ITALIC);
            }
            setFont(m_highlightFont);
            
            return this;
        }
    }
}
