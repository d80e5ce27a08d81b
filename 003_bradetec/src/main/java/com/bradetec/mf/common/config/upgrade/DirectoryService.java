package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IContainerlessDS;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class DirectoryService implements IMigrationProcess
{
    // DS GATEWAY ASPECTS
    IDirectoryAdminService m_dsAdmin = null;
    IDirectoryFileSystemService m_dsFileSystem = null;
    IDirectoryService m_ds = null;
    JMSConnectorClient m_connector = null;
    
    static boolean DEBUG = 
    	( System.getProperty("DebugAll.debug", "false").equals("true") );
    
    /**
     * Opens a local ( offline ) connection to DS Storage using an element.
     * 
     * @param dsElement gives the required information about where the DS Storage is. 
     *  
     * @param absParent gives the absolute path to the parent directory for relative 
     * 					DS HOST_DIRECTORY attributes
     * 
     * @param absHostDir gives the absolute path to the DS directory, if not null
     * 
     * @throws Exception
     */
    public DirectoryService( IDirElement dsElement, String absParent, String absHostDir, boolean forceLegacy) throws Exception
    {
        openStorage(dsElement, absParent, absHostDir, forceLegacy);
    }

    /**
     * Opens a local ( offline ) connection to DS Storage using a file.
     * 
     * @param filePath gives the absolute path to ds.xml
     * 
     * @throws Exception
     */
    public DirectoryService(String filePath) throws Exception
    {
        this(filePath, null, null, false);
    }
     
    /**
     * Opens a local ( offline ) connection to DS Storage using a file.
     * If copyStorage is set, the storage directory is copied to the migration
     * temp directory, then opened; otherwise nothing is opened. The storage
     * directory is looked up from the HOST_DIRECTORY attribute relative to the
     * working directory; if it is not found there and is not an absolute path,
     * it is looked up relative to the directory of the ds.xml file.
     * 
     * @param filePath gives the absolute path to ds.xml
     * 
     * @param copyStorage if storage should be copied to the tmp migration directory
     * 
     * @throws Exception
     */
    public DirectoryService(String filePath, boolean copyStorage) throws Exception
    {
        // When copyStorage is false no storage is opened and every service field stays null, so
        // the getters return null and closeDS would fail on the cast.
        if (copyStorage)
        {
            IDirElement dsElement = getDSElement(filePath);
            IAttributeSet dsAttrs = dsElement.getAttributes();
            
            String domainName = (String)dsAttrs.getAttribute("DOMAIN_NAME");
            // A missing or empty DOMAIN_NAME falls back to "Domain1"; the same default is applied
            // in openStorage, so the copied folder and the opened domain share one name.
            if (domainName == null || domainName.length() == 0) domainName = "Domain1";
            
            String absHostDir = null;
            
            // Try to get the absolute path as the directory where the migration is run,
            // relative to the default directory naming scheme.
            absHostDir = getDomainDirectory((String)dsAttrs.getAttribute("HOST_DIRECTORY"), null,
                    absHostDir);
            File absHostFile = new File(absHostDir, domainName);
            // An absolute path that does not exist is not retried against the ds.xml folder; the
            // copy below then fails on the missing source.
            if (!absHostFile.exists() && !absHostFile.isAbsolute())
            {
            	// See if it's just a relative path from the ds.xml
            	File dsParent = (new File(filePath)).getParentFile();
            	// The whole relative path, including the domain name, is re-rooted under the
            	// ds.xml folder, e.g. "data/Domain1" next to /opt/ds/ds.xml becomes
            	// /opt/ds/data/Domain1.
            	absHostFile = new File(dsParent, absHostFile.getPath());
            	if (!absHostFile.exists())
            	{
                    throw new Exception("Unable to find " + absHostFile.getCanonicalPath() +
                            " to copy it before opening it. Make sure " +
                            "the HOST_DIRECTORY attribute is set to an absolute " +
                            "file path on this host.");
            	}
            }
            
            // If sonic.home is unset the name is null and File treats the temp base as relative,
            // so MigrationTemp lands in the working directory.
            String sonicHome = System.getProperty("sonic.home");
            File tempBase = new File(sonicHome, "MigrationTemp");
            File tempDomain = new File(tempBase, domainName);
            // Any earlier copy is removed first so files left by a previous run cannot mix with
            // the fresh copy.
            if (tempDomain.exists()) Utils.recursiveDeleteDirectory(tempDomain);
            tempDomain.mkdirs();
            
            // mkdirs returning false is not enough to fail, since the folder may already exist;
            // only its absence afterwards is an error.
            if (!tempDomain.exists())
            	throw new Exception("Unable to make directory " + tempDomain +
            			" to copy the DS storage");
            
            Utils.copyAll(absHostFile, tempDomain);
            // The temp base, not the domain folder, is passed as absHostDir because the storage
            // factory is given the domain name separately and appends it itself.
            openStorage(dsElement, null, tempBase.getCanonicalPath(), false);
        } 
    }
    
    /**
     * Opens a local ( offline ) connection to DS Storage using a file.
     * 
     * @param filePath gives the absolute path to ds.xml
     * 
     * @param absParent gives the absolute path to the parent directory for relative DS HOST_DIRECTORY attributes
     * 
     * @param absHostDir gives the absolute path to the DS directory, if not null
     * 
     * @throws Exception
     */
    public DirectoryService(String filePath, String absParent, String absHostDir, boolean forceLegacy) throws Exception
    {
    	IDirElement dsElement = getDSElement(filePath);
        openStorage(dsElement, absParent, absHostDir, forceLegacy);
    }
    
    /**
     * Reads the DS element from a ds.xml file.
     * One of the best uses for this method is to validate that the file given is a DS element.
     * 
     * @param filePath the absolute path to a ds.xml file
     * 
     * @return returns the IDirElement for the DS element
     * 
     * @throws Exception if filePath is not the absolute path to a DS element in XML
	 */
    static IDirElement getDSElement(String filePath) throws Exception {
		return ElementFactory.importElementFromXML(getXMLStringFromFile(filePath), null, "MF_DIRECTORY_SERVICE");
    }
    
    /**
     * Accepts both a primary and a backup DS element; if neither type matches, dsElement stays
     * null and the call throws NullPointerException.
     */
    static String getDSVersion(String filePath) throws Exception {
    	String xml = getXMLStringFromFile(filePath);
    	IDirElement dsElement = ElementFactory.importElementFromXML(xml, null, "MF_DIRECTORY_SERVICE");
    	if (dsElement == null) {
    		dsElement = ElementFactory.importElementFromXML(xml, null, "MF_BACKUP_DIRECTORY_SERVICE");
    	}
    	return dsElement.getIdentity().getReleaseVersion();
    }
    
    /**
     * Same primary-then-backup lookup as getDSVersion, with the same null outcome when neither
     * type matches.
     */
    static String getHostDirectory(String filePath) throws Exception {
    	String xml = getXMLStringFromFile(filePath);
    	IDirElement dsElement = ElementFactory.importElementFromXML(xml, null, "MF_DIRECTORY_SERVICE");
    	if (dsElement == null) {
    		dsElement = ElementFactory.importElementFromXML(xml, null, "MF_BACKUP_DIRECTORY_SERVICE");
    	}
    	return (String)dsElement.getAttributes().getAttribute("HOST_DIRECTORY");
    }
    
    /**
     * Opens a remote connection to a running domain to upgrade it.
     * The domain name is tested as part of the constructor by asking the
     * Directory Service for its version.
     * 
     * @param connectionUrls the JMX Connection Urls to use to connect
     * 
     * @param defaultUser the user name for the domain used for upgrade
     * 
     * @param defaultPassword the password for the domain used for upgrade
     * 
     * @param domainName the domain name to test
     * 
     * @param mnodeName the management node to use, if not null
     * 
     * @param timeoutSeconds the number of seconds to wait before giving up 
     * 						 trying to reach DS after connecting and then testing domain name
     * 
     * @throws Exception
     */
    public DirectoryService( String connectionUrls, String defaultUser, String defaultPassword,
    		String domainName, String mnodeName, int timeoutSeconds ) throws Exception
    {
		if (DEBUG) System.out.println("DirectoryService constructor for remote connection to URLs " + connectionUrls);
        m_connector = new JMSConnectorClient();

        Hashtable conDetails = new Hashtable();
        conDetails.put( "ConnectionURLs", connectionUrls );
        conDetails.put( "DefaultUser", defaultUser );
        if ( defaultPassword != null )
        {
            conDetails.put( "DefaultPassword", defaultPassword );
        }

        // Timeout is given in seconds here and converted to milliseconds, e.g. the default 60
        // becomes 60000.
        m_connector.setRequestTimeout( timeoutSeconds * 1000 );
        
        JMSConnectorAddress address = new JMSConnectorAddress( conDetails );

		if (DEBUG) System.out.println("DirectoryService constructor, mnode == " + mnodeName);
        if ( mnodeName != null )
            address.setManagementNode( mnodeName );

        // The connect wait is fixed at 40000 ms, separate from the request timeout set above.
        String result = m_connector.connect( address, 40000 );
		if (DEBUG) System.out.println("DirectoryService constructor, connect result == " + result);
		
		// The DS MBean name is built as "<domain>.DIRECTORY SERVICE:ID=DIRECTORY SERVICE"; a wrong
		// domain name gives a name nobody answers, which shows up only as a timeout.
		String name = domainName + ".";
        name += "DIRECTORY SERVICE:ID=DIRECTORY SERVICE";

        ObjectName dsAdminObject = new ObjectName( name );
        DirectoryServiceProxy proxy = new DirectoryServiceProxy( m_connector, dsAdminObject );
        m_dsFileSystem = proxy;
        
		if (DEBUG) System.out.println("DirectoryService constructor, testing domain name with m_dsFileSystem.getDirectoryServiceVersion");
        try
        {
            // This version call is only a probe that the domain name is right; its result is
            // discarded.
            m_dsFileSystem.getDirectoryServiceVersion();
        }
        catch (ProxyRuntimeException proxy_e)
        {
        	// The connector is dropped before rethrowing so a failed constructor leaves no open
        	// connection.
        	m_connector.disconnect();
        	if (proxy_e.getCause() instanceof InvokeTimeoutException) {
                MigrationException e = 
                	new MigrationException("The Directory Service could not be reached. Check " +
                		"that you have used the correct domain name.");
                e.initCause(proxy_e);
                throw e;
        	} 
        	else throw proxy_e;
        }
        
        // m_dsAdmin is set only after the probe succeeds, while m_ds stays null for remote
        // connections.
        m_dsAdmin = proxy;
        
		if (DEBUG) System.out.println("Finished with remote connection");
    }
    public DirectoryService( String connectionUrls, String defaultUser, String defaultPassword,
    		String domainName, String mnodeName ) throws Exception {
    	// Defaults the request timeout to 60 seconds.
    	this(connectionUrls, defaultUser, defaultPassword, domainName, mnodeName, 60);
    }
    
    /**
     * Opens a remote connection to a running domain to upgrade it.
     * 
     * @param connectionUrls the JMX Connection Urls to use to connect
     * 
     * @param defaultUser the user name for the domain used for upgrade
     * 
     * @param defaultPassword the password for the domain used for upgrade
     * 
     * @param domainName the domain name to test
     * 
     * @throws Exception
     */
    public DirectoryService( String connectionUrls, String defaultUser, String defaultPassword,
    		String domainName ) throws Exception
    {
    	this(connectionUrls, defaultUser, defaultPassword, domainName, null);
    }
    
    private void openStorage(IDirElement dsElement, String absParent, String absHostDir, boolean forceLegacy)
    throws Exception {
		String pseOrFs = "PSE_STORAGE";
		
		IAttributeSet dsAttrs = dsElement.getAttributes();
        
		if (DEBUG) System.out.println("upgrade.DirectoryService constructor for DS Element " + 
				dsElement.getIdentity().getName() + " absParent = " + absParent +
				", absHostDir = " + absHostDir + ", working directory == " +
				(new File(".")).getCanonicalPath());
		
        String domainName = (String)dsAttrs.getAttribute("DOMAIN_NAME");
		if (domainName == null || domainName.length() == 0) domainName = "Domain1";
		
		String dir = getDomainDirectory((String)dsAttrs.getAttribute("HOST_DIRECTORY"), absParent, absHostDir);
		
		// Release "101" elements use the file-system store unless forceLegacy asks for the PSE
		// store; every other release uses PSE.
		if (!forceLegacy && dsElement.getIdentity().getReleaseVersion().equals("101")) {
			pseOrFs = "FS_STORAGE";
		}
		
		// Get the password from the element
		Object fsStorage =  dsAttrs.getAttribute("FILE_SYSTEM_STORAGE");
		String pse_directory = null;
		if (fsStorage == null) {
			throw new MFRuntimeException( 
					"Bad Directory Service Configuration - must contain FILE_SYSTEM_STORAGE.");
		}
		else {
			if (!(fsStorage instanceof IAttributeSet)) {
				throw new MFRuntimeException( 
						"Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set.");
			}
			pse_directory = (String)((IAttributeSet)fsStorage).getAttribute("PASSWORD");
		}
		
		// add the storage info to the hashtable
		Hashtable dsAttributes = new Hashtable();
		dsAttributes.put("STORAGE_TYPE_ATTRIBUTE", pseOrFs);
		
		if (DEBUG) System.out.println("DirectoryService constructor connecting to storage in " + dir);
		dsAttributes.put("HOST_DIRECTORY_ATTRIBUTE", dir);
		// An empty password is treated like none and not passed to the factory.
		if (pse_directory != null && pse_directory.length() != 0)
			dsAttributes.put("PASSWORD", pse_directory);
		
		DirectoryServiceFactory dsFactory = new DirectoryServiceFactory(dsAttributes);
		m_ds = dsFactory.createDirectoryService(domainName);
		// One local instance serves as file-system, admin and raw service, which closeDS relies on
		// when it casts m_dsAdmin.
		m_dsFileSystem = m_ds;
		m_dsAdmin = m_ds;
		
		if (DEBUG) System.out.println("upgrade.DirectoryService constructor end");
    }
    
    /**
     * Gets the DirectoryServiceFileSystemService created.
     * 
     * @return returns the service
     */
    public IDirectoryFileSystemService getFileSystemService() {
    	return m_dsFileSystem;
    }
    /**
     * Gets the DirectoryServiceAdminService created.
     * 
     * @return returns the service
     */
    public IDirectoryAdminService getAdminService() {
    	return m_dsAdmin;
    }
    /**
     * Gets the DirectoryService created.
     * 
     * @return returns the service
     */
    public IDirectoryService getDirectoryService() {
    	return m_ds;
    }
    /**
     * Closes out any client or storage opened.
     */
    public void closeDS() throws Exception {
    	// A remote connection is closed through its connector; otherwise the local storage is
    	// closed through the admin service.
    	if (m_connector != null) {
    		System.out.println("DirectoryService closing the connector");
    		m_connector.disconnect();
    		m_connector = null;
    	} 
    	else {
    		((IContainerlessDS)m_dsAdmin).close();
    	}
    }
    
    /**
     * An explicit absHostDir always wins; otherwise HOST_DIRECTORY is used, with "." when it is
     * empty.
     */
    public static String getDomainDirectory(String dsHostDir, String absParent, String absHostDir) throws Exception
    {
        String dir = absHostDir;
        if (dir == null)
        {
            // Fall back to the HOST_DIRECTORY of the DirectoryService element
            dir = dsHostDir;
            if (dir == null || dir.length() == 0) dir = ".";
        	File dirFile = new File(dir);
            if (!dirFile.isAbsolute() && absParent != null) {
            	// Only the last path segment of a relative HOST_DIRECTORY is kept under absParent,
            	// e.g. "a/b" with parent /x becomes /x/b.
            	File absolutePath = new File(absParent, dirFile.getName());
                dir = absolutePath.getCanonicalPath();
            }
        }
        return dir;
    }
    
    /**
     * Invokes shutdown on a container, and waits for it to shutdown.
     * Also closes the directory service connection
     * if you shutdown the DS container.
     * 
     * @param containerName full ObjectName of container to shutdown
     * 
     * @param timeToKill not used; the wait is limited to three minutes
     * 
     * @return returns True if the container was fully shut down within the wait,
     * 			or False otherwise
     * 
     * @throws Exception
     */
    public boolean shutdownContainer(String containerName, long timeToKill) throws Exception
    {
		if (DEBUG) System.out.println("DirectoryService.shutdownContainer Invoking shutdown for " + containerName);
		ObjectName containerService = new ObjectName(containerName);
		// Requires a remote connection; on a local instance m_connector is null.
		m_connector.invoke(containerService, "shutdown", new Object[0], new String[0]);
		
		long startTime = System.currentTimeMillis();
		boolean shutTotally = (! pingContainer(containerName) ) ? true : false;
		long runTime = System.currentTimeMillis() - startTime;
		// wait at most three minutes for the container to go away
		while (!shutTotally && runTime < 180000) {
			if (DEBUG) System.out.println("DirectoryService.shutdownContainer Waiting for the container to completely shutdown");
			Thread.sleep(5000); // give it time to shutdown
			shutTotally = (! pingContainer(containerName) ) ? true : false;
			runTime = System.currentTimeMillis() - startTime;
		}
		
		if ( ! shutTotally ) {
			return false;
		}
		
		// Close out the DS if DS was just shutdown
		if (containerName.indexOf("DIRECTORY SERVICE") > -1) closeDS();
		
		return true;
    }
    
    /**
     * Invokes restart on a container, and waits for it to completely start.
     * 
     * @param containerName full ObjectName of the container to restart
     * 
     * @param serviceName full ObjectName of the Container service component in 
     * 			one of the services under the container
     * 
     * @throws Exception
     */
    public void restartContainer(String containerName, String serviceName) throws Exception
    {
		if (DEBUG) System.out.println("Invoking restart for " + containerName);
		ObjectName containerService = new ObjectName(containerName);
		// The listener is registered before restart is invoked so a quick startup notification is
		// not missed.
		StartupListener listener = subscribeToStartup(containerName, serviceName);
		m_connector.invoke(containerService, "restart", 
				new Object[0], new String[0]);
		// Waits with no upper bound; if a matching startup notification never arrives this loop
		// never returns.
		while (!listener.isStarted()) {
			if (DEBUG) System.out.println("restartContainer waiting for notification .....");
			Thread.sleep(3000);
		}
    }
    
    /**
     * PINGS container service and returns if 
     * container service responded to one.
     * 
     * @param containerName full ObjectName of container's Container Service component to ping
     * 
     * @return returns True if the container is running, or False if not
     * 
     * @throws Exception if something goes really wrong
     */
    public boolean pingContainer(String containerName) throws Exception
    {
		// handles pinging after DM has been removed
		System.out.println("Pinging container " + containerName + "...");
		// After closeDS drops the connector, every ping reports not running.
		if (m_connector == null) {
			System.out.println("Pinging container " + containerName +
					"...done, because the DM is not running");
			return false;
		}
		
		boolean sucess = false;
		String ping = "Are you there";
		ObjectName containerService = new ObjectName(containerName);
		try {
			String jmxRet = (String)m_connector.invoke(
					containerService, "ping", new Object[] {ping}, 
	                 new String[] {String.class.getCanonicalName() });
			// The container is counted as running only if it echoes the exact ping text back.
			if (jmxRet.equals(ping)) { sucess = true; }
		}
		catch (Exception e) {
			// any failure means the container is not running
		}
		
		if (sucess) {
			System.out.println("Pinging container " + containerName +
					"...done; container is running");
		}
		else {
			System.out.println("Pinging container " + containerName +
					"...done; container is not running");
		}
		
		return sucess;
    }

	/**
	 * Uses ds.xml's element attributes to get the file system storage region attributes.
	 * 
	 * @param filePath absolute path to ds.xml
	 * 
	 * @return returns an attribute set for the DS element
	 * 
	 * @throws Exception if the file cannot be found
	 */
    public static IAttributeSet getDSAttributes(String filePath) throws Exception {
    	String xml = getXMLStringFromFile(filePath);
    	IDirElement dsElement = ElementFactory.importElementFromXML(xml, null, "MF_DIRECTORY_SERVICE");
    	if (dsElement == null) {
    		dsElement = ElementFactory.importElementFromXML(xml, null, "MF_BACKUP_DIRECTORY_SERVICE");
    	}
    	return dsElement.getAttributes();
    }
    
	/**
	 * Reads a file as a String.
	 * 
	 * @param filePath absolute path to a file
	 * 
	 * @return returns the file as a string
	 * 
	 * @throws Exception if something fails
	 */
    public static String getXMLStringFromFile(String filePath) throws Exception {
		FileInputStream in = new FileInputStream(filePath);
		// Reads the whole file in one call sized by available(), which for a local file is usually
		// its length; the bytes are decoded with the platform default charset.
		byte[] returnArray = new byte[in.available()];
		in.read(returnArray);
		in.close();
		return new String(returnArray);
    }
    
    /**
     * Subscribes a listener to the container's startup notifications.
     * The listener is marked as started once a startup notification
     * arrives whose container name is a prefix of the given container name.
     * 
     * @param containerName full ObjectName for the container
     * 
     * @param containerObject known ObjectName of an internal MBean in the
     * 			container that can be used to subscribe
     * 
     * @return returns a listener useful for checking if a container has the given ObjectName
     * 
     * @throws Exception if anything fails
     */
    public StartupListener subscribeToStartup(String containerName, String containerObject) throws Exception {
        NotificationFilterSupport filter = new NotificationFilterSupport();
        filter.enableType("system.state.Startup");
		ObjectName oName = new ObjectName(containerObject);
		StartupListener listener = new StartupListener(containerName);
        m_connector.addNotificationListener(oName, listener, filter, "");
        if (DEBUG) System.out.println("subscribeToSTartup added notification listener on object " +
    			oName.getCanonicalName());
        return listener;
    }
    
    private static final class StartupListener implements NotificationListener {
    	private String m_containerName;
    	/**
    	 * Written by the notification thread and read by the waiting loop; the field is not
    	 * volatile.
    	 */
    	private boolean m_started = false;
    	
    	public StartupListener(String containerName) {
            
			if (DEBUG) System.out.println("StartupListener will be looking for container " + containerName +
			        " in the notification");
			
    		m_containerName = containerName;
    	}
    	
		public void handleNotification(Notification notification, Object handback) {
			if (DEBUG) System.out.println("StartupListener.handleNotification called");
            
			// The filter passed when subscribing already limits the type; this check repeats it
			// inside the handler.
			if(notification.getType().equals("system.state.Startup")) {
				if (DEBUG) System.out.println("StartupListener.handleNotification got system.state.Startup");
                
                String notifyContainerName =
                    (String)( (INotification)notification).getAttributes().get( "Container" );

				if (DEBUG) System.out.println("StartupListener.handleNotification " +
						"containerName == " + notifyContainerName + " will compare to " +
						m_containerName);
			        
                // A match is a prefix test of the expected name against the reported name, so a
                // short reported name, such as a bare domain prefix, also counts as started.
                if(m_containerName.startsWith(notifyContainerName)) {
                    m_started = true;
                }
            }
		}
		
		public boolean isStarted() {
			return m_started;
		}
    	
    }
}
