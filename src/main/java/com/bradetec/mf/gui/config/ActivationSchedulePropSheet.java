/*
 * Builds a two-tab settings dialog for an activation daemon: a General tab with a container
 * reference, a retry count and a retry interval, and a Schedule tab listing schedule entries in a
 * table. initUI must run before initForm, because initForm binds the browse button and table that
 * the panel builders create. The browse, add and edit actions hold a reference back to the sheet
 * and defer their work with SwingUtilities.invokeLater. Each then shows a dialog and acts only
 * when its close command is 0. The table's Time and Date columns read the same semicolon-separated
 * occurs value and show different fields of it.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.ComponentChooserDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.TableAttributeMapColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.JTableAttributeMapAspectAdapter;
import com.bradetec.ma.gui.util.ReferenceToStringConverter;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JTextFieldAdapter;

/**
 * Properties dialog for activation schedule settings.
 */
public class ActivationSchedulePropSheet extends JConfigTabbedDialog {

    /**
     * Column indices 0 to 3 follow array order. Time and Date both read SCHEDULE_OCCURS_VALUE:
     * Time shows the text before the first ';', and Date shows later fields, chosen by the row's
     * occurs type.
     */
    private static final TableColumn[] COLUMN = new TableColumn[]
    {
        new TableAttributeMapColumn(0, ActivationDaemonPlugin.SCHEDULE_ACTION_TYPE, "Action", 20),
        new TableAttributeMapColumn(1, ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE, "Type", 20),
        new TimeTableColumn(2, ActivationDaemonPlugin.SCHEDULE_OCCURS_VALUE, "Time", 20),
        new DateTableColumn(3, ActivationDaemonPlugin.SCHEDULE_OCCURS_VALUE, "Date", 40)
    };

    /**
     * Shows the container reference as text and is filled both by the form adapter and by
     * BrowseAction.
     */
    protected JTextField m_container = new JTextField();
    protected JTextField m_retryTimes = new JTextField();
    protected JTextField m_retryInterval = new JTextField();
    /**
     * Stays null until makeSchedulePanel runs; initForm, maCleanup and the add and edit actions
     * all use it.
     */
    protected JRowTable m_table;
    /**
     * Created in makeGeneralPanel, so it is null if initForm runs before initUI.
     */
    protected JButton   m_containerButton;
    /**
     * Used to turn container references into display text and to feed the component chooser.
     */
    protected IConfigServer m_server;

    
    public ActivationSchedulePropSheet(JMAFrame owner, IConfigServer server, IAttributeDescription d)
    {
        // Both constructors use the same resource key and differ only in the kind of owner window.
        super(owner, "activation.schedule", d);
        m_server = server;
    }
    
    
    public ActivationSchedulePropSheet(JConfigDialog owner, IConfigServer server, IAttributeDescription d)
    {
        super(owner, "activation.schedule", d);
        m_server = server;
    }
    
    
    public void initUI() throws Exception
    {
        JPanel pnl;
        // The General tab is built first, which also creates the browse button that initForm later
        // hands to its adapter.
        pnl = makeGeneralPanel();
        addTabPanel("General", pnl);
        pnl = makeSchedulePanel();
        addTabPanel("Schedule", pnl);
    }
    
    
    public void initForm() throws Exception
    {
    	
    	// EditRule.FOR_INIT governs the browse button's enabled state. The text field itself is
    	// never made editable by this adapter, and the converter maps the stored reference to
    	// display text through the server.
    	new JTextFieldAndButtonAdapter(
    			this,
    			getModelAspectId(ActivationDaemonPlugin.CONTAINER_REF),
    			m_container, 
    			m_containerButton,
    			EditRule.FOR_INIT,
    			new ReferenceToStringConverter(m_server),
    			getEditForm().getModelEditMediator());
    	
        createJTextFieldAdapter(ActivationDaemonPlugin.RETRY_TIMES, m_retryTimes, new IntToStringConverter());
        createJTextFieldAdapter(ActivationDaemonPlugin.RETRY_INTERVAL, m_retryInterval, new LongToStringConverter());
        // EditRule.ALWAYS keeps the schedule table bound to the SCHEDULES attribute map at all
        // times, so rows added or edited through the actions are part of the model.
        new JTableAttributeMapAspectAdapter(
                getModelAspectId(ActivationDaemonPlugin.SCHEDULES),
                m_table,
                EditRule.ALWAYS,
                getEditForm().getModelEditMediator());
    }

    
    protected void maCleanup()
    {
        super.maCleanup();
        // The table exists only once makeSchedulePanel has run, so cleanup is skipped when the UI
        // was never built.
        if ( m_table != null )
            m_table.cleanup();
    }


	
	
	/**
	 * Pairs the container field with its browse button, so the reference can be changed only
	 * through the chooser and never by typing.
	 */
	static class JTextFieldAndButtonAdapter extends JTextFieldAdapter {

		private JButton m_button;
		private final ActivationSchedulePropSheet sheet;
		
		
		public JTextFieldAndButtonAdapter(final ActivationSchedulePropSheet sheet, final ModelAspectId id, JTextField field, JButton button, final EditRule editable, final ViewValueConverter conv, final ModelEditMediator mediator) {
			super(id, field, editable, conv, mediator);
			
			this.sheet = sheet;
			m_button = button;
                
		}
		
		/**
		 * The field is always set read-only, whatever flag is passed in. Only the button (when
		 * present) follows the requested state, so enabling the aspect enables browsing, not
		 * typing.
		 */
		public void setEditable(boolean editable){

			super.setEditable(false);
			
			if (m_button != null) {
				m_button.setEnabled(editable);
			}
		}
		

	}
	
    
    private JPanel makeGeneralPanel()
    {
        String seconds = getResourceUnit("seconds");
        // The button is created here rather than in a field initializer because its action needs
        // the sheet and its plugin.
        m_containerButton = new JBrowseButton(new BrowseAction(this, getPlugin()));
        
        JPartitionPanel part = new JPartitionPanel("Container Information");
        // The label comes from the NAME aspect with the container-name resource, and the row holds
        // both the text field and the browse button.
        part.addRow(getResourceLabel(
                ConfigBeanModel.NAME,
                "MF_ACTIVATION_DAEMON.CONTAINER_NAME"),
                new JComponent[] { m_container, m_containerButton });

        JPartitionPanel retryPart = new JPartitionPanel("Retry Rules");
        retryPart.addRow(getResourceLabel(ActivationDaemonPlugin.RETRY_TIMES), m_retryTimes);
        // The interval row carries a seconds unit label; the retry count row has none.
        retryPart.addRow(getResourceLabel(ActivationDaemonPlugin.RETRY_INTERVAL), m_retryInterval, seconds);
        
        JPartitionPanel pnl = new JPartitionPanel(true, "p,p", null);
        pnl.add(part);
        pnl.add(retryPart);
        return JPartitionPanel.wrap(pnl);
    }
    
    
    private JPanel makeSchedulePanel()
    {
        m_table = new JRowTable(COLUMN, this.getClass().getName());
        ExtendedJScrollPane scroll = new ExtendedJScrollPane(m_table);
        // Only add and edit actions are attached to the table's button panel.
        JRowTableButtonPanel btns = new JRowTableButtonPanel(m_table);
        btns.setAddAction(new AddAction(this));
        btns.setEditAction(new EditAction(this));
        JPartitionPanel part = new JPartitionPanel(false, "r,p", null);
        part.add(scroll);
        part.add(btns);
        return part;
    }
    
    
    protected String getDialogTitle(boolean add, boolean clone)
    {
        // The clone flag does not affect the title; only the add flag picks between the add and
        // edit resource keys.
        if ( add )
            return ResourceManager.getString(this.getClass(), "dialog.activation.schedule.title");
        else
            return ResourceManager.getString(this.getClass(), "dialog.activation.schedule.edit.title");
    }


    /**
     * Resource key for the SonicMF type that the properties correspond to.
     * @return The typed resource key for this type.
     */
    public String getTypedResourceKey()
    {
        return "MF_ACTIVATION_DAEMON";
    }
    
    
    /**
     * Decides which entries the container chooser shows. Names whose last path segment starts with
     * '_' are hidden; an entry without TYPE is shown only when it is a folder; prototype templates
     * are hidden; otherwise only MF_CONTAINER components appear. It is an inner class, so it is
     * created through a sheet instance.
     */
    class ScheduleFilter implements IPluginFilter
    {
        public boolean isPluginVisible( Object plugin, Object properties ) 
        {
            try{
                
                // Any failure here, such as properties that are not a HashMap or missing identity
                // data, is caught below and hides the entry.
                HashMap props = (HashMap)properties;
                
                String folderName = (String)props.get("_FOLDER_NAME");
        
                // No folder name, so fall back to the element identity name.
                if ( folderName == null )
                    folderName = ((IElementIdentity)props.get("_ELEMENT_IDENTITY")).getName();
                
                // lastIndexOf gives -1 when there is no '/', so the whole name is kept. For
                // example, "/Containers/_sys" yields "_sys" and is hidden.
                String folder = folderName.substring( folderName.lastIndexOf('/') + 1 );
                
                if ( folder.startsWith("_") )
                    return false;
                
                String type = (String)props.get("TYPE");
                
                // NULL type, so this is a folder; any folder is shown.
                if ( type == null) 
                    return props.containsKey( "_FOLDER_NAME" );
                
                String templateType = (String)props.get("TEMPLATE_TYPE");
                        
                // The comparison ignores case, so both "Prototype" and "prototype" are excluded.
                if ( templateType!=null && templateType.equalsIgnoreCase("prototype")) 
                        return false;
                    
                return type!=null && type.equals("MF_CONTAINER");
            }catch ( Exception e ) {
                e.printStackTrace();
            }
            return false; // default to false
        }
    }
    
    
    static class BrowseAction extends BasicPluginAction
    {
        final ActivationSchedulePropSheet sheet;
        
        public BrowseAction(ActivationSchedulePropSheet sheet, IPlugin plugin)
        {
            super(plugin, "activation_daemon.schedule.choose");
            this.sheet = sheet;
        }
        
        
        public void actionPerformed(ActionEvent evt) {
           SwingUtilities.invokeLater(new Runnable()
           {
               public void run()
               {
               	
               	
               	getPlugin().getPluginContext();

               	ScheduleFilter f1 = sheet.new ScheduleFilter();
               	// The chooser is built with the filter above and the sheet's config server, so it
               	// lists only acceptable container components.
               	ComponentChooserDialog sl = new ComponentChooserDialog(sheet, "activationdaemon.choose", sheet.getPluginContext(), sheet.m_server,  f1, false);
               	try {
               		sl.editInstance(getPlugin(), new HashMap<Object, Object> (),false);
               		sl.setVisible(true);
               		// Any close command other than 0 leaves the container field unchanged.
               		if (sl.getCloseCommand() != 0) {
               			return;
               		}
               		
               		HashMap m = (HashMap)sl.getModel();
                       
                       if ( m != null ) {
                       	if ( !m.isEmpty() ) {
	                           // Only the first key is used. When several are present, which key
	                           // comes first depends on HashMap iteration order.
	                           String s[] = (String[])m.keySet().toArray(new String[0]); 
	                           // The chosen reference is converted to the same display text the
	                           // form adapter produces.
	                           sheet.m_container.setText( ReferenceToStringConverter.convertToView( s[0] ) );
                       	}

		             }
               	} catch(Exception e) {
               		MgmtConsole.displayMessage(4,
               				"Error in BrowseAction.", e, true);
               	}   
               }
            });
        }
    }
    
    
    static class AddAction extends BasicGuiAction
    {
        final ActivationSchedulePropSheet sheet;
        
        AddAction(ActivationSchedulePropSheet sheet)
        {
            super("activation_daemon.schedule.add");
            this.sheet = sheet;
        }
        
        
        public void actionPerformed(ActionEvent evt) {
           SwingUtilities.invokeLater(new Runnable()
           {
               public void run()
               {
                   try
                   {
                       // Create a new entry
                       ConfigBeanModel parent = (ConfigBeanModel)sheet.getModel();
                       // Looks up the description of a single schedule entry so that the new model
                       // is typed for the entry dialog.
                       IAttributeDescription attrDesc = parent.getType().getAttributeDescription(ActivationDaemonPlugin.SCHEDULES_SCHEDULE);
                       // Gets or creates the SCHEDULES container map under the parent's data. A
                       // new map named after the last path component of SCHEDULES_SCHEDULE is then
                       // created inside it to hold the entry.
                       IAttributeMap map = (IAttributeMap)ConfigHelper.createChild (parent.getData(), ActivationDaemonPlugin.SCHEDULES);
                       map = map.createAttributeMap(ActivationDaemonPlugin.SCHEDULES_SCHEDULE.getLastComponent());
                       // A fresh GUID gives the new entry a distinct identity.
                       ConfigBeanModel model = new ConfigBeanModel(map, attrDesc, ConfigFactory.createGUID());
                       
                       // Edit the entry
                       JPropSheetDialog dlg = new ActivationEntryPropSheet(sheet, model.getType());
                       // The true flag opens the dialog in add mode, matching the add branch of
                       // getDialogTitle.
                       dlg.editInstance(sheet.getPlugin(), model, true);
                       dlg.setVisible(true);
                       // The row is added to the table only when the entry dialog closes with
                       // command 0.
                       if ( dlg.getCloseCommand() == 0 )
                       {
                           IModelTableModel tblModel = (IModelTableModel)sheet.m_table.getModel();
                           tblModel.addRow(model);
                       }
                   }
                   catch ( Exception e )
                   {
                       MgmtConsole.displayMessage(4, "Error in AddAction.", e, true);
                   } 
               }
            });
        }
    }
    

    static class EditAction extends BasicGuiAction
    {
        final ActivationSchedulePropSheet sheet;
        
        EditAction(ActivationSchedulePropSheet sheet)
        {
            super("activation_daemon.schedule.edit");
            this.sheet = sheet;
        }
        
        public void actionPerformed(ActionEvent evt) {
           SwingUtilities.invokeLater(new Runnable()
           {
               public void run()
               {
                   try
                   {
                       // The model is looked up from the selected view row. Any exception on the
                       // way is reported through the catch block below.
                       int row = sheet.m_table.getSelectedRow();
                       IModelTableModel tblModel = (IModelTableModel)sheet.m_table.getModel();
                       ConfigBeanModel model = (ConfigBeanModel)tblModel.getRowModel(row);
                       
                       JPropSheetDialog dlg = new ActivationEntryPropSheet(sheet, model.getType());
                       // The false flag opens the existing entry in edit mode, and the dialog
                       // changes that same model object.
                       dlg.editInstance(sheet.getPlugin(), model, false);
                       dlg.setVisible(true);
                       if ( dlg.getCloseCommand() == 0 )
                       {
                           AbstractTableModel dataModel = (AbstractTableModel)sheet.m_table.getModel();
                           // The row model was edited in place, so only that row needs redrawing,
                           // not a new row.
                           dataModel.fireTableRowsUpdated(row, row);
                       }
                   }
                   catch ( Exception e )
                   {
                       MgmtConsole.displayMessage(4, "Error in EditAction.", e, true);
                   }
               }
            });
        }
    }
    
    
    static class TimeTableColumn extends TableAttributeMapColumn
    {
        public TimeTableColumn(int modelIndex, IConfigPath path, String title, int cw)
        {
            super(modelIndex, path, title, cw);
        }
        
        
        /**
         * Keeps the text before the first ';'. For example, "10:00;3" displays "10:00", and a
         * value without ';' is shown whole.
         */
        public Object getColumnValue(Object rowModel)
        {
            String val = (String)super.getColumnValue(rowModel);
            int i = val.indexOf(";");
            if ( i >= 0 ) 
                val = val.substring(0, i);
            return val;
        }
    }
    
    
    static class DateTableColumn extends TableAttributeMapColumn
    {
        public DateTableColumn(int modelIndex, IConfigPath path, String title, int cw)
        {
            super(modelIndex, path, title, cw);
        }
        
        /**
         * daily shows nothing, and weekly maps the second field through DOW, so "10:00;2" shows
         * DOW[2]. monthly shows the second field as is, and yearly shows the second field plus MOY
         * of the third, so "10:00;15;3" shows "15 " + MOY[3]. A wrong field count appends "
         * (invalid)", and any other type shows the raw value.
         */
        public Object getColumnValue(Object rowModel)
        {
            String val = (String)super.getColumnValue(rowModel);
            // Reads the occurs type from the same row through the path-taking overload, so both
            // columns decode one stored value consistently.
            String type = (String)getColumnValue(rowModel, ActivationDaemonPlugin.SCHEDULE_OCCURS_TYPE);
            if ( type.equals("daily") )
                val = null;
            else if ( type.equals("weekly") )
            {
                String[] parts = split(val, ";");
                if ( parts.length != 2 )
                    val += " (invalid)";
                else
                    val = ActivationEntryPropSheet.DOW[stringToInt(parts[1])];
            }
            else if ( type.equals("monthly") )
            {
                String[] parts = split(val, ";");
                if ( parts.length != 2 )
                    val += " (invalid)";
                else
                    val = parts[1];
            }
            else if ( type.equals("yearly") )
            {
                String[] parts = split(val, ";");
                if ( parts.length != 3 )
                    val += " (invalid)";
                else
                    val = parts[1] + " " + ActivationEntryPropSheet.MOY[stringToInt(parts[2])];
            }
            return val;
        }
        
        /**
         * Splits on ';' with StringTokenizer, which drops empty tokens, so "a;;b" gives two parts
         * and counts toward a valid field count.
         */
        private String[] split(String val, String delim)
        {
            StringTokenizer stk = new StringTokenizer(val, ";");
            String[] parts = new String[stk.countTokens()];
            int idx = 0;
            while ( stk.hasMoreTokens() )
                parts[idx++] = stk.nextToken();
            return parts;
        }
        
        
        /**
         * Returns -1 after showing an error message when the text is not an integer.
         */
        private int stringToInt(String val)
        {
            int ival = -1;
            try
            {
                ival = Integer.parseInt(val);
            }
            catch ( Exception e )
            {
                MgmtConsole.displayMessage(4, "Error parsing integer string.", e, true);
            }
            return ival;
        }
    }
}
