/*
 * Command-line upgrade driver that reads a properties file, opens a directory service, checks the
 * containers named in root.list, upgrade.list and template.list, and then upgrades their
 * configurations, sets up new working areas, and copies directory-service storage and broker
 * databases. main runs one of two paths. If restart.containers is present it only relaunches
 * containers. Otherwise it runs connect, readProps, checkErrors and doMigration in that order,
 * because each step reads state the previous one filled. That state lives in m_migrateProps (the
 * file's entries plus derived keys), m_containerProps (per container name), m_DMElement and
 * m_restartContainers. The connection in m_ds and m_fileSystemService is replaced several times as
 * the domain manager is shut down and its directory service reopened locally.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.ExecUtility;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.framework.agent.ci.ILauncherContainerDriver;
import com.bradetec.mf.framework.agent.ci.LauncherDriver;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.JMRuntimeException;

public final class Migrate implements IMigrationProcess{
    /**
     * Current directory-service connection. It is nulled by disconnect and shutdownDM, and rebuilt
     * from the stored DS element in processDomainManager and migrateDomainManager.
     */
    private DirectoryService m_ds;
    
    /**
     * Non-empty entries of the input file. Checks add derived keys to it, such as ds.working.dir,
     * host.directory.src, working.directory, mgmt.connection.urls and backup.ds.container.
     * dm.ds.element is stored here as an IDirElement rather than a String, so it must be read with
     * get, because getProperty returns null for non-String values.
     */
    private Properties m_migrateProps = new Properties();
    /**
     * Raw file contents, empty values included; only the constructor reads it, to copy the
     * non-empty entries into m_migrateProps.
     */
    private Properties m_origProps = new Properties();
    /**
     * Keyed by container name, the last path segment of a container ID. Each inner map holds the
     * user keys accepted by validateAndAdd plus derived keys: RELEASE_VERSION, broker.path,
     * ds.element.name, mqstore.db.connect.src and recovery.log.file.src.
     */
    private HashMap<String,HashMap<String,String>> m_containerProps = new HashMap<String,HashMap<String,String>>();
 
    private IDirectoryFileSystemService m_fileSystemService;
    private String m_brokerCN;

    /**
     * Container IDs from root.list, parsed in populateRootListBrokerCNContainersDir; the domain
     * manager, if any, must be one of them.
     */
    private Vector m_rootList = new Vector();
    /**
     * Container IDs from upgrade.list; these get configuration upgrades but not new working areas.
     */
    private Vector m_upgradeList = new Vector();
    /**
     * Element IDs from template.list, each passed to ConfigUpgrade.upgradeConfig.
     */
    private Vector m_templateList = new Vector();
    /**
     * Set by updateInstalledState; checkXQContainer and checkServices refuse ESB and database
     * services when the matching flag is false.
     */
    private boolean m_isESBInstalled = false;
    private boolean m_isRDBMSInstalled = false;
    private String m_sonicHome = System.getProperty("sonic.home");
    /**
     * Canonical path of Archives under sonic.home. getCanonicalPath may throw IOException here,
     * which surfaces from the constructor. Whether this directory exists decides in getMessage
     * whether to save seed properties or restart containers.
     */
    private String m_archives = new File(m_sonicHome, "Archives").getCanonicalPath();
    
    /**
     * Presence markers on disk; each is checked only when the directory service does not already
     * hold the matching file or directory.
     */
    private File m_esbOnDisk = new File(m_archives, "ESB/14.0/ESBcontainer.car");
    private File m_rdbmsOnDisk = new File(m_sonicHome, "DBService14.0/lib");
    private File m_wbOnDisk = new File(m_sonicHome, "Workbench14.0");
    private boolean m_isLoggerInstalled = false;
    
    private boolean m_debug = false;

    /**
     * The root-list container whose components include a directory service. validateDMElement
     * allows only one such container; null means no domain manager is being upgraded in this run.
     */
    private IDirElement m_DMElement = null;
    
    private ConfigUpgrade m_configUpgrade = null;
    
    /**
     * Relative path, so the seed file is written into the process's current working directory.
     */
    private File m_seedPropFile = new File("seedimports.properties");
    
    /**
     * Containers directory under sonic.home; new container working areas are located under it by
     * ContainerSetup.findContainerDir.
     */
    private File m_containersDir = null;
    
    /**
     * Set once shutdownDM stops the domain manager. addRestartContainersList then writes the
     * domain manager first in restart.containers.
     */
    private boolean m_restartDM = false;
    /**
     * Container ID mapped to "SERVICE", "COMMANDLINE" or a value starting with "ERROR". It is
     * filled by shutdowns or parsed from restart.containers. An ERROR entry blocks both the
     * broker-database copy and the restart of that container.
     */
    private HashMap<String,String> m_restartContainers = new HashMap<String,String>();

    // undocumented property, not meant for users
    private boolean m_isWBUpgrade = new Boolean(System.getProperty("wb.upgrade", "false")).booleanValue(); 
    
    /**
     * Loaded by checkInstallProperties while the domain manager is being checked;
     * createDMShortcuts reads the program group from it later in the same run.
     */
    private final static Properties BRADETEC_PROPS = new Properties();

    private static String m_OS = System.getProperty("os.name").toLowerCase();

    /**
     * Overridden by request.timeout and passed only to the online DirectoryService constructor.
     */
    private int m_requestTimeout = 60;
    
    /**
     * Label handed to Utils.printError for failures; UPGRADE_MESSAGE is used for the final result
     * text.
     */
    private static String UPGRADE_ERROR = "upgrade error";
    
    private static String UPGRADE_MESSAGE = "upgrade message";

    /**
     * Second command-line argument; null when it is absent or empty.
     */
    private String m_wbLocation = null;
    
    /**
     * @param printThis
     */
    private void debug(String printThis) {
        // Output goes to stdout only when migrate.debug parsed as true in the constructor.
        if (m_debug) {
            System.out.println(printThis);
        }
    }

    /**
     * Exits with status 0 on every path that reaches the end, including after a caught exception
     * has been reported; argument and file validation failures exit earlier with -1 or 0.
     */
    public static void main(String[] args) {
        
        // printUsage calls System.exit, so when there are no arguments or more than two, control
        // never returns here.
        String propFileName = printUsageRetrievePropFileName(args);
        
        // next arg, if there, is the old workbench location
        String wbLocation = printUsageRetrieveLocation(args, propFileName);
        
        // Exits with -1 unless the path exists and is a regular file.
        File propFile = retrieveValidateFile(propFileName);
        
        // if there was an arg in args[1], it should point to a directory containing eclipse
        if (wbLocation != null) {
            // Exits with -1 unless the location is an existing directory holding an eclipse
            // subdirectory.
            validateFile(wbLocation);
        }
        Migrate migrate = null;
        String upgradeMessage = null;
        try {
            // The constructor loads the file and may throw MigrationException, for example for a
            // non-numeric request.timeout; migrate then stays null.
            migrate = new Migrate(propFile, wbLocation);
            migrate.debug("Value of sonic.home = "+migrate.m_sonicHome);
            upgradeMessage = populateMigrateRetrieveUpgradeMessage(migrate, upgradeMessage);
        } catch (MigrationException migE) {
            // Each handler only prints. The finally block still runs, printing any collected
            // upgrade message and closing the connection when migrate was created.
            handleException(migE, migrate);
        } catch(ProxyRuntimeException proxyE) {
            handleException(proxyE);
        } catch (JMRuntimeException jmsE) {
        	handleError(jmsE);
        } catch (Exception e) {
            Utils.printError(UPGRADE_ERROR, e,null);
        } finally {
            handleError(migrate, upgradeMessage);
        }
        System.exit(0);
    }

    /**
     * @param propFileName
     * @return
     */
    private static File retrieveValidateFile(String propFileName) {
        // Either failure ends the process with status -1 rather than throwing.
        File propFile = new File(propFileName);
        if (!propFile.exists()) {
            Utils.printError(UPGRADE_ERROR, null,"File " + propFile + " does not exist");
            System.exit(-1);
        }
        if (!propFile.isFile()) {
            Utils.printError(UPGRADE_ERROR, null,"File " + propFile + " is not a file");
            System.exit(-1);
        }
        return propFile;
    }

    /**
     * @param wbLocation
     */
    private static void validateFile(String wbLocation) {
        // Validation is by exit: each failing check prints an error and stops the process with -1.
        File wbFile = new File(wbLocation);
        if (!wbFile.exists()) {
        	 Utils.printError(UPGRADE_ERROR, null,"Directory " + wbLocation + " does not exist");
            System.exit(-1);
        }
        if (!wbFile.isDirectory()) {
        	 Utils.printError(UPGRADE_ERROR, null,wbLocation + " should be a directory, but it's a file");
            System.exit(-1);
        }
        
        // confirm that the directory contains an eclipse dir
        File srcEclipse = new File(wbFile, "eclipse");
        if (!srcEclipse.exists()) {
            Utils.printError(UPGRADE_ERROR, null, wbLocation + " does not contain an eclipse installation. Modify or remove the workbench location argument and try again.");
            System.exit(-1);
        }
    }

    /**
     * @param migrate
     * @param upgradeMessageParam
     * @return
     * @throws Exception
     */
    private static String populateMigrateRetrieveUpgradeMessage(Migrate migrate,String upgradeMessageParam) throws Exception {
        // The result is the message from doMigration on the full path; on the restart-only path
        // the caller's value, null from main, is returned unchanged.
        String upgradeMessage = upgradeMessageParam;
        // A non-empty map here comes only from restart.containers in the file, which saveProps
        // writes for a second run after seeding. That run skips checks and upgrades entirely.
        if (migrate.m_restartContainers.size() > 0) {
            // restart.containers was given in the properties file, so only the restart is left to do
            migrate.debug("Before restartRootContainers");
            migrate.restartRootContainers();
            migrate.debug("After restartRootContainers");
        } else {
            System.out.println("upgrade connecting to the domain...");
            // A null argument makes connect use ds.url; this first connection serves readProps and
            // checkErrors.
            migrate.connect(null);
            System.out.println("upgrade connecting to the domain...done");
            
            migrate.debug("About to readProps");
            // readProps must precede checkErrors, because the checks walk the lists and
            // per-container maps that readProps builds.
            migrate.readProps();
            
            migrate.debug("About to checkErrors");
            migrate.checkErrors();
            
            migrate.debug("About to doMigration");
            // doMigration depends on m_DMElement and the derived properties set during
            // checkErrors.
            upgradeMessage = migrate.doMigration();
            
            migrate.debug("done");
        }
        migrate.debug("After if then else");
        return upgradeMessage;
    }

    /**
     * @param args
     * @return
     */
    private static String printUsageRetrieveLocation(String[] args, String propFileName) {
        // An empty first argument prints usage with an error; one starting with "-h" in any case,
        // such as "-help" or "-H", prints plain usage. Both exit with status 0.
        if (propFileName.length() == 0) {
            printUsage("You must provide a properties file to upgrade.");
        }
        if (propFileName.toLowerCase().startsWith("-h")) {
            printUsage(null);
        }

        String wbLocation = null;

        // The workbench location is taken only when exactly two arguments are given and the second
        // is non-empty.
        if ((args.length == 2) && (args[1].length() > 0)) {
            wbLocation = args[1];
        }
        return wbLocation;
    }

    /**
     * @param jmsE
     */
    private static void handleError(JMRuntimeException jmsE) {
        // The cause type selects the message: a connect timeout points at connection settings, a
        // security exception at credentials, and anything else prints the exception itself.
        Throwable cause = jmsE.getCause();
        if ((cause != null) && (cause instanceof ConnectTimeoutException)) {
            Utils.printError(UPGRADE_ERROR, null,"The upgrade had a problem connecting to the domain manager. Check that your connection information is correct, and that the domain manager container is running");
        } else if ((cause != null) && (cause instanceof MFSecurityException)) {
            Utils.printError(UPGRADE_ERROR, null,"The connection attempt threw a security exception. Check that the specified username and password are correct.");
        } else {
            Utils.printError(UPGRADE_ERROR, jmsE, null);
        }
    }


    /**
     * @param migrate
     * @param upgradeMessage
     */
    private static void handleError(Migrate migrate, String upgradeMessage) {
        // Runs from main's finally block. An exception while disconnecting is printed with its
        // stack trace and not rethrown, so the process still reaches System.exit(0).
        if ((upgradeMessage != null) && (upgradeMessage.length() > 0)) {
        	Utils.printError(UPGRADE_MESSAGE, null, upgradeMessage);
            
        }
        if (migrate != null) {
            try {
                migrate.disconnect();
            } catch (java.lang.Exception ex) {
                ex.printStackTrace();
            }
        }
    }
        
    /**
     * @param proxyE
     */
    private static void handleException(ProxyRuntimeException proxyE) {
        // An invoke-timeout cause produces advice about request.timeout; any other cause prints
        // the exception.
        Throwable cause = proxyE.getCause();
        if ((cause != null) && (cause instanceof InvokeTimeoutException)) {
            Utils.printError(UPGRADE_ERROR, null,"The upgrade had a problem communicating with the domain manager. Revert to the state prior to this upgrade and try again. You might want to increase the request timeout through the property request.timeout in the properties file.");
        } else {
            Utils.printError(UPGRADE_ERROR, proxyE, null);
        }
    }

    
    /**
     * @param migE
     */
    private static void handleException(MigrationException migE, Migrate migrate) {
        // migrate is null when the constructor threw, so debug output is only possible once
        // construction succeeded.
        if (migrate != null) {
            migrate.debug("In MigrationException");
        }
        Utils.printError(UPGRADE_ERROR, null, migE.getMessage()+System.getProperty("line.separator")+"Upgrade will not start");
    }

    /**
     * @param args
     */
    private static String printUsageRetrievePropFileName(String[] args) {
        // After these checks args.length is 1 or 2, so args[0] is always present at the return.
        if (args.length < 1) {
            printUsage("You must provide a properties file to upgrade.");
        }
        if (args.length > 2) {
            printUsage(null);
        }
        return args[0];
    }

    /**
     * Loads the properties, copies the non-empty ones, and derives the default domain, debug flag,
     * request timeout and restart map.
     */
    Migrate(File propFile, String wbLocation) throws Exception{
        m_wbLocation = wbLocation;
        FileInputStream propStream = new FileInputStream(propFile);
        m_origProps.load(propStream);

        // Empty values are dropped. For example, a line "ds.username=" makes
        // getProperty("ds.username") return null, so later code treats the key as absent.
        Enumeration keys = m_origProps.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)m_origProps.get(key);
            // update the migrate props with a key/value pair provided
            // by the properties file but ignore entries that have
            // no value.
            if (value.length() != 0) { 
                m_migrateProps.put(key, value);
            }
        }

        propStream.close();
        String url = m_migrateProps.getProperty("ds.url");
         String domainName = m_migrateProps.getProperty("ds.domain");
       // Only when ds.url ends in "xml" (case-insensitive) and no domain was given does the domain
       // default to Domain1.
       if ((domainName == null) && (url != null) && (url.toLowerCase().endsWith("xml"))) {
            m_migrateProps.put("ds.domain", "Domain1");
        }
        String debugBOOL = m_migrateProps.getProperty("migrate.debug");
        if (debugBOOL != null) {
            // Boolean parsing yields true only for "true" in any case; any other text turns
            // debugging off.
            m_debug = new Boolean(m_migrateProps.getProperty("migrate.debug")).booleanValue();
        }
        if (m_debug) {
            // Debugging here also sets the DebugAll.debug system property, so libraries that read
            // that property see it.
            System.setProperty("DebugAll.debug",  "true");
        }
        
        String rt = m_migrateProps.getProperty("request.timeout");
        if (rt != null) {
            try {
                // new Integer will throw NumberFormatException if it cannot convert it
                m_requestTimeout = new Integer(rt).intValue();
            } catch (NumberFormatException noNum) {
                throw new MigrationException("Request timeout specified is not a number: "+rt);
            }
        }
        
        // Filling m_restartContainers here is what later sends main down the restart-only path.
        if (m_migrateProps.getProperty("restart.containers") != null) {
        	parseRestartContainers();
        }
    }

    /**
     * Writes seedimports.properties in the current directory. Without a domain manager in this run
     * the file holds only ds.domain plus any restart and debug entries added by storeData.
     */
    private void saveProps() throws IOException {
        FileOutputStream outStream = new FileOutputStream(m_seedPropFile);
        Properties seedingProps = new Properties();
        seedingProps.put("ds.domain",m_migrateProps.getProperty("ds.domain"));
        if (m_DMElement != null) {
            String dmName = m_DMElement.getIdentity().getName();
            String cname = getContainerName(dmName);
            HashMap<String,String> dmProps = getContainerProps(cname);
            String origRelVersion = dmProps.get("RELEASE_VERSION");
            // dsMoved is true when the domain manager's recorded release version sorts before
            // "107", meaning its storage was copied to a new working area.
            boolean dsMoved = ((origRelVersion != null) &&  willMigrate(origRelVersion));
           populateProperties(dmProps, dsMoved, origRelVersion, seedingProps);
            populateConnectionProperties(seedingProps);
            populateAdditionalProperties(seedingProps);
        }
        storeData(outStream, seedingProps);
    }

   
    /**
     * @param seedingProps
     */
    private void populateConnectionProperties(Properties seedingProps) {
        IAttributeSet connectionArgs = (IAttributeSet) m_DMElement.getAttributes().getAttribute("CONNECTION");
        String conUrl = (String)connectionArgs.getAttribute("ConnectionURLs");
        if (conUrl == null) {
            conUrl = "tcp://localhost:2506";
        }
        String conUser = (String)connectionArgs.getAttribute("DefaultUser");
        String conPwd = (String)connectionArgs.getAttribute("DefaultPassword");
        seedingProps.put("container.connectionURLs", conUrl);
        if ((conUser != null) && (conUser.length() > 0)) {
            seedingProps.put("container.defaultUser", conUser);
        }
        if ((conPwd != null) && (conPwd.length() > 0)) {
            seedingProps.put("container.defaultPassword", conPwd);
        }
    }

    /**
     * @param dmProps
     * @param dsMoved
     * @param origRelVersion
     * @param seedingProps
     */
    private void populateProperties(HashMap<String,String> dmProps, boolean dsMoved, String origRelVersion, Properties seedingProps) {
        // When storage moved, working.directory (the new working area recorded by
        // migrateDomainManager) is used; otherwise ds.working.dir is used. ds.url is that
        // directory plus "/ds.xml", so the next run opens the directory service offline from that
        // file.
        String dsHostPropValue = (dsMoved ? m_migrateProps.getProperty("working.directory") : m_migrateProps.getProperty("ds.working.dir"));
        seedingProps.put("ds.working.dir", dsHostPropValue);
        String username = m_migrateProps.getProperty("ds.username");
        if (username != null) {
            seedingProps.put("ds.username",m_migrateProps.getProperty("ds.username"));
        }
        seedingProps.put("ds.url", dsHostPropValue + "/ds.xml");
         String wd = dmProps.get("previous.working.directory");
        // previous.working.directory is passed on only when the release version string sorts at or
        // after "104" and the user supplied a value.
        if ((origRelVersion != null) && (origRelVersion.compareTo("104") >= 0) && (wd != null)) {
            seedingProps.put("previous.working.directory", wd);
        }
    }

    /**
     * @param seedingProps
     */
    private void populateAdditionalProperties(Properties seedingProps) {
        // The input key sonic.esb.controlNumber is written under the shorter key
        // esb.controlNumber.
        if (m_migrateProps.getProperty("sonic.esb.controlNumber") != null) {
            seedingProps.put("esb.controlNumber", m_migrateProps.getProperty("sonic.esb.controlNumber"));
        }
        if (m_isWBUpgrade) {
        	String brokerPath = m_migrateProps.getProperty("broker.path");
        	// Keeps everything before the last '/'; for example "/Brokers/B1" becomes "/Brokers".
        	brokerPath = brokerPath.substring(0, brokerPath.lastIndexOf('/'));
        	seedingProps.put("broker.path", brokerPath);
        }
        if (m_wbLocation != null) {
            seedingProps.put("saved.wb.location", m_wbLocation);
        }
    }

    /**
     * @param outStream
     * @param seedingProps
     * @throws IOException
     */
    private void storeData(FileOutputStream outStream, Properties seedingProps) throws IOException {
        // The restart list goes in first. storeData is the last writer before Properties.store,
        // and the stream is closed only after the store succeeds.
        addRestartContainersList(seedingProps);
        if (m_migrateProps.getProperty("migrate.debug") != null) {
            seedingProps.put("migrate.debug", m_migrateProps.getProperty("migrate.debug"));
        }
        seedingProps.store(outStream, "Properties which will drive the seeing of product jars, cars and sample configurations, and the restart of MF containers");
        outStream.close();
    }

    /**
     * List parsing must come first because updateInstalledState and the container-property parsing
     * come after it, and readContainerProps must run while m_migrateProps still holds only user
     * keys.
     */
    private void readProps() throws Exception{
        populateRootListBrokerCNContainersDir();

        populateUpgradeAndTemplateList();

        updateInstalledState();

        validateLocationAndReadProps();
    }

    private void updateInstalledState() throws DirectoryServiceException {
        // check both the DS storage and the installation on disk
        debug("finding out what's installed");
        
        debug("testing esb");
        // A component counts as installed when either the directory service holds the file or the
        // installation holds it on disk.
        if (m_fileSystemService.getFSElement("/Archives/ESB/14.0/ESBcontainer.car", false) != null) {
            m_isESBInstalled = true;
        } else if (m_esbOnDisk.exists()) {
            m_isESBInstalled = true;
        } 

        debug("testing dbservice");
        if (m_fileSystemService.getFSElement("/System/DBService/14.0/lib/esb_rdbms.jar", false) != null) {
            m_isRDBMSInstalled = true;
        } else if (m_rdbmsOnDisk.exists()) {
            m_isRDBMSInstalled = true;
        }
    }

  
    
    private void populateUpgradeAndTemplateList() {
        // StringTokenizer drops empty tokens, so "a,,b" gives two IDs; spaces are not trimmed, so
        // "a, b" yields " b".
        String upgradelist = m_migrateProps.getProperty("upgrade.list");
        // upgrade.list may be empty
        if (upgradelist != null) {
            debug("readProps reading upgradeList ");
            StringTokenizer upgradeTokens = new StringTokenizer(upgradelist, ",", false);
            while (upgradeTokens.hasMoreTokens()) {
                String containerID = upgradeTokens.nextToken();
                debug("readProps read from upgradeList "+containerID);
                m_upgradeList.add(containerID);
            }
        }
        String templateList = m_migrateProps.getProperty("template.list");
         if (templateList != null) {
            debug("readProps reading templateList ");
            StringTokenizer templateTokens = new StringTokenizer(templateList, ",", false);
            while (templateTokens.hasMoreTokens()) {
                String elID = templateTokens.nextToken();
                debug("readProps read from tempalteList "+elID);
                m_templateList.add(elID);
            }
        }
    }

    private void populateRootListBrokerCNContainersDir() throws IOException {
        // A null value here later blocks the upgrade of any MQ_BROKER whose release version is not
        // "109", in validateAndRetrieveDirElement.
        m_brokerCN = m_migrateProps.getProperty("sonic.mq.controlNumber");
        m_containersDir = ContainerSetup.findSonicContainersDir(new File(m_sonicHome));

        // The root list must be parsed before checkRootList and validateRootList, which iterate
        // it.
        String rootlist =  m_migrateProps.getProperty("root.list");
        debug("readProps rootlist == "+rootlist);
        if (rootlist != null) {
            StringTokenizer rootTokens = new StringTokenizer(rootlist, ",", false);
            while (rootTokens.hasMoreTokens()) {
                String containerID = rootTokens.nextToken();
                debug("readProps adding "+containerID +" to m_rootList");

                m_rootList.add(containerID);
            }
        }
    }

    private void validateLocationAndReadProps() throws Exception {
        // an old workbench location can only be given if this installation contains a workbench
        if ((m_wbLocation != null) && (!m_wbOnDisk.exists())) {
            throw new MigrationException("This installation does not contain a Workbench yet an old workbench directory was specified. Try again without the -wb argument");
        }

        readContainerProps();
    }


    /**
     * Opens the directory service and sets m_fileSystemService, whose runtime type
     * (DirectoryServiceProxy or not) later decides whether the run is online.
     */
    private void connect(String urlParam) throws Exception {
        String url = urlParam;
        // A non-null URL comes only from restartRootContainers, which passes the management
        // connection URLs recorded in the seed file.
        if (url == null) {
            // we want the default URL unless the caller passed
            // the management connection URLs
            url = m_migrateProps.getProperty("ds.url");
        }
        String username = m_migrateProps.getProperty("ds.username");
        String password = m_migrateProps.getProperty("ds.password");
        String node = m_migrateProps.getProperty("connection_node");
        String domain = m_migrateProps.getProperty("ds.domain");
        
        String conProps = m_migrateProps.getProperty("connection.system.properties");
        debug("connection.system.properties == "+conProps);
        // The system properties are set before DirectoryService is constructed, so they are in
        // place when the connection is made.
        if (conProps != null) {
            setConnectionProps(conProps);
        }

        // A URL ending in ".xml" (case-insensitive) opens the storage file directly; any other URL
        // connects online with the credentials, node, domain and m_requestTimeout.
        if (url.toLowerCase().endsWith(".xml")) {
            // startup offline
            m_ds = new DirectoryService(url, true);
        } else {
            // start up online
            m_ds = new DirectoryService(url, username, password, domain, node,m_requestTimeout);
        }
        m_fileSystemService = m_ds.getFileSystemService();
    }

    /**
     * Safe to call repeatedly: after the first call m_ds is null and nothing further happens.
     */
    private void disconnect() throws Exception {
        if (m_ds != null) {
            m_ds.closeDS();
            m_ds = null;
            m_fileSystemService = null;
        }
    }

    /**
     * Splits on both ',' and '=' and pairs tokens by position. "a=1,b=2" sets a to 1 and b to 2,
     * while "a=1,b" has three tokens and throws MigrationException.
     */
    private void setConnectionProps(String propsValue) throws Exception {
        if (propsValue == null) {
            debug("setConnectionProps, propsValue == null");
        } else if (propsValue.length() == 0) {
            // An empty value produces no tokens, so the loop below sets nothing.
            debug("setConnectionProps, propsValue length == 0");
        }
        
        StringTokenizer tokenizer = new StringTokenizer(propsValue, ",=", false);
        // is there an even number of tokens, if there are any tokens
        if ((tokenizer.hasMoreElements())&&(tokenizer.countTokens() % 2 != 0)) {
        throw new MigrationException("Incorrect connection system property values detected; odd number of tokens in string "+propsValue);
        }
            
        while(tokenizer.hasMoreTokens()) {
            String prop = tokenizer.nextToken();
            String value = tokenizer.nextToken();
            debug("setConnectionProps prop "+prop+" value "+value);
            System.setProperty(prop, value);
        }
    }

    
            
    /**
     * The order matters. checkRootList sets m_DMElement, dm.ds.element, host.directory.src and
     * ds.working.dir. checkUpgradeList then relies on m_DMElement in checkBackupDSComponent.
     * Finally checkContainerProperties validates the paths for database copy or move.
     */
    private void checkErrors() throws Exception{
        checkRootList();

        checkUpgradeList();

        checkContainerProperties();
    }

    
    
    /**
     * For each root container: fetch it, record its version, run all component checks, and if it
     * hosts a directory service adopt it as the domain manager. If none is found, every container
     * in the domain is scanned instead.
     */
    private void checkRootList() throws Exception {
        Iterator rootIT = validateRootList();

 
        while (rootIT.hasNext()) {
            String containerID = (String)rootIT.next();
            IDirElement container = retrieveDirElement(containerID);
            HashMap<String,String> containerProps = retrieveContainerPropsMap(container, containerID);


            // checkComponents returns true for a container hosting MF_DIRECTORY_SERVICE;
            // validateDMElement throws if an earlier root container already claimed that role.
            if (checkComponents(container, false, true)) {
               validateDMElement();
                checkAndPopulateMigrateProps(container, containerID, containerProps);
            }
            
            checkRootContainerPaths(container); 
        }    
        if (m_DMElement != null) {
            return;
        }
        
        // No root container hosts a directory service, so retrieveValidateConfig insists that any
        // container that does host one has release version "109".
        if (m_DMElement == null) {
            retrieveValidateConfig();
        }
    }

    /**
     * @param container
     * @param containerID
     * @return
     * @throws Exception
     */
    private HashMap<String, String> retrieveContainerPropsMap(IDirElement container, String containerID) throws Exception {
        // For a container whose version sorts before "107" or equals "109", its new working
        // directory must not exist yet, because container setup would write into it.
        HashMap<String, String> containerProps = getContainerProps(getContainerName(containerID));
        String relVersion = getVersion(container, containerProps);
        // Trace: "106" migrates, "109" migrates through the equals test, and "108" does not.
        boolean migrate = willMigrate(relVersion) || relVersion.equals("109");
        if (migrate) {
            // there shouldn't be a directory for this container
            String containerName = getContainerName(containerID);
            File containerWD = ContainerSetup.findContainerDir(m_containersDir, m_migrateProps.getProperty("ds.domain"), containerName);
            if (containerWD.exists()) {
                throw new Exception("The directory "+containerWD+" already exists and would be overwritten if we continue. Delete the directory and try again");
            }
        }
        return containerProps;
    }

    /**
     * @param container
     * @param containerID
     * @param containerProps
     * @throws Exception
     */
    private void checkAndPopulateMigrateProps(IDirElement container, String containerID, HashMap<String, String> containerProps) throws Exception {
        // An online connection to a directory service whose release version starts with "14.0"
        // cannot upgrade a different domain manager, so this throws.
        if (isOnlineConnection() && (((DirectoryServiceProxy)m_fileSystemService).getDirectoryServiceReleaseVersion().startsWith("14.0"))) {
            throw new MigrationException("You're connected to a running, upgraded domain manager and wish to upgrade another domain manager. You must connect to the domain specified by "+containerID+" in order to upgrade it");
        }
         m_DMElement = container;
        // Loading the installation properties here makes them available to createDMShortcuts later
        // in the same run.
        checkInstallProperties();
        // broker.path was recorded per container by checkComponent or populateContainerProps and
        // is copied into the global props for saveProps.
        if (containerProps.get("broker.path") != null) {
            m_migrateProps.put("broker.path",containerProps.get("broker.path"));
        }
    }

    private Iterator validateRootList()
            throws MigrationException {
        // A 14.0 launcher directory is needed only when root containers will be set up; an empty
        // root list skips the check.
        if (!m_rootList.isEmpty()) {
            String version = findLauncherVersion();
            if (version == null) {
                throw new MigrationException("The upgrade could not find the container setup directories of the launcher. Check that your installation has a Launcher/14.0.x.x directory in it");
            }
        }
        return m_rootList.iterator();
    }

    /**
     * Queries every MF_CONTAINER configuration and, for each, searches only for a
     * directory-service component, skipping per-component checks.
     */
    private void retrieveValidateConfig() throws Exception {
        Query typeQuery = new Query();
        From typeFrom = new FromElementType("MF_CONTAINER");
        typeQuery.setFrom(typeFrom);
        
        IDirElement[] configs =null;
        
        // retrieve all container configurations
        configs = m_fileSystemService.getFSElements(typeQuery, false);
        for (int i = 0; i < configs.length; i++) {
            IDirElement container = configs[i];
           if (checkComponents(container, true, false)) {
               if (!container.getIdentity().getReleaseVersion().equals("109")) {
                   throw new MigrationException("Domain Manager container must be upgraded first and it must be in the root.list.");
               }
           }
        }
    }
    
    /**
     * @param containerID
     * @return container IDirElement container
     * @throws Exception
     */
    private IDirElement retrieveDirElement(String containerID)
            throws MigrationException, DirectoryServiceException {
        // A missing element makes validateContainer throw MigrationException naming the ID; the
        // debug line is printed before that check.
        IDirElement container = m_fileSystemService.getFSElement(containerID, false);
        debug("found "+containerID+" in root.list");
        validateContainer(container, containerID);
        return container;
    }

    /**
     * @throws MigrationException
     */
    private void validateDMElement() throws MigrationException {
        // Called before m_DMElement is assigned, so it throws on the second directory-service
        // container found in the root list.
        if (m_DMElement != null) {
            throw new MigrationException("The upgrade tool can only upgrade one domain manager at a time. There are at least two containers with a directory service in the root.list. Put one back in the upgrade.list before running the upgrade, then run upgradeProps and upgrade for the second one");
        }
    }

    /**
     * @param container
     * @throws Exception
     */
    private void checkRootContainerPaths(IDirElement container) throws Exception {
        // The name comes from the CONTAINER_NAME attribute rather than the ID path; cache.dir and
        // log.dir are checked only when the user supplied properties for that name.
        String containerName = (String)container.getAttributes().getAttribute("CONTAINER_NAME");
        File containerWD = ContainerSetup.findContainerDir(m_containersDir, m_migrateProps.getProperty("ds.domain"), containerName);
        HashMap containerProps = m_containerProps.get(containerName);
        if (containerProps != null) {
            retrievePropertyFile(containerName, containerProps, containerWD);
        }
    }

    /**
     * @param containerName
     * @param containerProps
     * @param containerWD
     * @throws MigrationException
     */
    private void retrievePropertyFile(String containerName, HashMap containerProps, File containerWD) throws MigrationException {
        // Relative values are resolved against the new container working directory. testValidFile
        // creates missing directories, so this check can leave, for example, <containerWD>/logs
        // behind for log.dir=logs.
        String prop = (String)containerProps.get("cache.dir");
         File propFile = null;
        if (prop != null) {
            propFile = retrievePropFile(containerWD, prop);
            if (!testValidFile(propFile)) {
                throw new MigrationException(prop+" is not a valid cache directory for "+containerName+" on this host.");
            }
        }
        prop = (String)containerProps.get("log.dir");
        if (prop != null) {
            propFile = retrievePropFile(containerWD, prop);
           if (!testValidFile(propFile)) {
                throw new MigrationException(prop+" is not a valid container log file for "+containerName+" on this host.");
           }
        }
    }

    /**
     * @param containerWD
     * @param prop
     * @return
     */
    private static File retrievePropFile(File containerWD, String prop) {
        // Resolution is the same as retrieveAbsoluteFile: absolute paths are kept and relative
        // ones are joined to containerWD.
        return retrieveAbsoluteFile(prop, containerWD);
    }

    /**
     * Walks the COMPONENTS attribute set and looks up each component's identity from its
     * CONFIG_REF. It returns whether any component is of type MF_DIRECTORY_SERVICE. With
     * findDSOnly it returns at the first match and runs no component checks; otherwise every
     * component is checked.
     */
    private boolean checkComponents(IDirElement container, boolean findDSOnly, boolean rootContainer) throws Exception{
        debug("checkComponents for "+container.getIdentity().getName());
        boolean containsDS = false;

        IAttributeSet compSet = (IAttributeSet) container.getAttributes().getAttribute("COMPONENTS");
        if (compSet != null) {
            HashMap componentsMap = compSet.getAttributes();
            Collection componentSets = componentsMap.values();            
            Iterator componentSetsIt = componentSets.iterator();

            while (componentSetsIt.hasNext()) {
            IAttributeSet componentSet = (IAttributeSet)componentSetsIt.next();
            Reference componentRef = (Reference) componentSet.getAttribute("CONFIG_REF");
            String componentID = componentRef.getElementName();
            debug("checkComponents component "+componentID);
            // we have either a directory-based or a file-based DS.  For the directory
            // based DS, the component ID doesn't indicate the DS
            IElementIdentity compID = null;
            try {
                // When this lookup throws, the name is retried with "/_Default" appended; if the
                // retry also throws, the exception propagates to the caller.
                compID = m_fileSystemService.getFSIdentity(componentID);
            } catch (Exception e) {
                // it's directory-based DS - we need to retrieve the full
                // component ID in order to retrieve the DS type
                compID = m_fileSystemService.getFSIdentity(componentID+"/_Default");
            }
          
                    
            if (compID.getType().equals("MF_DIRECTORY_SERVICE")) {
                containsDS = true;
            }
            if (!findDSOnly) {
                checkComponent(compID, container, rootContainer);
            }
            // Once containsDS is set it stays true, so on the full-check path later components are
            // still checked and the result remains true.
            if ((containsDS) && (findDSOnly)) {
                // only looking for a DS and found one
                return containsDS;
            }

            }
        }

        return containsDS;
    }

    /**
     * @param compID
     * @param container
     * @throws Exception
     */
    private void checkComponent(IElementIdentity compID, IDirElement container, boolean rootContainer) throws Exception{
        // Dispatches on component type. migrate is true when RELEASE_VERSION is missing or sorts
        // before "107". getVersion never records "109", so a container at "109" counts as
        // migrating here.
        String containerVersion = container.getIdentity().getReleaseVersion();
        String type = compID.getType();
       IElementIdentity containerID = container.getIdentity();
        HashMap<String, String> containerProps = getContainerProps(getContainerName(containerID.getName()));
        String relVersion = containerProps.get("RELEASE_VERSION");
        boolean migrate = (relVersion != null ? willMigrate(relVersion) : true);
       // ESB containers are checked only when the hosting container's version is not "109".
       if (type.equals("XQ_CONTAINER") && (!containerVersion.equals("109"))) {
            checkXQContainer(compID);
        } else if (type.equals("MQ_BROKER") || type.equals("MQ_BACKUPBROKER")) {
            if (migrate) {
                checkBrokerComponent(compID, containerID);
            } else {
                // Brokers in non-migrating containers only record broker.path; no database
                // locations are computed.
                containerProps.put("broker.path", compID.getName());
            }
        } else if (type.equals("MF_DIRECTORY_SERVICE")) {
            checkDSComponent(compID, container, rootContainer);
        } else if (type.equals("MF_BACKUP_DIRECTORY_SERVICE")) {
            // Backup directory services only record their element name and, once the domain
            // manager is known, its connection URLs.
            checkBackupDSComponent(compID, containerID);
        }
     }

    /**
     * retrieves a container's previous.working.directory property and verifies that it exists
     * @param containerProps
     * @param containerName
     * @return
     */
    private String checkWD(HashMap containerProps, String containerName) throws Exception {
        // Requires an absolute, existing previous.working.directory for the container; a missing
        // map, a missing key or a relative path each throw MigrationException.
        if (containerProps == null) {
            throw new MigrationException("previous.working.directory is required to migrate container " + containerName + " and was not specified.");
        }
        String prevWD = (String)containerProps.get("previous.working.directory");
        if (prevWD == null) {
            throw new MigrationException("previous.working.directory is required to migrate container " + containerName+" and was not specified.");
        }
        if (!new File(prevWD).isAbsolute()) {
            throw new MigrationException("An absolute value for previous.working.directory is required to migrate container "+containerName+" and was specified as a relative path: "+prevWD);
        }
        checkFileExists(prevWD, containerName);
        return prevWD;
    }

    /**
     * retrieves a container's previous.working.directory property and verifies that it exists
     * and contains the launchcontainer script
     * @param containerProps
     * @param containerName
     * @return
     */
    private String checkLaunchContainer(HashMap containerProps, String containerName) throws Exception {
        // Same checks as checkWD, plus the directory must hold launchcontainer.bat or
        // launchcontainer.sh; either one is enough.
        if (containerProps == null) {
            throw new MigrationException("previous.working.directory is required to find the launchcontainer script for container " + containerName + " and was not specified.");
        }
        String prevWD = (String)containerProps.get("previous.working.directory");
        if (prevWD == null) {
            throw new MigrationException("previous.working.directory is required to find the launchcontainer script for container " + containerName + " and was not specified.");
        }
        if (!new File(prevWD).isAbsolute()) {
            throw new MigrationException("An absolute value for previous.working.directory is required for container "+containerName+" and was specified as a relative path: "+prevWD);
        }

        checkFileExists(prevWD, containerName);

        if ((!new File(prevWD, "launchcontainer.bat").exists()) &&
            (!new File(prevWD, "launchcontainer.sh").exists())) {
            throw new MigrationException("The container startup scripts are not found in the specified previous.working.directory property for container " + containerName + ": " + prevWD +". The upgrade will not be able to restart the container");
        }
        return prevWD;
    }

    /**
     * @param prevWD
     * @param containerName
     * @throws MigrationException
     */
   private void checkFileExists(String prevWD, String containerName) throws MigrationException {
        // Only existence is tested; a regular file passes as well as a directory.
        if (!new File(prevWD).exists()) {
            throw new MigrationException("The directory named by the previous.working.directory property for container " + containerName + " does not exist: " + prevWD);
        }
   }

    /**
     * Each entry's service_ref names an element under /xqServices/. Services with no element are
     * skipped, database services need DBService installed, and XML, orchestration and BPEL types
     * are rejected unless wb.upgrade is true. Other types pass.
     */
    private void checkServices(String esbContainer, IAttributeSet services, IDirectoryAdminService dsAdmin) throws Exception{
        HashMap servicesMap = services.getAttributes();
        Collection servicesMaps = servicesMap.values();            
        Iterator servicesMapsIt = servicesMaps.iterator();
        
        while (servicesMapsIt.hasNext()) {
            IAttributeSet serviceSet = (IAttributeSet)servicesMapsIt.next();
            String serviceName = (String)serviceSet.getAttribute("service_ref");
            IDirElement serviceEl = dsAdmin.getElement("/xqServices/"+serviceName, false);
            if (serviceEl != null) {
                // services without a configuration are skipped
               String serviceType = (String)serviceEl.getAttributes().getAttribute("type_ref");
                if (serviceType.equals("DatabaseServiceType")&&(!m_isRDBMSInstalled)) {
                    throw new MigrationException("DBService has not been installed, so cannot proceed with the upgrade of " + esbContainer);
                } else if ((serviceType.equals("XMLServiceType")||
                        (serviceType.equals("OrchestrationServiceType"))||
                        (serviceType.equals("BPELServiceType")))&&(!m_isWBUpgrade)) {
                    throw new MigrationException("Services of type XMLServiceType, OrchestrationServiceType and BPELServiceType cannot be upgraded to 14.0, so "+esbContainer+" cannot be upgraded");   
                }
            }
        }       
    }


    /**
     * Splits each key at its first dot. "DM1.cache.dir" becomes container DM1 with property
     * cache.dir, while "ds.url" becomes container ds with property url, which validateAndAdd
     * ignores. A container name containing a dot cannot be addressed this way.
     */
    private void readContainerProps() throws Exception{
        Enumeration propKeys = m_migrateProps.keys();
        while (propKeys.hasMoreElements()) {
            String key = (String)propKeys.nextElement();
            if (key.indexOf(".") > -1) {
                String containerName = key.substring(0, key.indexOf("."));
                String containerPropName = key.substring(key.indexOf(".")+1);
                debug("readContainerProps containerName == "+containerName+" containerPropName == "+ containerPropName);
                validateAndAdd(containerName, containerPropName, key);
            }
        }
    }

    /**
     * @param containerName
     * @param containerPropName
     * @param key
     * @throws MigrationException
     */
    private void validateAndAdd(String containerName, String containerPropName, String key) throws MigrationException {
        // Only these property names are kept per container. Any central.connection prefix is
        // accepted, and every other name must match exactly.
        if ((containerPropName.startsWith("central.connection"))
                || (containerPropName.equals("boot.file.password"))
                || (containerPropName.equals("cache.dir"))
                || (containerPropName.equals("log.dir"))
                || (containerPropName.equals("db.action"))
            || (containerPropName.equals("mqstore.db.connect"))
            || (containerPropName.equals("recovery.log.file"))
            || (containerPropName.equals("ssl.certificates.dir"))
            || (containerPropName.equals("ssl.certificate.chain"))
            || (containerPropName.equals("windows.service.name"))
            || (containerPropName.equals("previous.working.directory"))
            || (containerPropName.equals("host.directory"))) {
                addPropertyData(containerName, containerPropName, key);
        }
    }

    /**
     * @param containerName
     * @param containerPropName
     * @param key
     * @throws MigrationException
     */
    private void addPropertyData(String containerName, String containerPropName, String key) throws MigrationException {
        // Creating the map here means every named container gets an entry in m_containerProps,
        // which checkContainerProperties later iterates.
        HashMap containerProps = getContainerProps(containerName);
        String propValue = (String)m_migrateProps.get(key);
        // reject values that still hold the containers directory place holder
        if (propValue.indexOf("<containersDir>") > -1) {
            throw new MigrationException("The property "+key+" still contains the place holder "+"<containersDir>"+".");
        }
        containerProps.put(containerPropName, m_migrateProps.get(key));
    }

    
    
    /**
     * For each container with db.action copy or move (any case), both mqstore.db.connect and
     * recovery.log.file must be given and must resolve, against the new working directory, to an
     * existing or creatable directory.
     */
    private void checkContainerProperties() throws Exception {
        debug("checkContainerProperties");
        Iterator containerIT = m_containerProps.keySet().iterator();
        while (containerIT.hasNext()) {
            String containerName = (String)containerIT.next();
            File containerWD = ContainerSetup.findContainerDir(m_containersDir, m_migrateProps.getProperty("ds.domain"), containerName);
            HashMap containerProps = m_containerProps.get(containerName);
            if (containerProps != null) {
                String dbAction = (String)containerProps.get("db.action");
                if ((dbAction != null)&&((dbAction.equalsIgnoreCase("copy"))||(dbAction.equalsIgnoreCase("move")))) {
                    String dbConnect = (String)containerProps.get("mqstore.db.connect");
                    String logFile = getLogFile(containerName, containerProps, dbAction, dbConnect);
                    retrieveAndCheckValidFile(containerName, containerWD, dbConnect);
                    retrieveAndCheckLogFile(containerName, containerWD, logFile);
                }
            }
        }
    }

    /**
     * @param containerName
     * @param containerWD
     * @param logFile
     * @throws MigrationException
     */
    private void retrieveAndCheckLogFile(String containerName, File containerWD, String logFile) throws MigrationException {
            // Any exception, including the MigrationException thrown inside the try, is replaced
            // by a new MigrationException with the same text and no cause.
            try {
            File logFileDir = retrieveAbsoluteFile(logFile, containerWD);
            if (!testValidFile(logFileDir)) {
                    throw new MigrationException("recovery.log.file value "+logFile+" of "+containerName+" is invalid for upgrade.");
                }
        } catch (Exception e) {
         throw new MigrationException("recovery.log.file value "+logFile+" of "+containerName+" is invalid for upgrade.");
      }
    }

    /**
     * @param containerName
     * @param containerWD
     * @param dbConnect
     * @throws MigrationException
     */
    private void retrieveAndCheckValidFile(String containerName, File containerWD, String dbConnect) throws MigrationException {
        // Same wrapping as retrieveAndCheckLogFile: the inner failure and any I/O or security
        // error surface as one message.
        try {
             File dbConnectFile = retrieveAbsoluteFile(dbConnect, containerWD);
             if (!testValidFile(dbConnectFile)) {
                    throw new MigrationException("mqstore.db.connect value "+dbConnect+" of "+containerName+" is invalid for upgrade.");
             }
        } catch (Exception e) {
            throw new MigrationException("mqstore.db.connect value "+dbConnect+" of "+containerName+" is invalid for upgrade.");
        }
    }

    /**
     * @param containerName
     * @param containerProps
     * @param dbAction
     * @param dbConnect
     * @throws MigrationException
     */
    private String getLogFile(String containerName, HashMap containerProps, String dbAction, String dbConnect) throws MigrationException {
        // The connect string is checked before the log file, so when both are missing the error
        // names mqstore.db.connect.
        String logFile = (String)containerProps.get("recovery.log.file");
        if (dbConnect == null) {
            throw new MigrationException("db.action of " + dbAction + " was specified for container " + containerName + " but mqstore.db.connect value was not specified.");
        }
        if (logFile == null) {
            throw new MigrationException("db.action of " + dbAction + " was specified for container " + containerName + " but recvery.log.file was not specified.");
        }
        return logFile;
    }

    
   

    /**
     * makes dir if it doesn't exist
     * @param test
     * @return
     */
    private boolean testValidFile(File test) {
        // Returns true when the path exists, or when mkdirs creates it together with any missing
        // parents; creating the directories is a deliberate side effect of the check.
        return ((test.exists()|| (test.mkdirs())));
    }

    
    
    /**
     * Same fetch and version steps as the root list, but component checks run with rootContainer
     * false, so a directory service here never becomes the domain manager and no working-directory
     * conflict is checked.
     */
    private void checkUpgradeList() throws Exception {
        debug("checkUpgradeList");
        Iterator upgradeIT = m_upgradeList.iterator();
        while (upgradeIT.hasNext()) {
            String containerID = (String)upgradeIT.next();
            IDirElement container = m_fileSystemService.getFSElement(containerID, false);
            validateContainer(container, containerID);
            HashMap<String,String> containerProps = getContainerProps(getContainerName(containerID));
            // Called for its side effect of recording RELEASE_VERSION; the return value is not
            // needed here.
            getVersion(container, containerProps);
            checkComponents(container, false, false);
        }
    }
    
    /**
     * @param container
     * @param containerProps
     * @return
     */
    private String getVersion(IDirElement container, HashMap<String, String> containerProps) {
        // Versions other than "109" are stored. Later lookups that find RELEASE_VERSION missing
        // therefore default to migrating.
        String relVersion = container.getIdentity().getReleaseVersion();
        if (!relVersion.equals("109")) {
            containerProps.put("RELEASE_VERSION", relVersion);
        }
        return relVersion;
    }

    
    /**
     * @param container
     * @param containerID
     * @throws MigrationException
     */
    private void validateContainer(IDirElement container, String containerID)
            throws MigrationException {
        if (container == null) {
            throw new MigrationException(containerID+" is not found in the DS");
        }
    }

   
    /**
     * Processes the domain manager, runs the upgrades (which end by disconnecting), then restarts
     * containers or writes the seed file.
     */
    private String doMigration() throws Exception{
       
        processDomainManager();

        String message = performMigration();
        
        return getMessage(message);
    }

    /**
     * @return
     * @throws Exception
     */
    private String performMigration() throws Exception {
        // ConfigUpgrade gets the connection current at this point: the locally reopened directory
        // service when a domain manager was migrated, otherwise the one from connect.
        m_configUpgrade.setConnection(m_fileSystemService);
        // Notifications are suspended for every listed container before any configuration is
        // changed.
        for (int containerIndex =0;containerIndex<m_rootList.size();containerIndex++) {
            m_fileSystemService.suspendChangeNotifications((String)m_rootList.get(containerIndex), null);
        }
        for (int containerIndex=0;containerIndex<m_upgradeList.size();containerIndex++) {
            m_fileSystemService.suspendChangeNotifications((String)m_upgradeList.get(containerIndex), null);
        }

        debug("doMigration about to call upgradeRootContainers");
        // Messages from roots, other containers and templates are joined through
        // Utils.addToUpgradeMessage.
        String message = upgradeRootContainers();
        message = Utils.addToUpgradeMessage(message, upgradeContainers());
        message = Utils.addToUpgradeMessage(message, upgradeTemplates());
        
        debug("doMigration about to call migrateRootContainers");
        // New working areas and restarts come after all configuration upgrades, so setup reads
        // upgraded configurations.
        migrateRootContainers();
    
        debug("doMigration about to call disconnect");
        // Disconnecting here means getMessage runs with no open directory service.
        disconnect();
        return message;
    }

    /**
     * ConfigUpgrade receives both property maps. With a domain manager, migrateDomainManager ends
     * by disconnecting, so the directory service is reopened from dm.ds.element and
     * ds.working.dir; otherwise a fresh connection is made with ds.url.
     */
    private void processDomainManager() throws Exception {
        m_configUpgrade = new ConfigUpgrade(m_migrateProps, m_containerProps);
        if (m_DMElement != null) {
            debug("doMigration about to call migrateDomainManager");
            String releaseVersion = m_DMElement.getIdentity().getReleaseVersion();
            
            migrateDomainManager();

            debug("doMigration call to migrateDomainManager done");
           
            m_ds = new DirectoryService((IDirElement)m_migrateProps.get("dm.ds.element"), null, m_migrateProps.getProperty("ds.working.dir"), willMigrate(releaseVersion));
            m_fileSystemService = m_ds.getFileSystemService();
        } else {
            connect(null);
        }
    }

    /**
     * If Archives is missing and shutdowns were recorded, the restart happens now. If Archives
     * exists, the seed file is written instead, and a later run with it takes the restart-only
     * path. Otherwise nothing is done.
     */
    private String getMessage(String message) throws Exception {
         if ((m_restartContainers.size() > 0)&&(!(new File(m_archives).exists()))) {
            restartRootContainers();
         } else if (new File(m_archives).exists()) {
             debug("doMigration calling saveProps");
             saveProps();
         }
        return message;
    }

    /**
     * The domain manager is stopped, and for versions sorting before "107" its storage and broker
     * database are copied. Its configuration is then upgraded and the directory service reopened
     * locally. Migrating versions get a new working area and, on Windows, shortcuts. Finally the
     * launcher JRE script is fixed and backup read-only mode cleared.
     */
    private void migrateDomainManager() throws Exception {
        debug("Migrating domain manager");
        // Only an online connection can shut containers down; offline runs assume the domain
        // manager is already stopped.
        if (isOnlineConnection()) {
            shutdownDM();
        }

        String releaseVersion = m_DMElement.getIdentity().getReleaseVersion();
        if (willMigrate(releaseVersion)) {
            // Copying needs the directory service to release its lock, which waitForDMToClose
            // waits for after shutdownDM.
            copyDSStorage();
            
            debug("About to migrate broker DB");
            migrateDMBrokerDB();
        }

        // Recorded in the props map that ConfigUpgrade was constructed with, before upgradeDM
        // runs.
        m_migrateProps.put("ds.release.version", releaseVersion);

        upgradeDomainManager();

        // Reopened locally because the domain manager is no longer running to serve an online
        // connection.
        m_ds = new DirectoryService((IDirElement)m_migrateProps.get("dm.ds.element"), null, m_migrateProps.getProperty("ds.working.dir"), willMigrate(releaseVersion));
        m_fileSystemService = m_ds.getFileSystemService();

        if (willMigrate(releaseVersion)) {
        File wd = setupDomainManager();
        // Stored as working.directory, which populateProperties uses for the seed file's
        // ds.working.dir and ds.url.
        m_migrateProps.setProperty("working.directory", wd.getCanonicalPath());
        
        String OS = System.getProperty("os.name").toLowerCase();
         if (OS.indexOf("windows") > -1) {
            createDMShortcuts(wd);
        }
        }

        fixLauncherJREForOldContainer(m_DMElement.getIdentity().getName(), releaseVersion);
        
       // Clears the read-only flag that setBackupReadOnly may have set before the shutdown.
       undoReadOnlyBackup();

        disconnect();
    }

    /**
     * @throws Exception
     */
    private void shutdownDM() throws Exception {
        // Other root containers are stopped first and recorded for restart; upgrade-list
        // containers are stopped only when they copy or move a broker database. The backup is then
        // made read-only while the domain manager can still apply that change, and only then is
        // the domain manager stopped.
        String dmID = m_DMElement.getIdentity().getName();
        
        // shut down the other containers before the domain manager
        Iterator rootListIT = m_rootList.iterator();
        while (rootListIT.hasNext()) {
            String containerID = (String)rootListIT.next();
            if (!containerID.equals(dmID)) {
                shutdownContainer(containerID, true);
            } 
        }
        Iterator upgradeIT = m_upgradeList.iterator();
        while (upgradeIT.hasNext()) {
        String containerID = (String)upgradeIT.next();
        // root is false, so shutdownContainer stops the container only when its db.action is copy
        // or move (any case).
        shutdownContainer(containerID, false);
        }

        setBackupReadOnly();

        m_restartDM = true;
        String containerObjectName = getAgentObjectName((String)m_DMElement.getAttributes().getAttribute("CONTAINER_NAME"));
        debug("domain manager object name == "+containerObjectName);
        System.out.println("upgrade shutting down domain manager container "+dmID+"...");
        // The domain manager is stopped by its agent object name with a 180000 argument; m_ds is
        // dropped afterwards because that connection is no longer served.
        m_ds.shutdownContainer(containerObjectName, 180000);
        System.out.println("upgrade shutting down domain manager container "+dmID+"...done");
        m_ds = null;
    }

    /**
     * @throws Exception
     */
    private void copyDSStorage() throws Exception{
        // Copies host.directory.src/<domain> to ds.working.dir/<domain>. For example, with
        // /old/wd, /new/dir and domain D the copy goes from /old/wd/D to /new/dir/D. Nothing is
        // copied when the two directories are equal, as retrieveDSStorageFile arranges when no
        // host.directory was given.
        String domainName = m_migrateProps.getProperty("ds.domain");
        String hostDirectory = (String) m_migrateProps.get("host.directory.src");
        File storageDir = new File(hostDirectory);
        String destinationDir = m_migrateProps.getProperty("ds.working.dir");
        File DSStorageDir = new File(storageDir, domainName);

        if (!(storageDir.equals(new File(destinationDir)))) {
            // wait for the DS to release its lock file
            waitForDMToClose(DSStorageDir);
            System.out.println("upgrade copying DS storage from "+DSStorageDir.getCanonicalPath()+" to "+destinationDir+"/"+domainName+"...");
            Utils.copyAll(DSStorageDir, new File(destinationDir, domainName));
            System.out.println("upgrade copying DS storage from "+DSStorageDir.getCanonicalPath()+" to "+destinationDir+"/"+domainName+"...done");
        }
    }

    /**
     * @param DSStorage
     */
    private void waitForDMToClose(File DSStorage) throws Exception {
        // Polls every second while data.odb/lock exists, with no upper limit; interruption aborts
        // with an exception.
        File lockFile = new File(DSStorage, "data.odb/lock");
        while (lockFile.exists()) {
            debug("Waiting for DS lock file "+lockFile.getCanonicalPath()+" to be deleted");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException intE) {
                    throw new Exception("Unable to wait for DS to close; aborting upgrade");
                }
        }
    }

    /**
     * @throws Exception
     */
    private void migrateDMBrokerDB() throws Exception {
        // dm and root are both true, so migrateBrokerDB skips its own shutdown step; the domain
        // manager is already down.
        migrateBrokerDB(m_DMElement.getIdentity().getName(),true, true);
    }

    /**
     * @throws Exception
     */
    private void upgradeDomainManager() throws Exception {
        // domain.manager.name is set before upgradeDM, which holds the same props map.
        m_migrateProps.setProperty("domain.manager.name", m_DMElement.getIdentity().getName());
         System.out.println("upgrade upgrading the domain manager configuration and its components...");
         m_configUpgrade.upgradeDM(m_DMElement);
         System.out.println("upgrade upgrading the domain manager configuration and its components...done");
    }

    /**
     * @return
     * @throws Exception
     */
    private File setupDomainManager() throws Exception {
        // Builds the launch scripts and working area from ds.element.name and boot.file.password
        // recorded for the container, and the launcher version found under sonic.home.
        String containerName = (String) m_DMElement.getAttributes().getAttribute("CONTAINER_NAME");
        Properties non_config_Props = extractSetupProperties(containerName);
        HashMap containerProps = m_containerProps.get(containerName);
        String version = findLauncherVersion();
        System.out.println("upgrade creating launch scripts and container working area for "+m_DMElement.getIdentity().getName()+"...");
        File wd = ContainerSetup.setupContainer(m_ds.m_dsAdmin, m_DMElement.getIdentity().getName(), (String)containerProps.get("ds.element.name"), version, m_sonicHome, non_config_Props, (String)containerProps.get("boot.file.password"));
        System.out.println("upgrade creating launch scripts and container working area for "+m_DMElement.getIdentity().getName()+"...done");
        return wd;
    }

    /**
     * With a null version the container's version is read from the directory service. When it
     * sorts after "107" (for example "108" or "109"), set_launcher_jre in
     * <containersDir>/<domain>.<containerName> is rewritten to point at the sonicmq.jre property.
     */
    private void fixLauncherJREForOldContainer(String containerID, String releaseVersionParam) throws Exception {
    	
    	String releaseVersion = getReleaseVersion(containerID, releaseVersionParam);
        
    	if (releaseVersion.compareTo("107") > 0) {
    		String OS = System.getProperty("os.name").toLowerCase();
    		String containerName = getContainerName(containerID);
    		String contWorkingDir = m_containersDir + File.separator + m_migrateProps.getProperty("ds.domain")+ "." + containerName;
    		File scriptFile = null;
    		FileWriter fw = null;
    		String jreCommandStr = "SONIC_LAUNCHER_JRE=" + System.getProperty("sonicmq.jre");
    		retrieveFile(OS, contWorkingDir, fw, jreCommandStr);
    	}
    }

	/**
	 * @param OS
	 * @param contWorkingDir
	 * @param fwParam
	 * @param jreCommandStr
	 * @throws IOException
	 */
	private void retrieveFile(String OS, String contWorkingDir,
			FileWriter fwParam, String jreCommandStr)
			throws IOException {
		// Windows rewrites the .bat script and other systems the .sh script; the writer returned
		// by either overload is closed in finally.
		FileWriter fw = fwParam;
		File scriptFile = null;
		debug("jreCommandStr="+jreCommandStr);
		try {
    		if(OS.indexOf("windows") > -1) {
        		// Overwrite the existing script file
    			debug("Sciprt File="+contWorkingDir + File.separator + "set_launcher_jre.bat");
        		scriptFile = new File(contWorkingDir + File.separator + "set_launcher_jre.bat");
        		fw = retrieveFileWriter(fw, jreCommandStr, scriptFile);
        	} else {
	    		fw = retrieveFileWriter(contWorkingDir, fw,
					jreCommandStr);
        	}
    	} finally {
    		if (fw != null) {
    			fw.close();
    		}
    	}
	}

	/**
	 * @param contWorkingDir
	 * @param fwParam
	 * @param jreCommandStr
	 * @return
	 * @throws IOException
	 */
	private FileWriter retrieveFileWriter(String contWorkingDir, FileWriter fwParam,
			String jreCommandStr) throws IOException {
		// Rewrites only an existing set_launcher_jre.sh; the new content is "#!/bin/sh", a line
		// separator, then SONIC_LAUNCHER_JRE=<jre>.
		FileWriter fw = fwParam;
		// Overwrite the existing script file
    	debug("Sciprt File="+contWorkingDir + File.separator + "set_launcher_jre.sh");
		File scriptFile = new File(contWorkingDir + File.separator + "set_launcher_jre.sh");
    	if (scriptFile != null && scriptFile.exists()) {
    		fw = new FileWriter(scriptFile);
    		StringBuilder stringBuilder = new StringBuilder("#!/bin/sh");
    	    stringBuilder.append(System.getProperty("line.separator"));
    	    stringBuilder.append(jreCommandStr);
    		debug("New File Content="+stringBuilder.toString());
    	    fw.write(stringBuilder.toString());
    	}
		return fw;
	}

	/**
	 * @param fwParam
	 * @param jreCommandStr
	 * @param scriptFile
	 * @return
	 * @throws IOException
	 */
	private FileWriter retrieveFileWriter(FileWriter fwParam,
			String jreCommandStr, File scriptFile) throws IOException {
		// Rewrites only an existing .bat file with a single "set SONIC_LAUNCHER_JRE=<jre>" line;
		// the two overloads differ only in parameter order.
		FileWriter fw = fwParam;
		if (scriptFile != null && scriptFile.exists()) {
		// Overwrite the existing script file
    		 fw = new FileWriter(scriptFile);
    		 debug("New File Content=set "+jreCommandStr);
    		 fw.write("set "+jreCommandStr);
    	}
		return fw;
	}
    
    /**
	 * @param containerID
	 * @param releaseVersionParam
	 * @return
	 * @throws DirectoryServiceException
	 */
	private String getReleaseVersion(String containerID,
			String releaseVersionParam) throws DirectoryServiceException {
		// The container is fetched even when a version is passed in; its identity is consulted
		// only when the parameter is null.
		String releaseVersion = releaseVersionParam;
		IDirElement container = m_fileSystemService.getFSElement(containerID, false);
    	if (releaseVersion == null) {
    		releaseVersion = container.getIdentity().getReleaseVersion();
    	}
		return releaseVersion;
	}

	/**
     * @param wd
     */
    private void createDMShortcuts(File wd) throws Exception{
        // Shortcuts are made only when the installation properties name a program group; both
        // launch and shutdown scripts from setup must exist, and the icon is used only if present.
        ShortcutCreator creator = new ShortcutCreator(m_debug);
        File sonicHome = new File(m_sonicHome);
        File sonicmqHome = new File(sonicHome, "MQ14.0");

        String programGroup = BRADETEC_PROPS.getProperty("sonic.install.programGroup");
        if (programGroup != null) {
            File launchScriptFile = new File(wd,
                    "launchcontainer.bat");
            File shutdownScriptFile = new File(wd,
                    "shutdowncontainer.bat");
            if (!launchScriptFile.exists() || !shutdownScriptFile.exists()) {
                throw new MigrationException("Upgrade could not find the scripts for the domain manager; the container setup step did not finish successfully.");
            }
            File iconFile = new File(sonicmqHome, "bin/mq_container.ico");
            String iconFileName = null;
            if (iconFile.exists()) {
                iconFileName = iconFile.getCanonicalPath();
            }
            creator.createShortcut(launchScriptFile.getCanonicalPath(), programGroup, "Start Domain Manager", iconFileName, true);
            creator.createShortcut(shutdownScriptFile.getCanonicalPath(), programGroup, "Stop Domain Manager", iconFileName,true);
        }
    }

    /**
     * Sets BACKUP_FAILOVER_READ_ONLY back to false on the domain manager's directory-service
     * element and commits it as a delta; without REPLICATION_PARAMETERS there is nothing to undo.
     */
    private void undoReadOnlyBackup() throws Exception {
        String containerName = (String)m_DMElement.getAttributes().getAttribute("CONTAINER_NAME");
         HashMap props = getContainerProps(containerName);
        String dsID = (String)props.get("ds.element.name");
        IDirElement dsElement = m_fileSystemService.getFSElement(dsID, true);
        IAttributeSet dsTopSet = dsElement.getAttributes();
        IAttributeSet replParams = (IAttributeSet)dsTopSet.getAttribute("REPLICATION_PARAMETERS");
        if (replParams == null) {
            return;
        }
        replParams.setBooleanAttribute("BACKUP_FAILOVER_READ_ONLY", Boolean.FALSE);

        m_fileSystemService.updateFSElement((IDeltaDirElement)dsElement.doneUpdate());
    }


    /**
     * @param containerName
     * @return
     */
    private Properties extractSetupProperties(String containerName) {
        // The only setup property passed on is the Windows service name, renamed to
        // WINDOWS_SERVICE_NAME.
        Properties returnThis = new Properties();
        HashMap containerProps = m_containerProps.get(containerName);
        if (containerProps != null) {
            String WSName = (String)containerProps.get("windows.service.name");
            if (WSName != null) {
                returnThis.setProperty("WINDOWS_SERVICE_NAME", WSName);
            }
        }
        return returnThis;
    }

    /**
     * Creates and registers an empty map on first use, so it never returns null; direct
     * m_containerProps.get calls elsewhere can still return null.
     */
    private HashMap getContainerProps(String containerName) {
        HashMap props = m_containerProps.get(containerName);
        if (props == null) {
            props = new HashMap();
            m_containerProps.put(containerName, props);
        }
        return props;
    }

    /**
     * The domain manager is skipped because migrateDomainManager handled it. Migrating containers
     * (RELEASE_VERSION missing or sorting before "107") get a new working area and database copy,
     * and the rest are restarted if they answer a ping.
     */
    private void migrateRootContainers() throws Exception{
        Iterator rootContainers = m_rootList.iterator();
        while (rootContainers.hasNext()) {
            String containerID = (String)rootContainers.next();
            HashMap<String, String> containerProps = getContainerProps(getContainerName(containerID));
            String relVersion = containerProps.get("RELEASE_VERSION");
            debug("migrateRootContainers container "+containerID+" relVersion == "+relVersion);
            boolean migrate = (relVersion != null ? willMigrate(relVersion) : true);
            if ((m_DMElement != null) && (containerID.equals(m_DMElement.getIdentity().getName()))) {
                continue;
            }  else if (migrate) {
                debug("migrateRootContainers migrating "+containerID);
                migrateContainer(containerID); 
            } else {
                recycleContainer(containerID);
            }
        }
    }

 
    /**
     * @throws Exception
     */
    private String upgradeRootContainers() throws Exception {
        // Configuration upgrade for every root container except the domain manager, which
        // upgradeDomainManager already handled.
        String message = null;
        Iterator rootContainers = m_rootList.iterator();
        while (rootContainers.hasNext()) {
            String containerID = (String)rootContainers.next();
            debug("upgradeRootContainers iterating over "+containerID);

            if ((m_DMElement != null) && (containerID.equals(m_DMElement.getIdentity().getName()))) {
                continue;
            }
            message = Utils.addToUpgradeMessage(message, upgradeContainer(containerID));
        }
        return message;
    }


    /**
     * Setup comes before the database copy because setup stops the container first, and the copy's
     * destination is resolved inside the new container directory.
     */
    private void migrateContainer(String containerID) throws Exception{
        setupContainer(containerID);
        
        debug("migrateContainer about to call migrateBrokerDB for "+containerID);
        migrateBrokerDB(containerID, false, true);
       
    }

    /**
     * @param containerID
     * @throws Exception
     * @throws IOException
     */
    private void setupContainer(String containerID) throws Exception, IOException {
        // With a Windows service name the service is stopped via sc. If that fails, the name is
        // dropped so setup installs no service. Otherwise the container is stopped over JMX as a
        // root container and recorded for restart.
        String containerName = getContainerName(containerID);
        Properties non_config_Props = extractSetupProperties(containerName);
        HashMap containerProps = m_containerProps.get(containerName);
        debug("setupContainer "+containerID);
        boolean shutDownService = true;
        if (non_config_Props.get("WINDOWS_SERVICE_NAME") != null) {
        shutDownService = shutdownWService((String)non_config_Props.get("WINDOWS_SERVICE_NAME"), containerID);
        if (!shutDownService) {
            non_config_Props.remove("WINDOWS_SERVICE_NAME");
        }
        } else {
            // shutdown container over JMX
            shutdownContainer(containerID, true);
        }
     
        String dsElementPropValue = null;
        String bootFilePWD = null;
        // Without user properties for the container, setup is called with null directory-service
        // element name and boot file password.
        if (containerProps != null) {
            dsElementPropValue = (String)containerProps.get("ds.element.name");
            bootFilePWD = (String)containerProps.get("boot.file.password");
        }

        System.out.println("upgrade creating launch scripts and container working area for "+containerID+"...");
        String version = findLauncherVersion();
         ContainerSetup.setupContainer(m_ds.m_dsAdmin, containerID, dsElementPropValue, version, m_sonicHome, non_config_Props,  bootFilePWD);
        System.out.println("upgrade creating launch scripts and container working area for "+containerID+"...done");

    }
    
    /**
     * Copies or moves a broker database only for db.action copy or move (any case). Online, a
     * non-root container that answers a ping is stopped first, and a container whose shutdown
     * failed, now or earlier, is skipped. Offline, the copy runs directly.
     */
    private void migrateBrokerDB(String containerID, boolean dm, boolean root) throws Exception {
        debug("Entering migrateBrokerDB for "+containerID);
        String containerName = getContainerName(containerID);
        HashMap containerProps = m_containerProps.get(containerName);
        if (containerProps == null) {
            return;
        }
        String dbAction = (String)containerProps.get("db.action");
        debug("migrateBrokerDB, action == "+dbAction);
        if (dbAction != null) {
            dbAction = ((String)containerProps.get("db.action")).toLowerCase();
            if (dbAction.equals("copy") || dbAction.equals("move")) {
                
                if ((m_fileSystemService != null) && (m_fileSystemService instanceof DirectoryServiceProxy)) {
                    String containerObjectName = getAgentObjectName(containerName);
                    // Root and domain-manager containers were already stopped by setupContainer or
                    // shutdownDM, so only upgrade-list containers are stopped here.
                    if ((!dm) && (!root)) {
                        boolean shutdown = pingContainer(containerObjectName);
                        if (shutdown) {
                            System.out.println("upgrade shutting down "+containerID+" to copy/move its broker database...");
                            boolean shutdownContainer = shutdownContainer(containerID, root);
                            if (shutdownContainer) {
                                System.out.println("upgrade shutting down "+containerID+" to copy/move its broker database...done");
                            } else {
                                System.out.println("upgrade shutting down "+containerID+" to copy/move its broker database failed. Database and logs will not be copied");
                                return;
                            }
                        }   
                    }
                    String containerInfo = m_restartContainers.get(containerID);
                    String restartStatus = m_restartContainers.get(containerID);
                    if ((restartStatus != null) && (restartStatus.startsWith("ERROR"))) {
                        System.out.println("upgrade shutting down "+containerID+" had failed earlier. Database and logs will not be copied");
                        return;
                    }
                
                }
                retrieveAndMoveData(containerName, containerProps, dbAction);
            }
        }
    }

    /**
     * @param containerName
     * @param containerProps
     * @param dbAction
     * @throws IOException
     */
    private void retrieveAndMoveData(String containerName, HashMap containerProps, String dbAction) throws IOException {
        // Sources are the canonical .src paths that populateContainerProps recorded; destinations
        // come from the user's mqstore.db.connect and recovery.log.file, resolved against the new
        // container directory.
        File containerDir = ContainerSetup.findContainerDir(m_containersDir, m_migrateProps.getProperty("ds.domain"), containerName);
        String mqStore = (String)containerProps.get("mqstore.db.connect.src");
        String recoveryLog = (String)containerProps.get("recovery.log.file.src");
        File brokerDBDir = new File(mqStore);
        String mqStoreNew = (String)containerProps.get("mqstore.db.connect");
        File mqStoreNewFile = retrieveAbsoluteFile(mqStoreNew, containerDir);
        System.out.println("upgrade copying broker DB from "+brokerDBDir.getCanonicalPath()+" to "+mqStoreNewFile.getCanonicalPath()+"...");
        File recoveryLogDir = retrieveRecoveryLogDir(brokerDBDir, containerDir, containerProps, mqStoreNewFile, recoveryLog);
        moveData(brokerDBDir, dbAction, recoveryLogDir);
    }

    /**
     * @param brokerDBDir
     * @param containerDir
     * @param containerProps
     * @param mqStoreNewFile
     * @param recoveryLog
     * @throws IOException
     */
    private File retrieveRecoveryLogDir(File brokerDBDir, File containerDir, HashMap containerProps, File mqStoreNewFile, String recoveryLog) throws IOException {
        // The database is copied before the log; the source log directory is returned so moveData
        // can delete it.
        Utils.copyAll(brokerDBDir, mqStoreNewFile);
        System.out.println("upgrade copying broker DB from "+brokerDBDir.getCanonicalPath()+" to "+mqStoreNewFile.getCanonicalPath()+"...done");
        File recoveryLogDir = new File(recoveryLog);
        String logNew = (String)containerProps.get("recovery.log.file");
        File logNewFile = retrieveAbsoluteFile(logNew, containerDir);
        System.out.println("upgrade copying broker log from "+recoveryLogDir.getCanonicalPath()+" to "+logNewFile.getCanonicalPath()+"...");
        Utils.copyAll(recoveryLogDir, logNewFile);
        System.out.println("upgrade copying broker log from "+recoveryLogDir.getCanonicalPath()+" to "+logNewFile.getCanonicalPath()+"...done");
        return recoveryLogDir;
    }

    /**
     * @param brokerDBDir
     * @param dbAction
     * @param recoveryLogDir
     * @throws IOException
     */
    private void moveData(File brokerDBDir, String dbAction, File recoveryLogDir) throws IOException {
        // Only "move" deletes, and only after both copies finished; dbAction was lowercased by
        // migrateBrokerDB, so "MOVE" also matches.
        if (dbAction.equals("move")) {
            System.out.println("upgrade removing broker log from "+recoveryLogDir.getCanonicalPath()+"...");
            Utils.recursiveDeleteDirectory(recoveryLogDir);
            System.out.println("upgrade removing broker log from "+recoveryLogDir.getCanonicalPath()+"...done");
            System.out.println("upgrade removing broker database from "+brokerDBDir.getCanonicalPath()+"...");
            Utils.recursiveDeleteDirectory(brokerDBDir);
            System.out.println("upgrade removing broker database from "+brokerDBDir.getCanonicalPath()+"...done");
        }
    }

    /**
     * @param fileName
     * @param containerDir
     * @return
     */
    private static File retrieveAbsoluteFile(String fileName, File containerDir) {
        // For example, "log" with container directory /c/d gives /c/d/log, while "/x/log" is
        // returned unchanged.
        File mqStoreNewFile = new File(fileName);
        if (!mqStoreNewFile.isAbsolute()) {
            mqStoreNewFile = new File(containerDir, fileName);
        }
        return mqStoreNewFile;
    }
    
    /**
     * Each container's configuration is upgraded before its broker database is handled, with dm
     * and root false so migrateBrokerDB may stop the container first.
     */
    private String upgradeContainers() throws Exception {
        String message = null;
        Iterator containers = m_upgradeList.iterator();
        while (containers.hasNext()) {
            String containerID = (String)containers.next();
            debug("upgradeContainers iterating over "+containerID);
            message = Utils.addToUpgradeMessage(message, upgradeContainer(containerID));
            HashMap<String, String> containerProps = getContainerProps(getContainerName(containerID));
            String relVersion = containerProps.get("RELEASE_VERSION");
            boolean migrate = (relVersion != null ? willMigrate(relVersion) : true);
            debug("upgradeContainers containerId "+containerID+" RELEASE_VERSION "+relVersion);
            if (migrate) {
                migrateBrokerDB(containerID, false, false);
            } 
        }
        return message;
    }

    /**
     * Template messages are joined in the order of template.list.
     */
    private String upgradeTemplates() throws Exception {
        String message = null;
        Iterator templates = m_templateList.iterator();
        while (templates.hasNext()) {
            String elID = (String)templates.next();
            debug("upgradeTemplates iterating over "+elID);
            message = Utils.addToUpgradeMessage(message, m_configUpgrade.upgradeConfig(elID));
        }
        return message;
    }
    
    /**
     * A null version makes fixLauncherJREForOldContainer read the version from the directory
     * service before the configuration upgrade changes it.
     */
    private String upgradeContainer(String containerID) throws Exception {
        System.out.println("upgrade upgrading container configuration "+containerID+"...");

        fixLauncherJREForOldContainer(containerID, null);
       String message = m_configUpgrade.upgradeContainer(containerID);
        System.out.println("upgrade upgrading container configuration "+containerID+"...done");
        return message;
    }


    /**
     * When management URLs were saved, the backup domain manager is stopped first, and connection
     * failures are ignored. Each recorded container that did not end in ERROR is then launched
     * from its working directory: as a Windows service or .bat script on Windows, and as an .sh
     * script elsewhere.
     */
    private void restartRootContainers() throws Exception {
        String mgmtUrls = m_migrateProps.getProperty("mgmt.connection.urls");
        if (mgmtUrls != null) {
            boolean connected = false;
            try {
                connect(mgmtUrls);
                connected = true;
            } catch (java.lang.Exception e) {
                // don't worry about it
            }
            if (connected) {
                String backupDSContainerName = m_migrateProps.getProperty("backup.ds.container");
                String containerObjectName = getAgentObjectName(backupDSContainerName);
                System.out.println("upgrade shutting down your backup DM before restarting the upgraded primary DM...");
                m_ds.shutdownContainer(containerObjectName, 180000);
                System.out.println("upgrade shutting down your backup DM before restarting the upgraded primary DM...done");
                m_ds = null;
            }
        }

        String ctWD = m_migrateProps.getProperty("previous.working.directory");
        // The installation root is two levels above previous.working.directory; for example
        // /inst/containers/D.DM gives /inst.
        File sonicHome = (ctWD == null ? new File(m_sonicHome) : new File(ctWD).getParentFile().getParentFile());
        LauncherDriver driver = new LauncherDriver(sonicHome.getCanonicalPath());
        File containersDir = ContainerSetup.findSonicContainersDir(sonicHome);
        String domainName = m_migrateProps.getProperty("ds.domain");
        
        Iterator rootContainerIds = m_restartContainers.keySet().iterator();
        while (rootContainerIds.hasNext()) {
            String containerID = (String)rootContainerIds.next();
            String containerName = getContainerName(containerID);
            String method = m_restartContainers.get(containerID);
            if (method.startsWith("ERROR")) {
                continue;
            }
            File containerDir = ContainerSetup.findContainerDir(containersDir, domainName, containerName);
            ILauncherContainerDriver containerDriver = driver.getContainer(containerDir.getCanonicalPath());
            String OS = System.getProperty("os.name").toLowerCase();
            
            if(OS.indexOf("windows") > -1) {
                if (method.startsWith("SERVICE")) {
                    System.out.println("upgrade launching "+containerID+" as a windows service...");
                    containerDriver.launchContainerAsWindowsService();
                    System.out.println("upgrade launching "+containerID+" as a windows service...done");
                } else {
                    System.out.println("upgrade launching "+containerID+" using its launchcontainer script...");
                    containerDriver.launchContainerWithBAT();
                    System.out.println("upgrade launching "+containerID+" using its launchcontainer script...done");
                }
            } else {
                System.out.println("upgrade launching "+containerID+" using its launchcontainer script...");
                containerDriver.launchContainerWithSH();
                System.out.println("upgrade launching "+containerID+" using its launchcontainer script...done");
            }
        }
        
        debug("restartRootContainers exiting");
    }

    /**
     * Format is "id,method" entries separated by ';'. For example "/C/A,SERVICE;/C/B,COMMANDLINE"
     * gives two entries. An entry with no comma makes substring throw
     * StringIndexOutOfBoundsException, which propagates from the constructor.
     */
    private void parseRestartContainers() {
        String origValue = m_migrateProps.getProperty("restart.containers");
        StringTokenizer tokenizer = new StringTokenizer(origValue, ";", false);
        while (tokenizer.hasMoreTokens()) {
            String containerInfo = tokenizer.nextToken();
            String containerID = containerInfo.substring(0, containerInfo.indexOf(","));
            String startupType = containerInfo.substring(containerInfo.indexOf(",")+1);
            m_restartContainers.put(containerID, startupType);
        }
    }

    
     /**
      * Returns a recorded result if there is one. Otherwise it stops the container when it is not
      * the domain manager, when it is a root container or copies or moves its broker database, and
      * when it answers a ping. In every other case it returns false.
      */
     private boolean shutdownContainer(String containerID, boolean root) throws Exception{
        Boolean result = isShutdown(containerID);
        if (result != null) {
            return result.booleanValue();
        }
        
        String dmID = (m_DMElement == null ? null : m_DMElement.getIdentity().getName());
        String containerName = getContainerName(containerID);
        String containerObjectName = getAgentObjectName(containerName);
        if (!containerID.equals(dmID)) {
            HashMap containerProps = getContainerProps(containerName);
            String dbCopyAction = (String)containerProps.get("db.action");
            // This compares ignoring case, so any case of "COPY" and "MOVE" matches here.
            if ((root || ((dbCopyAction != null) && ((dbCopyAction.equalsIgnoreCase("COPY")) || (dbCopyAction.equalsIgnoreCase("MOVE"))))) && (pingContainer(containerObjectName))) {
                System.out.println("upgrade shutting down " + containerID + (root ? " (will get restarted later)" : "") +"...");
                return performShutdown(containerID, containerObjectName, containerProps, root);
            }
        }
        
        System.out.println("shutdowncontainer fell down to the end and returning false");
        return false;
    }
    
    /**
	 * @param containerID
	 * @return
	 */
	private Boolean isShutdown(String containerID) {
		// Tri-state result: TRUE when the container was already stopped and recorded, FALSE after
		// an earlier ERROR or when the connection is offline, and null when the caller must
		// attempt the shutdown.
		boolean result = false;
		
		if ((m_restartContainers.get(containerID) != null)){
			if (m_restartContainers.get(containerID).startsWith("ERROR")) {
			    System.out.println("shutdownContainer found ERROR already, so returning false");
			    result = false;
			    return new Boolean(result);
		} else {
			// if here - shutdown already finished
		    return new Boolean(true);
		}
		}
		
		if (!((m_fileSystemService != null) && (m_fileSystemService instanceof DirectoryServiceProxy))) {
		    System.out.println("shutdownContainer doesn't have an instance of DirectorySErviceProxy");
		     result = false;
		     return new Boolean(result);
		}
		
		// if here - have to shutdown container
		return null;
	}

	/**
	 * @param containerID
	 * @param containerObjectName
	 * @param containerProps
	 * @param root
	 * @return
	 * @throws Exception
	 */
	private boolean performShutdown(String containerID, String containerObjectName, HashMap containerProps, boolean root) throws Exception {
		// On success, root containers are recorded as SERVICE when they have a Windows service
		// name, else COMMANDLINE. On failure ERROR is recorded for any container, which later
		// blocks both its restart and its database copy.
		boolean shutdown = m_ds.shutdownContainer(containerObjectName, 180000);
		if (shutdown) {
		    System.out.println("upgrade shutting down "+containerID+"...done");
		    if (root) {
		        String windowsService = (String)containerProps.get("windows.service.name");
		        if (windowsService != null) {
		            m_restartContainers.put(containerID, "SERVICE");
		        } else {
		            m_restartContainers.put(containerID, "COMMANDLINE");
		        }
		    }
		} else {
		    System.out.println("upgrade shutting down "+containerID+" failed. Container will not be restarted after the upgrade");
		    m_restartContainers.put(containerID, "ERROR");
		}
		return shutdown;
	}

    /**
     * Returns false without asking when there is no connection or it is offline.
     */
    private boolean pingContainer(String containerObjectName) throws Exception{
        debug("pinging "+containerObjectName);
        boolean pinged = false;
        if ((m_ds != null) && (m_fileSystemService instanceof DirectoryServiceProxy)) {
            pinged = m_ds.pingContainer(containerObjectName);
        } else {
            debug("Container "+containerObjectName +" is not alive");
        }
        return pinged;
    }

    /**
     * @param serviceName
     * @param containerID
     * @throws IOException
     * @throws DirectoryServiceException
     */
    private boolean shutdownWService(String serviceName, String containerID) throws IOException, DirectoryServiceException {
        // Runs "sc stop <name>" in the current directory. A failed execution returns false. Output
        // without FAILED means stopping began, so it waits. FAILED output containing neither 1060
        // nor 1062 is printed and returns false. FAILED output containing 1060 or 1062 returns
        // true with no restart entry recorded.
        String[] exeCmd = { "sc", "stop", serviceName};
        System.out.println("Calling sc stop service "+serviceName+"...");
         IRemoteExecResult result = ExecUtility.exec(exeCmd, null, (new File(".")).getCanonicalPath(), null);
         Boolean debugResult = debugData(result, serviceName);
         
        if (debugResult != null) { 
			return debugResult.booleanValue();
		}
         
        String wsResultText = ExecUtility.execResultOutputToString(result);
        int errorIndex = wsResultText.indexOf("FAILED");
        if (errorIndex == -1) {
			return waitAndExecute(containerID, exeCmd, serviceName);       
        } else if (((wsResultText.indexOf("1060") <= -1))&&(wsResultText.indexOf("1062") <= -1)) {
            return printData(serviceName, wsResultText);
        }
        
        System.out.println("Service was either not installed or already stopped, assuming container was not running, so new service "+serviceName+" will not be started");
        return true;
    }
    
    /**
	 * @param containerID
	 * @param exeCmd
	 * @param serviceName
	 * @return
	 * @throws IOException
	 */
	private boolean waitAndExecute(String containerID, String[] exeCmd,
			String serviceName) throws IOException {
		// Reissues the stop every five seconds until executeCommand decides or 180000 ms have
		// elapsed since the first try, then returns false.
		System.out.println("Waiting until service is really shutdown...");
		long originalTime = System.currentTimeMillis();
		long counter = 0;
		boolean stopped = false;
		while (!stopped && (counter < 180000)) {
			
			counter = getCounter(counter, originalTime);
			
	        Boolean cmdResult = executeCommand(containerID, exeCmd, serviceName);
	        if (cmdResult != null) {
				return cmdResult.booleanValue();
			}	
	    } 
		System.out.println("Tried to stop service "+serviceName+" for 3 minutes, but stop never finished, Windows service will not be installed");
		return false;
	}

	/**
	 * @param containerID
	 * @param exeCmd
	 * @param serviceName
	 * @return
	 * @throws IOException
	 */
	private Boolean executeCommand(String containerID, String[] exeCmd,
			String serviceName) throws IOException {
		// Null means keep waiting, which covers output with no FAILED and output containing
		// "FAILED 1061". "FAILED 1062" records SERVICE and returns true; any other FAILED output
		// returns false.
		IRemoteExecResult secondTry = ExecUtility.exec(exeCmd, null, (new File(".")).getCanonicalPath(), null);
			String secondText = ExecUtility.execResultOutputToString(secondTry);
			// returns null while the service is still stopping
			if (secondText.indexOf("FAILED 1062") > -1) {
			    // Service has already been stopped
			    System.out.println("Calling sc stop service "+serviceName+"...done");
			    m_restartContainers.put(containerID, "SERVICE");
			    return new Boolean(true);
			} else if ((secondText.indexOf("FAILED 1061") <= -1)&&(secondText.indexOf("FAILED")>-1)) {
			    // any failure other than 1061 is reported
				return printData(serviceName, secondText);
			}
		return null;
	}
	
	/**
	 * @param result
	 * @param serviceName
	 * @return
	 */
	private Boolean debugData(IRemoteExecResult result, String serviceName) {
		// Null lets the caller go on to inspect the command output; FALSE stops the shutdown
		// attempt.
		if (!result.isSuccessful()) {
		    System.out.println("Tried to stop service "+serviceName+" but finished with an error "+result.getOutput()+"; windows service will not be installed");
		    return new Boolean(false);
		}
		return null;
	}
	
	/**
	 * @param counterParam
	 * @param originalTime
	 * @return
	 */
	private long getCounter(long counterParam, long originalTime) {
		// Sleeps five seconds, then returns milliseconds elapsed since originalTime; an interrupt
		// leaves the previous count, so the loop just runs again.
		long counter = counterParam;
		try {
			Thread.sleep(5000);
			counter = (System.currentTimeMillis() - originalTime);
			System.out.println("Waiting until service is really shutdown...");
		}  catch (InterruptedException e) {
		    // don't worry about it
		}
		return counter;
	}
    
    /**
	 * @param serviceName
	 * @param wsResultText
	 * @return
	 */
	private boolean printData(String serviceName, String wsResultText) {
		// Always returns false so callers can return its result directly.
		System.out.println("Tried to stop service "+serviceName+" but finished with an error: "+IContainer.NEWLINE+wsResultText+IContainer.NEWLINE+"Windows service will not be installed");
		return false;
	}

	/**
	 * Uses the domain manager's directory-service element; only when it holds
	 * CONFIG_ELEMENT_REFERENCES is a backup considered.
	 */
	private void setBackupReadOnly() throws Exception {
       String containerName = getContainerName(m_DMElement.getIdentity().getName());
       HashMap props = getContainerProps(containerName);
       String dsID = (String)props.get("ds.element.name");
       IDirElement dsElement = m_fileSystemService.getFSElement(dsID, true);
       IAttributeSet dsTopSet = dsElement.getAttributes();
       IAttributeSet refs = (IAttributeSet)dsTopSet.getAttribute("CONFIG_ELEMENT_REFERENCES");
        if (refs != null) {
            backupAndRestart(containerName, dsElement, dsTopSet, refs);
        }
    }

    /**
	 * @param containerName
	 * @param dsElement
	 * @param dsTopSet
	 * @param refs
	 * @throws Exception
	 */
	private void backupAndRestart(String containerName, IDirElement dsElement,
			IAttributeSet dsTopSet, IAttributeSet refs) throws Exception {
		// Finds the containers hosting the backup component and pings each one. Each pass
		// overwrites the name and running flag, so the decision uses the last container returned.
		Reference backup = (Reference)refs.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
        if (backup != null) {
            boolean backupIsRunning = false;
            String backupObjectName = null;
            ArrayList containerIds = Utils.findContainersForComponent(backup.getElementName(), m_fileSystemService);
            Iterator idsIterator = containerIds.iterator();
            while (idsIterator.hasNext()) {
                String backupCID = (String)idsIterator.next();
                String backupCName = getContainerName(backupCID);
                backupObjectName = getAgentObjectName(backupCName);
                backupIsRunning = pingContainer(backupObjectName);
            }
            if (backupIsRunning) {
                IAttributeSet replParams = (IAttributeSet) dsTopSet.getAttribute("REPLICATION_PARAMETERS");
                if (replParams == null) {
                 // The attribute set is created when absent, because the flag must be stored
                 // before the backup is restarted through the agent manager.
                 replParams = dsTopSet.createAttributeSet("REPLICATION_PARAMETERS");
                }
                replParams.setBooleanAttribute("BACKUP_FAILOVER_READ_ONLY", Boolean.TRUE);
                m_fileSystemService.updateFSElement((IDeltaDirElement)dsElement.doneUpdate());
           
                System.out.println("upgrade restarting the backup DM after setting failover read only mode...");
                m_ds.restartContainer(backupObjectName, getAMObjectName(containerName));
                System.out.println("upgrade restarting the backup DM after setting failover read only mode...done");
            }
        }
    }
        


    /**
     * "/Containers/C1" gives "C1"; an ID without '/' is returned whole, since lastIndexOf gives -1
     * and the substring starts at 0.
     */
    private String getContainerName(String containerID) {
        return containerID.substring(containerID.lastIndexOf('/') +1);
    }

    /**
     * @param containerName
     * @return
     */
    private String getAgentObjectName(String containerName) {
        // For example, domain D and container C1 give "D.C1:ID=AGENT".
        return m_migrateProps.getProperty("ds.domain")+"."+containerName+":ID=AGENT";
    }
    private String getAMObjectName(String containerName) {
        // The argument is not used; the result is always "<domain>.AGENT MANAGER:ID=AGENT
        // MANAGER".
        return m_migrateProps.getProperty("ds.domain")+"."+"AGENT MANAGER"+":ID=AGENT MANAGER";
    }

    /**
     * Always ends the process with status 0, with or without an error message.
     */
    private static void printUsage(String errorMessage) {
        if (errorMessage != null) {
            System.out.println();
            System.out.println("  error: "+errorMessage);
            System.out.println();
        }
        System.out.println();
        System.out.println("*****************************  upgrade usage ****************************");
        System.out.println();
        System.out.println("Arguments to upgrade:");
        System.out.println();
        System.out.println("upgrade <properties file> [<old workbench location>]");
        System.out.println("or");
        System.out.println("upgrade -h|-help");
        System.out.println();
        System.out.println("where:");
        System.out.println();
        System.out.println("<properties file> is the file generated by calling the upgradeProps script. This argument is required.");
        System.out.println("<old workbench location> In a workbench upgrade, this is the location of the existing workbench. Optional, needed only if the workspace is to be migrated from the old installation to the new one, and both the old and new workbench contain Eclipse that Sonic installed.");
        System.out.println();
        System.out.println("upgrade -h|help will print this text.");
        System.out.println();
        System.out.println("**************************************************************************");
        System.exit(0);
    }

    /**
     * @param warning
     */
    private void printWarning(String warning) {
        System.err.println();
        System.err.println("*****************************  Upgrade Message ************************");
        System.err.println();
        System.err.println(warning);
        System.err.println();
        System.err.println("***********************************************************************");
    }

    /**
     * @return
     * @throws Exception
     */
    private boolean isOnlineConnection() throws Exception {
        // Online means the file-system service is a DirectoryServiceProxy; offline .xml
        // connections and a null service both count as offline.
        return ((m_fileSystemService != null)&&(m_fileSystemService instanceof DirectoryServiceProxy));
    }

    /**
     * @return
     */
    private String findLauncherVersion() {
        // Returns the name of the first subdirectory of Launcher starting with "14.0", or null
        // when Launcher is missing or has none. listFiles gives no fixed order, so with several
        // matches any one may be returned.
        File sonicHome = new File(m_sonicHome);
        File launcherDir = new File(sonicHome, "Launcher");
        File[] subs = launcherDir.listFiles();
        if (subs == null) {
            return null;
        }
        for (int i = 0; i < subs.length; i++) {
            File fileOrDir = subs[i];
            if (fileOrDir.isDirectory() && 
                    fileOrDir.getName().startsWith("14.0")) {
                return fileOrDir.getName();
            }
        }
        return null;
    }

    /**
     * @param compID
     * @throws Exception
     */
    private void checkXQContainer(IElementIdentity compID) throws Exception {
        // Without ESB installed the upgrade stops. Otherwise the container element is read through
        // the admin service by its storage name, and its services attribute set, if present, is
        // checked.
        if (!m_isESBInstalled) {
            throw new MigrationException("ESB has not been installed so we cannot upgrade " + compID.getName());
        } else {
            IDirectoryAdminService dsAdmin = m_ds.getAdminService();
            String storageXQName = m_fileSystemService.logicalToStorage(compID.getName());
           IDirElement xqContainer = dsAdmin.getElement(storageXQName, false);
           IAttributeSet servicesSet = (IAttributeSet)xqContainer.getAttributes().getAttribute("services");
           if (servicesSet != null) {
               checkServices(compID.getName(), servicesSet, dsAdmin);
           }
        }
    }

    /**
     * @param compID
     * @param containerID
     * @throws Exception
     */
    private void checkBrokerComponent(IElementIdentity compID, IElementIdentity containerID) throws Exception {
        // Returns without computing paths when the container has no db.action; the container name
        // is the last name component of its identity.
        IDirElement brokerEl = validateAndRetrieveDirElement(compID);
        IAttributeSet DBParams = (IAttributeSet)brokerEl.getAttributes().getAttribute("BROKER_DATABASE_PARAMETERS");
        IAttributeSet logParam = (IAttributeSet)brokerEl.getAttributes().getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
        String containerName = containerID.getNameComponents()[containerID.getNameComponents().length-1];
        HashMap containerProps = getContainerProps(containerName);
        String dbAction = (String)containerProps.get("db.action");
        if (dbAction == null) {
            return;
        }
        populateData(DBParams, brokerEl, containerName, containerProps, dbAction, logParam);
    }

    /**
     * @param DBParams
     * @param brokerEl
     * @param containerName
     * @param containerProps
     * @param dbAction
     * @param logParam
     * @throws Exception
     */
    private void populateData(IAttributeSet DBParams, IDirElement brokerEl, String containerName, HashMap containerProps, String dbAction, IAttributeSet logParam) throws Exception {
        // An empty database location defaults to ./SonicMQStore and an empty log path to ./log. If
        // either is relative, previous.working.directory becomes required and relative paths
        // resolve against it, while absolute paths are kept as given.
        String mqStore = (String)DBParams.getAttribute("MQSTORE_DB_CONNECT");
        debug("Migrate.checkComponent broker's MQSTORE_DB_CONNECT == "+mqStore);
        String recoveryLog = (String)logParam.getAttribute("RECOVERY_LOG_PATH");
    
        mqStore = retrieveMqStore(mqStore, recoveryLog);
    
        if ((recoveryLog == null) || (recoveryLog.length() == 0)) {
            recoveryLog = "./log";
        }
        File mqStoreFile = new File(mqStore);
        File recoveryLogFile = new File(recoveryLog);

        if ((!mqStoreFile.isAbsolute())||(!recoveryLogFile.isAbsolute())) {
            // relative paths are resolved against the container's previous.working.directory
            String prevWD = checkWD(containerProps, containerName);
            mqStoreFile = validateAndRetrieveMqStoreFile(brokerEl, containerName, mqStore, mqStoreFile, prevWD);
            recoveryLogFile = validateAndRetrieveRecoveryLogFile(brokerEl, containerName, prevWD, recoveryLog, recoveryLogFile);
        }
       populateContainerProps(brokerEl, containerProps, dbAction, mqStoreFile, recoveryLogFile);
    }

    /**
     * @param brokerEl
     * @param containerName
     * @param prevWD
     * @param recoveryLog
     * @param recoveryLogFileParam
     * @throws MigrationException
     * @throws IOException
     */
    private File validateAndRetrieveRecoveryLogFile(IDirElement brokerEl, String containerName, String prevWD, String recoveryLog, File recoveryLogFileParam) throws MigrationException, IOException {
        // A relative log path is joined to previous.working.directory and must exist; an absolute
        // one is returned unchecked.
        File recoveryLogFile = recoveryLogFileParam;
        if (!recoveryLogFile.isAbsolute()) {
            recoveryLogFile = new File(prevWD, recoveryLog);
            if (!recoveryLogFile.exists()) {
                throw new MigrationException("The source recovery log file location of broker component "+brokerEl.getIdentity().getName()+" has a value of "+recoveryLogFile.getCanonicalPath()+". This path cannot be found. Double check the setting of previous.working.directory for container "+containerName);
            }
        }
        return recoveryLogFile;
    }

    /**
     * @param brokerEl
     * @param containerName
     * @param mqStore
     * @param mqStoreFileParam
     * @param prevWD
     * @throws MigrationException
     * @throws IOException
     */
    private File validateAndRetrieveMqStoreFile(IDirElement brokerEl, String containerName, String mqStore, File mqStoreFileParam, String prevWD) throws MigrationException, IOException {
        // Same resolution as the log path: relative values are joined to
        // previous.working.directory and must exist.
        File mqStoreFile = mqStoreFileParam;
        if (!mqStoreFile.isAbsolute()) {
            mqStoreFile = new File(prevWD, mqStore);
            if (!mqStoreFile.exists()) {
                throw new MigrationException("The source broker database directory of broker component "+brokerEl.getIdentity().getName()+" has been computed to be "+mqStoreFile.getCanonicalPath()+". This path cannot be found. Double check the setting of previous.working.directory for container "+containerName);
            }
        }
        return mqStoreFile;
    }

    /**
     * @param compID
     * @return
     * @throws MigrationException
     * @throws DirectoryServiceException
     */
    private IDirElement validateAndRetrieveDirElement(IElementIdentity compID)
            throws MigrationException, DirectoryServiceException {
        // A broker of type MQ_BROKER needs sonic.mq.controlNumber unless its version is "109";
        // MQ_BACKUPBROKER is exempt.
        String relVersion = compID.getReleaseVersion();
        String type = compID.getType();
        if (type.equals("MQ_BROKER") && 
                (m_brokerCN == null) && (!relVersion.equals("109"))) {
            throw new MigrationException("Broker control code is not known, so cannot proceed with the upgrade of "+compID.getName());
        }
        return m_fileSystemService.getFSElement(compID.getName(), false);
    }

    /**
     * @param brokerEl
     * @param containerProps
     * @param dbAction
     * @param mqStoreFile
     * @param recoveryLogFile
     * @throws IOException
     */
    private void populateContainerProps(IDirElement brokerEl, HashMap containerProps, String dbAction, File mqStoreFile, File recoveryLogFile) throws IOException {
        // Sources are stored as canonical paths. With db.action exactly "LEAVE" the destinations
        // equal the sources; the comparison is case-sensitive, so "leave" sets no destination.
        containerProps.put("mqstore.db.connect.src", mqStoreFile.getCanonicalPath());
        containerProps.put("recovery.log.file.src", recoveryLogFile.getCanonicalPath()); 
        containerProps.put("broker.path", brokerEl.getIdentity().getName());
        if (dbAction.equals("LEAVE")) {
            containerProps.put("mqstore.db.connect", mqStoreFile.getCanonicalPath());
            containerProps.put("recovery.log.file", recoveryLogFile.getCanonicalPath());
        }
    }

    /**
     * @param mqStoreParam
     * @param recoveryLog
     * @return
     */
    private String retrieveMqStore(String mqStoreParam, String recoveryLog) {
        // A null or empty value becomes ./SonicMQStore, a relative path that populateData resolves
        // later.
        String mqStore = mqStoreParam;
        debug("Migrate.checkComponent broker's RECOVERY_LOG_PATH == "+recoveryLog);
        if ((mqStore == null) || (mqStore.length() == 0)) {
            mqStore = "./SonicMQStore";
        }
        return mqStore;
    }

    /**
     * @param compID
     * @param container
     * @throws Exception
     */
    private void checkDSComponent(IElementIdentity compID, IDirElement container, boolean rootContainer) throws Exception {
        // Only root containers record anything. The element name, the DS element (as
        // dm.ds.element), the source host directory and the new storage location are stored, and a
        // non-empty target is rejected.
        IElementIdentity containerID = container.getIdentity();
        String containerName = containerID.getNameComponents()[containerID.getNameComponents().length-1];
        HashMap containerProps = getContainerProps(containerName);
        IDirElement dsEl = m_fileSystemService.getFSElement(compID.getName(), false);
        String hostDir = (String)dsEl.getAttributes().getAttribute("HOST_DIRECTORY");
        File hostDirFile = null;
        String domainName = m_migrateProps.getProperty("ds.domain");
        if (rootContainer) {
           containerProps.put("ds.element.name", compID.getName());
           m_migrateProps.put("dm.ds.element", dsEl);
           hostDirFile = populateHostFile(compID, containerName, containerProps, domainName, hostDir);
           File newDSStorageFile = retrieveDSStorageFile(compID, containerName, containerProps, hostDirFile);
           populateDomainDir(hostDirFile, newDSStorageFile);
        } 
    }

    /**
     * generically gets the host directory
     * @param compID
     * @param containerName
     * @param containerProps
     * @param domainName
     * @param hostDirParam
     * @return
     * @throws Exception
     */
    private File populateHostFile(IElementIdentity compID, String containerName, HashMap containerProps, String domainName, String hostDirParam) throws Exception {
        // An empty HOST_DIRECTORY means ".", and relative values resolve against
        // previous.working.directory. Non-migrating versions also need launch scripts for the
        // later restart. <hostDir>/<domain> must exist before host.directory.src is recorded.
        String hostDir = hostDirParam;
        if ((hostDir == null) || (hostDir.length() == 0)) {
            hostDir = ".";
        }
        File hostDirFile = new File(hostDir);
        if (!hostDirFile.isAbsolute()) {
            String prevWD = checkWD(containerProps, containerName);
            hostDirFile = new File(prevWD, hostDir);
        }

        if (!willMigrate(compID.getReleaseVersion())) {
            checkLaunchContainer(containerProps, containerName);
        }
       
        debug("checkDSComponent setting DSHOSTSRCPROP to "+ hostDirFile.getCanonicalPath());
        if (!(new File(hostDirFile, domainName).exists())) {
            throw new MigrationException("The directory service storage cannot be found in "+hostDirFile.getCanonicalPath());
        }
        m_migrateProps.put("host.directory.src", hostDirFile.getCanonicalPath());
        return hostDirFile;
    }

    /**
     * @param hostDirFile
     * @param newDSStorageFile
     * @throws MigrationException
     * @throws java.io.IOException
     */
    private void populateDomainDir(File hostDirFile, File newDSStorageFile) throws MigrationException, IOException {
        // When storage moves to a new directory, its <domain> subdirectory must be absent or
        // empty; when it stays in place this is not checked.
        File newDomainDir = new File(newDSStorageFile, m_migrateProps.getProperty("ds.domain"));
        if (!(hostDirFile.equals(newDSStorageFile)) && (newDomainDir.exists()) && (newDomainDir.list().length > 0)) {
        throw new MigrationException("There are files in the new storage area "+newDomainDir.getCanonicalPath()+" for the directory service. Remove these files and restart the upgrade.");
        }
    }

    /**
     * @param compID
     * @param containerName
     * @param containerProps
     * @param hostDirFile
     * @return
     * @throws MigrationException
     * @throws java.io.IOException
     */
    private File retrieveDSStorageFile(IElementIdentity compID, String containerName, HashMap containerProps, File hostDirFile) throws MigrationException, IOException {
        // For a migrating version with host.directory set, that directory becomes ds.working.dir.
        // Otherwise ds.working.dir is the source host directory, which makes copyDSStorage skip
        // the copy.
        File newDSStorageFile = null;
        
        if (willMigrate(compID.getReleaseVersion())) {
            newDSStorageFile = checkNewDSHostProp(containerProps, containerName);
        }
        if (newDSStorageFile == null) {
            debug("checkDSComponent setting DSHOSTPROP to "+ hostDirFile.getCanonicalPath());
            m_migrateProps.put("ds.working.dir", hostDirFile.getCanonicalPath());
            newDSStorageFile = hostDirFile;
        }
        return newDSStorageFile;
    }

    /**
     * @param compID
     * @param containerID
     * @throws Exception
     */
    private void checkBackupDSComponent(IElementIdentity compID, IElementIdentity containerID) throws Exception {
        // The management URLs and backup container name are recorded only if the domain manager
        // was already found. Root containers are checked before upgrade-list ones, so the domain
        // manager must precede the backup in root.list if both are there.
        String containerName = containerID.getNameComponents()[containerID.getNameComponents().length-1];
        HashMap containerProps = getContainerProps(containerName);
        containerProps.put("ds.element.name", compID.getName());
        if (m_DMElement != null) {
            String urls = (String)((IAttributeSet)m_DMElement.getAttributes().getAttribute("CONNECTION")).getAttribute("ConnectionURLs");
            m_migrateProps.put("mgmt.connection.urls", urls);
            m_migrateProps.put("backup.ds.container", containerName);
        }

    }

    /**
     * Builds "DMid,METHOD;id,METHOD..." and drops ERROR entries. An ERROR entry can leave ";;" or
     * a trailing ';', which parseRestartContainers tolerates because StringTokenizer returns no
     * empty tokens.
     */
    private void addRestartContainersList(Properties seedingProps) {
        int restartSize = m_restartContainers.size();
        String restartString = "";
        if (m_restartDM || (restartSize > 0)) {
            if (m_restartDM) {
                restartString += m_DMElement.getIdentity().getName() + ",";
                HashMap dmProps = getContainerProps((String)m_DMElement.getAttributes().getAttribute("CONTAINER_NAME"));
                String windowsService = (String)dmProps.get("windows.service.name");
                if (windowsService != null) {
                    restartString += "SERVICE";
                } else {
                    restartString += "COMMANDLINE";
                }
            }
            if (restartSize > 0) {
                Iterator ids = m_restartContainers.keySet().iterator();
                while (ids.hasNext()) {
                    if (restartString.length() > 0) {
                        restartString += ";";
                    }
                    String id = (String)ids.next();
                    String method = m_restartContainers.get(id);
                    if (method.startsWith("ERROR")) {
                        continue;
                    }
                    restartString += id +"," + method;
                }
            }
            seedingProps.put("restart.containers", restartString);
            String mgmtUrls = null;
            // Connection settings are written only when the domain manager was stopped and a
            // backup's management URLs are known; the user name defaults to Administrator when
            // CONNECTION gives none.
            if (m_restartDM && ((mgmtUrls = m_migrateProps.getProperty("mgmt.connection.urls")) != null)) {
                IAttributeSet connectionProps = (IAttributeSet)m_DMElement.getAttributes().getAttribute("CONNECTION");
                String username = null;
                String password = null;
                String node = null;
                String domain = null;
                String conProps = null;
                if (connectionProps != null) {
                    username = (String)connectionProps.getAttribute("DefaultUser");
                    if ((username == null) || (username.length() == 0)) {
                        username = "Administrator";
                    }
                    password = (String)connectionProps.getAttribute("DefaultPassword");
                    node = (String)connectionProps.getAttribute("MANAGEMENT_NODE");
                    domain = m_migrateProps.getProperty("ds.domain");
                    conProps = m_migrateProps.getProperty("connection.system.properties");
                }
                seedingProps.put("mgmt.connection.urls", mgmtUrls);
                if (username != null) {
                    seedingProps.put("ds.username", username);
                }
                if (password != null) {
                    seedingProps.put("ds.password", password);
                }
                if (node != null) {
                    seedingProps.put("connection_node", node);
                }
                seedingProps.put("ds.domain", domain);
                if (conProps != null) {
                    seedingProps.put("connection.system.properties", conProps);
                }
                String backupDSContainer = m_migrateProps.getProperty("backup.ds.container");
                if (backupDSContainer != null) {
                    seedingProps.put("backup.ds.container", backupDSContainer);
                }                
            }
        }
    }
    
    /**
     * Loads the installation properties file into the static map. With a workbench location, the
     * file must show sonic.wb.installed as "true" and sonic.iw.14.0.eclipse.choice as "NEW".
     */
    private void checkInstallProperties() throws MigrationException, FileNotFoundException, IOException {
        File sonicHome = new File(m_sonicHome);
        File bradetecPropertiesFile = new File(sonicHome, "bradetec.properties");
        if (!bradetecPropertiesFile.exists()) {
            throw new MigrationException("Could not find the bradetec.properties files required to create shortcuts. Something went wrong during the installation.");
        }
        FileInputStream propsStream = new FileInputStream(bradetecPropertiesFile);
        // BRADETEC_PROPS is static, and createDMShortcuts reads it later. This method must run
        // first.
        BRADETEC_PROPS.load(propsStream);
        propsStream.close();
        
        // if user specified the workbench argument, then Eclipse had better
        // exist with the workbench install
        // and the wb must have been installed
        if (m_wbLocation != null) {
            String wbInstalled = BRADETEC_PROPS.getProperty("sonic.wb.installed");
            if ((wbInstalled == null)||(!wbInstalled.equals("true"))) {
                throw new MigrationException("The workbench location argument cannot be used if a workbench has not been installed. Remove the argument and try again.");              
            }
            String eclipseInstalled = BRADETEC_PROPS.getProperty("sonic.iw.14.0.eclipse.choice");
            if ((eclipseInstalled == null)||(!eclipseInstalled.equals("NEW"))) {
                throw new MigrationException("The workbench location argument cannot be used if eclipse is not installed with the workbench. Remove the argument and try again.");                     
            }
        }
            
    }

    /**
     * @param containerProps
     * @param containerName
     * @throws MigrationException
     */
    private File checkNewDSHostProp(HashMap containerProps, String containerName) throws MigrationException, IOException {
        // Returns null without host.directory. A relative value resolves against the new container
        // directory, and the chosen directory is checked and recorded as ds.working.dir.
        String domainName = m_migrateProps.getProperty("ds.domain");
        File containers = ContainerSetup.findSonicContainersDir(new File(m_sonicHome));
        File containerDir = ContainerSetup.findContainerDir(containers, domainName, containerName);
        File destinationDir = null;
        String enteredDSHost = (String)containerProps.get("host.directory");
        File enteredDir = null;
        if (enteredDSHost != null) {
            enteredDir = new File(enteredDSHost);
            if (enteredDir.isAbsolute()) {
                destinationDir = enteredDir;
            } else {
                destinationDir = new File(containerDir, enteredDSHost);
            }
        } else {
            return null;
        }
        checkDirectory(destinationDir, containerName+"."+"ds.working.dir");
        debug("checkNewDSHostProp setting DSHOSTPROP to "+ destinationDir.getCanonicalPath());
        m_migrateProps.put("ds.working.dir", destinationDir.getCanonicalPath());
        return destinationDir;
    }

    /**
     * Walks up to the first existing ancestor, which must be a writable directory. For example,
     * with /new/a/b missing and /new writable, the check passes; a path whose root has no parent
     * throws.
     */
    private void checkDirectory(File destinationDir, String propertyName) throws MigrationException, IOException {
        if (destinationDir == null) {
            return;
        }
        if (destinationDir.exists()) {
            if (destinationDir.isFile()) {
                throw new MigrationException(destinationDir.getCanonicalPath()+" is an existing file and cannot be used as a directory for "+propertyName);
            } else if (!destinationDir.canWrite()) {
                throw new MigrationException("The upgrade is not able to write to the directory "+destinationDir.getCanonicalPath()+" specified in "+propertyName+".");
            }
        } else {
            if (destinationDir.getParentFile() == null) {
                throw new MigrationException("Drive accessed by "+destinationDir+" does not exist");
            }
            checkDirectory(destinationDir.getParentFile(), propertyName);
        }
    }
    /**
     * @param releaseVersion
     * @return
     */
    private boolean willMigrate(String releaseVersion) {
        // The comparison is lexicographic on strings: "106" gives true, while "107" and "108" give
        // false.
        return (releaseVersion.compareTo("107") < 0);
    }

    /**
     * @param containerID
     * @throws Exception
     */
    private void recycleContainer(String containerID) throws Exception {
        // Restarts through the agent manager only a container that answers a ping; stopped
        // containers are left alone.
        String cName = getContainerName(containerID);
        String cObjectName = getAgentObjectName(cName);
        if (pingContainer(cObjectName)) {
            System.out.println("upgrade restarting "+cObjectName+"...");
            m_ds.restartContainer(cObjectName, getAMObjectName(cName));
            System.out.println("upgrade restarting "+cObjectName+"...done");
        }
    }


}
