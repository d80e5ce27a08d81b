/*
 * Stores fixed-size pages at page number times page length, either writing directly or, after
 * startAsyncMode, through a queue drained by a background writer thread. In async mode write
 * queues a copy and read checks the queue first, so readers see pages not yet on disk. sync waits
 * for the queue to drain and then forces the file to disk if syncing was requested. For data files
 * outside a snapshot directory, reads and writes of page zero log changes to the database
 * timestamp it holds, and close stops the writer before closing the file.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

final class AsyncFile
{
	private static final java.util.logging.Logger LOGGER =
        java.util.logging.Logger.getLogger("pse");
	private boolean isSnapshotStorage = false;
	private boolean isDSStorage = false;

	private String m_filename;
	private RandomAccessFile m_file;
	private PageWriterQueue m_pageQueue;
	/**
	 * True until startAsyncMode runs with a non-null frequency; nothing sets it back.
	 */
	private boolean m_syncMode;
    private boolean m_doSync;
	private boolean m_newFile;
	private PageWriterThread m_writer;
	/**
	 * Milliseconds the writer pauses before each queue poll; negatives are clamped to zero,
	 * meaning no pause.
	 */
	private int m_writeFrequency;
	/**
	 * Last timestamp seen on page zero; zero means none yet, which selects the info message over
	 * the severe one in writeInternal.
	 */
	private long m_lastKnownDBTimestamp;
    
	private static String READ_WRITE = "rw";


	AsyncFile(String filename, boolean createFile, int queueSizeLimit, boolean doSync) throws IOException
	{
		isSnapshotStorage = ((filename.endsWith("/snapshot/data")));
		isDSStorage = (filename.indexOf("data.odb") > 0);
		m_filename = filename;
		m_pageQueue = new PageWriterQueue(queueSizeLimit);
		m_syncMode = true;
        m_doSync = doSync;
        m_writer = null;
		File f =  new File(filename);
		// A zero-length file counts as new, the same as a missing one.
		m_newFile = !f.exists() || (f.length() == 0);
		
		// Creating requires a new file and opening requires an existing non-empty one; either
		// mismatch fails before the file is opened.
		if(!m_newFile && createFile) {
			throw new IOException(filename + " already exists.");
		}
		
		if(m_newFile && !createFile) {
			throw new IOException(filename + " is empty or missing.");
		}
		
		m_file = new RandomAccessFile(f, READ_WRITE);
	}


	boolean isNew()
	{
		return m_newFile;
	}
	

	void write(Page page) throws IOException
	{
		if(m_syncMode) {
			writeInternal(page);
			return;
		}
		else {
			// The caller's page is copied so its buffer can keep changing while the queued copy
			// waits.
			Page queuedPage = new Page();
			queuedPage.copyBufferAndPageNum(page);
			m_pageQueue.queue(queuedPage);
		}
	}


	void read(Page page) throws IOException
	{
		if(m_syncMode) {
			readInternal(page);
			return;
		}
		
		// A queued page holds newer content than the disk, so it takes precedence.
		Page queuedPage = m_pageQueue.lookup(page.getPageKey());
		if(queuedPage == null) {
			readInternal(page);	
		}
		else {
			page.copyBufferAndPageNum(queuedPage);	
		} 
	}
	
	
	void startAsyncMode(Integer asyncFrequency)
	{
		if(asyncFrequency == null) {
			return;
		}
		 
		m_writer = new PageWriterThread();
		m_syncMode = false;
		m_writeFrequency = asyncFrequency.intValue();
		if(m_writeFrequency < 0) {
			m_writeFrequency = 0;	
		}
		m_writer.setDaemon(true);
		m_writer.start();
	}
	
	
	boolean sync() throws IOException
	{
		boolean allPagesWritten = true;
		if(!m_syncMode) {
			m_writer.validateOK();
			// False means not every queued page reached the file, and then no fsync is done.
			allPagesWritten = m_pageQueue.waitForAllPagesToBeWritten();
		}
		
		if(allPagesWritten) {
			syncInternal();
		}
		
		return allPagesWritten;
	}
	
	
	long getAllocatedCount() throws IOException
	{
		if(!m_syncMode) {
			throw new Error("getAllocatedCount should not be called when not in synchronous mode");
		}
		
		// File length divided by page length, rounded down, so a trailing partial page is not
		// counted.
		return m_file.length() / Page.PAGE_LENGTH;
	}
	

	void deallocate(long pageNum) throws IOException
	{
		if(!m_syncMode) {
			throw new Error("getAllocatedCount should not be called when not in synchronous mode");
		}

		// Sets the file to exactly pageNum pages, dropping page pageNum and all after it.
		m_file.setLength(pageNum * Page.PAGE_LENGTH);
	}
	

	private synchronized void syncInternal() throws IOException
	{
        if (m_doSync) {
            m_file.getFD().sync();
        }
	}
	
	
	private synchronized void writeInternal(Page page) throws IOException
	{
		// FORENSIC: manage storage/timestamp assignments
		if (isDSStorage && !isSnapshotStorage && page.getPageNum() == 0) {
			long dbTimestamp = MasterPage.getDBTimestamp(page.getBuffer(), 0);
			if (m_lastKnownDBTimestamp != dbTimestamp) {
				String filename =
                    m_filename.substring(0, m_filename.indexOf("data.odb") - 1);
				if (m_lastKnownDBTimestamp == 0) {
					LOGGER.log(Level.INFO, "Setting storage timestamp for " +
			       		filename + " to " + dbTimestamp);
				}
				else {
					// The new Exception makes the log include a stack trace of the caller that
					// changed the timestamp.
					LOGGER.log(Level.SEVERE, "Resetting storage timestamp for "
                        + filename + "  from " + m_lastKnownDBTimestamp +
                        " to " + dbTimestamp + ", trace follows...",
                        new Exception());
				}
				m_lastKnownDBTimestamp = dbTimestamp;
			}
		}
		// END FORENSIC

		long address = Page.PAGE_LENGTH * page.getPageNum();
		// retry the seek and write if the I/O was interrupted
		boolean interrupted = false;
		// The whole sequence, seek, CRC store and write, restarts after an interruption, so the
		// page is written again at its address with a freshly stored CRC.
		do {
			interrupted = false;
			try {
				m_file.seek(address);
				page.storeCRC();
				m_file.write(page.getBuffer());
			} catch (InterruptedIOException e) {
				interrupted = true;
			}
		} while(interrupted);
	}
	
	
	private synchronized void readInternal(Page page) throws IOException
	{
		long address = Page.PAGE_LENGTH * page.getPageNum();
		// retry the seek and read if the I/O was interrupted
		boolean interrupted = false;
		do {
			interrupted = false;
			try {
				m_file.seek(address);
				m_file.read(page.getBuffer());
				// The page is checked for corruption before the timestamp logic below reads it.
				page.validateNotCorrupt();
			} catch (InterruptedIOException e) {
				interrupted = true;
			}
		} while(interrupted);
		
		// FORENSIC: manage storage/timestamp assignments
		if (isDSStorage && !isSnapshotStorage && page.getPageNum() == 0) {
			long dbTimestamp = MasterPage.getDBTimestamp(page.getBuffer(), 0);
			if (m_lastKnownDBTimestamp != dbTimestamp) {
				String filename =
                    m_filename.substring(0, m_filename.indexOf("data.odb") - 1);
				LOGGER.log(Level.INFO, "Storage timestamp for " + filename +
                    " is " + dbTimestamp);
				m_lastKnownDBTimestamp = dbTimestamp;
			}
		}
		// END FORENSIC
	}


	private synchronized void closeInternal() throws IOException
	{
		m_file.close();
	}
	
	
	synchronized long getFileSize() throws IOException
	{
		return m_file.length();	
	}


	void close() throws IOException
	{
		try {
			// In async mode terminate waits for the writer thread to end; an interrupt while
			// waiting is rethrown as an IOException.
			if(!m_syncMode) {
				m_writer.terminate();
			}
			
			closeInternal();
		} catch (InterruptedException e) {
			throw new IOException(e.toString());
		}
	}


	/**
	 * Writer loop: optional pause, take the first queued page, write it, then acknowledge it to
	 * the queue; any throwable stops the loop and is kept for validateOK, which sync calls.
	 */
	final class PageWriterThread extends Thread
	{
		volatile Throwable m_failure = null;
		volatile boolean m_done = false;

		PageWriterThread()
		{
			super("Sonic DB Data Page Writer");
		}

        /**
         * An interrupt restarts the full pause rather than cutting it short.
         */
        private void sleep(int writeFrequency) {
            boolean interrupted = false;
            do {
                interrupted = false;
                try {
                    Thread.sleep(writeFrequency);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            } while(interrupted);
        }
		
		
		public void run()
		{
			try {
				while(!m_done) {
					if(m_writeFrequency > 0) {
						sleep(m_writeFrequency); // pause between page writes
					}
					
					Page page = m_pageQueue.getFirstPageForWriting();
					if(page != null) {
						writeInternal(page);
						m_pageQueue.acknowledgePageWritten();
					}
				}
			}
			catch(Throwable t) {
				m_failure = t;
			}
		}
		
		
		void terminate() throws InterruptedException
		{
			// The flag is set before the queue is terminated and the thread joined, so the loop
			// exits at its next check.
			m_done = true;
			m_pageQueue.terminate();
			join();
		}
		

		void validateOK() throws IOException
		{
			if(m_failure == null) {
				return;
			}
			
			if(m_failure instanceof IOException) {
				throw (IOException)m_failure;	 
			}
			
			// Non-IO failures are wrapped with the original throwable as the cause.
			IOException ioe = new IOException();
			ioe.initCause(m_failure);
			throw ioe;
		}
	}
}
