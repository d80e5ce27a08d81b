/*
 * Tabbed property dialog for a collection bean whose content depends on the config type's name.
 * Every type gets a General tab with the name field, and only MF_COMPONENT_COLLECTION also gets
 * forwarded-notification, monitored-notification and monitored-metric tabs. initUI builds the
 * tables and text fields, and initForm then binds them to model aspects through adapters, so it
 * relies on fields that initUI created. AddAction and EditAction dispatch on a type constant to
 * the matching table and adapter. They edit plain string lists through a text dialog and monitor
 * sets through MonitoredSetDlg.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ModelListTableModel;
import com.bradetec.ma.gui.table.PrimitiveListTableColumn;
import com.bradetec.ma.gui.table.TableAttributeMapColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.JTableAttributeMapAspectAdapter;
import com.bradetec.ma.gui.util.PrimitiveListTableAspectAdapter;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;

public class CollectionPropSheet extends JConfigTabbedDialog
{
    /**
     * Type codes passed to AddAction and EditAction to pick the table, adapter and item path they
     * work on.
     */
    public final static int FORWARD_NOTIFS_TYPE = 0;
    public final static int METRICS_TYPE = 1;
    public final static int MONITOR_SET_TYPE = 2;

    protected JTextField m_name;
    protected JRowTable m_fnotifTable;
    protected PrimitiveListTableAspectAdapter m_fAdapter;
    /**
     * This field is created with the dialog rather than in a panel builder; both makeMetricsPanel
     * and initForm use it.
     */
    protected JTextField m_refreshInterval = new JTextField();
    protected JRowTable m_metricTable;
    protected PrimitiveListTableAspectAdapter m_mAdapter;
    protected JRowTable m_notifTable;
    protected JTableAttributeMapAspectAdapter m_nAdapter;
    /**
     * Config type name that decides which tabs and bindings exist; it is compared against
     * MF_COMPONENT_COLLECTION.
     */
    protected String m_type;

    public CollectionPropSheet( JMAFrame frame, IAttributeDescription attrDef )
    {
        super( frame, ((IConfigType)attrDef).getName(), attrDef );

        m_type = ((IConfigType) attrDef).getName();
    }

    public void initUI() throws Exception
    {
        addTabPanel( "General", JPartitionPanel.wrap( makeGeneralPanel() ) );
        
        if( m_type.equals( "MF_COMPONENT_COLLECTION" ) )
        {
            addTabPanel( "Forwarded Notifications", makeForwardingPanel() );
            addTabPanel( "Monitored Notifications", makeMonitorDefinitionsPanel() );
            addTabPanel( "Monitored Metrics", makeMetricsPanel() );
        }
    }

    public void initForm() throws Exception
    {
        // The name field is bound to the model's NAME aspect through
        // ValidNameFromTextFieldConverter; m_name is set by makeGeneralPanel during initUI, so
        // initUI has to run first.
        createJTextFieldAdapter( ConfigBeanModel.NAME, m_name,
                                 new ValidNameFromTextFieldConverter( 2 )
                                 );

        if( m_type.equals( "MF_COMPONENT_COLLECTION" ) )
        {
            // The two string lists share PrimitiveListTableAspectAdapter, while the notification
            // monitors use an attribute-map adapter because each of their rows is a
            // ConfigBeanModel; all three are always editable.
            m_fAdapter = new PrimitiveListTableAspectAdapter( getModelAspectId( CollectionComponentPlugin.FORWARD_NOTIFICATIONS ), m_fnotifTable,
                                               EditRule.ALWAYS, getEditForm().getModelEditMediator() );

            m_mAdapter = new PrimitiveListTableAspectAdapter( getModelAspectId( CollectionComponentPlugin.MONITOR_METRICS ), m_metricTable,
                                               EditRule.ALWAYS, getEditForm().getModelEditMediator() );

            // The refresh interval is an int attribute shown as text through IntToStringConverter.
            createJTextFieldAdapter( CollectionComponentPlugin.METRICS_REFRESH_INTERVAL_SECONDS, m_refreshInterval,
                                     new IntToStringConverter());

            m_nAdapter = new JTableAttributeMapAspectAdapter( getModelAspectId( CollectionComponentPlugin.NOTIFICATION_MONITORS ), m_notifTable,
                                                                                                        EditRule.ALWAYS, getEditForm().getModelEditMediator() );
        }
    }

    protected void maCleanup()
    {
        super.maCleanup();

        // Tables exist only for MF_COMPONENT_COLLECTION, so each is null-checked before cleanup.
        if( m_fnotifTable != null )
            m_fnotifTable.cleanup();
        if( m_metricTable != null )
            m_metricTable.cleanup();
        if( m_notifTable != null )
            m_notifTable.cleanup();
    }

    private JPanel makeGeneralPanel()
    {
        m_name = new JTextField();

        JPartitionPanel generalPanel = new JPartitionPanel( "Collection Information" );

        generalPanel.addRow( getResourceLabel( ConfigBeanModel.NAME ), m_name );

        return generalPanel;
    }

    private JPanel makeMonitorDefinitionsPanel()
    {
        JPanel panel = new JPanel( new java.awt.BorderLayout( 5, 5 ) );
        panel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        TableColumn[] columns = {
            new TableAttributeMapColumn( 0, "Notification Monitors", 100 )
        };

        // Each table gets a distinct name built from the class name plus a suffix: .1 for
        // forwarding, .2 for monitors, .3 for metrics.
        m_notifTable = new JRowTable( columns, new String( getClass().getName() + ".2" ) );

        JRowTableButtonPanel buttons = new JRowTableButtonPanel( m_notifTable );

        buttons.setAddAction( new AddAction( this, MONITOR_SET_TYPE ) );
        buttons.setEditAction( new EditAction( this, MONITOR_SET_TYPE ) );
        // The remove button keeps the panel's own remove behaviour by wrapping the action the
        // panel already has.
        buttons.setRemoveAction( new RemoveAction( this, buttons.getRemoveAction() ) );

        panel.add( new ExtendedJScrollPane( m_notifTable ), "Center" );
        panel.add( buttons, "East" );

        return panel;
    }

    private JPanel makeMetricsPanel()
    {
        JPanel panel = new JPanel( new java.awt.BorderLayout( 5, 5 ) );
        panel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        TableColumn[] columns = {
            new PrimitiveListTableColumn( 0, "Metrics Names", 100 )
        };

        m_metricTable = new JRowTable( columns, new String( getClass().getName() + ".3" ) );

        JRowTableButtonPanel buttons = new JRowTableButtonPanel( m_metricTable );

        buttons.setAddAction( new AddAction( this, METRICS_TYPE ) );
        buttons.setEditAction( new EditAction( this, METRICS_TYPE ) );
        buttons.setRemoveAction( new RemoveAction( this, buttons.getRemoveAction() ) );

        // The refresh interval row sits above the metrics table with a seconds unit label.
        JPartitionPanel refreshPanel = new JPartitionPanel( "" );

        refreshPanel.addRow( getResourceLabel( CollectionComponentPlugin.METRICS_REFRESH_INTERVAL_SECONDS ), m_refreshInterval,
                             getResourceUnit( "seconds" ) );

        panel.add( refreshPanel, "North" );
        panel.add( new ExtendedJScrollPane( m_metricTable ), "Center" );
        panel.add( buttons, "East" );

        return panel;
    }

    private JPanel makeForwardingPanel()
    {
        JPanel panel = new JPanel( new java.awt.BorderLayout( 5, 5 ) );
        panel.setBorder( javax.swing.BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        TableColumn[] columns =
        {
            new PrimitiveListTableColumn( 0, "Notification Types", 100 )
        };

        m_fnotifTable = new JRowTable( columns, new String( getClass().getName() + ".1" ) );

        JRowTableButtonPanel buttons = new JRowTableButtonPanel( m_fnotifTable );

        buttons.setAddAction( new AddAction( this, FORWARD_NOTIFS_TYPE ) );
        buttons.setEditAction( new EditAction( this, FORWARD_NOTIFS_TYPE ) );
        buttons.setRemoveAction( new RemoveAction( this, buttons.getRemoveAction() ) );

        panel.add( new ExtendedJScrollPane( m_fnotifTable ), "Center" );
        panel.add( buttons, "East" );

        return panel;
    }

    static class AddAction extends BasicGuiAction
    {
        private int m_type;
        private final CollectionPropSheet sheet;

        public AddAction( CollectionPropSheet sheet, int type )
        {
            super( "collection.type.add" );
            this.sheet = sheet;
            m_type = type;
        }

        public void actionPerformed( ActionEvent e )
        {
            JRowTable table = null;
            PrimitiveListTableAspectAdapter adapter = null;
            String value = "";
            IConfigPath path = null;
            String actionLabel = null;

            IAttributeMap cb = ( (ConfigBeanModel) sheet.getModel() ).getData();

            // Monitor sets go to their own dialog through addMonitorSet and return before the
            // text-dialog path, which only the two string list types reach.
            switch( m_type )
            {
                case FORWARD_NOTIFS_TYPE:
                    path = CollectionComponentPlugin.FORWARD_NOTIFICATIONS_ITEM;
                    actionLabel = "collection.notification.add";
                    table = sheet.m_fnotifTable;
                    adapter = sheet.m_fAdapter;
                    break;
                case METRICS_TYPE:
                {
                    path = CollectionComponentPlugin.MONITOR_METRICS_ITEM;
                    actionLabel = "collection.metric.add";
                    table = sheet.m_metricTable;
                    adapter = sheet.m_mAdapter;
                    break;
                }
                case MONITOR_SET_TYPE:
                    sheet.addMonitorSet();
                    break;
            }

            if( m_type == MONITOR_SET_TYPE )
                return;

            // The item path's description is handed to JTextDialog for the entered value.
            IAttributeDescription attrDef = cb.getAttributeDescription().getAttributeDescription( path );

            JTextDialog editDialog = new JTextDialog( sheet, actionLabel, attrDef );

            editDialog.setResizable( false );
            editDialog.setVisible( true );
            // value stays empty unless the dialog closes with command 0, and an empty value adds
            // nothing.
            if( editDialog != null && editDialog.getCloseCommand() == 0 )
                value = editDialog.getText();

            IModelTableModel tmodel = (IModelTableModel) table.getModel();

            // A value already present in column 0 is ignored; otherwise it is appended as the last
            // row and looked up again to select it, e.g. adding "x" to two rows inserts it at
            // index 2 and selects row 2.
            if( value.length() > 0 && tmodel.findCell( 0, 0, value ) == -1 )
            {
                tmodel.insertRow( adapter.createRowModelInstance( value ), table.getRowCount() );

                int index = tmodel.findCell( 0, 0, value );

                if( index != -1 )
                    table.getSelectionModel().setSelectionInterval( index, index );
            }
        }
    }

    static class EditAction extends BasicGuiAction
    {
        private int m_type;
        private final CollectionPropSheet sheet;

        public EditAction( CollectionPropSheet sheet, int type )
        {
            super( "collection.type.edit" );
            this.sheet = sheet;
            m_type = type;
        }

        public void actionPerformed( ActionEvent e )
        {
            String newValue = "";
            JRowTable table = null;
            PrimitiveListTableAspectAdapter adapter = null;
            IConfigPath path = null;
            String actionLabel = null;

            IAttributeMap cb = ( (ConfigBeanModel) sheet.getModel() ).getData();

            switch( m_type )
            {
                case FORWARD_NOTIFS_TYPE:
                    table = sheet.m_fnotifTable;
                    adapter = sheet.m_fAdapter;
                    path = CollectionComponentPlugin.FORWARD_NOTIFICATIONS_ITEM;
                    actionLabel = "collection.notification.edit";
                    break;
                case METRICS_TYPE:
                {
                    table = sheet.m_metricTable;
                    adapter = sheet.m_mAdapter;
                    path = CollectionComponentPlugin.MONITOR_METRICS_ITEM;
                    actionLabel = "collection.metric.edit";
                    break;
                }
                case MONITOR_SET_TYPE:
                    sheet.editMonitorSet();
                    break;
            }

            if( m_type == MONITOR_SET_TYPE )
                return;

            IModelTableModel tmodel = (IModelTableModel) table.getModel();
            // Editing works on the selected row, whose model is read to prefill the dialog with
            // the current value.
            int rowIndex = table.getSelectedRow();

            PrimitiveListTableAspectAdapter.PrimitiveModel model =
                            (PrimitiveListTableAspectAdapter.PrimitiveModel) tmodel.getRowModel( rowIndex );

            IAttributeDescription attrDef = cb.getAttributeDescription().getAttributeDescription( path );

            JTextDialog editDialog = new JTextDialog( sheet, actionLabel, attrDef );

            editDialog.setResizable( false );
            editDialog.setText( (String) model.getValue() );
            editDialog.setVisible( true );
            if( editDialog != null && editDialog.getCloseCommand() == 0 )
                newValue = editDialog.getText();

            // An empty result or an unchanged value leaves the row as it is.
            if( newValue.length() == 0 || model.getValue().equals( newValue ) )
                return;

            int index = tmodel.findCell( 0, 0, newValue );

            // A match in a different row counts as a duplicate and only beeps; otherwise the row
            // model is replaced and a single-row update is fired. With rows a and b, editing row 0
            // to b finds index 1 and beeps.
            if( index != -1 && index != rowIndex )
            {
                Toolkit.getDefaultToolkit().beep();
            }
            else
            {
                tmodel.getContents().set( rowIndex, adapter.createRowModelInstance( newValue ) );

                ( (ModelListTableModel) tmodel ).fireTableRowsUpdated( rowIndex, rowIndex );
            }
        }
    }

    static class RemoveAction extends BasicGuiAction
    {
        private final CollectionPropSheet sheet;

        public RemoveAction( CollectionPropSheet sheet, Action action )
        {
            // Adds no behaviour of its own; the wrapped panel action is passed to BasicGuiAction
            // with the collection.type.remove key.
            super( "collection.type.remove", action );
            this.sheet = sheet;
        }
    }

    /**
     * Opens MonitoredSetDlg on the selected monitor row's model, passing false as the last
     * argument. If the dialog closes with command 0, its model replaces that row and a one-row
     * update is fired. Any exception is reported through notifyMessage.
     */
    protected void editMonitorSet()
    {
        IModelTableModel tmodel = (IModelTableModel) m_notifTable.getModel();
        int rowIndex = m_notifTable.getSelectedRow();

        try
        {
            IAttributeDescription targetType = ( ( ConfigBeanModel ) tmodel.getRowModel( rowIndex ) ).getType();
            MonitoredSetDlg dlg = new MonitoredSetDlg( this, targetType );
    
            dlg.editInstance( getPlugin(), (ConfigBeanModel) tmodel.getRowModel( rowIndex ), false );
            dlg.setVisible( true );
            
            if( dlg != null && dlg.getCloseCommand() == 0 )
            {
                tmodel.getContents().set( rowIndex, (ConfigBeanModel) dlg.getModel() );
                ( (ModelListTableModel) tmodel ).fireTableRowsUpdated( rowIndex, rowIndex );
            }
        }
        catch (Exception e)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(
                    4,
                "Failed to edit monitored set definition", e, true );
        }
    }

    /**
     * Creates a blank monitor entry and lets MonitoredSetDlg fill it in, adding the result to the
     * table only when the dialog is accepted.
     */
    protected void addMonitorSet()
    {
        try
        {
			IModelTableModel tmodel = (IModelTableModel) m_notifTable.getModel();
			
			IAttributeMap cb = ((ConfigBeanModel) getModel()).getData();
			// The NOTIFICATION_MONITORS map is created on the bean if absent, so the new monitor
			// entry has a parent map to be created in.
			IAttributeMap monitorList = (IAttributeMap)cb.getAttribute( CollectionComponentPlugin.NOTIFICATION_MONITORS );

			if(monitorList == null)
				monitorList = cb.createAttributeMap( "NOTIFICATION_MONITORS" );

			IAttributeMap newEntry = monitorList.createAttributeMap( "monitor" );
			IAttributeDescription targetType = newEntry.getAttributeDescription();
			
			MonitoredSetDlg dlg = new MonitoredSetDlg( this,  targetType );
	
			// The new entry is wrapped in a ConfigBeanModel with an empty view name, and the
			// dialog gets true as its last argument where editMonitorSet passes false.
			dlg.editInstance( getPlugin(), new ConfigBeanModel( newEntry, targetType, "" ), true );
			dlg.setVisible( true );
			
			if( dlg != null && dlg.getCloseCommand() == 0 )
			{
				String viewName = ( (ConfigBeanModel) dlg.getModel() ).getViewName();
				// An empty view name, or one already in column 0, discards the new set.
				if( viewName.length() <= 0 || tmodel.findCell( 0, 0, viewName ) != -1 )
					return;
				
				int count = m_notifTable.getRowCount();
				
				// With no rows the set goes at index 0; otherwise it goes at count - 1, so with
				// three rows it is inserted at index 2, ahead of the current last row.
				tmodel.insertRow( (ConfigBeanModel) dlg.getModel(), count == 0 ? 0 : count - 1) ;
			}
		}
		catch (Exception e)
		{
            MgmtConsole.getMgmtConsole().notifyMessage(
                    4,
                "Failed to create monitored set definition", e, true );
		}
    }

}
