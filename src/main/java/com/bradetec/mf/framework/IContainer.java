package com.bradetec.mf.framework;

import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The <code>IContainer</code> interface defines the core container service methods
 * to which components have access.
 */
public interface IContainer
{

    // development only!!!!!
    public static final String MF_PASSWORD_PROPERTY = "bradetec.mf.password"; // NOSONAR: S1192
    /**
     * Read only once, by SIGNAL_MODE below, when this interface is initialised; changing the
     * system property later has no effect.
     */
    public static final String MF_SIGNAL_PROPERTY = "bradetec.mf.signal"; // NOSONAR: S1192
    /** Property string for restart enabled. Possible startup factors for restart include singleton errors. Err on the safe side for now */
    public static final String        MF_ALLOW_RESTART_PROPERTY  = "bradetec.mf.allowRestart";
    /**
     * Property name only; nothing shown here reads it, unlike the flags below that are resolved at
     * class initialisation.
     */
    public static final String        CONFIGURE_FROM_CACHE_PROPERTY  = "bradetec.mf.configureFromCache";
    /** Property string for private classpath for this component in development mode */
    public static final String MF_DEV_PRIVATE_CLASSPATH_PROPERTY = "bradetec.mf.devPrivateClasspath";
    /** Property string for shared library classpath for this component in development mode */
    public static final String MF_DEV_SHAREDLIBRARY_CLASSPATH_PROPERTY = "bradetec.mf.devSharedLibraryClasspath";
    /** Property string for global classpath for this component in development mode */
    public static final String MF_DEV_GLOBAL_CLASSPATH_PROPERTY = "bradetec.mf.devGlobalClasspath";
    /**
     * Property names for co-location; the count form is the base name plus ".count", so the two
     * must stay in step if either is renamed.
     */
    public static final String MF_LSD_COLOCATE_PROPERTY = "bradetec.mf.lsd.colocate";
    public static final String MF_LSD_COLOCATE_COUNT_PROPERTY = "bradetec.mf.lsd.colocate.count";
    /**
     * QA_MODE below turns on from either this property or MF_QA_ABORT_PROPERTY.
     */
    public static final String MF_QA_PROPERTY = "bradetec.mf.qa";
    public static final String MF_QA_ABORT_PROPERTY = "bradetec.mf.qa.abort";

    /** Property string for container CLI mode enablement. */
    public static final String        MF_CLI_PROPERTY  = "bradetec.mf.cli";

    /** Property string for the installation home directory. */
    public static final String        BRADETEC_HOME_PROPERTY  = "bradetec.home";

    /** Property string for tee output in container logging. */
    public static final String        MF_TEEOUPUT_PROPERTY  = "bradetec.mf.teeOutput";

    /** Property string for overriding the default libX location. */
    public static final String        MF_LIBX_PROPERTY  = "bradetec.mf.libX";

    /** Property string for running container in preV75 not secure mode. */
    public static final String        MF_PRE75_SECURITY_PROPERTY  = "bradetec.mf.preV75Security";

    /** Property string to tell the systemconfig helper about the utility dir from which installation was done */
    public static final String WINSVC_UTILDIR_PROPERTY = "bradetec.mf.winsvc.utilDir";

    /** Generate .sh file when running on Windows */
    public static final String GENERATE_SH_ON_WINDOWS = "bradetec.mf.generate.sh";

    /** DS FT sanity check role associated with the backup container. */
    public static final String SANITY_DS_FT_ROLE_BACKUP = "bradetec.mf.ds.backup";

    /** DS FT sanity check role associated with the primary container. */
    public static final String SANITY_DS_FT_ROLE_PRIMARY = "bradetec.mf.ds.primary";

    /** Bootstrap: container should use this classpath, from cache generation company */
    public static final String CONTAINER_CLASSPATH_PROPERTY = "bradetec.mf.containerClasspath";

    /**
     * The three cache generation settings share the "bradetec.mf.cacheGeneration." prefix and are
     * meant to be supplied together.
     */
    public static final String CACHE_GENERATION_URL_PROPERTY = "bradetec.mf.cacheGeneration.url";
    public static final String CACHE_GENERATION_USER_PROPERTY = "bradetec.mf.cacheGeneration.user";
    public static final String CACHE_GENERATION_PASSWORD_PROPERTY = "bradetec.mf.cacheGeneration.password";

    /** Sets whether the DS starts up into active mode or not */
    public static final String DS_START_ACTIVE_PROPERTY = "bradetec.mf.DS.startactive";

    /** If not explicitly specified, libX will default to the directory under the
     * SonicESB installation.
     */
    public static final String DEFAULT_LIBX_DIR = "." + File.separatorChar + "libX";

    /**
     * Leading slash kept, so this is joined onto a parent path rather than used as a relative
     * name.
     */
    public static final String CONTAINERS_DIR = "/containers"; //NOSONAR: S1192 false positive

    /** Password set at container start-up */
    public static final String PASSWORD = System.getProperty(MF_PASSWORD_PROPERTY);

    /** Flag indicating whether signal mode enabled */
    public static final boolean SIGNAL_MODE = System.getProperty(MF_SIGNAL_PROPERTY, "false").equals("true"); //NOSONAR: S1192 false positive

    /** Character char sent when container ready */
    public static final char STARTUP_SIGNAL_CHAR = 8;

    /** Character char sent when container shutting down */
    public static final char SHUTDOWN_SIGNAL_CHAR = 7;

    /** Flag indicating whether container is in QA mode */
    public static final boolean QA_MODE = System.getProperty(MF_QA_PROPERTY, "false").equals("true") ||
                                        ! System.getProperty(MF_QA_ABORT_PROPERTY, "0").equals("0");

    /** Location of the libX directory */
    public static final File LIBX_DIR = new File(System.getProperty(MF_LIBX_PROPERTY, DEFAULT_LIBX_DIR));

    /** Flag indicating whether container is in preV75 (not secure) mode */
    public static final boolean PRE75_SECURITY = System.getProperty(MF_PRE75_SECURITY_PROPERTY, "false").equals("true");

    public static final String DS_CLASSPATH_PROTOCOL = "sonicfs:///";
    public static final String DS_CLASSPATH_DELIMITER = ";";

    /** newline character */
    public static final String NEWLINE = System.getProperty("line.separator");
    // "mx" for pure MX  memory (Deprecated!!!), "mf" for MF MX registries
    public static final String INTERNAL_COMMS_TYPE = "mf";

    /**
     * Thread name prefixes; code that finds these threads by name depends on the exact text.
     */
    public static final String CONTAINER_BOOT_THREAD_PREFIX = "Container boot thread";
    public static final String CONTAINER_CACHE_GENERATION_THREAD_PREFIX = "Cache generation thread";
    /** File to lock startup between jvm instances from same xml */
    public static final String CONFIGURE_FROM_CACHE_FILE = "configure_from_cache";
    /**
     * Marker file name; like the other file names here it is resolved against a directory chosen
     * by the caller.
     */
    public static final String RESET_CACHE_FILE = "reset_cache_file";
    /** Must match constant in Win launcher util */
    public static final String CONTAINER_RUNNING_LOCK_FILE = "container_running.lock";
    /** Time started, used by launcher */
    public static final String START_TIMESTAMP_FILE = "start_timestamp";
    /** Shutdown container from launcher */
    public static final String SHUTDOWN_CONTAINER_FILE = "shutdown_sonic_container";
    /** Requested restart from work manager running in container */
    public static final String CLEAN_RESTART_FILE = "clean_restart_file";

    /**
     * CENTRAL_CONNECTION_PROP_PREFIX must stay equal to CENTRAL_CONNECTION_PROP plus "." so that
     * keys such as "CentralConnection.x" group under the bare name.
     */
    public static final String GENERATE_CACHE_FROM_CENTRAL_CONNECTION_PROPERTY = "bradetec.mf.generateCacheFromConnection";
    public static final String CONNECTION_PROP_PREFIX = "connection.";
    public static final String CENTRAL_CONNECTION_PROP = "CentralConnection";
    public static final String CENTRAL_CONNECTION_PROP_PREFIX = "CentralConnection.";

    /**
     * Keys with this prefix carry system properties, e.g. "SystemProperty.foo" names the property
     * "foo".
     */
    public static final String SYSTEM_PROP_PREFIX = "SystemProperty.";

    /**
     * Property names for overriding the archive root and the containers directory; compare
     * CONTAINERS_DIR for the fixed path segment.
     */
    public static final String MF_CONTAINER_CAR_ROOT_PROPERTY = "bradetec.mf.container_archive_root";
    public static final String SONIC_CONTAINERS_DIR_PROPERTY = "bradetec.mf.containers_directory";

    /**
     * Null when "bradetec.launcher_version" is not set at class initialisation, and then
     * LAUNCHER_DIR becomes "Launcher/null" by string concatenation.
     */
    public static final String CURRENT_LAUNCHER_VERSION = System.getProperty("bradetec.launcher_version");
    /**
     * Trailing slash is needed because LAUNCHER_DIR appends the version directly, e.g. "Launcher/"
     * + "x" gives "Launcher/x".
     */
    public static final String LAUNCHERS_ROOT_DIR = "Launcher/";
    public static final String LAUNCHER_DIR  = LAUNCHERS_ROOT_DIR + CURRENT_LAUNCHER_VERSION;
    /**
     * File name only; the directory that holds it is chosen by the caller.
     */
    public static final String LOG_LOCATION_FILE = "log_location";

    /** This should really match what is in the install script */
    public static final String DEFAULT_DS_BOOTFILE_NAME = "ds.xml";

    /** Name of parameter in the config file for container id */
    public static final String CONTAINER_ID_PROPERTY = "bradetec.mf.id";

    /** Name of container property specifying the private IP reported for the host of this container. */
    public static final String CONTAINER_PRIVATE_HOST_PROPERTY = "bradetec.mf.privateHost";

    /** Name of container property specifying the public IP reported for the host of this container. */
    public static final String CONTAINER_PUBLIC_HOST_PROPERTY = "bradetec.mf.publicHost";

    /** Name of container property used to skip/disable EC2-specific checks. */
    public static final String CONTAINER_SKIP_EC2_CHECKS_PROPERTY = "bradetec.mf.skipEC2Checks";

    /** Name of container property used to dump EC2 checks trace info to the log. Uses INFO level.
     *  For legacy and diagnostic purposes. I.e., when EC2 is not required and nobody wants
     *  to pollute their logs with these messages, they can set this flag to turn EC2 tracing back on.
     */
    public static final String CONTAINER_TRACE_EC2_CHECKS_PROPERTY = "bradetec.mf.traceEC2Checks";

    /** Name of container property used to set/override timeouts for EC2-specific checks.
     *  The value can be any integer; it will be interpretted as a number of milliseconds.
     *  Useful to suppress false timeout problems on slow or laggy networks.
     */
    public static final String CONTAINER_TIMEOUT_EC2_CHECKS_PROPERTY = "bradetec.mf.timeoutEC2Checks";
    /** Default timeout of 2000 ms, or 2 seconds.  This will be seen as just enough to avoid
     * annoying false windows host name resolution errors, but still useful for catching problems
     * like EC2 instances running on bad dhcp/hosts/dns configuration.
     */
    public static final int CONTAINER_TIMEOUT_EC2_CHECKS_DEFAULT = 2 * 1000;

    /** read-only attribute identifying the type of config id */
    public static final String _MF_CI_CONFIG_ID_TYPE = "_MF_CI_CONFIG_ID_TYPE";

    /** hard-coded config id path */
    public static final String CONFIG_ID_ELEMENT_PATH = "/_MF_CONFIG_ID_ELEMENT";

    // attributes for config id element
    public static final String CREATE_IF_DOES_NOT_EXIST_ATTR = "CREATE_IF_DOES_NOT_EXIST";
    /**
     * Keys of the config id element; they line up with the parameters of
     * prepareCacheForActivatedContainer.
     */
    public static final String WORKING_DIRECTORY_ATTR = "WORKING_DIRECTORY";
    public static final String CACHE_PASSWORD_ATTR = "CACHE_PASSWORD";
    public static final String CONTAINER_PATH_ATTR = "CONTAINER_PATH";
    public static final String ACTIVATION_DAEMON_PATH_ATTR = "ACTIVATION_DAEMON_PATH";
    public static final String HOST_MANAGER_PATH_ATTR = "HOST_MANAGER_PATH";


    /** Should be a participant, or have listener */
    public static final String DS_ADDRESS = "DIRECTORY SERVICE:ID=DIRECTORY SERVICE";

    /**
     * Used when no connection URL is configured; a plain TCP URL on the local host.
     */
    public final static String CONNECTIONURLS_DEFAULT = "tcp://localhost:2506";

    /**
     * Attribute name holding a config id; compare _MF_CI_CONFIG_ID_TYPE, which holds its type.
     */
    public static final String _MF_CONFIG_ID_ATTR = "_MF_CONFIG_ID";

    /**
     * Attribute name marking configuration that is not to be written to the cache.
     */
    public static final String DO_NOT_CACHE_ATTR = "DO_NOT_CACHE";

    /**
     * @return boolean Obviously
     */
    public abstract boolean isBooted();

    /**
     * @return boolean Obviously
     */
    public abstract boolean isClosing();

    /**
     * Tells whether the container this IContainer represents is hosting a component with a
     * particular ID.
     * @param cmpID The component ID to be checked for locally.
     * @return true if this component is hosted in the container represented by this IContainer object.
     */
    public boolean isHostingComponent(String cmpID);


    /**
     * Returns the state of the container
     *
     * @return the state of the container
     */
    public abstract IContainerState getContainerState();

    /**
     * Identity of this container, as opposed to getContainerState, which changes over its life.
     */
    public abstract IContainerIdentity getContainerIdentity();


    /**
     * Scheduler shared by the components hosted in this container.
     */
    public abstract ITaskScheduler getTaskScheduler();

    /**
     * Components queue notification work here so that publishing does not block the caller.
     */
    public abstract INotificationPublisher getNotificationPublisher();

    /**
     * This is used by the config agent to add a listener to a config connector.
     * A container could have a LocalListener for both connector, and filter on remote.
     * A network like solution for the LSD.
     * @param cmpID the ID of the component, may have wildcards.
     * @param componentType the type of component the listener is interested in. May be *.
     * @param listener the listener object.
     * @throws Exception on duplicate listener or other listener error.
     * TODO: Also see IConnectorListener
     */
    public void addGlobalComponentSupport(String cmpID, String componentType, IGlobalComponentListener listener) throws Exception;
    /**
     * Counterpart of addGlobalComponentSupport; takes the same ID and type that were used to add
     * the listener.
     */
    public void removeGlobalComponentSupport(String cmpID, String componentType);

    /**
     * used only by ContainerImpl
     * @param localDS
     */
    public void setLocalDS(IFrameworkComponent localDS);

    /** used internally to fake a sick container */
    public void shutdown(int errorType);

    /**
     * The restart flag chooses whether the container is restarted after the shutdown.
     */
    public void shutdown(int errorType, boolean restart);


    /**
     * This method is used by components to log information about their operation to the container's log file.
     * @param cmpName the symbolic name of the calling component
     * @param message a description of what happened
     * @param level the level of the message to be logged
     */
    public void logMessage(String cmpName, String message, int level);


    /**
     * This method is used by components to log information about their operation to the container's log file.
     * @param cmpName the symbolic name of the calling component
     * @param t a <code>Throwable</code> object containing information about the event which occurred
     * @param level the level of the message to be logged
     */
    public void logMessage(String cmpName, Throwable t, int level);


    /**
     * This method is used by components to log information about their operation to the container's log file.
     *
     * @param cmpName the symbolic name of the calling component
     * @param message a description of what happened
     * @param t a <code>Throwable</code> object containing information about the event which occurred
     * @param level the level of the message to be logged
     */
    public void logMessage(String cmpName, String message, Throwable t, int level);


    /**
     * Container exposes this for use by EC2 support (host name resolution) and such.
     */
    public IConnectorServer getConnectorServer();

    /**
     * Reads an element from the directory service by its path.
     */
    public IElement getConfigurationFromDS(String pathToElement);

    /**
     * Do the work of connecting to the DS and get config for the activated Container, and save to cache.
     * The method is called from the ActivationDaemon, not from the activated container!
     * @param containerPath - path of the container to activate
     * @param workingDirectory - container working directory
     * @param cachePassword - password to apply encryption to the configuration
     * @param activationDaemonPath - originating activation daemon name
     * @param hostManagerPath - originating host manager name - not required
     * @param connectionUrls - central connection url if not from config
     * @param attributes - container attributes to set in addition to the attributes we set internally
     *                     like the username that activated the container, security fields etc
     * @return ArrayList of 2 Strings: [0] - cache zip location, [1] - activation lock file location
     */
    public ArrayList prepareCacheForActivatedContainer(String containerPath, String workingDirectory,
                                                String cachePassword, String activationDaemonPath,
                                                String hostManagerPath, String connectionUrls, HashMap attributes)
        throws Exception;

    /**
     * Directory holding this container's cached configuration.
     */
    public File getCacheDirectory();

    /**
     * The host manager of this container, to which the HOST MANAGER component hands its
     * operations.
     */
    public IHostManager getHostManager();


}
