package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.framework.IMessageLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

class FileLogger implements IMessageLogger
{
    private Agent m_agent;
    private PrintWriter m_writer;
    private long m_currentFileSize = 0;
    private long m_currentThreshold;
	
    /** Canonical path to the log file. */
    private String m_path = null;
    
	/**
	 * Creates the logger and opens the writer for the agent's log file.
	 */
	FileLogger (Agent agent)
	{
		m_agent = agent;

		createLogWriter();
	}
	


	/**
	 * Establish the writer for the file based on the current configuration of the agent.
	 */
	private void createLogWriter ()
	{
		File file = new File (m_agent.getLogFile());
		
		m_currentThreshold = m_agent.getLogFileSizeThreshold().longValue();
		// Size starts from the existing file because the writer appends, so threshold checks count
		// bytes already on disk.
		m_currentFileSize = (file.exists() ? file.length() : 0);
		m_agent.setLogFileSize(m_currentFileSize);
		
		// Determine the canonical path to the file
		String path = null;
		try
		{
			path = file.getCanonicalPath();
			// A null m_path means first open, or a reopen forced by clearLogFile. Otherwise the
			// same canonical path keeps the open writer and its unflushed state.
			if (m_path != null)
			{
			    // If this is not the first time through, and the path leads to
			    // the same file, keep the current writer
			    if (m_path.equals(path))
			    {
			        return;
			    }
			    else
			    {
			        // Log the change of file
			        String msg = "Resetting log to: " + path;
			        // This is logged through the agent before m_path changes, so it still goes to
			        // the old file.
			        m_agent.logMessage(msg, 3);
			    }
			}
			m_path = path;
			path = null;  
		}
		catch (IOException e)
		{
			MFRuntimeException mle = new MFRuntimeException("Failed to get valid path to log file: " + file);
			mle.setLinkedException(e);
			throw mle;
		}
		
		// Create the file writer and wrap it with a buffered and print 
		FileWriter fw;
		try
		{
			fw = new FileWriter(m_path, true);
		}
		catch (IOException e)
		{
			String msg = "Failed to establish writing to log file: " + m_path;
			m_agent.logMessage(msg, 2);
			MFRuntimeException mfre = new MFRuntimeException(msg);
			mfre.setLinkedException(e);
			throw mfre;
		}
		
		BufferedWriter bw = new BufferedWriter (fw);
		
		if (m_writer != null)
		{
			m_writer.close();
		}
		m_writer = new PrintWriter(bw, false);		
	}
	
	/**
	 * Write the message to the log file.
	 */
	public synchronized void logMessage (String message)
	{
		// The size grows by the encoded byte count of the message in the platform charset. The
		// line separator added by println is not counted, so the tracked size runs slightly below
		// the real file size.
		incrementCurrentFileSize(message.getBytes().length);
		m_writer.println(message);
		// Flushing every write keeps the file current, and it lets checkError see a failure from
		// this call rather than a later one.
		m_writer.flush();
		checkError();
	}

	/**
	 * Change to point to a new log file.
	 */
	synchronized void changeLogFile()
	{
		createLogWriter();
	}
	
	/**
	 * Clear the current log file and create a new empty one.
	 */
	synchronized void clearLogFile ()
	{
		m_writer.close();
		
		File f = new File(m_path);
		// The writer is already closed here, so if delete fails the logger keeps a closed writer
		// until a later reopen.
		if (!f.delete()){
		    throw new MFRuntimeException ("Failed to delete existing log file");
		}
		
		//Since we are deleting the log we need to reset the path field
		m_path = null;
		createLogWriter();
	}

	/**
	 * Save the current log file to the newly specified one.
	 * @param path Path to use.
	 */
	synchronized void saveLogFile(String path)
	{
		File currentLog = new File (m_path);
		File saveDest = new File(path);

		// Canonicalize the path ...
		try
		{
			path = saveDest.getCanonicalPath();
		}
		catch (IOException e)
		{
			MFRuntimeException mfre = new MFRuntimeException ("Failed to save log file to: " + saveDest);
			mfre.setLinkedException(e);
			throw mfre;
		}
		
		saveDest = new File(path);
		
		try{
            byte[] buffer = new byte[1024];
            
            FileInputStream fin = new FileInputStream(currentLog);
            FileOutputStream fout = new FileOutputStream(saveDest);
            
            int len;
            while ((len = fin.read(buffer)) != -1){
                fout.write(buffer,0,len);
            }
            
            fin.close();
            fout.close();
            
		} catch (IOException ioe){
            MFRuntimeException mfre = new MFRuntimeException ("Failed to save log file to: " + saveDest);
            mfre.setLinkedException(ioe);
            throw mfre;
        }
		
	}
	
	/**
	 * @param newThreshold New threshold for the trace log file.
	 */
	synchronized void resetThreshold (long newThreshold)
	{
		// If the current size of the file is larger than the threshold, then
		// reset the threshold.  Otherwise set the threshold to just be larger
		if (m_currentFileSize > newThreshold)
		{
			// When the new threshold is already below the current size, the notification is sent
			// once. The working threshold is then set to the current size, so the next write
			// triggers again.
			m_agent.sendLogThresholdNotification(newThreshold, m_currentFileSize);
			m_currentThreshold = m_currentFileSize;
		}
		else
		{
			m_currentThreshold = newThreshold;
		}
	}

	/**
	 * Write a single byte to the log file.
	 * @param b The byte to write.
	 */
	synchronized void write(int b)
	{
		incrementCurrentFileSize(1);
		m_writer.write(b);	
		m_writer.flush();

		checkError();
	}
	
	/**
	 * Write a series of bytes to the log file.
	 * @param b Array of bytes to write.
	 * @param offset The initial offset
	 * @param len How many to write
	 */
	synchronized void write(byte[] b, int offset, int len)
	{
		incrementCurrentFileSize(len);
		m_writer.write(new String(b, offset, len));
		m_writer.flush();
		
		checkError();
	}
	
	/**
	 * Increment the current file size then sees if the notification threshold
	 * has been exceeded.  If so, then raise a notification.
	 * @param add Amount to increment the size by
	 */
	private void incrementCurrentFileSize (int add)
	{
		m_currentFileSize += add;
		m_agent.setLogFileSize(m_currentFileSize);
		if (m_currentFileSize > m_currentThreshold)
		{
			// Each breach raises the threshold by 10% so one crossing does not notify on every
			// write. If the size already passed even that, the threshold moves to 10% above the
			// size. For example, a 1000 threshold becomes 1100, but a size of 1500 makes it 1650.
			m_currentThreshold = (long)(m_currentThreshold * 1.1);
			if (m_currentFileSize > m_currentThreshold)
				m_currentThreshold = (long)(m_currentFileSize * 1.1);

			StringBuffer msg = new StringBuffer();
			msg.append("Trace log size threshold exceeded, threshold=");
			// The message and notification report the agent's configured threshold, not the raised
			// working threshold in m_currentThreshold.
			msg.append(m_agent.getLogFileSizeThreshold().longValue());
			msg.append(", actual=");
			msg.append(m_currentFileSize);
		
			m_agent.logMessage(msg.toString(), 2);
			m_agent.sendLogThresholdNotification(m_agent.getLogFileSizeThreshold(), m_currentFileSize);
		}
	}

private void checkError ()
{
	// PrintWriter swallows IOExceptions. Its error flag is the only failure signal, and once set
	// it stays set, so every later write notifies again.
	if (m_writer.checkError())
		m_agent.sendLogFailureNotification(m_currentFileSize);
}
	
}
