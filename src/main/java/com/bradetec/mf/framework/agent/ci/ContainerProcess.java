package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A process started from a command line in a container's working directory. With a logger, the
 * process shares the console of this JVM; without one, its output and error text are collected
 * for getOutput and getError.
 */
final class ContainerProcess
{
    private ArrayList m_command;
    private String m_containerName;
    private File m_workingDir;
    private ILogger m_logger;
    private Process m_process;
    private ByteArrayOutputStream m_output = new ByteArrayOutputStream();
    private ByteArrayOutputStream m_error = new ByteArrayOutputStream();
    private Thread m_outputReader;
    private Thread m_errorReader;

    ContainerProcess(ArrayList command, String containerName, String workingDir, ILogger logger)
    {
        m_command = command;
        m_containerName = containerName;
        m_workingDir = new File(workingDir);
        m_logger = logger;
    }

    void exec() throws IOException
    {
        ArrayList command = new ArrayList();
        for (int i = 0; i < m_command.size(); i++)
        {
            // toString lets the list hold non-String entries, since ProcessBuilder takes only
            // Strings.
            command.add(m_command.get(i).toString());
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(m_workingDir);
        if (m_logger != null)
        {
            // With inherited IO nothing is collected, so getOutput and getError stay empty.
            builder.inheritIO();
            m_logger.logMessage("Starting container \"" + m_containerName + "\"...", 3);
        }
        m_process = builder.start();
        if (m_logger == null)
        {
            // Closing standard input gives a child that reads it an end of file instead of leaving
            // it blocked.
            m_process.getOutputStream().close();
            m_outputReader = startReader(m_process.getInputStream(), m_output);
            m_errorReader = startReader(m_process.getErrorStream(), m_error);
        }
    }

    /**
     * Waits for the process to end, and a few seconds at most for the rest of its collected text
     * (a process it started in the background may hold its output open).
     * @return its exit code
     */
    int waitFor() throws InterruptedException
    {
        // exec must have been called first; until then m_process is null.
        int exitCode = m_process.waitFor();
        if (m_outputReader != null)
        {
            // Each join waits up to 5 seconds, so up to 10 seconds in all after the process has
            // ended.
            m_outputReader.join(5000);
            m_errorReader.join(5000);
        }
        return exitCode;
    }

    String getOutput()
    {
        // Locks the buffer the reader thread writes under, so no chunk is read half written; the
        // bytes are decoded with the platform default charset.
        synchronized (m_output)
        {
            return m_output.toString();
        }
    }

    String getError()
    {
        synchronized (m_error)
        {
            return m_error.toString();
        }
    }

    private Thread startReader(final InputStream in, final ByteArrayOutputStream text)
    {
        Thread reader = new Thread("ContainerProcess reader [" + m_containerName + "]")
        {
            public void run()
            {
                byte[] buffer = new byte[4096];
                try
                {
                    int count;
                    // read returns -1 at end of stream, and never 0 with a 4096-byte buffer, so
                    // the loop ends only at end of stream or on an error.
                    while ((count = in.read(buffer)) > 0)
                    {
                        synchronized (text)
                        {
                            text.write(buffer, 0, count);
                        }
                    }
                }
                catch (IOException e)
                {
                    // the process ended
                }
            }
        };
        // A daemon thread, so a reader still blocked on output held open by a background child
        // does not keep this JVM alive.
        reader.setDaemon(true);
        reader.start();
        return reader;
    }
}
