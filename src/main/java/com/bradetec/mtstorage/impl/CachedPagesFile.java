package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Page cache for a data file.
 * 
 * Clean pages are kept in one cache per page type, modified pages in the
 * dirty list until they are written.  Reading and writing of the pages
 * is done through an AsyncFile, which just reads and writes data of
 * page size at an offset, no matter what is inside.
 */
final class CachedPagesFile {

	/** 
	 * open or create a file on disk
	 */
	boolean open(
		String fileName,
		Logger logger,
		int[] cachePageTypeCapacity,
		int bufConstSize,
		boolean create,
		boolean doSync,
		int writeDirtyThreshold)
		throws IOException {
		// save parms into global for later use
		m_logger = logger;
		m_doSync = doSync;
		m_masterPageIsDirty = false;
		m_dirtyPages = new HashMap();
		m_cacheMapper = new HashMap();
		m_writeDirtyThreshold = writeDirtyThreshold;

		// reuse 1 page allocation note
		m_pageAllocateNote = new PageAllocationNote();

		// initialize statistics counters
		m_dataPagesWrite_statistics = 0;
		m_dataPagesRead_statistics = 0;
		m_masterPageWrite_statistics = 0;
		m_masterPageRead_statistics = 0;
		m_dataFileSync_statistics = 0;

		// open file
		m_asyncFile =	new AsyncFile(fileName, create, bufConstSize, doSync);
		m_allocatedPagesCount = m_asyncFile.getAllocatedCount();

		// create cache for each page type
		m_typedCaches = new Cache[cachePageTypeCapacity.length];
		for (int i = 0; i < cachePageTypeCapacity.length; i++)
			m_typedCaches[i] = new Cache(cachePageTypeCapacity[i]);

		// True if the file is new
		return m_asyncFile.isNew();
	}

	/**
	 * This function starts the async thread
	 */
	void startAsyncMode(Integer asyncMode) {
		m_asyncFile.startAsyncMode(asyncMode);
	}

	/**
	 * Clear all allocated cache.
	 * It assumes there are no dirty pages at this point
	 */

	void clearCache() {
		// make sure we have all pages written out
		if (!m_dirtyPages.isEmpty())
			throw new Error("clearCache was called with m_dirtyPages.size() > 0");
		// clear cache for each page type, then remove
		for (int i = 0; i < m_typedCaches.length; i++)
			m_typedCaches[i].clear();
		m_cacheMapper = new HashMap();
	}

	/**
	 * Each counter is published under "<dbName>.<counterName>".
	 */
	void getMetrics(Properties props, String dbName) {
		props.setProperty(dbName + ".dataPagesWrite_statistics", new Long(m_dataPagesWrite_statistics).toString());
		props.setProperty(dbName + ".dataPagesRead_statistics", new Long(m_dataPagesRead_statistics).toString());
		props.setProperty(dbName + ".masterPageWrite_statistics", new Long(m_masterPageWrite_statistics).toString());
		props.setProperty(dbName + ".masterPageRead_statistics", new Long(m_masterPageRead_statistics).toString());
		props.setProperty(dbName + ".dataFileSync_statistics", new Long(m_dataFileSync_statistics).toString());
	}

	/**
	 * retrieve page from cache or from disk
	 * @param forUpdate  whether this page is locked for update or not
	 * @param page page number
	 * @return a Page object
	 */
	synchronized Page get(boolean forUpdate, long page) throws IOException {
		// get key, init page
		Page retPage;
		Long key = new Long(page);
		// page 0 is the master page
		if (page == 0) {
			// only get master page if user asked
			if (m_masterPage == null)
				m_masterPage = readMasterPage();
			if (forUpdate)
				m_masterPageIsDirty = true;
			retPage = m_masterPage;
		} else {
			Integer cachedIn = (Integer) m_cacheMapper.get(key);
			// not cached, read it from disk
			if (cachedIn == null) {
				// A page past the allocated count reads as null.
				retPage = (Page) readDataPage(page, forUpdate);
			}
			// If we are modifying a page in the dirty pages list
			else
				if (cachedIn.intValue() == DIRTY_LIST_CACHE) {
					// A dirty page is returned as is; it already counts as updated, so forUpdate
					// does not matter.
					return (Page) m_dirtyPages.get(key);
			} else {
				// If page in cache, get it from appropriate data type (int, string etc) cache
				int cacheNum = cachedIn.intValue();
				retPage = (Page) m_typedCaches[cacheNum].get(key);
				if (retPage == null)
					throw new Error("The page was not found in the cache.");
				// If we are requesting it for update
				// Remove it from appropriate field, string etc cache
				// Add it to "dirty" cache list
				if (forUpdate)
					moveToDirtyList(cacheNum, retPage);
			}
		}
		return retPage;
	}

	/**
	 * Read a master page from the database file
	 *
	 * @return a master Page 
	 */
	private MasterPage readMasterPage() throws IOException {
		// master page is asked for, but none are allocated
		if (m_allocatedPagesCount == 0)
			return null;
		MasterPage newMasterPage = new MasterPage();
		m_asyncFile.read(newMasterPage);
		m_masterPageRead_statistics++;
		return newMasterPage;
	}

	/**
	 * Read a data page from database file
	 * @param page page number to read
	 * @return a data page
	 */
	private DataPage readDataPage(long page, boolean forUpdate) throws IOException {
		if (page >= m_allocatedPagesCount)
			return null;
		DataPage dataPage = new DataPage();
		dataPage.setPageNum(page);
		m_asyncFile.read(dataPage);
		m_dataPagesRead_statistics++;
		dataPage.createBuffer(false, m_logger);
		// if for update
		if (forUpdate)
			moveToDirtyList(CACHE_NONE, dataPage);
		else
			moveToCache(CACHE_NONE, dataPage);
		// The reorg runs after the page is registered in a cache or the dirty list.
		if (dataPage.needsReorg())
			dataPage.doReorg();
		return dataPage;
	}

	/**
	 * Write dirty pages depends on dirty page threshold
	 * @param commitTransaction
	 */
	void writePagesIfNeeded(boolean commitTransaction) throws IOException {
		// write pages from dirty cache if we get past threshold
		if (m_dirtyPages.size() >= m_writeDirtyThreshold)
			writePages(commitTransaction);
	}

	/**
	 * Move page to dirty pages list
	 * @param whichCache
	 * @param page
	 */
	private void moveToDirtyList(int whichCache, Page page) throws IOException {
		// move page from appropriate cache to dirty cache list
		Long key = page.getPageKey();
		m_dirtyPages.put(key, page);
		if (whichCache != CACHE_NONE)
			m_typedCaches[whichCache].remove(key);
		// cacheMapper records where each page lives: a typed cache index, DIRTY_LIST_CACHE, or no
		// entry when it is not in memory.
		m_cacheMapper.put(key, DIRTY_LIST_CACHE_NUM);
	}

	/**
	 * Remove page from dirty list and insert into cache
	 * @param whichCache
	 * @param page
	 */
	private void moveToCache(int whichCache, Page page) {
		Long key = page.getPageKey();
		int pageType = page.getPageType();
		// if came from dirty list, remove from dirty cache list
		if (whichCache == DIRTY_LIST_CACHE)
			m_dirtyPages.remove(key);
		else if (whichCache != CACHE_NONE)
			m_typedCaches[whichCache].remove(key);
		// put into the cache of its page type
		Long pageRemovedFromCache = m_typedCaches[pageType].put(key, page);
		// The evicted page's mapping entry must go too, or get would find a mapping but no page
		// and throw.
		if (pageRemovedFromCache != null)
			// remove the victim page from cache
			m_cacheMapper.remove(pageRemovedFromCache);
		m_cacheMapper.put(key, new Integer(pageType));
	}

	void deallocate(long lowestPageNum, long highestPageNum) throws IOException {
		// Everything from lowestPageNum on is cut from the file, so the allocated count becomes
		// lowestPageNum.
		m_asyncFile.deallocate(lowestPageNum);
		m_allocatedPagesCount = lowestPageNum;
		// remove cached pages that are no longer in file

		removePageFromMemory(lowestPageNum, highestPageNum);
	}

	/**
	 * Remove deallocated pages from memory
	 * @param lowestPageNum
	 * @param highestPageNum
	 */
	private void removePageFromMemory(long lowestPageNum, long highestPageNum) {
		for (long page = lowestPageNum; page <= highestPageNum; page++) {
			Long key = new Long(page);
			Integer cachedIn = (Integer) m_cacheMapper.get(key);
			m_cacheMapper.remove(key);
			if (cachedIn != null) {
				if (cachedIn.intValue() == DIRTY_LIST_CACHE)
					m_dirtyPages.remove(key);    //  don't need to write page later
				else
					m_typedCaches[cachedIn.intValue()].remove(key);
			}
		}
	}

	//
	// allocate a new page.  There are 2 scenarios
	//  
	// The usual case is that you are running a transaction, and have
	// exhausted all of the pre-allocated pages.  In this case, you
	// need to write the allocation Note into the log.
	//
	// The less common case is in a recovery scenario (redoAllocate).
	// In this case, the allocation will occur without an allocation note,
	// because if we are reading the note, there is no need to write
	// another note
	//
	DataPage allocate() throws IOException {
		// Get filled with new page number
		m_pageAllocateNote.initNote(m_allocatedPagesCount);
		m_logger.writeNote(m_pageAllocateNote);
		DataPage page = new DataPage();
		page.setPageNum(m_allocatedPagesCount++);
		page.setPageType(Page.FREE_PAGE);
		page.createBuffer(true, m_logger);
		moveToDirtyList(CACHE_NONE, page);
		return page;
	}

	void redoAllocate(long newAllocateCount) throws IOException {
		// if we already have these pages
		if (newAllocateCount < m_allocatedPagesCount) {
			return;
		}
		// Replay can only add the next page in sequence; any gap means the log and the file
		// disagree.
		if (newAllocateCount > m_allocatedPagesCount) {
			// allocation record was written out of sequence
			throw new IOException("redoAllocate out of sequence.");
		}
		DataPage page = new DataPage();
		page.setPageNum(m_allocatedPagesCount++);
		page.setPageType(Page.FREE_PAGE);
		page.createBuffer(true, m_logger);
		moveToDirtyList(CACHE_NONE, page);
	}

	long getAllocatedCount() {
		return m_allocatedPagesCount;
	}

	MasterPage allocateMasterPage() {
		// The master page must be page 0, so it can only be created in an empty file.
		if (m_allocatedPagesCount > 0)
			throw new Error();
		// create and init the page
		m_masterPage = new MasterPage();
		m_masterPageIsDirty = true;
		m_allocatedPagesCount++;
		return m_masterPage;
	}

	// write out all pages in cached that have been dirtied
	void writePages(boolean forceLog) throws IOException {
		int numDirtypages = m_dirtyPages.size();
		if (numDirtypages == 0)
			return;
		// force the log to disk first, if asked
		if (forceLog)
			m_logger.forceToDisk(false, false);
		// build a list of pages
		Comparable[] listOfPages = new Comparable[numDirtypages];
		Iterator iter = m_dirtyPages.values().iterator();
		for (int i = 0; i < numDirtypages; i++)
			// get the list of dirty pages
			listOfPages[i] = (Comparable) iter.next();
		// sort the list
		Arrays.sort(listOfPages);
		// write the dirty data pages
		for (int i = 0; i < numDirtypages; i++)
			writeDataPage((Page) listOfPages[i]);
	}

	// write out a data page
	private synchronized void writeDataPage(Page page) throws IOException {
		m_asyncFile.write(page);
		m_dataPagesWrite_statistics++;
		// After writing, the page leaves the dirty list and enters its typed cache, which may
		// evict another clean page.
		moveToCache(DIRTY_LIST_CACHE, page);
	}
	
	// write master only if dirty
	synchronized void writeMaster() throws IOException {
		if (!m_masterPageIsDirty)
			return;
		m_asyncFile.write(m_masterPage);
		m_masterPageWrite_statistics++;
		m_masterPageIsDirty = false;
	}

	synchronized void syncBuffers() throws IOException {
		m_dataFileSync_statistics++;
		m_asyncFile.sync();
	}

	long getFileSize() throws IOException {
		return m_asyncFile.getFileSize();
	}

	void close() throws IOException {
		m_asyncFile.close();
	}


	/**
	 * Negative values so they never clash with typed cache indexes, which start at 0.
	 */
	private static final int CACHE_NONE = -2;
	private static final int DIRTY_LIST_CACHE = -1;
	private static final Integer DIRTY_LIST_CACHE_NUM = new Integer(DIRTY_LIST_CACHE);

	private com.bradetec.mtstorage.impl.AsyncFile m_asyncFile;
	private Cache m_typedCaches[];
	private HashMap m_cacheMapper;
	private HashMap m_dirtyPages;
	private MasterPage m_masterPage;
	private boolean m_masterPageIsDirty;
	private Logger m_logger;
	private long m_allocatedPagesCount;
	private boolean m_doSync;
	private int m_writeDirtyThreshold;
	private PageAllocationNote m_pageAllocateNote;

	// statistics
	private long m_dataPagesWrite_statistics;
	private long m_dataPagesRead_statistics;
	private long m_masterPageWrite_statistics;
	private long m_masterPageRead_statistics;
	private long m_dataFileSync_statistics;
}
