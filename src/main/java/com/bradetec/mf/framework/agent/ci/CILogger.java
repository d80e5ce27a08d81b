package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.framework.agent.ContainerUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * The logger of the launcher tools: every message goes to the console and, once initLog has named
 * the container's log file, is appended to that file too (the container appends to the same file
 * when it runs).
 */
final class CILogger implements ILogger
{
    private String m_id;
    private String m_containerName;
    private PrintWriter m_logWriter;

    /**
     * @param id the name shown in each message, or null for none
     */
    CILogger(String id)
    {
        m_id = id;
    }

    /**
     * Appends the following messages to the log file as well; a relative path is taken from the
     * current working directory.
     */
    synchronized void initLog(String logFilePath, String containerName) throws Exception
    {
        // Closing first lets initLog be called again for another file without leaving the previous
        // writer open.
        close();
        m_containerName = containerName;
        File logFile = new File(logFilePath);
        if (logFile.isDirectory())
        {
            // the log folder a container made at this path: its current log file
            logFile = new File(logFile, containerName + ".log");
        }
        // The absolute form gives a parent even for a bare name such as "Domain1.ctr1.log", whose
        // relative File has none.
        File logDir = logFile.getAbsoluteFile().getParentFile();
        if (!logDir.exists() && !logDir.mkdirs())
        {
            throw new Exception("Could not create the log directory \"" + logDir.getPath() + '"');
        }
        // Opens for append with autoflush on each println, so lines from here and from the
        // container land in the file in the order they were written.
        m_logWriter = new PrintWriter(new FileWriter(logFile, true), true);
    }

    synchronized void close()
    {
        if (m_logWriter != null)
        {
            m_logWriter.close();
            m_logWriter = null;
        }
    }

    @Override
    public void logMessage(String message, int severityLevel)
    {
        // Before initLog runs, the container name passed here is null.
        write(ContainerUtil.createLogMessage(m_containerName, m_id, message, severityLevel));
    }

    @Override
    public void logMessage(String message, Throwable t, int severityLevel)
    {
        write(ContainerUtil.appendThrowableToMessage(
            ContainerUtil.createLogMessage(m_containerName, m_id, message, severityLevel), t));
    }

    /**
     * Synchronized so the console and the file get lines in the same order, and close cannot run
     * in the middle of a write.
     */
    private synchronized void write(String line)
    {
        System.out.println(line);
        System.out.flush();
        if (m_logWriter != null)
        {
            m_logWriter.println(line);
        }
    }
}
