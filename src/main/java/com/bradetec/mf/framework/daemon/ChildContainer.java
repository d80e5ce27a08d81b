/*
 * Controls one child container process for the activation daemon. It reads the container's
 * configuration on a background thread, works out the working, native-library and cache
 * directories, and parses the retry and schedule settings. It then starts the process with a
 * command list and environment built for it and keeps track of it while it runs. The constructor
 * starts the configuration reader. That reader creates m_containerState and wakes any activate
 * call that is waiting on this object. activate schedules run, which starts the process plus its
 * stream threads and a Monitor thread. When the process exits, the Monitor records the exit code
 * and may restart it or retry. The threads share m_isRunning, the state object and this object's
 * monitor. deactivate and close stop the process through its stdin.
 */
package com.bradetec.mf.framework.daemon;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.IContainerExitCodes;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ChildContainerState;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.agent.cache.impl.ConfigCache;
import com.bradetec.mx.util.IEmptyArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Implements Runnable so the context's task scheduler can call run to start the process. Both
 * activate and the retry path in monitorContainer schedule this same object.
 */
class ChildContainer implements Runnable
{
    private IFrameworkComponentContext  m_context;

    private String m_configID;
    private IElement    m_config;

    /**
     * True from the moment the started process is found alive until monitorContainer sees it exit.
     * The stdout/stderr readers, the trace threads and the input flusher all loop while it is
     * true, so clearing it ends them.
     */
    private boolean     m_isRunning = false;

    /**
     * Set only by close. It ends the configuration reader loop and makes a waiting activate return
     * without starting anything.
     */
    private boolean     m_isClosing = false;

    /**
     * Counts the retries monitorContainer has started since the last reset. It is reset by
     * activate, by the activation-complete marker on the child's output, and when a retry is
     * skipped.
     */
    private int         m_activationRetries = 0;

    /**
     * Stays null until parseContainerSettings first runs with container attributes. activate,
     * deactivate and run depend on it being set.
     */
    private ChildContainerState m_containerState;

    private CanonicalName m_containerName;
    private String     m_cacheHostDir;
    private String     m_cachePassword;
    private File       m_workingDir;
    private File       m_nativeLibrariesDir;
    private String     m_nativeLibPath;
    /**
     * Its parent directory is the cache directory that internalActivateContainer cleans before
     * each start.
     */
    private File       m_cacheLockFile;

    private IAttributeSet     m_containerAttrs;
    private IAttributeSet     m_activationAttrs;

    private long          m_retryInterval = 0; // seconds
    /**
     * The retry counter only advances when this is not -1. setRetryTimes replaces the value with 0
     * when the attribute is missing, and 0 disables retries in monitorContainer.
     */
    private int           m_retryTimes = -1; // endless times

    /**
     * Holds ScheduleInfo entries. An empty list means auto start, and it also means the container
     * is always expected to be active.
     */
    private ArrayList     m_schedules = new ArrayList();

    private Process       m_containerProcess = null;
    private OutputStream  m_containerStdin = null;
    private OutputReader  m_containerStdout = null;
    private InputFlusher  m_inputFlusher = null;
    private OutputReader  m_containerStderr = null;

    private ActivationDaemon m_daemon = null;


    /**
     * Ends with a separator, so a container name can be appended directly to form a working
     * directory path.
     */
    private static String      m_rootWorkingDir;

    private static ArrayList   m_defaultCmdArgs;

    /**
     * Passed on every start to prepareCacheForActivatedContainer, which returns the command list
     * that is actually run.
     */
    private static HashMap     m_activationProps;

    private static final String LINE_SEPARATOR  = System.getProperty("line.separator");

    /**
     * Is a double quote when the path separator is ";", as on Windows, so that path arguments
     * containing spaces stay single arguments. Elsewhere it is empty.
     */
    private static final String QUOTE = (System.getProperty("path.separator").equals(";")) ? "\"" : "";

    /**
     * Limits how long internalDeactivateContainer polls for a graceful exit before destroying the
     * process.
     */
    private static final long   MAX_DEACTIVATION_TIME = 300 * 1000;    // 5 minutes


    static {
        m_activationProps = new HashMap();
        m_activationProps.put("bradetec.mf.cli", "true");
        m_activationProps.put("bradetec.mx.cli.prompt", "false");
        m_activationProps.put("bradetec.mx.cli.echo", "false");
        m_activationProps.put("bradetec.mf.signal", "true");
        m_activationProps.put("bradetec.mf.allowRestart", "true");

        m_rootWorkingDir = System.getProperty("user.dir") + File.separatorChar;

        m_defaultCmdArgs = new ArrayList();
        // Not every JVM defines this property; when it is absent, no -Xbootclasspath argument is
        // added.
        String bootClasspath = System.getProperty("sun.boot.class.path");
        if (bootClasspath != null) {
            m_defaultCmdArgs.add(QUOTE + "-Xbootclasspath:" + bootClasspath + QUOTE);
        }
        m_defaultCmdArgs.add("-Dbradetec.mf.cli=true");
        m_defaultCmdArgs.add("-Dbradetec.mx.cli.prompt=false");
        m_defaultCmdArgs.add("-Dbradetec.mx.cli.echo=false");
        m_defaultCmdArgs.add("-Dbradetec.mf.signal=true");
        m_defaultCmdArgs.add("-Dbradetec.mf.allowRestart=true");

        // The password argument is added only when a password is defined.
        if (IContainer.PASSWORD != null) {
            m_defaultCmdArgs.add("-Dbradetec.mf.password=" + IContainer.PASSWORD);
        }

        // The JVM's own class path and the agent main class go last, after all -D options.
        m_defaultCmdArgs.add("-cp");
        m_defaultCmdArgs.add(QUOTE + System.getProperty("java.class.path") + QUOTE);
        m_defaultCmdArgs.add("com.bradetec.mf.framework.agent.ci.Agent");
    }


    /**
     * Activation settings are parsed right away. The container configuration is fetched on a
     * separate thread because getConfiguration keeps retrying until it succeeds or close is
     * called. Until then m_containerState is null.
     */
    ChildContainer(ActivationDaemon daemon, IFrameworkComponentContext context,
            String configID, IAttributeSet activationAttrs)
    {
        m_daemon = daemon;
        m_context = context;
        m_configID = configID;

        setActivationSettings(activationAttrs);

        Thread configReader = new Thread(
                context.getComponentName().getComponentName() + " - Child Configuration Reader")
        {
            public void run()
            {
                getConfiguration();
            }
        };

        // Daemon thread, so a configuration that never arrives does not keep the JVM alive.
        configReader.setDaemon(true);
        configReader.start();
        
    }


    /**
     * Applies the container attributes and, when there are any, registers a handler that reloads
     * them on change. An exception from the first parse is thrown to the caller. Failures inside
     * the handler are only logged.
     */
    void setContainerSettings(IAttributeSet containerAttrs)
            throws Exception
    {
        m_containerAttrs = containerAttrs;

        parseContainerSettings();

        if (m_containerAttrs != null) {
            IAttributeChangeHandler changeHandler = new IAttributeChangeHandler() {
                public void itemDeleted()
                {
                }
    
                public void itemModified(Object value)
                {
                    // Fetches the configuration again rather than using the value passed in, then
                    // replaces both m_config and m_containerAttrs before parsing again.
                    m_config = m_context.getConfiguration(m_configID, false);
                    try {
                        m_containerAttrs = m_config.getAttributes();
                        parseContainerSettings();
                    } catch (Exception e) {
                        m_context.logMessage("Failed to apply modified container configuration ["
                                                + m_configID + "] settings, trace follows...", e, 2);
                    }
                }
    
            };
    
            // The handler is registered under m_context, and close unregisters it under that same
            // key.
            m_containerAttrs.registerAttributeChangeHandler(m_context, changeHandler);
        }
    }


    /**
     * Final because the constructor calls it. The change handler looks through the daemon's
     * CONTAINERS set for the entry whose CONTAINER_REF names this config ID, then parses that
     * entry again.
     */
    final void setActivationSettings(IAttributeSet activationAttrs)
    {
        m_activationAttrs = activationAttrs;

        parseActivationSettings();

        if (m_activationAttrs != null) {
            IAttributeChangeHandler changeHandler = new IAttributeChangeHandler() {
                public void itemDeleted()
                {
                }
    
                public void itemModified(Object value)
                {
                    // Each value in CONTAINERS is cast to an attribute set that must carry a
                    // CONTAINER_REF Reference. The first entry that matches m_configID wins.
                    IAttributeSet daemonAttrs = (IAttributeSet)
                            m_context.getConfiguration(true).getAttributes().getAttribute("CONTAINERS");
                    for (Iterator iterator = daemonAttrs.getAttributes().values().iterator();
                            iterator.hasNext();) {
                        IAttributeSet childAttrs = (IAttributeSet)iterator.next();
                        Reference ref = (Reference)
                                childAttrs.getAttribute("CONTAINER_REF");
                        if (!ref.getElementName().equals(m_configID)) {
                            continue;
                        }
    
                        m_activationAttrs = childAttrs;
                        parseActivationSettings();
                        // The scheduler is told only when schedules exist after the new parse.
                        // Auto-start containers do not involve it.
                        if (m_schedules.size() > 0) {
                            m_daemon.notifyScheduler();
                        }
                        break;
                    }
                }
    
            };
    
            m_activationAttrs.registerAttributeChangeHandler(m_context, changeHandler);
        }
    }


    /**
     * The flag is set first so the configuration reader and a waiting activate see it. The
     * handlers are then removed so no reload runs during or after shutdown.
     */
    void close()
    {
        m_isClosing = true;

        if (m_containerAttrs != null) {
            m_containerAttrs.unregisterAttributeChangeHandler(m_context);
        }

        if (m_activationAttrs != null) {
            m_activationAttrs.unregisterAttributeChangeHandler(m_context);
        }

        // Passes 2 as the state the container is left in once the process has stopped.
        deactivate((short) 2);
    }


    /**
     * Returns the list itself. A later setSchedules clears and refills it, so callers see those
     * changes.
     */
    ArrayList getSchedules()
    {
        return m_schedules;
    }

    IChildContainerState getContainerState()
    {
        return m_containerState;
    }

    /**
     * With waitForConfig set, this blocks until m_containerState exists or close is called. The
     * wait ends on a notifyAll on this object, such as the one getConfiguration makes after
     * applying settings. The process itself is started later, on the scheduler's thread, through
     * run.
     */
    synchronized void activate(boolean waitForConfig)
    {
        if (waitForConfig) {
            while (!m_isClosing && m_containerState == null) {
                try {
                    wait();
                } catch (InterruptedException e) {}
                if (m_isClosing) {
                    return;
                }
            }
        }

        // Reached with a null state when waitForConfig is false and the configuration has not been
        // read yet.
        if (m_containerState == null) {
            throw new IllegalStateException("Container configuration not available");
        }

        // An explicit activation starts with a fresh retry budget.
        m_activationRetries = 0;

        // Does nothing while the state is 3, the state set once the process is found alive.
        // Otherwise it clears the previous exit code, sets state 1 and schedules run for now.
        if (m_containerState.getState() != 3) {
            m_containerState.clearExitCode();
            m_containerState.setState((short) 1);
            m_context.scheduleTask(this, new Date());
        }
    }

    /**
     * Acts only while the state is 3, so calling it on a container that was never started or has
     * already stopped does nothing and sends no notification.
     */
    synchronized void deactivate(short endingState)
    {
        if (m_containerState == null) {
            return;
        }

        if (m_containerState.getState() == 3) {
            internalDeactivateContainer(endingState);
            sendDeactivateNotification();
        }
    }

    /**
     * A container without schedules is treated as one to start automatically.
     */
    boolean isAutoStart()
    {
        return (m_schedules.size() == 0);
    }

    boolean isClosing()
    {
        return m_isClosing;
    }

    /**
     * Derives the container name, directories, native library path and cache location from
     * m_containerAttrs. It throws RuntimeException if a directory cannot be created. mkdir creates
     * only the last level, so the parent of each directory must already exist.
     */
    private synchronized void parseContainerSettings()
        throws Exception
    {
        if (m_containerAttrs != null) {
            String domainName = (String)m_containerAttrs.getAttribute("DOMAIN_NAME");
            // A missing DOMAIN_NAME falls back to "Domain1".
            if (domainName == null) {
                domainName = "Domain1";
            }
    
            m_containerName = new CanonicalName(
                    domainName,
                    (String)m_containerAttrs.getAttribute("CONTAINER_NAME"),
                    "");

            // Without a launcher version the working directory is <user.dir>/C1. With one it is
            // <bradetec.mf.containers_directory>/Domain1.C1, for domain Domain1 and container C1.
            if (IContainer.CURRENT_LAUNCHER_VERSION == null) {
                m_workingDir = new File(m_rootWorkingDir + m_containerName.getContainerName());
            } else {
                File sonicContainer = new File(System.getProperty("bradetec.mf.containers_directory"));
                m_workingDir = new File(sonicContainer,
                                m_containerName.getDomainName() + '.' +
                                m_containerName.getContainerName());
            }
            if (!m_workingDir.exists()) {
                if (!m_workingDir.mkdir()) {
            	    throw new RuntimeException("Failed to create container's working directory: "
                                    + m_workingDir.getAbsolutePath());
                }
            }
            // The native-library subdirectory is created inside the working directory on every
            // parse if it is missing.
            m_nativeLibrariesDir = new File(m_workingDir, IContainer.DEFAULT_LIBX_DIR);

            if (!m_nativeLibrariesDir.exists()) {
                if (!m_nativeLibrariesDir.mkdir()) {
            	    throw new RuntimeException("Failed to create container's native library directory: "
                                    + m_nativeLibrariesDir.getAbsolutePath());
                }
            }
            
            m_nativeLibPath = (String) m_containerAttrs.getAttribute( "CONTAINER_NATIVE_LIBRARY_PATH" );
    
            // The state object is created only on the first successful parse. Later reloads keep
            // it, so a running container's state and exit code survive configuration changes.
            // m_config must already be set, as it is by getConfiguration and by the change
            // handler.
            if (m_containerState == null) {
                m_containerState = new ChildContainerState(m_containerName,
                        m_config.getIdentity());
                m_containerState.setState((short) 1);
            }

            // Cleared before being recomputed, so values from an earlier configuration do not
            // carry over.
            m_cacheLockFile = null;
            m_cacheHostDir = null;

            IAttributeSet cacheAttrs = (IAttributeSet)m_containerAttrs.getAttribute("CACHE");
            if (cacheAttrs == null) {
                // default cache
                m_cacheHostDir = "./container.cache";
            } else {
                m_cachePassword = (String)cacheAttrs.getAttribute("PASSWORD");
                m_cacheHostDir = (String)cacheAttrs.getAttribute("CACHE_DIRECTORY");
                // A null, empty or "." directory uses the default relative cache path.
                if (m_cacheHostDir == null || m_cacheHostDir.length() == 0 || m_cacheHostDir.equals(".")) {
                    m_cacheHostDir = "./container.cache";
                }
            }

            if (m_cacheHostDir != null) {
                // Relative paths are joined to the working directory. For example, working
                // directory /opt/x/C1 and "./container.cache" give "/opt/x/C1/./container.cache",
                // with the lock file at "/opt/x/C1/./container.cache/cache.lock".
                if (m_cacheHostDir.startsWith(".")) {
                    m_cacheHostDir = m_workingDir.getAbsolutePath()
                                    + File.separatorChar + m_cacheHostDir;
                }

                m_cacheLockFile = new File(m_cacheHostDir + File.separatorChar + "cache.lock");
            }
        }
    }

    private synchronized void parseActivationSettings()
    {
        if (m_activationAttrs != null) {
            // The casts require RETRY_INTERVAL_SECONDS to be a Long and RETRY_TIMES to be an
            // Integer. A missing value becomes 0 through the setters.
            setRetryInterval((Long)m_activationAttrs.getAttribute("RETRY_INTERVAL_SECONDS"));
            setRetryTimes((Integer)m_activationAttrs.getAttribute("RETRY_TIMES"));
    
            setSchedules((IAttributeSet)m_activationAttrs.getAttribute("SCHEDULES"));
        }
    }

    private synchronized void setRetryInterval(Long seconds)
    {
        if (seconds == null) {
            m_retryInterval = 0;
        } else {
            m_retryInterval = seconds.longValue();
        }
    }

    private synchronized void setRetryTimes(Integer count)
    {
        if (count == null) {
            m_retryTimes = 0;
        } else {
            m_retryTimes = count.intValue();
        }
    }

    private synchronized void setSchedules(IAttributeSet schedulesSet)
    {
        // The list is cleared first, so each parse replaces the schedules instead of adding to
        // them.
        m_schedules.clear();

        if (schedulesSet != null) {
            Object[] schedules = schedulesSet.getAttributes().values().toArray();

            for (int i = 0; i < schedules.length; ++i) {
                IAttributeSet scheduleAttrs = (IAttributeSet)schedules[i];

                String scheduleType = (String)scheduleAttrs
                    .getAttribute("ACTION_TYPE");

                String occursString = (String)scheduleAttrs
                    .getAttribute("OCCURS_VALUE");
                // A schedule without OCCURS_VALUE or OCCURS_TYPE defaults to 12:30 daily.
                if (occursString == null) {
                    occursString = "12:30";
                }

                String occursType = (String)scheduleAttrs
                    .getAttribute("OCCURS_TYPE");
                if (occursType == null) {
                    occursType = "daily";
                }

                ArrayList occursValues = parseOccursString(occursString, occursType);
                if (occursValues != null) {
                    // the schedule is kept even if its occurs values are incomplete
                    ScheduleInfo scheduleInfo = new ScheduleInfo(scheduleType, occursType,
                            occursValues);
                    m_schedules.add(scheduleInfo);
                }
            }
        }
    }

    /**
     * Returns [hour, minute] and may add a day, or a day and a zero-based month. Examples: "08:15"
     * daily gives [8, 15], "08:15;3" weekly gives [8, 15, 3], and "08:15;25;12" yearly gives [8,
     * 15, 25, 11]. If a check fails, it returns the values collected so far; "12:75" gives [12].
     * Non-numeric fields make new Integer throw NumberFormatException, which is not caught here.
     */
    private ArrayList parseOccursString(String occursString, String occursType)
    {
        // The first field holds the time in HH:MM format (24 hour notation); further fields
        // (day, month) are separated by ";" (semi-colon).

        ArrayList result = new ArrayList(0);

        if (occursString.length() == 0 || occursType.length() == 0) {
            m_context.logMessage("Invalid schedule found for container [" + m_configID
                                 + "]; schedule ignored", 2);
            return result;
        }

        ArrayList fields = new ArrayList(0);          // the scheduling fields in the occursString
        for (StringTokenizer st = new StringTokenizer(occursString, ";"); st.hasMoreTokens(); ) {
            fields.add(st.nextToken());
        }

        // The time field must split into exactly two ":" tokens. "8:30" passes and "8:30:00" is
        // rejected.
        StringTokenizer st = new StringTokenizer((String)fields.get(0), ":");
        if (st.countTokens() != 2) {
            m_context.logMessage("Invalid schedule time format found [" + (String)fields.get(0)
                                 + "] for container [" + m_configID + "]; schedule ignored",
                                 2);
            return result;
        }
        ArrayList   times = new ArrayList(2);
        while (st.hasMoreTokens()) {
            times.add(st.nextToken());
        }

        // validate hour
        Integer hh =  new Integer((String)times.get(0));
        // Only hours above 23 are rejected here.
        if (hh.intValue() > 23) {
            m_context.logMessage("Invalid schedule hour found [" + hh + "] for container ["
                                 + m_configID + "]; schedule ignored", 2);
            return result;
        } else {
            result.add(hh);
        }

        // validate minutes
        Integer mm =  new Integer((String)times.get(1));
        if (mm.intValue() > 60) {
            m_context.logMessage("Invalid schedule minutes found [" + mm + "] for container ["
                                 + m_configID + "]; schedule ignored", 2);
            return result;
        } else {
            result.add(mm);
        }

        // With two fields, the day is checked against 1 to 7 for WEEKLY and 1 to 31 for MONTHLY.
        // For any other type it is added without a range check.
        if (fields.size() == 2) {
            // validate day of week, month
            Integer day =  new Integer((String)fields.get(1));
            if (occursType.equalsIgnoreCase("WEEKLY")
                    && (day.intValue() > 7 || day.intValue() < 1)) {
                m_context.logMessage("Invalid schedule day of week found [" + day
                                     + "] for container [" + m_configID + "]; schedule ignored",
                                     2);
                return result;
            } else if (occursType.equalsIgnoreCase("MONTHLY")
                    && (day.intValue() > 31 || day.intValue() < 1)) {
                m_context.logMessage("Invalid schedule day of month found [" + day
                                     + "] for container [" + m_configID + "]; schedule ignored",
                                     2);
                return result;
            } else {
                result.add(day);
            }
        }

        // Three fields are accepted only for YEARLY, as day of month and then month.
        if (fields.size() == 3) {
            if (!occursType.equalsIgnoreCase("YEARLY")) {
                m_context.logMessage("Invalid schedule found for container [" + m_configID
                                     + "]; schedule ignored", 2);
                return result;
            }

            // validate day of month
            Integer dom =  new Integer((String)fields.get(1));
            if (dom.intValue() > 31 || dom.intValue() < 1) {
                m_context.logMessage("Invalid schedule day of month found [" + dom
                                     + "] for container [" + m_configID + "]; schedule ignored",
                                     2);
                return result;
            } else {
                result.add(dom);
            }

            // validate month of year
            Integer moy =  new Integer((String)fields.get(2));
            // For example, a configured month of 12 is stored as 11, and 1 is stored as 0.
            moy = new Integer(moy.intValue() - 1);          // has to be zero based for algorithm
            if (moy.intValue() > 11 || moy.intValue() < 0) {
                m_context.logMessage("Invalid schedule month of year found [" + moy
                                     + "] for container [" + m_configID + "]; schedule ignored",
                                     2);
                return result;
            } else {
                result.add(moy);
            }
        }

        return result;
    }

    String getConfigID()
    {
        return m_configID;
    }

    /**
     * Obtain the container configuration.
     */
    private void getConfiguration()
    {
        // Polls every 5 seconds until the configuration is found and applied, or until close is
        // called. A failure is logged only when its class differs from the previous failure's, so
        // a repeating error is logged once.
        Throwable lastException = null;
        while (!m_isClosing) {
            try {
                m_config = m_context.getConfiguration(m_configID, false);
                if (m_config == null) {
                    m_context.logMessage("Retrying to get container configuration [" + m_configID
                            + "] due to unknown configuration", 2);
                }
            } catch (Throwable e) {
                // isInstance also matches subclasses of the previous exception's class, so those
                // are not logged again either.
                if (lastException == null || !lastException.getClass().isInstance(e)) {
                    m_context.logMessage("Retrying to get container configuration ["
                                        + m_configID + "] due to failure, trace follows...",
                                        e, 2);
                }
                lastException = e;
            }

            if (m_config != null) {
                try {
                    setContainerSettings(m_config.getAttributes());
                    synchronized(this) {
                        // Wakes an activate call waiting for m_containerState.
                        notifyAll();
                    }
                    // If parsing produced no state because the configuration had no attributes,
                    // this waits up to 5 seconds once and then returns. Either way the reader
                    // thread ends here.
                    if (m_containerState == null && !m_isClosing) {
                        synchronized (this) {
                            try {
                                wait(5*1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    if (lastException == null || !lastException.getClass().isInstance(e)) {
                        m_context.logMessage("Retrying to get container configuration ["
                                             + m_configID + "] due to setup failure, trace follows...",
                                             e, 2);
                    }
                    lastException = e;
                }
            }

            // wait releases this object's monitor, so activate and the other synchronized methods
            // can run during the pause, and any notifyAll cuts it short.
            if (m_containerState == null && !m_isClosing) {
                synchronized (this) {
                    try {
                        wait(5*1000);     // check every 5 seconds if container configuration found
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }


    /**
     * These flags record whether checkPathVariables found an existing library path variable to
     * extend, so getNativeEnvironment does not also append a new one. Once true, a flag stays true
     * for this object's lifetime.
     */
    private boolean m_ldLibraryPathSet = false;
    private boolean m_pathSet = false;
    private boolean m_shLibPathSet = false;
    private boolean m_libPathSet = false;
    
    /**
     * Runs on the scheduler's thread. It starts the process unless the state is already 3. Stream
     * threads and a Monitor are started only when the process was still alive right after exec.
     * Failures are logged at level 1 and not rethrown, so a scheduled retry ends quietly.
     */
    public synchronized void run()
    {
        try {
            if (m_containerState.getState() != 3) {
                internalActivateContainer();
                if (m_isRunning) {
                    startStreamProcessors();
                    (new Monitor()).start();
                }
            }
        } catch (Exception e) {
            m_context.logMessage(m_containerName.getCanonicalName()
                    + ": Container activation failure, trace follows...", e, 1);
        }
    }

    /**
     * Cleans up a corrupt cache, has the daemon's container prepare the cache and build the
     * command list, then starts the process in the working directory. If the process has already
     * exited, its exit code is recorded, and the state and m_isRunning are left unchanged.
     */
    private void internalActivateContainer()
        throws Exception
    {
        // m_cacheLockFile must have been set by parseContainerSettings before any start.
        ConfigCache.cleanupCorruptCache(m_cacheLockFile.getParentFile(), m_context);

        ArrayList cmdArray = m_daemon.getContainer().
            prepareCacheForActivatedContainer(
                m_context.getComponentName().getComponentName(),
                m_containerName.getContainerName(),
                m_configID,
                m_workingDir.getAbsolutePath(),
                m_cacheHostDir, m_cachePassword,
                m_activationProps);
        
        m_containerState.clearExitCode();
        m_context.logMessage(m_containerName.getCanonicalName()
                    + ": Container activation initiated...",
                    3);

        // The full command list is logged only when the daemon's trace mask has the child-exec bit
        // set.
        if ((m_daemon.getTraceMask().intValue() & ActivationDaemon.TRACE_CHILDPROCESS_EXEC) > 0) {
            StringBuffer cmd = new StringBuffer("Container execution command args:\n");
            for (int i = 0; i < cmdArray.size(); ++i) {
                cmd.append("\n[").append((String)cmdArray.get(i) + ']');
            }
            cmd.append('\n');
            m_context.logMessage(cmd.toString(), 7);
        }

        // A null environment makes Runtime.exec pass on this JVM's own environment to the child.
        String[] env = getNativeEnvironment();
        m_containerProcess = Runtime.getRuntime().exec(
                (String[])cmdArray.toArray(IEmptyArray.EMPTY_STRING_ARRAY),
                env,
                m_workingDir);

        try {
            // get the exit value if already exited; otherwise let the monitor take care of it
            m_containerState.setExitCode((short)m_containerProcess.exitValue());
        } catch (IllegalThreadStateException ex) {
            // still alive
            m_isRunning = true;
            // Kept so that internalDeactivateContainer and the input flusher can write to the
            // child.
            m_containerStdin = m_containerProcess.getOutputStream();
            
            m_containerState.setState((short) 3);
            sendActivateNotification();
        } catch ( IllegalArgumentException e) {
            // Exit code 1 is recorded in place of the value the process reported.
            m_containerState.setExitCode((short) 1);
            m_context.logMessage(m_containerName.getCanonicalName()
                    + ": Container activation failure, unexpected exit code="
                    + (short)m_containerProcess.exitValue()
                    + " (unknown)",
                1);
        }
    }

    /**
     * Asks the child to stop by writing "shutdown" to its stdin, then polls every 500 ms for up to
     * MAX_DEACTIVATION_TIME. If the process is still alive after that, or after an interrupt, it
     * is destroyed. The state is always set to endingState at the end, unless the state was 0 or 1
     * on entry.
     */
    private synchronized void internalDeactivateContainer(short endingState)
    {
        short state = m_containerState.getState();
        if (state == 0 || state == 1) {
            // not active
            return;
        }

        m_context.logMessage(m_containerName.getCanonicalName()
                    + ": Container deactivation initiated...",
                    3);

        // The writer is flushed but never closed; closing it would also close the child's stdin.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(m_containerStdin));
        try {
            writer.write("shutdown" + LINE_SEPARATOR);
            writer.flush();
        } catch (IOException e) {}      // ignore write failures

        long startDeactivateTime = System.currentTimeMillis();
        do {
            try {
                m_containerProcess.exitValue();
                break;
            } catch (IllegalThreadStateException e) {}

            try {
                // wait(500) releases this object's monitor. This lets monitorContainer's notifyAll
                // end the pause as soon as the process exits.
                wait(500L);
            } catch (InterruptedException e) {
                break;
            }
        } while (System.currentTimeMillis() - startDeactivateTime < MAX_DEACTIVATION_TIME);

        // sanity check
        try {
            m_containerProcess.exitValue();
        } catch (IllegalThreadStateException e) {
            // must destroy the process, since it isn't deactivating
            m_containerProcess.destroy();
            // The minutes in the message come from 300000 / 60000, which is 5.
            m_context.logMessage(m_containerName.getCanonicalName() + ": Container deactivation incomplete after "
                    + (MAX_DEACTIVATION_TIME / (60*1000)) + "minutes, container process destroyed",
                1);
        }

        m_containerState.setState(endingState);
    }
    
    /**
     * Builds the child's environment from the daemon's list. If the daemon gives no list, null is
     * returned and the child inherits this JVM's environment. When a native library path is
     * configured, it is put in front of an existing library path variable for this OS, or added as
     * a new variable if none exists.
     */
    private String [] getNativeEnvironment() throws Exception
    {
        String OS = System.getProperty("os.name").toLowerCase();

        ArrayList envList = m_daemon.getNativeEnvironment();
        if (envList != null && m_nativeLibPath != null) {
            for (int i = 0; i < envList.size(); i++) {
            	String varSetting = (String)envList.get(i);
            	// For example, on Linux with native path /opt/lib, "LD_LIBRARY_PATH=/usr/lib"
            	// becomes "LD_LIBRARY_PATH=/opt/lib:/usr/lib".
            	String newSetting = checkPathVariables(varSetting);
            	if (newSetting != null) {
            		// replace setting
            		envList.set(i,newSetting);
            	}
            }
        }
        // A new variable is added only when checkPathVariables found none to extend. The OS is
        // matched by prefix of the lower-cased os.name.
        if (envList != null && m_nativeLibPath != null && !m_ldLibraryPathSet && 
                (OS.startsWith("linux") || OS.startsWith("sunos"))) {
            // NOTE: Daemon is running on Linux or/and Solaris OS
            String setting = "LD_LIBRARY_PATH=" + m_nativeLibPath;
            envList.add(setting);
        }
        if (envList != null && m_nativeLibPath != null && !m_pathSet && 
                OS.startsWith("windows")) {
            String setting = "PATH=" + m_nativeLibPath;
            envList.add(setting);
        }
        if (envList != null && m_nativeLibPath != null && !m_shLibPathSet && 
                OS.startsWith("hp")) {
            String setting = "SHLIB_PATH=" + m_nativeLibPath;
            envList.add(setting);
        }
        if (envList != null && m_nativeLibPath != null && !m_libPathSet && 
                OS.startsWith("aix")) {
            String setting = "LIBPATH=" + m_nativeLibPath;
            envList.add(setting);
        }
        
        String [] env = null;

        if (envList != null) {
            env = new String[envList.size()];
            envList.toArray(env);
        }

        return env;
    }
    
    /**
     * Matches the variable name without regard to case. Each substring offset equals the length of
     * the matched prefix (5, 16, 11 or 8), so the original spelling of the name is kept. For
     * example, on Windows "Path=C:\x" with native path D:\n becomes "Path=D:\n;C:\x". Returns null
     * when the setting is not the library path variable for this OS.
     */
    private String checkPathVariables(String varSetting) {
    	String OS = System.getProperty("os.name").toLowerCase();
    	String pathSeparator = System.getProperty("path.separator");
    	String newSetting = null;
    	
		if (varSetting.toLowerCase().startsWith("path=") && OS.startsWith("windows")) {
			// NOTE: Daemon is running on Windows OS
			newSetting = 
					varSetting.substring(0,5) + m_nativeLibPath +
					pathSeparator +
					varSetting.substring(5);
			m_pathSet = true;
			
		} else if (varSetting.toLowerCase().startsWith("ld_library_path=") && 
				(OS.startsWith("linux") || OS.startsWith("sunos"))) {
			newSetting = 
					varSetting.substring(0,16) + m_nativeLibPath +
					pathSeparator +
					varSetting.substring(16);
			m_ldLibraryPathSet = true;
			
		} else if (varSetting.toLowerCase().startsWith("shlib_path=") && 
				OS.startsWith("hp")) {
			newSetting = 
					varSetting.substring(0,11) + m_nativeLibPath +
					pathSeparator +
					varSetting.substring(11);
			m_shLibPathSet = true;
			
		} else if (varSetting.toLowerCase().startsWith("libpath=") && 
				OS.startsWith("aix")) {
			newSetting = 
					varSetting.substring(0,8) + m_nativeLibPath +
					pathSeparator +
					varSetting.substring(8);
			m_libPathSet = true;
		}
		
		return newSetting;
    }

    /**
     * Starts three daemon threads: one reader for stdout, one for stderr, and a flusher that
     * writes a line separator to the child's stdin every 2 seconds. All three stop once
     * m_isRunning is false.
     */
    private void startStreamProcessors()
    {
        m_containerStdout = new OutputReader(m_containerProcess.getInputStream(), true);
        m_containerStderr = new OutputReader(m_containerProcess.getErrorStream(), false);

        Thread readerThread = null;

        readerThread = new Thread(m_containerStdout,
                m_context.getComponentName().getComponentName() + " - Child Container stdout Reader: "
                                + m_containerName.getCanonicalName());
        readerThread.setDaemon(true);
        readerThread.start();

        readerThread = new Thread(m_containerStderr,
                m_context.getComponentName().getComponentName() + " - Child Container stderr Reader: "
                + m_containerName.getCanonicalName());
        readerThread.setDaemon(true);
        readerThread.start();

        m_inputFlusher = new InputFlusher(m_containerStdin, "container "
                + m_containerName.getCanonicalName());
        Thread flusherThread = new Thread(m_inputFlusher, m_context.getComponentName().getComponentName() + " - Child Container input flusher: "
                + m_containerName.getCanonicalName());
        flusherThread.setDaemon(true);
        flusherThread.start();
    }

    /**
     * Runs on the Monitor thread. It blocks until the process exits, records the exit code,
     * returns the state from 3 to 1, then decides what to do next unless the daemon's state is 1.
     * Exit code 0 does nothing. Code 7 sends a failure notification and never retries. Code 14
     * reactivates after 2 seconds. Any other code sends a failure notification and may retry. An
     * InterruptedException from waitFor or sleep ends monitoring without further action.
     */
    private void monitorContainer()
    {
        try {
            short exitCode = (short)m_containerProcess.waitFor();

            synchronized(ChildContainer.this) {
                // Ends a pending wait in internalDeactivateContainer as soon as the process is
                // gone.
                notifyAll();
            }

            try {
                m_containerState.setExitCode(exitCode);
                // The exit code is used as an index into EXIT_CODE_TEXTS to get the text for the
                // log message.
                m_context.logMessage(m_containerName.getCanonicalName()
                        + ": Container deactivated/shutdown, exit code=" + exitCode
                        + " (" + IContainerExitCodes.EXIT_CODE_TEXTS[exitCode] + ')',
                        3);
            } catch ( IllegalArgumentException e) {
                m_containerState.setExitCode((short) 1);
                m_context.logMessage(m_containerName.getCanonicalName()
                        + ": Container deactivated/shutdown, unexpected exit code="
                        + exitCode
                        + " (unknown)",
                    2);
            }
            m_isRunning = false;

            short state = m_containerState.getState();
            if (state == 3) {
                m_containerState.setState((short) 1);
            }
            
            // While the daemon's state is 1, an exit leads to no notification, restart or retry.
            if (m_daemon.getState().shortValue() == 1) {
                return;
            }
            
            switch (m_containerState.getExitCode()) {
                case 0:
                    break;
    
                case 7:
                    sendFailureNotification();
                    if (m_retryTimes > 0) {
                        m_context.logMessage(
                                m_containerName.getCanonicalName()
                                        + ": Container activation retry not initiated due to previous cache failure",
                                2);
                        m_activationRetries = 0;
                    }
                    break;
    
                case 14: {
                    m_context.logMessage(m_containerName.getCanonicalName()
                            + ": Container initiated restart", 3);

                    // activate(false) does not wait for configuration. It also resets the retry
                    // counter and schedules run again.
                    Runnable activator = new Runnable() {
                        public void run()
                        {
                            activate(false);
                        }
                    };
                    // activate again after a 2 second delay
                    m_context.scheduleTask(activator,
                            new Date(System.currentTimeMillis() + 2*1000));
                    break;
                }
    
                default:
                    sendFailureNotification();
                    // For example, with RETRY_TIMES 3 and RETRY_INTERVAL_SECONDS 10, up to three
                    // retries are made, each 10 seconds after a failed exit. The
                    // activation-complete marker on stdout resets the count, so a container that
                    // comes up again gets a fresh budget.
                    if ((m_retryTimes > 0) && (m_activationRetries < m_retryTimes)) {
                        if (m_containerState.getExitCode().intValue() == 14) {
                            m_activationRetries = 0;    // reset till next failure
                            break;
                        }
    
                        // Sleeps on the Monitor thread without holding this object's monitor, so
                        // deactivate and activate are not blocked during the interval.
                        Thread.sleep(m_retryInterval * 1000);
                        // A scheduled container that is no longer due is not retried.
                        if (!isExpectedToBeActive()) {
                            m_activationRetries = 0;
                            break;
                        }

                        m_context.logMessage(m_containerName.getCanonicalName()
                                + ": Container activation retry initiated...",
                                3);
                        if (m_retryTimes != -1) {
                            ++m_activationRetries;
                        }
                        // Schedules this object, so run starts the process again.
                        m_context.scheduleTask(this, new Date(System.currentTimeMillis()));
                    }
            }
        } catch (InterruptedException ie) {}
    }

    /**
     * True when there are no schedules, or when some schedule of type 0 has a perform date at or
     * before now.
     */
    private synchronized boolean isExpectedToBeActive()
    {
        // without schedules the container is always expected to be active
        if (m_schedules.isEmpty()) {
            return true;
        }

        for (int i = 0; i < m_schedules.size(); ++i) {
            ScheduleInfo scheduleInfo = (ScheduleInfo)m_schedules.get(i);
            if (scheduleInfo.getScheduleType() == 0
                    && scheduleInfo.getPerformActionAtDate().getTime()
                            <= System.currentTimeMillis()) {
                return true;
            }
        }

        return false;
    }

    /*
     * Used to periodically flush input stream of container process.
     */
    private final class InputFlusher implements Runnable 
    {
        OutputStream        m_input;
        String              m_flusherName;

        
        private InputFlusher(OutputStream stream, String flusherName)
        {
            m_input = stream;
            m_flusherName = flusherName;
        }

        /**
         * Keeps writing a line separator to the child every 2 seconds while the process is
         * running. An interrupt also ends the loop.
         */
        public void run()
        {
            while (m_isRunning) {
                try {
                    m_input.write(LINE_SEPARATOR.getBytes());
                    m_input.flush();
                } catch (IOException ioE) {
                    // the container is likely dead, exit thread!
                    break;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException iE) {
                    break;
                }
            }
        }
    }

    /**
     * Reads one of the child's output streams line by line and removes marker characters. Each
     * line goes into the container state's log. When tracing for that stream is on, lines are
     * handed to a helper thread that groups them into log messages.
     */
    private final class OutputReader implements Runnable
    {
        InputStream         stream;
        boolean             isStdOut = false;

        private OutputReader(InputStream stream, boolean isStdOut)
        {
            this.stream = stream;
            this.isStdOut = isStdOut;
        }

        public void run()
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            // The buffer is shared between this reader and the trace thread, and access is guarded
            // by the buffer's own monitor.
            final ArrayList traceBuffer = new ArrayList();
            Thread traceThread = new Thread() {
                public void run()
                {
                    while (m_isRunning && !isInterrupted()) {
                        synchronized (traceBuffer) {
                            if (traceBuffer.size() < 2) {
                                // wait for a single line or several lines (which is better for logging)
                                try {
                                    traceBuffer.wait(500L);
                                } catch (InterruptedException e) {}
                            }

                            if (!traceBuffer.isEmpty()) {
                                StringBuffer sb = new StringBuffer(
                                                    isStdOut ? "[stdout]" : "[stderr]");
                                sb.append(' ').append(m_containerName.getCanonicalName());

                                boolean emptyFirstLine = false;
                                String traceLine;
                                // Takes lines from the head of the buffer until a later line
                                // starts with "[", which begins the next batch. For example, ["[x]
                                // a", "b", "[y] c"] logs "[stdout] name", ">>[x] a" and ">>b" as
                                // one message and leaves "[y] c" for the next round.
                                for (int i = 0, initialSize = traceBuffer.size(); i < initialSize; i++) {
                                    traceLine = (String)traceBuffer.get(0);
                                    if (i > 0 && traceLine.startsWith("[")) {
                                        break;
                                    } else {
                                        traceBuffer.remove(0);
                                    }
                                    if (traceLine.length() == 0 && i == 0) {
                                        // an empty first line is dropped without logging
                                        emptyFirstLine = true;
                                        break;
                                    }

                                    sb.append(LINE_SEPARATOR).append(">>").append(traceLine);
                                }

                                if (!emptyFirstLine) {
                                    m_context.logMessage(sb.toString(), 7);
                                }
                            }
                        }
                    }
                }
            };
            traceThread.setDaemon(true);
            traceThread.start();

            String input;
            // readLine returns null at end of stream. The loop then sleeps 250 ms and tries again
            // until m_isRunning is cleared.
            while (m_isRunning) {
                try {
                    input = reader.readLine();
                    if (input == null) {
                        try {
                            Thread.sleep(250);
                        } catch (Exception e) {;}
                        continue;
                    }

                    // filter out the input events sent by container
                    if (input.startsWith(m_containerName.getCanonicalName() + '>')) {
                        continue;
                    }

                    if (input.length() > 0) {
                        // A line is treated as the activation-complete marker if it starts with
                        // 0x8, or with 0x2A followed by 0x8. Only its first character is removed,
                        // and the retry counter is reset.
                        if (input.charAt(0) == 0x8
                                || (input.length() > 1
                                    && (input.charAt(0) == 0x2A)
                                    && (input.charAt(1) == 0x8))) {
                            // activation complete marker
                            m_context.logMessage(m_containerName.getCanonicalName()
                                    + ": ...activation complete", 3);
                            input = input.substring(1);
                            m_activationRetries = 0;      // reset
                        } else if (input.charAt(0) == 0x7
                                || (input.length() > 1
                                    && (input.charAt(0) == 0x2A)
                                    && (input.charAt(1) == 0x7))) {
                            // filter the busy indicator
                            for (int i=1; i < input.length(); i++) {
                                // Drops everything up to and including the next 0x7 after the
                                // first character. For example, "0x7 busy 0x7rest" keeps "rest".
                                // If no second 0x7 is found, the line is kept unchanged. A line
                                // left empty is skipped.
                                if (input.charAt(i) == 7) {
                                    if (i == input.length() - 1) {
                                        input = "";
                                    } else {    // ignore the rest of the line
                                        input = input.substring(i+1);
                                    }
                                    break;
                                }
                            }
                            if (input.length() == 0) {
                                continue;
                            }
                        }
                    }

                    if (!input.startsWith(ChildContainer.this.m_containerName.getCanonicalName() + '>')) {
                        // Every line that gets this far is recorded in the state's log, whether or
                        // not tracing is on.
                        m_containerState.addLogLine(input);
                    }

                    // The trace mask is read for each line, so changes to it take effect right
                    // away.
                    int traceMask = m_daemon.getTraceMask().intValue();
                    if (((traceMask & ActivationDaemon.TRACE_CHILDPROCESS_STDOUT) > 0) && isStdOut
                        || ((traceMask & ActivationDaemon.TRACE_CHILDPROCESS_STDERR) > 0) && !isStdOut) {
                        synchronized(traceBuffer) {
                            traceBuffer.add(input);
                            // The trace thread is woken at once only when a new "[" line starts a
                            // batch. Otherwise it picks up lines when its 500 ms wait times out.
                            if (input.startsWith("[")) {
                                traceBuffer.notifyAll();
                            }
                        }
                    }
                } catch (IOException e) {
                    // A read failure stops the trace thread, logs the error and ends this reader.
                    synchronized(traceThread) {
                        if (traceThread.isAlive()) {
                            traceThread.interrupt();
                        }
                    }
                    m_context.logMessage(ChildContainer.this.m_containerName
                                         + ": Failed to record stdin/stderr, trace follows...", e, 2);
                    return;
                }
            }
        }
    }

    /**
     * A daemon thread named after the component and the container, which runs monitorContainer.
     */
    private final class Monitor extends Thread {
        private Monitor()
        {
            super(m_context.getComponentName().getComponentName() + " - Child Container Monitor: "
                                + m_containerName.getCanonicalName());
            setDaemon(true);
        }

        public void run()
        {
            monitorContainer();
        }
    }

    /**
     * Sent once the started process is found alive, with the container's canonical name as an
     * attribute.
     */
    private void sendActivateNotification()
    {
        INotification notification = m_context.createNotification(
                (short) 0,
                INotification.SUBCATEGORY_TEXT[0],
                "Activate",
                3);
        notification.setLogType((short) 0);
        notification.setAttribute("Container", m_containerName.getCanonicalName());

        m_context.sendNotification(notification);
    }

    /**
     * Sent by deactivate after the shutdown wait has ended and the state has been set.
     */
    private void sendDeactivateNotification()
    {
        INotification notification = m_context.createNotification(
                (short) 0,
                INotification.SUBCATEGORY_TEXT[0],
                "Deactivate",
                3);
        notification.setLogType((short) 0);
        notification.setAttribute("Container", m_containerName.getCanonicalName());

        m_context.sendNotification(notification);
    }

    /**
     * Sent by monitorContainer for exit code 7 and for the other non-zero codes, except 14. It
     * carries the recorded exit code as text.
     */
    void sendFailureNotification()
    {
        INotification notification = m_context.createNotification(
                (short) 0,
                INotification.SUBCATEGORY_TEXT[0],
                "Failure",
                1);
        notification.setLogType((short) 2);
        notification.setAttribute("Container", m_containerName.getCanonicalName());
        notification.setAttribute("ExitCode", m_containerState.getExitCode().toString());

        m_context.sendNotification(notification);
    }
}
