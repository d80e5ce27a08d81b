/*
 * Represents the collections-monitoring component of a container as a runtime plugin in the
 * management console. Its content pane fetches the monitored collections' storage paths through a
 * remote action, converts each to a logical path, and shows one CollectionMonitor row per
 * collection. Row menu actions open a single shared managed tools dialog through launchCM and hand
 * it the selected CollectionMonitor. That monitor builds, caches and refreshes a
 * forwarded-notifications model or an aggregate-metrics model from further remote actions keyed by
 * the storage path. A property sheet binds three runtime attributes to a text field and two
 * checkboxes.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.WorkspaceWindow;
import com.bradetec.ma.gui.action.GoToConfigurationAction;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.ComponentPlugin;
import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.runtime.JMonitorDialog;
import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.runtime.metrics.model.AggregateMetricsModel;
import com.bradetec.ma.gui.runtime.notifications.model.ForwardedNotificationsModel;
import com.bradetec.ma.gui.runtime.propsheets.JRuntimeDialog;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.ObjectListContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.IMonitorPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

import modelobjects.framework.IntToStringConverter;

/**
 *   Runtime plugin representing Collections Monitor component of MF container
 */
public class CollectionsMonitorPlugin extends ComponentPlugin
{
    /** value of how long to keep history in hours */
    public final static String ATTRIBUTE_HISTORY_DURATION_HOURS     = "HistoryDurationHours";
    /** whether save forwarded notifications */
    public final static String ATTRIBUTE_SAVE_MONITORED_NOTIFICATIONS   = "SaveMonitoredNotifications";
    /** whether save notifications from IThresholdMonitor */
    public final static String ATTRIBUTE_SAVE_THRESHOLD_NOTIFICATIONS   = "SaveThresholdNotifications";



    /**
     * The constructor
     */
    public CollectionsMonitorPlugin( IPluginContext context, String name, Map plugins )
    {
        // The factory passes its attributes map here as the third argument; it is handed unchanged
        // to ComponentPlugin.
        super( context, name, plugins );
    }

    /**
     * Property sheet for this plugin
     */
     public JPropSheetDialog getPropSheetDialog(){
        // A new sheet is built on every call, bound to this plugin and to the console's main
        // frame.
        return new CollectionsMonitorPropertySheet( this, MgmtConsole.getMgmtConsole() );
     }


    /**
     
     * @see IPlugin#createPluginContentPane()
     */
    public IContentPane createPluginContentPane()
    {
        // CMContentPane is a non-static inner class, so it needs this enclosing instance; the
        // plugin is also passed as the parent whose rows the pane loads.
        return this.new CMContentPane( this , this);
    }

    protected JComponent[] getOperationsMenuItems()
    {
        // The inherited operations items come first, so the clear-history item is appended after
        // them rather than replacing them.
        JComponent[] menuItems = super.getOperationsMenuItems();
        
        ArrayList tempItems = new ArrayList();
        for ( int i = 0; i < menuItems.length; i++ )
        {
            tempItems.add( menuItems[i] );
        }
        // Wraps a remote "clearHistory" invocation; the confirmation text is passed so the user is
        // asked before history is cleared.
        tempItems.add( new JBasicMenuItem( new RuntimeAction( this, 
                "CollectionsMonitorPlugin.clearHistory", 
                "clearHistory", 
                "Are you sure that you would like to clear history?",
                4 ) ) );
        
        // With two inherited items the result holds three, the clear-history item last; the typed
        // array lets callers treat it as JComponent[].
        return (JComponent[]) tempItems.toArray( new JComponent[tempItems.size()] );        
    }

    public String[] getMonitoredCollections()
    {
        // Calls a remote action with no arguments and an empty signature; the cast expects a
        // String[] of storage paths, which CMContentPane.getRowModel converts to logical paths.
        return (String[])invokeAction( "getMonitoredCollections", new Object[]{}, new String []{} );
    }

    public MBeanNotificationInfo[] getForwardedNotifications( String collection )
    {
        // The signature is a single String parameter; its class name comes from the lazily filled
        // stringClass, which classForName sets on first use.
        return (MBeanNotificationInfo[])invokeAction( 
            "getForwardedNotificationsInfo", new Object[]{ collection }, 
            new String []{ 
                (stringClass == null ? 
                 (stringClass = classForName("java.lang.String")) : 
                 stringClass).getName() } );
    }

    /**
     * Same call pattern as getForwardedNotifications; getMonitorModel accepts a null result here
     * and then leaves its cached metrics model as it is.
     */
    public IMetricInfo[] getMonitoredMetrics( String collection )
    {
        return (IMetricInfo[])invokeAction( 
            "getMonitoredMetricsInfo", new Object[]{ collection }, 
            new String []{ 
                (stringClass == null ? 
                 (stringClass = classForName("java.lang.String")) : 
                 stringClass).getName() } );
    }


    //
    // private implementation
    //
    static Class stringClass;
    /**
     * Opens (or brings to front) the managed tools dialog and shows the named monitor
     */        
    private void launchCM( String monitorPluginClassName, CollectionMonitor testMonitor )
    {
        // Any Throwable, including a failed cast of the tracked dialog, is reported to the console
        // instead of escaping into the Swing action.
        try
        {
            //
            // reuse already opened ones if possible
            //
            JMonitorDialog dialog = (JMonitorDialog)getPluginContext().getWorkspace().getTrackedDialog( 
                "MANAGED_TOOLS_DIALOG" );
            // The "MANAGED_TOOLS_DIALOG" key makes every launch share one dialog; null means none
            // is open yet.
            if ( dialog == null )
            {
                // Held in a final local so the anonymous window listener below can remove the
                // tracked entry when the dialog closes.
                final WorkspaceWindow workspace = getPluginContext().getWorkspace();

                // create the dialog
                dialog = new JMonitorDialog( MgmtConsole.getMgmtConsole(), getPluginContext().getWorkspace() );
                
                // add it to the workspace
                getPluginContext().getWorkspace().addTrackedDialog(
                    "MANAGED_TOOLS_DIALOG", dialog );

                // remove the dialog from workspace when closed
                dialog.addWindowListener( new WindowAdapter(){
                    public void windowClosed( WindowEvent e )
                    {
                        // Dropping the entry on close makes the next launch build a fresh dialog
                        // instead of finding the closed one.
                        workspace.removeTrackedDialog( 
                            "MANAGED_TOOLS_DIALOG" );                 
                    }   
                } );
                
                // show it
                dialog.setVisible( true );
                // The monitor is handed over once the new dialog is shown. A reused dialog is
                // handed the requested monitor in the branch below.
                dialog.pluginChange( testMonitor );
            }
            else
            {
                // A reused dialog is raised and switched to the requested collection's monitor,
                // replacing whatever collection it showed.
                dialog.toFront();
                dialog.pluginChange( testMonitor );
            }
                
            
            // Both branches end here, selecting the monitor by its name, for example
            // "_AggregateMetrics" from AggregateMetricsAction.
            dialog.setVisibleMonitor( monitorPluginClassName );
        }
        catch( Throwable t )
        {
            // The error is shown with its Throwable; the dialog may already be partly set up when
            // this happens.
            MgmtConsole.getMgmtConsole().notifyMessage( 4, 
                "Failed to launch manage tools", t, true );        
        }
    }

    /**
     * Opens the managed tools dialog with the aggregate metrics monitor shown.
     */    
    private static class AggregateMetricsAction extends BasicPluginAction
    {
        /**
         * The nested class is static, so it keeps the plugin explicitly to reach the private
         * launchCM.
         */
        private final CollectionsMonitorPlugin owner;
        /**
         * The row's monitor is fixed when the menu is built, so the action always opens that
         * collection even if the selection changes later.
         */
        private CollectionsMonitorPlugin.CollectionMonitor m_monitor = null;
        public AggregateMetricsAction( CollectionsMonitorPlugin cmPlugin, IPlugin plugin, CollectionsMonitorPlugin.CollectionMonitor monitor  )
        {
            // The key names this action's resource entry.
            super( plugin, "CollectionsMonitorPlugin.aggregateMetrics" );
            owner = cmPlugin;
            m_monitor = monitor;
        }
        /**
         * The name passed to launchCM is one of the two names
         * CollectionMonitor.getAllSupportedMonitors returns.
         */
        public void actionPerformed( ActionEvent e)
        {
             // make sure to get the MONITOR Aggregate metrics plugin opened
             owner.launchCM( 
                 "_AggregateMetrics",
                 m_monitor );
        }
    }
    /**
     * Opens the managed tools dialog with the forwarded notifications monitor shown.
     */
    private static class ForwardedNotificationsAction extends BasicPluginAction
    {
        /**
         * As in AggregateMetricsAction, the plugin and the row's monitor are captured when the
         * menu is built.
         */
        private final CollectionsMonitorPlugin owner;
        private CollectionsMonitorPlugin.CollectionMonitor m_monitor = null;
        public ForwardedNotificationsAction( CollectionsMonitorPlugin cmPlugin, IPlugin plugin, CollectionsMonitorPlugin.CollectionMonitor monitor )
        {
            super( plugin, "CollectionsMonitorPlugin.forwardNotifications" );
            owner = cmPlugin;
            m_monitor = monitor;
        }
        /**
         * Passes "_ForwardedNotifications", the other name CollectionMonitor supports.
         */
        public void actionPerformed( ActionEvent e)
        {
             // make sure to get the MONITOR Forwarded notifications plugin opened
             owner.launchCM( 
                 "_ForwardedNotifications",
                 m_monitor );
        }
    }
    
    /**
     * Table cell renderer  that will display icon and text of node
     */
    static class CMTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer
    {
        public CMTableCellRenderer( CollectionsMonitorPlugin p)
        {
            super();
            // Alignment is set once here, since the same renderer instance is reused for every
            // cell.
            setHorizontalAlignment(LEFT);
        }
        public Component getTableCellRendererComponent(JTable table, Object value, 
                                             boolean isSelected, boolean isFocused,
                                             int row, int column)
        {
            // The base call applies selection and focus styling first; icon and text are then
            // overwritten for the row.
            super.getTableCellRendererComponent( table, value, isSelected, isFocused, row, column);
            // The cell value is cast to CollectionMonitor, so this renderer fits only columns
            // whose values are the row objects themselves.
            CollectionMonitor node = (CollectionMonitor) value;
            // The icon is looked up by the value's class together with the collection type key.
            this.setIcon( ResourceManager.getTypeIcon( value.getClass(), 
                    "MF_COMPONENT_COLLECTION" ) );
            // Shows the logical path, not the storage path.
            this.setText( node.getPluginPath() );
            return this;
        }
    }

    /**
     * Simple list of monitored collections
     */
    class CMContentPane extends ObjectListContentPane
    {
        public CMContentPane( CollectionsMonitorPlugin p,  IPlugin parent)
        {
            super ( parent );
        }
        protected List getRowModel( IPlugin parent )
        {
            // The cast holds because createPluginContentPane passes the CollectionsMonitorPlugin
            // itself as parent.
            CollectionsMonitorPlugin cmPlugin = (CollectionsMonitorPlugin) parent;
            // A fresh remote call each time the row model is built, so the list reflects the
            // server at that moment.
            String[] collections = cmPlugin.getMonitoredCollections();
            
            // convert to logical path
            ArrayList nodesList = new ArrayList();
            for ( int i = 0; i < collections.length; i++ )
            {
                try
                {
                     // Each path is converted separately through the connection's directory
                     // service, so one failure affects only that collection.
                     String logicalCollection = parent.getPluginContext().getConnectionInfo().getDirectoryService().storageToLogical( collections[i]);
                     // Both paths are kept: the storage path drives remote actions and the logical
                     // path is used for display and configuration navigation.
                     nodesList.add( new CollectionMonitor( getPlugin(), logicalCollection, collections[i] ) );
                }
                catch( Exception e )
                {
                    // report and skip this collection
                    MgmtConsole.getMgmtConsole().notifyMessage( 4, "Failed to convert storage to logical collection path: " + 
                    collections[i], e, false );
                }
            }

            // Shorter than the remote array when conversions fail, and empty when nothing is
            // monitored.
            return nodesList;
        }
        
        /**
         * Only flags 2 with exactly one selected row, or flags 5, produce items; any other case
         * returns null.
         */
        public JComponent[] getMenuItems( int flags )
        {
            // show content
            if ( (getTable().getSelectedRowCount() == 1) &&  
                (flags == 2) )
            {
                // The selected view row index is used directly to fetch its row model.
                IModelTableModel model = (IModelTableModel)getTable().getModel();
                int index = getTable().getSelectedRow();
                
                CollectionsMonitorPlugin.CollectionMonitor monitor = 
                    (CollectionsMonitorPlugin.CollectionMonitor)model.getRowModel( index );

                // Forwarded notifications is listed first, aggregate metrics second; both target
                // the same selected monitor.
                ArrayList menuItemsList = new ArrayList();
                menuItemsList.add(
                    new JBasicMenuItem( 
                        new ForwardedNotificationsAction( 
                            CollectionsMonitorPlugin.this, getPlugin(), monitor ) ) );
                menuItemsList.add(
                    new JBasicMenuItem( 
                        new AggregateMetricsAction(
                            CollectionsMonitorPlugin.this, getPlugin(), monitor ) ) );
                        
                
                return (JComponent[])menuItemsList.toArray( new JComponent[menuItemsList.size()] );
            }
            // show configuration
            else if ( flags == 5 )
            {
                // This branch does not check the selection; GoToConfigAction reads the selected
                // row only when it fires.
                JComponent[] configMenuItems = new JComponent[1];
                configMenuItems[0] = 
                    new JBasicMenuItem(
                        new GoToConfigurationAction(getPlugin(), 
                        new GoToConfigAction( this, getPlugin() ) ) );

                return configMenuItems;
            }
            else
            {
                // Callers get null rather than an empty array when no items apply.
                return null;
            }
        }    
        public TableColumn[] getColumns()
        {
            // One column at index 0, headed "Collection", with width 100.
            TableColumn[] columns =
           {
                new ObjectColumn( 0, "Collection", 100 ),
            };
            
            // apply renderer
            columns[0].setCellRenderer( new CMTableCellRenderer( 
                CollectionsMonitorPlugin.this ) );
            
            return columns;
        }
    
        /**
         * Action for goto node configuration
         */ 
        protected class GoToConfigAction extends BasicPluginAction
        {        
            /**
             * Kept so the action can read the pane's table selection when it runs.
             */
            private final CMContentPane contentPane;
        
            public GoToConfigAction( CMContentPane cp, IPlugin  plugin)
            {
                // No resource key is given; the visible item comes from the
                // GoToConfigurationAction wrapping this action.
                super( plugin, null );
                contentPane = cp;
            }
            public void actionPerformed( ActionEvent e )
            {
                // Read at fire time, so it uses whatever row is selected when the item is chosen.
                int selectedRow = contentPane.getTable().getSelectedRow();
                IModelTableModel model = (IModelTableModel)contentPane.getTable().getModel();
                CollectionsMonitorPlugin.CollectionMonitor monitor = 
                    (CollectionsMonitorPlugin.CollectionMonitor)model.getRowModel( selectedRow );
                //
                // view configuration
                //
                getContext().getWorkspace().goToConfiguration( monitor.getPluginPath(), true );
            }
        }
    }
    


    /**
     * One per table row; holds a collection's logical and storage paths and caches the models
     * built for it across calls.
     */
    public class CollectionMonitor implements IMonitorPlugin
    {
        /**
         * Passed to every remote action for this collection.
         */
        private String                      m_storagePath;
        private String                      m_logicalPath;
        /**
         * Cast to CollectionsMonitorPlugin in getMonitorModel to make the remote calls.
         */
        private IPlugin                     m_parent;
        
        // cached
        private ForwardedNotificationsModel m_notificationsModel;
        private AggregateMetricsModel       m_metricsModel;

        public CollectionMonitor( IPlugin parent, String logicalPath, String storagePath )
        {
            m_parent = parent;
            m_logicalPath = logicalPath;
            m_storagePath = storagePath;
        }
        /** from IMonitorPlugin */
        public String getPluginName()
        {
            // Takes the last path segment, for example "/a/b/orders" gives "orders"; with no slash
            // the index is -1 and the whole path is returned.
            int index = m_logicalPath.lastIndexOf( '/' );
            
            return m_logicalPath.substring( index + 1 );
        }
        /** from IMonitorPlugin,  always will return collection plugin logical path  */
        public String getPluginPath()
        {
            return m_logicalPath;
        }
        /** from IMonitorPlugin */
        public String[] getAllSupportedMonitors()
        {
            // Must stay in step with the names accepted by isMonitorSupported and handled in
            // getMonitorModel.
            return new String[]{ "_ForwardedNotifications", "_AggregateMetrics" };
        }
        /** from IMonitorPlugin */
        public boolean isMonitorSupported( String name )
        {
            if ( name.equals( "_ForwardedNotifications" ) )
            {
                return true;
            }
            else if ( name.equals( "_AggregateMetrics" ) )
            {
                return true;
            }
            return false;
        }
        
        /** from IMonitorPlugin */
        public Object getMonitorModel( String monitor )
        {
            // Stays null for an unsupported name.
            Object model = null;
            
            if ( isMonitorSupported( monitor ) )
            {
                if ( monitor.equals( "_ForwardedNotifications" ) )
                {
                    try
                    {
                        // The server and forwarded info are fetched again on every call, so each
                        // call refreshes the data.
                        IRemoteMBeanServer server = m_parent.getPluginContext().getRuntimeContext().getMBeanServer();
                        MBeanNotificationInfo[] forwarded = ((CollectionsMonitorPlugin)m_parent).getForwardedNotifications( m_storagePath );
                        
                        // The first call builds the model; later calls refresh it in place, so the
                        // same object is returned across calls.
                        if ( m_notificationsModel == null )
                        {
                            ObjectName  runtimeName = ((CollectionsMonitorPlugin)m_parent).getRuntimeName();
                            m_notificationsModel = new ForwardedNotificationsModel( server, runtimeName, forwarded, m_storagePath );
                        }
                        else
                        {
                            m_notificationsModel.refreshTree( forwarded );
                        }
                    }
                    catch( Exception e )
                    {
                        // display error
                        MgmtConsole.getMgmtConsole().notifyMessage( 4, "Failed to get forwarded notifications info: " + 
                            e.getMessage(), e, false );
                        // Clearing the cache on failure makes this call return null and the next
                        // call rebuild from scratch.
                        m_notificationsModel = null;
                    }
                    
                    model = m_notificationsModel;
                }
                
                if ( monitor.equals( "_AggregateMetrics" ) )
                {
                    try
                    {
                        IRemoteMBeanServer server = m_parent.getPluginContext().getRuntimeContext().getMBeanServer();
                        IMetricInfo[] metricsInfo = ((CollectionsMonitorPlugin)m_parent).getMonitoredMetrics( m_storagePath );
                        
                        // A null info result skips both building and updating, leaving the cached
                        // model, which may itself be null, as it is.
                        if ( metricsInfo != null )
                        {
                            if ( m_metricsModel == null )
                            {
                                ObjectName  runtimeName = ((CollectionsMonitorPlugin)m_parent).getRuntimeName();
                                m_metricsModel = new AggregateMetricsModel( server, runtimeName, metricsInfo, m_storagePath );
                            }
                            else
                            {
                                m_metricsModel.update( metricsInfo );
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        // display error
                        MgmtConsole.getMgmtConsole().notifyMessage( 4, "Failed to get monitored metrics info: " + 
                            e.getMessage(), e, false );
                        // As above, a failure clears the cache so the next call builds a new
                        // model.
                        m_metricsModel = null;
                    }
                    
                    model = m_metricsModel;
                }
            }
            
            return model;
        }
        /**
         * get parent plugin
         */
        public IPlugin getParent()
        {
            return m_parent;
        }
    }

    /**
     * don't expand it
     */
    public boolean expand()
    {
        // Returning false keeps the plugin's node from being expanded.
        return false;
    }

    //
    // implementation 
    //
    static Class classForName(String name) {
        // Resolves a class by name for a remote signature; a missing class is rethrown as the
        // unchecked NoClassDefFoundError, so callers need no checked-exception handling.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** 
     *  property sheet for CollectionsMonitorPlugin
     */
    public static class CollectionsMonitorPropertySheet  extends ComponentPropSheet 
    {
        /**
         * Kept so the monitor panel can be built for this plugin.
         */
        private final CollectionsMonitorPlugin owner;
        public CollectionsMonitorPropertySheet( CollectionsMonitorPlugin plugin, JMAFrame parent)
        {
            super(parent, "runtime.collections-monitor" );
            owner = plugin;
            // Created once in the constructor, so initUI and initForm work on the same panel and
            // widgets.
            m_monitor = new JMonitorPanel( owner );
        }
        
        public void initUI() throws Exception
        {
            // The base tabs are set up first; the Monitor tab is then added after them.
            super.initUI();
            
            // populate tabs
            m_monitor.initUI( this );            
            addTabPanel( "Monitor", JPartitionPanel.wrap( m_monitor ) );
        }
        public void initForm() throws Exception
        {
            super.initForm();
            // Binds the panel's widgets to their attributes after the base form is initialised.
            m_monitor.initForm( this );            
        }  
        private JMonitorPanel   m_monitor;      
    }

    static class JMonitorPanel extends JPartitionPanel
    {
        private final CollectionsMonitorPlugin owner;
        public JMonitorPanel( CollectionsMonitorPlugin plugin)
        {
            super( false, "p,r",  "" );
            owner = plugin;
            
            // Created here rather than in initUI so that initForm can bind them whichever tab
            // layout is built.
            m_durationInterval = new JTextField();
            m_saveThNotifications = new JCheckBox();
            m_saveNotifications = new JCheckBox();
        }
        public void initUI( JRuntimeDialog dialog ) 
        {
            // add to UI
            addRow( 
                ResourceManager.getString( getClass(), 
                "CollectionsMonitorPropertySheet.HistoryDurationHours" ), m_durationInterval, 
                "hours" );
            // not supported, kept disabled
            m_saveNotifications.setEnabled( false );
            // The checkbox is still bound in initForm, so its attribute value is shown even though
            // it cannot be edited.
            addRow( 
                ResourceManager.getString( getClass(), 
                "CollectionsMonitorPropertySheet.SaveMonitoredNotifications" ), m_saveNotifications );
            // not supported, kept disabled
            m_saveThNotifications.setEnabled( false );
            addRow( 
                ResourceManager.getString( getClass(), 
                "CollectionsMonitorPropertySheet.SaveThresholdNotifications" ), m_saveThNotifications );
        }
        /**
         * Each adapter ties an attribute name to one widget; the history duration is converted
         * between int and text by IntToStringConverter.
         */
        public void initForm( JRuntimeDialog dialog ) 
        {
            // attach UI to attributes
            dialog.createJTextFieldAdapter( 
                    ATTRIBUTE_HISTORY_DURATION_HOURS, 
                    m_durationInterval, new IntToStringConverter() );
            
            // No converter is passed for the checkboxes, unlike the integer text field.
            dialog.createJCheckBoxAdapter( 
                    ATTRIBUTE_SAVE_MONITORED_NOTIFICATIONS, 
                    m_saveNotifications, 
                    null );
            dialog.createJCheckBoxAdapter( 
                    ATTRIBUTE_SAVE_THRESHOLD_NOTIFICATIONS, 
                    m_saveThNotifications, 
                    null );
        }
        
        private JTextField      m_durationInterval;
        private JCheckBox       m_saveThNotifications;
        private JCheckBox       m_saveNotifications;
    }
}
