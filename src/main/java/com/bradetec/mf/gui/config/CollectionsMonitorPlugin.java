/*
 * Implements the console plugin that maintains the COLLECTIONS list of a monitor configuration
 * bean. The add menu action runs on a background thread and shows a chooser limited by
 * ComponentCollectionElementFilter. It appends each chosen element that is not already listed,
 * stores the bean, commits when the server is transacted and refreshes the plugin. The content
 * pane builds its rows from the bean's COLLECTIONS attribute, showing each entry with a type icon
 * and a formatted path, and offers go-to and delete actions. Delete finds the entry by name,
 * removes it, and stores and commits in the same way.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.GoToConfigurationAction;
import com.bradetec.ma.gui.config.ComponentChooserDialog;
import com.bradetec.ma.gui.config.ComponentPlugin;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.DSToViewPathStringTableColumn;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

public class CollectionsMonitorPlugin extends ComponentPlugin
{
    /**
     * Top-level attribute paths of the monitor's configuration bean, each built from a single
     * name; the property sheet binds its fields to several of them.
     */
    public static final IConfigPath HISTORY_DURATION_HOURS          = ConfigFactory.createConfigPath("HISTORY_DURATION_HOURS");
    public static final IConfigPath SAVE_MONITORED_NOTIFICATIONS    = ConfigFactory.createConfigPath("SAVE_MONITORED_NOTIFICATIONS");
    public static final IConfigPath SAVE_THRESHOLD_NOTIFICATIONS    = ConfigFactory.createConfigPath("SAVE_THRESHOLD_NOTIFICATIONS");
    public static final IConfigPath FS_HISTORY_STORAGE              = ConfigFactory.createConfigPath("FS_HISTORY_STORAGE");
    public static final IConfigPath JDBC_HISTORY_STORAGE            = ConfigFactory.createConfigPath("JDBC_HISTORY_STORAGE");
    public static final IConfigPath COLLECTIONS                     = ConfigFactory.createConfigPath("COLLECTIONS");
    public static final IConfigPath NOTIFICATION_SUBSCRIPTION_TIMEOUT = ConfigFactory.createConfigPath("NOTIFICATION_SUBSCRIPTION_TIMEOUT");
    public static final IConfigPath MAX_STORAGE_SIZE                = ConfigFactory.createConfigPath("MAX_STORAGE_SIZE");
    /**
     * Nested paths are built from their parent path with a child name appended, so DIRECTORY sits
     * under FS_HISTORY_STORAGE and the JDBC settings below it sit under JDBC_HISTORY_STORAGE.
     */
    public static final IConfigPath DIRECTORY                       = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.FS_HISTORY_STORAGE).append("DIRECTORY");
    public static final IConfigPath DRIVER                          = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.JDBC_HISTORY_STORAGE).append("DRIVER");
    public static final IConfigPath URL                             = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.JDBC_HISTORY_STORAGE).append("URL");
    public static final IConfigPath USER                            = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.JDBC_HISTORY_STORAGE).append("USER");
    public static final IConfigPath PASSWORD                        = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.JDBC_HISTORY_STORAGE).append("PASSWORD");
    public static final IConfigPath BLOB_SQL_TYPE                   = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.JDBC_HISTORY_STORAGE).append("BLOB_SQL_TYPE");
    public static final IConfigPath TABLE_NOT_FOUND_ERROR           = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.JDBC_HISTORY_STORAGE).append("TABLE_NOT_FOUND_ERROR");
    public static final IConfigPath UNIQUE_CONSTRAINT_ERROR         = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.JDBC_HISTORY_STORAGE).append("UNIQUE_CONSTRAINT_ERROR");
    /**
     * Path of a single list item inside COLLECTIONS; getRowModel uses it to fetch the attribute
     * description that every row shares.
     */
    public static final IConfigPath COLLECTION_ITEM                 = ConfigFactory.createConfigPath(CollectionsMonitorPlugin.COLLECTIONS).append("entry");
    public static final IConfigPath ENTRY                           = ConfigFactory.createConfigPath("entry");
    public static final IConfigPath ARCHIVE_NAME                    = ConfigFactory.createConfigPath("ARCHIVE_NAME");
    public static final IConfigPath CLASSPATH                       = ConfigFactory.createConfigPath("CLASSPATH");

    /**
     * CollectionsMonitor plugin.
     */    
    CollectionsMonitorPlugin(IPluginContext pluginContext, 
                  String iconBase, 
                  Map attributeMap)
    {
        // The constructor is package-private, so instances come from
        // CollectionsMonitorPluginFactory.newInstance in this package.
        super(pluginContext, iconBase, attributeMap);
    }
    
    /**
     * @see com.bradetec.ma.plugin.IPlugin#expand()
     */
    public boolean expand()
    {
        return false;
    }  

    /**
     * @see com.bradetec.ma.gui.config.ComponentPlugin#getPropSheetDialog()
     */
    public JPropSheetDialog getPropSheetDialog() 
    {
        // The sheet is built against the console frame and this plugin's model metadata, and its
        // fields bind to the paths declared above.
        return new CollectionsMonitorPropertySheet(
                MgmtConsole.getMgmtConsole(),
                getModelMetaData());
    }

    /**
     * @see com.bradetec.ma.gui.config.ComponentPlugin#createPluginContentPane()
     */
    public IContentPane createPluginContentPane() 
    {
        // This plugin is passed twice: once typed as CollectionsMonitorPlugin for the pane's own
        // column and renderer, and once as a plain IPlugin for the base pane.
        return new CollectionsMonitorContentPane(this, this);
    }
    
    public JComponent[] getPluginMenuItems()
    {
        // The plugin menu holds only the add action, and both constructor arguments are this
        // plugin.
        return new JComponent[]
               {
                       new JBasicMenuItem(new MonitorCollectionAddAction(this, this)),
               };
    }
    
    public static class MonitorCollectionAddAction extends BasicPluginAction
    {

    	/**
    	 * Typed reference used to reach the plugin context and to create the inner filter; the
    	 * IConfigPlugin handed to super is reached through getPlugin().
    	 */
    	final CollectionsMonitorPlugin plugin;
    	
        public MonitorCollectionAddAction(CollectionsMonitorPlugin CMPlugin, 
        		IConfigPlugin plugin)
		{
            super(plugin, "collectionsmonitor.add");
            this.plugin = CMPlugin;
        }

        /////////////////////////////////////////////////////////////////
        //  public methods
        /////////////////////////////////////////////////////////////////
        public void actionPerformed(ActionEvent ae) 
        { 
            // The load, store and commit calls run on a new thread rather than inside
            // actionPerformed, so the caller returns as soon as the thread starts.
            Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // The wait cursor is created before any work and released in the outer
                        // finally, so it clears on a cancelled dialog, on a caught failure and on
                        // normal completion.
                        JWaitCursor wcursor = new JWaitCursor(MgmtConsole.getMgmtConsole());
                        try
                        {
                            // The plugin model's data is the bean being edited, and its config
                            // server is used both to load the chosen elements and to store the
                            // bean.
                            ConfigBeanModel holder = (ConfigBeanModel)((IConfigPlugin)getPlugin()).getModel();
                            IConfigBean config = (IConfigBean)holder.getData();
                            IConfigServer configServer = config.getConfigServer();

                            IPluginContext pluginContext = plugin.getPluginContext();
                            // ComponentCollectionElementFilter is a non-static inner class, so it
                            // must be created through a plugin instance with plugin.new.
                            IPluginFilter filter = plugin.new ComponentCollectionElementFilter();
                            
                            JPropSheetDialog dlg = new CMComponentChooserDialog(plugin, pluginContext, configServer, filter);
                            try
                            {
                                // The dialog starts from an empty map; after confirmation its
                                // model is read as a HashMap whose keys are the names of the
                                // chosen elements.
                                dlg.editInstance(getPlugin(), new HashMap(), false);
                                dlg.setVisible(true);
                                
                                // anything other than 0 means the dialog was not confirmed
                                if(dlg.getCloseCommand() != 0)
                                {
                                    return;
                                }
                                
                                // The list is fetched by its string name and modified in place,
                                // and the whole bean is stored afterwards.
                                IAttributeList folders = (IAttributeList)config.getAttribute("COLLECTIONS"); 

                                Set plugins = ((HashMap)dlg.getModel()).keySet();
                                // With no selection nothing is added, but the bean is still
                                // stored, committed if transacted, and refreshed.
                                if(plugins != null && !plugins.isEmpty())
                                {
                                    Iterator add = plugins.iterator();
                                    while( add.hasNext() )
                                    {
                                        String eName = (String)add.next();
                                        IConfigElement newElement = configServer.loadConfigElement(eName);
                                    
                                        // A duplicate is reported and skipped while the loop goes
                                        // on: choosing A and B when A is already listed adds only
                                        // B.
                                        if(folders.contains(newElement))
                                        {
                                            String msg = newElement.getName() + " is already in the CollectionsMonitor list";
                                            MgmtConsole.getMgmtConsole().notifyMessage(3, msg, true);
                                        }
                                        else
                                        {
                                            folders.addAttribute(newElement);
                                        }
                                    }
                                }
                                                                
                                // A single store follows all the additions, and commit is called
                                // only when the server reports that it is transacted.
                                configServer.storeConfigElement(config);
                                
                                if(configServer.isTransacted())
                                {
                                    configServer.commit();
                                }
                                
                                // tell plugin to refresh itself
                                getPlugin().refresh();
                                
                            }
                            catch(Exception e0)
                            {
                                // Any exception from loading, storing or committing ends up here;
                                // it is reported to the console and the refresh above is skipped.
                                MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to add to collection", e0, true);
                            }   
                        }
                        finally
                        {
                            wcursor.release();
                        }
                    }                    
                });
            t.start();
        }    
    }
    
    /**
     * Dialog for choosing the component collections to monitor.
     */    
    public static class CMComponentChooserDialog extends ComponentChooserDialog
    {
        /**
         * Holds the typed plugin passed by the add action; the chooser behaviour itself comes from
         * ComponentChooserDialog.
         */
        private final CollectionsMonitorPlugin plugin;
        
    	public CMComponentChooserDialog(CollectionsMonitorPlugin CMPlugin, IPluginContext pluginContext, IConfigServer configServer, IPluginFilter filter)
        {
            // Uses the same resource key, "collectionsmonitor.add", as the add action.
            super(MgmtConsole.getMgmtConsole(), "collectionsmonitor.add", pluginContext, configServer, filter, true);
            plugin = CMPlugin;
        }
    }
    
    /**
     * Content pane listing the monitored collections.
     */
    public static class CollectionsMonitorContentPane extends ConfigBeanTableContentPane
    {
    	/**
    	 * Typed plugin handed to the column and renderer built in getColumns.
    	 */
    	private final CollectionsMonitorPlugin plugin;
    	
    	public CollectionsMonitorContentPane(CollectionsMonitorPlugin CMPlugin, IPlugin plugin)
    	{
            super(plugin);
            this.plugin = CMPlugin;
        }
                
        public TableColumn[] getColumns()
        {
            // There is a single column, so 0 is both its view index and its position in the array.
            TableColumn[] columns = {
                    new ComponentCollectionTableColumn(plugin, 0,"Collection",100),
                };
            // The renderer replaces the cell's icon and text with the bean's type icon and its
            // formatted full name.
            columns[0].setCellRenderer(new ComponentCollectionBeanTableCellRenderer(plugin, getPlugin()));
            return columns;
        }
        
        protected ConfigBeanModel getRowModel(IPlugin plugin)
        {
            // The plugin's model holds the whole configuration bean, and the list model built here
            // gives one row per entry of its COLLECTIONS attribute.
            ConfigBeanModel model = (ConfigBeanModel)((IConfigPlugin)plugin).getModel();
            
            // the parent model (this one) contains the IConfigBean data
            // the row level model holds the list of collections
            IAttributeList attrValue = (IAttributeList)model.getData().getAttribute(COLLECTIONS);
            // Every row shares the description of one list item, looked up at COLLECTION_ITEM.
            IAttributeDescription attrDesc = model.getType().getAttributeDescription(COLLECTION_ITEM);
                     
            // create the list model for the collections
            return new ConfigBeanModel(attrValue, attrDesc, COLLECTIONS.getLastComponent());       
        }
        
        public JComponent[] getMenuItems(int menu)
        {
            // The local variable shadows the pane's plugin field and is typed as IConfigPlugin for
            // GoToConfigurationAction.
            IConfigPlugin plugin = (IConfigPlugin)getPlugin();

            // get the menu items of interest
            switch(menu)
            {
                // Only menu ids 5 and 4 produce items; any other id falls through and returns
                // null, which callers must accept.
                case 5:
                {
                    return new JComponent[]
                    { 
                        new JBasicMenuItem(new GoToConfigurationAction(plugin, new GoToCollectionAction(this))),
                    };
                }
                              
                case 4:
                {
                    return new JComponent[]
                    {
                        new JBasicMenuItem(new DeleteAction(this)),
                    };
                    
                }
            } 
            
            // no items
            return null;
        }
        
        static class GoToCollectionAction extends BasicGuiAction
        {
        	private final CollectionsMonitorContentPane pane;
            
        	public GoToCollectionAction(CollectionsMonitorContentPane pane)
        	{
                super("CMContentPane.goto");
                this.pane = pane;
            }
            
        	public void actionPerformed(ActionEvent evt)
        	{
                // The selected row index is passed straight to the table model's getRowModel to
                // find that row's bean.
                JRowTable rowTable = pane.getTable();
                int index = rowTable.getSelectedRow();
                
                IPluginContext context = pane.getPlugin().getPluginContext();
                ConfigBeanModel rowModel = (ConfigBeanModel)((IModelTableModel)rowTable.getModel()).getRowModel(index);
                IConfigBean rowFolder = (IConfigBean)rowModel.getData();
                String collectionName = rowFolder.getName();
                // Navigation uses the bean's full name, not the trimmed last segment shown by
                // ComponentCollectionTableColumn.
                context.getWorkspace().goToConfiguration(collectionName, true);
            }
        }
	    
        /**
         * Removes the selected collection from COLLECTIONS and stores the parent bean; as in the
         * add action, a transacted server is then committed.
         */
        static class DeleteAction extends BasicGuiAction
        {
        	private final CollectionsMonitorContentPane pane;
        	
        	public DeleteAction(CollectionsMonitorContentPane pane)
        	{
                    super("CMContentPane.delete");
                    this.pane = pane;                 
                }
        	
                public void actionPerformed(ActionEvent evt)
                {
                       JRowTable rowTable = pane.getTable();
                       int index = rowTable.getSelectedRow();
                       IPluginContext context = pane.getPlugin().getPluginContext();
                       // The row's bean identifies the entry only by its name; the entry actually
                       // removed is the one findDeletedIndex returns.
                       ConfigBeanModel rowModel = (ConfigBeanModel)((IModelTableModel)rowTable.getModel()).getRowModel(index);
                       IConfigBean rowFolder = (IConfigBean)rowModel.getData();
                       IConfigPlugin folderPlugin = (IConfigPlugin)pane.getPlugin();
                       ConfigBeanModel parent = (ConfigBeanModel)folderPlugin.getModel();
                       IAttributeList folders = (IAttributeList)parent.getData().getAttribute(COLLECTIONS);

                       try
                      {
                              // The match is by name rather than by object, so the row's bean need
                              // not be the same instance the list holds.
                              int found = pane.findDeletedIndex(folders, rowFolder);
                              folders.remove(found);
                              IConfigServer configServer = context.getConfigContext().getConfigServer(); 
                              configServer.storeConfigElement((IConfigBean)parent.getData());                 
                              if(configServer.isTransacted())
                              {
                                  configServer.commit();
                              }
                      }
                      catch (ConfigServiceException cse)
                      {
                      MgmtConsole.displayMessage(4, "Error in DeleteAction.", cse, true);
                      }
                      // Refresh runs after both success and a caught failure, so the table
                      // re-reads the list either way.
                      folderPlugin.refresh();
                }        	    	        	        
        }
        
        /**
         * Scans the list in order and returns the index of the first bean whose name equals the
         * row bean's name, or -1 if none matches; with names [a/x, a/y] and a row named a/y the
         * result is 1.
         */
        private int findDeletedIndex(IAttributeList folders, IConfigBean rowFolder)
        {
              for (int i=0; i<folders.size(); i++)
              {
                     IConfigBean folder = (IConfigBean)folders.get(i);
                     String folderName = folder.getName();
                     if (folderName.equals(rowFolder.getName()))
                     {
                             return i;
                     }
              }
              return -1;
        }
    }
    
    /**
     * Filter plugins that we display in the component chooser.
     */    
    class ComponentCollectionElementFilter implements IPluginFilter
    {
        ComponentCollectionElementFilter()
        {}
        
        /**
         * The bean is an attribute map. Names whose last segment starts with "_" are hidden.
         * Entries without TYPE are shown only if they are folder entries. Typed entries are shown
         * only for MF_COMPONENT_COLLECTION that is not a prototype.
         */
        public boolean isPluginVisible(Object context, Object bean)
        {
            try
            {
                HashMap attrMap = (HashMap)bean;
                // A folder's name comes from _FOLDER_NAME; any other entry takes its name from its
                // element identity.
                String name = (String)attrMap.get("_FOLDER_NAME");
                if(name == null)
                {
                    IElementIdentity eid = (IElementIdentity)attrMap.get("_ELEMENT_IDENTITY");
                    name = eid.getName();
                }

                // filter out names starting with _
                name = name.substring(name.lastIndexOf('/') + 1); 
                if(name.startsWith("_"))
                {
                    return false;
                }
                
                String type = (String)attrMap.get("TYPE");
                String configVersion = (String)attrMap.get("CONFIG_VERSION");
                if(type == null)
                {
                    // A missing TYPE shows the entry only when the _FOLDER_NAME key is present.
                    if(!attrMap.containsKey("_FOLDER_NAME"))
                    {
                         return false;
                    }

                    // we have something acting like a folder
                    return true;
                }
                                   
                if(type.equals("MF_COMPONENT_COLLECTION"))
                {
                     String ttype = (String)attrMap.get("TEMPLATE_TYPE");
                     // The prototype test ignores case, so "Prototype" also hides the entry, while
                     // a missing TEMPLATE_TYPE leaves it visible.
                     if((ttype==null) || !ttype.equalsIgnoreCase("prototype"))
                     {
                           return true;
                     }
                  }
                return false;
                          
            }
            catch(Exception e)
            {
                // On any exception, such as an entry with neither _FOLDER_NAME nor an identity,
                // which makes eid.getName() throw, the error is reported and the entry is shown.
                MgmtConsole.displayMessage(4, "Error filtering components.", e, true);
            }
            return true;
        }
    }
    
    /**
     * Column showing the name of each monitored collection.
     */
    static class ComponentCollectionTableColumn extends RowTableColumn
    {
    	/**
    	 * Holds the typed plugin passed in by the content pane.
    	 */
    	private final CollectionsMonitorPlugin plugin;
    	
    	public ComponentCollectionTableColumn(CollectionsMonitorPlugin CMPlugin, int viewIndex, String name, int width)
        {
            super(viewIndex, name, width);
            plugin = CMPlugin;
        }
         
        /**
         * Returns the part of the bean's name after the last '/', so "a/b/coll" gives "coll" and a
         * name without '/' is returned whole.
         */
        public Object getColumnValue(Object obj)
        {
            Object value = obj;
  
            try
            {
                ConfigBeanModel rowModel = (ConfigBeanModel)obj;
                IConfigBean rowFolder = (IConfigBean)rowModel.getData();
     
                int delimPosition = rowFolder.getName().lastIndexOf("/");
                String collection = rowFolder.getName().substring(delimPosition + 1);
                value = collection;
            }
            catch(Exception e)
            {
                // If the row is not a ConfigBeanModel holding a bean, the error is reported and
                // the incoming object is returned unchanged.
                MgmtConsole.getMgmtConsole().notifyMessage(4, "Unable to set column value.", e, true);
            }
            
            return value;
        }
    }
    
    /**
     * Renders the collection path together with its type icon.
     */
    static public class ComponentCollectionBeanTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer
    {
    	private final CollectionsMonitorPlugin plugin;
    	
    	public ComponentCollectionBeanTableCellRenderer(CollectionsMonitorPlugin CMPlugin, IPlugin plugin)
        {
            super();
            this.plugin = CMPlugin;
            setHorizontalAlignment(SwingConstants.LEFT);
        }

        /**
         * The base renderer sets up the component first; then the icon and text are replaced on
         * this renderer. The same row index is used to look up the row bean from the table model.
         */
        public Component getTableCellRendererComponent(JTable jtable, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component comp = super.getTableCellRendererComponent(jtable, value, isSelected, hasFocus, row, column);

            IModelTableModel model = (IModelTableModel)jtable.getModel();
            ConfigBeanModel rowModel = (ConfigBeanModel)model.getRowModel(row);          
            IConfigBean folder = (IConfigBean)rowModel.getData();
            
            String type = folder.getConfigType().getName();
            String name = folder.getName();

            Class cl = value.getClass();
     
            // The icon is chosen from the cell value's class together with the bean's
            // configuration type name.
            setIcon(ResourceManager.getTypeIcon(cl, type));            
            // The text is the bean's full name passed through
            // DSToViewPathStringTableColumn.formatPath, not the column's trimmed value.
            setText(DSToViewPathStringTableColumn.formatPath(name));

            return comp;
        }
    }
}
