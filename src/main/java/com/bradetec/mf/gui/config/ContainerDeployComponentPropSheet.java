/*
 * Tabbed configuration dialog for deploying a component into a container, with General, Deployment
 * Parameters and Native Libraries tabs. initUI must run before initForm: initUI builds the panels
 * and creates both row tables, and initForm then binds the text fields, the checkbox and those
 * tables to model attributes. The browse button opens a component chooser limited by
 * DeployViewElementFilter. The chosen component is checked against the container's fault-tolerant
 * role, and the name field and reference suffix are set from its type. The add buttons open small
 * dialogs that edit a new "entry" attribute map and insert it as a table row, and maCleanup
 * releases the context and tables.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.ComponentChooserDialog;
import com.bradetec.ma.gui.config.DSFileChooser;
import com.bradetec.ma.gui.config.FileElementFilter;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.TableAttributeMapColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JBrowseButton;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.JTableAttributeMapAspectAdapter;
import com.bradetec.ma.gui.util.ReferenceToStringConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IConfigPluginFactory;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IPluginFilter;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

import modelobjects.framework.ViewAspectAdapter;

public class ContainerDeployComponentPropSheet extends JConfigTabbedDialog
{
    /**
     * Shows the chosen component reference as text. Only ComponentChooserAction writes it, because
     * initForm makes its adapter never editable.
     */
    protected javax.swing.JTextField m_compView = new javax.swing.JTextField();
    /**
     * Locked by setGlobalID for agent manager and directory service components, and made editable
     * again by ComponentChooserAction for any other type.
     */
    protected javax.swing.JTextField m_name = new javax.swing.JTextField();    
    protected javax.swing.JTextField m_traceMask = new javax.swing.JTextField();
    protected javax.swing.JCheckBox m_autoStart = new javax.swing.JCheckBox();

    /**
     * Read by DeployViewElementFilter to look up plugin factories. It is cleared in maCleanup, so
     * the filter cannot be used after cleanup.
     */
    protected IPluginContext             m_context = null;
    /**
     * Assigned in initForm. setSuffix casts its converter, so initForm must have run before a
     * component is chosen.
     */
    protected ViewAspectAdapter          refAdapter = null;
    /**
     * Both tables are created by the make…TablePanel methods during initUI, and initForm binds
     * them to model attributes.
     */
    protected JRowTable                  m_nativeLibsTable;
    protected JRowTable                  m_deploymentParamsTable;
    /**
     * Prepended to paths picked in the native library file chooser.
     */
    private static final String SONICFS_URL_PREFIX = "sonicfs:///";
    
    /**
     * Index order matters: ComponentChooserAction uses entry 0 for MF_AGENT_MANAGER and entry 1
     * for MF_DIRECTORY_SERVICE.
     */
    public static final String[] PROTECTED_COMPONENT_NAME = { "AGENT MANAGER", "DIRECTORY SERVICE", "AGENT" };
    
    
    /**
     * Runs the superclass cleanup first, then drops the context and cleans both tables. The null
     * checks cover a sheet whose initUI never created the tables.
     */
    protected void maCleanup()
    {
        super.maCleanup();

        m_context = null;

        if (m_nativeLibsTable != null)
        {
            m_nativeLibsTable.cleanup();
        }

        if (m_deploymentParamsTable != null)
        {
            m_deploymentParamsTable.cleanup();
        }
    }
    
    public ContainerDeployComponentPropSheet( JMAFrame owner, IPluginContext context,
                                              IAttributeDescription attrDesc )
    {
        super(owner, "container.deploy.component", attrDesc);
        m_context = context;
    }

    /**
     * Creates m_deploymentParamsTable and m_nativeLibsTable as a side effect, which initForm
     * needs, and fixes the tab order.
     */
    public void initUI() throws Exception
    {
        addTabPanel("General", makeGeneralPanel() );
	    addTabPanel("Deployment Parameters", makeDeploymentParamsPanel());
        addTabPanel("Native Libraries", makeNativeLibsPanel());
    }

    public void initForm() throws Exception
    {
        // initialize view adapters

        createJTextFieldAdapter(ConfigBeanModel.NAME, m_name, null);

        createJCheckBoxAdapter(ContainerPlugin.AUTO_START, m_autoStart, null);
        
        createJTextFieldAdapter(ContainerPlugin.TRACE_MASK, m_traceMask, 
            new modelobjects.framework.IntToStringConverter());

        // Assumes the plugin is an IConfigPlugin whose model is a ConfigBeanModel wrapping an
        // IConfigBean; a different model makes these casts throw. The config server is handed to
        // the converter that turns the stored reference into display text.
        IConfigServer configServer = ((IConfigBean)((ConfigBeanModel)((IConfigPlugin)getPlugin()).getModel()).getData()).getConfigServer();

        refAdapter = createJTextFieldAdapter(ContainerPlugin.CONFIG_REF, 
                                          m_compView, new ReferenceToStringConverter(configServer));

        // The reference can change only through the browse button, never by typing.
        refAdapter.setEditRule(modelobjects.framework.EditRule.NEVER);

        // Binds table rows to the DEPLOYMENT_PARAMETERS attribute map through the edit form's
        // mediator, so rows added or removed in the table are reflected in the model.
        new JTableAttributeMapAspectAdapter( getModelAspectId(ContainerPlugin.DEPLOYMENT_PARAMETERS),
                                             m_deploymentParamsTable,
                                             modelobjects.framework.EditRule.ALWAYS,
                                             getEditForm().getModelEditMediator());

        new JTableAttributeMapAspectAdapter( getModelAspectId(ContainerPlugin.NATIVE_LIBRARIES),
                                             m_nativeLibsTable,
                                             modelobjects.framework.EditRule.ALWAYS,
                                             getEditForm().getModelEditMediator());

    }

    /**
     * Builds the General tab from two titled sections: name, component reference with its browse
     * button and auto-start under "General", and trace mask under "Advanced".
     */
    protected JPanel makeGeneralPanel()
    {
        JPartitionPanel orgnazingView;

        orgnazingView = new JPartitionPanel(true, "p,p", null);

        // Panel 1:

        JPartitionPanel partitionPanel;

        partitionPanel = new JPartitionPanel("General");

        partitionPanel.addRow(getResourceLabel(ConfigBeanModel.NAME), m_name);

        // The action is given this sheet so it can write the chosen reference, the name and the
        // suffix back into these fields.
        ComponentChooserAction compChooserAction = new ComponentChooserAction(this, getPlugin());

        partitionPanel.addRow(getResourceLabel(ContainerPlugin.CONFIG_REF), 
                              new JComponent[] 
                              { 
                                m_compView, 
                                new JBrowseButton(compChooserAction)
                              });

        partitionPanel.addRow(getResourceLabel(ContainerPlugin.AUTO_START), m_autoStart);

        orgnazingView.add(partitionPanel);

        // Panel 2:
        partitionPanel = new JPartitionPanel("Advanced");

        partitionPanel.addRow(getResourceLabel(ContainerPlugin.TRACE_MASK), m_traceMask);
        orgnazingView.add(partitionPanel);

        return orgnazingView;
    }
    
    /**
     * Puts the parameter table above an add/remove button row. The default add action is replaced
     * by a dialog-based one, and the panel's own remove action is wrapped.
     */
    protected JPanel makeDeploymentParamsPanel()
    {
        JPartitionPanel tab1 = new JPartitionPanel(false, "r,p", null);

        tab1.add( makeDeploymentParamsTablePanel() );  
        
        JRowTableButtonPanel tableAddRemoveButtonPanel = new JRowTableButtonPanel(m_deploymentParamsTable,
                                                    5, 0, 0);
                                                    
        tableAddRemoveButtonPanel.setAddAction(new AddDeploymentParameterAction(this));
        // RemoveAction only passes the panel's existing remove action to its superclass with a
        // different resource key.
        tableAddRemoveButtonPanel.setRemoveAction(new RemoveAction(this, tableAddRemoveButtonPanel.getRemoveAction()));                                               

        tab1.add(tableAddRemoveButtonPanel);

        return tab1;
    }

    /**
     * Same layout as the deployment parameters tab, but for the native library table and its
     * dialog-based add action.
     */
    protected JPanel makeNativeLibsPanel()
    {
        JPartitionPanel tab2 = new JPartitionPanel(false, "r,p", null);     
        
        tab2.add( makeNativeLibsTablePanel() );  
        
        JRowTableButtonPanel tableAddRemoveButtonPanel = new JRowTableButtonPanel(m_nativeLibsTable,
                                                    5, 0, 0);
                                                    
        tableAddRemoveButtonPanel.setAddAction(new AddNativeParameterAction(this));
        tableAddRemoveButtonPanel.setRemoveAction(new RemoveAction(this, tableAddRemoveButtonPanel.getRemoveAction()));                                               

        tab2.add(tableAddRemoveButtonPanel);

        return tab2;
    }      

    private JComponent makeNativeLibsTablePanel()
    {            
        // A single column, at index 0, showing each entry's NATIVE_LIBRARY_PATH attribute.
        TableColumn[] columns =
        {                                                             
            new TableAttributeMapColumn(0, ContainerPlugin.NATIVE_LIBRARY_PATH, "Native Libraries", 100)
        };

        // The table id is the class name plus ".1", and the other table uses ".2", so the two
        // tables get distinct ids.
        m_nativeLibsTable = new JRowTable(columns, String.valueOf(this.getClass().getName()) + ".1");

        return new ExtendedJScrollPane(m_nativeLibsTable);
    }    

    private JComponent makeDeploymentParamsTablePanel()
    {            
        // Column 0 shows NAME and column 1 shows VALUE.
        TableColumn[] columns =
        {                                                             
            new TableAttributeMapColumn(0, ConfigBeanModel.NAME, "Name", 50),
            new TableAttributeMapColumn(1, ContainerPlugin.VALUE, "Value", 50)
        };

        m_deploymentParamsTable = new JRowTable(columns, String.valueOf(this.getClass().getName()) + ".2");

        return new ExtendedJScrollPane(m_deploymentParamsTable);
    }
    
    /**
     * Resource key prefix used for this dialog's labels and texts.
     */
    public String getTypedResourceKey()
    {
        return ("MF_CONTAINER.DEPLOY");
    }
    
    /**
     * Used for component types whose name is fixed: it fills in the name and locks the field.
     */
    protected void setGlobalID(String id)
    {
        m_name.setText(id);
        m_name.setEditable(false);
    }

    /**
     * Passing null clears a suffix set by an earlier choice.
     */
    protected void setSuffix(String suffix)
    {
		((ReferenceToStringConverter)refAdapter.getViewValueConverter()).setSuffix(suffix);
    }
    
    /**
     * Lists the component types that may not go into a PRIMARY or BACKUP container. For example,
     * "MQ_BROKER" gives true and "MF_CONTAINER" gives false. type must not be null.
     */
    protected boolean isFTRestrictedType(String type)
    {
        if ( type.equals("MF_AGENT_MANAGER")||
             type.equals("MF_DIRECTORY_SERVICE")  ||
             type.equals("MQ_BROKER") ||
             type.equals("MQ_BACKUP_BROKER")
           )
        {
            return true;
        }

        return false;
    }
    
    /**
     * Inner, not static, so it can read m_context. It decides which nodes the component chooser
     * shows.
     */
    class DeployViewElementFilter implements IPluginFilter
    {
        public boolean isPluginVisible(Object parentModel, Object model)
        {
            boolean retValue = true;
        
            try
            {
                // A model that is not a HashMap throws here. The catch then reports the error, and
                // the node stays visible.
                HashMap map = (HashMap) model;

                // Folders carry their name directly
                String filename = (String) map.get("_FOLDER_NAME");

                // Nodes without a folder name are references and are named by their element
                // identity.
                if (filename == null)
                {
                    // It is a ref
                    filename = ((IElementIdentity)map.get("_ELEMENT_IDENTITY")).getName();
                }

                // Takes the text after the last slash. For "/x/_hidden" the base name is
                // "_hidden", which is hidden. With no slash, lastIndexOf gives -1 and substring(0)
                // keeps the whole name.
                int    lastSlash = filename.lastIndexOf('/');

                String baseName = filename.substring(lastSlash + 1);

                if (baseName.startsWith("_"))
                {
                    return false;
                }

                String  type = (String) map.get("TYPE");

                String ctVersion = (String) map.get("CONFIG_VERSION");
                String prodVersion = (String) map.get("PRODUCT_VERSION");

                // An untyped node is shown only when it is a folder, so the user can still
                // navigate. Any other untyped node is hidden.
                if (type == null)
                {
                    if (!map.containsKey("_FOLDER_NAME"))
                    {
                        // It is not a component, we do not care about folder in this dialog.
                        return false;
                    }
                    return true;
                }

                IPluginContext pContext = m_context;

                // The factory is looked up by type together with the config and product versions.
                // A type with no factory for those versions is hidden.
                IConfigPluginFactory f = pContext.getConfigContext().getPluginFactory(type, ctVersion, prodVersion) ;
                
                if (f == null)
                {                
                    return false;
                }
                // Types whose factory attributes do not report a component are hidden.
                if (!f.getAttributes().isComponent())
                {                
                    return false;
                }
                else
                {
                    // Don't show prototype components
                    String templateType = (String)map.get("TEMPLATE_TYPE");;
                
                    // The comparison ignores case, so "Prototype" is hidden too.
                    if ((templateType != null) && templateType.equalsIgnoreCase("prototype"))
                    {
                        return false;
                    }
                }
            }
            
            catch (Exception ex)
            {
                // After reporting the error, the method falls through and returns true, so a node
                // that fails filtering is shown.
                MgmtConsole.displayMessage(4, 
                                            "Error filtering components.", ex, true);
            }
            return retValue;
        }
    }

    /**
     * Static, so it keeps an explicit reference to the sheet it fills in.
     */
    static class ComponentChooserAction extends com.bradetec.ma.gui.util.BasicPluginAction
    {
        private final ContainerDeployComponentPropSheet sheet;

        public ComponentChooserAction(final ContainerDeployComponentPropSheet sheet, IPlugin p)
        {
            super(p, "container.deploy.choose");
            this.sheet = sheet;
        }

        public void actionPerformed(ActionEvent e)
        {
            IConfigServer server = sheet.getPluginContext().getConfigContext().getConfigServer();

            // Needs a sheet instance because DeployViewElementFilter is an inner class.
            DeployViewElementFilter filter = sheet.new DeployViewElementFilter();

            JPropSheetDialog dlg = new ComponentChooserDialog(sheet, "container.choose",
                   sheet.getPluginContext(), server, filter, false);
                 

            try
            {
                // The chooser starts with an empty map as its model. After it closes, each key is
                // a chosen reference mapped to its component type.
                dlg.editInstance(getPlugin(), new HashMap(), false);
                dlg.setVisible(true);

                // double check the deploy rule
                if (dlg.getCloseCommand() == 0)
                {
                    HashMap map = (HashMap)dlg.getModel();

                    if (map != null && map.isEmpty() == false)
                    {
                        // Only the first entry is used, even when the map holds several.
                        String ref = (String)map.keySet().iterator().next();

                        String type = (String)map.get(ref);

                        ContainerPlugin container = (ContainerPlugin) getPlugin();

                        // For a PRIMARY or BACKUP container, a restricted type throws. The catch
                        // below shows the message, and none of the fields are changed. For
                        // example, choosing an MQ_BROKER for a PRIMARY container leaves the sheet
                        // as it was.
                        String ftRole = container.getFaultTolerantRole();

                        // check if it is fault tolerant container
                        if (ftRole.equals("PRIMARY") ||
                            ftRole.equals("BACKUP")) {
                            // check if it is restricted type
                            if ( sheet.isFTRestrictedType(type)) {
                                throw new Exception(type + " can't be deployed to this container. Container configured as " + ftRole);
                            }
                        }

                        // fill GlobalID
                        if (type.equals("MF_AGENT_MANAGER"))
                        {
                            sheet.setGlobalID(PROTECTED_COMPONENT_NAME[0]);
                        }
                        else if (type.equals("MF_DIRECTORY_SERVICE"))
                        {
                            sheet.setGlobalID(PROTECTED_COMPONENT_NAME[1]);
                        }
                        else
                        {
                            sheet.m_name.setEditable(true);
                        }

                        // fill suffix
                        if (type.equals("MQ_BROKER")||
                            type.equals("MQ_BACKUPBROKER")
                           )
                        {
                            // Broker types get the "_Default" suffix on the displayed reference.
                            // Every other type resets it to null, so an earlier suffix does not
                            // carry over.
                            sheet.setSuffix("_Default");
                        }
                        else
                        {
                            sheet.setSuffix(null);
                        }

                        // Uses the static conversion, which takes no suffix or config server.
                        String name = ReferenceToStringConverter.convertToView(ref);

                        sheet.m_compView.setText(name);
                    }
                }
            }

            catch (Exception ex)
            {
                MgmtConsole.displayMessage(4, 
                                    "Error deploying component.", ex, true);
            }
        }
    }
    
    /**
     * Adds one deployment parameter: it creates an "entry" map under DEPLOYMENT_PARAMETERS, lets
     * the user fill in its name and value, then inserts it as a table row.
     */
    static class AddDeploymentParameterAction extends BasicGuiAction
    {
        private final ContainerDeployComponentPropSheet sheet;
        public AddDeploymentParameterAction(final ContainerDeployComponentPropSheet sheet)
        {
            super("JRowTableButtonPanel.add");
            this.sheet = sheet;
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                IAttributeMap configBeanMap = ((ConfigBeanModel)sheet.getModel()).getData();
                
                JRowTable m_table = sheet.m_deploymentParamsTable;
                
                IAttributeMap deployParams = (IAttributeMap)configBeanMap.getAttribute(ContainerPlugin.DEPLOYMENT_PARAMETERS);
                
                if (deployParams == null)
                {
                    // The first parameter also creates the DEPLOYMENT_PARAMETERS map itself.
                    deployParams = configBeanMap.createAttributeMap(ContainerPlugin.DEPLOYMENT_PARAMETERS.toString());
                }
                
                // The row map is created before the dialog opens, so the dialog edits it directly.
                IAttributeMap deployParamsMap = deployParams.createAttributeMap("entry");
                String viewName = "";                
                
                IAttributeDescription row_attrDesc = deployParamsMap.getAttributeDescription(); 
                
                AddDeploymentParameterDialog dlg = new AddDeploymentParameterDialog(sheet, sheet, row_attrDesc);                
                
                dlg.editInstance(sheet.getPlugin(), new ConfigBeanModel(deployParamsMap, row_attrDesc, viewName), true);
                dlg.setVisible(true);                
                
                if (dlg.getCloseCommand() == 0)
                {
                    IModelTableModel model = (IModelTableModel) m_table.getModel();
                
                    viewName = ((ConfigBeanModel)dlg.getModel()).getViewName();
                
                    // Rows with an empty view name are not inserted. Neither are rows for which
                    // findCell(0, 0, viewName) returns anything other than -1.
                    if ((viewName.length() > 0) && (model.findCell(0, 0, viewName) == -1))
                    {
                        int numRows = m_table.getRowCount();
                
                        // With 0 rows the new row goes at index 0. With 3 rows it goes at index 2,
                        // that is, before the current last row.
                        int insertRow = (numRows == 0) ? 0 : (numRows-1);
                
                        model.insertRow((ConfigBeanModel)dlg.getModel(), insertRow);
                    }
                }
            }

            catch (Exception e2)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(4, 
                        "Failed to create deployment parameter definition", e2, true);
            }
        }
    }
    
    /**
     * Works like AddDeploymentParameterAction, but creates entries under NATIVE_LIBRARIES and
     * edits them in AddNativeParameterDialog.
     */
    static class AddNativeParameterAction extends BasicGuiAction
    {
        private final ContainerDeployComponentPropSheet sheet;
        public AddNativeParameterAction(final ContainerDeployComponentPropSheet sheet)
        {
            super("JRowTableButtonPanel.add");
            this.sheet = sheet;
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                IAttributeMap configBeanMap = ((ConfigBeanModel)sheet.getModel()).getData();
                
                JRowTable m_table = sheet.m_nativeLibsTable;
                
                IAttributeMap deployParams = (IAttributeMap)configBeanMap.getAttribute(ContainerPlugin.NATIVE_LIBRARIES);
                
                if (deployParams == null)
                {
                    // The first library also creates the NATIVE_LIBRARIES map.
                    deployParams = configBeanMap.createAttributeMap(ContainerPlugin.NATIVE_LIBRARIES.toString());
                }
                
                IAttributeMap deployParamsMap = deployParams.createAttributeMap("entry");
                String viewName = "";                
                
                IAttributeDescription row_attrDesc = deployParamsMap.getAttributeDescription(); 
                
                AddNativeParameterDialog dlg = new AddNativeParameterDialog(sheet, sheet, row_attrDesc);                
                
                dlg.editInstance(sheet.getPlugin(), new ConfigBeanModel(deployParamsMap, row_attrDesc, viewName), true);
                dlg.setVisible(true);                
                
                if (dlg.getCloseCommand() == 0)
                {
                    IModelTableModel model = (IModelTableModel) m_table.getModel();
                
                    viewName = ((ConfigBeanModel)dlg.getModel()).getViewName();
                
                    if ((viewName.length() > 0) && (model.findCell(0, 0, viewName) == -1))
                    {
                        int numRows = m_table.getRowCount();
                
                        // Same rule as for deployment parameters: index 0 on an empty table,
                        // otherwise one before the last row.
                        int insertRow = (numRows == 0) ? 0 : (numRows-1);
                
                        model.insertRow((ConfigBeanModel)dlg.getModel(), insertRow);
                    }
                }
            }

            catch (Exception e2)
            {
                MgmtConsole.getMgmtConsole().notifyMessage(4, 
                                                        "Failed to create native library definition", e2, true);
            }
        }

    }
    
    static class RemoveAction extends BasicGuiAction
    {
        private final ContainerDeployComponentPropSheet sheet;

        public RemoveAction(final ContainerDeployComponentPropSheet sheet, Action action)
        {
            super("ContainerDeployComponentPropSheet.remove", action);
            this.sheet = sheet;
        }

    }
    
    /**
     * Edits a single deployment parameter entry. Its two fields are bound to the entry's NAME and
     * VALUE attributes.
     */
    static class AddDeploymentParameterDialog extends JConfigDialog
    {   
        private JTextField m_name; 
        private JTextField m_value;
        private final ContainerDeployComponentPropSheet sheet;
        
        public AddDeploymentParameterDialog(final ContainerDeployComponentPropSheet sheet, JConfigDialog owner, IAttributeDescription attrDesc)
        {
            super(owner, "container.deployment.params" , attrDesc);
            this.sheet = sheet;
                
            m_name = new JTextField();
            m_value = new JTextField();
        }
            
        /**
         * Places the labelled rows in a bordered panel inside the content pane.
         */
        public void initUI() throws Exception
        {
            JPartitionPanel tempPanel = null;
                        
            tempPanel = new JPartitionPanel("");
            tempPanel.addRow("Name", m_name); 
            tempPanel.addRow("Value", m_value);             
                        
            tempPanel.setBorder(tempPanel.getPreferredBorder());
            JPartitionPanel content = new JPartitionPanel(true, "p,r", null, 0, 0, 0);
            content.add(tempPanel);
            getContentPane().add(content);
        } 
        
        public void initForm() throws Exception
        {
            createJTextFieldAdapter(ConfigBeanModel.NAME, m_name, null); 
            createJTextFieldAdapter(ContainerPlugin.VALUE, m_value, null);            
        }    
    }
    
     /**
      * Edits a single native library entry, with a path field and a browse button.
      */
     static class AddNativeParameterDialog extends JConfigDialog
    {   
        private JTextField m_libPath; 
        private final ContainerDeployComponentPropSheet sheet;
        
        public AddNativeParameterDialog(final ContainerDeployComponentPropSheet sheet, JConfigDialog owner, IAttributeDescription attrDesc)
        {
            super(owner, "container.library.path" , attrDesc);
            this.sheet = sheet;
                
            m_libPath = new JTextField();
        }
            
        public void initUI() throws Exception
        {
            JPartitionPanel tempPanel = null;
                        
            tempPanel = new JPartitionPanel("");
            
            tempPanel.addRow("Path", new JComponent[] { m_libPath, new JBrowseButton(new ChooseLibraryAction(this))});    
        
            tempPanel.setBorder(tempPanel.getPreferredBorder());
            JPartitionPanel content = new JPartitionPanel(true, "p,r", null, 0, 0, 0);
            content.add(tempPanel);
            getContentPane().add(content);
        } 
        
        /**
         * The same path field is bound to both NATIVE_LIBRARY_PATH and NAME, so both attributes
         * are written from it.
         */
        public void initForm() throws Exception
        {
            createJTextFieldAdapter(ContainerPlugin.NATIVE_LIBRARY_PATH, m_libPath, null);  
            createJTextFieldAdapter(ConfigBeanModel.NAME, m_libPath, null);   
        }

        /**
         * Picks the initially selected file filter from the os.name property, compared in lower
         * case. For example, "Windows 10" gives "*.dll", and "Linux" falls through to "*.so".
         */
        private String getDefaultNativeFilter()
        {
            String os = System.getProperty("os.name").toLowerCase();

            if (os.startsWith("windows"))
            {
                return "*.dll";
            }
            else
            {
                // Default extension
                return "*.so";
            }
        }

        /**
         * Opens a file chooser on the config server, offering every pattern in m_filters with the
         * one chosen by getDefaultNativeFilter preselected.
         */
        static class ChooseLibraryAction extends BasicGuiAction
        {
            String[] m_filters;

            private final AddNativeParameterDialog parentDialog;

            public ChooseLibraryAction(AddNativeParameterDialog dialog)
            {
                super("nativelibs.browse");
                this.parentDialog = dialog;

                m_filters = new String[] { "*.dll", "*.so", "*.sl", "*.*"};
            }

            public void actionPerformed(ActionEvent e)
            {
                IPlugin plugin = parentDialog.getPlugin();

                IConfigServer server = plugin.getPluginContext().getConfigContext().getConfigServer();

                FileElementFilter filter = new FileElementFilter();
                filter.setSelectedFilter(parentDialog.getDefaultNativeFilter());

                JPropSheetDialog dlg = new DSFileChooser(parentDialog, "nativelibs.choose",
                       parentDialog.getPluginContext(), server, filter, m_filters, false);

                try
                {
                    // The chooser starts with an empty map as its model. After it closes, its keys
                    // are the chosen paths.
                    dlg.editInstance(plugin, new HashMap(), false);
                    dlg.setVisible(true);

                    if (dlg.getCloseCommand() == 0)
                    {
                        HashMap map = (HashMap)dlg.getModel();

                        if (map != null && map.isEmpty() == false)
                        {
                            Set set = map.keySet();

                            Iterator it = set.iterator();

                            // Each key overwrites the path field, so with several selections the
                            // field keeps whichever path is iterated last.
                            while (it.hasNext())
                            {
                                String path = (String)it.next();

                                // strip the leading slash before building the sonicfs URL
                                if (path.startsWith("/"))
                                {
                                    path = path.substring(1);
                                }

                                parentDialog.m_libPath.setText(SONICFS_URL_PREFIX + path);
                            }
                        }
                    }
                }

                catch (Exception ex)
                {
                    MgmtConsole.displayMessage(4, 
                            "Error deploying component.", ex, true);
                }
            }
        }   
    }
 
}
