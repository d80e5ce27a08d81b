/*
 * Opens a Directory Service for the migration code in one of two modes: locally, by reading a DS
 * XML config, resolving its storage directory and building the service through
 * DirectoryServiceFactory, or remotely, by connecting a JMSConnectorClient and wrapping the DS
 * MBean in a proxy. Either way the file-system and admin views are reached through the getters.
 * m_ds is set only in local mode and m_connector only in remote mode, and closeDS picks its
 * teardown from which one is present. Shutdown and restart invoke operations through m_connector,
 * so they need the remote mode, while pingContainer simply reports false without it. Static
 * helpers read DS XML files into elements, versions and attribute sets.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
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

/**
 * Gives access to a Directory Service, either by opening its storage locally
 * or by connecting to a running one remotely.
 */
public class DirectoryService implements IMigrationProcess
{
    /**
     * Admin view of the DS: the factory-built service in local mode, or the proxy in remote mode,
     * where it is set only after the proxy has passed the version probe.
     */
    IDirectoryAdminService   m_dsAdmin   = null;
    /**
     * File-system view; in remote mode it is set to the proxy before the probe, so that the probe
     * can call through it.
     */
    IDirectoryFileSystemService m_dsFileSystem = null;
    /**
     * Set only by openStorage; it stays null for remote connections, so getDirectoryService
     * returns null then.
     */
    IDirectoryService m_ds = null;
    /**
     * Non-null only while a remote connection is open; closeDS clears it after disconnecting,
     * which makes pingContainer report false from then on.
     */
    JMSConnectorClient m_connector = null;
    
    /**
     * Read once at class load; true only when the system property DebugAll.debug is exactly
     * "true", and it gates all the extra console tracing.
     */
    static boolean DEBUG = System.getProperty("DebugAll.debug", "false").equals("true");

    /**
     * Constructor using the specified config element for the DS settings
     */
    public DirectoryService(IDirElement dsElement, String absParent, String absHostDir,
            boolean newPSE) throws Exception
    {
        // Resolves the storage directory from absHostDir, absParent and HOST_DIRECTORY, then opens
        // the storage in place without copying it.
        openStorage(dsElement, absParent, absHostDir, newPSE);
    }
    
    /**
     * Constructor using the DS settings from the given DS xml file.
     */
    public DirectoryService(String dsXmlFile) throws Exception
    {
        // With both overrides null and newPSE false, the location comes from the XML and the
        // element's release version picks the storage type.
        this(dsXmlFile, null, null, false);
    }

    /**
     * If copyStorage is true, then we copy the DS storage area over to
     * the sonic.home/MigrationTemp area and open the copy.
     */
    public DirectoryService(String dsXmlFile, boolean copyStorage) throws Exception
    {
        // When copyStorage is false nothing is opened and every service field stays null.
        if (copyStorage)
        {
            // having the DS open during migration gives us trouble.  We will create a copy of
            // the DS directory and work on it.
            IDirElement dsElement = DirectoryService.getDSElement(dsXmlFile);
        
            IAttributeSet dsAttributes = dsElement.getAttributes();
            String domainName = retrieveDomainName(dsAttributes);
            
            // -- first we need to determine the home directory of this DS

            String directory   = null;
            String dirFromDsXml = ((String)dsAttributes.getAttribute("HOST_DIRECTORY"));

            // Passing null for both overrides returns HOST_DIRECTORY itself, or "." when it is
            // missing or empty.
            directory = getDomainDirectory( dirFromDsXml, null, null );
            
            // the DS actual storage directory is directory + domainName
            File copyFolderFrom = new File( directory, domainName );
            // Example: HOST_DIRECTORY "ds" and domain Domain1 give ds/Domain1 against the working
            // directory; if that is absent and the XML is /cfg/ds.xml, the retry below uses
            // /cfg/ds/Domain1.
            if( !copyFolderFrom.exists() && !copyFolderFrom.isAbsolute() )
            {
                // if the directory name fails the exists() test (and is not an absolute
                // path to begin with) try it as a path relative to the DS xml config.
                File dsXmlParentDir = ( new File(dsXmlFile) ).getParentFile();
                copyFolderFrom = new File( dsXmlParentDir, copyFolderFrom.getPath() );
                
                if( !copyFolderFrom.exists() )
                {
                    throw new Exception("Unable to find "+copyFolderFrom.getCanonicalPath()+" to copy it before opening it. " +
                            "Make sure the HOST_DIRECTORY attribute is set to an absolute file path on this host.");
                }
            }
    
            // create the copy directory
            String sonicHome = System.getProperty("sonic.home");
            // If sonic.home is unset, the parent is null and MigrationTemp resolves against the
            // working directory.
            File copyTo = new File(sonicHome, "MigrationTemp");
            File copyFolderTo = new File(copyTo, domainName);
            // Clearing an earlier copy first keeps files left by a previous run from mixing with
            // this copy.
            if(copyFolderTo.exists())
            {
                // blow it away
                Utils.recursiveDeleteDirectory(copyFolderTo);
            }
            copyFolderTo.mkdirs();
            // mkdirs returns false both on failure and when the directory already exists, so
            // existence is checked instead of its return value.
            if(!copyFolderTo.exists())
            {
                throw new Exception("Unable to make directory "+copyFolderTo+" to copy the DS storage");
            }
            
            Utils.copyAll(copyFolderFrom, copyFolderTo);
        
            // absHostDir is MigrationTemp rather than the domain folder, because the factory is
            // given the domain name and the copy lives at MigrationTemp/domainName; newPSE false
            // lets the release version pick the storage type.
            openStorage(dsElement, null, copyTo.getCanonicalPath(), false);   
        }
    }
    
    /**
     * Constructor using the specified xml file for the DS settings except override
     * the DS location.
     */
    public DirectoryService(String dsXmlFile, String absParent, String absHostDir,
            boolean newPSE) throws Exception
    {
        openStorage(getDSElement(dsXmlFile), absParent, absHostDir, newPSE);
    }
    

    /**
     * Constructor to connect to a DS using the given connection URL and username.
     */
    public DirectoryService(String url, String username, String password,
            String domain, String mnode, int rt) throws Exception
    {
        if (DEBUG) {
            System.out.println("DirectoryService constructor for remote connection to URLs " + url);
        }
        m_connector = new JMSConnectorClient();
        
        Hashtable<String,String> env = new Hashtable<String,String>();
        
        // The password entry is left out entirely when no password is given.
        env.put("ConnectionURLs", url);
        env.put("DefaultUser", username);
        if (password != null) {
            env.put("DefaultPassword", password);
        }
        // rt is in seconds; for example, the default 60 from the shorter constructors becomes a
        // 60000 ms request timeout.
        m_connector.setRequestTimeout(rt * 1000);
        JMSConnectorAddress address = new JMSConnectorAddress(env);
        if (DEBUG) {
            System.out.println("DirectoryService constructor, mnode == " + mnode);
        }
        // Set only when given; a null mnode leaves the address as built from env.
        if (mnode != null) {
            address.setManagementNode(mnode);
        }
        // connect with a 40 second timeout
        
        String connectString = m_connector.connect(address, 40000);
        
        if (DEBUG) {
            System.out.println("DirectoryService constructor, connect result == " + connectString);
        }

        // -- create a proxy for the DS 

        String dsName = domain+".DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
        // For domain Domain1 the name is Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE; the probe
        // below is the first call that uses it.
        DirectoryServiceProxy proxy = new DirectoryServiceProxy(m_connector, new ObjectName(dsName));
        
        // verify that there is a domain with the name given.
        m_dsFileSystem = proxy;
        if (DEBUG) {
            System.out.println("DirectoryService constructor, testing domain name with m_dsFileSystem.getDirectoryServiceVersion");
        }
        try
        {
            // The result is discarded; the call only tests that a DS answers under this object
            // name.
            m_dsFileSystem.getDirectoryServiceVersion();
        }
        catch (ProxyRuntimeException proxyE)
        {
            // no reason to leave the connection open now
            m_connector.disconnect();
            
            Throwable cause = proxyE.getCause();
            // Only a timeout cause becomes the domain-name MigrationException, with the proxy
            // exception kept as its cause; any other proxy failure is rethrown unchanged after the
            // disconnect.
            if (cause instanceof InvokeTimeoutException)
            {
                MigrationException migrationE = 
                    new MigrationException("The Directory Service could not be reached. Check that you have used the correct domain name.");
                migrationE.initCause(proxyE);
                throw migrationE;
            }
            else
            {
                // we will let the caller deal with the exception
                throw proxyE;
            }
            
        }
        // Assigned only after the probe succeeds, so a fully constructed remote instance has both
        // views pointing to the same proxy.
        m_dsAdmin = proxy;
        if (DEBUG) {
            System.out.println("Finished with remote connection");
        }
    
    }

    /**
     * Same connection with a 60 second request timeout.
     */
    public DirectoryService(String url, String username, String password,
            String domain, String mnode) throws Exception
    {
        this(url, username, password, domain, mnode, 60);
    }

    /**
     * Same connection with no management node and the 60 second request timeout.
     */
    public DirectoryService(String url, String username, String password,
            String domain) throws Exception
    {
        this(url, username, password, domain, null);
    }
    
    /**
     * Opens a DS.  Uses absHostDir as the storage directory if it is not null,
     * otherwise absParent/last name of HOST_DIRECTORY if HOST_DIRECTORY is relative
     * and absParent != null, otherwise the directory listed in the DS xml.
     * 
     */
    private void openStorage(IDirElement dsElement, String absParent, String absHostDir,
            boolean newPSE) throws Exception
    {
        // Default storage type; replaced below only for an existing store whose element has
        // release version "101".
        String storageType = "PSE_STORAGE";
        IAttributeSet dsAttributes = dsElement.getAttributes();
        
        if (DEBUG) {
            System.out.println("upgrade.DirectoryService constructor for DS Element " + dsElement.getIdentity().getName() +
                    " absParent = " + absParent + ", absHostDir = " + absHostDir +
                    ", working directory == " + (new File(".")).getCanonicalPath());
        }
        
        // Falls back to Domain1 when DOMAIN_NAME is absent or empty.
        String domainName = retrieveDomainName(dsAttributes);
        
        // -- first we need to determine the home directory of this DS if we
        // aren't already passed a value.

        String directory   = null;
        String dirFromDsXml = ((String)dsAttributes.getAttribute("HOST_DIRECTORY"));

        // With both overrides null, as the single-argument constructor passes, HOST_DIRECTORY is
        // used as is, resolved against the working directory if it is relative.
        directory = getDomainDirectory( dirFromDsXml, absParent, absHostDir );
        
        // newPSE forces PSE_STORAGE; otherwise only release version "101" selects FS_STORAGE.
        if (!newPSE && (dsElement.getIdentity().getReleaseVersion()).equals("101"))
            storageType = "FS_STORAGE";

        // The nested FILE_SYSTEM_STORAGE set is required even though only its PASSWORD is read; a
        // missing or non-set value stops the open with MFRuntimeException before anything is
        // created.
        Object tmp = dsAttributes.getAttribute("FILE_SYSTEM_STORAGE");
        if ((tmp == null)) 
        {
            throw new MFRuntimeException(
                "Bad Directory Service Configuration - must contain " +
                "FILE_SYSTEM_STORAGE" + ".");
        }

        if (!(tmp instanceof IAttributeSet)) 
        {
            throw new MFRuntimeException(
                "Bad Directory Service Configuration - " +
                "FILE_SYSTEM_STORAGE" +
                " must be an attribute set.");
        }

        String password = (String)((IAttributeSet)tmp).getAttribute("PASSWORD");
    
        // ok now open _after_ copying if necessary
        Hashtable<String,String> directoryEnv = new Hashtable<String,String>();
        directoryEnv.put("STORAGE_TYPE_ATTRIBUTE", storageType);
        if (DEBUG) {
            System.out.println("DirectoryService constructor connecting to storage in " + directory);
        }
        directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", directory);
        
        // A null or empty password leaves the PASSWORD key out of the factory environment.
        if (password != null && password.length()!= 0)
        {
        	directoryEnv.put("PASSWORD",password);	
        }
        
        DirectoryServiceFactory factory =
        	new DirectoryServiceFactory(directoryEnv);

        // The same object then backs all three views, so closing it through closeDS closes every
        // view at once.
        m_ds = factory.createDirectoryService(domainName);
        m_dsFileSystem = m_ds;
        m_dsAdmin = m_ds;

        if (DEBUG) {
            System.out.println("upgrade.DirectoryService constructor end");
        }
    }
    
    /**
     * Reads DOMAIN_NAME, treating a missing or empty value as Domain1, so the copy and open paths
     * agree on the storage folder name.
     */
    private static String retrieveDomainName( IAttributeSet dsAttributes )
    {
        String domainName = (String)(dsAttributes.getAttribute(
                 "DOMAIN_NAME"));
        
        if (domainName == null || domainName.length() == 0)
            domainName =  "Domain1";
        
        return domainName;
    }
    
    
    /**
     * Returns null when the copy constructor was used with copyStorage false.
     */
    public IDirectoryFileSystemService getFileSystemService()
    {
        return m_dsFileSystem;
    }
    
    public IDirectoryAdminService getAdminService()
    {
        return m_dsAdmin;
    }

    /**
     * Null for remote connections, where only the proxy-backed views are set.
     */
    public IDirectoryService getDirectoryService()
    {
        return m_ds;
    }

    /**
     * Picks the teardown by mode: a non-null connector means a remote connection, which is
     * disconnected and cleared; otherwise the local service is closed, which requires it to
     * implement IContainerlessDS.
     */
    public void closeDS() throws Exception
    {
        if ( m_connector != null )
        {
            System.out.println("DirectoryService closing the connector");
            m_connector.disconnect();
            m_connector = null;
        }
        else
        {
            ((IContainerlessDS)(m_dsAdmin)).close();
        }
    }

    
    /**
     * Determines the domain directory from the host directory attribute,
     * absParent and absHostDir.
     */
    public static String getDomainDirectory(String host_directoryParam, 
        String absParent, String absHostDir) throws Exception
    {
        String host_directory = host_directoryParam;
        // An explicit absHostDir wins and is returned exactly as given, without canonicalizing.
        if (absHostDir != null)
            return absHostDir;
        
        // A missing or empty HOST_DIRECTORY means the current directory.
        if (host_directory == null || host_directory.length() == 0)
            host_directory = ".";
        
        File hostDirFile = new File(host_directory);
        
        // Only the last path element of a relative HOST_DIRECTORY is kept: data/ds with absParent
        // /opt/mig gives /opt/mig/ds, and "." gives /opt/mig itself after canonicalizing; absolute
        // paths are returned unchanged.
        if (!hostDirFile.isAbsolute() && absParent != null)
        {
            // assume the last filename in host_directory is a subdirectory of
            // absParent
            return (new File( absParent, hostDirFile.getName() )).getCanonicalPath();
        }
        // else is just host_directory
            
       return host_directory;
    }

    /**
     * Imports only MF_DIRECTORY_SERVICE elements, unlike retrieveDsConfig, which also accepts the
     * backup type.
     */
    static IDirElement getDSElement( String dsXml )
        throws Exception
    {
        // ---- import the given configuration.
        String xmlString = getXMLStringFromFile(dsXml);
        IDirElement dsConfig = ElementFactory.importElementFromXML( xmlString, null,
            "MF_DIRECTORY_SERVICE" );
        
        return dsConfig;
    }
    
    /**
     * Release version of the DS or backup DS element; openStorage compares the same value against
     * "101" to choose the storage type.
     */
    static String getDSVersion( String dsXml )
        throws Exception
    {
        String xmlString = getXMLStringFromFile(dsXml);
        IDirElement dsConfig = retrieveDsConfig(xmlString);
        
        return dsConfig.getIdentity().getReleaseVersion();
    }
    
    /**
     * Raw HOST_DIRECTORY value, unresolved; getDomainDirectory does the resolution.
     */
    static String getHostDirectory( String dsXml )
        throws Exception
    {
        String xmlString = getXMLStringFromFile(dsXml);

        IDirElement dsConfig = retrieveDsConfig(xmlString);
        IAttributeSet topSet = dsConfig.getAttributes();

        return (String)topSet.getAttribute("HOST_DIRECTORY");
    }

    /**
     * Needs a remote connection. Returns false if the container still answers pings after about
     * 180 seconds, checked every 5 seconds; the first check is made right after the shutdown
     * invoke.
     */
    public boolean shutdownContainer(String containerObjectName, long howLong) throws Exception
    {
        if (DEBUG) {
            System.out.println("DirectoryService.shutdownContainer Invoking shutdown for " + containerObjectName);
        }
        ObjectName containerObject = new ObjectName(containerObjectName);
        m_connector.invoke(containerObject, "shutdown" , new Object[] { }, new String[] { });
            
        // ping every 5 seconds and return false if the container is still running
        // after 180 seconds.
        long originalTime = System.currentTimeMillis();
        boolean shutdown = !pingContainer(containerObjectName);
        long counter = System.currentTimeMillis()-originalTime;
        // Elapsed time is measured from before the first ping, so a check at 178 s still allows
        // one more 5 s sleep and a final ping at about 183 s.
        while (!shutdown && (counter < 180000)) {
            if (DEBUG) {
                System.out.println("DirectoryService.shutdownContainer "+
                        "Waiting for the container to completely shutdown");
            }
            Thread.sleep(5000);
            shutdown = !pingContainer(containerObjectName);
            counter = System.currentTimeMillis()-originalTime;
        }
        if (!shutdown)
            return false;
        
        // if it is the DS, close all our connections also
        if (containerObjectName.indexOf("DIRECTORY SERVICE") > -1)
        {
            closeDS();
        }
        return true;
        
    }

    /**
     * Needs a remote connection; AMObjectName is the object the startup listener registers on.
     * Blocks, polling every 3 seconds, until the listener reports startup of this container.
     */
    public void restartContainer(String containerObjectName, String AMObjectName)
        throws Exception
    {
        if (DEBUG) {
            System.out.println("Invoking restart for " + containerObjectName);
        }
        ObjectName containerObject = new ObjectName(containerObjectName);
        // warning : possible race condition if container is already up
        // before you get to invoke the restart and the subscriber is added.
        
        StartupListener listener = subscribeToStartup(containerObjectName, AMObjectName);
        
        // Invoked only after the listener is registered, so a startup notification sent right
        // after the restart is not missed.
        m_connector.invoke(containerObject, "restart" , new Object[] { }, new String[] { });
            
        while (!listener.isStarted())
        {
            if (DEBUG) {
                System.out.println("restartContainer waiting for notification .....");
            }
            Thread.sleep(3000);
        }
    }

    /**
     * Reports true only when the container echoes the ping string back; a missing connector, a
     * different reply or any exception from the invoke all give false.
     */
    public boolean pingContainer(String containerObjectName) throws Exception
    {
        System.out.println("Pinging container "+containerObjectName+"...");
        if (m_connector == null)
        {
            System.out.println("Pinging container "+containerObjectName+"...done, because the DM is not running");
            return false;
        }
        String pingString = "Are you there";
        ObjectName containerObject = new ObjectName(containerObjectName);
        try {
            String result = (String)m_connector.invoke(
                containerObject, "ping" , new Object[] { pingString }, 
                new String[] { String.class.getCanonicalName() });
            if (result.equals(pingString))
            {
                System.out.println("Pinging container "+containerObjectName+"...done; container is running");
                return true;
            }
        }
        catch (Exception e)
        {
            System.out.println("Pinging container "+containerObjectName+"...done; container is not running");
            return false;
        }
        System.out.println("Pinging container "+containerObjectName+"...done; container is not running");
        return false;
    }
    
    /**
     * Top-level attribute set of a DS or backup DS element read from the file.
     */
    public static IAttributeSet getDSAttributes(String dsXmlFileName) throws Exception
    {
        String xmlString = getXMLStringFromFile(dsXmlFileName);

        IDirElement dsConfig = retrieveDsConfig(xmlString);
        return dsConfig.getAttributes();
    }

    // Support both MF_DIRECTORY_SERVICE and MF_BACKUP_DIRECTORY_SERVICE
    private static IDirElement retrieveDsConfig(String xmlString) throws InvalidXMLException {
        // A null result is taken to mean the XML is not of this type, and the backup type is tried
        // next; if both miss, null is returned.
        IDirElement dsConfig = ElementFactory.importElementFromXML( xmlString, null,
            "MF_DIRECTORY_SERVICE" );
        if (dsConfig == null) {
            dsConfig = ElementFactory.importElementFromXML( xmlString, null,
                "MF_BACKUP_DIRECTORY_SERVICE");
        }
        return dsConfig;
    }
    
    /**
     * Reads the whole file in one read sized by available() and decodes the bytes with the
     * platform default charset.
     */
    public static String getXMLStringFromFile(String xmlFile)
        throws Exception
    {
        FileInputStream fis = new FileInputStream(xmlFile);
        byte[] bytes = new byte[fis.available()];
        fis.read(bytes);
        fis.close();
        
        return new String(bytes);        
    }

    /**
     * Registers the listener on AMObjectName with a filter that passes only system.state.Startup
     * notifications, and returns it so the caller can poll isStarted.
     */
    public StartupListener subscribeToStartup(String containerOName, String AMObjectName) throws Exception
    {
        NotificationFilterSupport filter = new NotificationFilterSupport();
        filter.enableType("system.state.Startup");
        
        ObjectName name = new ObjectName(AMObjectName);
        StartupListener listener = new StartupListener(containerOName);
        
        m_connector.addNotificationListener(name,listener,filter,"");
        if (DEBUG) {
            System.out.println("subscribeToSTartup added notification listener on object " + name.getCanonicalName() );
        }
        return listener;
    }


    /**
     * Flags the startup of one container; the flag is set from the notification callback and read
     * by the polling loop in restartContainer.
     */
    private static final class StartupListener implements NotificationListener
    {
        private String m_containerName;
        private boolean m_started = false;
        
        public StartupListener(String containerOName) {
            if (DEBUG) {
                System.out.println("StartupListener will be looking for container " + containerOName + " in the notification");
            }
            m_containerName = containerOName;
        }
        
        @Override
        public void 	handleNotification(Notification notification, Object handback) {
            if (DEBUG) {
                System.out.println("StartupListener.handleNotification called");
            }
            if (notification.getType().equals("system.state.Startup"))
            {
                if (DEBUG) {
                    System.out.println("StartupListener.handleNotification got system.state.Startup");
                }
                // The name comes from the Container attribute, so the notification must be an
                // INotification for the cast to hold.
                String containerName = (String)((INotification)notification).getAttributes().get("Container");                
                // is this the right container?
                if (DEBUG) {
                    System.out.println("StartupListener.handleNotification containerName == " + containerName +
                        " will compare to " + m_containerName);
                }

                // Matching is by prefix: a reported "ctA" matches an expected "ctA:ID=1" and also
                // an expected "ctAB".
                if (m_containerName.startsWith(containerName))
                {
                    // Once set it stays true; later notifications never clear it.
                    m_started = true;
                }
            }
        }

        /**
         * @return Returns the started.
         */
        public boolean isStarted()
        {
            return m_started;
        }
    }

}
