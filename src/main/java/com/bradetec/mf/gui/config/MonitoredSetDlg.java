/*
 * Edits one monitored set in a configuration dialog with two pages: a General page with a name,
 * high and low thresholds and an interval in seconds, and a Notifications page listing
 * notification type strings in a one-column table with add, edit and remove buttons. initUI builds
 * the components through makeMonitorDefinitionsPanel, and initForm then binds those same fields
 * and the table to model aspects, so initForm needs the components to exist already. The Add and
 * Edit actions change the table's model directly, turning strings into rows through m_nAdapter,
 * which initForm sets. OKAction checks the name, the interval and that at least one notification
 * exists before it hands off to the default OK action.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ModelListTableModel;
import com.bradetec.ma.gui.table.PrimitiveListTableColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.PrimitiveListTableAspectAdapter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;

public class MonitoredSetDlg extends JConfigDialog
{
	///////////////////////////////////////////////////////////////////////////
	// Members
	///////////////////////////////////////////////////////////////////////////
	
	protected JTextField m_monitorName;
	/**
	 * Created in makeNotifTablePanel, then read by OKAction, AddAction and EditAction and released
	 * in maCleanup.
	 */
	protected JRowTable m_notifTable;
	/**
	 * Links the table to the notifications list aspect; AddAction and EditAction also use it to
	 * wrap a plain string as a row model.
	 */
	protected PrimitiveListTableAspectAdapter m_nAdapter;
	/**
	 * These three fields are bound through IntToStringConverter, so they carry integer attributes
	 * as text.
	 */
	protected JTextField m_hThreshold, m_lThreshold, m_interval;
	
	
	///////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION
	///////////////////////////////////////////////////////////////////////////

	public MonitoredSetDlg( JConfigDialog parent, IAttributeDescription curConfigBeandescrText )
	{
		super( parent, "collection.monitoredset", curConfigBeandescrText );
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// 	UI Initialization		
	/////////////////////////////////////////////////////////////////////////////
	
	public void initForm() throws Exception
	{
		// The name is bound with no converter, so its text is stored unchanged; the other three
		// fields convert between text and int.
		createJTextFieldAdapter( ConfigBeanModel.NAME, m_monitorName,	null);
		createJTextFieldAdapter( CollectionComponentPlugin.HIGH_THRESHOLD, m_hThreshold, new IntToStringConverter());
		createJTextFieldAdapter( CollectionComponentPlugin.LOW_THRESHOLD, m_lThreshold, new IntToStringConverter());
		createJTextFieldAdapter( CollectionComponentPlugin.INTERVAL_SECONDS, m_interval, new IntToStringConverter());				

		// Passes m_notifTable, so the table must already be built when this runs; EditRule.ALWAYS
		// and the edit form's mediator go to the adapter unchanged.
		m_nAdapter = new PrimitiveListTableAspectAdapter(
				getModelAspectId( CollectionComponentPlugin.MONITOR_NOTIFICATIONS ), 
				m_notifTable,
				EditRule.ALWAYS,
				getEditForm().getModelEditMediator() );		
	}
	
    public void initUI() throws Exception
    {
        // The whole content of the dialog is the single panel built here.
        getContentPane().add( makeMonitorDefinitionsPanel() );
    }

    protected void maCleanup()
    {
        // The superclass cleanup runs first; the null check covers a dialog whose UI was never
        // built, since m_notifTable is only set in makeNotifTablePanel.
        super.maCleanup();        

        if( m_notifTable != null )
            m_notifTable.cleanup();
    }
	
	/**
	 * method to construct the root panel which contains all the controls on this dialog.
	 * @return the UI control that serves as the main panel of this dialog
	 */
	private JPanel makeMonitorDefinitionsPanel()
	{
		// Root panel; the General page and then the Notifications page are added to it in that
		// order at the end of this method.
		JPartitionPanel pane = new JPartitionPanel( true, "p,r", null );
		
		// create the 'General' page
		JPartitionPanel general_panel = new JPartitionPanel( "General" );
		m_monitorName = new JTextField();
		m_hThreshold = new JTextField();
		m_lThreshold = new JTextField();
		m_interval = new JTextField();
		// This unit label is passed only for the interval row, so it appears beside that field.
		String seconds = getResourceUnit("seconds");
		general_panel.addRow( getResourceLabel( ConfigBeanModel.NAME, "collection.monitoredset.name" ), m_monitorName );
		general_panel.addRow( getResourceLabel( CollectionComponentPlugin.HIGH_THRESHOLD, "collection.monitoredset.hightreshold" ), m_hThreshold );
		general_panel.addRow( getResourceLabel( CollectionComponentPlugin.LOW_THRESHOLD, "collection.monitoredset.lowtreshold" ), m_lThreshold );
		general_panel.addRow( getResourceLabel( CollectionComponentPlugin.INTERVAL_SECONDS, "collection.monitoredset.interval" ), m_interval, seconds );
		
		// create the Notifications page
		JPartitionPanel notif_panel = new JPartitionPanel( false, "r,p", "Notifications" );			
		// This call has to come before the button panel is created, because it assigns
		// m_notifTable, which the button panel receives.
		notif_panel.add( makeNotifTablePanel() );		

        // create buttons for the Notifications Table
        JRowTableButtonPanel not_button_panel = new JRowTableButtonPanel( m_notifTable );
        not_button_panel.setAddAction( new AddAction( this ) );
        not_button_panel.setEditAction( new EditAction( this ) );
        // Unlike Add and Edit, which are replaced outright, Remove wraps the button panel's own
        // existing remove action, passed in as the second argument.
        not_button_panel.setRemoveAction( new RemoveAction( this, not_button_panel.getRemoveAction() ) );
        notif_panel.add( not_button_panel );

		pane.add( general_panel );		
		pane.add( notif_panel );
		return( pane );
	}
	
    ///////////////////////////////////////////////////////////////////////////
	// Table controls
	///////////////////////////////////////////////////////////////////////////
	
	/** method to construct the table of notification types */
    private JComponent makeNotifTablePanel()
    {
		// Model column 0 holds the value; AddAction and EditAction search column 0 when they look
		// for duplicates.
		final TableColumn tbl_columns[] = {
			new PrimitiveListTableColumn(0 , "Notification Types", 100 )
		};

        m_notifTable = new JRowTable( tbl_columns, getClass().getName() );
		ExtendedJScrollPane scroll_pane = new ExtendedJScrollPane( m_notifTable );

        // The viewport is one column wide and eight rows high; for example, a row height of 16
        // gives 128 pixels.
        m_notifTable.setPreferredScrollableViewportSize(
				new Dimension( tbl_columns[0].getPreferredWidth(), m_notifTable.getRowHeight() * 8) );
		
		return( scroll_pane );
    }

	
    ///////////////////////////////////////////////////////////////////////////				
	// Dialog buttons
	///////////////////////////////////////////////////////////////////////////
	
	public Action[] getButtonActions()
	{
		// I need to use this OK action - in order to add more checks into the process 
		List<Action> result = new ArrayList<Action>();	
		// OK is wrapped so that validation runs first, and Cancel is used as it is; the array
		// keeps the order OK, then Cancel.
		result.add(new OKAction(this, super.getDefaultOKAction()));
		result.add(super.getDefaultCancelAction());
		return result.toArray( new Action[result.size()] );
	}

    /////////////////////////////////////////////////////////////////////////////
    //  Custom OK/Apply Actions
    /////////////////////////////////////////////////////////////////////////////

    static class OKAction extends BasicGuiAction 
    {
    	private final MonitoredSetDlg owner;
    	public OKAction(MonitoredSetDlg owner, Action action) 
    	{ 
    	    // The wrapped default OK action runs through super.actionPerformed only after every
    	    // check below has passed.
    	    super( "dialog.ok", action );
    	    this.owner = owner;
    	}

		/**
		 * Checks run in order, and the first one that fails shows a level 4 message and returns
		 * without running the wrapped OK action.
		 */
		public void actionPerformed(ActionEvent e) 
		{
			// check that a name is specified
			if( owner.m_monitorName.getText() == null || owner.m_monitorName.getText().length() == 0 )
			{
				MgmtConsole.getMgmtConsole().notifyMessage( 4, "Monitor name can't be an empty string.", true );
				return;			
			}		    

			// check that interval is specified			
			if( owner.m_interval.getText() == null || owner.m_interval.getText().length() == 0 )
			{
				// Only emptiness is checked here; the threshold fields are not checked at all
				// before OK proceeds.
				MgmtConsole.getMgmtConsole().notifyMessage( 4, "Interval value must be entered.", true );
				return;			
			}		    

			// check that notifications are specified			
			if( owner.m_notifTable.getRowCount() == 0 )
			{
				// Counts the rows in the table, so notifications added through AddAction are what
				// satisfy this check.
				MgmtConsole.getMgmtConsole().notifyMessage( 4, "Notifications list can't be empty. At least one notification required.", true );
				return;			
			}		    
			    
			super.actionPerformed( e );			
		}
    }    
	
    /////////////////////////////////////////////////////////////////////////////
    //  Notifications Table Actions
    /////////////////////////////////////////////////////////////////////////////
    
    static class AddAction extends BasicGuiAction 
    {
    	/**
    	 * AddAction reaches into the owner for its model, its notification table and its adapter.
    	 */
    	private final MonitoredSetDlg owner;
    	public AddAction(MonitoredSetDlg owner) 
    	{ 
    	    super( "collection.type.add" );
    	    this.owner = owner;
    	}

		public void actionPerformed(ActionEvent e) 
		{
			// Starting empty means that cancelling, or closing with any command other than 0, adds
			// nothing, since the length test below fails.
			String str = "";
			IAttributeMap am = ((ConfigBeanModel)owner.getModel()).getData();
			IModelTableModel tm = (IModelTableModel)owner.m_notifTable.getModel();
			// The description of a single notification item is looked up from the bean's attribute
			// description and passed to the text dialog.
			IAttributeDescription attrDesc = am.getAttributeDescription().getAttributeDescription(CollectionComponentPlugin.MONITOR_NOTIFICATIONS_ITEM);
		    JTextDialog dialog = new JTextDialog( owner, "collection.notification.add", attrDesc );
		    dialog.setResizable( false );
		    dialog.setVisible( true );
			if( dialog != null )
			{
				// The close command is read right after setVisible returns, and only 0 is taken as
				// accepting the text.
				if( dialog.getCloseCommand() == 0 )
				{
					str = dialog.getText();
				}
			}
			if( str.length() > 0)
			{
				// make sure it's not a duplicate of an existing entry
				int found_row = tm.findCell( 0, 0, str );
				// -1 means no row in column 0 matches; any other result leaves the table
				// unchanged, so a duplicate is dropped with no message.
				if( found_row == -1 )
				{
					// Inserting at the current row count appends the new row after all existing
					// rows.
					tm.insertRow( owner.m_nAdapter.createRowModelInstance( str ), owner.m_notifTable.getRowCount() );
					// re-get the found row and select it if it's there
					found_row = tm.findCell( 0, 0, str );
					if( found_row != -1 )
					{
						owner.m_notifTable.getSelectionModel().setSelectionInterval(found_row, found_row);
					}
				}
			}
		}
    }

    static class EditAction extends BasicGuiAction 
    {
    	private final MonitoredSetDlg owner;
    	public EditAction(MonitoredSetDlg owner) 
    	{ 
    	    super( "collection.type.edit" );
    	    this.owner = owner;
    	}

		public void actionPerformed(ActionEvent e) 
		{
			String str = "";
			
			IAttributeMap am = ((ConfigBeanModel)owner.getModel()).getData();
			IModelTableModel tm = (IModelTableModel)owner.m_notifTable.getModel();
            // The row selected when the action fires is both the source of the prefilled text and
            // the row that gets replaced.
            int selectedRow = owner.m_notifTable.getSelectedRow();
			final PrimitiveListTableAspectAdapter.PrimitiveModel pm = (PrimitiveListTableAspectAdapter.PrimitiveModel)tm.getRowModel( selectedRow );
			
			IAttributeDescription attrDesc = am.getAttributeDescription().getAttributeDescription(CollectionComponentPlugin.MONITOR_NOTIFICATIONS_ITEM);
		    JTextDialog dialog = new JTextDialog( owner, "collection.notification.edit", attrDesc );
		    dialog.setResizable( false );
		    // The dialog opens showing the row's current value, so the user edits it rather than
		    // typing it again.
		    dialog.setText( (String)pm.getValue() );
		    dialog.setVisible( true );
			if( dialog != null )
			{
				if( dialog.getCloseCommand() == 0 )
				{
					str = dialog.getText();
				}
			}
			if( str.length() > 0)
			{
				if( !tm.getRowModel( selectedRow ).equals( str ) )
				{
					// name has changed - check for its uniqueness
					int found_row = tm.findCell( 0, 0, str );
					// A match on a different row means the new name would be a duplicate, so the
					// code only beeps and keeps the old value; a match on the selected row itself
					// is allowed, and then the row is replaced in the contents list and an update
					// event is fired for that one row.
					if( found_row != -1 && found_row != selectedRow )
					{
                        Toolkit.getDefaultToolkit().beep();							
					}
					else
					{
						// replace old value
						tm.getContents().set( selectedRow, owner.m_nAdapter.createRowModelInstance( str ) );
						((ModelListTableModel)tm).fireTableRowsUpdated(selectedRow, selectedRow);
					}
				}
			}
		}
    }
	
    /**
     * RemoveAction defines no actionPerformed of its own; it keeps the owner and passes the button
     * panel's original remove action to BasicGuiAction.
     */
    static class RemoveAction extends BasicGuiAction 
    {
    	private final MonitoredSetDlg owner;
    	public RemoveAction (MonitoredSetDlg owner, Action action) 
    	{ 
    	    super( "collection.type.remove", action );
    	    this.owner = owner;
    	}
    }
}
