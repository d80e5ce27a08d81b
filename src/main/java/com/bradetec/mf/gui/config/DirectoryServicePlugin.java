/*
 * Management console plugin for a directory service element. It defines the configuration paths
 * that the property sheet binds to, and opens that sheet with a validator that writes the
 * connection's domain name into a new bean before the base validation runs. It also adds a single
 * menu item that exports the element's configuration as an XML boot file. The export asks for a
 * target file in a save dialog that starts at a remembered base path, and stores the chosen
 * directory back into the preferences. It then works on a separate thread: it maps the plugin's
 * logical path to a storage path, asks the directory admin service for that element as XML, and
 * writes the string to the file, showing a wait cursor and reporting failures through the console.
 */
package com.bradetec.mf.gui.config;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.PreferenceManager;
import com.bradetec.ma.gui.config.BootFileChooser;
import com.bradetec.ma.gui.config.ComponentPlugin;
import com.bradetec.ma.gui.config.propsheets.ConfigBeanValidator;
import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.gui.util.JBasicMenuItem;
import com.bradetec.ma.gui.util.JWaitCursor;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IConfigPlugin;
import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;

/**
 * This is the "plug-in" to the Management Console.
 * It provides a GUI implementation of how to Create, Edit and Delete a
 * DirectoryService instance.
 */

public class DirectoryServicePlugin
	extends ComponentPlugin
{
	/**
	 * Attribute paths used as keys by the property sheet adapters and the validator; top-level
	 * paths are built from a single name.
	 */
	public static final IConfigPath DOMAIN_NAME = ConfigFactory.createConfigPath("DOMAIN_NAME");
	
	public static final IConfigPath DOMAIN_HOST_DIRECTORY = ConfigFactory.createConfigPath("HOST_DIRECTORY");
	
	public static final IConfigPath FILE_SYSTEM_STORAGE = ConfigFactory.createConfigPath("FILE_SYSTEM_STORAGE");
	
	/**
	 * Nested path built by appending a child name to a copy of a parent path, so this is
	 * FILE_SYSTEM_STORAGE followed by PASSWORD.
	 */
	public static final IConfigPath STORAGE_PASSWORD = ConfigFactory.createConfigPath(FILE_SYSTEM_STORAGE).append("PASSWORD");
	
	public static final IConfigPath FAULT_TOLERANCE_ROLE = ConfigFactory.createConfigPath("FAULT_TOLERANCE_ROLE");
    
    public static final IConfigPath FAULT_DETECTION_INTERVAL = ConfigFactory.createConfigPath("FAULT_DETECTION_INTERVAL");
    
    public static final IConfigPath SHARED_HOST_DIRECTORY = ConfigFactory.createConfigPath("SHARED_HOST_DIRECTORY");
    
    public static final IConfigPath ALLOW_UPDATES_ON_FAILOVER = ConfigFactory.createConfigPath("ALLOW_UPDATES_ON_FAILOVER");
    
    public static final IConfigPath START_ACTIVE = ConfigFactory.createConfigPath("START_ACTIVE");
    
    public static final IConfigPath CLASSPATH = ConfigFactory.createConfigPath("CLASSPATH");

    /**
     * Group under which the references to other configuration elements (backup and replication
     * connections) are appended.
     */
    public static final IConfigPath REFERENCES = ConfigFactory.createConfigPath("CONFIG_ELEMENT_REFERENCES");
    public static final IConfigPath REF_BACKUPDS = ConfigFactory.createConfigPath(REFERENCES).append("BACKUP_CONFIG_ELEMENT_REF");
    public static final IConfigPath REF_REPLICATION_CONNECTIONS = ConfigFactory.createConfigPath(REFERENCES).append("REPLICATION_CONNECTIONS_ELEMENT_REF");
    /**
     * Root of the replication settings; each path below it is REPLICATION_PARAMETERS plus one
     * child name.
     */
    public static final IConfigPath REPLICATION_PARAMETERS = ConfigFactory.createConfigPath("REPLICATION_PARAMETERS");
    public static final IConfigPath RETRY_INTERVAL = ConfigFactory.createConfigPath(REPLICATION_PARAMETERS).append("RETRY_INTERVAL");
    public static final IConfigPath PING_INTERVAL = ConfigFactory.createConfigPath(REPLICATION_PARAMETERS).append("PING_INTERVAL");
    public static final IConfigPath FAILURE_DETECTION_TIMEOUT = ConfigFactory.createConfigPath(REPLICATION_PARAMETERS).append("FAILURE_DETECTION_TIMEOUT");
    public static final IConfigPath MAX_REPLICATION_LOG_SIZE = ConfigFactory.createConfigPath(REPLICATION_PARAMETERS).append("MAX_REPLICATION_LOG_SIZE");
    public static final IConfigPath REPLICATION_TIMEOUT = ConfigFactory.createConfigPath(REPLICATION_PARAMETERS).append("REPLICATION_TIMEOUT");
    public static final IConfigPath DUAL_ACTIVE_RESOLUTION = ConfigFactory.createConfigPath(REPLICATION_PARAMETERS).append("DUAL_ACTIVE_RESOLUTION");
    public static final IConfigPath BACKUP_FAILOVER_READONLY = ConfigFactory.createConfigPath(REPLICATION_PARAMETERS).append("BACKUP_FAILOVER_READ_ONLY");
    /**
     * SSL settings sit one level deeper, so for example CIPHER_SUITE resolves to
     * REPLICATION_PARAMETERS, then SSL_PARAMETERS, then CIPHER_SUITE.
     */
    public static final IConfigPath SSL_PARAMETERS = ConfigFactory.createConfigPath(REPLICATION_PARAMETERS).append("SSL_PARAMETERS");
    public static final IConfigPath CIPHER_SUITE = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("CIPHER_SUITE");
    public static final IConfigPath PRIMARY_KEY_STORE_FILE = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("PRIMARY_KEY_STORE_FILE");
    public static final IConfigPath PRIMARY_KEY_STORE_PASSWORD = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("PRIMARY_KEY_STORE_PASSWORD");
    public static final IConfigPath BACKUP_KEY_STORE_FILE = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("BACKUP_KEY_STORE_FILE");
    public static final IConfigPath BACKUP_KEY_STORE_PASSWORD = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("BACKUP_KEY_STORE_PASSWORD");
    public static final IConfigPath PRIMARY_TRUST_STORE_FILE = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("PRIMARY_TRUST_STORE_FILE");
    public static final IConfigPath PRIMARY_TRUST_STORE_PASSWORD = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("PRIMARY_TRUST_STORE_PASSWORD");
    public static final IConfigPath BACKUP_TRUST_STORE_FILE = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("BACKUP_TRUST_STORE_FILE");
    public static final IConfigPath BACKUP_TRUST_STORE_PASSWORD = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("BACKUP_TRUST_STORE_PASSWORD");
    public static final IConfigPath HANDSHAKE_TIMEOUT = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("HANDSHAKE_TIMEOUT");
    public static final IConfigPath CLOSE_TIMEOUT = ConfigFactory.createConfigPath(SSL_PARAMETERS).append("CLOSE_TIMEOUT");
    
	/**
	 * The package-scope constructor
	 */
	DirectoryServicePlugin(IPluginContext pluginContext, String typeName, Map createAttrs)
	{
		// Passes the context, type name and creation attributes unchanged to the base plugin.
		super(pluginContext, typeName, createAttrs);
	}
	
	/**
	 * Creates and returns a property sheet for the specified component
	 */
    public JPropSheetDialog getPropSheetDialog( )
	{
		// A new dialog is built on every call from this plugin's model metadata, parented to the
		// console frame.
		final JPropSheetDialog dialog = new DirectoryServicePropSheet(MgmtConsole.getMgmtConsole(), getModelMetaData());
		// The validator is given this plugin in both arguments; the domain name it writes is read
		// through the second one.
		ConfigBeanValidator validator = new DSValidator(this, this);
		
		dialog.setValidator(validator);

		return dialog;
	}
	
	/**
	 * Validator that fills in the domain name of the current connection before the standard config
	 * bean checks run.
	 */
	static class DSValidator extends ConfigBeanValidator
	{	
		IConfigPlugin m_plugin = null;
				
		public DSValidator(DirectoryServicePlugin plugin, IConfigPlugin plugin2) 
		{
			// The stored plugin is later used to reach the plugin context and its connection info.
			m_plugin = plugin2;
		}
		
		public void validateModelCreation( ModelObjectAdapter adapter )  
			throws ModelValidationException 
		{
			try 
			{       
				// The adapter's model object must be a ConfigBeanModel wrapping an IConfigBean; a
				// failed cast here is caught below and turned into a validation error.
				ConfigBeanModel configBeanModel = (ConfigBeanModel) adapter.getModelObject();
				IConfigBean	configBean = (IConfigBean) configBeanModel.getData();
				
				String domainName = m_plugin.getPluginContext().getConnectionInfo().getDomainName();
				// Set before calling the base validation so the base checks see a domain name; any
				// value already in the bean is overwritten.
				configBean.setAttribute(DOMAIN_NAME, domainName);
				
				super.validateModelCreation(adapter);
			} 
			catch (Exception ex)
			{
				// Every exception, including a ModelValidationException thrown by the base
				// validation, is wrapped in a new ModelValidationException.
				throw new ModelValidationException(ex);
			}
		}
	}

	/**
	 * Reloads the model after the backup directory service was deleted.
	 */
	public void updateUIOnBackupDelete()
	{
		// Reloading via refresh lets the view drop data about the backup service that was just
		// removed.
		refresh();
	}

	public JComponent[] getPluginMenuItems()
	{
		// The menu holds exactly one entry, the boot file export bound to this plugin.
		JBasicMenuItem menuItem = new JBasicMenuItem(new BootFileAction(this, this));

		return new JComponent[]{ menuItem };
	}
	
	public boolean expand()
	{
		return false;
	}
	
	/**
	 * Action that saves the element's configuration as XML. The first constructor uses resource
	 * key container.bootfile and the default file name; the second lets the caller pick both and
	 * leaves owner null.
	 */
	public static class BootFileAction extends BasicPluginAction {
		private final DirectoryServicePlugin owner;
		/**
		 * Default file name, appended to the remembered base directory to seed the save dialog.
		 */
		private String fileName = "ds.xml";
		
		public BootFileAction( DirectoryServicePlugin owner, IConfigPlugin plugin ) {
			super(plugin, "container.bootfile");
			this.owner = owner;
		}

		public BootFileAction( IConfigPlugin plugin, String resourceKey, String fileName ) {
			super(plugin, resourceKey);
			this.owner = null;
			this.fileName = fileName;
		}

		/**
		 * Must be implemented by derived classes to execute the bound action.
		 * @param event
		 */
		public void actionPerformed( ActionEvent event ) {
			PreferenceManager prefs = PreferenceManager.getInstance();
			// Empty string when no base path has been saved yet, in which case the dialog starts
			// on the bare relative name ds.xml.
			String basePath = prefs.getString( "preferences.boot", "basePath", "" );
			// Plain concatenation relies on the stored base ending with a separator, which holds
			// for values saved below: base /opt/boot/ plus ds.xml gives /opt/boot/ds.xml.
			String path = basePath + fileName;
			BootFileChooser chooser = new BootFileChooser();
			chooser.setDialogTitle("Select Boot File Location");
			chooser.setSelectedFile( new File(path) );
			int result = chooser.showSaveDialog( MgmtConsole.getMgmtConsole() );
			if ( result == JFileChooser.APPROVE_OPTION ) {
				path = chooser.getSelectedFile().getPath();
				String base = path.substring(0, path.lastIndexOf(File.separator) +1 );
				prefs.setString( "preferences.boot", "basePath", base, true );
				// Export happens only on approval; cancelling leaves both the preference and the
				// file system untouched.
				exportConfig(path);
			}
		}

		/**
		 * Returns new assessment of whether the bound action should be enabled for the current array of selected model objects.
		 * @return	true if the action should be enabled, false otherwise
		 */
		public boolean isEnabled() {
			// Enabled for every selection; the action does not depend on which model objects are
			// selected.
			return true;
		}

		private void exportConfig(final String exportFn) {
			// The service call and file write run on their own thread so the console thread
			// returns at once instead of waiting on the export.
			Thread t = new Thread ( new Runnable() {
				// defining anonymous class
				public void run() {
					// The cursor is created outside the try and released in finally, so it is
					// cleared whether the export succeeds or fails.
					JWaitCursor jwc = new JWaitCursor(MgmtConsole.getMgmtConsole());
					try {
						IPluginContext pluginCtx = getPlugin().getPluginContext();
						IDirectoryAdminService directoryService = (IDirectoryAdminService)pluginCtx.getConnectionInfo().getDirectoryService();
						
						String logicalPath = getPlugin().getPluginPath();
						// The admin service is addressed by the storage form of the path, so the
						// logical plugin path is converted first.
						String storagePath = pluginCtx.getConfigContext().getConfigServer().logicalToStorage( logicalPath );
						
						// The whole element comes back as a single XML string, which is written to
						// the file as-is.
						String configXMLStr = directoryService.exportElementToXML( storagePath );
						
						// FileWriter replaces any existing file at the chosen path and uses the
						// platform default encoding.
						Writer out = new FileWriter(exportFn);
						out.write( configXMLStr );
						out.flush();
						out.close();
					} catch ( Exception e ) {
						// Any failure, whether in the lookup, the export or the write, is reported
						// to the user with the exception attached.
						MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to create boot file.", e, true );
					} finally {
						jwc.release();
					}
				}
			});
			// Returns immediately; the user hears back only when the export fails.
			t.start();
		}
	}
}
