/*
 * Keeps one database's recovery log as a continuous space of note IDs spread over numbered LOG
 * files of 500 pages each, and maps every ID to a file, a page in that file and an offset in that
 * page. The full constructor runs recovery first: it finds the last note in the existing files,
 * recycles the files past it, opens the highest file and places the write tail at the recovered
 * next note ID. Writers then take pages from the tail, write them out with writeTail and make them
 * durable with forceToDisk. Replication and other readers fetch pages through getPageContent,
 * which tries the tail, then the page cache, then the files. releasePages recycles old files. The
 * directory-only constructor sets just m_dbDir, which is all that the page-by-page replicateLog
 * and endLogReplication need. When NO_LOGGING is set, most methods return at once.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

/* The recovery log of one database, kept in a sequence of fixed-size LOG<n> files.
 * A note ID is the logical position of a byte in the log:
 *
 * noteID = pageNumber * pageLength + offsetInPage
 *
 * where every page starts with a page header.
 */
final class VirtualLogFile
{
    /**
     * Key in the constructor's parameter map; its value must be a Boolean, and when it is missing
     * logging stays on.
     */
    final static String  NO_LOGGING_PARAMETER = "NO_LOGGING";
    final static String LOG_NAME_PREFIX = "LOG";
    /**
     * Used when the parameter map has no MAX_CACHED_OPEN_LOG_FILES entry, which must be an
     * Integer. LOG_PREALLOCATION_SIZE must be a Long that gives a size in bytes.
     */
    final static int MAX_CACHED_OPEN_LOG_FILES_DEFAULT = 200;
    final static String MAX_CACHED_OPEN_LOG_FILES_PARAMETER = "MAX_CACHED_OPEN_LOG_FILES";
    final static String LOG_PREALLOCATION_SIZE_PARAMETER = "LOG_PREALLOCATION_SIZE";

    final static String READ_ONLY = "r";
    final static String READ_WRITE_RW = "rw";
    final static String READ_WRITE_RWD = "rwd";
    /**
     * True only when the OS name is SunOS. The choice between "rw" and "rwd" below depends on it.
     */
    final static boolean OPSYS_RW_MODE = System.getProperty("os.name").equalsIgnoreCase("SunOS");
    /**
     * The strings match java.io.RandomAccessFile modes. The system property _PSELogRWMode, when
     * set, overrides the OS-based default.
     */
    final static String READ_WRITE_OPEN_MODE = System.getProperty("_PSELogRWMode", OPSYS_RW_MODE ? READ_WRITE_RW : READ_WRITE_RWD);

    final static int MAX_FULL_REPLICATION_PAGES_TO_SEND = 20;
    /**
     * Byte limit that muchLogToReplicate uses, equal to 20 pages.
     */
    final static int MAX_FULL_REPLICATION_BYTES_TO_SEND = MAX_FULL_REPLICATION_PAGES_TO_SEND * LogPage.PAGE_LENGTH;

    private static final int LOG_NAME_PREFIX_LENGTH = LOG_NAME_PREFIX.length();
    /**
     * releasePages(pageNum) always leaves at least this many log files below the current one
     * unrecycled.
     */
    private static final int FILES_TO_KEEP_FOR_DIAGNOSTICS = 5;
    private static final int LOG_FILE_MAX_PAGES = 500;
    /**
     * Bytes per log file. A file holds pages 0 to 499, and calcAbsolutePageNum maps them to 500 *
     * logNum + page.
     */
    private static final int LOG_FILE_SIZE = LOG_FILE_MAX_PAGES * LogPage.PAGE_LENGTH;
    /**
     * Two files by default. A database with no LOG files therefore gets LOG0 and LOG1
     * preallocated, because 2 * LOG_FILE_SIZE / LOG_FILE_SIZE = 2. Sizes that are not multiples
     * are rounded down.
     */
    private static final long LOG_PREALLOCATION_SIZE_DEFAULT = 2 * LOG_FILE_SIZE;

    /**
     * File that writes go to. Its number is m_highest once the constructor has finished.
     */
    private LogFile m_currentLogFile;
    private LogEndIndicator m_logEndInidicator;
    private LogTail m_tail;
    /**
     * Number passed to the next file recycled by recycleLogs. createLogFile keeps it above
     * m_highest.
     */
    private long  m_nextLogToAllocate;
    /**
     * m_highest is the number of the newest log file. m_lowest is the lowest file not yet
     * recycled; reads below it fail.
     */
    private long  m_highest;
    private long  m_lowest;
    private File m_dbDir;
    private LogFilesCache m_logFilesCache;
    private Cache m_cache;
    private boolean m_newLog;
    private boolean m_noLogging = false;
    private boolean m_replicationActive = false;
    /**
     * Page that the page-by-page replicateLog is still filling. It carries over between calls
     * until the page is full.
     */
    private LogPage m_currentLogPage;

    private long  m_logPagesWrite_statistics;
    private long  m_logPagesRead_statistics;
    private long  m_logFileSync_statistics;

/******************************* General DB Operations ****************************************/

    VirtualLogFile(File dbDir)
    throws IOException
    {
 	    m_dbDir = dbDir;
        m_currentLogFile = null;
        m_currentLogPage = null;
    }
	/**
	 * Order matters here. Recovery must scan and trim the existing files before the current file
	 * is opened, and the tail can only be placed once the file is open.
	 */
	VirtualLogFile(File dbDir, HashMap parameters)
	throws IOException
	{
            m_cache = null;
 	    m_dbDir = dbDir;
 	    m_nextLogToAllocate = 0;

            // Returns before any file is touched, which leaves the indicator, tail and caches
            // null. Every other method checks m_noLogging before using them.
            Boolean noLogging = (Boolean) parameters.get(NO_LOGGING_PARAMETER);
 	    m_noLogging = noLogging != null ? noLogging.booleanValue() : false;
            if (m_noLogging)
                return;
 	    long[] firstLastLog = new long[2];
 	    // Fills firstLastLog with the lowest and highest file numbers, and lowers the highest to
 	    // the file that holds the next note ID.
 	    long[] lastAndNextNoteIDs = recoverNextNoteID(firstLastLog);
 	    m_logEndInidicator = new LogEndIndicator(lastAndNextNoteIDs[0], lastAndNextNoteIDs[1]);
 	    m_logEndInidicator.calcLogCommittedLength();
 	    
 	    m_currentLogFile = new LogFile(dbDir);

 		int maxCachedOpenLogFiles = MAX_CACHED_OPEN_LOG_FILES_DEFAULT;
 		Integer maxCachedOpenLogFilesParam = (Integer) parameters.get(MAX_CACHED_OPEN_LOG_FILES_PARAMETER);
 	    if (maxCachedOpenLogFilesParam != null)
 	    	maxCachedOpenLogFiles = maxCachedOpenLogFilesParam.intValue();
 		// Zero or negative sizes are rejected, because the LRU cache's first put would otherwise
 		// try to evict from an empty chain.
 		if (maxCachedOpenLogFiles < 1)
 			throw new IOException("MAX_CACHED_OPEN_LOG_FILES must be > 0, was set to " + maxCachedOpenLogFiles);
 	    m_logFilesCache = new LogFilesCache(maxCachedOpenLogFiles);

 	    long logPreallocationSize = LOG_PREALLOCATION_SIZE_DEFAULT;
 		Long logPreallocationSizeParam = (Long) parameters.get(LOG_PREALLOCATION_SIZE_PARAMETER);
 	    if (logPreallocationSizeParam != null)
 	    	logPreallocationSize = logPreallocationSizeParam.longValue();

 	    // Long.MAX_VALUE is getFirstLastLogFiles' marker for a directory with no LOG files.
 	    if (firstLastLog[0] == Long.MAX_VALUE) // no log files found
 	    	preAllocateFiles(logPreallocationSize / LOG_FILE_SIZE);

 	    openCurrentLogFile(firstLastLog);
 	    // Positions writing at the recovered next note ID. A new log starts at ID 8, just after
 	    // page 0's header.
 	    setInitialPosition(m_logEndInidicator.getNextNoteID());

 	    m_logPagesRead_statistics = 0;
 	    m_logPagesWrite_statistics = 0;
 	    m_logFileSync_statistics = 0;
	}

    /**
     * Because the incoming data includes page headers, startID and offset advance by the bytes
     * each page accepts. For example, a start 10 bytes before a page end with length 30 copies 10
     * bytes into that page and then 20 bytes from offset 0 of the next page.
     */
    void replicateLog(long startID, byte[] srcBuffer, int offset, int length, int firstPageEndPointer)
    throws IOException
    {
        // Writes replicated log data, page headers included, page by page.
        // firstPageEndPointer is stored in the first page written.

        boolean firstCall = true;
        while (length > 0)
        {
            int replicatedCount = replicateLogPage(firstCall, startID, srcBuffer, offset, length, firstPageEndPointer);
            firstCall = false;
            length -= replicatedCount;
            startID += replicatedCount;
            offset += replicatedCount;
        }
    }

    /**
     * Copies as much of the source as fits between the start offset and the end of the page. It
     * writes the page to its file at once and returns the byte count copied.
     */
    private int replicateLogPage(boolean firstCall, long startID, byte[] srcBuffer, int offset, int length, int firstPageEndPointer)
    throws IOException
    {
        long pageNum = noteIDPageNum(startID);
        long localPageNum = pageNumToLocalPageNum(pageNum);
        long logNum = pageNumToLogNum(pageNum);
        int offsetInPage = noteIDOffestInPage(startID);
        // A page that is not full is kept in m_currentLogPage, so the next call continues filling
        // the same buffer at the right offset.
        boolean thisPageWillFillUp = (offsetInPage + length) >= LogPage.PAGE_LENGTH;
        if (m_currentLogPage == null)
            m_currentLogPage = new LogPage();
        m_currentLogPage.setPageNum(pageNum);
        // Only the first page of a batch receives the sender's note end pointer.
        if (firstCall)
            m_currentLogPage.storeNoteEndPointer(firstPageEndPointer);
        byte[] buffer = m_currentLogPage.getBuffer();
        int copyCount = Constants.MIN(LogPage.PAGE_LENGTH - offsetInPage, length);
        System.arraycopy(srcBuffer, offset, buffer, offsetInPage, copyCount);
        
        // Opens a new file when this page belongs to a different file number than the open one.
        // The new file is created with the page's color.
        if (m_currentLogFile == null || m_currentLogFile.getLogNum() != logNum)
        {
            // new current log 
            if (m_currentLogFile != null)
            {
                m_currentLogFile.close();
                m_currentLogFile = null;
            }
            m_currentLogFile = new LogFile(m_dbDir);
            m_currentLogFile.create(logNum, LOG_FILE_SIZE, m_currentLogPage.pageIsRed());

            // When the batch starts mid-file, the page is also written at position 0, so that
            // recovery can read that file's first page to learn its color and whether it is empty.
            if (firstCall && localPageNum != 0) // replication starts in the middle of the log file
            {
                m_currentLogFile.setInitialPosition(0);
                m_currentLogFile.writeNext(m_currentLogPage, true, false);
            }
            m_currentLogFile.setInitialPosition(localPageNum);
        }
        m_currentLogFile.writeNext(m_currentLogPage, thisPageWillFillUp, false);
        // Dropping the full page makes the next call start with a fresh LogPage.
        if (thisPageWillFillUp)
            m_currentLogPage = null;
        return copyCount;
    }

    /**
     * Closes the file opened by the page-by-page replicateLog, so the next batch opens one again.
     */
    void endLogReplication()
    throws IOException
    {
        if (m_currentLogFile != null)
        {
            m_currentLogFile.close();
            m_currentLogFile = null;
        }
    }

 	/**
 	 * Publishes the three counters under properties prefixed with the database name. Nothing is
 	 * published when logging is off.
 	 */
 	void getMetrics(Properties props, String dbName)
 	{
 	    if (m_noLogging) return;

 	    props.setProperty(dbName+".logPagesWrite_statistics", new Long(m_logPagesWrite_statistics).toString());
 	    props.setProperty(dbName+".logPagesRead_statistics", new Long(m_logPagesRead_statistics).toString());
 	    props.setProperty(dbName+".logFileSync_statistics", new Long(m_logFileSync_statistics).toString());
 	}
 	
 	/**
 	 * Before this is called, every getPageContent miss on the tail goes to the log files.
 	 * Afterwards pages read from files are kept in a Cache of maxSize.
 	 */
 	void activateCache(int maxSize)
 	{
        if (m_noLogging)
            return;
            
        m_cache = new Cache(maxSize);
 	}

 	private long[] recoverNextNoteID(long[] firstLastLogFiles)
 	throws IOException
 	{
 		// The defaults -1 and 8 mean there is no last note and the next note starts right after
 		// page 0's header.
 		long[] lastNextIDs = new long[2];
 		lastNextIDs[0] = -1;
 		lastNextIDs[1] = 8;
 	    if (m_noLogging) return lastNextIDs;
    
 	    // Scan the log files from the highest down, and in each file its pages backwards,
 	    // for the last page of the first page's color that holds a note end.
 		getFirstLastLogFiles(m_dbDir, firstLastLogFiles);
 		if (firstLastLogFiles[0] == Long.MAX_VALUE)
 			return lastNextIDs;

 		LogFile currentFile = new LogFile(m_dbDir);
 		LogPage currentPage = new LogPage();

 		for (long crntLogNum = firstLastLogFiles[1]; crntLogNum >= firstLastLogFiles[0]; crntLogNum--)
 		{
 			currentFile.open(crntLogNum, READ_ONLY, LOG_FILE_SIZE);
 			// A value of -1 means the file has no pages, and it is skipped like an empty file.
 			long lastFilePage = currentFile.getCurrentPageNum() - 1;
 			currentFile.read(currentPage, 0); // the first page tells whether the file is empty and its color
 			
 			if (lastFilePage == -1 || currentPage.fileIsEmpty())
 				currentFile.close();
 			else
 			{
	 			boolean redFirstPage = currentPage.pageIsRed();
	 			for (long relativePageNum = lastFilePage; relativePageNum >= 0; relativePageNum--)
	 			{
	 				currentFile.read(currentPage, relativePageNum);
	 				// Only pages whose color matches the file's first page are candidates for the
	 				// last note end.
	 				if (redFirstPage != currentPage.pageIsRed())
	 				    continue;
	 				int endOfNoteInPage = currentPage.getNoteEndPointer();
 	                if (endOfNoteInPage != 0)
	 				{
	 				    currentFile.close();

		     	    	// Turns the file-relative page into a log-wide page number.
		     	    	// lastWrittenNoteLen needs this to find the previous page.
		     	    	long absolutePageNum = calcAbsolutePageNum(crntLogNum, relativePageNum);
		 		    	currentPage.setPageNum(absolutePageNum);
		 		    	int noteLen = lastWrittenNoteLen(currentPage, endOfNoteInPage);

		 		    	// The next ID is one past the end pointer. The last note's ID is found by
		 		    	// stepping back the note's length over payload bytes.
		 		    	lastNextIDs[1] = pageNumAndOffsetToNextNoteID(absolutePageNum, endOfNoteInPage);
		 		    	lastNextIDs[0] = calcNoteIDOffsetBackwards(lastNextIDs[1], noteLen);
	 					// Files above the one holding the next note ID are recycled, and the
	 					// highest log becomes that file, or stays the highest existing one when
	 					// that file does not exist yet, so writing resumes right after the last
	 					// note.
	 					recycleIncompleteLogFiles(lastNextIDs[1], firstLastLogFiles);
		 		    	return lastNextIDs;
	 				}
	 			}
	 			currentFile.close();
 			}
 		}
 		
    	// When no file holds a note, the next ID stays 8, which is in log 0. Every file above LOG0
    	// is then recycled and the highest becomes 0.
    	recycleIncompleteLogFiles(lastNextIDs[1], firstLastLogFiles);
		return lastNextIDs; // no note was found in the log files
 	}

 	/**
 	 * Reads the 4 bytes that end at the note end pointer and form the note's length. It walks
 	 * backwards but never below payload offset 8. It reuses currentPage, whose contents may be
 	 * replaced by the previous page. The caller only relies on values it already holds.
 	 */
 	private int lastWrittenNoteLen(LogPage currentPage, int endOfNoteInPage)
 	throws IOException
 	{
		byte[] noteLenBuf = new byte[4];
 		byte[] pageBuffer = currentPage.getBuffer();

 		int bufCount = 3;
    	// For example, an end pointer of 9 yields only bytes 9 and 8, which go into noteLenBuf[3]
    	// and noteLenBuf[2]. The other two bytes come from the previous page.
    	for (int i = endOfNoteInPage; i >= 8 && bufCount >= 0; i--)
   		    noteLenBuf[bufCount--] = pageBuffer[i];
    	
    	if (bufCount >= 0)
    	{
    	    // the rest of the note length is at the end of the previous page
    	    long prevPage = currentPage.getPageNum() - 1;
    	    long logNum = pageNumToLogNum(prevPage);
    	    long relativePageNum = pageNumToLocalPageNum(prevPage);
    	    LogFile currentFile = new LogFile(m_dbDir);
            currentFile.open(logNum, READ_ONLY, LOG_FILE_SIZE);
            currentFile.read(currentPage, relativePageNum);
            pageBuffer = currentPage.getBuffer();
            // Takes the remaining high-order bytes from the last bytes of the previous page, going
            // backwards.
            for (int i = LogPage.PAGE_LENGTH - 1; bufCount >= 0; i--)
                noteLenBuf[bufCount--] = pageBuffer[i];
            currentFile.close();
    	}
    	
    	return BitUtil.getInt(noteLenBuf, 0);
 	}

	/**
	 * Copies every page from the one holding firstNoteID through the one holding lastNoteID into
	 * LOG files under replicatedDBDir. Files in the range found there at the start are opened
	 * read-write. Others are created with the page's color. Pages are copied in ascending order,
	 * so each file is created at most once.
	 */
	void replicateLog(File replicatedDBDir, long firstNoteID, long lastNoteID)
	throws IOException
	{
	    long firstPageNum = noteIDPageNum(firstNoteID);
	    long lastPageNum = noteIDPageNum(lastNoteID);

        long[] firstLastBackupLogs = new long[2];
        // Scanned once before the loop. A file created during the loop is then only reached again
        // through the same getLogNum match.
        getFirstLastLogFiles(replicatedDBDir, firstLastBackupLogs);

	    LogFile currentFile = new LogFile(replicatedDBDir);
	    LogPage pageCopy = new LogPage(); // keep a separated copy for writing tasks

	    for (long pNum = firstPageNum; pNum <= lastPageNum; pNum++)
	    {
                LogPage srcPage = getPageContent(pNum);
                // Writing uses a private copy, so the tail or cache object returned by
                // getPageContent is never handed to the other file.
                srcPage.copyTo(pageCopy); 

                long localPageNum = pageNumToLocalPageNum(pNum);
                long logNum = pageNumToLogNum(pNum);
                if (currentFile.getLogNum() != logNum)
                {
                    currentFile.close();
                    boolean logExists = firstLastBackupLogs[0] != Long.MAX_VALUE
                                && logNum >= firstLastBackupLogs[0] && logNum <= firstLastBackupLogs[1];

                    // new Physical Current Log
                    if (logExists)
                        currentFile.open(logNum, READ_WRITE_OPEN_MODE, LOG_FILE_SIZE);
                    else
                    {
                        currentFile.create(logNum, LOG_FILE_SIZE, srcPage.pageIsRed());
                        // Same first-page rule as the page-by-page replicateLog: a newly created
                        // file always has its page 0 written.
                        if (localPageNum != 0) // a new log file also gets its first page written
                        {
                            currentFile.setInitialPosition(0);
                            currentFile.writeNext(pageCopy, true, false);
                        }
                    }
                    currentFile.setInitialPosition(localPageNum);
                }
                currentFile.writeNext(pageCopy, true, false);
	    }
	    currentFile.close();
	}


	/**
	 * Creates file logNum uncolored and allocates all 500 pages in it.
	 */
	private void preAllocateLogFile(long logNum)
	throws IOException
	{
		LogFile logFile = new LogFile(m_dbDir);
		logFile.create(logNum, LOG_FILE_SIZE, false);
		logFile.reallocateAll(LOG_FILE_MAX_PAGES, false);
		logFile.close();
	}

	/**
	 * Creates files 0 to numFiles-1. Recycling then hands out numbers starting at numFiles.
	 */
	private void preAllocateFiles(long numFiles)
	throws IOException
	{
		for (long i = 0; i < numFiles; i++)
			preAllocateLogFile(i);
		
		m_nextLogToAllocate = numFiles;
	}

	private void openCurrentLogFile(long[] logList)
    throws IOException
    {
	    // A brand new log creates LOG0 even when preallocation already made it, and marks
	    // m_newLog. Otherwise the highest existing file is opened for writing.
	    if (logList[0] == Long.MAX_VALUE)	//	this is a brand new log for this database.
	    {
	        m_newLog = true;
	        m_currentLogFile.create(0,  LOG_FILE_SIZE, false);
	        m_highest = 0;
	        m_lowest = 0;
	    }
	    else
	    {
	        m_newLog = false;
	        m_lowest = logList[0];
	        m_highest = logList[1];
	        m_currentLogFile.open(m_highest, READ_WRITE_OPEN_MODE, LOG_FILE_SIZE);
	    }
    }

    /**
     * Reports true when logging is off, as if the log were new.
     */
    boolean newLogFile()
    {
        if (m_noLogging) return true; // no logs - new logs
        return m_newLog;
    }

    /**
     * Recycles every file numbered above the one that holds nextNoteID, keeping its own number. It
     * also lowers firstLast[1]. For example, a next ID in log 3 with files up to 5 recycles 4 and
     * 5, sets the next allocation to 6 and the highest to 3. A next ID that already falls in log 6
     * leaves the highest at 5.
     */
    private void recycleIncompleteLogFiles(long nextNoteID, long[] firstLast)
    throws IOException
    {
		long highestLog = firstLast[1];
		long pageNum = noteIDPageNum(nextNoteID);
		long logNum = pageNumToLogNum(pageNum);
		LogFile logFile;

		for (long i = logNum + 1; i <= highestLog; i++)
		{
			logFile = new LogFile(m_dbDir); 
			logFile.open(i, READ_WRITE_RW, LOG_FILE_SIZE);
			logFile.recycle(i, LOG_FILE_MAX_PAGES);
		}
		
		m_nextLogToAllocate = highestLog + 1;
		firstLast[1] = Math.min(logNum, highestLog);
	}

	
	/**
	 * When the next ID lies past the open file, as in the log 6 case above, the next file is
	 * created first. The tail then starts at the absolute number of the page the file is
	 * positioned at, which is the page holding noteID.
	 */
	private void setInitialPosition(long noteID)
	throws IOException
	{
	    if (m_noLogging) return;
	    long pageNum = noteIDPageNum(noteID);
		long logNum = pageNumToLogNum(pageNum);
		if (logNum > m_currentLogFile.getLogNum())
			createLogFile();
		m_currentLogFile.setInitialPosition(pageNumToLocalPageNum(pageNum));
		m_tail = new LogTail(calcAbsolutePageNum(m_highest, m_currentLogFile.getCurrentPageNum()));
	}

	/**
	 * Serves the next page number in sequence. When getData is true, the page's existing contents
	 * are loaded from its file. Any cached copy is dropped so that the tail's copy is the only one
	 * getPageContent can return.
	 */
	synchronized LogPage getNextPageForWrite(boolean getData)
	throws IOException
	{
	    if (m_noLogging) return new LogPage();
	    LogPage page = m_tail.getNextPage(getData);
	    if (m_cache != null)
	        m_cache.remove(new Long(page.getPageNum())); // drop a stale cached copy of the page
	    return page;
	}

	// writes the tail pages up to lastToRemove to the log files
	synchronized void writeTail(long lastToRemove)
	throws IOException
	{
	    if (m_noLogging) return;

		LogPage[] tail = m_tail.removeTail(lastToRemove);

		for (int i = 0; i < tail.length; i++)
		{
		    createLogFileIfNeeded();
		    LogPage page = tail[i];
		    m_currentLogFile.writeNext(page, true, false);
		    m_logPagesWrite_statistics++;
		}
	}

	/**
	 * Recomputes the committed length first. lastTailPage, when given, must be the tail's only
	 * page and the last one served, or an Error is thrown. That page is written but stays in the
	 * tail. The file is then synced, and the counter counts every call.
	 */
	synchronized void forceToDisk(LogPage lastTailPage)
	throws IOException
	{
	    if (m_noLogging) return;
	    m_logEndInidicator.calcLogCommittedLength();
	    
	    if (lastTailPage != null)
	    {
		    if (m_tail.tailSize() != 1 || m_tail.lastServed() != lastTailPage.getPageNum())
		        throw new Error("forceToDisk sequence error.");
		    createLogFileIfNeeded();
		    m_currentLogFile.writeNext(lastTailPage, false, false);
			m_logPagesWrite_statistics++;
	    }

	    if (m_currentLogFile.sync()) { }
	    m_logFileSync_statistics++;
	}

	/**
	 * Bytes from the start of the lowest file still kept to the end of the last served page. For
	 * example, last served page 1499 with lowest file 1 gives 1500 - 500 = 1000 pages' worth.
	 */
	synchronized long getLogPhysicalLengthEstimate()
	{
		if (m_noLogging) return 0;
	    long logicalEstimate = (m_tail.lastServed() + 1) * LogPage.PAGE_LENGTH;
	    return logicalEstimate - (m_lowest) * LOG_FILE_SIZE;
	}
	
	private void createLogFileIfNeeded()
	throws IOException
	{
        // check that there is a place for it:
        if (m_currentLogFile.getCurrentPageNum() >= LOG_FILE_MAX_PAGES)
            createLogFile();
	}

	/**
	 * Replaces the current file with one numbered one higher. When a preallocated or recycled
	 * number is reached, the allocation counter moves past it. For example, with LOG0 and LOG1
	 * preallocated, creating LOG1 leaves it at 2.
	 */
	private void createLogFile()
	throws IOException
	{
        m_currentLogFile.close();
        m_currentLogFile = new LogFile(m_dbDir);
        m_currentLogFile.create(++m_highest, LOG_FILE_SIZE, false);
        if (m_highest >= m_nextLogToAllocate)
        	m_nextLogToAllocate = m_highest + 1;
	}


/******************************* Transaction Log Replication Operations ****************************************/

    boolean muchLogToReplicate()
    {
        return m_replicationActive && (m_logEndInidicator.getNextNoteID() - m_logEndInidicator.getCommittedLength()) > MAX_FULL_REPLICATION_BYTES_TO_SEND;
    }

    /**
     * On a first request, the start is rounded down to the start of its page so that the standby
     * receives the whole page with its header. For example, page 2 offset 100 becomes 2 *
     * PAGE_LENGTH. It returns null when the standby is already at the committed length.
     */
    synchronized ReplicationManager.ReplicationDataIndicator getReplicationData(long startingID0, boolean firstLogRequest)
    throws IOException, InterruptedException
    {
        long startingID = firstLogRequest ? noteIDPageNum(startingID0) * LogPage.PAGE_LENGTH : startingID0;
        m_replicationActive = true;
        long logCommittedLength = m_logEndInidicator.getCommittedLength();
        if (logCommittedLength < startingID)    // the standby cannot be ahead of the committed log
            throw new IOException("Standby tries to skip log data");
        if (logCommittedLength == startingID)
            return null;
        
        ReplicationManager.ReplicationDataIndicator dataIndicator = new ReplicationManager.ReplicationDataIndicator();
        
        try
        {
            // First get up to N pages
            AccumDescriptor descriptor = new AccumDescriptor();
            accumulateReplicationData(startingID, logCommittedLength, dataIndicator, MAX_FULL_REPLICATION_PAGES_TO_SEND, descriptor);
            
            // If the page limit was hit and no note end was found
            if (descriptor.m_maxPageHit && descriptor.m_largestPageWithNoteEnd == -1)
            {
                long pageNum = findPageWithNoteEnd(descriptor.m_lastPageVisited + 1);
                int maxPagesToSend = (int)(pageNum - descriptor.m_firstPage + 1);
                accumulateReplicationData(startingID, logCommittedLength, dataIndicator, maxPagesToSend, descriptor);
            }
            
            // A capped batch is cut back to the last note end it contains, so the standby never
            // receives part of a note.
            if (descriptor.m_maxPageHit)
                dataIndicator.m_dataLength = descriptor.m_lengthOfFullNotes;
        }
        catch (FileNotFoundException e)
        {
            // LogFilesCache throws FileNotFoundException when the standby's start lies in a file
            // that has already been recycled.
            dataIndicator.m_okStatus = false;   // Standby's log starting point is gone
            return dataIndicator;
        }
        
        dataIndicator.m_okStatus = true;
        dataIndicator.m_dataID=startingID;
        dataIndicator.m_logData = true;
        
        return dataIndicator;
        
    }

    /**
     * Scans forward from startingPage and returns the first page whose note end pointer is not 0.
     */
    private long findPageWithNoteEnd(long startingPage) throws IOException
    {
        for (long pNum = startingPage;;pNum++)
        {
            LogPage page = getPageContent(pNum);
            if (page == null)
            	throw new IOException("VirtualLogFile.findPageWithNoteEnd: Could not locate an end note. Note end at page " + pNum);
            int endOfNoteInPage = page.getNoteEndPointer();
            if (endOfNoteInPage != 0)
                return pNum;
        }
    }
    
    /**
     * Builds one buffer running from startingID up to logCommittedLength, with at most
     * maxPagesToSend full middle pages. Example with a page length of 1000, start 2050 and
     * committed 5300: pages 2 to 5, first page 950 bytes, last page 300 bytes, 2 middle pages,
     * 3250 bytes in total.
     */
    private void accumulateReplicationData(long startingID, long logCommittedLength, ReplicationManager.ReplicationDataIndicator indicator, int maxPagesToSend, AccumDescriptor descriptor) throws IOException
    {
        descriptor.m_largestPageWithNoteEnd = -1;
        
        long   firstPage = noteIDPageNum(startingID);
        long   lastPage  = noteIDPageNum(logCommittedLength - 1);
        int  offsetInFirstPage = noteIDOffestInPage(startingID);

        int dataInLastPage = 0;
        int numOfPagesBetween = 0;
        int dataInFirstPage = 0;
        if (lastPage > firstPage)
        {
            dataInLastPage = noteIDOffestInPage(logCommittedLength - 1) + 1;
            numOfPagesBetween = (int)(lastPage - firstPage - 1);
            dataInFirstPage = LogPage.PAGE_LENGTH - offsetInFirstPage;
        }
        else
            dataInFirstPage = noteIDOffestInPage(logCommittedLength - 1) + 1 - offsetInFirstPage; // If first and last page are the same

        int numBetweenPagesToSend = Constants.MIN(maxPagesToSend, numOfPagesBetween);
        // When the cap applies, the buffer still reserves dataInLastPage bytes. The loop fills
        // them with the start of the next middle page, because it stops as soon as the buffer is
        // full.
        descriptor.m_maxPageHit = numBetweenPagesToSend < numOfPagesBetween;
        int totalData = dataInFirstPage + dataInLastPage + numBetweenPagesToSend * LogPage.PAGE_LENGTH;

        byte[] data = new byte[totalData];
        int currentPointer = 0;
        descriptor.m_firstPage = firstPage;
        for (long pNum = firstPage; pNum <= lastPage && currentPointer != totalData; pNum++)
        {
            LogPage page = getPageContent(pNum);
            descriptor.m_lastPageVisited = pNum;
            int srcOffset, srcLength;

            if (pNum == firstPage)      // First page
            {
                srcOffset = offsetInFirstPage;
                srcLength = dataInFirstPage;
                // The receiver stores this pointer into the first page it writes, through the
                // page-by-page replicateLog.
                indicator.m_firstPageEndNotePointer = new Integer(page.getNoteEndPointer());
            }
            else if (pNum == lastPage)  // Last page
            {
                srcOffset = 0;
                srcLength = dataInLastPage;
            }
            else                        // Somewhere in the middle
            {
                srcOffset = 0;
                srcLength = LogPage.PAGE_LENGTH;
            }

            byte[] pageBuffer = page.getBuffer();
            int amountToCopy = MIN(srcLength, totalData - currentPointer);
            System.arraycopy(pageBuffer, srcOffset, data, currentPointer, amountToCopy);
            int endOfNoteInPage = page.getNoteEndPointer();
            // Only middle pages whose copied part reaches past the end pointer count. The
            // complete-notes length then covers the bytes through that note's last byte.
            if (endOfNoteInPage != 0 && pNum != firstPage && pNum != lastPage && amountToCopy >= endOfNoteInPage + 1)
            {
                descriptor.m_largestPageWithNoteEnd = pNum;
                descriptor.m_lengthOfFullNotes = currentPointer + endOfNoteInPage + 1;
            }
            currentPointer += amountToCopy;
        }
        indicator.m_buffer  = data;
        indicator.m_dataOffset = 0;
        indicator.m_dataLength = currentPointer;
    }

/******************************* Page Content Lookup ****************************************/

    // looks in the log tail, then in the cache, and otherwise reads the page from the log file
    synchronized LogPage getPageContent(long pageNum)
    throws IOException
    {
        // Calling this with logging off is a programming error, since there is no tail or file to
        // read.
        if (m_noLogging)
            throw new Error("m_noLogging is on");
        
        Long pageNumObject = new Long(pageNum);
        // The tail is checked first because its pages may hold data newer than the files. Only
        // pages read from files are cached.
        LogPage page = m_tail.getPage(pageNum);
        if (page != null)
            return page;

        if (m_cache != null)
            page = (LogPage) m_cache.get(pageNumObject);
        if (page != null)
            return page;
            
        page = new LogPage();           
        getPageContentFromLogFile(page, pageNum);
        if (m_cache != null)
            m_cache.put(pageNumObject, page);
        
        return page;
    }

	private void getPageContentFromLogFile(LogPage targetPage, long pageNum)
	throws IOException
	{
		targetPage.setPageNum(pageNum);
		long logNum = pageNumToLogNum(pageNum);
		long localPageNum = pageNumToLocalPageNum(pageNum);
		// The current file is read through its own handle. Other files go through the LRU cache of
		// read-only handles, which throws for numbers below m_lowest.
		if (logNum == m_currentLogFile.getLogNum())
			m_currentLogFile.read(targetPage, localPageNum);
		else
		    m_logFilesCache.get(logNum).read(targetPage, localPageNum);
		m_logPagesRead_statistics++;
	}

	LogEndIndicator getIndicator()
	{
		// With logging off, this returns a fresh indicator with the same -1 and 8 defaults that
		// recovery uses.
		if (m_noLogging)
		{
			LogEndIndicator indicator = new LogEndIndicator(-1, 8);
			indicator.calcLogCommittedLength();
			return indicator;
		}
		return m_logEndInidicator;
	}

	
	// recycles all log files below the current one
	synchronized void releasePages() throws IOException
	{
		if (m_noLogging) return;
		// Recycles every file from m_lowest up to, but not including, the current one.
		recycleLogs(m_currentLogFile.getLogNum() - 1);
	}

	// recycles the log files below the one holding pageNum, keeping the last few log files
	synchronized void releasePages(long pageNum) throws IOException
	{
		if (m_noLogging)
            return;
            
        if (m_currentLogFile == null)
            return;
            
		// For example, with current log 20 and pageNum in log 18, this gives 17, which is raised
		// to the limit of 15, so files 16 to 20 remain. With current log 3 the limit is -2 and
		// nothing is recycled.
		long logToRelase = pageNumToLogNum(pageNum) - 1;
		long currentLog = m_currentLogFile.getLogNum();
		if ((currentLog - logToRelase) < FILES_TO_KEEP_FOR_DIAGNOSTICS)
		{
			logToRelase= currentLog - FILES_TO_KEEP_FOR_DIAGNOSTICS;
			if (logToRelase < 0)
				return;
		}
		recycleLogs(logToRelase);
	}

	/**
	 * Cached read handles up to highestToRecycle are closed first. Each file from m_lowest up is
	 * then recycled under the next allocation number in turn, and m_lowest moves past the range.
	 */
	private void recycleLogs(long highestToRecycle)
	throws IOException
	{
		if (highestToRecycle < 0)
			return;
		
		m_logFilesCache.removeFiles(highestToRecycle);
		for (long i = m_lowest; i <= highestToRecycle; i++)
		{
			LogFile logFile = new LogFile(m_dbDir); 
			logFile.open(i, READ_WRITE_RW, LOG_FILE_SIZE);
			logFile.recycle(m_nextLogToAllocate++, LOG_FILE_MAX_PAGES);
		}

		m_lowest = highestToRecycle + 1;
	}


	void close()
	throws IOException
	{
        if (m_noLogging)
            return;
        
		// Closes every cached read handle and then the current file. The cache cannot be used
		// afterwards.
		m_logFilesCache.close();
		m_currentLogFile.close();
	}

/******************************* I/P Helpers ****************************************/

	private static long calcAbsolutePageNum(long logNum, long relativePageNum)
	{
	    // For example, log 3, page 7 gives 1507. pageNumToLogNum and pageNumToLocalPageNum turn it
	    // back into 3 and 7.
	    return LOG_FILE_MAX_PAGES * logNum + relativePageNum;
	}
	
	private static long pageNumToLogNum(long pageNum)
	{
	    return pageNum / LOG_FILE_MAX_PAGES;
	}
	
	private static long pageNumToLocalPageNum(long pageNum)
	{
	    return pageNum % LOG_FILE_MAX_PAGES;
	}

	static long noteIDPageNum(long noteID)
	{
	    return noteID / LogPage.PAGE_LENGTH;
	}

	static long pageNumAndOffsetToNoteID(long pageNum, int offsetInPage)
	{
	    return pageNum * LogPage.PAGE_LENGTH + offsetInPage;
	}

	/**
	 * When the end pointer is a page's last byte, the next ID skips the following page's 8-byte
	 * header. With a page length of 1000, page 4 offset 999 gives 5008.
	 */
	static long pageNumAndOffsetToNextNoteID(long pageNum, int offsetInPage)
	{
	    long nextID = pageNum * LogPage.PAGE_LENGTH + offsetInPage + 1;
	    if (offsetInPage + 1 == LogPage.PAGE_LENGTH)
	        nextID += 8;
	    return nextID;
	}

	static int noteIDOffestInPage(long noteID)
	{
	    return (int) (noteID % LogPage.PAGE_LENGTH);
	}

	static long prevNoteID(long noteID)
	{
	    // normally, just decreases by 1
	    // unless at the start of a page's payload,
	    // in which case the page header of this page is skipped as well
	    long prevID = noteID - 1;
	    // With a page length of 1000, 5008 steps back to 4999, the last byte of page 4.
	    if (noteIDOffestInPage(noteID) == 8)
	        prevID -= 8;
	    return prevID;
	}

	static long calcNoteIDOffset(long noteID, long offset)
	{
	    // disregards existence of next note if note does not fit into page,
	    // thus not suitable to specify the next note from a given note ID.
        if (offset < 0)
            return calcNoteIDOffsetBackwards(noteID, offset * -1);
        // An offset that fits before the page end is simply added. Otherwise 8 header bytes are
        // added for each page that the remaining bytes reach into, counted in payload-sized pages.
        long bytesToEnd = LogPage.PAGE_LENGTH - noteID % LogPage.PAGE_LENGTH;
        if (bytesToEnd > offset)
            return noteID + offset;
        long needed = offset - bytesToEnd;
        long numPagesNeeded = (needed / LogPageHeader.PAYLOAD_BYTES_IN_PAGE) + 1;
        return noteID + offset + (numPagesNeeded * 8);
	}
	
	private static long calcNoteIDOffsetBackwards(long noteID, long offset)
	{
	    // counts back offset payload bytes, skipping the page headers on the way
        long offsetInPage = noteID % LogPage.PAGE_LENGTH;
        // Payload bytes before noteID in its own page start at offset 8. For example, at offset 20
        // a step of 12 stays in the page, while a step of 15 crosses one header and subtracts 23.
        long availableInPage = offsetInPage - 8;
        long needed = offset;
        if (availableInPage >= needed)
            return noteID - offset;
        needed -= availableInPage;
        long numPagesNeeded = ((needed - 1) / LogPageHeader.PAYLOAD_BYTES_IN_PAGE) + 1;
        return noteID - offset - (numPagesNeeded * 8);
	}

	private static int MIN(int a, int b)
	{
	    return (a<b)?a:b;
	}

	private long[] getFirstLastLogFiles(File dbDir, long[] result)
	throws IOException
	{
		// Only names starting with LOG are counted, and the rest of each name is parsed as an
		// Integer. A non-numeric suffix throws NumberFormatException.
		String [] nameList = dbDir.list();
		long lowest = Long.MAX_VALUE;
		long highest = -1;
		long logFilesFound = 0;

		for (int i=0; i<nameList.length; i++)
		{
			Integer logNum = null;
			if (nameList[i].startsWith(LOG_NAME_PREFIX))
			{
				logNum = new Integer(nameList[i].substring(LOG_NAME_PREFIX_LENGTH));
				logFilesFound++;
				if (logNum.longValue() < lowest)
					lowest = logNum.longValue();
				if (logNum.longValue() > highest)
					highest = logNum.longValue();
			}
		}
		result[0] = lowest;
		result[1] = highest;

		// The numbers must form a gapless run. LOG3 and LOG5 without LOG4 expect 3 files but find
		// 2, and the method throws.
		if (lowest != Long.MAX_VALUE)
		{
			long logFilesCount = (highest - lowest) + 1;
			if (logFilesCount != logFilesFound)
				throw new IOException("Only " + logFilesFound + " log files were found. " + logFilesCount + " are expected.");
		}
		
		return result;
	}


/*************************************** internal classes *****************************************/

    // pages served for writing that are not yet written to the log files
    private final class LogTail
    {
        long m_nextPageNum;
        long m_firstPageNum;
        HashMap m_pages;
        HashSet m_pageSet;

        LogTail(long nextPageNum)
        {
            m_nextPageNum = nextPageNum;
            m_firstPageNum = nextPageNum;
            m_pages = new HashMap();
            m_pageSet = new HashSet();
        }

        boolean pageInTail(LogPage page)
        {
            return m_pageSet.contains(page);
        }
        
        LogPage getNextPage(boolean getData)
	    throws IOException
        {
            LogPage page = new LogPage(m_nextPageNum);
            if (getData)
                getPageContentFromLogFile(page, m_nextPageNum);
            m_pages.put(new Long(m_nextPageNum++), page);
            m_pageSet.add(page); // dual representation

            return page;
        }
        
        LogPage getPage(long pageNum)
        {
            return (LogPage) m_pages.get(new Long(pageNum));
        }

        int tailSize()
        {
            return m_pages.size();
        }

        long lastServed()
        {
            return m_nextPageNum - 1;
        }

        /**
         * Returns the pages from m_firstPageNum through lastToRemove in order and removes them
         * from both collections. A lastToRemove of m_firstPageNum - 1 returns an empty array.
         */
        LogPage[] removeTail(long lastToRemove)
        {
            if (lastToRemove >= m_nextPageNum)
                throw new Error("Page " + lastToRemove + " was not created yet.");

            LogPage[] result = new LogPage[(int) (lastToRemove - m_firstPageNum + 1)];
            int i = 0;
            for (long j = m_firstPageNum; j <= lastToRemove; i++, j++)
            {
                result[i] = (LogPage) m_pages.remove(new Long(j));
                m_pageSet.remove(result[i]);
            }
            m_firstPageNum = lastToRemove + 1;

            return result;
        }
    }

    /**
     * Result of one accumulateReplicationData pass. getReplicationData reads it to decide on a
     * second pass and on trimming.
     */
    private final class AccumDescriptor
    {
        boolean m_maxPageHit;
        int m_lengthOfFullNotes;
        long m_largestPageWithNoteEnd;
        long m_lastPageVisited;
        long m_firstPage;
    }

    /**
     * Its Long-typed put, get and remove overload the HashMap ones, so callers must pass Long keys
     * to keep the chain and m_usedSize in step with the map. The chain runs from least used to
     * most used.
     */
    private final class LRULogFileCache extends HashMap
    {
        private Item m_leastUsed = null;
        private Item m_mostUsed = null;
        private int m_maxSize;
        private int m_usedSize;
        
        LRULogFileCache(int maxSize)
        {
            m_maxSize = maxSize;
            m_usedSize = 0;
        }

        // must override in order to keep the integrity between the MRU chain and the hashtable
        @Override
        public void clear()
        {
            super.clear();
            m_leastUsed = null;
            m_mostUsed = null;
            m_usedSize = 0;
        }
        
        /**
         * Throws an Error on a duplicate key. When full, the least used entry is evicted and
         * returned so that the caller can close it.
         */
        LogFile put(Long key, LogFile logFile)
        {
            LogFile objectRemovedFromCache = null;
            if (containsKey(key))
                throw new Error(logFile.getClass().getName() + " " + key + " already in cache");
            if (m_maxSize == m_usedSize)
                objectRemovedFromCache = remove(m_leastUsed.key);
            Item newItem = new Item(key, logFile);
            super.put(key, newItem);
            m_usedSize++;
            putAtEnd(newItem);
            return objectRemovedFromCache;
        }

        /**
         * A hit moves the entry to the most-used end of the chain.
         */
        LogFile get(Long key)
        {
            Item item = (Item)super.get(key);
            if (item == null)
                return null;
            if (item != m_mostUsed) // if already is mru, done
            {   
                removeFromChain(item);
                putAtEnd(item);
            }
            return item.logFile;
        }

        LogFile remove(Long key)
        {
            Item item = (Item)super.remove(key);
            if (item == null)
            	return null;
            removeFromChain(item);
            m_usedSize--;
            return item.logFile;
        }

        private void removeFromChain(Item item)
        {
            Item prev = item.prevItem;
            Item next = item.nextItem;

            if (prev != null)
                prev.nextItem = next;
            if (next != null)
                next.prevItem = prev;
            if (m_leastUsed == item)
                m_leastUsed = next;
            if (m_mostUsed == item)
                m_mostUsed = prev;
            item.prevItem = null;
            item.nextItem = null;
        }

        /**
         * Never shrinks the limit below the number of entries already held.
         */
        void adjustSize(int newSize)
        {
            if (newSize < m_usedSize)
                m_maxSize = m_usedSize;
            else
                m_maxSize = newSize;
        }

        private void putAtEnd(Item item)
        {
            if (m_leastUsed == null) // in a empty list least used = most used
            {
                m_mostUsed = item;
                m_leastUsed = item;
            }
            else
            {
                m_mostUsed.nextItem = item;
                item.prevItem = m_mostUsed;
                m_mostUsed = item;
            }
        }

        private class Item
        {
            private Long key;
            private LogFile logFile;
            private Item nextItem;
            private Item prevItem;
            
            Item(Long key, LogFile logFile)
            {
                this.key = key;
                this.logFile = logFile;
                prevItem = null;
                nextItem = null;
            }
        }

    }
    
    /**
     * Keeps read-only handles to log files other than the current one, opened on demand and
     * limited by the LRU size. An evicted handle is closed at once.
     */
    private final class LogFilesCache
    {
        LRULogFileCache m_table;
        
        LogFilesCache(int maxCachedOpenLogFiles) 
        {
            m_table = new LRULogFileCache(maxCachedOpenLogFiles);
        }
        
        long m_lowestInCache = Long.MAX_VALUE;
        
        LogFile get(long logNum)
        throws IOException
        {
            // Files below m_lowest have been recycled, so reading them reports
            // FileNotFoundException. getReplicationData relies on this.
            if (logNum < m_lowest)
                throw new FileNotFoundException("Log file " + logNum + " does not exist." );

        	LogFile logFile = m_table.get(new Long(logNum));
        	if (logFile == null)
        	{
        		logFile = new LogFile(m_dbDir);
        		logFile.open(logNum, READ_ONLY, LOG_FILE_SIZE);
        		if (logNum < m_lowestInCache)
        		    m_lowestInCache = logNum;
        		LogFile removedLog = m_table.put(new Long(logNum), logFile);
        		if (removedLog != null)
        		    removedLog.close();
        	}
        	return logFile;
        }

        /**
         * Closes and drops every cached handle numbered up to logNum. The keys are copied into an
         * array first, so entries can be removed while walking them. It returns early when logNum
         * is below every number ever cached.
         */
        void removeFiles(long logNum)
        throws IOException
        {
            if (logNum < m_lowestInCache)
                return;
            long lowestInCache = Long.MAX_VALUE;

            Iterator iterator = m_table.keySet().iterator();
            Long[] logNumArray;
            logNumArray = new Long[m_table.size()];
            for (int i = 0; iterator.hasNext();)
                logNumArray[i++] = (Long) iterator.next();

            for (int i = 0; i < logNumArray.length; i++)
            {
                long currentLogNum = logNumArray[i].longValue();
                if (currentLogNum <= logNum)
                {
                    m_table.get(logNumArray[i]).close();
                    m_table.remove(logNumArray[i]);
                }
                else if (currentLogNum < lowestInCache)
                    lowestInCache = currentLogNum;
            }
        }
        
        void close()
        throws IOException
        {
            // Long.MAX_VALUE covers every cached number, so every handle is closed before the
            // table is dropped.
            removeFiles(Long.MAX_VALUE);
            m_table = null;
        }
    }
}
