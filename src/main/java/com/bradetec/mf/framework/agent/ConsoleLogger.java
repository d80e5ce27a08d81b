package com.bradetec.mf.framework.agent;

import com.bradetec.mf.framework.IMessageLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the container's log messages, and the container's redirected standard output, to the
 * console (the process's original standard output).
 */
final class ConsoleLogger implements IMessageLogger
{
    /**
     * The platform line separator, encoded with the default charset just like the message text.
     */
    private static final byte[] NEWLINE = System.getProperty("line.separator").getBytes();

    private OutputStream m_out;

    ConsoleLogger(Agent agent, OutputStream out)
    {
        m_out = out;
    }

    public void logMessage(String message)
    {
        // Locking the stream keeps a message and its newline from interleaving with redirected
        // output written below.
        synchronized (m_out)
        {
            try
            {
                m_out.write(message.getBytes());
                m_out.write(NEWLINE);
                m_out.flush();
            }
            catch (IOException e)
            {
                // the console is gone: nothing to report it to
            }
        }
    }

    void write(int b)
    {
        synchronized (m_out)
        {
            try
            {
                m_out.write(b);
                // Single bytes are flushed only at a newline, so output appears line by line.
                if (b == '\n')
                {
                    m_out.flush();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    void write(char c)
    {
        // Only the low eight bits of the char reach the stream.
        write((int)c);
    }

    void write(byte[] b, int off, int len)
    {
        synchronized (m_out)
        {
            try
            {
                m_out.write(b, off, len);
                m_out.flush();
            }
            catch (IOException e)
            {
            }
        }
    }
}
