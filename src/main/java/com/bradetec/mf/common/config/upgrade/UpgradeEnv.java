/*
 * Holds the shared state of one upgrade run: a Properties map of settings and objects,
 * per-container property maps, directory service handles, connection settings and a Utils helper
 * built with a reference back to this env. The debug flag is fixed once in the constructor.
 * connectToNewPSEDirectoryService takes the working directory and directory element from the
 * properties and opens a DirectoryService, replacing the admin and file-system handles; the
 * setters let callers supply those handles instead.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Upgrade environment: properties, utilities and directory service connections used while upgrading.
 */
public class UpgradeEnv implements IMigrationProcess
{
	/**
	 * Null until connectToNewPSEDirectoryService or the setters assign them.
	 */
	IDirectoryAdminService dsAdmin = null;
	IDirectoryFileSystemService dsFileSystem = null;
	IDirectoryService dsSource = null;
	DirectoryService dsService = null;

	String connectURL = null;
	String connectUsername = null;
	String connectPassword = null;

	String mnode = null;
	String domain = null;
	// which config to upload upgrade
	Vector upgradeConfigList = new Vector();
	Vector upgradePathList = new Vector();
	// where to write the upgrade log
	String outFile = ("." + System.getProperty("file.separator") + "Upgrade.txt");

	IDSTransaction m_curTransaction = null;
		
	Utils m_utils = null;

		// upgrade environment properties
	Properties m_upgradeEnv = new Properties();
	
	// container elements properties from ds
	HashMap m_containerProps = new HashMap();
	
	boolean m_debug = false;
	

	/**
	 * p replaces the default map; if p is null the debug flag stays false and getProp or putProp
	 * need a non-null map.
	 */
	public UpgradeEnv(Properties p)
	{
		m_upgradeEnv = p;
		
		if (m_upgradeEnv != null)
		{	
			//init debug flag
			String tmp = m_upgradeEnv.getProperty("migrate.debug");
			
			// The migrate.debug property takes precedence; the DebugAll.debug system property is
			// only a fallback.
			if (tmp == null)
			{
				tmp = System.getProperty("DebugAll.debug");			
			}
				
			if (tmp != null)
			{
				// Only "true", in any case, turns debug on; any other text leaves it false.
				m_debug = (new Boolean(tmp)).booleanValue();
			}
			
			if (isDEBUG())
			{
				System.out.println("UpgradeEnv hashtable constructor");
			}
		}
		
		m_utils = new Utils(this); 
	}
	
	public UpgradeEnv(Properties p, HashMap containerProps)
	{
		// containerProps replaces the default empty map, so getContainerProp needs it non-null.
		this(p);
		m_containerProps = containerProps;		
	}
	
	void connectToNewPSEDirectoryService() 
	throws Exception 
	{
		if (isDEBUG())
		{
			System.out.println("UpgradeEnv.createNewPSEDirectoryService called");
		}
		
		// Read with get, not getProperty, because the entries hold objects; dm.ds.element must be
		// present, since the debug line and DirectoryService both use it.
		String destDir = (String)m_upgradeEnv.get("ds.working.dir");
		IDirElement ds = (IDirElement)m_upgradeEnv.get("dm.ds.element");
				
		if (isDEBUG())
		{
			System.out.println("UpgradeEnv.createNewPSEDirectoryService for ds element " 
				+ ds.getIdentity().getName() + " to connect, destDir = " + destDir);
		}
		// open the directory service in the working directory
		dsService = new DirectoryService(ds, null, destDir, true);
		dsAdmin = dsService.getAdminService();
		dsFileSystem = dsService.getFileSystemService();
	}
		
		void setDsAdmin(IDirectoryAdminService newDsAdmin)
		{
			dsAdmin = newDsAdmin;
		}
	
		void setDsFileSystem(IDirectoryFileSystemService newDsFileSystem)
		{
			dsFileSystem = newDsFileSystem;
		}
		
		Utils getUtils()
		{
			return m_utils;
		}
		
		public boolean isDEBUG()
		{
			return m_debug;
		}
		
		public static boolean isDebugAll()
		{
			// Read from the system property on every call, separate from m_debug, which is fixed
			// at construction and can also come from migrate.debug.
			return Boolean.getBoolean("DebugAll.debug");
		}
		
		public Object getProp(String key)
		{
			return m_upgradeEnv.get(key);
		}
		
		public void putProp(String key, Object value)
		{
			m_upgradeEnv.put(key, value);
		}
		
		public Object getContainerProp(String nm, String key)
		{
			// Two-level lookup: container name, then key; an unknown container or missing key both
			// return null.
			HashMap containerHashMap = (HashMap)m_containerProps.get(nm);
			return (containerHashMap != null) ? containerHashMap.get(key) : null;
		}
}
