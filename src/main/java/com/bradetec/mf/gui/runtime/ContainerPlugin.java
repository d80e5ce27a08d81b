/*
 * Runtime-console plugin for a container node. expand() turns the component states held in the
 * plugin's own attributes into child plugins, and LocalContentPane lists those children in a name,
 * state and last-error table. A property sheet adds a host field and metrics, logging,
 * fault-tolerance and advanced tabs, each bound to a container attribute. The menus offer launch,
 * restart, shutdown, clear and save log, reset metrics and suspend active role, and most of them
 * are enabled by isComponentAvailable, which reads that same stored state. Launching is a chain:
 * loadLaunchContainerDialog fetches the active activation daemons, LaunchContainerDlg lets the
 * user pick one, and launchContainerAction invokes "launch" on that daemon's MBean with the
 * container's storage name.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.ComponentPlugin;
import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.runtime.JMetricsPanel;
import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.runtime.RuntimeFolderPlugin;
import com.bradetec.ma.gui.runtime.propsheets.JRuntimeDialog;
import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.gui.table.BeanPropertyTableColumn;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.ModelListTableModel;
import com.bradetec.ma.gui.table.ObjectColumn;
import com.bradetec.ma.gui.table.PluginContentPane;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ColorIcon;
import com.bradetec.ma.gui.util.ExtendedImageIcon;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.ExtendedJTable;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.PropertyDescriptorHelper;
import com.bradetec.ma.gui.util.ResourceManager;
import com.bradetec.ma.gui.util.StateHelper;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.ma.plugin.IRuntimeContext;
import com.bradetec.ma.plugin.IRuntimePlugin;
import com.bradetec.ma.plugin.IRuntimePluginFactory;
import com.bradetec.ma.plugin.PluginAttributes;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IIdentity;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mx.config.IConfigServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Builds on the generic component plugin. The nested helpers are static classes that keep an
 * explicit back reference to the owning plugin, and they reach its private checks such as isActive
 * and isFaultTolerant through that field.
 */
public class ContainerPlugin extends ComponentPlugin {
    /**
     * Each attribute name does two jobs in the property sheet panels: it is the key for the
     * resource label and the model aspect that the field adapter binds to.
     */
    public static final String ATTRIBUTE_CMDLINE = "CommandLine";
    public static final String ATTRIBUTE_LOGCONSOLE = "LogToConsole";
    public static final String ATTRIBUTE_LOGTOFILE = "LogToFile";
    public static final String ATTRIBUTE_LOGFILE = "LogFile";
    public static final String ATTRIBUTE_LOGFILESIZE = "LogFileSize";
    public static final String ATTRIBUTE_LOGFILEMAX = "LogFileSizeThreshold";
    public static final String ATTRIBUTE_MAXTHREADS = "MaxThreads";
    public static final String ATTRIBUTE_MINTHREADS = "MinThreads";
    public static final String ATTRIBUTE_HOSTNAME = "Hostname";

    /**
     * FAULT_TOLERANCE_ROLE is also read directly from the runtime bean by isFaultTolerant. All
     * three names are bound as fields in the fault tolerance panel.
     */
    public static final String FAULT_TOLERANCE_ROLE = "FaultToleranceRole";
    public static final String FAULT_TOLERANT_STATE = "FaultTolerantStateString";
    public static final String ALLOW_FAILOVER = "AllowFailover";

    public ContainerPlugin(IPluginContext context, String parentPath, Map attributes) {
        super(context, parentPath, attributes);
    }

    /**
     * @see com.bradetec.ma.plugin.IPlugin#getPropSheetDialog()
     */
    public JPropSheetDialog getPropSheetDialog() {
        // A new sheet is built on every call, parented to the console frame, so no edits or layout
        // carry over from one opening to the next.
        return new ContainerPropSheet(this, MgmtConsole.getMgmtConsole());
    }

    /**
     * @see com.bradetec.ma.plugin.IPlugin#createPluginContentPane()
     */
    public IContentPane createPluginContentPane() {
        // The same plugin is passed twice: once as the container whose renderers need it and once
        // as the parent whose child plugins become the table rows.
        return new LocalContentPane(this, this);    
    }


    /**
     * @see com.bradetec.ma.plugin.IPlugin#expand()
     */
    public boolean expand() {
        // Without a state there is nothing to expand, so false is returned. Otherwise the state is
        // cast to IContainerState, so this plugin's attributes must hold a container state.
        IState state = getAttributes().getState();
        if (state == null) {
            return false;
        }
        // Each component state yields at most one child plugin. Nested containers are skipped, and
        // a missing factory or a failed creation leaves that entry out.
        IComponentState[] componentStates = 
            ((IContainerState) state).getComponentStates();

        IRuntimePlugin        newRuntimePlugin = null;
        ArrayList             newRuntimeList = new ArrayList();
        IRuntimeContext       runtimeContext = getPluginContext().getRuntimeContext();
        IRuntimePluginFactory runtimePlugin;

        // Each entry goes through three steps in order: a version lookup, the choice of a plugin
        // factory, and the creation and insertion of the child.
        for (int i = 0; i < componentStates.length; i++) {
            IElementIdentity configIdentity = componentStates[i].getRuntimeIdentity().getConfigIdentity();
            String product_version = null;    
            String config_version = null;
            // The versions come from the config server's meta attributes for the component's
            // logical name, which is converted from its storage name. Any exception, including a
            // null identity dereference, is only logged at debug level and leaves both versions
            // null, so the fallbacks below still apply.
            try {
                IConfigServer configServer = getPluginContext().getConfigContext().getConfigServer();
                String dn = configServer.storageToLogical(configIdentity.getName());
                Map metaAttrs = configServer.getMetaAttributes(dn);
                if (metaAttrs != null) {
                    product_version = (String) metaAttrs.get("PRODUCT_VERSION");
                    config_version = (String) metaAttrs.get("CONFIG_VERSION");
                }
            } catch (Exception e) {
                Helper.logDebugMessage("Failed to get product version for component " + 
                    (configIdentity != null ? configIdentity.getName() : null));
            }
            // runtimePlugin is declared outside the loop, so it is reset here. Otherwise a factory
            // found for one component could be reused for the next one that has no identity.
            runtimePlugin = null;
            if (configIdentity != null) {
                // An identity of type MF_CONTAINER skips the entry entirely. Every other type,
                // including a null type, is looked up by type and versions.
                String type = configIdentity.getType();
                //Skip the contained container
                if (type == null || !type.equals("MF_CONTAINER")) {
                	
                    // When the metadata had no CONFIG_VERSION, the identity's release version is
                    // used instead. The product version stays whatever the metadata gave, possibly
                    // null.
                    if (config_version == null) {
                        config_version = configIdentity.getReleaseVersion();
                    }
                    runtimePlugin = runtimeContext.getPluginFactory(type, config_version, product_version);
                } else {
                    continue;
                }
            }			
            
            // When there is no identity or no factory for the component's type and versions, the
            // factory for this container's own type and versions is used. A component of unknown
            // type therefore still gets a child node.
            if (runtimePlugin == null) {
                PluginAttributes attributes = getAttributes();
                runtimePlugin =
                    runtimeContext.getPluginFactory(
                        attributes.getType(),
                        attributes.getConfigVersion(),
                        attributes.getProductVersion());
            }
            // The child receives its state under the key "STATE", with a null parent path and the
            // product version found above. A creation failure is shown for that one component and
            // the loop goes on, so the other children still appear.
            if (runtimePlugin != null) {
                try {
                    Map map = new HashMap();
                    map.put("STATE", componentStates[i]);
                    newRuntimePlugin = (IRuntimePlugin) runtimePlugin.createPlugin( getPluginContext(), null, product_version, map);
                    insert(newRuntimePlugin);
                }
                catch(Exception e) {
                    MgmtConsole.displayMessage(4, "Failed to create child plugin", e, false );
                }
            }
        }
        // true is returned even when some or all entries were skipped or failed.
        return true;
    }

    /**
     * Active means the container is available and the bean's FaultTolerantState attribute, read as
     * a Short, equals 2. An IllegalArgumentException from the attribute lookup counts as not
     * active. This check alone enables the suspend-active-role action.
     */
    private boolean isActive() {
        if (!isComponentAvailable()) {
            return false;
        }

        try {
            return ((Short) ((RuntimeBean)this.getModel()).getAttribute("FaultTolerantState")).shortValue() == 2;
        } catch (IllegalArgumentException iae) {
            return false;
        }
    }

    /**
     * Fault tolerant means available with a non-empty FaultToleranceRole; for example a null or ""
     * role gives false. The result decides whether the allow-failover checkbox is editable.
     */
    private boolean isFaultTolerant() {
        if (!isComponentAvailable()) {
            return false;
        }
        try 
        {
            String role = (String)((RuntimeBean)this.getModel()).getAttribute(FAULT_TOLERANCE_ROLE);
            return role != null && role.length() > 0;
        } 
        catch (IllegalArgumentException iae) 
        {
            return false;
        }
    }

    /**
     * A container is treated as its own parent container, so the two availability checks agree.
     */
    protected boolean isParentContainerAvailable() {
        return isComponentAvailable();
    }

    /**
     * Available only when a state exists and its code is 3 or 0; a null state or any other code
     * counts as unavailable. This gates the restart, shutdown, log actions, the reset-metrics item
     * and the save-log and clear-log enablement, and it disables launch.
     */
    protected boolean isComponentAvailable() {
        IState state = getAttributes().getState();
        return state != null &&  (state.getState() == 3 ||
                                 state.getState() == 0);
    }

    /**
     * Asks for a target file name and then invokes the remote saveLogFile operation with it. The
     * action is enabled only while the container is available.
     */
    private static class SaveLogFileAction extends RuntimeAction {
        private final ContainerPlugin plugin;
        public SaveLogFileAction(ContainerPlugin plugin, IRuntimePlugin parent) {
            super(parent, "ContainerPlugin.saveLogFile", "saveLogFile");
            this.plugin = plugin;
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            JSaveLogDialog dialog = 
                new JSaveLogDialog(plugin, MgmtConsole.getMgmtConsole());
            dialog.setVisible(true);
            // Only close command 0 proceeds. An empty or whitespace-only name is skipped without
            // invoking anything, since getLogFileName has already trimmed the text.
            if (dialog.getCloseCommand() == 0) {
                String logfile = dialog.getLogFileName();
                if (logfile != null && !logfile.trim().equals("")) {
                    // The signature and parameter arrays run in parallel: one java.lang.String
                    // parameter holding the file name.
                    String[] sig = new String[] {String.class.getName()};
                    Object[] params = new Object[] {logfile};

                    invokeAction(params, sig);
                }
            }
        }
        /**
         * @see com.bradetec.ma.gui.runtime.RuntimeAction#isEnabled()
         */
        public boolean isEnabled() {
            return plugin.isComponentAvailable();
        }
    }

    /**
     * Has no actionPerformed of its own. The confirmation text passed to RuntimeAction's
     * constructor goes with the clearLogFile operation, and the action is enabled only while
     * available.
     */
    private static class ClearLogAction extends RuntimeAction {
        private final ContainerPlugin plugin;
        public ClearLogAction(ContainerPlugin plugin, IRuntimePlugin parent) {
            super(
                parent,
                "ContainerPlugin.clearLogFile",
                "clearLogFile",
                "Are you sure you want to clear the container log file?");
            this.plugin = plugin;
        }
        /**
         * @see com.bradetec.ma.gui.runtime.RuntimeAction#isEnabled()
         */
        public boolean isEnabled() {
            return plugin.isComponentAvailable();
        }
    }

    /**
     * Works the inverse way to the other operations: it is enabled only while the container is not
     * available. It opens the daemon-selection dialog rather than calling the container.
     */
    private static class LaunchAction extends BasicGuiAction {
        private final ContainerPlugin plugin;
        public LaunchAction(ContainerPlugin plugin) {
            super("ContainerPlugin.launchContainer");
            this.plugin = plugin;
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            plugin.loadLaunchContainerDialog();
        }
        /**
         * @see javax.swing.Action#isEnabled()
         */
        public boolean isEnabled() {
            return !plugin.isComponentAvailable();
        }
    }

    private static class ShutdownAction extends RuntimeAction {
        private final ContainerPlugin plugin;
        public ShutdownAction(ContainerPlugin plugin, IRuntimePlugin parent) {
            super(parent, "ContainerPlugin.shutdown", "shutdown");
            this.plugin = plugin;
        }

        /**
        * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
        */
       public void actionPerformed(ActionEvent e) {
            // The hosted components are read from the container state reached through the plugin
            // held by RuntimeAction.
            IComponentState[] componentStates =
                ((IContainerState) ((IPlugin) m_plugin).getAttributes().getState()).getComponentStates();

            String message = "Are you sure you want to shutdown this container?";

            String name;

            // The first hosted component named "AGENT MANAGER" or "DIRECTORY SERVICE" switches to
            // the longer warning and ends the scan. If none matches, the plain question stays.
            for (int i=0; i < componentStates.length; i++)
            {
                name = ((IComponentIdentity)(componentStates[i].getRuntimeIdentity())).getComponentName();

                // Check if the container hosts the agent manager or directory service and warn the user
                // that this limits his runtime management capabilities.
                if (name.equals("AGENT MANAGER") || name.equals("DIRECTORY SERVICE"))
                {
                    message = "Warning: You are about to shutdown a container which is hosting the Directory Service and/or the Agent Manager. Proceeding with the container shutdown will limit your ability to manage your applications\nAre you sure you want to shutdown this container?";
                    break;
                }
            }
            
            // Only an answer of 0 invokes the shutdown operation, with no parameters; any other
            // answer cancels it.
            int yesorno =
                MgmtConsole.getMgmtConsole().showConfirmDialog(
                   message,
                    "Perform operation",
                    3,
                    0);

            if (yesorno == 0)
                invokeAction();
        }
        /**
         * @see com.bradetec.ma.gui.runtime.RuntimeAction#isEnabled()
         */
        public boolean isEnabled() {
            return plugin.isComponentAvailable();
        }
    }

    /**
     * Restart is invoked at once, with no confirmation, unlike shutdown and clear log.
     */
    private static class RestartAction extends RuntimeAction {
        private final ContainerPlugin plugin;
        public RestartAction(ContainerPlugin plugin, IRuntimePlugin parent) {
            super(
                parent,
                "ContainerPlugin.restart",
                "restart");
            this.plugin = plugin;
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
           invokeAction();
        }

        /**
         * @see com.bradetec.ma.gui.runtime.RuntimeAction#isEnabled()
         */
        public boolean isEnabled() {
            return plugin.isComponentAvailable();
        }
    }

    /**
     * The resource key and operation name are supplied by the caller. The action is enabled only
     * while isActive holds.
     */
    static class SuspendActiveRoleAction extends RuntimeAction {
        private final ContainerPlugin plugin;
        public SuspendActiveRoleAction(ContainerPlugin plugin, IRuntimePlugin parent, String resKey, String actionName) {
            super(parent, resKey, actionName);
            this.plugin = plugin;
        }
        
        public boolean isEnabled() {
            return plugin.isActive();
        }

        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            JSuspendActiveRoleDialog suspendActiveRoleDlg =
                    new JSuspendActiveRoleDialog(
                                    MgmtConsole.getMgmtConsole(), "runtime.container.suspendActiveRole", true);
            suspendActiveRoleDlg.setResizable(false);
            suspendActiveRoleDlg.setVisible(true);
            // Only close command 0 invokes the operation, passing the dialog's time value as the
            // single parameter.
            if (suspendActiveRoleDlg != null && suspendActiveRoleDlg.getCloseCommand() == 0) {
    
                // The signature declares one java.lang.Integer parameter, which matches the one
                // value placed in params.
                String[] sig = new String[] {Integer.class.getName()};
    
                Object[] params =
                    new Object[] { suspendActiveRoleDlg.getTime()};
    
                invokeAction(params, sig);
            }
        }
    }

    /**
     * Content pane that lists this container's child plugins in a table. Each cell's value is the
     * child plugin itself, not display text.
     */
    public static class LocalContentPane extends PluginContentPane {
        private final ContainerPlugin plugin;

        public LocalContentPane(ContainerPlugin plugin, IPlugin parent) {
            super(parent);
            this.plugin = plugin;
        }

        /**
         * Three columns with widths 50, 25 and 25: name with a state-colored icon, state text, and
         * last error. Each renderer casts the cell value to IPlugin.
         */
        public TableColumn[] getColumns() {
            return new TableColumn[] {
                new ObjectColumn(0, "Name", 50, new NameTableCellRenderer(this)),
                new ObjectColumn(1, "State", 25, new StatusTableCellRenderer(this)),
                new ObjectColumn(2, "LastError", 25, new LastErrorTableCellRenderer(this))
            };
        }

        static class NameTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer {
            private final LocalContentPane pane;

            NameTableCellRenderer(LocalContentPane pane) {
                this.pane = pane;
            }

            /**
             * The icon comes from the plugin class and its type. When a state exists, a color
             * derived from that state is overlaid on the icon. The text is the component name from
             * a component identity, or "Unknown" for any other or missing identity.
             */
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value != null) {
                    PluginAttributes attributes = ((IPlugin) value).getAttributes();
                    IComponentState state = (IComponentState) attributes.getState();
                    IIdentity runtimeIdentity = state != null ? state.getRuntimeIdentity() : null;
                    attributes.getConfigVersion();
                    String type = attributes.getType();
                    Icon typeIcon = ResourceManager.getTypeIcon(value.getClass(), type);
                    // overlay the state color on the type icon when the state is known
                    if (state != null) {
                        label.setIcon(new ExtendedImageIcon(new ColorIcon(StateHelper.componentStateToColor(state)), typeIcon));
                    } else {
                        label.setIcon(typeIcon);
                    }
                    if (runtimeIdentity instanceof IComponentIdentity) {
                        label.setText(((IComponentIdentity) runtimeIdentity).getComponentName());
                    } else {
                        label.setText("Unknown");
                    }
                    // A tooltip already on the label is kept; only otherwise is the plugin's own
                    // tooltip used.
                    if (label.getToolTipText() == null) {
                        label.setToolTipText(((AbstractGUIPlugin) value).getToolTipText());
                    }
                }
                return label;
            }
        }

        static class StatusTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer {
            private final LocalContentPane pane;

            StatusTableCellRenderer(LocalContentPane pane) {
                this.pane = pane;
            }

            /**
             * With no state, folder plugins show an empty cell and any other plugin shows
             * "Unknown". With a state, the state's own string is shown.
             */
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value != null) {
                    IComponentState state = (IComponentState) ((IPlugin) value).getAttributes().getState();
                    String text;
                    if (state == null) {
                        if (value instanceof RuntimeFolderPlugin) {
                            text = "";
                        } else {
                            text = "Unknown";
                        }
                    } else {
                        text = state.getStateString();
                    }
                    label.setText(text);
                }
                return label;
            }
        }

        static class LastErrorTableCellRenderer extends ExtendedJTable.ExtendedTableCellRenderer {
            private final LocalContentPane pane;

            LastErrorTableCellRenderer(LocalContentPane pane) {
                this.pane = pane;
            }

            /**
             * The cell text is the last error description taken from the child's component state.
             */
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value != null) {
                    label.setText(((IComponentState) ((IPlugin) value).getAttributes().getState())
                            .getLastErrorDescription());
                }
                return label;
            }
        }
    }

    /**
     * Modal-style picker listing activation daemons. The identities arrive from the caller, and
     * each one becomes a row holding its name and container parsed from the canonical name plus a
     * host fetched from the agent manager.
     */
    private static class LaunchContainerDlg extends JMADialog {

        private Action m_okAction;
        private Action m_cancelAction;
        private final ContainerPlugin plugin;

        JRowTable m_table;

        IIdentity[] m_list = null;

        LaunchContainerDlg(ContainerPlugin plugin, JMAFrame owner, IIdentity[] list) {
            super(owner, "container-launch");
            this.plugin = plugin;
            setTitle(getTitle() + " " + plugin.getPluginName());

            // Both actions chain to the dialog's default OK and cancel actions. The
            // "LaunchDlg.launch" key is also how updateState finds the launch button.
            m_okAction = new LaunchAction( this, "LaunchDlg.launch", getDefaultOKAction());
            m_cancelAction = new CancelAction(this, "dialog.cancel", getDefaultCancelAction());
            m_list = list;
        }

        /**
         * Releases the table's resources and drops the identity list once the dialog is finished.
         */
        protected void maCleanup() {
            if (m_table != null)
                m_table.cleanup();
            m_list = null;
        }

        /**
         * @see com.bradetec.ma.gui.util.JMADialog#getButtonActions()
         */
        public Action[] getButtonActions() {
            ArrayList list = new ArrayList();
            list.add(m_okAction);
            list.add(m_cancelAction);
            return (Action[]) list.toArray(new Action[list.size()]);

        }       

        /**
         * @see com.bradetec.ma.gui.util.JMADialog#maInitialize()
         */
        protected void maInitialize() {
            // The panel is built first because building it creates m_table, which the loop then
            // fills. Each row is inserted at index 0, so the table lists the daemons in reverse
            // order; for example a list of A, B, C shows as C, B, A.
            getContentPane().add(createDialogPanel());
            for (int i=0; i < m_list.length; i++) {
                String rtid = m_list[i].getCanonicalName();
                // The host is looked up per daemon through the agent manager connection, using the
                // daemon's runtime ID, which is its canonical name.
                String ahost = plugin.getPluginContext().getConnectionInfo().getAgentManagerConnection().getContainerStateByRuntimeID(rtid).getContainerHost();
                
                ((ModelListTableModel) m_table.getModel()).insertRow(new ActivationDaemonInfo(rtid, ahost), 0);
            }
            updateState();
        }

        protected JPanel createDialogPanel() {
            JPartitionPanel panel = new JPartitionPanel(true, "r,p", null);

            JPartitionPanel tblpanel = new JPartitionPanel(false, "r,p", "Select Activation Daemon");

            tblpanel.add(makeTablePanel());
            panel.add(tblpanel);

            return panel;
        }


        /**
         * The columns bind to the Name, Container and Host bean properties of
         * ActivationDaemonInfo. Single selection makes a launch always target exactly one daemon.
         */
        private JComponent makeTablePanel() {
            try
            {                    
                TableColumn[] cols = {
                new ADTableColumn(this, 0,
                    PropertyDescriptorHelper.find(ActivationDaemonInfo.class, "Name"), "Name", 40),
                new ADTableColumn(this, 1,
                    PropertyDescriptorHelper.find(ActivationDaemonInfo.class, "Container"), "Container", 30),                    
                new ADTableColumn(this, 2,
                    PropertyDescriptorHelper.find(ActivationDaemonInfo.class, "Host"), "Host", 30),                    
                };

                m_table = new JRowTable(cols, this.getClass().getName());
                m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            }
            catch (Exception e)
            {
                MgmtConsole.displayMessage(4, "Unable to initialize table panel.", e, true);
            }

            ExtendedJScrollPane scroller = new ExtendedJScrollPane(m_table);

            // The width follows the table's preferred width. The height is fixed at ten rows
            // whatever the number of daemons.
            scroller.setPreferredSize(
                new Dimension(
                    m_table.getPreferredSize().width,
                    m_table.getRowHeight() * 10));

            return scroller;
        }

        /**
         * With no daemons, the launch button is disabled and only cancel stays usable. A missing
         * button panel or button leaves things unchanged.
         */
        private final void updateState()
        {
            if (m_list.length == 0)
            {
                // Disable launch
                JButtonPanel btnpanel = (JButtonPanel) getButtonPanel();
                if (btnpanel != null)
                {
                    JButton btn = btnpanel.getButton("LaunchDlg.launch");
                    if (btn != null)
                        btn.setEnabled(false);
                }
            }
        }


        /**
         * The row model for the table of ActivationDaemons. 
         */
        public class ActivationDaemonInfo
        {
            /**
             * The full runtime ID is kept for the launch call. The name and container are parsed
             * from it once, when the row is built.
             */
            private String m_runtimeID;
            private String m_name;
            private String m_container;
            private String m_host;

            /**
             * Constructs a new ActivationDaemonInfo.
             *
             */
            public ActivationDaemonInfo(String runtimeID, String host)
            {
                this.m_runtimeID = runtimeID;
                CanonicalName cn = new CanonicalName(m_runtimeID);
                m_name = cn.getComponentName();
                m_container = cn.getContainerName();
                m_host = host;
            }

            /**
             * These getters are what the Name, Container and Host columns read. getRuntimeID has
             * no column and serves only the launch action.
             */
            public String getName()
            {
                return m_name;
            }

            public String getContainer()
            {
                return m_container;
            }

            public String getRuntimeID()
            {
                return m_runtimeID;
            }
            public String getHost()
            {
                return m_host;
            }
        }


        /**
         * Table column bound to one bean property of the row model, with index and width passed
         * through to BeanPropertyTableColumn.
         */
        static class ADTableColumn extends BeanPropertyTableColumn {
            private final LaunchContainerDlg dlg;
            ADTableColumn(LaunchContainerDlg dlg, int index, PropertyDescriptor pd, String label, int width) {
                super(index, pd, width);
                this.dlg = dlg;
                // this defaults to the property name, so use the given label
                // as the header instead.
                setHeaderValue(label);
            }
        }

        /**
         * With a row selected, the container is launched through the daemon in that row. With no
         * selection nothing is launched, but the dialog is still closed.
         */
        static class LaunchAction extends BasicGuiAction {
            private final LaunchContainerDlg dlg;
            public LaunchAction(LaunchContainerDlg dlg, String rbkey, Action next) {
                super(rbkey, next);
                this.dlg = dlg;
            }

            /* (non-Javadoc)
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent e) {
                int i = dlg.m_table.getSelectedRow();
                if (i != -1) {
                    ActivationDaemonInfo ad = (ActivationDaemonInfo) ((ModelListTableModel)dlg.m_table.getModel()).getRowModel(i);
                    dlg.plugin.launchContainerAction(ad.getRuntimeID());
                }
                // The dialog to close is found by walking up from the component that fired the
                // event to its enclosing JDialog.
                JDialog dlg1 = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, ((Component) e.getSource()));
                dlg1.dispose();
            }
        }

        /**
         * Adds no behaviour of its own. Cancelling is left to BasicGuiAction and the chained
         * default cancel action.
         */
        private static class CancelAction extends BasicGuiAction {
            private final LaunchContainerDlg dlg;
            public CancelAction(LaunchContainerDlg dlg, String rbkey, Action next) {
                super(rbkey, next);
                this.dlg = dlg;
            }
        }
    }

    /**
     * Collects the file name for the save-log operation. The panel is attached in the constructor,
     * while its labels and the filename field are added in maInitialize.
     */
    static class JSaveLogDialog extends JMADialog {

        private JTextField m_filename;
      private JPartitionPanel m_panel;
      private final ContainerPlugin plugin;

      
      public JSaveLogDialog(ContainerPlugin plugin, JMAFrame parent) {
          super(parent, "runtime.container.savelog");
          this.plugin = plugin;
          m_filename = new JTextField();
          setResizable(false);
  
          ((BorderLayout) getContentPane().getLayout()).setVgap(5);
          m_panel = new JPartitionPanel(false, "r", "");
          super.getContentPane().add(m_panel);
      }
  
      protected void maInitialize() {
          m_panel.add(new JLabel("Enter the filename where the container's log file should be saved."));
          m_panel.add(new JLabel());
          m_panel.add(new JLabel("NOTE: The file will be saved relative to the machine hosting this container."));
          m_panel.add(
              JPartitionPanel.merge(
                  "p,r",
                  false,
                  5,
                  5,
                  0,
                  new Component[] { new JLabel("Filename:"), m_filename }));
      }
  
      /*
       * (non-Javadoc)
       * 
       * @see com.bradetec.ma.gui.util.JMADialog#maCleanup()
       */
      protected void maCleanup() {
      }
  
      /**
       * Returns the trimmed text; for example "  run.log " becomes "run.log", and a blank field
       * gives "".
       */
      public String getLogFileName() {
          return m_filename.getText().trim();
      }
  
    }

    /**
     * Container property sheet. It adds a host row to the general panel plus four tabs, each
     * backed by a panel with separate initUI and initForm steps.
     */
    public static class ContainerPropSheet extends ComponentPropSheet {

        private JTextField m_hostName;
        private JMetricsPanel  m_metrics;
        private JLoggingPanel  m_logging;
        private JFaultTolerancePanel  m_ft;
        private JAdvancedPanel m_advanced;
        private final ContainerPlugin plugin;
        
        /**
         * Constructs a new ContainerPropSheet.
         */
        public ContainerPropSheet(ContainerPlugin plugin, JMAFrame parent) {
            super(parent, "runtime.container");
            this.plugin = plugin;

            m_hostName = new JTextField();
            m_metrics = new JMetricsPanel();
            m_logging = new JLoggingPanel(plugin);
            m_ft = new JFaultTolerancePanel(plugin);
            m_advanced = new JAdvancedPanel(plugin);
        }


        /**
         * The base UI is built first, then the host row is added to the general panel. Each
         * sub-panel lays out its fields against this sheet before being wrapped in a tab, in the
         * order Metrics, Logging, Fault Tolerance, Advanced.
         */
        public void initUI() throws Exception {
            super.initUI();
            addHostFieldToGeneralPanel();
            m_metrics.initUI(this);
            m_logging.initUI(this);
            m_ft.initUI(this);
            m_advanced.initUI(this);

            addTabPanel("Metrics", JPartitionPanel.wrap(m_metrics));
            addTabPanel("Logging", JPartitionPanel.wrap(m_logging));
            addTabPanel("Fault Tolerance", JPartitionPanel.wrap(m_ft));
            addTabPanel("Advanced", JPartitionPanel.wrap(m_advanced));
        }

        /* (non-Javadoc)
         * @see com.bradetec.ma.gui.runtime.ComponentPropSheet#initForm()
         */
        public void initForm() throws Exception {
            // The binding pass runs after initUI has created the fields. The host field is bound
            // to the Hostname attribute with no converter, and each sub-panel then binds its own
            // fields.
            super.initForm();
            createJTextFieldAdapter(ATTRIBUTE_HOSTNAME, m_hostName, null);
            m_metrics.initForm(this);
            m_logging.initForm(this);
            m_ft.initForm(this);
            m_advanced.initForm(this);
        }

        private void addHostFieldToGeneralPanel() {
            JPartitionPanel msp = new JPartitionPanel("Container");
            msp.addRow(getResourceLabel(ATTRIBUTE_HOSTNAME), m_hostName);
            getGeneralPanel().add(msp);
        }
    }

    /**
     * Two groups: log-to-file settings and log-to-console. The size field is display-only, and
     * both size fields carry the resource unit for bytes.
     */
    static class JLoggingPanel extends JPartitionPanel {

        private JCheckBox         m_logConsole;
        private JCheckBox         m_logToFile;
        private JTextField        m_logFile;
        private JTextField        m_logSize;
        private JTextField        m_logThreshold;
        private final ContainerPlugin plugin;

        public JLoggingPanel(ContainerPlugin plugin) {
            super(true, "p,p", null);
            this.plugin = plugin;
            m_logConsole   = new JCheckBox();
            m_logToFile    = new JCheckBox();
            m_logFile      = new JTextField();
            m_logSize      = new JTextField();
            m_logThreshold = new JTextField();
        }

        public void initUI(JRuntimeDialog psd) {
            JPartitionPanel logfile = new JPartitionPanel("Log to File");
            String k_bytes = psd.getResourceUnit("bytes");
            m_logSize.setEditable(false);

            logfile.addRow(psd.getResourceLabel(ATTRIBUTE_LOGTOFILE), m_logToFile);
            logfile.addRow(psd.getResourceLabel(ATTRIBUTE_LOGFILE), m_logFile);
            logfile.addRow(psd.getResourceLabel(ATTRIBUTE_LOGFILESIZE), m_logSize, k_bytes);
            logfile.addRow(psd.getResourceLabel(ATTRIBUTE_LOGFILEMAX), m_logThreshold, k_bytes);

            JPartitionPanel concpane = new JPartitionPanel("Log to Console");
            concpane.addRow(psd.getResourceLabel(ATTRIBUTE_LOGCONSOLE), m_logConsole);

            add(logfile);
            add(concpane);
        }

        public void initForm(JRuntimeDialog psd) {
            // One shared rule makes the file name, size and threshold fields editable only while
            // the LogToFile aspect is TRUE. Unticking the checkbox therefore locks all three.
            EditRule rule = new DependentFieldEditRule(
                psd.getEditForm().getModelEditMediator(),
                ModelAspectId.forName(ATTRIBUTE_LOGTOFILE),
                new Object[] {Boolean.TRUE});

            psd.createJCheckBoxAdapter(ATTRIBUTE_LOGCONSOLE, this.m_logConsole, null);
            psd.createJCheckBoxAdapter(ATTRIBUTE_LOGTOFILE, this.m_logToFile, null);

            psd.createJTextFieldAdapter(ATTRIBUTE_LOGFILE, this.m_logFile, null).setEditRule(rule);
            // Size and threshold are converted between long values and text. Size is also set
            // non-editable in initUI.
            psd.createJTextFieldAdapter(ATTRIBUTE_LOGFILESIZE, this.m_logSize, new LongToStringConverter()).setEditRule(rule);
            psd.createJTextFieldAdapter(ATTRIBUTE_LOGFILEMAX, this.m_logThreshold, new LongToStringConverter()).setEditRule(rule);
        }

    }

    /**
     * Shows the fault tolerance role and state and the allow-failover flag. The panel keeps the
     * plugin so it can decide whether the flag may be edited.
     */
    static class JFaultTolerancePanel extends JPartitionPanel {

        private JTextField        m_ftRole;
        private JTextField        m_ftState;
        private JCheckBox         m_allowFailover;
        private final ContainerPlugin plugin;

        public JFaultTolerancePanel(ContainerPlugin plugin) {
            super(false, "p,r", "Fault Tolerance Settings");
            this.plugin = plugin;
            m_ftRole   = new JTextField();
            m_ftState       = new JTextField();
            m_allowFailover = new JCheckBox();
        }

        public void initUI(JRuntimeDialog psd) {
            addRow(psd.getResourceLabel(FAULT_TOLERANCE_ROLE), m_ftRole);
            addRow(psd.getResourceLabel(FAULT_TOLERANT_STATE), m_ftState);
            addRow(psd.getResourceLabel(ALLOW_FAILOVER), m_allowFailover);
        }

        public void initForm(JRuntimeDialog psd) {
            // Role and state are read-only. The role is shown as text produced by FTRoleConverter.
            psd.createJTextFieldAdapter(FAULT_TOLERANCE_ROLE, m_ftRole, new FTRoleConverter()).setEditable(false);

            psd.createJTextFieldAdapter(FAULT_TOLERANT_STATE, m_ftState, null).setEditable(false);
            
            // The allow-failover checkbox is editable only when isFaultTolerant held at the moment
            // the form was built. The rule is not re-evaluated while the sheet stays open.
            psd.createJCheckBoxAdapter(ALLOW_FAILOVER, m_allowFailover, null)
                .setEditRule(plugin.isFaultTolerant()? EditRule.ALWAYS : EditRule.NEVER );
        }
    }

    /**
     * Shows the management thread pool bounds as read-only integer fields, plus the command-line
     * flag checkbox.
     */
    static class JAdvancedPanel extends JPartitionPanel {

        private JTextField        m_maxThreads;
        private JTextField        m_minThreads;
        private JCheckBox         m_cmdLine;
        private final ContainerPlugin plugin;

        public JAdvancedPanel(ContainerPlugin plugin) {
            super(true, "p,p", null);
            this.plugin = plugin;
            m_maxThreads = new JTextField();
            m_minThreads = new JTextField();
            m_cmdLine = new JCheckBox();
        }

        public void initUI(JRuntimeDialog psd) {
            m_maxThreads.setEditable(false);
            m_minThreads.setEditable(false);
            
            JPartitionPanel threadpool = new JPartitionPanel(false, "p,r", "Management Thread Pool");
            threadpool.addRow(psd.getResourceLabel(ATTRIBUTE_MINTHREADS), m_minThreads);
            threadpool.addRow(psd.getResourceLabel(ATTRIBUTE_MAXTHREADS), m_maxThreads);

            JPartitionPanel cmdline = new JPartitionPanel(false, "p,r", "");
            cmdline.addRow(psd.getResourceLabel(ATTRIBUTE_CMDLINE), m_cmdLine);

            add(threadpool);
            add(cmdline);

        }

        /**
         * Both thread fields use an int-to-text converter. The checkbox adapter sets no edit rule
         * here.
         */
        public void initForm(JRuntimeDialog psd) {
            psd.createJTextFieldAdapter(ATTRIBUTE_MAXTHREADS, m_maxThreads, new IntToStringConverter());

            psd.createJTextFieldAdapter(ATTRIBUTE_MINTHREADS, m_minThreads, new IntToStringConverter());

            psd.createJCheckBoxAdapter(ATTRIBUTE_CMDLINE, m_cmdLine, null);
        }
    }

	/**
	 * Invokes "launch" on the selected daemon's MBean, with the container's storage name as the
	 * single String argument. The storage name is derived from this plugin's logical path. The
	 * selected runtime ID doubles as the ObjectName, so a malformed ID is reported like any remote
	 * failure through the catch-all handler, with this plugin's path in the message.
	 */
	protected void launchContainerAction(String selectedName) {

        try {
            IRemoteMBeanServer mbs = 
                getPluginContext().getRuntimeContext().getMBeanServer();
            
            IConfigServer cfgServer = getPluginContext().getConfigContext().getConfigServer();
            String container = null;
        	container = cfgServer.logicalToStorage(getPluginPath());
            ObjectName objName = new ObjectName(selectedName);
            String operation = "launch";
            Object[] params = new Object[] { container };
            String[] sig = new String[] { String.class.getName() };
            mbs.invoke(objName, operation, params, sig);

        } catch (Throwable e) {
            MgmtConsole.getMgmtConsole().notifyMessage(4,
               "Failed to launch container "+this.getPath(), e, true);
        }
    }

    /**
     * Builds a fresh list on every call, so enablement and the optional reset-metrics item reflect
     * the current state. Reset metrics appears only when the container is available and supports
     * the "_Metrics" monitor.
     */
    protected JComponent[] getOperationsMenuItems() {
        ArrayList menuItems = new ArrayList();
        menuItems.add(new JBasicMenuItem(new LaunchAction(this)));
        menuItems.add(new JBasicMenuItem(new RestartAction(this, this)));
        menuItems.add(new JBasicMenuItem(new ShutdownAction(this, this)));
        menuItems.add(new JSeparator());
        menuItems.add(new JBasicMenuItem(new ClearLogAction(this, this)));
        menuItems.add(new JBasicMenuItem(new SaveLogFileAction(this, this)));
        if (isComponentAvailable() && isMonitorSupported("_Metrics"))
            menuItems.add(new JBasicMenuItem(new RuntimeAction( this, "ComponentPlugin.resetMetrics", "resetMetrics",
                    "Are you sure you want to reset all metrics?")));
        return (JComponent[]) menuItems.toArray(new JComponent[menuItems.size()]);
    }
    
    /**
     * Adds the suspend-active-role item to the inherited plugin menus, choosing where it goes
     * based on what the base class returned.
     */
    public JComponent[] getPluginMenuItems(){
    	    	
    	JComponent[] origanalMenuItems = super.getPluginMenuItems();
    	
    	// the one we're adding
        JBasicMenuItem suspendActiveRoleAction = new JBasicMenuItem(new SuspendActiveRoleAction(this, this, "runtime.agend_manager.suspendActiveRole", "suspendActiveRole"));
    	
    	    
    	boolean bsucceded = false;
    	
    	// look for the operations menu and add the item there
    	if ( origanalMenuItems != null )
        {
        	for( int j = 0; j < origanalMenuItems.length; j++ )
        	{
        	   
        	   if( (origanalMenuItems[j] instanceof javax.swing.JMenu) )
        	   {
        		
        		   if ( ((javax.swing.JMenu)origanalMenuItems[j]).getActionCommand().equals("operations"))
        		   {
           			   
		 		      ((javax.swing.JMenu)origanalMenuItems[j]).add(suspendActiveRoleAction);
         		      bsucceded = true;
        		      break;
        		   }
        	   }
        	}    		
       }
    	
    	// no operations menu found, so append the item
    	if (!bsucceded)
    	{
    		if (origanalMenuItems == null)
    		{
    			origanalMenuItems = new JComponent[1];
    			origanalMenuItems[0]= suspendActiveRoleAction;
    		}
    		else
    		{
    			  JComponent[] menuItems = new JComponent[1];
    			  menuItems[0]= suspendActiveRoleAction;
    			  origanalMenuItems = Helper.combineMenu(origanalMenuItems, menuItems,false);
    		}
    	}
    	
    	return origanalMenuItems;
    }

    /**
     * The daemon lookup and the dialog are deferred to the Swing event thread, so the active
     * MF_ACTIVATION_DAEMON identities are fetched when the runnable runs. An empty result still
     * opens the dialog, with launch disabled.
     */
    protected void loadLaunchContainerDialog() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                IIdentity[] list = getPluginContext().getConnectionInfo().getAgentManagerConnection()
                    .getActiveComponentIdentitiesByPluginType("MF_ACTIVATION_DAEMON");
                JMADialog dlg = new LaunchContainerDlg(ContainerPlugin.this, MgmtConsole.getMgmtConsole(), list);
                dlg.setVisible(true);
            }
        });
    }
    
}
