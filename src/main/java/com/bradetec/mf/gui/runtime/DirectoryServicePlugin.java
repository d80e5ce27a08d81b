/*
 * Backs a directory service component in the management console with a property sheet and an
 * operations menu. The property sheet puts a backup-mode checkbox on the general tab and adds a
 * fault tolerance tab whose role and state fields are read-only. The allow-failover checkbox is
 * editable only when isFaultTolerant finds a non-empty role on the model. The reload menu entry
 * asks the component for its external domains and shows their logical names in a JDomainsDialog.
 * On OK it converts the chosen name back to storage form and invokes
 * reloadExternalAuthenticationDomain with it.
 */
package com.bradetec.mf.gui.runtime;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.domain.AgentManagerConnection;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.runtime.ComponentPlugin;
import com.bradetec.ma.gui.runtime.ComponentPropSheet;
import com.bradetec.ma.gui.runtime.RuntimeAction;
import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.ma.gui.util.BasicGuiAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JButtonPanel;
import com.bradetec.ma.gui.util.JMADialog;
import com.bradetec.ma.gui.util.JMAFrame;
import com.bradetec.ma.gui.util.JPartitionPanel;
import com.bradetec.ma.gui.util.ReferenceToStringConverter;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.EditRule;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.ModelAspectId;

public class DirectoryServicePlugin extends ComponentPlugin
{
	/**
	 * These names serve both as resource label keys and as model aspect names that the adapters
	 * bind to.
	 */
	public static final String ATTRIBUTE_BACKUP_MODE = "OnlineBackupEnabled";

	public static final String FAULT_TOLERANCE_ROLE = "FaultToleranceRole";
	public static final String FAULT_TOLERANT_STATE = "FaultTolerantStateString";
	/** allow failover setting; a boolean value is expected. */
	public static final String ALLOW_FAILOVER = "AllowFailover";


	public DirectoryServicePlugin(IPluginContext context, String type, Map attr)
	{
		super(context, type, attr);
	}


	public JPropSheetDialog getPropSheetDialog()
	{
		return new DirectoryServicePropSheet(this, MgmtConsole.getMgmtConsole());
	}

	protected JComponent[] getOperationsMenuItems()
	{
		List comps = new ArrayList();
		comps.add(new JBasicMenuItem(new RuntimeAction(this, "ComponentPlugin.clearError", "clearError")));
		// The plugin is passed twice: once as the typed owner the action queries, and once as the
		// IPlugin the base action keeps.
		comps.add(new JBasicMenuItem(new ReloadExternalDomainsAction(this, this, "DirectorySerrvicePlugin.listExternalDomains")));

		return (JComponent[]) comps.toArray(new JComponent[0]);
	}


	/**
	 * Widgets are laid out in initUI and bound to model attributes in initForm; both use the
	 * instances made in the constructor.
	 */
	public static class DirectoryServicePropSheet extends ComponentPropSheet
	{
		private final DirectoryServicePlugin plugin;

		private JCheckBox m_backupMode;
		private JTextField m_ftRole;
		private JTextField m_ftState;
		private JCheckBox m_allowFailover;


		public DirectoryServicePropSheet(DirectoryServicePlugin plugin, JMAFrame f)
		{
			super(f, "runtime.directory-service");
			this.plugin = plugin;

			// Creating the widgets here means initUI and initForm work on the same objects
			// whichever of them touches a field first.
			m_backupMode = new JCheckBox();
			m_ftRole = new JTextField();
			m_ftState = new JTextField();
			m_allowFailover = new JCheckBox();
		}

		public void initUI() throws Exception
		{
			super.initUI();

			addFieldsToGeneralPanel();
			addTabPanel("Fault Tolerance", JPartitionPanel.wrap(createFTPanel()));
		}

		private JPartitionPanel createFTPanel()
		{
			// "p,r" gives one preferred-size row spec and one expandable one, as in the suspend
			// dialog's panel.
			JPartitionPanel ft = new JPartitionPanel(false, "p,r", "Fault Tolerance Settings");

			ft.addRow(getResourceLabel(FAULT_TOLERANCE_ROLE), m_ftRole);
			ft.addRow(getResourceLabel(FAULT_TOLERANT_STATE), m_ftState);
			ft.addRow(getResourceLabel(ALLOW_FAILOVER), m_allowFailover);

			return ft;
		}

		public void initForm() throws Exception
		{
			super.initForm();
			
			initFTAdapters();

			// The cast is needed to reach setEditRule on the adapter.
			ViewAspectAdapter bkpAspect = (ViewAspectAdapter) createJCheckBoxAdapter(ATTRIBUTE_BACKUP_MODE, m_backupMode, null);

			// Ties whether the backup checkbox can be edited to the current value of the fault
			// tolerant state aspect, checked against the three listed state strings.
			bkpAspect.setEditRule(
				new DependentFieldEditRule(
					getMediator(),
					ModelAspectId.forName(FAULT_TOLERANT_STATE.toString()),
					new String[] { "Not fault tolerant", "Waiting", "Active" }
				)
			);
		}
		
		private void addFieldsToGeneralPanel()
		{
			JPartitionPanel psPanel = new JPartitionPanel("Directory Service");
			
			psPanel.addRow(getResourceLabel(ATTRIBUTE_BACKUP_MODE), m_backupMode);
			
			getGeneralPanel().add(psPanel);				
		}

		private void initFTAdapters()
		{			
			createJTextFieldAdapter(
				FAULT_TOLERANCE_ROLE,
				m_ftRole,
				new FTRoleConverter()
			).setEditable(false);

			createJTextFieldAdapter(FAULT_TOLERANT_STATE, m_ftState, null).setEditable(false);

			// The edit rule is chosen once, when the form is initialized, so a role that changes
			// later does not flip it here.
			createJCheckBoxAdapter(
				ALLOW_FAILOVER,
				m_allowFailover,
				null
			).setEditRule(plugin.isFaultTolerant() ? EditRule.ALWAYS : EditRule.NEVER);
		}
	}

	static class ReloadExternalDomainsAction extends BasicPluginAction
	{
		private final DirectoryServicePlugin owner;

		public ReloadExternalDomainsAction(DirectoryServicePlugin owner, IPlugin plugin, String key)
		{
			super(plugin, key);
			this.owner = owner;
		}

		public boolean isEnabled()
		{
			// The menu entry is enabled only while the component is available.
			return owner.isComponentAvailable();
		}

		public void actionPerformed(ActionEvent e)
		{
			// This stays empty if the invocation fails, and the dialog then opens with no entries.
			List externalDomains = new ArrayList(0);
			
			// get the supported domains
			AgentManagerConnection amc = ((ComponentPlugin) owner).getPluginContext().getConnectionInfo().getAgentManagerConnection();
			try
			{
				ComponentPlugin plugin = (ComponentPlugin) getPlugin();
				// No arguments are passed, and the result is cast to a String array of storage
				// names.
				String[] domains = (String[]) plugin.invokeAction(
							"listExternalDomainWithManagementSPI",
							new Object[0],
							new String[0]);
				// A null result throws inside the try, so it ends up as an empty list.
				for (int i = 0; i < domains.length; i++)
				{
					// strip the last path element to get the domain name
					String logical = amc.storageToLogical(domains[i]);
					// Example: "/a/b/c" has its last '/' at index 4, so "/a/b" is kept. A name
					// with no '/' gives -1, and substring then throws, which ends the loop and
					// keeps only the entries added before it.
					int index = logical.lastIndexOf('/');
					externalDomains.add(ReferenceToStringConverter.convertToView(logical.substring(0, index)));
				}
			}
			catch (Exception ex)
			{
				// the dialog is shown with whatever domains could be listed
			}
			
			JDomainsDialog dialog = new JDomainsDialog(
											owner,
											MgmtConsole.getMgmtConsole(),
											(String[])externalDomains.toArray(new String[0]),
											"externaldomains"
										);
			
			dialog.setResizable(false);
			dialog.setVisible(true);
			
			// A close command of 0 is taken as the reload (OK) button, and it is read right after
			// setVisible returns.
			if (dialog != null && dialog.getCloseCommand() == 0)
			{
				String externalDomain = dialog.getSelectedDomain();
				// The value is null when OK was pressed with nothing selected, and then nothing is
				// reloaded.
				if (externalDomain == null) return;
				// Converts the view string back to a reference of the _MFDomainDescriptor type
				// before mapping it to storage form.
				String domain = ReferenceToStringConverter.convertFromView(externalDomain, "_MFDomainDescriptor");
				
				String domainStorageName =
					((ComponentPlugin) owner)
						.getPluginContext()
						.getConnectionInfo()
						.getAgentManagerConnection()
						.logicalToStorage(domain);
				
				// One String argument is passed, and its type name is given in the parallel
				// paramTypes array.
				Object[] params = new Object[] {new String(domainStorageName)};
				String[] paramTypes = new String[] {String.class.getName()};
				
				owner.invokeAction("reloadExternalAuthenticationDomain", 
					params,
					paramTypes,
					-1);
			}
		}
	}


	static class JDomainsDialog extends JMADialog
	{
		private String m_value;
		private JList m_list;
		private Action m_okAction;
		private Action m_cancelAction;
		
		private final DirectoryServicePlugin owner;
	
		public JDomainsDialog(DirectoryServicePlugin owner, JMAFrame parent, Object[] listData, String title)
		{
			super(parent, title);
			this.owner = owner;
			m_value = null;
			
			// The OK action is registered under "dialog.reload", the key updateState uses to find
			// its button.
			m_okAction = new ListOKAction(this, "dialog.reload", getDefaultOKAction());
			m_cancelAction = new ListCancelAction(this, "dialog.cancel", getDefaultCancelAction());
	
			m_list = new JList(listData);
			
			// Runs after m_list exists, because maInitialize wraps the list and checks its size.
			maInitialize();
		}
	
		public void maCleanup()
		{
		}
	
		public Action[] getButtonActions()
		{
			List actions = new ArrayList();
	
			actions.add(m_okAction);
			actions.add(m_cancelAction);
			
			return (Action[]) actions.toArray(new Action[actions.size()]);
		}
		
		public String getSelectedDomain()
		{
			return m_value;
		}
		
		protected void maInitialize()
		{
			// A contiguous range may be selected, but the OK action keeps only getSelectedValue,
			// which is the first selected item.
			m_list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
	
			ExtendedJScrollPane scroll = new ExtendedJScrollPane(m_list);
	
			JPartitionPanel p = new JPartitionPanel(true,
													"r",
													null);
	
			p.add(scroll);
			
			getContentPane().add(p);
			
			updateState();
		}
		
		private void updateState()
		{
			// With an empty list the reload button is disabled, so OK cannot close the dialog with
			// no domain to pick. Each lookup is null-guarded in case the panel or button is
			// missing.
			if (m_list.getModel().getSize() == 0)
			{
				JButtonPanel panel = (JButtonPanel)getButtonPanel();
				if (panel != null)
				{
					JButton reload = panel.getButton("dialog.reload");
					if (reload != null)
					{
						reload.setEnabled(false);
					}
				}
			}
		}
		
	
		private static class ListOKAction extends BasicGuiAction
		{
			private final JDomainsDialog dialog;

			public ListOKAction(JDomainsDialog dialog, String key, Action action)
			{
				super(key, action);
				this.dialog = dialog;
			}
		
			/**
			 * Stores the selected item before calling
			 * the super action.
			 *
			 * @param ae the action event.
			 */
			public void actionPerformed(ActionEvent ae)
			{
				// The selection is stored before the default OK behaviour runs, so
				// getSelectedDomain sees it afterwards.
				dialog.m_value = (String)dialog.m_list.getSelectedValue();

				super.actionPerformed(ae);
			}
		}
		
		/**
		 * The cancel action adds no behaviour, so m_value stays null after Cancel.
		 */
		private static class ListCancelAction extends BasicGuiAction
		{
			private final JDomainsDialog dialog;

			public ListCancelAction(JDomainsDialog dialog, String key, Action action)
			{
				super(key, action);
				this.dialog = dialog;
			}

		}
	}
	
	private boolean isFaultTolerant()
	{
		// An unavailable component counts as not fault tolerant, without reading the model.
		if (!isComponentAvailable())
		{
			return false;
		}
		try
		{
			String ftRole = (String)((RuntimeBean) getModel()).getAttribute(FAULT_TOLERANCE_ROLE);
			System.out.println("FT role: " + ftRole);
			// Both a null role and an empty role give false. A missing attribute, signalled by
			// IllegalArgumentException, also gives false.
			return (ftRole != null && ftRole.length() > 0);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}
