/*
 * Shows the members of a runtime collection as a table and lets the user act on the selected row.
 * Rows come from the owning CollectionPlugin, which reloads child states on each getRowModel call.
 * StateTableColumn turns each IState into cell text, and NameTableCellRenderer adds a
 * state-colored type icon to the name column. RowAction, GoToConfigAction and
 * GoToComponentInstanceAction each read the currently selected row of the pane's table, so they
 * assume one is selected. Row operations end in invokeAction, which calls the JMX operation and
 * then refreshes the plugin.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.GoToConfigurationAction;
import com.bradetec.ma.gui.action.GoToInstanceAction;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ModelListTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.ObjectListContentPane;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ColorIcon;
import com.bradetec.ma.gui.util.ExtendedImageIcon;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.gui.util.StateHelper;
import com.bradetec.ma.plugin.IConfigPluginFactory;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IIdentity;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.runtime.impl.CanonicalName;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/**
 * A ContentPane for showing collection of components or containers.
 * 
 */
 
abstract public class CollectionContentPane extends ObjectListContentPane {
    
	

    /**
     * Constructor
     * @param plugin         the plugin
     */
    public CollectionContentPane(IPlugin plugin) {
        super(plugin);
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.bradetec.ma.gui.table.ObjectListContentPane#getRowModel(com.bradetec.ma.plugin.IPlugin)
     */
    protected List getRowModel(IPlugin plugin) {
        // The cast requires the pane to belong to a CollectionPlugin. Each call makes the plugin
        // query the agent manager again, so rows come from a fresh query or, if that query fails,
        // from the previously loaded list.
        return ((CollectionPlugin) plugin).getCurrentStates();
    }


    /*
     * Builds the row operations: component operations for a component collection,
     * container operations otherwise.
     */
    protected JComponent[] getOperationsMenuItems() {
        ArrayList menuList = new ArrayList();
        // The plugin type picks the operation set: a CollectionComponentPlugin gets component
        // operations and any other plugin gets container operations. A fourth RowAction argument
        // makes that action ask for confirmation before it runs.
        if (getPlugin() instanceof CollectionComponentPlugin) {
	        menuList.add(new JBasicMenuItem(new RowAction(this, "Start", "start")));
	        menuList.add(new JBasicMenuItem(new RowAction(this, "Stop", "stop", "Are you sure you want to stop component?")));
	        menuList.add(new JBasicMenuItem(new RowAction(this, "Clear Error", "clearError")));
        } else {
	        menuList.add(new JBasicMenuItem(new RowAction(this, "Shutdown", "shutdown", "Are you sure you want to shutdown container?")));
	        menuList.add(new JBasicMenuItem(new RowAction(this, "Clear Log", "clearLogFile", "Are you sure you want to clear the container log file?")));
        }
        return (JComponent[]) menuList.toArray(new JComponent[menuList.size()]);
    }
	
	
	/**
	 * Action on container / component operation.
	 */
	 
	static class OperationsAction extends BasicGuiAction {
		private final CollectionContentPane contentPane;

	    public OperationsAction(CollectionContentPane pane, String name) {
	        super(name);
	        this.contentPane = pane;
	    }
	}
	
	/**
	 * Returns the menu items for the given menu type.
	 * 
	 * With exactly one row selected, menu type 5 gets only a
	 * <code>GoToConfigurationAction</code> and a <code>GoToInstanceAction</code>
	 * that go to the configuration or instance of the selected row.
	 * 
	 * @see com.bradetec.ma.gui.action.GoToConfigurationAction
	 * @see com.bradetec.ma.gui.action.GoToInstanceAction
	 * @return the menu items for the given menu type
	 */	
	public JComponent[] getMenuItems(int menuType) {
		// Navigation items are offered only when exactly one row is selected, because both actions
		// read getSelectedRow. With zero or several selected rows, every menu type falls through
		// to the superclass items.
		if (getTable().getSelectedRowCount() != 1) return super.getMenuItems(menuType);
		if (menuType == 5) {
		    return new JComponent[] {
		        new JBasicMenuItem(new GoToConfigurationAction(getPlugin(), new GoToConfigAction(this, getPlugin()))),
		        new JBasicMenuItem(new GoToInstanceAction(getPlugin(), new GoToComponentInstanceAction(this, getPlugin())))
		    };
		}
		return super.getMenuItems(menuType);
	}


	/*
	 * @see com.bradetec.ma.gui.table.ObjectListContentPane#invokeAction(String, String, Object[], String[])
	 */

	protected Object invokeAction(String action, String objectName, Object[] parameters, String[] types)	{
		Object result = null;
		try {
			// The operation goes straight to the runtime context's MBean server, addressed by the
			// row's object name, and not through the agent manager used by
			// CollectionPlugin.invokeAction.
			MBeanServerConnection mbeanServer = getPlugin().getPluginContext().getRuntimeContext().getMBeanServer();
			// A malformed name throws here and is caught below like any invoke failure, so the
			// refresh is skipped and null is returned.
			ObjectName operateObjName = new ObjectName(objectName);
			result = mbeanServer.invoke(operateObjName, action, parameters, types);
			getPlugin().refresh();
		} catch (Throwable t) {
			MgmtConsole.getMgmtConsole().notifyMessage(4,
													   "Failed to perform action " + action,
													   t,
													   true);
		}
		return result;
	}
	
    /**
     * Table columns.
     */   
    static public class StateTableColumn extends ObjectColumn {
    	
		/** Column id. */
	    public static final int COLUMN_NAME      = 0;
	    /**
	     * These ids select the branch in getColumnValue and are separate from modelIndex, which
	     * only places the column in the model.
	     */
	    public static final int COLUMN_STATE     = 1;
	    public static final int COLUMN_HOST      = 2;
	    public static final int COLUMN_CONTAINER = 3;
	    public static final int COLUMN_ERROR     = 4;

	    /** Column id. */	    
	    private int m_columnID;
	    private final CollectionContentPane contentPane;
	    
	    /**
	     * Constructor.
	     * @param pane         the owning content pane
	     * @param modelIndex   index of this column in the model
	     * @param name         title of this column
	     * @param columnID     column id
	     * @param width        column width
	     */
	    public StateTableColumn(CollectionContentPane pane, int modelIndex, String name, int columnID, int width) {
	        super(modelIndex, name, width);        
	        this.contentPane = pane;
	        m_columnID = columnID;
	        // Only the name column gets the icon renderer; other columns keep whatever renderer
	        // ObjectColumn sets.
	        if (columnID == COLUMN_NAME) {
                setCellRenderer(new NameTableCellRenderer(pane));
	        }
	    }
	    
	    /**
	     * Gets the value of the appropriate column from the specified row.
	     * @param  rowObject   the row object
	     * @return the value of this column
	     */
	    public Object getColumnValue(Object rowObject) {
	        String retval = new String("");
	        // Null or non-state rows yield an empty string. A null from getStateName or the state
	        // getters is passed through as the cell value.
	        if (rowObject != null && rowObject instanceof IState) {
	            IState state = (IState) rowObject;
	            switch (m_columnID) {
	                case COLUMN_NAME:
	                    retval = getStateName(state);
	                    break;
	                case COLUMN_STATE:
	                    retval = state.getStateString();
	                    break;
	                // The host column casts to IContainerState, and the container and error
	                // columns cast to IComponentState. Each of these columns must only be used for
	                // rows of the matching kind, or the cast throws ClassCastException.
	                case COLUMN_HOST:
	                    retval = ((IContainerState) state).getContainerHost();
	                    break;
	                case COLUMN_CONTAINER:
	                    retval = ((IComponentState) state).getRuntimeIdentity().getContainerName();
	                    break;
                    case COLUMN_ERROR:
                        retval = ((IComponentState) state).getLastErrorDescription();
	            }
	        }
	        return retval;
	    }
	    
	    public String getStateName(IState state) {
            String name = null;
            
            if (state != null) {
                // The runtime identity's canonical name is parsed by CanonicalName. A component
                // row gets its component name and any other state gets its container name; a null
                // state gives null.
                CanonicalName canonicalName = new CanonicalName(state.getRuntimeIdentity().getCanonicalName());
                if (state instanceof IComponentState) {
                    name = canonicalName.getComponentName();
                } else {
                    name = canonicalName.getContainerName();
                }
            }
            
            return name;
	    }
	}
	
	/**
	 * Name table cell renderer.
	 */	
	static public class NameTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer {
		private final CollectionContentPane contentPane;
		
	    public NameTableCellRenderer(CollectionContentPane pane) {
            this.contentPane = pane;
	    }
	    
	    public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)	{
	        // The superclass renderer must return a JLabel, because its text and icon are
	        // overwritten below for each cell.
	        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	        ExtendedImageIcon icon = null;
	        
	        //get icon for model name
	        if (table.getModel() instanceof ModelListTableModel) {
	        	ModelListTableModel model = (ModelListTableModel)table.getModel();
	        	IState state = (IState) model.getRowModel(row);
	        	
	        	if (state != null) {
		            // get rendering part of the combined icon
		            Icon typeIcon = null;
		            
		            if (state instanceof IComponentState) {
		            	// get type from the config identity
			            IElementIdentity configIdentity = state.getRuntimeIdentity().getConfigIdentity();
			            if (configIdentity != null) {
				            // The component's configured type and release version select its
				            // config plugin factory, whose class is used to look up the type icon.
				            // A component with no config identity, or a type with no factory, gets
				            // the icon looked up against this renderer's class with a null type.
				            String type = configIdentity.getType();
				            String typeRelease = configIdentity.getReleaseVersion();
				            IConfigPluginFactory factory = contentPane.getPlugin().getPluginContext().getConfigContext().getPluginFactory(type, typeRelease, null);
				            // check if the factory exists
				            if (factory != null) {
								typeIcon = ResourceManager.getTypeIcon(factory.getClass(), type);
							} else {
								typeIcon = ResourceManager.getTypeIcon(this.getClass(), null);
							}
						} else {
							typeIcon = ResourceManager.getTypeIcon(this.getClass(), null);
						}
		            } else {
			            typeIcon = ResourceManager.getTypeIcon(this.getClass(), "MF_CONTAINER");		            	
		            }
		            // The final icon pairs a color icon that StateHelper derives from the state
		            // with the type icon chosen above.
		            icon = new ExtendedImageIcon(new ColorIcon(StateHelper.componentStateToColor(state)), typeIcon);
	        	}
	        }
	        
	        // The value is the string produced by StateTableColumn.getColumnValue; null becomes
	        // empty text.
	        label.setText(value == null ? "" : (String) value);
	        label.setIcon(icon);
	        return label;
	    }
	}	
	
	
	/**
	 * Action to go to the component configuration.
	 */
	static protected class GoToConfigAction extends BasicPluginAction {
		private final CollectionContentPane contentPane;
		
		public GoToConfigAction(CollectionContentPane pane, IPlugin plugin) {
			super(plugin, null);
			this.contentPane = pane;
		}
		
		public boolean isEnabled() {
			return true;
		}

		public void actionPerformed(ActionEvent actionEvent) {
			int row = contentPane.getTable().getSelectedRow();
			IModelTableModel model = (IModelTableModel)contentPane.getTable().getModel();
			// getMenuItems offers this action only with exactly one row selected. The row's
			// runtime identity must carry a config identity, and its name is the storage name
			// converted below.
			IState state = (IState) model.getRowModel(row);
			String canonName = state.getRuntimeIdentity().getConfigIdentity().getName();

			// Converts the storage-form config name into the logical path that the workspace
			// navigates by.
			String logicalName = getContext().getConnectionInfo().getAgentManagerConnection().storageToLogical(canonName);
			
            // For names ending in "_Default", drop the last path segment
            if(logicalName.endsWith("_Default")) {
            	// Cuts at the last slash, so a logical name such as Apps/Billing/Billing_Default
            	// becomes Apps/Billing. With no slash, lastIndexOf returns -1 and substring throws
            	// StringIndexOutOfBoundsException.
            	logicalName = logicalName.substring(0, logicalName.lastIndexOf('/'));
            }
			
			getContext().getWorkspace().goToConfiguration(logicalName, true);
		}
	};

	/**
	 * Action to go to the component instance from component collection.
	 */
	static protected class GoToComponentInstanceAction extends BasicPluginAction {
		private final CollectionContentPane contentPane;
		
		public GoToComponentInstanceAction(CollectionContentPane pane, IPlugin plugin) {
			super(plugin, null);
			this.contentPane = pane;
		}
		
		public boolean isEnabled() {
			return true;
		}

		public void actionPerformed(ActionEvent actionEvent) {
			int row = contentPane.getTable().getSelectedRow();
			IModelTableModel model = (IModelTableModel)contentPane.getTable().getModel();
			IState state = (IState) model.getRowModel(row);
			IIdentity runtimeIdentity = state.getRuntimeIdentity();
			// For a component row, the instance to open is its container. The domain and container
			// names are joined with a dot, so domain prod and container c1 give prod.c1. That
			// string is mapped to a config name, and the component's canonical name is passed as
			// the second argument.
			if (state instanceof IComponentState) {
				// look for container runtime identity corresponding to the component runtime
	    		String connection;
				connection = runtimeIdentity.getDomainName() + "." + runtimeIdentity.getContainerName();
				connection = getContext().getConnectionInfo().getAgentManagerConnection().runtimeIDToConfigName(connection);
				getContext().getWorkspace().goToInstance(connection,  runtimeIdentity.getCanonicalName(), false);
			} else {
				// A container row is mapped from its own canonical name and opened with no child
				// name.
				String connection = 
					getContext().getConnectionInfo().getAgentManagerConnection().runtimeIDToConfigName( runtimeIdentity.getCanonicalName());
				getContext().getWorkspace().goToInstance(connection,  null, false);
			}
		}
	};
    
	
	/**
	 * Action that invokes an operation on the selected row's component or container.
	 */	
	static protected class RowAction extends BasicGuiAction {
        protected String m_prompt;
        private final CollectionContentPane contentPane;
        
        public RowAction(CollectionContentPane pane, String text, String name) {
            this(pane, text, name, null);
        }
        public RowAction(CollectionContentPane pane, String text, String name, String prompt) {
            super(name);
            this.contentPane = pane;
            m_prompt = prompt;
        }
        
        public void actionPerformed(ActionEvent event) {
            // Without a prompt the choice stays YES_OPTION and the operation runs at once. With a
            // prompt, any answer other than YES_OPTION cancels it.
            int choice = JOptionPane.YES_OPTION;
            if (m_prompt != null) {
                MgmtConsole mc = MgmtConsole.getMgmtConsole();
                choice = mc.showConfirmDialog(m_prompt, 
                                              "Perform operation", //$NON-NLS-1$
                                              3, 
                                              0);
            }

            if (choice == JOptionPane.YES_OPTION) {
                int row = contentPane.getTable().getSelectedRow();
                IState state = (IState) ((IModelTableModel)contentPane.getTable().getModel()).getRowModel(row);
                state.getRuntimeIdentity();
                String canonicalName = state.getRuntimeIdentity().getCanonicalName();
                // A canonical name without an :ID= part gets :ID=AGENT appended before it is used
                // as the JMX object name, so x becomes x:ID=AGENT. A name already containing :ID=
                // is left unchanged.
                if (canonicalName.indexOf(":ID=") == -1) {
                	canonicalName = canonicalName + ":ID=AGENT";
                }
                
                // Operations are called with no parameters and no signature types.
                invokeAction(canonicalName, new Object[0], new String[0]);
            }
        }
        
        protected void invokeAction(String objectName, Object[] parameters, String[] types) {
            // The operation name is the action's ACTION_COMMAND_KEY value, which the pane passes
            // to MBeanServerConnection.invoke.
            String action = (String) getValue(javax.swing.Action.ACTION_COMMAND_KEY);  
            contentPane.invokeAction(action, objectName, parameters, types);
        }
    }
}
