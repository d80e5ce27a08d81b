/*
 * Builds a tabbed dialog that edits one container's configuration bean. ContainerPropSheet owns
 * eight IConfigPanel tabs and takes them through the same order in every phase: initUI lays out
 * each panel and adds it as a tab, initForm binds each widget to a model aspect through the
 * owner's adapter factories, and maCleanup calls each panel's cleanup. initUI must run before
 * initForm, because the system-property table in JEnvPanel is only created during layout. The
 * General tab also lists container extensions and opens each extension's own property sheet. The
 * Environment tab edits Java system properties through a row table and the small SysPropDialog.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.JClassesPanel;
import com.bradetec.ma.gui.config.JMetricsPanel;
import com.bradetec.ma.gui.config.propsheets.IConfigPanel;
import com.bradetec.ma.gui.config.propsheets.JConfigDialog;
import com.bradetec.ma.gui.config.propsheets.JConfigTabbedDialog;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ModelListTableModel;
import com.bradetec.ma.gui.table.PrimitiveMapTableColumn;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.JPasswordButtonViewAspectAdapter;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JRowTableButtonPanel;
import com.bradetec.ma.gui.util.PrimitiveMapTableAspectAdapter;
import com.bradetec.ma.gui.util.ValidNameFromTextFieldConverter;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IContainerExtensionFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.LongToStringConverter;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.MultipleAspectDependentEditRule;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JTextFieldAdapter;

public class ContainerPropSheet extends JConfigTabbedDialog {
	/**
	 * Same text as the action name that ExtensionPropertiesAction gives its superclass, which is
	 * also the key used to look up that action's button in m_extensionsBtn.
	 */
	private static final String RES_EXTENSION_PROPERTIES = "extension-properties";

	private static final String RES_MANAGEMENT_NODE = "Routing Through Management Node";

	private static final String DEFAULT_URL = "tcp://localhost:2506";

	/**
	 * The panel fields below are set by instance initializers, which run after the superclass
	 * constructor returns, so they are only populated once this constructor finishes.
	 */
	public ContainerPropSheet(JMAFrame frame, IAttributeDescription description) {
		super(frame, "container", description);
	}

	/**
	 * Each panel receives this sheet so it can reach the plugin, the model and the resource
	 * labels; the null title is passed through to the panel constructor.
	 */
	JGeneralPanel m_general = new JGeneralPanel(this, null);

	JClassesPanel m_classes = new JClassesPanel(null);

	JDirectoryPanel m_directory = new JDirectoryPanel(this, null);

	JFaultTolerantPanel m_ft = new JFaultTolerantPanel(this, null);

	JMetricsPanel m_metrics = new JMetricsPanel();

	JLogPanel m_log = new JLogPanel(this, null);

	JEnvPanel m_env = new JEnvPanel(this, null);
    
    JAdvancedPanel m_advanced = new JAdvancedPanel(this, null);

	/**
	 * Builds a new array on each call; its order sets the tab order and also the order of initForm
	 * and cleanup, which differs from the field order (Directory and Logging come before Fault
	 * Tolerance).
	 */
	private IConfigPanel[] getPanels() {
		return new IConfigPanel[]{ m_general, 
                                   m_directory,
                                   m_log,
                                   m_ft, 
                                   m_metrics, 
                                   m_classes, 
                                   m_env,
                                   m_advanced };
	}

	/**
	 * Each panel builds its own widgets before its component is added, so a tab is never added
	 * empty; tabs are titled from getTitle.
	 */
	public void initUI() throws Exception {
		IConfigPanel[] panels = getPanels();
		
		for (int i = 0; i < panels.length; i++) {
			panels[i].initUI(this);
			addTabPanel(panels[i].getTitle(), panels[i].getPanelComponent());
		}
	}

	/**
	 * Binding relies on the widgets from initUI; in JEnvPanel the system-property table is created
	 * there, so calling this first would bind a null table.
	 */
	public void initForm() throws Exception {
		IConfigPanel[] panels = getPanels();

		for (int i = 0; i < panels.length; i++) {
			panels[i].initForm(this);
		}
	}

	/**
	 * The superclass cleans up first, and then each panel; a failure in one panel's cleanup is
	 * printed and the loop carries on to the remaining panels.
	 */
	protected void maCleanup() {
		super.maCleanup();
		
		IConfigPanel[] panels = getPanels();

		for (int i = 0; i < panels.length; i++) {
			try {
				panels[i].cleanup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * General tab with the container name, connection URL, user, password button and command-line
	 * flag, plus a list of container extensions that appears only when the plugin's m_cfs reports
	 * at least one factory.
	 */
	static class JGeneralPanel extends JPartitionPanel implements IConfigPanel {
		JTextField m_name;

		JCheckBox m_commandline;

		JTextField m_connURL;

		JTextField m_connUser;

		JButton m_connPassword;

		/**
		 * Holds Extension items in a DefaultListModel; fireModelChanged casts the model to that
		 * class, so it must not be replaced with another model type.
		 */
		JList m_extensionsList;

		/**
		 * Stays null unless makeExtensionsPanel runs; the listeners that read it are installed in
		 * that same method.
		 */
		JButtonPanel m_extensionsBtn;

		private final ContainerPropSheet sheet;

		public JGeneralPanel(ContainerPropSheet sheet, String title) {
			super(true, "p,p,r", title);
			this.sheet = sheet;
			m_name = new JTextField();
			m_commandline = new JCheckBox();
			m_connURL = new JTextField();
			m_connUser = new JTextField();
			m_connPassword = new JButton();
			m_extensionsList = new JList(new DefaultListModel());
		}

		public String getTitle() {
			return "General";
		}

		public JPanel getPanelComponent() {
			return this;
		}

		public void cleanup() throws Exception {
		}

		/**
		 * Rows are added top to bottom; the password row uses merge with an empty filler panel
		 * ahead of the button, so the button row carries no label of its own.
		 */
		public void initUI(JConfigDialog owner) throws Exception {
			JPartitionPanel p = new JPartitionPanel(
					"Container Information");

			p.addRow(owner.getResourceLabel(ConfigBeanModel.NAME), m_name);
			p.addRow(owner.getResourceLabel(ContainerPlugin.CONN_URL),
					m_connURL);
			p.addRow(owner.getResourceLabel(ContainerPlugin.CONN_USER),
					m_connUser);
			p.addRow((String) null, JPartitionPanel.merge("r,p", false, 0, 0,
					0, new JComponent[] { new JPanel(), m_connPassword }));
			p
					.addRow(owner.getResourceLabel(ContainerPlugin.COMMAND_LINE),
							m_commandline);
			add(p);

			// With no factories, the extensions block is left out entirely and m_extensionsBtn is
			// never created.
			if (((ContainerPlugin) this.sheet.getPlugin()).m_cfs
					.getFactories().length > 0)
				add(makeExtensionsPanel());
		}

		/**
		 * Extensions get the FOR_INIT edit rule when the sheet marks that field as edit-on-init,
		 * otherwise ALWAYS; the adapter receives every available extension built from the
		 * factories.
		 */
		public void initForm(JConfigDialog owner) throws Exception {
			owner.createJTextFieldAdapter(ConfigBeanModel.NAME, m_name,
					new ValidNameFromTextFieldConverter(5));
			owner.createJCheckBoxAdapter(ContainerPlugin.COMMAND_LINE,
					m_commandline, null);
			owner.createJTextFieldAdapter(ContainerPlugin.CONN_URL, m_connURL,
					null);
			owner.createJTextFieldAdapter(ContainerPlugin.CONN_USER,
					m_connUser, null);
			new JPasswordButtonViewAspectAdapter(ModelAspectId
					.forName(ContainerPlugin.CONN_PASSWORD.toString()),
					m_connPassword, EditRule.ALWAYS, null, owner.getEditForm()
							.getModelEditMediator(), false);

			new ExtensionViewAspectAdapter(owner
					.getModelAspectId(ContainerPlugin.EXTENSIONS),
					m_extensionsList,
					this.sheet.isFieldEditOnInit(ContainerPlugin.EXTENSIONS) ? EditRule.FOR_INIT
							: EditRule.ALWAYS, owner.getEditForm()
							.getModelEditMediator(), getExtensions());
		}

		/**
		 * Wraps each factory in a fresh Extension, keeping factory order; with no factories the
		 * result is an empty array. Because new objects are made on each call, identity is not
		 * shared between calls.
		 */
		private Extension[] getExtensions() {
			IContainerExtensionFactory[] ff = ((ContainerPlugin) this.sheet
					.getPlugin()).m_cfs.getFactories();
			ArrayList e = new ArrayList();

			for (int i = 0; i < ff.length; i++)
				e.add(new Extension(ff[i]));
			return (Extension[]) e
					.toArray(new Extension[0]);
		}
  
		/**
		 * The properties button starts disabled and is enabled by updateFeaturesUI only once an
		 * active extension is selected.
		 */
		private JPanel makeExtensionsPanel() {
			ExtensionPropertiesAction a = new ExtensionPropertiesAction(this);

			this.m_extensionsBtn = new JButtonPanel(true, 5, 0, 0);
			this.m_extensionsBtn.addButton(a);
			this.m_extensionsBtn.addRemainder();
			this.m_extensionsBtn.getButton("extension-properties")
					.setEnabled(false);

			this.m_extensionsList
					.setCellRenderer(new CheckBoxCellRenderer());
			this.m_extensionsList
					.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.m_extensionsList.setVisibleRowCount(3);
			this.m_extensionsList.getSelectionModel()
					.addListSelectionListener(new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent event) {
							// Intermediate events during a drag are skipped, so button state is
							// recomputed once per finished selection change.
							if (event.getValueIsAdjusting())
								return;
							JGeneralPanel.this.updateFeaturesUI();
						}
					});
			// Swing delivers a double click as a click with count 1 followed by one with count 2,
			// so both branches run for the same gesture.
			this.m_extensionsList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent ev) {
					if (ev.isPopupTrigger())
						return;
					JCheckBox cr = (JCheckBox) JGeneralPanel.this.m_extensionsList
							.getCellRenderer();
					Extension agent = getFeature(ev.getPoint());

					if (agent == null)
						return;
					// The left edge of the text minus the icon-text gap marks the end of the
					// check-box icon. For example, with text at x=24 and a gap of 4, a click at
					// x=15 toggles the extension, while a click at x=30 only selects the row.
					if (ev.getClickCount() == 1) {
						// a single click only toggles when it lands on the check box itself
						if (ev.getPoint().x < JGeneralPanel.this
								.getTextLocation(cr)
								- cr.getIconTextGap()) {
							agent.setActive(!agent.isActive());
							JGeneralPanel.this.fireModelChanged(agent);
							JGeneralPanel.this.m_extensionsList.repaint();
							JGeneralPanel.this.updateFeaturesUI();
						}
					} else if (ev.getClickCount() == 2) {
						// A double click always leaves the extension active, then refreshes the
						// list and the button state. If the extension is active, it clicks the
						// properties button for the user, which opens that extension's property
						// sheet.
						if (!agent.setActive(true)) {
							JGeneralPanel.this.fireModelChanged(agent);
						}
						JGeneralPanel.this.m_extensionsList.repaint();
						JGeneralPanel.this.updateFeaturesUI();
						if (agent.isActive())
							if (JGeneralPanel.this.m_extensionsBtn
									.getButton("extension-properties") != null)
								JGeneralPanel.this.m_extensionsBtn.getButton("extension-properties")
										.doClick();
					}
				}

				// JList.locationToIndex returns the nearest row and gives -1 only for an empty
				// list, so a click below the last row maps to the last extension.
				private Extension getFeature(Point p) {
					int index = JGeneralPanel.this.m_extensionsList
							.locationToIndex(p);
					if (index != -1) {
						Extension a = (Extension) JGeneralPanel.this.m_extensionsList
								.getModel().getElementAt(index);
						return a;
					}
					return null;
				}
			});
			JPartitionPanel p = new JPartitionPanel(false, "r,p",
					"Container Extensions");

			p.add(new JScrollPane(this.m_extensionsList));
			p.add(this.m_extensionsBtn);
			return p;
		}

		/**
		 * Putting the same object back at its own index makes DefaultListModel fire a
		 * contents-changed event for that row, so listeners on the model see the new active state.
		 * An extension not yet in the list, found through equals via indexOf, is appended instead.
		 * The state change is also printed to standard output.
		 */
		final void fireModelChanged(Extension a) {
			DefaultListModel m = (DefaultListModel) this.m_extensionsList
					.getModel();
			int i = m.indexOf(a);

			if (i >= 0)
				m.setElementAt(a, i);
			else
				m.addElement(a);
			System.out.println("extension '"
					+ a.getFactory().getConfigType()
					+ "' active=" + a.isActive());
		}

		/**
		 * The button is enabled only for a selected extension that is active; an inactive or
		 * missing selection disables it.
		 */
		final void updateFeaturesUI() {
			Extension a = (Extension) this.m_extensionsList.getSelectedValue();
			boolean enable = (a != null) && (a.isActive());

			this.m_extensionsBtn.getButton("extension-properties")
					.setEnabled(enable);
		}

		/**
		 * Computes where the text starts inside the button by running the same compound-label
		 * layout Swing uses to paint it: the view rectangle is the button's size minus its insets.
		 * When no icon is set, the look-and-feel's CheckBox.icon is used, so the icon width
		 * matches what is drawn. The gap is 0 when there is no text. The result is in the button's
		 * own coordinates.
		 */
		final int getTextLocation(AbstractButton b) {
			Dimension size = new Dimension();
			Rectangle viewRect = new Rectangle();
			Rectangle textRect = new Rectangle();
			Rectangle iconRect = new Rectangle();
			Insets i = b.getInsets();
			size = b.getSize(size);
			viewRect.x = i.left;
			viewRect.y = i.top;
			viewRect.width = (size.width - (i.right + viewRect.x));
			viewRect.height = (size.height - (i.bottom + viewRect.y));
			iconRect.x = (iconRect.y = iconRect.width = iconRect.height = 0);
			textRect.x = (textRect.y = textRect.width = textRect.height = 0);
			SwingUtilities
					.layoutCompoundLabel(
							b,
							b.getFontMetrics(b.getFont()),
							b.getText(),
							b.getIcon() != null ? b.getIcon() : UIManager
									.getIcon("CheckBox.icon"),
							b.getVerticalAlignment(),
							b.getHorizontalAlignment(),
							b.getVerticalTextPosition(),
							b.getHorizontalTextPosition(),
							viewRect,
							iconRect,
							textRect,
							b.getText() == null ? 0 : b.getIconTextGap());

			return textRect.x;
		}

		/**
		 * Opens the property sheet that the selected extension's factory supplies, editing either
		 * the extension's existing bean or a newly created child of the container bean.
		 */
		private static class ExtensionPropertiesAction extends BasicGuiAction {
			private final JGeneralPanel panel;

			public ExtensionPropertiesAction(JGeneralPanel panel) {
				super("extension-properties");
				this.panel = panel;
			}

			/**
			 * The close command is read right after setVisible returns, and 0 is treated as
			 * acceptance. Any exception, including the case where nothing is selected, is printed
			 * and the dialog state is left as is.
			 */
			public void actionPerformed(ActionEvent e) {
				try {
					Extension a = (Extension) this.panel.m_extensionsList
							.getSelectedValue();
					IContainerExtensionFactory factory = a.getFactory();
					IConfigBean model = (IConfigBean) ((ConfigBeanModel) this.panel.sheet
							.getModel()).getData();
					IConfigServer server = model.getConfigServer();
					IConfigBean bean = a.getBean();

					// With no bean yet, the factory creates one under the container's config bean;
					// it stays unattached until the sheet is accepted.
					if (bean == null)
						bean = factory.createModel(model);
					JConfigDialog dialog = factory.getPropertySheet(
							this.panel.sheet, this.panel.sheet.getPluginContext());

					dialog.editInstance(this.panel.sheet.getPlugin(),
							new ConfigBeanModel(bean), bean.isNew());
					dialog.setVisible(true);
					// On acceptance, a new bean is attached to the extension and the list row is
					// refreshed.
					if (dialog.getCloseCommand() == 0) {
						if (bean.isNew())
							a.setBean(bean);
						this.panel.fireModelChanged(a);
						System.out.println("------ transacted="
								+ server.isTransacted() + ", new="
								+ bean.isNew() + ", removed="
								+ bean.isRemoved());
						System.out.println("------ active = " + a.isActive());
					} else if ((a.getBean() != bean) && (bean.isNew())) {
						server.removeConfigElement(bean.getName());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Directory tab: persistent cache directory, cache password, in-memory and persistent cache
	 * sizes in bytes, and the directory-service ping interval in minutes.
	 */
	private static class JDirectoryPanel extends JPartitionPanel implements
			IConfigPanel {
		JCheckBox m_enablePersistentCache;

        JTextField m_cacheMaxPersistentSize;

		JButton m_cachePassword;

		JTextField m_cacheDir;

		JTextField m_cacheMaxMem;

		JTextField m_dsPingInterval;

		private final ContainerPropSheet sheet;

		public JDirectoryPanel(ContainerPropSheet sheet, String title) {
			super(true, "p,p", title);
			this.sheet = sheet;
			m_enablePersistentCache = new JCheckBox();
			m_cacheMaxPersistentSize = new JTextField();
			m_cachePassword = new JButton();
			m_cacheDir = new JTextField();
			m_cacheMaxMem = new JTextField();
			m_dsPingInterval = new JTextField();
		}

		public String getTitle() {
			return "Directory";
		}

		public JPanel getPanelComponent() {
			return this;
		}

		public void cleanup() throws Exception {
		}

		public void initUI(JConfigDialog owner) throws Exception {
			String BYTES = owner.getResourceUnit("bytes");
			String MINUTES = owner.getResourceUnit("minutes");

			JPartitionPanel p = new JPartitionPanel("Persistent Cache");
			p.addRow(owner.getResourceLabel(ContainerPlugin.CACHE_DIR),
					m_cacheDir);
			p
					.addRow((String) null, JPartitionPanel.merge("r,p", false,
							0, 0, 0, new JComponent[] { new JPanel(),
									m_cachePassword }));
			p.addRow(owner.getResourceLabel(ContainerPlugin.CACHE_MEMORY),
					m_cacheMaxMem, BYTES);
			p.addRow(owner
					.getResourceLabel(ContainerPlugin.PERSISTENT_CACHE_SIZE),
					m_cacheMaxPersistentSize, BYTES);

			JPartitionPanel p2 = new JPartitionPanel("Ping Interval");
			p2.addRow(owner
					.getResourceLabel(ContainerPlugin.DIRECTORY_SERVICE_PING_INTERVAL),
					m_dsPingInterval, MINUTES);

			add(p);
			add(p2);
		}

		/**
		 * Cache memory and ping interval convert as int, while the persistent cache size uses a
		 * long converter, so larger sizes fit in it.
		 */
		public void initForm(JConfigDialog owner) throws Exception {
			owner.createJTextFieldAdapter(ContainerPlugin.CACHE_DIR,
					m_cacheDir, null);
			new JPasswordButtonViewAspectAdapter(ModelAspectId
					.forName(ContainerPlugin.CACHE_PASSWORD.toString()),
					m_cachePassword, EditRule.ALWAYS, null, owner
							.getEditForm().getModelEditMediator(), false);
			owner
					.createJTextFieldAdapter(
							ContainerPlugin.DIRECTORY_SERVICE_PING_INTERVAL,
							m_dsPingInterval, new IntToStringConverter());
			owner.createJTextFieldAdapter(
					ContainerPlugin.PERSISTENT_CACHE_SIZE, m_cacheMaxPersistentSize, new LongToStringConverter());
			owner.createJTextFieldAdapter(ContainerPlugin.CACHE_MEMORY,
					m_cacheMaxMem, new IntToStringConverter());
		}
	}

	/**
	 * Logging tab: console and file logging switches, the log file, its size threshold in bytes
	 * and a trace mask.
	 */
	private static class JLogPanel extends JPartitionPanel implements
			IConfigPanel {
		JCheckBox m_logConsole;

		JCheckBox m_logToFile;

		JTextField m_logFile;

		JTextField m_logFileThreshold;

		JTextField m_traceMask;

		private final ContainerPropSheet sheet;

		public JLogPanel(ContainerPropSheet sheet, String title) {
			super(true, "p,r", title);
			this.sheet = sheet;

			m_logConsole = new JCheckBox();
			m_logToFile = new JCheckBox();
			m_logFile = new JTextField();
			m_logFileThreshold = new JTextField();
			m_traceMask = new JTextField();
		}

		public String getTitle() {
			return "Logging";
		}

		public JPanel getPanelComponent() {
			return this;
		}

		public void cleanup() throws Exception {
		}

		/**
		 * Labels come from sheet rather than owner; ContainerPropSheet passes itself as owner, so
		 * both refer to the same dialog here.
		 */
		public void initUI(JConfigDialog owner) throws Exception {
			String BYTES = owner.getResourceUnit("bytes");

			JPartitionPanel p = new JPartitionPanel("Logging");

			p.addRow(sheet.getResourceLabel(ContainerPlugin.LOG_TO_CONSOLE),
					m_logConsole);
			p.addRow(sheet.getResourceLabel(ContainerPlugin.LOG_TO_FILE),
					m_logToFile);
			p.addRow(sheet.getResourceLabel(ContainerPlugin.LOG_FILE), m_logFile);
			p
					.addRow(sheet
							.getResourceLabel(ContainerPlugin.LOG_THRESHOLD),
							m_logFileThreshold, BYTES);
			p.addRow(sheet.getResourceLabel(ContainerPlugin.TRACE_MASK),
					m_traceMask);
			add(p);
		}

		public void initForm(JConfigDialog owner) throws Exception {
			owner.createJCheckBoxAdapter(ContainerPlugin.LOG_TO_CONSOLE,
					m_logConsole, null);
			owner.createJCheckBoxAdapter(ContainerPlugin.LOG_TO_FILE,
					m_logToFile, null);
			owner.createJTextFieldAdapter(ContainerPlugin.LOG_FILE, m_logFile,
					null);
			// The threshold is converted as a long and the trace mask as an int.
			owner.createJTextFieldAdapter(ContainerPlugin.LOG_THRESHOLD,
					m_logFileThreshold, new LongToStringConverter());
			owner.createJTextFieldAdapter(ContainerPlugin.TRACE_MASK,
					m_traceMask, new IntToStringConverter());
		}
	}

	/**
	 * Environment tab on a BorderLayout: path and directory fields at the top, with the VM options
	 * and the system property table sharing the centre. It has a titled border only when a title
	 * is given.
	 */
	private static class JEnvPanel extends JPanel implements IConfigPanel {
		JTextField m_archiveSearchPath;

		JTextField m_jvmHome;

		JTextField m_nativeLibraryPath;

		JTextField m_workingDirectory;

		/**
		 * Created in makeSysPropTable during initUI and null before that; initForm and the row
		 * actions all read it.
		 */
		JRowTable m_sysPropTable;

		JTextArea m_vmArgs;

		private final ContainerPropSheet sheet;

		public JEnvPanel(ContainerPropSheet sheet, String title) {
			super(new BorderLayout());
			this.sheet = sheet;

			m_archiveSearchPath = new JTextField();
			m_jvmHome = new JTextField();
			m_nativeLibraryPath = new JTextField();
			m_workingDirectory = new JTextField();
			m_vmArgs = new JTextArea();

			setBorder(title != null ? BorderFactory.createTitledBorder(title)
					: null);
		}

		public String getTitle() {
			return "Environment";
		}

		public JPanel getPanelComponent() {
			return this;
		}

		public void cleanup() throws Exception {
		}

		/**
		 * makeSysPropPanel builds the table before its buttons, which matters because
		 * JRowTableButtonPanel is handed m_sysPropTable at construction.
		 */
		public void initUI(JConfigDialog owner) throws Exception {
			JPartitionPanel p = new JPartitionPanel(false, "");

			p
					.addRow(sheet
							.getResourceLabel(ContainerPlugin.ARCHIVE_SEARCH_PATH),
							m_archiveSearchPath);
			p.addRow(sheet.getResourceLabel(ContainerPlugin.JVM_HOME),
					m_jvmHome);
			p
					.addRow(
							sheet
									.getResourceLabel(ContainerPlugin.CONTAINER_NATIVE_LIBRARY_PATH),
							m_nativeLibraryPath);
			p.addRow(sheet.getResourceLabel(ContainerPlugin.WORKING_DIRECTORY),
					m_workingDirectory);

			// The grid gives the VM options and the system properties equal halves of the centre
			// area.
			JPanel vmPropAndSysProp = new JPanel(new GridLayout(2, 1));

			vmPropAndSysProp.add(makeVMArgPanel());
			vmPropAndSysProp.add(makeSysPropPanel());
			JPanel main = new JPanel(new BorderLayout());

			main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			add(p, BorderLayout.NORTH);
			add(vmPropAndSysProp, BorderLayout.CENTER);
		}

		public void initForm(JConfigDialog owner) throws Exception {
			owner.createJTextFieldAdapter(ContainerPlugin.ARCHIVE_SEARCH_PATH,
					m_archiveSearchPath, null);
			owner.createJTextFieldAdapter(ContainerPlugin.JVM_HOME, m_jvmHome,
					null);
			owner.createJTextFieldAdapter(
					ContainerPlugin.CONTAINER_NATIVE_LIBRARY_PATH,
					m_nativeLibraryPath, null);
			owner.createJTextFieldAdapter(ContainerPlugin.WORKING_DIRECTORY,
					m_workingDirectory, null);
			// Binds the table rows to the SYSTEM_PROPERTIES aspect; each row is a PrimitiveModel
			// holding one key and value.
			new PrimitiveMapTableAspectAdapter(owner
					.getModelAspectId(ContainerPlugin.SYSTEM_PROPERTIES),
					m_sysPropTable, EditRule.ALWAYS, owner.getEditForm()
							.getModelEditMediator());
			owner.createJTextAreaAdapter(ContainerPlugin.JVM_ARGUMENTS,
					m_vmArgs, null);
		}

		private JPanel makeVMArgPanel() {
			JPanel panel = new JPanel(new BorderLayout(5, 5));
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createTitledBorder("Java VM Options"), BorderFactory
					.createEmptyBorder(5, 5, 5, 5)));
			m_vmArgs.setAutoscrolls(true);
			panel.add(new JScrollPane(m_vmArgs), BorderLayout.CENTER);
			return panel;
		}

		private JPanel makeSysPropPanel() {
			JPanel panel = new JPanel(new BorderLayout(5, 5));
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createTitledBorder("Java System Properties"),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			panel.add(makeSysPropTable(), BorderLayout.CENTER);
			panel.add(makeSysPropButtons(), BorderLayout.EAST);
			return panel;
		}

		private JPanel makeSysPropButtons() {
			JRowTableButtonPanel a = new JRowTableButtonPanel(m_sysPropTable);
			a.setAddAction(new SysPropNewAction(this));
			a.setEditAction(new SysPropEditAction(this));
			a.setRemoveAction(new SysPropRemoveAction(this, a
					.getRemoveAction()));
			return a;
		}

		/**
		 * Column 0 shows the variable name and column 1 its value, with widths of 30 and 70.
		 */
		private JComponent makeSysPropTable() {
			RowTableColumn[] columns = new RowTableColumn[2];

			columns[0] = new PrimitiveMapTableColumn(0, true, "Variable", 30);
			columns[1] = new PrimitiveMapTableColumn(1, false, "Value", 70);
			m_sysPropTable = new JRowTable(columns, getClass().getName());
			return new ExtendedJScrollPane(m_sysPropTable);
		}

		/**
		 * Adds one system property from SysPropDialog. If the table already has a row with that
		 * name, nothing is added and no message is shown.
		 */
		static class SysPropNewAction extends BasicGuiAction {
			private final JEnvPanel panel;

			public SysPropNewAction(JEnvPanel panel) {
				super("container.env.system-properties.new");
				this.panel = panel;
			}

			public void actionPerformed(ActionEvent e) {
				IModelTableModel m = (IModelTableModel) this.panel.m_sysPropTable
						.getModel();
				SysPropDialog s = new SysPropDialog(
						this.panel.sheet, this.panel.sheet, "container.env.system-properties.new");

				s.setVisible(true);
				if (s.getCloseCommand() == 0) {
					if (m
							.findCell(0, 0, s.getSysPropName()) == -1) {
						m.addRow(PrimitiveMapTableAspectAdapter
								.createRowModelInstance(s.getSysPropName(), s
										.getSysPropValue()));

						// The row is looked up again by name after adding, rather than assumed to
						// be last, and then selected.
						int selIdx = m.findCell(0, 0, s
								.getSysPropName());
						this.panel.m_sysPropTable.getSelectionModel()
								.setSelectionInterval(selIdx, selIdx);
					}
				}
			}
		}

		static class SysPropEditAction extends BasicGuiAction {
			private final JEnvPanel panel;

			public SysPropEditAction(JEnvPanel panel) {
				super("container.env.system-properties.edit");
				this.panel = panel;
			}

			/**
			 * Prefills the dialog from the selected row and, on acceptance, replaces that row's
			 * model in the contents list. Unlike the add action, it does not check for an existing
			 * name.
			 */
			public void actionPerformed(ActionEvent e) {
				IModelTableModel m = (IModelTableModel) this.panel.m_sysPropTable
						.getModel();
				int viewRowIndex = this.panel.m_sysPropTable
						.getSelectedRow();
				SysPropDialog s = new SysPropDialog(
						this.panel.sheet, this.panel.sheet, "container.env.system-properties.edit");

				s.setModel(m.getRowModel(viewRowIndex));
				s.setVisible(true);
				if (s.getCloseCommand() == 0) {
					// Writing to the contents list directly does not notify the table, so
					// rows-updated is fired by hand to repaint that row.
					m.getContents().set(
							viewRowIndex,
							PrimitiveMapTableAspectAdapter.createRowModelInstance(
									s.getSysPropName(), s.getSysPropValue()));
					((ModelListTableModel) m).fireTableRowsUpdated(
							viewRowIndex, viewRowIndex);
				}
			}
		}

		static class SysPropRemoveAction extends BasicGuiAction {
			private final JEnvPanel panel;

			/**
			 * Reuses the button panel's own remove action as the delegate and gives it this
			 * action's resource name.
			 */
			public SysPropRemoveAction(JEnvPanel panel, Action remove) {
				super("container.env.system-properties.remove", remove);
				this.panel = panel;
			}
		}

	}

	/**
	 * Advanced tab: status monitoring interval and timeout in seconds, management thread pool
	 * bounds, and connection settings including secondary node, secondary URLs, timeouts and load
	 * balancing.
	 */
	private static class JAdvancedPanel extends JPartitionPanel implements IConfigPanel {
		JTextField m_statusPollInterval;

		JTextField m_statusPollTimeout;
        
        JTextField m_maxThreads;

        JTextField m_minThreads;
        
		JTextField m_connManagementNode;

        JTextField m_secondaryNode;

        JTextField m_secondaryURLs;

		JTextField m_connTimeout;

        JTextField m_connectTimeout;
        
		JCheckBox m_loadBalancing;

		JCheckBox m_useManagementNode;

		private final ContainerPropSheet sheet;

		public JAdvancedPanel(ContainerPropSheet sheet, String title) {
			super(true, "p,p,p,r", title);
			this.sheet = sheet;

			m_statusPollInterval = new JTextField();
			m_statusPollTimeout = new JTextField();
            m_maxThreads = new JTextField();
            m_minThreads = new JTextField();
			m_connManagementNode = new JTextField();
            m_secondaryNode = new JTextField();
            m_secondaryURLs = new JTextField();
			m_connTimeout = new JTextField();
            m_connectTimeout = new JTextField();
			m_loadBalancing = new JCheckBox();
			m_useManagementNode = new JCheckBox();
		}

		public String getTitle() {
			return "Advanced";
		}

		public JPanel getPanelComponent() {
			return this;
		}

		public void cleanup() throws Exception {
		}

		public void initUI(JConfigDialog owner) throws Exception {
			String SECONDS = owner.getResourceUnit("seconds");

			JPartitionPanel monitorPanel = new JPartitionPanel("Monitoring");

			monitorPanel.addRow(owner.getResourceLabel(ContainerPlugin.MONITORING_INTERVAL), m_statusPollInterval, SECONDS);
			monitorPanel.addRow(owner.getResourceLabel(ContainerPlugin.MONITORING_TIMEOUT), m_statusPollTimeout, SECONDS);

            JPartitionPanel threadPoolPanel = new JPartitionPanel("Management Thread Pool");
            threadPoolPanel.addRow(owner.getResourceLabel(ContainerPlugin.MAX_THREADS), m_maxThreads);
            threadPoolPanel.addRow(owner.getResourceLabel(ContainerPlugin.MIN_THREADS), m_minThreads);

			JPartitionPanel managementPanel = new JPartitionPanel("Connection");
			managementPanel.addRow(owner.getResourceLabel(ContainerPlugin.CONN_NODE), m_connManagementNode);
			managementPanel.addRow(sheet.getResourceLabel(ContainerPlugin.SECONDARY_MANAGEMENT_NODE), m_secondaryNode);
			managementPanel.addRow(sheet.getResourceLabel(ContainerPlugin.SECONDARY_CONN_URLS), m_secondaryURLs);
            managementPanel.addRow(owner.getResourceLabel(ContainerPlugin.CONN_TIMEOUT), m_connTimeout, SECONDS);
            managementPanel.addRow(owner.getResourceLabel(ContainerPlugin.CONNECT_TIMEOUT), m_connectTimeout, SECONDS);
			managementPanel.addRow(owner.getResourceLabel(ContainerPlugin.LOAD_BALANCING), m_loadBalancing);
            
			add(monitorPanel);
            add(threadPoolPanel);
			add(managementPanel);
		}

		/**
		 * Every numeric field here converts as an int; node names and URLs pass through as plain
		 * text.
		 */
		public void initForm(JConfigDialog owner) throws Exception {
            // monitoring and timeout
			owner.createJTextFieldAdapter(ContainerPlugin.MONITORING_INTERVAL,
					m_statusPollInterval, new IntToStringConverter());
            owner.createJTextFieldAdapter(ContainerPlugin.MONITORING_TIMEOUT,
                    m_statusPollTimeout, new IntToStringConverter());
            
            // thread pool
            owner.createJTextFieldAdapter(ContainerPlugin.MAX_THREADS, m_maxThreads, 
                    new IntToStringConverter());
            owner.createJTextFieldAdapter(ContainerPlugin.MIN_THREADS, m_minThreads, 
                    new IntToStringConverter());

            // connection
			owner.createJTextFieldAdapter(ContainerPlugin.CONN_NODE,
					m_connManagementNode, null);
            owner.createJTextFieldAdapter(ContainerPlugin.SECONDARY_MANAGEMENT_NODE,
                    m_secondaryNode, null);
            owner.createJTextFieldAdapter(ContainerPlugin.SECONDARY_CONN_URLS,
                    m_secondaryURLs, null);
			owner.createJTextFieldAdapter(ContainerPlugin.CONN_TIMEOUT,
					m_connTimeout, new IntToStringConverter());
            owner.createJTextFieldAdapter(ContainerPlugin.CONNECT_TIMEOUT,
                    m_connectTimeout, new IntToStringConverter());
            owner.createJCheckBoxAdapter(ContainerPlugin.LOAD_BALANCING, m_loadBalancing, null);
		}
        
	}

	/**
	 * Fault Tolerance tab: the role is shown read-only, and the detection interval and timeout are
	 * enabled or disabled by FTRoleTextFieldAdapter depending on whether a role is set.
	 */
	private static class JFaultTolerantPanel extends JPartitionPanel implements IConfigPanel {

        private JTextField m_ftRole;

        private JTextField m_ftInterval;

        private JTextField m_ftTimeout;
        

        private JCheckBox m_startActive;
        

		private final ContainerPropSheet sheet;

        public JFaultTolerantPanel(ContainerPropSheet sheet, String title) {
            super(true, "p", title);
            this.sheet = sheet;

            m_ftRole = new JTextField();
            m_ftInterval = new JTextField();
            m_ftTimeout = new JTextField();
            m_startActive = new JCheckBox();
        }

		public String getTitle() {
			return "Fault Tolerance";
		}

		public JPanel getPanelComponent() {
			return this;
		}

		public void cleanup() throws Exception {
		}

		public void initUI(JConfigDialog owner) throws Exception {
            String SECONDS = this.sheet.getResourceUnit("seconds");

            JPartitionPanel ftPanel = new JPartitionPanel("Fault Tolerance Settings");

            ftPanel.addRow(this.sheet.getResourceLabel(ContainerPlugin.FAULT_TOLERANCE_ROLE), m_ftRole);
            ftPanel.addRow(this.sheet.getResourceLabel(ContainerPlugin.FAULT_DETECTION_INTERVAL), 
                    m_ftInterval,SECONDS);
            ftPanel.addRow(this.sheet.getResourceLabel(ContainerPlugin.FAULT_DETECTION_TIMEOUT), 
                    m_ftTimeout,SECONDS);
			ftPanel.addRow(this.sheet.getResourceLabel(ContainerPlugin.START_ACTIVE), m_startActive);

			add(ftPanel);
		}

		/**
		 * The start-active checkbox gets an edit rule built on the FAULT_TOLERANCE_ROLE aspect and
		 * the value BACKUP, replacing the rule it was created with.
		 */
		public void initForm(JConfigDialog owner) throws Exception {
            MultipleAspectDependentEditRule StartActiveEditRule = new MultipleAspectDependentEditRule(owner.getEditForm()
                    .getModelEditMediator(), new ModelAspectId[]{ModelAspectId
							.forName(ContainerPlugin.FAULT_TOLERANCE_ROLE.toString())}, 
							new Object[]{"BACKUP"});

            // EditRule.NEVER keeps the role field from being edited here; the adapter only
            // displays the value and switches the interval and timeout fields.
            new FTRoleTextFieldAdapter( this.sheet, 
                   owner.getModelAspectId(ContainerPlugin.FAULT_TOLERANCE_ROLE),
                   m_ftRole,EditRule.NEVER,null,owner.getEditForm().getModelEditMediator());

			owner.createJTextFieldAdapter(ContainerPlugin.FAULT_DETECTION_INTERVAL, 
                    m_ftInterval, new IntToStringConverter());
			owner.createJTextFieldAdapter(ContainerPlugin.FAULT_DETECTION_TIMEOUT, 
                    m_ftTimeout, new IntToStringConverter());
			owner.createJCheckBoxAdapter(ContainerPlugin.START_ACTIVE, m_startActive, null)
					.setEditRule(StartActiveEditRule);            
		}
	}

	/**
	 * One check box stamps every row of the extensions list: the check mark is the extension's
	 * active flag and the text is its toString.
	 */
	static class CheckBoxCellRenderer extends JCheckBox implements
			ListCellRenderer {
		/**
		 * Shared by all instances and created once, by the first constructor.
		 */
		protected static Border noFocusBorder;

		public CheckBoxCellRenderer() {
			super("", false);
			if (noFocusBorder == null) {
				noFocusBorder = new EmptyBorder(1, 1, 1, 1);
			}
			setOpaque(true);
			setBorder(noFocusBorder);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			setComponentOrientation(list.getComponentOrientation());
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			// Every list value must be an Extension; any other type fails the cast below.
			setText(value.toString());
			setSelected(((Extension) value).isActive());
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setBorder((cellHasFocus) ? UIManager
					.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
			return this;
		}

		/**
		 * The component only paints cells and is never left in a live hierarchy, so layout,
		 * repaint and most property-change calls are emptied to keep each stamp cheap.
		 */
		public void validate() {
		}

		public void revalidate() {
		}

		public void repaint(long tm, int x, int y, int width, int height) {
		}

		public void repaint(Rectangle r) {
		}

		protected void firePropertyChange(String propertyName, Object oldValue,
				Object newValue) {
			// Only the text property is forwarded, compared by reference against the literal name;
			// every other property change, and every typed overload below, is dropped.
			if (propertyName == "text") {
				super.firePropertyChange(propertyName, oldValue, newValue);
			}
		}

		public void firePropertyChange(String propertyName, byte oldValue,
				byte newValue) {
		}

		public void firePropertyChange(String propertyName, char oldValue,
				char newValue) {
		}

		public void firePropertyChange(String propertyName, short oldValue,
				short newValue) {
		}

		public void firePropertyChange(String propertyName, int oldValue,
				int newValue) {
		}

		public void firePropertyChange(String propertyName, long oldValue,
				long newValue) {
		}

		public void firePropertyChange(String propertyName, float oldValue,
				float newValue) {
		}

		public void firePropertyChange(String propertyName, double oldValue,
				double newValue) {
		}

		public void firePropertyChange(String propertyName, boolean oldValue,
				boolean newValue) {
		}

		public static class UIResource extends DefaultListCellRenderer
				implements javax.swing.plaf.UIResource {
		}
	}

    /**
     * Maps the fault-tolerance role between model and view. A null or empty role is displayed as
     * the NOT_FAULT_TOLERANT text, and reading that text back yields an empty string. For example,
     * a role of BACKUP shows as BACKUP and enables the interval and timeout fields, while an empty
     * role shows the placeholder and disables them.
     */
    static  class FTRoleTextFieldAdapter extends JTextFieldAdapter {
    
        private static final String NOT_FAULT_TOLERANT = "Not fault tolerant";

        private static final String EMPTY_STRING = "";
        
        private final ContainerPropSheet sheet;
        
        public FTRoleTextFieldAdapter(ContainerPropSheet sheet, ModelAspectId id, JTextField viewComponent,
                EditRule editRule, ViewValueConverter converter,
                ModelEditMediator mediator) {
            super(id,viewComponent,editRule,converter,mediator);
            this.sheet = sheet;
        }
        
        /**
         * Reading back the placeholder yields EMPTY_STRING, so the display text is never written
         * to the model as a role.
         */
        public Object getViewAspectValue() {
            String viewValue = ((JTextField)super.getViewComponent()).getText();
            return viewValue.equals(NOT_FAULT_TOLERANT) ? EMPTY_STRING : viewValue;
        }
        
        public String getViewAspectStringValue() {
            String viewValue = ((JTextField)super.getViewComponent()).getText();
            return viewValue.equals(NOT_FAULT_TOLERANT) ? EMPTY_STRING : viewValue;
        }
        
        /**
         * Null shows the placeholder and disables the dependent fields; a non-String throws. A
         * String enables the fields exactly when it is non-empty.
         */
        protected void setViewAspectValue(Object value) throws IllegalArgumentException {
            if (value == null) {
                ((JTextField)super.getViewComponent()).setText(NOT_FAULT_TOLERANT);
                enableFields(false);
            }
            else {
                if ((value instanceof String)==false ) {
                    throw new IllegalArgumentException("value must be a String: "+ getModelAspectId());
                }
                
                // handle  EMPTY_STRING
                if ( ((String)value).length() == 0 ) {
                    ((JTextField)super.getViewComponent()).setText(NOT_FAULT_TOLERANT);
                } 
                else {
                    ((JTextField)super.getViewComponent()).setText((String) value);
                } 
                
                enableFields(((String) value).length() != 0);
            }
        }
            
        /**
         * The string form follows the same rules as setViewAspectValue, and null is treated like
         * an empty string.
         */
        protected void setViewAspectStringValue(String svalue) throws IllegalArgumentException {
            if (svalue == null || svalue.length() == 0) {
                ((JTextField)super.getViewComponent()).setText(NOT_FAULT_TOLERANT);
            }
            else {
                ((JTextField)super.getViewComponent()).setText(svalue);
            }
            
            enableFields(svalue != null && svalue.length() != 0);
        }
        
        /**
         * Reaches the fields through the sheet's m_ft panel, so it affects the tab the sheet
         * holds. Disabled fields take the panel background so they look inert, and enabled ones
         * return to the text-field background.
         */
        private void enableFields(boolean isEnabled) {
            sheet.m_ft.m_ftInterval.setEnabled(isEnabled);
            sheet.m_ft.m_ftTimeout.setEnabled(isEnabled);
            sheet.m_ft.m_ftInterval.setBackground(isEnabled ? UIManager.getColor("TextField.background") : UIManager.getColor("Panel.background"));
            sheet.m_ft.m_ftTimeout.setBackground(isEnabled ? UIManager.getColor("TextField.background") : UIManager.getColor("Panel.background"));
            
        }
            
    }
    
    /**
     * Small dialog for entering one system property. Name and value are trimmed when read, and OK
     * is refused while the name is empty.
     */
    static class SysPropDialog extends JMADialog {
    
        JTextField m_name;
    
        JTextField m_value;
    
        private final ContainerPropSheet sheet;
    
        public SysPropDialog(ContainerPropSheet sheet, JMADialog owner, String title) {
            super(owner, title);
            this.sheet = sheet;
            m_name = new JTextField();
            m_value = new JTextField();
        }
    
        public void maInitialize() {
            JPartitionPanel p = new JPartitionPanel(false, "p,r", "");
            p.addRow("Variable", m_name);
            p.addRow("Value", m_value);
            getContentPane().add(JPartitionPanel.wrap(p));
        }
    
        public void maCleanup() {
        
        }
    
        /**
         * Only a PrimitiveModel fills the fields, with a null value shown as empty text; any other
         * object leaves the fields unchanged.
         */
        public void setModel(Object obj) {
            if (obj instanceof PrimitiveMapTableAspectAdapter.PrimitiveModel) {
                PrimitiveMapTableAspectAdapter.PrimitiveModel m = (PrimitiveMapTableAspectAdapter.PrimitiveModel) obj;
                m_name.setText(m.getKey());
                m_value.setText(m.getValue() != null ? m.getValue().toString()
                        : "");
            }
        }
    
        public String getSysPropName() {
            return m_name.getText().trim();
        }
    
        public String getSysPropValue() {
            return m_value.getText().trim();
        }
    
        /**
         * OK is the default OK action wrapped in the name check, and Cancel is left as the
         * default.
         */
        public Action[] getButtonActions() {
            List list = new ArrayList();
            list.add(new OKAction(this, getDefaultOKAction()));
            list.add(getDefaultCancelAction());
            return (Action[]) list.toArray(new Action[list.size()]);
        }
    
        static class OKAction extends BasicGuiAction {
            private final SysPropDialog dialog;
    
            public OKAction(SysPropDialog dialog, Action delegate) {
                super("dialog.ok", delegate);
                this.dialog = dialog;
            }
    
            /**
             * The name is checked after trimming, so a name made only of spaces is rejected as
             * well. Because the delegate is skipped, the dialog stays open and no close command is
             * set.
             */
            public void actionPerformed(ActionEvent e) {
                if (this.dialog.getSysPropName().length() == 0) {
                    MgmtConsole.getMgmtConsole().notifyMessage(
                            4, "Name can't be empty",
                            true);
                } else
                    super.actionPerformed(e);
            }
    
        }
    
    }
}
