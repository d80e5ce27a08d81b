/*
 * Makes a copy of a storage directory, as either the sending side or the receiving side. On the
 * sending side, replicate() runs these steps in order: clear the target and drop a marker file,
 * copy data pages in locked batches, copy log notes from the oldest needed note to the latest
 * written one, then open and close the copy as a Storage to reconcile it. The marker is removed
 * only when every step succeeds. On the receiving side, writePage is called repeatedly, then
 * endDataReplication, then replicateLog and endLogReplication. The receiving side logs page
 * diagnostics as it goes.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.replication.StateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public final class Replicator

{

	/**
	 * Used only to log the timestamp stamped onto the copied master page.
	 */
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("pse");
	
	
	static String READ_WRITE = "rw";
    /**
     * Number of pages copied per shared-lock hold in replicateData.
     */
    private static final int DATA_PAGE_BATCH_SIZE_DEFAULT = 100;
    /**
     * Marker file whose presence means the replica is incomplete; prepareReplication creates it
     * and only a fully successful replicate() deletes it.
     */
    private static final String BACKUP_IN_PROGRESS_FILE = "backup_in_progress";


    private Storage m_storage;
    private PageManager m_pageManager;
    private File m_replicatedDBDir;
    private int m_pageBatchSize;
    private Logger m_logger;
    /**
     * Stays -1 until prepareReplication reads it under the lock; it is the lower bound for log
     * replication.
     */
    private long m_oldestNoteNeeded;
    private long m_lastCheckpointID;
    private long m_latestNoteNeeded;
    private RandomAccessFile m_dataFile;
    private VirtualLogFile m_virtualLogFile;
    private long m_deepSyncLastNoteWrittenAfterPageReplication;
    private long m_deepSyncCheckpointID;
    private DiagnosticsDump m_diagnosticsDump;
    /**
     * Counts writePage calls, starting at 0, to number the pages in the diagnostics file.
     */
    private long m_currentPageID;

    /**
     * Receiving-side constructor: opens the replica's data file at once, and DiagnosticsDump
     * deletes any earlier diagnostics file.
     */
    Replicator(File replicatedDBDir, long deepSyncCheckpointID) throws IOException 
    
    {
        m_replicatedDBDir = replicatedDBDir;
        m_dataFile = new RandomAccessFile(new File(m_replicatedDBDir, "data"), 
                                      READ_WRITE);
        m_deepSyncCheckpointID = deepSyncCheckpointID;
        m_diagnosticsDump = new DiagnosticsDump(m_replicatedDBDir);
        m_currentPageID = 0;
    }
    
    
    long getDeepSyncCheckpointID()
    {
        return m_deepSyncCheckpointID;
    }
    
    
    long getDeepSyncLastNoteWrittenAfterPageReplication()
    {
        return m_deepSyncLastNoteWrittenAfterPageReplication;
    }
    
    
    /**
     * Writes at the data file's current pointer, so pages must arrive in order; the note ID
     * recorded is taken from the page bytes by Page.getNoteID.
     */
    void writePage(byte[] buffer, int dataOffset, int dataLength) throws IOException
    {
        m_dataFile.write(buffer, dataOffset, dataLength);
        m_diagnosticsDump.addPageInfo(m_currentPageID++, Page.getNoteID(buffer, dataOffset));
    }
    
    
    /**
     * Must follow the last writePage and precede replicateLog, because m_virtualLogFile is only
     * created here and is null before.
     */
    void endDataReplication(long deepSyncLastNoteWrittenAfterPageReplication) throws IOException
    {
        m_dataFile.close();
        m_diagnosticsDump.done(m_deepSyncCheckpointID, deepSyncLastNoteWrittenAfterPageReplication);        
        m_deepSyncLastNoteWrittenAfterPageReplication = deepSyncLastNoteWrittenAfterPageReplication;
        m_virtualLogFile = new VirtualLogFile(m_replicatedDBDir);
    }
    
    
    void replicateLog(long startID, byte[] srcBuffer, int offset, int length, 
                        int firstPageEndNotePointer) throws IOException
    {
        m_virtualLogFile.replicateLog(startID, srcBuffer, offset, length, firstPageEndNotePointer);
    }
    
    
    void endLogReplication() throws IOException
    {
        m_virtualLogFile.endLogReplication();
    }
    
    
    /**
     * Sending-side constructor; receiving-only fields such as m_dataFile stay null on this
     * instance.
     */
    Replicator(String backupDBPath, Storage storage, PageManager pageManager, Logger logger)
    {
        m_replicatedDBDir = new File(backupDBPath);
        m_storage = storage;
        m_pageManager = pageManager;
        m_logger = logger;
        m_pageBatchSize = DATA_PAGE_BATCH_SIZE_DEFAULT;
        m_oldestNoteNeeded = -1;
    }
    
    
    static boolean isBackupInProgress(File dbDir)
    {
        return new File(dbDir, BACKUP_IN_PROGRESS_FILE).exists();
    }
    
    
    /**
     * The page count, oldest needed note and checkpoint ID are read under one shared lock so they
     * agree with each other, and notes from the oldest needed one are pinned until unPinDownNotes.
     */
    private long prepareReplication() throws IOException
    {
        cleanupReplica();
        File backupInPrgrsFile = new File(m_replicatedDBDir, BACKUP_IN_PROGRESS_FILE);
        // Creating and closing the stream leaves an empty marker file.
        new FileOutputStream(backupInPrgrsFile).close();
        long highestPageNum = -1;
        try
        {
            m_storage.m_accessSemaphore.sharedLock();
            highestPageNum = m_pageManager.getHighestAllocatedPageNum();
            m_oldestNoteNeeded = m_storage.getOldestNoteNeededAtLastCheckpoint();
            m_lastCheckpointID = m_storage.getLastCheckpointID();
            m_storage.pinDownNotes(m_oldestNoteNeeded);
        }
        finally
        {
            m_storage.m_accessSemaphore.releaseLock();
        }        
        
        return highestPageNum;
    }
    
    
    private void replicateData(long highestPageNum) throws IOException
    {
        RandomAccessFile dataFile = new RandomAccessFile(new File(m_replicatedDBDir, "data"), 
                                                            READ_WRITE);
        long startPage = -1;
        long endPage = -1;
        /*
         * At the end of next block, previous endpage will be incrememented and
         * will be used to set the start page for the this iteration.
         */
        while (endPage < highestPageNum)
        {
            startPage = endPage + 1;
            endPage = Constants.MIN(highestPageNum, 
                            endPage + m_pageBatchSize);
            
            // A false return means a page could not be read; no later batch is attempted.
            if (copyPages(startPage, endPage, dataFile, m_replicatedDBDir) == false)
            {
                break;
            }
        }
        
        dataFile.close();        
    }
    
    
    /**
     * Only reading the last written note ID needs the lock; the log copy itself runs outside it,
     * from m_oldestNoteNeeded to m_latestNoteNeeded.
     */
    private void replicateLog() throws IOException
    {
        m_latestNoteNeeded = -1;
        try
        {
            m_storage.m_accessSemaphore.sharedLock();
            m_latestNoteNeeded = m_logger.getLastWrittenNoteID();
        }
        finally
        {
            m_storage.m_accessSemaphore.releaseLock();
        }
        m_logger.replicateLog(m_replicatedDBDir, m_oldestNoteNeeded, 
                            m_latestNoteNeeded);
    }
    
    
    /**
     * The copy is opened with its checkpoint note ID and last note ID passed as parameters, then
     * closed at once; whatever reconciliation happens takes place inside Storage.open.
     */
    private void reconcileData() throws IOException
    {
        Storage backupStore = new Storage();
        HashMap parameters = new HashMap();
		parameters.put("_SONIC_BACKUP_CHECKPOINT_NOTE_ID", new Long(m_lastCheckpointID));
		parameters.put("_SONIC_BACKUP_LAST_NOTE_ID", new Long(m_latestNoteNeeded));
		
		backupStore.open(m_replicatedDBDir.getAbsolutePath(), false, parameters);
        backupStore.close();
    }
    
    
    /**
     * On success, notes are unpinned before reconciliation and again in finally. On failure, the
     * finally unpin still runs and the marker file stays.
     */
    void replicate() throws IOException
    {
        try
        {
            long highestPageNum = prepareReplication();
            replicateData(highestPageNum);
            replicateLog();
            unPinDownNotes();
            reconcileData();
            new File(m_replicatedDBDir, BACKUP_IN_PROGRESS_FILE).delete();
        }
        finally
        {
            unPinDownNotes();
        }
    }
    
    void unPinDownNotes()
    {
        try
        {
            m_storage.m_accessSemaphore.sharedLock();
            m_storage.unPinDownNotes();
        }
        finally
        {
            m_storage.m_accessSemaphore.releaseLock();
        }
    }
    
    
    /**
     * Recursive copy with no locking; src must be an existing directory, otherwise list() returns
     * null and the loop throws.
     */
    static void replicateOffLine(File src, File target) throws IOException
    {
        target.mkdir();
        String[] kids = src.list();
        for (int i=0; i < kids.length; i++)
        {
            File crntSrc = new File(src, kids[i]);
            if (crntSrc.isDirectory())
            {                
                replicateOffLine(crntSrc, new File(target, kids[i]));    
            }            
            else
            {
                copyFile(crntSrc, new File(target, kids[i]));
            }            
        }        
    }
    
    
    /**
     * Copies in chunks of Page.PAGE_LENGTH bytes and stops after the first read shorter than a
     * full chunk. An empty source gives -1 on the first read, so nothing is written.
     */
    private static void copyFile(File srcFile, File destFile) throws IOException
    {
        byte[] buffer = new byte[Page.PAGE_LENGTH];
        RandomAccessFile src = new RandomAccessFile(srcFile, "r");
        RandomAccessFile dest = new RandomAccessFile(destFile, "rw");
        int numRead;
        do 
        {
            numRead = src.read(buffer);
            if (numRead > 0)
            {
                dest.write(buffer, 0, numRead);
            }
        } while (numRead >= buffer.length);
        
        src.close();
        dest.close();
    }
    
    
    
    /**
     * Pages are copied into private Page objects while the shared lock is held, then CRC-stamped
     * and written after it is released. If any page in the batch is missing, the method returns
     * false before writing even the pages of this batch it already copied.
     */
    private boolean copyPages(long startPage, long endPage, 
                                    RandomAccessFile dataFile, File replicationDir) throws IOException
    {
        // For example, pages 100-199 give 100 slots.
        Page[] pageCopies = new Page[((int)(endPage - startPage)) + 1];
        
        try
        {
            m_storage.m_accessSemaphore.sharedLock();
            for (long pageNum = startPage;
                    pageNum <= endPage; 
                    pageNum++)
            {
            
                Page srcPage = m_pageManager.getForRead(pageNum);
                if (srcPage == null)
                {
                    return false;
                }           
                
                int copyIndex = (int)(pageNum - startPage);
                pageCopies[copyIndex] = new Page();
                pageCopies[copyIndex].copyBufferAndPageNum(srcPage);
                
                if (pageNum == 0)
                {
                    // Page 0 is handled as the master page: the timestamp goes onto the copy
                    // through a MasterPage built over it.
                    MasterPage master = new MasterPage();
                    master.useSameBufferAndPageNum(pageCopies[copyIndex]);
                    long dbTimestamp = System.currentTimeMillis();
                    master.setDBTimestamp(dbTimestamp);
                    // set the timestamp
                    String filename = replicationDir.getCanonicalPath();
                    
                    // If the path contains a "data.odb" substring, strip the
                    // separator and "data.odb" from it before logging.
                    if (filename.indexOf("data.odb") > 0)
                    {
                    	// Cuts the path just before the separator that precedes the match, so
                    	// "/db/data.odb/bk" becomes "/db".
                    	filename = filename.substring(0, filename.indexOf("data.odb") - 1);
                    	LOGGER.log(Level.INFO, "Setting storage timestamp for " + filename + " to " + dbTimestamp);
                    }
                }
                
            }
        }
        finally
        {
            m_storage.m_accessSemaphore.releaseLock();
        }
        
        for (int i=0; i < pageCopies.length; i++)
        {
            if (pageCopies[i] == null)
            {
                // Normally unreachable, since a missing page returns false before this loop.
                break;
            }
            pageCopies[i].storeCRC();
            dataFile.write(pageCopies[i].getBuffer());
        }
        
        return true;
    }
    
    
    /**
     * Deletes the old replica, recreates the directory and records its state as
     * StateManager.ACTIVE_DIRTY.
     */
    private void cleanupReplica() throws IOException
    {
        cleanupDir(m_replicatedDBDir);
        m_replicatedDBDir.mkdir();
        m_storage.setPersistentReplicationState(m_replicatedDBDir.getAbsolutePath(), 
                                    StateManager.ACTIVE_DIRTY);
    }
    
    
    /**
     * Each entry's name is checked just before it is deleted, so an unknown name partway through
     * throws after earlier entries are already gone. Subdirectory names must pass the same check.
     */
    private void cleanupDir(File dir) throws IOException
    {
        if (!dir.exists())
        {
            return;
        }
        if (!dir.isDirectory())
        {
            throw new IOException(dir.getCanonicalPath() + " is not a directory");
        }
        String[] backupOldFiles = dir.list();
        for (int i=0; i < backupOldFiles.length; i++)
        {
            verifyStorageFileName(backupOldFiles[i], dir);
            File crntFile = new File(dir, backupOldFiles[i]);
            if (crntFile.isDirectory())
            {
                cleanupDir(crntFile);                
            }
            else 
            {
                if (!crntFile.delete())
                {
                    throw new IOException("Could not delete  the old backup storage file: " + crntFile.getCanonicalPath());
                }        
            }
        }
        if (!dir.delete())
        {
            throw new IOException("Could not delete the old backup storage directory  " + dir.getCanonicalPath());
        }
        
    }


    /**
     * Accepts any name starting with "LOG" plus six exact names; anything else aborts the cleanup.
     */
    private void verifyStorageFileName(String name, File dir) throws IOException
    {
        if (name.startsWith("LOG"))
        {
            return;
        }
        if (name.equals("data"))
        {
            return;
        }
        if (name.equals("snapshot"))
        {
            return;
        }
        if (name.equals("lock"))
        {
            return;
        }
        if (name.equals("replication_state"))
        {
            return;
        }
        if (name.equals("replication_state_2"))
        {
            return;
        }
        if (name.equals("replication_diagnostics"))
        {
            return;
        }
        
        throw new IOException("Non PSE storage file found in backup directory " + dir.getCanonicalPath());
    }
    
    
    /**
     * Retrieve the canonical path to a file.
     * @param file File of interest
     * @return String representation of the canonical path to the file
     */
    private static String getCanonicalPath(final File file) 
    {
        try
        {
            return file.getCanonicalPath();
        }catch(Exception e){
            // on failure return the absolute path which should at least work
            return file.getAbsolutePath();        
        }
    }    
	
	
	
    /**
     * Buffers one line per page and appends the lines to the diagnostics file every 100 entries,
     * plus once more from done.
     */
    private class DiagnosticsDump
    {
        private static final String DIAGNOSTICS_DUMP_FILE_NAME = "replication_diagnostics";
        private static final int MAX_DIAGNOSTICS_BUFFER_SIZE = 100;
        private File m_dumpFile;
        private ArrayList m_pageInfoBuffer;
        
        
        DiagnosticsDump(File replicatedDBDir)
        {
            m_dumpFile = new File(replicatedDBDir, DIAGNOSTICS_DUMP_FILE_NAME);
            m_dumpFile.delete();
            m_pageInfoBuffer = new ArrayList();
        }
        
        
        void addPageInfo(long pageNum, long noteID)
        {
            // For example, page 5 with note 1234 becomes "5 ID 1234".
            String infoLine = pageNum + " ID " + noteID;
            m_pageInfoBuffer.add(infoLine);
            if (m_pageInfoBuffer.size() >= MAX_DIAGNOSTICS_BUFFER_SIZE)
            {
                flushBuffer();
            }
            
        }
        
        
        void done(long deepSyncCheckpointID, long deepSyncLastNoteWrittenAfterPageReplication)
        {
            m_pageInfoBuffer.add("deepSyncCheckpointID " + deepSyncCheckpointID + 
                                    " deepSyncLastNoteWrittenAfterPageReplication " + 
                                    deepSyncLastNoteWrittenAfterPageReplication);
            flushBuffer();
        }
        
        
        /**
         * Opens the file in append mode on each flush. An IOException is printed and swallowed,
         * and the finally block clears the buffer in every case, so those lines are lost.
         */
        void flushBuffer()
        {
            if (m_pageInfoBuffer.isEmpty())
            {
                return;
            }
             
            PrintWriter writer = null;
            try
            {
                writer =
                    new PrintWriter 
                    (
                        new FileOutputStream(m_dumpFile, true)
                    );
                    
                for (int i=0; i < m_pageInfoBuffer.size(); i++)
                {
                    writer.println(m_pageInfoBuffer.get(i));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
            finally
            {
                m_pageInfoBuffer = new ArrayList();
                if (writer != null)
                {
                    writer.close();
                }
            }        
            
        }
    
    }
    
	
	
}
