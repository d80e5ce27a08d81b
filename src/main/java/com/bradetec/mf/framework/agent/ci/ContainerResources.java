package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.ContainerSetup;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.management.ObjectName;

/**
 * What the launcher knows of a container it starts: read from the boot file (XML, or INI with
 * DOMAIN_NAME, CONTAINER_PATH and "connection." attributes), then from the container
 * configuration, which is fetched from the Directory Service (over the management connection, or
 * opened locally from the DS boot file when the container hosts it) and kept in the container's
 * cache, or read from that cache when the Directory Service cannot be reached. The container
 * classpath's and system properties' files in the Directory Service ("sonicfs:///...") are
 * brought into the cache and replaced with their local paths.
 */
abstract class ContainerResources
{
    /**
     * The prefix of the URLs of the files stored in the Directory Service.
     */
    static final String sonicfsPrefix = "sonicfs://";

    /**
     * Used for toArray and the empty boot classpaths; being empty, it is never changed.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    ILogger m_logger;

    // the boot file
    String m_bootFileName;
    String m_dsBootFileName;
    String m_domainName;
    String m_containerName;       // "domain.container"
    String m_containerID;         // storage name of the container configuration
    String m_containerPath;       // logical name of the container configuration (INI boot files)
    String m_workingDir;
    String m_cacheHostDirectoryName;
    String m_logFilePath;
    Hashtable m_connectionEnv;
    int m_traceMask;

    // the container configuration
    ExtractedConfig m_extractedConfig;
    boolean m_useCachedConfig;
    String m_logicalArchivePath;
    String m_dsArchivePath;
    DSClasspath m_configClasspath;
    LaunchClasspath m_classpath;
    SystemProperties m_systemProps;
    LocalDSParam m_localDSParam;
    File m_actionalPlugMakerArchive;
    File m_actionalSDKArchive;

    private String m_cachePassword;
    private IConfigCache m_configCache;
    private IDirectoryAdminService m_ds;
    private LaunchConnector m_connector;

    /**
     * Sets the logger up to log to the container's log file.
     */
    public abstract void initLogger(String logFilePath, String containerName) throws Exception;

    ILogger getLogger()
    {
        return m_logger;
    }

    /**
     * Reads the boot file, sets the logger up and opens the container cache; a container
     * configuration found in the cache is taken until a fresh one is fetched.
     */
    void init(String bootFileName) throws Exception
    {
        File bootFile = new File(bootFileName);
        if (!bootFile.isFile())
        {
            throw new Exception("The boot file \"" + bootFile.getAbsolutePath() + "\" does not exist");
        }
        m_bootFileName = bootFile.getAbsolutePath();
        m_workingDir = new File(System.getProperty("user.dir")).getAbsolutePath();
        m_connectionEnv = new Hashtable();
        String cachePassword = null;
        // The suffix picks the format case-insensitively: "boot.XML" is read as XML, and any other
        // name as INI.
        if (bootFileName.toLowerCase().endsWith(".xml"))
        {
            IElement bootConfig = ContainerUtil.importConfiguration(bootFile, IContainer.PASSWORD);
            IAttributeSet attrs = bootConfig.getAttributes();
            // Only the XML boot file gives the storage name; with an INI file m_containerID stays
            // null and CONTAINER_PATH is used instead.
            m_containerID = bootConfig.getIdentity().getName();
            m_domainName = (String)attrs.getAttribute("DOMAIN_NAME");
            m_containerName = (String)attrs.getAttribute("CONTAINER_NAME");
            m_logFilePath = (String)attrs.getAttribute("LOG_FILE");
            Integer traceMask = (Integer)attrs.getAttribute("TRACE_MASK");
            m_traceMask = (traceMask == null) ? 0 : traceMask.intValue();
            IAttributeSet cacheAttrs = (IAttributeSet)attrs.getAttribute("CACHE");
            if (cacheAttrs != null)
            {
                m_cacheHostDirectoryName = (String)cacheAttrs.getAttribute("CACHE_DIRECTORY");
                cachePassword = (String)cacheAttrs.getAttribute("PASSWORD");
            }
            IAttributeSet connection = (IAttributeSet)attrs.getAttribute("CONNECTION");
            if (connection != null)
            {
                copyValues(connection.getAttributes(), m_connectionEnv);
            }
        }
        else
        {
            Properties ini = ContainerSetup.readINIBootFile(bootFile, IContainer.PASSWORD);
            m_containerPath = ini.getProperty("CONTAINER_PATH");
            if (m_containerPath == null)
            {
                throw new Exception("The boot file \"" + m_bootFileName + "\" has no CONTAINER_PATH");
            }
            m_domainName = ini.getProperty("DOMAIN_NAME");
            // The last path segment names the container, so "/Containers/ctr1" gives "ctr1".
            m_containerName = new File(m_containerPath).getName();
            m_cacheHostDirectoryName = ini.getProperty("CACHE_DIRECTORY");
            cachePassword = ini.getProperty("CACHE_PASSWORD");
            m_logFilePath = ini.getProperty("LOG_FILE");
            HashMap connection = new HashMap(ini);
            SystemProperties.connectionPropertiesFilter(connection, false);
            // Every key the INI itself holds is removed after filtering, so only entries the
            // filter added under new keys reach the connection environment.
            Iterator keys = ini.keySet().iterator();
            while (keys.hasNext())
            {
                connection.remove(keys.next());
            }
            copyValues(connection, m_connectionEnv);
        }
        if (m_domainName == null)
        {
            m_domainName = "Domain1";
        }
        // From here on m_containerName is "domain.container", so "Domain1" and "ctr1" give
        // "Domain1.ctr1".
        m_containerName = m_domainName + "." + m_containerName;
        if (m_cacheHostDirectoryName == null)
        {
            m_cacheHostDirectoryName = "./container.cache";
        }
        // Resolved against the current directory now, so the cache location does not depend on a
        // later directory.
        m_cacheHostDirectoryName = new File(m_cacheHostDirectoryName).getAbsolutePath();
        if (m_logFilePath == null)
        {
            // Relative, so it resolves against the working directory, for example to
            // "Domain1.ctr1.log".
            m_logFilePath = m_containerName + ".log";
        }
        // Needs m_containerName in its final "domain.container" form, so it comes after the
        // defaults above.
        initLogger(m_logFilePath, m_containerName);

        // Must be set before extractConfiguration, which copies it into the extracted
        // configuration.
        m_cachePassword = cachePassword;
        m_configCache = ConfigCacheFactory.createCache(m_cacheHostDirectoryName, cachePassword);

        // the configuration of an earlier launch, used if the Directory Service cannot be reached
        IConfigCacheView view = m_configCache.getCacheView();
        // Looks up by storage name when the XML boot file gave one, and otherwise by the INI's
        // logical path.
        IElement cachedConfig = (m_containerID != null) ? view.getElement(m_containerID)
                                                        : view.getElementByLogicalName(m_containerPath);
        if (cachedConfig != null)
        {
            extractConfiguration(cachedConfig);
            m_useCachedConfig = true;
        }
    }

    /**
     * Initializes a deployment whose container is started by a running container (an activation):
     * its identity and places are given.
     */
    void init(ILogger logger, String domainName, String containerName, String containerID, String workDir,
              String cacheHostDirectoryName, String cachePassword, boolean createCache) throws Exception
    {
        m_logger = logger;
        m_domainName = domainName;
        m_containerName = domainName + "." + containerName;
        m_containerID = containerID;
        m_workingDir = new File(workDir).getAbsolutePath();
        m_cacheHostDirectoryName = new File(cacheHostDirectoryName).getAbsolutePath();
        // Without createCache the cache directory must already exist; with it, the directory is
        // not checked.
        if (!createCache && !new File(m_cacheHostDirectoryName).isDirectory())
        {
            throw new Exception("The container cache \"" + m_cacheHostDirectoryName + "\" does not exist");
        }
        m_cachePassword = cachePassword;
        m_configCache = ConfigCacheFactory.createCache(m_cacheHostDirectoryName, cachePassword);
    }

    /**
     * Fetches the container configuration from the Directory Service: the local one when a DS
     * boot file is given, else the one the boot file's connection reaches. With the
     * "bradetec.mf.configureFromCache" property the cached configuration is used without
     * connecting.
     */
    void connectAndGetConfiguration() throws Exception
    {
        // The property is honoured only when init found a cached configuration; without one, the
        // Directory Service is still contacted. The exception tells the caller to launch from the
        // cache.
        if (Boolean.getBoolean(IContainer.CONFIGURE_FROM_CACHE_PROPERTY) && m_extractedConfig != null)
        {
            throw new ConfigureFromCacheException();
        }

        if (m_dsBootFileName != null)
        {
            // openLocalDS is evaluated first, so m_localDSParam is set by the time
            // getConfiguration reads the fault tolerance role.
            getConfiguration(null, openLocalDS());
            return;
        }

        if (m_connectionEnv.get("ConnectionURLs") == null)
        {
            // Used when the boot file names no broker URLs.
            m_connectionEnv.put("ConnectionURLs", "tcp://localhost:2506");
        }
        // These keys are removed so JMSConnectorAddress gets only connection attributes.
        // copyValues stored every value as a String, which toInteger parses; a non-numeric value
        // throws NumberFormatException.
        String managementNode = (String)m_connectionEnv.remove("MANAGEMENT_NODE");
        Integer requestTimeout = (Integer)toInteger(m_connectionEnv.remove("REQUEST_TIMEOUT"));
        Integer connectTimeout = (Integer)toInteger(m_connectionEnv.remove("CONNECT_TIMEOUT"));
        Integer socketConnectTimeout = (Integer)toInteger(m_connectionEnv.remove("SOCKET_CONNECT_TIMEOUT"));
        JMSConnectorAddress address = new JMSConnectorAddress(m_connectionEnv);
        if (managementNode != null && managementNode.length() > 0)
        {
            address.setManagementNode(managementNode);
        }
        // Cuts the domain prefix off "domain.container": for "Domain1.ctr1", substring(8) gives
        // "ctr1".
        m_connector = new LaunchConnector(new ContainerIdentity(
            new com.bradetec.mf.common.runtime.impl.CanonicalName(m_domainName, m_containerName.substring(m_domainName.length() + 1), ""),
            null), m_logger);
        if (requestTimeout != null)
        {
            // The boot file gives seconds and the connector takes milliseconds, so 30 becomes
            // 30000.
            m_connector.setRequestTimeout(requestTimeout.intValue() * 1000L);
        }
        if (connectTimeout != null)
        {
            m_connector.setConnectTimeout(connectTimeout.intValue() * 1000L);
        }
        if (socketConnectTimeout != null)
        {
            m_connector.setSocketConnectTimeout(socketConnectTimeout.intValue() * 1000L);
        }
        m_logger.logMessage("Connecting to the Directory Service to refresh the container's resources", 3);
        m_connector.connect(address);
        getConfiguration(m_connector, new DirectoryServiceProxy(m_connector,
            new ObjectName(m_domainName + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE")));
    }

    /**
     * Fetches the container configuration and the configurations of its components from the
     * Directory Service into the cache, and takes them.
     */
    void getConfiguration(IRemoteMBeanServer connector, IDirectoryAdminService ds) throws Exception
    {
        if (ds == null)
        {
            // an activation daemon's container that does not host the Directory Service: the domain's
            ds = new DirectoryServiceProxy(connector, new ObjectName(m_domainName + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));
        }
        m_ds = ds;
        // If the ID is not a storage name, it is tried again below as a logical name;
        // CONTAINER_PATH is tried when there is no ID.
        IElement config = (m_containerID != null) ? ds.getElement(m_containerID, false) : null;
        if (config == null)
        {
            // a logical name (INI boot files give one, XML boot files may)
            // over the broker the DS leaves unknown names out of the array
            IElement[] byName = ds.getElementsByLogicalNames(new String[] { (m_containerID != null) ? m_containerID : m_containerPath });
            config = (byName.length > 0) ? byName[0] : null;
        }
        if (config == null)
        {
            throw new Exception("The container configuration \"" + (m_containerID != null ? m_containerID : m_containerPath)
                                + "\" is not in the Directory Service");
        }
        // Replaced by the storage name so later lookups use the element's actual identity.
        m_containerID = config.getIdentity().getName();
        m_configCache.setElement(config);

        IAttributeSet components = (IAttributeSet)config.getAttributes().getAttribute("COMPONENTS");
        ArrayList referenced = new ArrayList();
        if (components != null)
        {
            // A component without CONFIG_REF, or whose configuration the Directory Service lacks,
            // is skipped.
            Iterator entries = components.getAttributes().values().iterator();
            while (entries.hasNext())
            {
                Reference configRef = (Reference)((IAttributeSet)entries.next()).getAttribute("CONFIG_REF");
                IElement componentConfig = (configRef == null) ? null : ds.getElement(configRef.getElementName(), false);
                if (componentConfig != null)
                {
                    m_configCache.setElement(componentConfig);
                    if (m_localDSParam != null && m_localDSParam.m_isFaultTolerant)
                    {
                        addReferences(componentConfig, referenced);
                    }
                }
            }
        }
        // a fault tolerant Directory Service reads its primary's and its replication connections'
        // configurations before the domain can be reached: they are cached too
        for (int i = 0; i < referenced.size(); i++)
        {
            // referenced.size() is read again on every pass, so names added by addReferences
            // inside the loop are fetched too; duplicates are never added, so reference cycles
            // still end.
            IElement referencedConfig = ds.getElement((String)referenced.get(i), false);
            if (referencedConfig != null)
            {
                m_configCache.setElement(referencedConfig);
                addReferences(referencedConfig, referenced);
            }
        }
        // Runs only after everything is cached, so an exception above leaves m_extractedConfig and
        // m_useCachedConfig as init set them.
        extractConfiguration(config);
        m_useCachedConfig = false;
    }

    /**
     * Brings the files the container configuration names in the Directory Service into the cache.
     */
    void deployResources() throws Exception
    {
        ArrayList resources = new ArrayList();
        // Needs a configuration extracted by init or getConfiguration, because both fields are
        // null before that.
        addAll(resources, m_configClasspath.getSonicfsResources());
        addAll(resources, m_systemProps.getSonicfsResources());
        if (m_extractedConfig.m_archiveName != null)
        {
            resources.add(m_extractedConfig.m_archiveName.substring(sonicfsPrefix.length()));
        }
        // With a configuration taken from the cache there is no Directory Service, so the files
        // must already be cached; otherwise getLocalFileReferences throws.
        if (m_ds != null && !resources.isEmpty())
        {
            new PopulateCacheResources(m_ds, m_configCache, (String[])resources.toArray(EMPTY_STRING_ARRAY), m_logger).updateCache();
        }
    }

    /**
     * Replaces the Directory Service files of the classpath, the system properties and the
     * archive with their copies in the cache.
     */
    void getLocalFileReferences() throws Exception
    {
        m_configClasspath.substituteSonicfsResources(localPaths(m_configClasspath.getSonicfsResources()));
        m_systemProps.substituteSonicfsResources(localPaths(m_systemProps.getSonicfsResources()));
        if (m_extractedConfig.m_archiveName != null)
        {
            String archivePath = localPaths(new String[] { m_extractedConfig.m_archiveName.substring(sonicfsPrefix.length()) })[0];
            // Inserted at index 0, so the archive comes before the launcher's own classpath
            // entries.
            m_classpath.addArchive(archivePath);
        }
    }

    private String[] localPaths(String[] logicalNames) throws Exception
    {
        IConfigCacheView view = m_configCache.getCacheView();
        String[] paths = new String[logicalNames.length];
        for (int i = 0; i < logicalNames.length; i++)
        {
            // A single file missing from the cache fails the whole call, so no sonicfs URL is left
            // in the classpath or properties.
            File file = view.getFileByLogicalName(logicalNames[i], false);
            if (file == null)
            {
                throw new Exception("The file \"" + sonicfsPrefix + logicalNames[i] + "\" is not in the container cache");
            }
            paths[i] = file.getAbsolutePath();
        }
        return paths;
    }

    /**
     * Adds the platform dependent JVM arguments; the configured ones take precedence.
     */
    void mergePlatformDependentArgs(HashMap jvmArgs)
    {
        // Configured values overwrite platform ones with the same key, and the caller's map
        // becomes the configuration's map.
        jvmArgs.putAll(m_extractedConfig.m_jvmArgs);
        m_extractedConfig.m_jvmArgs = jvmArgs;
    }

    /**
     * Adds the platform dependent system properties; the configured ones take precedence.
     * @param freshConfiguration true when the configuration was fetched in this launch
     */
    void mergePlatformProps(HashMap props, boolean freshConfiguration)
    {
        m_systemProps.mergePlatformDependentProps(props);
    }

    /**
     * Releases the cache, the Directory Service and the connection; a second call does nothing.
     */
    void releaseResources()
    {
        if (m_configCache != null)
        {
            try
            {
                m_configCache.close();
            }
            catch (PersistentCacheException e)
            {
                m_logger.logMessage("Failed to close the container cache", e, 2);
            }
            // Cleared even when close failed, so a second call does not try again.
            m_configCache = null;
        }
        if (m_connector != null)
        {
            m_connector.disconnect();
            m_connector = null;
        }
        if (m_dsBootFileName != null && m_ds instanceof IDirectoryService)
        {
            // the local Directory Service opened from the DS boot file, which the container opens next
            // (a running one handed in, as an activation daemon's, stays open)
            try
            {
                ((IDirectoryService)m_ds).close();
            }
            catch (Exception e)
            {
                m_logger.logMessage("Failed to close the Directory Service", e, 2);
            }
        }
        m_ds = null;
    }

    String getWorkingDir()
    {
        return m_workingDir;
    }

    String getContainerName()
    {
        return m_containerName;
    }

    String getJVMHome()
    {
        return m_extractedConfig.m_jvmHome;
    }

    String getNativeLibDirectory()
    {
        return new File(m_cacheHostDirectoryName, "native").getAbsolutePath();
    }

    /**
     * The root of the expanded container archive this launcher belongs to.
     */
    File getArchiveRoot()
    {
        String root = System.getProperty(IContainer.MF_CONTAINER_CAR_ROOT_PROPERTY);
        // Without the property, the working directory is taken as the archive root.
        return new File(root != null ? root : m_workingDir);
    }

    /**
     * The launcher's Directory Service jar.
     */
    File getMFDirectory()
    {
        // Without the home property, the path is relative to the current directory.
        return new File(new File(System.getProperty(IContainer.BRADETEC_HOME_PROPERTY, "."), IContainer.LAUNCHER_DIR),
                        LauncherJARBuilder.MF_DIR_JAR_PATH);
    }

    boolean mfDirectoryJARMissing() throws Exception
    {
        return LauncherJARBuilder.mfDirectoryJARIsMissing();
    }

    /**
     * The container that hosts the Directory Service needs the launcher's Directory Service jar.
     */
    boolean mfDSLaunchFilesMissing() throws Exception
    {
        return (m_dsBootFileName != null) && LauncherJARBuilder.mfDirectoryJARIsMissing();
    }

    private IDirectoryAdminService openLocalDS() throws Exception
    {
        IElement dsConfig = ContainerUtil.importConfiguration(new File(m_dsBootFileName), IContainer.PASSWORD);
        IAttributeSet attrs = dsConfig.getAttributes();
        String hostDir = (String)attrs.getAttribute("HOST_DIRECTORY");
        IAttributeSet storage = (IAttributeSet)attrs.getAttribute("FILE_SYSTEM_STORAGE");
        // Without FILE_SYSTEM_STORAGE, the store is opened with no password and as not shared.
        String password = (storage == null) ? null : (String)storage.getAttribute("PASSWORD");
        Boolean shared = (storage == null) ? null : (Boolean)storage.getAttribute("IS_SHARED");
        String domainName = (String)attrs.getAttribute("DOMAIN_NAME");
        m_localDSParam = new LocalDSParam();
        // the fault tolerance role as the Directory Service reads it: a backup element, or a primary
        // that references its replication connections
        IAttributeSet references = (IAttributeSet)attrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
        m_localDSParam.m_isBackup = dsConfig.getIdentity().getType().equals("MF_BACKUP_DIRECTORY_SERVICE");
        m_localDSParam.m_isFaultTolerant = m_localDSParam.m_isBackup
                                           || (references != null && references.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF") != null);
        m_logger.logMessage("Opening the Directory Service in \"" + hostDir + "\" to refresh the container's resources", 3);
        // The DS boot file's domain takes precedence; the container's domain is used only when
        // that file names none.
        return new LocalDirectoryService().getDS(m_logger, (domainName == null) ? m_domainName : domainName,
                                                 hostDir, password, (shared == null) ? Boolean.FALSE : shared);
    }

    /**
     * Takes the launch settings from the container configuration.
     */
    private void extractConfiguration(IElement config) throws Exception
    {
        IAttributeSet attrs = config.getAttributes();
        ExtractedConfig extracted = new ExtractedConfig();
        extracted.m_cachePassword = m_cachePassword;
        extracted.m_jvmHome = (String)attrs.getAttribute("JVM_HOME");
        extracted.m_configNativePath = (String)attrs.getAttribute("CONTAINER_NATIVE_LIBRARY_PATH");
        extracted.m_archiveName = (String)attrs.getAttribute("ARCHIVE_NAME");
        // Only Directory Service archives are kept; any other ARCHIVE_NAME is dropped, so the
        // logical archive path falls back to the launcher's classpath.
        if (extracted.m_archiveName != null && !extracted.m_archiveName.startsWith(sonicfsPrefix))
        {
            extracted.m_archiveName = null;
        }
        String jvmArgs = (String)attrs.getAttribute("JVM_ARGUMENTS");
        extracted.m_jvmArgs = new HashMap();
        if (jvmArgs != null)
        {
            // The configured arguments stay one string under a single key and are not split.
            extracted.m_jvmArgs.put("_MF_CONFIGURED_JVM_OPTIONS", jvmArgs);
        }
        HashMap systemProps = new HashMap();
        IAttributeSet propsAttrs = (IAttributeSet)attrs.getAttribute("SYSTEM_PROPERTIES");
        if (propsAttrs != null)
        {
            copyValues(propsAttrs.getAttributes(), systemProps);
        }
        Integer traceMask = (Integer)attrs.getAttribute("TRACE_MASK");
        // Overrides the boot file's mask only when the configuration sets one.
        if (traceMask != null)
        {
            m_traceMask = traceMask.intValue();
        }

        m_extractedConfig = extracted;
        m_configClasspath = new DSClasspath((String)attrs.getAttribute("CLASSPATH"), m_logger);
        m_systemProps = new SystemProperties(systemProps, m_logger, true);
        // A new classpath without the archive; getLocalFileReferences adds the archive later.
        m_classpath = new LaunchClasspath();
        m_logicalArchivePath = (extracted.m_archiveName != null) ? extracted.m_archiveName : System.getProperty("java.class.path");
        m_actionalSDKArchive = new File(m_cacheHostDirectoryName, "actional-sdk.jar");
    }

    private static Object toInteger(Object value)
    {
        // Null and non-String values are returned unchanged.
        return (value instanceof String) ? Integer.valueOf((String)value) : value;
    }

    private static void copyValues(Map from, Map to)
    {
        Iterator entries = from.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry)entries.next();
            // Nulls and nested attribute sets are skipped, and other values are stored as strings,
            // so Integer 5 becomes "5".
            if (entry.getValue() != null && !(entry.getValue() instanceof IAttributeSet))
            {
                to.put(entry.getKey(), (entry.getValue() instanceof String) ? entry.getValue() : entry.getValue().toString());
            }
        }
    }

    private static void addReferences(IElement config, ArrayList names)
    {
        IAttributeSet references = (IAttributeSet)config.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        if (references != null)
        {
            Iterator values = references.getAttributes().values().iterator();
            while (values.hasNext())
            {
                Object value = values.next();
                // Only Reference values count, and each element name is listed once.
                if (value instanceof Reference && !names.contains(((Reference)value).getElementName()))
                {
                    names.add(((Reference)value).getElementName());
                }
            }
        }
    }

    private static void addAll(ArrayList list, String[] items)
    {
        for (int i = 0; i < items.length; i++)
        {
            list.add(items[i]);
        }
    }

    /**
     * The launch settings the container configuration gives.
     */
    static final class ExtractedConfig
    {
        String m_cachePassword;
        String m_configNativePath;
        String m_jvmHome;
        String m_archiveName;
        HashMap m_jvmArgs;
    }

    /**
     * The role of the Directory Service the container hosts.
     */
    static final class LocalDSParam
    {
        boolean m_isFaultTolerant;
        boolean m_isBackup;
    }

    /**
     * The classpath the container JVM is launched with: the container archive when the
     * configuration names one, then the launcher's own classpath.
     */
    final class LaunchClasspath
    {
        private ArrayList m_launch = new ArrayList();

        LaunchClasspath()
        {
            StringTokenizer entries = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
            while (entries.hasMoreTokens())
            {
                // Made absolute so the entries still resolve if the container process starts in a
                // directory other than this JVM's.
                m_launch.add(new File(entries.nextToken()).getAbsolutePath());
            }
        }

        void addArchive(String archivePath)
        {
            m_launch.add(0, archivePath);
        }

        String[] getLaunchClasspath()
        {
            return (String[])m_launch.toArray(EMPTY_STRING_ARRAY);
        }

        String[] getBootClasspath()
        {
            // The boot classpaths are always empty; only the launch classpath carries entries.
            return EMPTY_STRING_ARRAY;
        }

        String[] getBootPrependClasspath()
        {
            return EMPTY_STRING_ARRAY;
        }

        String[] getBootAppendClasspath()
        {
            return EMPTY_STRING_ARRAY;
        }
    }
}
