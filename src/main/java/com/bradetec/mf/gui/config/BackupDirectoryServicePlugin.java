/*
 * Backs a console plugin for the backup copy of a directory service configuration. createInstance
 * makes a folder named after the primary bean plus " (Backup)" and creates the instance bean at
 * its "_Default" element. createModel then writes any stored primary reference and host directory
 * into the loaded bean. deletePlugin strips the backup link, replication connection and
 * replication parameters from the primary bean, stores it, removes this element and its folder,
 * then refreshes the primary's plugin. Menus offer the boot file action and a jump to the
 * primary's folder, and no cut, copy or paste items are given.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.action.DeletePluginAction;
import com.bradetec.ma.gui.config.AbstractConfigFolderElementPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanPropagator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelPropagationException;

/**
 * 
 * The plugin containing State info for the backup state of a given DirectoryService plugin.
 *
 */
public class BackupDirectoryServicePlugin extends AbstractConfigFolderElementPlugin
{

	public static final String NAME_POSTFIX = " (Backup)";
	
	public static final IConfigPath HOST_DIR = ConfigFactory.createConfigPath("HOST_DIRECTORY");
	public static final IConfigPath REFERENCES = ConfigFactory.createConfigPath("CONFIG_ELEMENT_REFERENCES");
	/**
	 * Path under REFERENCES to the primary bean; written by buildModelInternalDefaults and read by
	 * getPrimaryDSConfigBean and deletePlugin.
	 */
	public static final IConfigPath REF_PRIMARYDS = 
		ConfigFactory.createConfigPath(REFERENCES).append("PRIMARY_CONFIG_ELEMENT_REF");
		
	/**
	 * Held until createModel copies them into the bean; a field left null is not applied.
	 */
	private IConfigBean primaryBean = null;
	private String hostDir = null;
	
	public BackupDirectoryServicePlugin(IPluginContext context, String name, Map defaults) 
	{
		super(context, name, defaults);
		// Both the attribute and setAllowsChildren keep this node a leaf, matching CHILD_BEARING
		// false in the factory attributes.
		getAttributes().set("CHILD_BEARING", Boolean.FALSE);
		setAllowsChildren(false);
	}//ctor
	

	public JComponent[] getPluginMenuItems()
	{
		// Reuses the directory service boot file action with backup-specific keys and file name.
		return new JComponent[] {
			new JBasicMenuItem(new DirectoryServicePlugin.BootFileAction(this, "backupds.bootfile", "backupds.xml")),
			new JBasicMenuItem(new GoToPrimaryDSAction(this, this))
		};
	}//getPluginMenuItems


	protected JComponent[] getSystemMenuItems()
	{
		List items = new ArrayList();

		items.add(new JBasicMenuItem(new DeletePluginAction(this)));

		return (JComponent[]) items.toArray(new JComponent[0]);
	}
 

	/**
	 * Example: "/a/DS1/_Default" drops its last segment to "/a/DS1", giving "/a/DS1 (Backup)";
	 * "/a/DS1" gives the same result without trimming.
	 */
	private String makeBackupPath(String sourcePath){
		StringBuffer path = new StringBuffer();
		if (sourcePath.endsWith("_Default")) {
			path.append(sourcePath.substring(0, sourcePath.lastIndexOf('/')));
		} else {
			path.append(sourcePath);
		}
		return path.append(NAME_POSTFIX).toString();
	}//makeBackupPath
	
	
	public IConfigBean createInstance(IConfigPrototype instancePrototype, IConfigBean configBean)
			throws ConfigServiceException {
		
		
		// Retrieve a reference to the config server.
		IConfigServer cfgSvr = instancePrototype.getConfigServer();
		// The backup folder is derived from the primary bean's name, so each primary gets one
		// matching backup folder.
		String pathToFolder = makeBackupPath(configBean.getName()); 
		// Create the folder we are going to use here.
		
		HashMap attribs = instancePrototype.getMetaAttributes();
		// Tags the folder as an instance rather than a template before it is created.
		attribs.put("TEMPLATE_TYPE","instance");
		
		cfgSvr.createFolder(pathToFolder, attribs, true);

		// Create a new config bean from the instance prototype
		IConfigBean newBean = ConfigHelper.createInstanceBean(instancePrototype, 
						new StringBuffer(pathToFolder)
								.append("/")
								.append("_Default").toString());

		return newBean;
	}//createInstance
	

	protected JComponent getEditCutMenuItem()
	{
		return null;
	}
	

	protected JComponent getEditCopyMenuItem()
	{
		return null;
	}
	

	protected JComponent getEditPasteMenuItem()
	{
		return null;
	}
	

	protected JComponent getEditPasteSpecialMenuItem()
	{
		return null;
	}

	
	/**
	 * Works only once the backup bean holds REF_PRIMARYDS, either loaded from the store or set
	 * through buildModelInternalDefaults.
	 */
	public IConfigBean getPrimaryDSConfigBean()
	{
		IConfigBean backupBean = getBackupDSConfigBean();
		return (IConfigBean) backupBean.getAttribute(REF_PRIMARYDS);
	}

	
	public IConfigBean getBackupDSConfigBean()
	{
		ConfigBeanModel model = (ConfigBeanModel) getModel();
		return (IConfigBean) model.getData();
	}
	
	public JPropSheetDialog getPropSheetDialog() {
		BackupDSPropSheet ps = new BackupDSPropSheet(MgmtConsole.getMgmtConsole(), getModelMetaData());
		BackupDSPropagator propagator = new BackupDSPropagator(this, this);
		ps.setPropagator(propagator);
		return ps;
	}
	
	/**
	 * Ignores model creation, so building the property sheet's model creates no config element;
	 * other propagation is left to ConfigBeanPropagator.
	 */
	static class BackupDSPropagator extends ConfigBeanPropagator {
		private final BackupDirectoryServicePlugin owner;

		public BackupDSPropagator(BackupDirectoryServicePlugin owner,
				IConfigPlugin plugin) {
			super(plugin);
			this.owner = owner;
		}

		public void propagateModelCreation(ModelObjectAdapter mao)
				throws ModelPropagationException {
			// NO OP
		}
	}//class BackupDSPropagator

	static class GoToPrimaryDSAction extends BasicPluginAction
	{
		final BackupDirectoryServicePlugin owner;
		public GoToPrimaryDSAction(BackupDirectoryServicePlugin owner,
				IPlugin ds)
		{
			super(ds, "backupds.gotoprimary");
			this.owner = owner;
		}

		public void actionPerformed(ActionEvent evt)
		{
			// Navigation runs later on the Swing event thread, after the menu action has returned.
			Runnable goToPath = new Runnable()
			{
				public void run()
				{					
					IConfigBean primaryConfBean = owner.getPrimaryDSConfigBean();					
					IPluginContext ctx = getPlugin().getPluginContext();
					String path = primaryConfBean.getName();
					// Example: a primary named "/a/DS1/_Default" opens folder "/a/DS1".
					String folderPath = path.substring(0, path.lastIndexOf("/"));
					ctx.getWorkspace().goToConfiguration(folderPath, true);
				}
			};
			SwingUtilities.invokeLater(goToPath);
		}
		/**
		 * Disabled when there is no model or bean, or the bean is still a prototype rather than an
		 * instance.
		 */
		public boolean isEnabled()
		{			
			ConfigBeanModel model = (ConfigBeanModel)getPlugin().getModel();
			if (model==null)
				return false;		
			IConfigBean configBean = (IConfigBean)model.getData();
			if(configBean==null)
				return false;
			return !(configBean instanceof IConfigPrototype);
		}
	}

	
	public boolean expand()
	{
		return true;
	}


	/**
	 * The base class builds and loads the model; the stored primary reference and host directory
	 * are then laid over its bean.
	 */
	public Object createModel(IConfigServer configSvr, boolean newModel) {

		ConfigBeanModel m = (ConfigBeanModel) super.createModel(configSvr, newModel);

		IConfigBean intBean = (IConfigBean) m.getData();

		buildModelInternalDefaults(intBean);
		
		return m;
		
	}
	
	
	/**
	 * The primary is cleaned and stored before this element is deleted, so it keeps no links to a
	 * removed backup. The replication connection is removed by the name read through its
	 * reference, so that reference is dropped only afterwards.
	 */
	public void deletePlugin(IConfigServer configSvr) throws Exception
	{
		// need to modify the Primary, remove the backup reference
		IConfigBean thisBean = (IConfigBean) configSvr.loadConfigElement(_getPluginPath());
		
		// get Primary, 
		IConfigBean primaryBean = (IConfigBean) thisBean.getAttribute(REF_PRIMARYDS);
		// remove backup DS ref
		primaryBean.removeAttribute(DirectoryServicePlugin.REF_BACKUPDS);
		
		// remove the Replication Connection element
		IConfigBean replConn = (IConfigBean) primaryBean.getAttribute(DirectoryServicePlugin.REF_REPLICATION_CONNECTIONS);
		configSvr.removeConfigElement(replConn.getName());
		// remove the reference
		primaryBean.removeAttribute(DirectoryServicePlugin.REF_REPLICATION_CONNECTIONS);
		
		// now remove the Replication Parameters
		primaryBean.removeAttribute(DirectoryServicePlugin.REPLICATION_PARAMETERS);
		
		// save primary
		configSvr.storeConfigElement(primaryBean);
						
		super.deletePlugin(configSvr);
		
		// Removes the parent folder
		String path = thisBean.getName();
		// Example: "/a/DS1 (Backup)/_Default" gives folder "/a/DS1 (Backup)", deleted after the
		// element itself.
		String folderPath = path.substring(0, path.lastIndexOf("/"));
		getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBeanPath(configSvr, folderPath);
		
		// find primary bean plugin and update UI
		DirectoryServicePlugin dsPlugin = locateDSPlugin(primaryBean);
		if (dsPlugin != null)
			dsPlugin.updateUIOnBackupDelete();
	}

	/**
	 * Moves the selected workspace window to the primary's path as a side effect; returns null
	 * when the plugin found there is not a DirectoryServicePlugin.
	 */
	private DirectoryServicePlugin locateDSPlugin(IConfigBean primaryBean2)
	{
		MgmtConsole con = MgmtConsole.getMgmtConsole();
		DirectoryServicePlugin dsPlugin = null;
		IPlugin prim = con.getSelectedWorkspaceWindow().goToConfiguration(primaryBean2.getName(), true);
		if (prim instanceof DirectoryServicePlugin)
			dsPlugin = (DirectoryServicePlugin) prim;
		return dsPlugin;
	}


	protected void setPrimaryBean(IConfigBean bean) {
		primaryBean = bean;
	}
	
	protected void setHostDirectory(String s) {
		hostDir = s;
	}
	
	protected void buildModelInternalDefaults(IConfigBean bean) {
	
		try {	
			// A field still null leaves the loaded value. A failure is reported to the console and
			// is not rethrown.
			if (primaryBean != null)
				bean.setAttribute(REF_PRIMARYDS, primaryBean);
			if (hostDir != null)
				bean.setAttribute( HOST_DIR, hostDir);
		} catch (Exception ex) {
			MgmtConsole.getMgmtConsole().notifyMessage(4 
											,"Unable to create Backup DS defaults.",ex,true);
		}
	}
}
