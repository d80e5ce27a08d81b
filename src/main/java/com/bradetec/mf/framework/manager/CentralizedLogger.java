package com.bradetec.mf.framework.manager;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.framework.util.RollingFileLogger;

import java.io.IOException;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.OpenDataException;

/**
 * The domain's centralized log, kept by the Agent Manager: the messages that containers send to
 * the Agent Manager's logMessage operation are written to a rolling log file named after the
 * domain. The file, its size thresholds and its rollover interval come from the domain
 * configuration (/domain/domain).
 */
final class CentralizedLogger
{
    private static final String DOMAIN_CONFIG_ID = "/domain/domain";

    /**
     * Defaults used until configure() or a setter replaces them, and configure() falls back to
     * them for each attribute that is missing. For example, 33554432 is 32 * 1024 * 1024 and
     * 4194304 is 4 * 1024 * 1024.
     */
    private static final long LOG_FILE_SIZE_THRESHOLD_DEFAULT = 33554432;
    private static final long LOG_FILE_ROLLOVER_SIZE_THRESHOLD_DEFAULT = 4194304;
    private static final int LOG_FILE_ROLLOVER_TIME_INTERVAL_DEFAULT = 1440;

    private IComponentContext m_context;
    private RollingFileLogger m_fileLogger;
    private String m_defaultLogFile;
    private String m_logFile;
    private long m_logFileThreshold = LOG_FILE_SIZE_THRESHOLD_DEFAULT;
    private long m_logFileRolloverThreshold = LOG_FILE_ROLLOVER_SIZE_THRESHOLD_DEFAULT;
    private int m_logFileRolloverTimeInterval = LOG_FILE_ROLLOVER_TIME_INTERVAL_DEFAULT;

    CentralizedLogger(IComponentContext context)
    {
        m_context = context;
        m_defaultLogFile = context.getComponentName().getDomainName() + ".log";
    }

    /**
     * (Re)reads the centralized log settings of the domain configuration and applies them.
     */
    synchronized void configure()
    {
        IElement domainConfig = m_context.getConfiguration(DOMAIN_CONFIG_ID, true);
        IAttributeSet attrs = domainConfig == null ? null : domainConfig.getAttributes();
        // Any exception stops the remaining settings, including a ClassCastException when an
        // attribute holds another type. Settings already applied stay in effect, and the failure
        // is only logged.
        try {
            Integer interval = attrs == null ? null : (Integer)attrs.getAttribute("LOG_FILE_ROLLOVER_TIME_INTERVAL");
            // The interval is applied before setLogFile so that a logger created there is built
            // with the configured interval.
            setLogFileRolloverTimeInterval(new Integer(interval == null ? LOG_FILE_ROLLOVER_TIME_INTERVAL_DEFAULT : interval.intValue()));
            setLogFile(attrs == null ? null : (String)attrs.getAttribute("CENTRALIZED_LOG_FILE"));
            Long threshold = attrs == null ? null : (Long)attrs.getAttribute("LOG_FILE_SIZE_THRESHOLD");
            setLogFileSizeThreshold(new Long(threshold == null ? LOG_FILE_SIZE_THRESHOLD_DEFAULT : threshold.longValue()));
            threshold = attrs == null ? null : (Long)attrs.getAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
            setLogFileRolloverSizeThreshold(new Long(threshold == null ? LOG_FILE_ROLLOVER_SIZE_THRESHOLD_DEFAULT : threshold.longValue()));
        } catch (Exception e) {
            m_context.logMessage("Failed to setup centralized log file, trace follows...", e, 1);
        }
    }

    synchronized String getLogFile()
    {
        return m_logFile;
    }

    /**
     * A null or empty path selects the default, {@code <domain>.log} in the working directory.
     */
    synchronized void setLogFile(String path) throws Exception
    {
        if (path == null || path.length() == 0) {
            path = m_defaultLogFile;
        }
        // The first call builds the logger from the current interval and thresholds. Later calls
        // only move it, and only when the path differs.
        if (m_fileLogger == null) {
            m_fileLogger = new RollingFileLogger(m_context, path, m_context.getComponentName().getDomainName(),
                                                 m_logFileRolloverTimeInterval);
            m_fileLogger.setSizeThreshold(m_logFileThreshold);
            m_fileLogger.setRolloverThreshold(m_logFileRolloverThreshold);
        } else if (!path.equals(m_logFile)) {
            m_fileLogger.resetLogDirectory(path);
        }
        // This is recorded only after the logger has been created or moved, so a failure there
        // leaves the previous path in place.
        m_logFile = path;
    }

    synchronized long length()
    {
        return m_fileLogger == null ? 0 : m_fileLogger.length();
    }

    synchronized Long getLogFileSizeThreshold()
    {
        return new Long(m_logFileThreshold);
    }

    synchronized void setLogFileSizeThreshold(Long thresholdSize)
    {
        // Before the logger exists, only the field changes, and setLogFile passes it on at
        // creation. The logger is told only when the value differs.
        if (m_fileLogger != null && thresholdSize.longValue() != m_logFileThreshold) {
            m_fileLogger.setSizeThreshold(thresholdSize.longValue());
        }
        m_logFileThreshold = thresholdSize.longValue();
    }

    synchronized Long getLogFileRolloverSizeThreshold()
    {
        return new Long(m_logFileRolloverThreshold);
    }

    synchronized void setLogFileRolloverSizeThreshold(Long thresholdSize)
    {
        if (m_fileLogger != null && thresholdSize.longValue() != m_logFileRolloverThreshold) {
            m_fileLogger.setRolloverThreshold(thresholdSize.longValue());
        }
        m_logFileRolloverThreshold = thresholdSize.longValue();
    }

    synchronized Integer getLogFileRolloverTimeInterval()
    {
        return new Integer(m_logFileRolloverTimeInterval);
    }

    synchronized void setLogFileRolloverTimeInterval(Integer timeInterval)
    {
        if (m_fileLogger != null && timeInterval.intValue() != m_logFileRolloverTimeInterval) {
            m_fileLogger.set_LogRolloverTimeInterval(timeInterval);
        }
        m_logFileRolloverTimeInterval = timeInterval.intValue();
    }

    synchronized void clearLogFile()
    {
        if (m_fileLogger == null) {
            return;
        }
        // An IOException is rethrown unchecked with the cause linked. The success message is
        // logged only after the truncation worked.
        try {
            m_fileLogger.clearLogFile();
        } catch (IOException e) {
            MFRuntimeException runtimeException = new MFRuntimeException("Failed to clear centralized log file");
            runtimeException.setLinkedException(e);
            throw runtimeException;
        }
        m_context.logMessage("Centralized log file truncated", 3);
    }

    synchronized void saveLogFile(String path)
    {
        if (m_fileLogger == null) {
            return;
        }
        try {
            m_fileLogger.saveLogFile(path);
        } catch (IOException e) {
            MFRuntimeException runtimeException = new MFRuntimeException("Failed to save centralized log file to " + path);
            runtimeException.setLinkedException(e);
            throw runtimeException;
        }
        m_context.logMessage("Centralized log file copied to " + path, 3);
    }

    synchronized void attemptLogFileRollover() throws IOException
    {
        // Unlike clear and save, an IOException here reaches the caller unwrapped. Without a
        // logger nothing happens and nothing is logged.
        if (m_fileLogger != null) {
            m_context.logMessage("Manual rollover attempt of centralized log file initiated", 7);
            m_fileLogger.attemptLogFileRollover();
        }
    }

    /**
     * A null position reads the tail; a null length reads the default amount (200Kb).
     */
    synchronized String getLogExtract(Long fromPosition, Long readLength)
    {
        if (m_fileLogger == null) {
            return "";
        }
        try {
            // Null arguments reach read() as -1.
            return new String(m_fileLogger.read(fromPosition == null ? -1 : fromPosition.longValue(),
                                                readLength == null ? -1 : readLength.longValue()));
        } catch (IOException e) {
            MFRuntimeException mfe = new MFRuntimeException("Failed to read centralized log file");
            mfe.setLinkedException(e);
            throw mfe;
        }
    }

    synchronized CompositeData getLogExtractAndLogFileSize(Long fromPosition, Long readLength)
    {
        try {
            // The item values must follow the order of LOG_COMPOSITE_TYPE_ITEM_NAMES: extract
            // first, then file size. Both are read under this object's lock, so no other call on
            // this logger runs between them.
            Object[] itemValues = { getLogExtract(fromPosition, readLength), new Long(length()) };
            return new CompositeDataSupport(AgentManager.LOG_COMPOSITE_TYPE, AgentManager.LOG_COMPOSITE_TYPE_ITEM_NAMES, itemValues);
        } catch (OpenDataException e) {
            m_context.logMessage("Failed to create centralized log extract, trace follows...", e, 2);
            return null;
        }
    }

    synchronized void logMessage(String message)
    {
        // Messages are dropped without notice while no logger exists, that is, before setLogFile
        // first runs or after close().
        if (m_fileLogger != null) {
            m_fileLogger.logMessage(message);
        }
    }

    synchronized void close()
    {
        if (m_fileLogger != null) {
            try {
                m_fileLogger.close();
            } catch (IOException e) {
                m_context.logMessage("Failed to close centralized log file, trace follows...", e, 2);
            }
            // This is cleared even when close fails. Later messages are then dropped, and a later
            // setLogFile builds a new logger.
            m_fileLogger = null;
        }
    }
}
