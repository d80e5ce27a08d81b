/*
 * Management console behaviour for one container configuration bean: it names the bean's attribute
 * paths, supplies the property sheet, menu items and a table of deployed components, and overrides
 * rename, copy and delete. Fault tolerance links two containers: CreateBackupContainerAction
 * clones a container into a BACKUP peer and marks the original PRIMARY, with each holding a
 * reference to the other, and delete and copy then act on the pair. Display decisions read the
 * cached model from getModel(), while changes reload the bean from a config server, edit it, store
 * it and then commit or roll back before closing the connection in a finally block. The deploy,
 * edit and remove actions change the bean's COMPONENTS map through a property sheet checked by
 * DeployValidator, and ContainerValidator checks the container's own connection settings.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.PreferenceManager;
import com.bradetec.ma.gui.action.GoToConfigurationAction;
import com.bradetec.ma.gui.action.PastePluginAction;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.config.BootFileChooser;
import com.bradetec.ma.gui.config.ComponentPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.ConfigBeanTableCellRenderer;
import com.bradetec.ma.gui.table.ConfigBeanTableColumn;
import com.bradetec.ma.gui.table.ConfigBeanTableContentPane;
import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ITableContentPane;
import com.bradetec.ma.gui.table.ModelListTableModel;
import com.bradetec.ma.gui.table.YesNoTableCellRenderer;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.Helper;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.util.ConfigHelper;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

/**
 * Bound to one plugin path. Menu enabling and role checks use the model held by the plugin, but
 * methods that modify configuration load a fresh copy of the bean from the config server they are
 * given or open.
 */
public class ContainerPlugin extends ComponentPlugin 
{
	/**
	 * Top-level container attribute. Rename, copy and container creation keep it equal to the last
	 * segment of the plugin path.
	 */
	public static final IConfigPath	CONTAINER_NAME 
						= ConfigFactory.createConfigPath("CONTAINER_NAME");
	/**
	 * Filled from the connection's domain name when a new container is created (see
	 * ContainerValidator.validateModelCreation).
	 */
	public static final IConfigPath	DOMAIN_NAME 
						= ConfigFactory.createConfigPath("DOMAIN_NAME");
   public static final IConfigPath	CACHE 
						= ConfigFactory.createConfigPath("CACHE");
   public static final IConfigPath	MONITORING 
						= ConfigFactory.createConfigPath("MONITORING");
   /**
    * A map keyed by component instance name. Each value is an entry map holding CONFIG_REF and
    * AUTO_START; the deploy actions add and remove these entries.
    */
   public static final IConfigPath	COMPONENTS 
						= ConfigFactory.createConfigPath("COMPONENTS");
   public static final IConfigPath	CONNECTION 
						= ConfigFactory.createConfigPath("CONNECTION");
   /**
    * Boolean flag that the deploy and remove actions set when an entry named "DIRECTORY SERVICE"
    * is added or removed. deletePlugin reads it to decide whether to warn.
    */
   public static  final IConfigPath HOSTS_DS 
                = ConfigFactory.createConfigPath("HOSTS_DIRECTORY_SERVICE");
   public static final IConfigPath	COMMAND_LINE 
                      = ConfigFactory.createConfigPath("COMMAND_LINE");
   public static final IConfigPath	LOG_TO_CONSOLE 
                      = ConfigFactory.createConfigPath("LOG_TO_CONSOLE");
   public static final IConfigPath	LOG_TO_FILE 
                      = ConfigFactory.createConfigPath("LOG_TO_FILE");
   public static final IConfigPath	LOG_FILE 
                      = ConfigFactory.createConfigPath("LOG_FILE");
   public static final IConfigPath	LOG_THRESHOLD 
                      = ConfigFactory.createConfigPath("LOG_FILE_SIZE_THRESHOLD");
   public static final IConfigPath	DIRECTORY_SERVICE_PING_INTERVAL
                      = ConfigFactory.createConfigPath("DIRECTORY_SERVICE_PING_INTERVAL");
   public static final IConfigPath	MAX_THREADS
                      = ConfigFactory.createConfigPath("MAX_THREADS");
   public static final IConfigPath	MIN_THREADS
                      = ConfigFactory.createConfigPath("MIN_THREADS");
   public static final IConfigPath	CLASSPATH
                      = ConfigFactory.createConfigPath("CLASSPATH");
   public static final IConfigPath	ARCHIVE_NAME
                      = ConfigFactory.createConfigPath("ARCHIVE_NAME");
   public static final IConfigPath	ARCHIVE_SEARCH_PATH
                      = ConfigFactory.createConfigPath("ARCHIVE_SEARCH_PATH");
	/**
	 * Nested paths are built by appending a child name to a parent path. For example, CACHE
	 * followed by "PERSISTENT_CACHE" addresses that attribute inside the CACHE map.
	 */
	public static final IConfigPath	PERSISTENT_CACHE 
						= ConfigFactory.createConfigPath(CACHE).append("PERSISTENT_CACHE");
	public static final IConfigPath	PERSISTENT_CACHE_SIZE 
						= ConfigFactory.createConfigPath(CACHE).append("PERSISTENT_BLOB_CACHE_SIZE");
   public static final IConfigPath	CACHE_MEMORY 
						= ConfigFactory.createConfigPath(CACHE).append("MAXIMUM_DATA_MEMORY");
   public static final IConfigPath	CACHE_DIR
						= ConfigFactory.createConfigPath(CACHE).append("CACHE_DIRECTORY");
   public static final IConfigPath	CACHE_PASSWORD
						= ConfigFactory.createConfigPath(CACHE).append("PASSWORD");
   public static final IConfigPath	MONITORING_INTERVAL 
						= ConfigFactory.createConfigPath(MONITORING).append("STATUS_POLL_INTERVAL");
   public static final IConfigPath	MONITORING_TIMEOUT 
						= ConfigFactory.createConfigPath(MONITORING).append("STATUS_POLL_TIMEOUT");
   /**
    * Connection group paths. ContainerValidator reads CONN_NODE, SECONDARY_MANAGEMENT_NODE and
    * SECONDARY_CONN_URLS and derives TRY_DS_AM_BACKUPS_ON_FAILURE from them.
    */
   public static final IConfigPath	CONN_TIMEOUT 
						= ConfigFactory.createConfigPath(CONNECTION).append("REQUEST_TIMEOUT");
   public static final IConfigPath	CONN_NODE 
						= ConfigFactory.createConfigPath(CONNECTION).append("MANAGEMENT_NODE");
   public static final IConfigPath	CONN_PASSWORD
						= ConfigFactory.createConfigPath(CONNECTION).append("DefaultPassword");
   public static final IConfigPath	CONN_USER
						= ConfigFactory.createConfigPath(CONNECTION).append("DefaultUser");
   public static final IConfigPath	CONN_URL
						= ConfigFactory.createConfigPath(CONNECTION).append("ConnectionURLs");
   public static final IConfigPath	LOAD_BALANCING
						= ConfigFactory.createConfigPath(CONNECTION).append("LoadBalancing");
   public static final IConfigPath	SECONDARY_CONN_URLS
                         = ConfigFactory.createConfigPath(CONNECTION).append("SECONDARY_ConnectionURLs");
   public static final IConfigPath	SECONDARY_MANAGEMENT_NODE
                        = ConfigFactory.createConfigPath(CONNECTION).append("SECONDARY_MANAGEMENT_NODE");
   public static final IConfigPath	TRY_DS_AM_BACKUPS_ON_FAILURE
                        = ConfigFactory.createConfigPath(CONNECTION).append("TRY_DS_AM_BACKUPS_ON_FAILURE");
   public static final IConfigPath	CONNECT_TIMEOUT
                        = ConfigFactory.createConfigPath(CONNECTION).append("CONNECT_TIMEOUT");
   
   /**
    * Describes the entry type of the COMPONENTS map. Its attribute description is used to build
    * models for new and listed component rows, and its last component names new entry maps.
    */
   public static final IConfigPath	COMPONENTS_COMPONENT 
						= ConfigFactory.createConfigPath(COMPONENTS).append("entry");
   /**
    * Resolved inside a component entry map, not on the container bean. The content pane shows it
    * as the "Auto Start" column.
    */
   public static final IConfigPath	AUTO_START 
						= ConfigFactory.createConfigPath("AUTO_START");
   public static final IConfigPath	TRACE_MASK 
						= ConfigFactory.createConfigPath("TRACE_MASK");
   /**
    * Inside a component entry, this references the deployed component's configuration bean. Its
    * config type name decides broker detection and protected-name checks.
    */
   public static final IConfigPath	CONFIG_REF = ConfigFactory.createConfigPath("CONFIG_REF");
   public static final IConfigPath	NATIVE_LIBRARIES = ConfigFactory.createConfigPath("NATIVE_LIBRARIES");
   public static final IConfigPath	NATIVE_LIBRARY_PATH = ConfigFactory.createConfigPath("NATIVE_LIBRARY_PATH");
   public static final IConfigPath	DEPLOYMENT_PARAMETERS = ConfigFactory.createConfigPath("DEPLOYMENT_PARAMETERS");
   public static final IConfigPath   VALUE = ConfigFactory.createConfigPath("VALUE");
   public static final IConfigPath	FAULT_TOLERANCE_PARAMETERS = ConfigFactory.createConfigPath("FAULT_TOLERANCE_PARAMETERS");
   /**
    * Read in two ways: through the full path on the container bean, or through getLastComponent()
    * on the FAULT_TOLERANCE_PARAMETERS map itself.
    */
   public static final IConfigPath	FAULT_TOLERANCE_ROLE = ConfigFactory.createConfigPath(FAULT_TOLERANCE_PARAMETERS).append("FAULT_TOLERANCE_ROLE");
   public static final IConfigPath   FAULT_DETECTION_INTERVAL = ConfigFactory.createConfigPath(FAULT_TOLERANCE_PARAMETERS).append("FAULT_DETECTION_INTERVAL");
   public static final IConfigPath	FAULT_DETECTION_TIMEOUT 
						= ConfigFactory.createConfigPath(FAULT_TOLERANCE_PARAMETERS).append("FAULT_DETECTION_TIMEOUT");
   /**
    * Holds the other container's bean. The primary points to the backup and the backup points to
    * the primary.
    */
   public static final IConfigPath	FAULT_TOLERANCE_PEER_REF = ConfigFactory.createConfigPath(FAULT_TOLERANCE_PARAMETERS).append("FAULT_TOLERANCE_PEER_REF");
   public static final IConfigPath	START_ACTIVE = ConfigFactory.createConfigPath(FAULT_TOLERANCE_PARAMETERS).append("START_ACTIVE");
   
   public static final IConfigPath	JVM_HOME 
						= ConfigFactory.createConfigPath("JVM_HOME");
   public static final IConfigPath	WORKING_DIRECTORY 
                        = ConfigFactory.createConfigPath("WORKING_DIRECTORY");
   public static final IConfigPath	CONTAINER_NATIVE_LIBRARY_PATH 
                        = ConfigFactory.createConfigPath("CONTAINER_NATIVE_LIBRARY_PATH");
   public static final IConfigPath	SYSTEM_PROPERTIES 
						= ConfigFactory.createConfigPath("SYSTEM_PROPERTIES");
   public static final IConfigPath	JVM_ARGUMENTS 
						= ConfigFactory.createConfigPath("JVM_ARGUMENTS");

   public static final IConfigPath EXTENSIONS
            = ConfigFactory.createConfigPath("EXTENSIONS");

   /**
    * Entry path inside EXTENSIONS. Each entry map carries EXTENSION_ACTIVE and
    * EXTENSION_CONFIG_REF.
    */
   public static final IConfigPath EXTENSIONS_EXTENSION 
            = ConfigFactory.createConfigPath(EXTENSIONS).append("entry");


   public static final IConfigPath EXTENSION_ACTIVE          
      = ConfigFactory.createConfigPath("EXTENSION_ACTIVE");
   public static final IConfigPath EXTENSION_CONFIG_REF      
      = ConfigFactory.createConfigPath("EXTENSION_CONFIG_REF");


   
   /**
    * The constructor initialises this with the plugin context.
    */
   ExtensionSupport m_cfs = new ExtensionSupport();
   

   /**
    * Prepended, not appended, to the primary's leaf name. Primary "C1" gets a backup named "Backup
    * C1" in the same parent.
    */
   public static final String NAME_SUFFIX = "Backup ";
   /**
    * Values stored under FAULT_TOLERANCE_ROLE. The empty string marks a container that is not part
    * of a fault tolerant pair.
    */
   public static final String FT_PRIMARY_ROLE = "PRIMARY";
   public static final String FT_BACKUP_ROLE = "BACKUP";
   public static final String FT_NOT_FAULT_TOLERANT_ROLE = "";

   /**
    * Preference node and key that remember the directory of the last boot file written, including
    * its trailing separator.
    */
   public static final String BOOT_PATH_PREFS = "preferences.boot";
   public static final String BASEPATH = "basePath";
	
   ContainerPlugin(IPluginContext pluginContext, String pluginPath, Map modelMetaData)
	{
		super(pluginContext, pluginPath, modelMetaData);
      // A failure to initialise the extension support is printed and does not stop construction of
      // the plugin.
      try {
         m_cfs.init(pluginContext);
      } catch (Exception e ) {
         e.printStackTrace();
      }
	}

	/**
	 * Each call builds a new dialog wired to a ContainerValidator for this plugin, so edits get
	 * the connection checks and creation fills in the container and domain names.
	 */
	public JPropSheetDialog getPropSheetDialog()
	{
		JPropSheetDialog dialog = new ContainerPropSheet(MgmtConsole.getMgmtConsole(), getModelMetaData());
		dialog.setValidator(new ContainerValidator(this));
		return dialog;
	}

	public boolean expand()
	{
		return false;	
	}

	public IContentPane createPluginContentPane() 
	{
		return new ContainerContentPane(this, this);
	}

   /**
    * All roles get the boot file, deploy and create-backup items. Only a container with a
    * non-empty role also gets a fourth item that jumps to its peer; the role picks that item's
    * label.
    */
   public JComponent[] getPluginMenuItems() 
   {
      String role = getFaultTolerantRole();
      if (role.equals(FT_NOT_FAULT_TOLERANT_ROLE)) {
         return new JComponent[] { new JBasicMenuItem(new BootFileAction(this, this)),
                                new JBasicMenuItem(new NewDeployAction(this, this)),
                                new JBasicMenuItem(new CreateBackupContainerAction(this, this))
                               };
      } else {
         return new JComponent[] { new JBasicMenuItem(new BootFileAction(this, this)),
                                new JBasicMenuItem(new NewDeployAction(this, this)),
                                new JBasicMenuItem(new CreateBackupContainerAction(this, this)),
                                new JBasicMenuItem(new GoToFTPeerAction(this, this, role))
                               };
      }
   }

	/**
	 * Returns "" when there is no model, no fault tolerance map, or a null or empty role.
	 * Otherwise it returns the stored string unchanged, for example "PRIMARY". It reads the cached
	 * model, so it can lag behind the server until the model is reloaded.
	 */
	public String getFaultTolerantRole() 
   {
      ConfigBeanModel cbm = (ConfigBeanModel)getModel();

      if (cbm == null) {
         return FT_NOT_FAULT_TOLERANT_ROLE;
      }
      IConfigBean configBean = (IConfigBean)cbm.getData();
      
      IAttributeMap faultToleranceParameters = 
         (IAttributeMap) configBean.getAttribute(FAULT_TOLERANCE_PARAMETERS);

      if (faultToleranceParameters == null) {
         return FT_NOT_FAULT_TOLERANT_ROLE;
      }

      String role = (String) faultToleranceParameters.getAttribute(FAULT_TOLERANCE_ROLE.getLastComponent());
      
      if (role == null || role.equals(FT_NOT_FAULT_TOLERANT_ROLE)) {
         return FT_NOT_FAULT_TOLERANT_ROLE;
      }
      return role;
   }
	
	/**
	 * Decides whether this container may get a backup. It returns true as soon as one component
	 * entry is named "AGENT MANAGER" or "DIRECTORY SERVICE", or references a bean of type
	 * MQ_BROKER or MQ_BACKUP_BROKER. With no model or no COMPONENTS map it returns false.
	 */
	public boolean hostsNonFTComponents() 
   {
		ConfigBeanModel cbm = (ConfigBeanModel)getModel();
		
		if (cbm == null) {
			return false;
		}
		IConfigBean configBean = (IConfigBean)cbm.getData();
		
		IAttributeMap componentMap = (IAttributeMap) configBean.getAttribute(COMPONENTS);

		if (componentMap == null) {
			return false;
		}
		

		Set keys = componentMap.keySet();

		Iterator keyIterator = keys.iterator();
		while (keyIterator.hasNext()) {
			String key = (String) keyIterator.next();
			// The name test runs before the type lookup, so these two entries are accepted without
			// reading their CONFIG_REF.
			if (key.equals("AGENT MANAGER") || key.equals("DIRECTORY SERVICE")) {
				return true;
			}
			IAttributeMap componentNode = (IAttributeMap)componentMap.get(key);
			// Each other entry must hold a CONFIG_REF bean; the type name is taken from that
			// bean's config type.
			String typeName = ((IConfigBean)componentNode.getAttribute(CONFIG_REF.getLastComponent())).getConfigType().getName();
			if (typeName.equals("MQ_BROKER") || typeName.equals("MQ_BACKUP_BROKER")) {
				return true;
			}
		}
		return false;

	}

	/**
	 * After the base class handles the rename, the peer bean referenced from this container's
	 * fault tolerance parameters is refreshed. Any exception here, including one from a missing
	 * model, is swallowed so the rename itself stands.
	 */
	public void onRenamed(String newNodePath) 
   {
		super.onRenamed(newNodePath);
		try {
			
			IConfigServer tcs = null;
			IConfigBean peerRef = 
				(IConfigBean) ((IConfigBean) ((ConfigBeanModel) getModel()).getData()).getAttribute(FAULT_TOLERANCE_PEER_REF);

			if (peerRef != null) {
				peerRef.refresh();
			}
		} catch (Exception e) {
			// nothing we can do on this one
		}
	}

   /**
    * Both paths are split at their last '/', so each must contain one; otherwise substring(0, -1)
    * throws. A rename within the same parent, or one that changes the leaf name, asks for
    * confirmation. A move to another parent that keeps the name goes ahead without asking. For
    * example, "/A/C1" to "/A/C2" prompts, while "/A/C1" to "/B/C1" does not.
    */
   public void renamePlugin(IConfigServer configServer, String newPathName) throws Exception
   {
      // change service name
      if (getPluginPath().trim().equals(newPathName.trim())) {
         throw new Exception("Can't rename - new path is same as old path");
      } else {
         String oldName = getPluginPath().substring(getPluginPath().lastIndexOf('/') + 1).trim();
         String newName = newPathName.substring(newPathName.lastIndexOf('/') + 1).trim();
         String oldParent = getPluginPath().substring(0,getPluginPath().lastIndexOf('/')).trim();
         String newParent = newPathName.substring(0,newPathName.lastIndexOf('/')).trim();
         // The parent comparison trims both strings again, so only leading and trailing spaces are
         // ignored. A path that differs inside is still treated as a different parent.
         if (oldParent.trim().equals(newParent.trim()) || (!oldName.equals(newName)))
         {
            // A return of 0 is the YES choice of the YES_NO dialog. Any other answer, including
            // closing the dialog, takes the cancel branch.
            if (MgmtConsole.getMgmtConsole().showConfirmDialog(
               "Are you sure you want to rename container '" + getPluginName() + "' to '" + newName + "'?",
               "Rename Configuration", 
               JOptionPane.QUESTION_MESSAGE, 
               JOptionPane.YES_NO_OPTION) == 0)
            {

               // CONTAINER_NAME is stored under the old path before the rename, so the moved
               // element already carries the new leaf name.
               IConfigBean worker = (IConfigBean)configServer.loadConfigElement(getPluginPath());
               worker.setAttribute(CONTAINER_NAME, newName);
               configServer.storeConfigElement(worker);
               configServer.rename(getPluginPath(), newPathName);
            }
            else
            {
               // Cancellation is reported to the caller as an UnsupportedOperationException rather
               // than a silent return.
               throw new UnsupportedOperationException("Rename operation cancelled");
            }
         } else {
            IConfigBean worker = (IConfigBean)configServer.loadConfigElement(getPluginPath());
            worker.setAttribute(CONTAINER_NAME, newName);
            configServer.storeConfigElement(worker);
            configServer.rename(getPluginPath(), newPathName);
         }
      }
   }

	/**
	 * A container in a fault tolerant pair is handled entirely inside the transacted branch:
	 * deleting a backup resets its primary, and deleting a primary removes both. Only a container
	 * without a role reaches super.deletePlugin, after an extra confirmation if it hosts the
	 * Directory Service or the Agent Manager.
	 */
	public void deletePlugin(IConfigServer configServer) throws Exception {
		IConfigBean ftc = (IConfigBean)configServer.loadConfigElement(_getPluginPath());
			
		// if this container is a fault tolerant container not other container checks need to be made
		IAttributeMap ftParams = (IAttributeMap) ftc.getAttribute(FAULT_TOLERANCE_PARAMETERS);
		
		// check to see if this primary/backup container pair
		if (ftParams != null && ((String)ftParams.getAttribute(FAULT_TOLERANCE_ROLE.getLastComponent())).length() != 0) {
			// Reached only when the parameters map exists and holds a non-empty role. That role is
			// either BACKUP or PRIMARY, and each gets its own confirmation below.
			String role = (String) ftParams.getAttribute(FAULT_TOLERANCE_ROLE.getLastComponent());
			// A separate transacted connection is used so that resetting or removing the peer and
			// the commit happen together.
			IConfigServer tcs = 
				getPluginContext().getConfigContext().getConfigServer().connectTransacted();

			try {
				IConfigBean ftContainer = (IConfigBean) tcs.loadConfigElement(_getPluginPath());
				
				// The peer is read from the bean loaded through the transacted connection, not
				// from the cached model.
				IConfigBean peerContainer = (IConfigBean) ((IAttributeMap) ftContainer.getAttribute(FAULT_TOLERANCE_PARAMETERS)).getAttribute(FAULT_TOLERANCE_PEER_REF.getLastComponent());
	
				if (role.equals(FT_BACKUP_ROLE)) {
					if (MgmtConsole.getMgmtConsole().showConfirmDialog(
									"Deleting this backup container will also reset its primary container configuration to not fault tolerant. \r\nDo you want to continue?",
									"Delete Confirmation", 
									JOptionPane.QUESTION_MESSAGE, 
									JOptionPane.YES_NO_OPTION) == 0)
					{
						// disassociate the primary and backup containers
						HashMap metaAttrs = peerContainer.getMetaAttributes();
						// The primary is returned to the state it had before pairing: the
						// template-exclusion meta attribute that CreateBackupContainerAction added
						// is removed, its peer reference is cleared, and its role is set back to
						// "".
						metaAttrs.remove("EXCLUDE_TEMPLATE_TYPE");
						peerContainer.setMetaAttributes(metaAttrs);
						peerContainer.removeAttribute(FAULT_TOLERANCE_PEER_REF);
						peerContainer.setAttribute(FAULT_TOLERANCE_ROLE,FT_NOT_FAULT_TOLERANT_ROLE);
		
						IConfigElement[] peers = {peerContainer};
						String[] paths = {getPluginPath()};
						// The reset primary is stored in the same transaction that the commit
						// below completes.
						tcs.storeConfigElements(peers, paths);
					}
					else
					{
						throw new UnsupportedOperationException("Delete operation cancelled by user");
					}
				} 
				if (role.equals(FT_PRIMARY_ROLE)) {
					if (MgmtConsole.getMgmtConsole().showConfirmDialog(
									"Deleting this primary container will also delete the configuration of its backup container. \r\nDo you want to continue?",
									"Delete Confirmation", 
									JOptionPane.QUESTION_MESSAGE, 
									JOptionPane.YES_NO_OPTION) == 0)
					{
						// The primary and its backup are removed in one call, with the backup
						// addressed by its bean name.
						tcs.removeConfigElements(new String[] {_getPluginPath(), 
							peerContainer.getName()});
					}
					else
					{
						// Throwing here skips the commit, and the finally block still closes the
						// connection.
						throw new UnsupportedOperationException("Delete operation cancelled by user");
					}
				} 
			
				// The commit happens only on a transacted connection. A failure while closing is
				// logged and does not replace an earlier exception.
				if (tcs.isTransacted()) {
					tcs.commit();
				}
				
			} finally {
				if (tcs != null) {
					try {
						tcs.close();
					} catch (Exception e) { 
						Helper.logErrorMessage("DeleteContainerAction(FT Peer): "+e.toString());
						tcs = null;
					}
				}
			} 
		} else {
			// check to see if this container is configured to run DS or AM
			IAttributeMap components = (IAttributeMap) ftc.getAttribute(COMPONENTS);
			// For a container without a role, HOSTS_DS must hold a Boolean and COMPONENTS must
			// exist, since both are dereferenced without a null check.
			Boolean hostsDS = (Boolean) ftc.getAttribute(HOSTS_DS);
			
			boolean hostsDSProps = false;
			// The Directory Service counts as hosted if either the HOSTS_DS flag is set or an
			// entry named "DIRECTORY SERVICE" exists. The Agent Manager is recognised only by its
			// entry name.
			if (hostsDS.booleanValue() || components.get("DIRECTORY SERVICE") != null)	{
				hostsDSProps = true;
			}
			
			boolean hostsAMProps = false;
			if (components.get("AGENT MANAGER") != null) {
				hostsAMProps = true;
			}
			String message=null;
			
			// One of three messages is chosen. For example, with HOSTS_DS true and an "AGENT
			// MANAGER" entry, the message names both components. With neither, message stays null
			// and no extra dialog appears.
			if(hostsDSProps && hostsAMProps) 
			{
				message = "This container is configured to run the Directory Service and the Agent Manager.";
			}
			else if(hostsDSProps) 
			{
				message = "This container is configured to run the Directory Service.";
			}
			else if(hostsAMProps) 
			{
				message = "This container is configured to run the Agent Manager.";
			}
			
			if(message != null) 
			{
				boolean okToDelete = MgmtConsole.getMgmtConsole().showConfirmDialog(
										message+"\r\nAre you sure you want to delete container '" + getPluginName() + "'?",
										"Delete Configuration", 
										JOptionPane.QUESTION_MESSAGE, 
										JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
				if (!okToDelete)
				{
					throw new UnsupportedOperationException("Delete operation cancelled");
				}
				
			}

			super.deletePlugin(configServer);
         System.out.println("Deleting extensions '/System/Container Extensions/" + getPluginName() + "'");
			
		}
	}
	
	/**
	 * Copies a PRIMARY container together with its backup. The primary is copied through the base
	 * class, then the backup plugin is found through the workspace, copied under a free name in
	 * the same target parent, and the two copies are made to reference each other.
	 */
	private void _copyFTPair(IConfigServer configServer, String newPathName, Object context) throws Exception 
	{
		IConfigPlugin peerPlugin=null;
		super.copyPlugin(configServer, newPathName, context);
		 
		IConfigBean copied = 
			(IConfigBean)configServer.loadConfigElement(newPathName);
		 
		// set the container name
		String targetName = newPathName.substring(newPathName.lastIndexOf('/') + 1);
		// The new leaf name is set on the loaded copy but is written only together with the peer
		// link by the stores at the end.
		copied.setAttribute(CONTAINER_NAME,targetName);

		IConfigBean currentPeerRef = 
			(IConfigBean) ((IConfigBean) configServer.loadConfigElement(_getPluginPath())).getAttribute(FAULT_TOLERANCE_PEER_REF);


		if (currentPeerRef != null) {
			String peerPath = currentPeerRef.getName();
			
			// goToConfiguration is asked for the peer's plugin by the peer bean's name. If it
			// returns null, the backup is not copied and the links are not written.
			peerPlugin = 
				(ContainerPlugin)MgmtConsole.getMgmtConsole().getSelectedWorkspaceWindow().goToConfiguration(peerPath, true, false);

			if (peerPlugin != null) 
			{
				// PastePluginAction picks a path under the new primary's parent that does not
				// clash with existing names, starting from the backup plugin's own name.
				String peerTargetName = 
					PastePluginAction.getValidPath(configServer,
																					newPathName.substring(0, newPathName.lastIndexOf('/')),
																					((ContainerPlugin)peerPlugin).getPluginName(),
																					PastePluginAction.getNameFormat(false,peerPlugin));

				// make copy of backup
				((ContainerPlugin)peerPlugin).copyPlugin(configServer, peerTargetName, context);
				// The peer's copyPlugin takes the non-primary branch because the peer's role is
				// BACKUP. It therefore stores its copy with its own CONTAINER_NAME before it is
				// reloaded here.
				IConfigBean backup = (IConfigBean) configServer.loadConfigElement(peerTargetName);
				// The two copies receive fresh cross references, so they form a new pair
				// independent of the original primary and backup.
				copied.setAttribute(FAULT_TOLERANCE_PEER_REF,backup);
				backup.setAttribute(FAULT_TOLERANCE_PEER_REF,copied);
				
				configServer.storeConfigElement(copied);
				configServer.storeConfigElement(backup);

			} 
		} 
	}

	/**
	 * A container without a role or with the BACKUP role is copied alone, with CONTAINER_NAME set
	 * to the new leaf name. A PRIMARY is copied with its backup. Any other role value copies
	 * nothing. For example, copying to "/Containers/C1 copy" stores the name "C1 copy".
	 */
	public void copyPlugin(IConfigServer configServer, String newPathName, Object context) throws Exception 
	{
		String  currentRole = getFaultTolerantRole();
		if (currentRole.equals(FT_NOT_FAULT_TOLERANT_ROLE) || currentRole.equals(FT_BACKUP_ROLE)) 
		{ // not FT or backup container
			super.copyPlugin(configServer, newPathName, context);
			
			IConfigBean copied = 
				(IConfigBean)configServer.loadConfigElement(newPathName);
			 
			// set the container name
			String targetName = newPathName.substring(newPathName.lastIndexOf('/') + 1);
			copied.setAttribute(CONTAINER_NAME,targetName);
			copyExtensions(configServer,copied,context);
			configServer.storeConfigElement(copied);
		}

		// Checked separately from the first branch. The two conditions cannot both be true for one
		// role string.
		if (currentRole.equals(FT_PRIMARY_ROLE)) {  // primary container
			_copyFTPair(configServer,newPathName,context);
		}
	}
	
	 
   private void copyExtensions(IConfigServer configServer,IConfigBean copied, Object context)
            throws ConfigServiceException
   {
      IConfigBean containerBean = (IConfigBean)configServer.loadConfigElement(_getPluginPath());
      IAttributeMap extensions = (IAttributeMap)containerBean.getAttribute(EXTENSIONS);
      Iterator it = extensions != null
                    ? extensions.keySet().iterator()
                    : Collections.EMPTY_SET.iterator();
      while (it.hasNext())
      {
         String extName  = (String)it.next();
         IAttributeMap extensionMap = (IAttributeMap)extensions.getAttribute(extName);
         IConfigBean extensionBean  = (IConfigBean)extensionMap.getAttribute(EXTENSION_CONFIG_REF);
      }
   }
   

   /**
    * Navigation goes through the workspace using this plugin's path; the null and false arguments
    * are passed through unchanged.
    */
   public void goToInstance()
   {
      IPluginContext ctx = getPluginContext();
      ctx.getWorkspace().goToInstance(getPluginPath(), null, false);
   }

   /**
    * Returned by getRevertFilteredAttributes. It holds only CONTAINER_NAME, which rename and copy
    * keep equal to the path's leaf.
    */
   private static final IConfigPath FILTERED_REVERT_ATTRIBUTES[] = new IConfigPath[]
   {
      CONTAINER_NAME
   };

   public IConfigPath[] getRevertFilteredAttributes()
   {
      return FILTERED_REVERT_ATTRIBUTES;
   }

   /**
    * For a backup container, the base menu's Cut and Copy entries are disabled, matched by their
    * label prefix, so a pair can be copied only from its primary, where copyPlugin duplicates
    * both. Every item must be an AbstractButton for the label check.
    */
   protected javax.swing.JComponent [] getEditMenuItems()
   {
		JComponent[] items = super.getEditMenuItems();
		String role = getFaultTolerantRole();
		
		for (int i = 0; i < items.length; i++) {
			String itemText = ((javax.swing.AbstractButton) items[i]).getText();
			if ((itemText.startsWith("Cut") || itemText.startsWith("Copy")) && role.equals(FT_BACKUP_ROLE)) {
				((javax.swing.AbstractButton) items[i]).setEnabled(false);
			}
		}
		return items;
	}

   // returns the extension entry whose config reference has the given type
   private IAttributeMap getExtensionMap(IAttributeMap extensions, String typeName)
   {
      for (Iterator it = extensions.values().iterator(); it.hasNext();)
      {
         IAttributeMap extensionMap = (IAttributeMap)it.next();
         IConfigBean extensionBean = (IConfigBean)extensionMap.getAttribute(EXTENSION_CONFIG_REF);
         if (extensionBean != null && extensionBean.getConfigType().getName().equals(typeName))
         {
            return extensionMap;
         }
      }
      return null;
   }


   
   /**
    * Writes the container's boot configuration to a file chosen by the user. The dialog starts in
    * the directory remembered in the preferences.
    */
   static class BootFileAction extends BasicPluginAction 
	{
      private final ContainerPlugin containerPlugin;
		public BootFileAction(ContainerPlugin containerPlugin, IConfigPlugin plugin)
		{
			super(plugin, "container.bootfile");
         this.containerPlugin = containerPlugin;
		}

		public void actionPerformed(ActionEvent ae) 
		{
			// The Thread is never started; it is only passed to invokeLater as a Runnable, so
			// run() executes on the event dispatch thread.
			Thread seLabelThread = new Thread()
			{
				public void run()
				{
					final PreferenceManager prefs = PreferenceManager.getInstance();
            // An empty default makes the proposed file simply "container.xml", which the chooser
            // resolves on its own.
            final String mfBasePath = prefs.getString(
               ContainerPlugin.BOOT_PATH_PREFS, ContainerPlugin.BASEPATH, "");
            final String bootFileName = mfBasePath + "container.xml";

            JFileChooser chooser = new BootFileChooser();
            chooser.setDialogTitle("Select Boot File Location");
            chooser.setSelectedFile(new File(bootFileName));

            if (chooser.showSaveDialog(MgmtConsole.getMgmtConsole()) == JFileChooser.APPROVE_OPTION)
            {
               final String filePath = chooser.getSelectedFile().getPath();
               // Only the directory part, up to and including the last separator, is remembered.
               // For example, "/opt/boot/c1.xml" stores "/opt/boot/". The trailing true is passed
               // through to setString.
               prefs.setString(ContainerPlugin.BOOT_PATH_PREFS,
                               ContainerPlugin.BASEPATH, 
                               filePath.substring(0, filePath.lastIndexOf(File.separator) + 1), true); 

               exportConfig(filePath);
            }
				}
			};				
			
			SwingUtilities.invokeLater(seLabelThread);
		}
         
        /**
         * Disabled for template prototypes, which have no concrete container to boot.
         */
        public boolean isEnabled() 
        { 
            IConfigPlugin plugin = ((IConfigPlugin)getPlugin());
            return ( !plugin.isTemplatePrototype() );
        }

        /**
         * The boot text is produced by the config server from the cached bean and the connection's
         * domain name, then written to fileName. Any failure, from export or from writing, is
         * reported through a console notification at level 4.
         */
        final void exportConfig(String fileName)
        {
           try
           {
              IConfigPlugin plugin = (IConfigPlugin)getPlugin();
              String containerPath = plugin.getPluginPath();
              ConfigBeanModel beanModel = (ConfigBeanModel)plugin.getModel();
              IConfigBean bean = (IConfigBean)beanModel.getData();
              IPluginContext ctx = plugin.getPluginContext();
              IConfigServer configServer = ctx.getConfigContext().getConfigServer();
              String bootContents = 
                 configServer.exportContainerBootConfiguration(bean, ctx.getConnectionInfo().getDomainName());
              FileWriter fw = new FileWriter(fileName);
              fw.write(bootContents);
              fw.flush();
              fw.close();
           }
           catch (Exception ex)
           {
              MgmtConsole.getMgmtConsole().notifyMessage(
                 4, 
                 "Failed to create boot file.", 
                 ex, true);
           }
        }
	}

	/**
	 * Adds a new component entry to the container through a property sheet opened in create mode.
	 * The entry is written only if the dialog is accepted.
	 */
	static class NewDeployAction extends BasicPluginAction
	{
      final private ContainerPlugin containerPlugin;
		public NewDeployAction(ContainerPlugin containerPlugin, IConfigPlugin plugin)
		{
			super(plugin, "container.deploy");
         this.containerPlugin = containerPlugin;
		}


      /**
       * When the container has no EXTENSIONS map, a child is created and set on the container. The
       * map is then read back from the container so that the caller gets the instance the bean
       * holds.
       */
      private IAttributeMap getExtensionsMap(IConfigBean container)
         throws ConfigServiceException
      {
         IAttributeMap extensionsMap = 
            (IAttributeMap)container.getAttribute(EXTENSIONS);
         if (extensionsMap == null )
         {
            extensionsMap = 
               (IAttributeMap)ConfigHelper.createChild(container, EXTENSIONS);
            container.setAttribute(EXTENSIONS, extensionsMap);
            extensionsMap = (IAttributeMap)container.getAttribute(EXTENSIONS);
         }
         return extensionsMap;
      }


		public void actionPerformed(ActionEvent ae)
      {
         // The whole exchange, including showing the dialog, runs on a new background thread so
         // the caller returns immediately.
         new Thread(new Runnable()
         {
            public void run()
            {
               JWaitCursor wc = new JWaitCursor(MgmtConsole.getMgmtConsole());
               IConfigServer configServer = null;
               try
               {
                  // The connection is opened against the directory service of the plugin's
                  // connection info, and the container bean is loaded from it.
                  configServer = 
                     ConfigServerFactory.connectTransactedConfigServer(
                        containerPlugin.getPluginContext().getConnectionInfo().getDirectoryService());
                  IConfigBean containerBean = (IConfigBean)configServer.loadConfigElement(containerPlugin.getPluginPath());
                  IAttributeMap componentMap = (IAttributeMap)containerBean.getAttribute(COMPONENTS);
                  IAttributeDescription attributeDesc =
                     containerBean.getConfigType().getAttributeDescription(COMPONENTS_COMPONENT);
                  // The new entry map is created from the component map but is only added to it at
                  // setAttribute below. A cancelled dialog therefore leaves the map unchanged
                  // before the rollback.
                  IAttributeMap map = componentMap.createAttributeMap(COMPONENTS_COMPONENT.getLastComponent());
                  // The model starts with a null view name. The name typed in the dialog becomes
                  // the key under which the entry is stored.
                  ConfigBeanModel model = new ConfigBeanModel(map, attributeDesc, null);
                  IPlugin modelPlugin = getPlugin();
                  JPropSheetDialog editor = 
                     new ContainerDeployComponentPropSheet(MgmtConsole.getMgmtConsole(),
                                                           containerPlugin.getPluginContext(),
                                                           model.getType());
                  // The validator is given the container's current component map, so duplicate and
                  // protected names are checked against deployed entries.
                  editor.setValidator(new ContainerPlugin.DeployValidator(containerPlugin, componentMap));
                  editor.editInstance(modelPlugin, model, true);  // create mode
                  editor.setVisible(true);
                  // Close command 0 is the accepting close. Any other value rolls back the
                  // transaction.
                  if (editor.getCloseCommand() == 0)
                  {
                     // Deploying an entry named "DIRECTORY SERVICE" also sets HOSTS_DS.
                     // RemoveDeployAction clears the flag again.
                     if (model.getViewName().equals("DIRECTORY SERVICE"))
                     {
                        containerBean.setAttribute(HOSTS_DS, Boolean.TRUE);
                     }
                     componentMap.setAttribute(model.getViewName(), model.getData());
                     containerPlugin.updateExtensionsState(containerBean);
                     configServer.storeConfigElement(containerBean);
                     configServer.commit();
                  }
                  else
                  {
                     configServer.rollback();
                  }
               }
               catch (Exception e)
               {
                  MgmtConsole.displayMessage(4, "Error in NewDeployAction.", e, true);
               }
               finally
               {
                  // The wait cursor is released and the connection closed whether the deploy
                  // succeeded, was cancelled or failed. A close failure is only logged.
                  wc.release();
                  if (configServer != null)
                  {
                     try
                     {
                        configServer.close();
                     }
                     catch (Exception e)
                     {
                        Helper.logErrorMessage("NewDeployAction: " + e.toString());
                     }
                  }
               }
            }
         }).start();
      }
   }

   final void updateExtensionsState(IConfigBean container)
   {
      Map components = new HashMap();

      IAttributeMap componentMap =
         (IAttributeMap)container.getAttribute(COMPONENTS);
      for (Iterator it = componentMap.values().iterator(); it.hasNext();)
      {
         IAttributeMap component = (IAttributeMap)it.next();
         String compType = ((IConfigBean)component.getAttribute(CONFIG_REF)).getConfigType().getName();
         Integer newCount = (Integer)components.get(compType);
         if (newCount == null)
         {
            newCount = new Integer(0);
         }
         components.put(compType, new Integer(newCount.intValue() + 1));
      }
      
   }

	/**
	 * Edits the component entry selected in the content pane in place and stores the container. It
	 * runs on the event dispatch thread through invokeLater.
	 */
	public static class EditDeployAction extends BasicPluginAction
	{
      final private ContainerPlugin containerPlugin;
		ITableContentPane m_contentPane;
		public EditDeployAction(ContainerPlugin containerPlugin, IConfigPlugin cplugin, ITableContentPane contentPane)
		{
			super(cplugin, "container.deploy.properties");
         this.containerPlugin = containerPlugin;
         m_contentPane = contentPane;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					IConfigServer configServer = null;
					try {
                  configServer = 
                     ConfigServerFactory.connectTransactedConfigServer(
                        containerPlugin.getPluginContext().getConnectionInfo().getDirectoryService());
						IPlugin modelPlugin = getPlugin();
						
						// The selected row's model supplies the entry's view name, which is its
						// key in the COMPONENTS map. A row must be selected for getRowModel to
						// return that model.
						String componentName = ((ConfigBeanModel)((ModelListTableModel) m_contentPane.getTable().getModel()).getRowModel(m_contentPane.getTable().getSelectedRow())).getViewName();
						
						IConfigBean configBean = (IConfigBean)configServer.loadConfigElement(modelPlugin.getPluginPath());
					
						
						IAttributeMap componentMap = (IAttributeMap)configBean.getAttribute(COMPONENTS);
						// The entry is taken from the freshly loaded bean, so the edits made by
						// the dialog change configBean directly and are persisted by storing it.
						IAttributeMap componentMapComponent = (IAttributeMap)componentMap.getAttribute(componentName);
						
	
						JPropSheetDialog editor = 
                     new ContainerDeployComponentPropSheet(MgmtConsole.getMgmtConsole(), containerPlugin.getPluginContext(), componentMapComponent.getAttributeDescription());
	
						editor.setValidator(new ContainerPlugin.DeployValidator(containerPlugin, componentMap));
	
						// The false argument opens the sheet for editing an existing entry. The
						// entry keeps its name as view name, so DeployValidator treats a
						// same-named entry with the same CONFIG_REF as itself.
						editor.editInstance(modelPlugin, new ConfigBeanModel(componentMapComponent, componentMapComponent.getAttributeDescription(), componentName), false);
						editor.setVisible(true);
	
						if (editor.getCloseCommand() == 0)
						{
							configServer.storeConfigElement(configBean);
							configServer.commit();
						}
						else
						{
							configServer.rollback();
						}
						
					} catch (Exception ex) {
						MgmtConsole.displayMessage(4, "Error deploying component.", ex, true);
					} finally {
						if (configServer != null) {
							try {
								configServer.close();
							} catch (Exception ex) {
								Helper.logErrorMessage("EditDeployAction: " + ex.toString());
							}
						}
					}
				}
			});
		}
	}

	
	/**
	 * Removes the selected component entry after a confirmation. The confirmation comes first, so
	 * a refusal opens no connection.
	 */
	static class RemoveDeployAction extends BasicPluginAction
	{
      final private ContainerPlugin containerPlugin;
		ITableContentPane m_contentPane;
		public RemoveDeployAction(ContainerPlugin containerPlugin, IConfigPlugin plugin, ITableContentPane contentPane)
		{
			super(plugin, "container.deploy.remove");
         this.containerPlugin = containerPlugin;
			m_contentPane = contentPane;
		}
	
		public void actionPerformed(ActionEvent ae)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					IConfigServer configServer = null;
					IConfigPlugin modelPlugin = (IConfigPlugin)getPlugin();
                           
					boolean okToDelete = MgmtConsole.getMgmtConsole().showConfirmDialog(
											"Are you sure you want to remove this component?",
											"Remove Component", 
											JOptionPane.QUESTION_MESSAGE, 
											JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                           
					if (okToDelete)
					{
						try
						{
							String modelName = null;
							// The row model is read before connecting. Its view name is the key
							// removed from the COMPONENTS map.
							ConfigBeanModel cbm = ((ConfigBeanModel)((ModelListTableModel) m_contentPane.getTable().getModel()).getRowModel(m_contentPane.getTable().getSelectedRow()));
							modelName = cbm.getViewName();
							
                     configServer = 
                        ConfigServerFactory.connectTransactedConfigServer(
                           containerPlugin.getPluginContext().getConnectionInfo().getDirectoryService());
							IConfigBean configBean = (IConfigBean)configServer.loadConfigElement(modelPlugin.getPluginPath());
					
						
							IAttributeMap componentMap = (IAttributeMap)configBean.getAttribute(COMPONENTS);
							
							// Removing the "DIRECTORY SERVICE" entry clears HOSTS_DS. deletePlugin
							// would otherwise still see the container as hosting it.
							if (cbm.getViewName().equals("DIRECTORY SERVICE")) {
								configBean.setAttribute(HOSTS_DS,new Boolean(false));
							}
							componentMap.removeAttribute(modelName);
                     containerPlugin.updateExtensionsState(configBean);
							// Stored and committed in one transaction. On failure the message is
							// shown and the finally block only closes the connection.
							configServer.storeConfigElement(configBean);
							configServer.commit();
						}
						catch (Exception ex)
						{
							MgmtConsole.displayMessage(4, "Error undeploying component.", ex, true);
						} 
						finally
						{
							if (configServer != null) {
								try {
									configServer.close();
								} catch (Exception ex) {
									Helper.logErrorMessage("RemoveDeployAction: " + ex.toString());
								}
							}
						}
					}
				}
			});
		}
	}
   
   /**
    * Checks a component entry from the deploy and edit sheets against the component map of the
    * container being changed.
    */
   static class DeployValidator extends ConfigBeanValidator 
   {
		private IAttributeMap m_componentMap;
      final private ContainerPlugin containerPlugin;
		public DeployValidator(ContainerPlugin containerPlugin, IAttributeMap componentMap)
		{
         this.containerPlugin = containerPlugin;
			m_componentMap = componentMap;
		}

		public void validateModelEdit(ModelObjectAdapter moa) throws ModelValidationException
		{
			super.validateModelEdit(moa);

			// String.matches applies the pattern to the whole name, so an empty name fails. A name
			// containing any character outside the class fails even if the rest matches.
			String instanceName = (String)moa.getAspectValue(ModelAspectId.forName(ConfigBeanModel.NAME.toString()));
			if (!instanceName.matches("[\\w-\\x20]+"))
			{
				throw new ModelValidationException("Invalid format name.\nAllowed alpha-numeric, '-' and space characters.");
			}

			IConfigBean newConfigBean = (IConfigBean)moa.getAspectValue(ModelAspectId.forName(CONFIG_REF.toString()));
			String configBeanTypeName = newConfigBean.getConfigType().getName();

			try
			{
				// Prevent use of protected component names by other component types
				for( int i = 0; i < ContainerDeployComponentPropSheet.PROTECTED_COMPONENT_NAME.length; i++ ) 
				{
					// A protected name is allowed only for components whose CONFIG_REF type is
					// MF_DIRECTORY_SERVICE or MF_AGENT_MANAGER. Any other component type using one
					// is rejected.
					if (instanceName.equals(ContainerDeployComponentPropSheet.PROTECTED_COMPONENT_NAME[i] ) &&
                   (!(configBeanTypeName.equals("MF_DIRECTORY_SERVICE"))
                    && !(configBeanTypeName.equals("MF_AGENT_MANAGER"))))
					{
				
						throw new ModelValidationException(ContainerDeployComponentPropSheet.PROTECTED_COMPONENT_NAME[i] + " is a protected name!");
					}
				}
			
				// A duplicate key is rejected only if the existing entry references a different
				// bean, compared by bean name. Re-saving an entry that references the same bean
				// passes.
				IAttributeMap existingAttributeMap = (IAttributeMap)m_componentMap.getAttribute(instanceName);
				IConfigBean existingConfigBean = existingAttributeMap!=null ? (IConfigBean)existingAttributeMap.getAttribute(CONFIG_REF) : null;

				if (existingAttributeMap != null && !existingConfigBean.getName().equals(newConfigBean.getName()))
				{
					throw new ModelValidationException("Component with name '"+instanceName+"' already deployed in container");
				}
			}
			catch (ModelValidationException mve)
			{
				// Validation errors pass through unchanged. Any other exception, such as a missing
				// config type, is wrapped with the instance name.
				throw mve;
			}
			catch (Exception e)
			{
				throw new ModelValidationException("Failed to validate instance name "+instanceName, e);
			}
		}
   }

   /**
    * Checks the container's primary and secondary connection settings on edit, and derives the
    * backup flag. On creation it fills in the container and domain names.
    */
   public static class ContainerValidator extends ConfigBeanValidator 
   {
      final private ContainerPlugin containerPlugin;
      public ContainerValidator(ContainerPlugin containerPlugin)
      {
         this.containerPlugin = containerPlugin;
      }
      
      public void validateModelEdit(ModelObjectAdapter moa) throws ModelValidationException
      {
         // A value counts as set only when it is non-null and not blank after trimming; "  " is
         // treated like null.
         super.validateModelEdit(moa);

         String connectionNode = (String)moa.getAspectValue(ModelAspectId.forName(CONN_NODE.toString()));
         String secondaryNodeName = (String)moa.getAspectValue(ModelAspectId.forName(SECONDARY_MANAGEMENT_NODE.toString()));
         String secondaryBrokerUrl = (String)moa.getAspectValue(ModelAspectId.forName(SECONDARY_CONN_URLS.toString()));
         Boolean tryOtherAM = (Boolean)moa.getAspectValue(ModelAspectId.forName(TRY_DS_AM_BACKUPS_ON_FAILURE.toString()));

         // A secondary connection URL is rejected when a primary management node is set, and also
         // when a secondary management node is set. A secondary management node requires a primary
         // one.
         if (connectionNode!=null && connectionNode.trim().length() > 0 &&
             secondaryBrokerUrl!=null && secondaryBrokerUrl.trim().length() > 0) 
         {
            throw new ModelValidationException("'Secondary Connection URL(s)' are NOT allowed when 'Connection Management Node' is set.");
         } 
         
         if (secondaryBrokerUrl!=null && secondaryBrokerUrl.trim().length() > 0 &&
            secondaryNodeName!=null && secondaryNodeName.trim().length() > 0) 
         {
            throw new ModelValidationException("'Secondary Management Node' not allowed when 'Secondary Connection URL(s)' are specified.");
         } 
         if (secondaryNodeName!=null && secondaryNodeName.trim().length() > 0)
         {
            if (connectionNode==null || connectionNode.trim().length() == 0)
            {
               throw new ModelValidationException("'Connection Management Node' must be defined when 'Secondary Management Node' is used.");
            } 

            if (secondaryBrokerUrl!=null && secondaryBrokerUrl.trim().length() > 0) 
            {
               throw new ModelValidationException("'Secondary Connection URL(s)' are NOT allowed when 'Secondary Management Node' is used.");            }
         }
         
         // The flag is recomputed from the secondary settings on every edit, whatever value the
         // dialog held. For example, node "N1" with secondary node "N2" and no URLs passes and
         // stores true, while empty secondary fields store false.
         boolean tryOtherAMs = false;

         if ((secondaryBrokerUrl!=null && secondaryBrokerUrl.trim().length() > 0) ||
            (secondaryNodeName!=null && secondaryNodeName.trim().length() > 0))  {
         	tryOtherAMs = true;
         }

         try {
            ConfigBeanModel cbm = (ConfigBeanModel)moa.getModelObject();
            IAttributeMap map = cbm.getData();
            // The value is written straight into the CONNECTION map of the model's data. A missing
            // map ends in the wrapped validation error below.
            IAttributeMap conn = (IAttributeMap)map.getAttribute(CONNECTION);
            conn.setAttribute(TRY_DS_AM_BACKUPS_ON_FAILURE.getLastComponent(), new Boolean(tryOtherAMs));
         } catch (Exception e) {
            throw new ModelValidationException ("Could not set TRY_DS_AM_BACKUPS_ON_FAILURE on container bean");
         }
      }

      /**
       * The names are set before the base validation runs, so that validation sees a bean whose
       * CONTAINER_NAME equals the name given in the creation dialog.
       */
      public void validateModelCreation(ModelObjectAdapter moa) throws ModelValidationException
      {
         try
         {
            ConfigBeanModel cbModel = (ConfigBeanModel)moa.getModelObject();
            IAttributeMap cbData = cbModel.getData();
            cbData.setAttribute(CONTAINER_NAME, cbModel.getViewName());
            cbData.setAttribute(DOMAIN_NAME, containerPlugin.getPluginContext().
                                  getConnectionInfo().getDomainName());
         }
         catch (Exception ex)
         {
            throw new ModelValidationException("Could not set CONTAINER_NAME on container bean");
         }
         super.validateModelCreation(moa);
      }
   	
      public void validateModelDeletion(ModelObjectAdapter moa) throws ModelValidationException
      {
         super.validateModelDeletion(moa);
      }
   }


   /**
    * Table of the container's deployed components, with columns for the referenced component, the
    * entry name and its auto start flag. Its actions are deploy editing, removal and navigation to
    * the referenced configuration.
    */
   public static class ContainerContentPane extends ConfigBeanTableContentPane 
   {
      public ContainerContentPane(ContainerPlugin containerPlugin, IPlugin plugin)
      {
         super(plugin);
         this.containerPlugin = containerPlugin;
      }

      private final ContainerPlugin containerPlugin;

      public TableColumn[] getColumns() 
      {
         // Column 0 shows the CONFIG_REF bean through a bean renderer. Column 2 renders AUTO_START
         // as yes or no. The middle column is the entry name.
         TableColumn[] columns = {
            new ConfigBeanTableColumn(0, CONFIG_REF, "Component", 50),
            new ConfigBeanTableColumn(1, "Name", 30),
            new ConfigBeanTableColumn(2, AUTO_START, "Auto Start", 20)
         };
         columns[0].setCellRenderer(new ConfigBeanTableCellRenderer(getPlugin()));
         columns[2].setCellRenderer(YesNoTableCellRenderer.getInstance());
         return columns;
      }

      /**
       * Wraps the COMPONENTS map of the plugin's current model in a model that uses the entry
       * attribute description, so each row is one component entry. On any failure the error is
       * shown and null is returned.
       */
      protected ConfigBeanModel getRowModel(IPlugin configPlugin) 
      {
         ConfigBeanModel rowModel = null;
         try {
            ConfigBeanModel configModel = 
               (ConfigBeanModel) ((IConfigPlugin) configPlugin).getModel();

            IAttributeMap componentMap =
               (IAttributeMap)configModel.getData().getAttribute(COMPONENTS);

            IAttributeDescription ad =
               configModel.getType().getAttributeDescription(
                  COMPONENTS_COMPONENT);
            rowModel = new ConfigBeanModel(componentMap, ad, COMPONENTS.getLastComponent());
         } catch (Exception e) {
            MgmtConsole.displayMessage(4, "Could not get table model.", e, false);
         }

         return rowModel;
      }

      /**
       * Navigates from the selected row to the configuration of the component it references.
       */
      static class GoToComponentAction extends BasicAction 
      {
         final private ContainerContentPane contentPane;

         public GoToComponentAction(ContainerContentPane contentPane)
         {
            this.contentPane = contentPane;
         }

         public void actionPerformed(ActionEvent event) 
         {
            JRowTable table = contentPane.getTable();
            int row = table.getSelectedRow();
            IPluginContext pluginContext = contentPane.getPlugin().getPluginContext();

            ConfigBeanModel model = 
               (ConfigBeanModel)
                ((IModelTableModel)table.getModel()).getRowModel(row);

            IConfigBean containerData =
               (IConfigBean)model.getData();
            IConfigBean componentRef =
               (IConfigBean)containerData.getAttribute(CONFIG_REF);

            String path = componentRef.getName();
            // For example, "/A/B/X_Default" becomes "/A/B".
            if (path.endsWith("_Default"))
            {
               // default instances carry an extra trailing path component
               path = path.substring(0, path.lastIndexOf('/'));
            }
            pluginContext.getWorkspace().goToConfiguration(path, true);
         }
      }

      /**
       * Menu type 5 gives the go-to-configuration item, 4 the remove item and 6 the default edit
       * item. Any other type returns null.
       */
      public JComponent[] getMenuItems(int menuType) 
      {
         JComponent[] retMe = null;
         IConfigPlugin plugin = (IConfigPlugin)getPlugin();

         switch (menuType) 
         {
            case 5:
               retMe = new JComponent[] { new JBasicMenuItem(new GoToConfigurationAction(plugin, new GoToComponentAction(this))) };
               break;
            case 4:
               retMe = new JComponent[] { new JBasicMenuItem(new RemoveDeployAction(containerPlugin, plugin, this)) };
               break;
            case 6:
               retMe = new JComponent[] { new JBasicMenuItem(getDefaultAction()) };
               break;
         }
      
         return retMe;
      }

      /**
       * The edit action is the table's default action as well as the item offered for menu type 6.
       */
      public BasicAction getDefaultAction() 
      {
         return new EditDeployAction(containerPlugin, (IConfigPlugin)getPlugin(), this);
      }
      
   } // end of ContainerContentPane


   /**
    * Turns a container without a role into a PRIMARY and creates its BACKUP clone in the same
    * parent, linking the two through their peer references.
    */
   public static class CreateBackupContainerAction extends BasicPluginAction 
   { 
		private final ContainerPlugin containerPlugin;
      public CreateBackupContainerAction(final ContainerPlugin containerPlugin, IPlugin plugin) 
		{
			super(plugin, "container.createbackup");
			this.containerPlugin = containerPlugin;
		}
	
		/**
		 * Enabled only for a concrete container, not a prototype or a prototype instance, with no
		 * fault tolerance map or an empty role. Any paired container keeps it disabled.
		 */
		public boolean isEnabled() 
      {
			ConfigBeanModel cbm = (ConfigBeanModel) getPlugin().getModel();
			if (cbm == null) {
				return false;
			}
			IConfigBean configBean = (IConfigBean) cbm.getData();
			if (configBean == null) {
				return false;
			} 
			if (configBean instanceof IConfigPrototype || configBean.isPrototypeInstance()) {
				return false;
			}
			
			IAttributeMap faultToleranceParameters = 
				(IAttributeMap) configBean.getAttribute(FAULT_TOLERANCE_PARAMETERS);
			if (faultToleranceParameters == null) {
				return true;
			}
			String role = (String) faultToleranceParameters.getAttribute(FAULT_TOLERANCE_ROLE.getLastComponent());
			if (role.length() == 0) {
				return true;
			}
			return false;
		}
		

		public void actionPerformed(ActionEvent ae)
		{
			// A container hosting the Agent Manager, the Directory Service or a broker cannot be
			// paired. The dialog only informs, and the action returns without touching the server.
			if (containerPlugin.hostsNonFTComponents()) {
				MgmtConsole.getMgmtConsole().showConfirmDialog(
										"This container hosts at least one of the following components: AM, DS, Broker or Backup Broker",
										"Can't create backup container", 
										JOptionPane.WARNING_MESSAGE, 
										JOptionPane.DEFAULT_OPTION);
				return;
			}

			IConfigServer tcs = null;
			JWaitCursor wc = new JWaitCursor(MgmtConsole.getMgmtConsole());
			try {
				IPlugin plugin = getPlugin();
				String primaryPath = plugin.getPluginPath();
				// prefix the current container name with 'Backup '
				String backupContainerName = NAME_SUFFIX + primaryPath.substring(primaryPath.lastIndexOf('/') + 1);
				// The parent path keeps its trailing '/'. For example, primary "/Containers/C1"
				// gives backup "/Containers/Backup C1".
				String backupPath = primaryPath.substring(0, primaryPath.lastIndexOf('/')) + '/';
				tcs = 
					plugin.getPluginContext().getConfigContext().getConfigServer().connectTransacted();
	
				// The primary is loaded fresh through the transacted connection, and the backup
				// starts as a clone of it, so every setting, including components, is copied.
				IConfigBean primary = (IConfigBean) tcs.loadConfigElement(((AbstractConfigPlugin)plugin)._getPluginPath());			
				IConfigBean backup = (IConfigBean) ((IAttributeMap) primary).clone();

				if ( backup != null ) {
					HashMap metaAttrs = primary.getMetaAttributes();
					// The primary's meta attributes gain EXCLUDE_TEMPLATE_TYPE. Deleting the
					// backup later removes this marker again.
					metaAttrs.put("EXCLUDE_TEMPLATE_TYPE",Boolean.TRUE);
					primary.setMetaAttributes(metaAttrs);
					backup.setName(backupPath+backupContainerName);
					backup.setAttribute(CONTAINER_NAME, backupContainerName);
					
					// The backup's meta attributes are derived from the primary's updated map
					// through convertMetaAttributes with false.
					HashMap backupMetaAttrs = (HashMap)containerPlugin.convertMetaAttributes(metaAttrs,false);
			
					backup.setMetaAttributes(backupMetaAttrs);
					
					// The backup receives a new fault tolerance map rather than the cloned one,
					// holding role BACKUP and a reference to the primary.
					IAttributeMap backupFTParams = backup.createAttributeMap(FAULT_TOLERANCE_PARAMETERS.toString());
 					backupFTParams.setAttribute(FAULT_TOLERANCE_ROLE.getLastComponent(),"BACKUP");
	
					backupFTParams.setAttribute(FAULT_TOLERANCE_PEER_REF.getLastComponent(),primary);
					backup.setAttribute(FAULT_TOLERANCE_PARAMETERS.toString(),backupFTParams);	
	
					IAttributeMap primaryFTParams = (IAttributeMap) primary.getAttribute(FAULT_TOLERANCE_PARAMETERS);
					// A primary without an existing map gets a new one. Then its role is set to
					// PRIMARY and its peer to the backup, completing the two-way link.
					if (primaryFTParams == null) {
						primaryFTParams = primary.createAttributeMap(FAULT_TOLERANCE_PARAMETERS.toString());
					}
					primaryFTParams.setAttribute(FAULT_TOLERANCE_ROLE.getLastComponent(), FT_PRIMARY_ROLE);
					primaryFTParams.setAttribute(FAULT_TOLERANCE_PEER_REF.getLastComponent(), backup);
					
					primary.setAttribute(FAULT_TOLERANCE_PARAMETERS.toString(), primaryFTParams);
	
					IConfigElement[] elements = {backup,primary};
					// Both elements are stored in one call and committed together on a transacted
					// connection.
					tcs.storeConfigElements(elements,null);
	
					if (tcs.isTransacted()) {
						tcs.commit();
					}
				}
			}
			catch (Exception e) 
			{
				MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to create backup container configuration", 
					e, true); 
			} 
			finally {
				if (tcs != null) {
					try {
						tcs.close();
					} catch (Exception e) { 
						Helper.logErrorMessage("CreateBackupContainerAction: "+e.toString());
						tcs = null;
					}
				}
			} 
			// Reached after the try block has finished, since errors from the work and from
			// closing are both caught above.
			wc.release();
	
		} 
	}

   /**
    * Jumps to the other container of a fault tolerant pair. The role given at construction only
    * selects the label.
    */
   public static class GoToFTPeerAction extends BasicPluginAction {   
		private final ContainerPlugin containerPlugin;
		
		public GoToFTPeerAction(ContainerPlugin containerPlugin, IPlugin plugin, String role) 
		{
			super(plugin, role.equals(FT_PRIMARY_ROLE) ? "container.gotobackup":"container.gotoprimary");
			this.containerPlugin = containerPlugin;		}
	
		public void actionPerformed(ActionEvent ae)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// The peer is read from the cached model. The variable named backup holds
					// whichever container is the peer, which is the primary when this one is the
					// backup.
					IConfigBean configBean = (IConfigBean)((ConfigBeanModel) getPlugin().getModel()).getData();
					IConfigBean backup = (IConfigBean)configBean.getAttribute(FAULT_TOLERANCE_PEER_REF);
					IPluginContext pluginContext = getPlugin().getPluginContext();
					
					String backupPath = backup.getName();
					pluginContext.getWorkspace().goToConfiguration(backupPath, true);
				}
			});
		}
   }

}
