/*
 * Manages the pages of the data file: it opens a CachedPagesFile with one cache capacity per page
 * kind and keeps every data page on one of the doubly linked chains whose first and last page
 * numbers are held in the master page, page 0. getAvailablePage looks first at the head of the
 * type's used chain, then at the head of the free chain, and otherwise extends the file.
 * doneUpdate then works out which chain an updated page belongs on and moves it. For each link,
 * type or anchor change it first writes a note to the logger and then stamps the changed page with
 * that note's ID. undo and redo replay those notes, and redo skips any note whose ID is not above
 * the page's stamp. open supplies the logger and setTransactionManager supplies the reserved-slot
 * lookups, and the allocation and chain code relies on both.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

/**
* Keep tracks of pages of different types (headers, btrees, etc.) and decides which page to use
* for an allocation.
*
*/
final class PageManager implements IRollbackAble {

    /**
     * Name of the data file inside the database directory, used by open when no DATA_FILE
     * parameter is given.
     */
    static final String DATA_FILE_NAME = "data";

    /**
     * Keys looked up in the parameter map given to open; the values are cast to Integer, Boolean
     * or String (DATA_FILE), so a value of another type fails with a ClassCastException.
     */
    public static final String WRITE_DIRTY_PAGES_THRESHOLD_PARAMETER = "WRITE_DIRTY_PAGES_THRESHOLD";
    public static final String DO_FILE_SYNC_PARAMETER = "DO_FILE_SYNC";
    public static final String INDEX_CACHE_SIZE_PARAMETER = "INDEX_CACHE_SIZE";
    public static final String BLOBS_CACHE_SIZE_PARAMETER = "BLOBS_CACHE_SIZE";
    public static final String BTREE_CACHE_SIZE_PARAMETER = "BTREE_CACHE_SIZE";
    public static final String HEADERS_CACHE_SIZE_PARAMETER = "HEADERS_CACHE_SIZE";
    public static final String FREE_PAGES_CACHE_SIZE_PARAMETER = "FREE_PAGES_CACHE_SIZE";
    public static final String REUSE_PAGE_THRESHOLD_PARAMETER = "REUSE_PAGE_THRESHOLD";
    public static final String USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS_PARAMETER = "USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS";
	public static final String ASYNC_FILE_QUEUE_SIZE_PARAMETER = "ASYNC_FILE_QUEUE_SIZE";
	public static final String DATA_FILE_PARAMETER = "DATA_FILE";

    private static final int WRITE_DIRTY_PAGES_THRESHOLD_DEFAULT = 1000;
    private static final boolean DO_FILE_SYNC_DEFAULT = true;
    /**
     * Any other value makes open print the threshold, and open rejects values outside 0 to 100.
     */
    public static final int REUSE_PAGE_THRESHOLD_DEFAULT = 0;

    // we create different caches for the different page types to insure certain amount of each
    // page cached.
    private static final int NUMBER_OF_CACHES = 5;
    /**
     * Defaults for the five cache capacities that getCacheCapacities builds, at positions 0 index,
     * 1 blobs, 2 headers, 3 btree and 4 free pages.
     */
    private static final int INDEX_CACHE_SIZE_DEFAULT = 1000;
    private static final int ASYNC_FILE_QUEUE_SIZE_DEFAULT = 2000;
    private static final int BLOBS_CACHE_SIZE_DEFAULT = 500;
    private static final int BTREE_CACHE_SIZE_DEFAULT = 1000;
    private static final int HEADERS_CACHE_SIZE_DEFAULT = 500;
    private static final int FREE_PAGES_CACHE_SIZE_DEFAULT = 500;

	/**
	 * A configured async queue size below this is raised to it; larger values are used unchanged.
	 */
	private static final int ASYNC_FILE_QUEUE_SIZE_MIN = 100;

    /**
     * Resolved path of the data file; null until open runs.
     */
    private String m_fileName;
    private CachedPagesFile m_cachedPagesFile;
    private boolean m_doFileSync;
	
    private Logger m_logger;
    private TransactionManager m_transactionManager;
    /**
     * Four note objects, each reused for every note of its kind: initNote overwrites the previous
     * contents right before each writeNote call.
     */
    private PageChainNextNote m_pageChainNextNote;
    private PageChainPrevNote m_pageChainPrevNote;
    private PageTypeNote m_pageTypeNote;
    private ChainAnchorNote m_chainAnchorNote;
    /**
     * A request needing at least this much space skips the used chain and goes straight to a free
     * or newly allocated page.
     */
    private int m_fullPageThreshold;
    /**
     * Percentage in 0 to 100, checked in open and passed to isFull when doneUpdate chooses between
     * the full and used chains.
     */
    private int m_reusePageThreshold;
    /**
     * Number of the last page handed out for a header request, or -1 before the first one.
     */
    private long m_lastHeaderPageUsed;
    private boolean m_useMoreFreePagesForHeaderObjects;

    /**
     * Only sets up empty state; the file is not touched until open.
     */
    PageManager(int fullPageThreshold) {
    	// Any value of this system property, even an empty one, makes construction fail with an
    	// Error.
    	if ( System.getProperty ("_UseMoreFreePagesExperiment") != null )
    	{
    		throw new Error("_UseMoreFreePagesExperiment is not supported, use the USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS boolean db parameter.");
    	}
        
        m_fullPageThreshold = fullPageThreshold;
        m_cachedPagesFile = new CachedPagesFile();
        m_pageChainNextNote = new PageChainNextNote();
        m_pageChainPrevNote = new PageChainPrevNote();
        m_pageTypeNote = new PageTypeNote();
        m_chainAnchorNote = new ChainAnchorNote();
        // -1 matches no page number, so with the header flag set the first header request never
        // reuses a used page and takes a free one.
        m_lastHeaderPageUsed = -1;
        m_useMoreFreePagesForHeaderObjects = false;
    }
    
    void startAsyncMode( Integer asyncFrequency )
	{
		// Delegates unchanged to the cached file.
		m_cachedPagesFile.startAsyncMode( asyncFrequency );
	}

    void getMetrics( Properties props, String dbName )
    {
    	// Fills props with the cached file's figures for dbName.
    	m_cachedPagesFile.getMetrics( props, dbName );
    }
    

    @Override
    public void undo(INote note) throws IOException {
    	try {
    	
	        // The buffer check comes first, so a note that is both kinds is undone through the
	        // page's content buffer. Unlike redo, undo compares no note IDs. A page that cannot be
	        // found means there is nothing to undo, so the method returns quietly. Any note type
	        // not handled here raises an Error.
	        boolean pageNote = (note instanceof IPageNote);
	        boolean bufferNote = (note instanceof IObjectsBufferNote);
	        DataPage page = null;
	        if (pageNote || bufferNote) {
	            // The page is fetched for write because the undo changes it.
	            page = (DataPage)m_cachedPagesFile.get(true, note.getPageNum());
	            if (page == null) {
	                return;
	            }
	        }
	        if (bufferNote) {
	            page.getContentBuffer().undo((IObjectsBufferNote)note);
	        } else if (pageNote) {
	            undo((IPageNote)note, page);
	        } else if (note instanceof ChainAnchorNote) {
	            undoAnchorModification((ChainAnchorNote)note);
	        } else {
	            throw new Error("Unknown note " + note);
	        }
	        
    	} 
    	catch (CorruptPageException cpe ) 
    	{
    		// Corrupt pages are skipped during an undo
    	}
    }

    @Override
    public void redo(INote note) throws IOException {
    	try {
    	
	        // Page and buffer notes need their page, and a missing page raises an IOException
	        // because it should already have been allocated. PageAllocationNote is replayed
	        // through redoAllocate.
	        boolean pageNote = (note instanceof IPageNote);
	        boolean bufferNote = (note instanceof IObjectsBufferNote);
	        DataPage page = null;
	        if (pageNote || bufferNote) {
	            page = (DataPage)m_cachedPagesFile.get(true, note.getPageNum());
	            if (page == null) {
	                throw new IOException("Page " + note.getPageNum() + " was not yet allocated");
	            }
	            // Makes redo repeatable: a page stamped 42 skips a note with ID 40 or 42 as
	            // already applied and takes one with ID 43.
	            if (page.getNoteID() >= note.getNoteID()) {
	                return;
	            }
	        }
	        if (bufferNote) {
	            page.getContentBuffer().redo((IObjectsBufferNote)note);
	        } else if (pageNote) {
	            redo((IPageNote)note, page);
	        } else if (note instanceof ChainAnchorNote) {
	            redoAnchorModification((ChainAnchorNote)note);
	        } else if (note instanceof PageAllocationNote) {
	            m_cachedPagesFile.redoAllocate(((PageAllocationNote)note).m_allocatedPage);
	        } else {
	            throw new Error("Unknown note " + note);
	        }
    	} catch ( CorruptPageException cpe ) {
    		// Corrupt pages are skipped during a redo
    	}
    }

    /**
     * Anchors live in the master page, page 0. m_first selects the chain's first or last anchor,
     * and the old page number is put back without comparing note IDs.
     */
    private void undoAnchorModification(ChainAnchorNote note) throws IOException {
        MasterPage master = (MasterPage)m_cachedPagesFile.get(true, 0);
        if (note.m_first) {
            master.setChainFirst(note.m_anchorNumber, note.m_oldPageNumber);
        } else {
            master.setChainLast(note.m_anchorNumber, note.m_oldPageNumber);
        }
    }

    private void redoAnchorModification(ChainAnchorNote note) throws IOException {
        MasterPage master = (MasterPage)m_cachedPagesFile.get(true, 0);
        // Same stamp comparison as redo uses for data pages, applied to the master page's note ID.
        if (master.getNoteID() >= note.getNoteID()) {
            return;
        }
        if (note.m_first) {
            master.setChainFirst(note.m_anchorNumber, note.m_newPageNumber);
        } else {
            master.setChainLast(note.m_anchorNumber, note.m_newPageNumber);
        }
    }

    /**
     * Puts back the old values recorded in the note. The two chain notes also restore the chain
     * number, because putFirstOnChain and putLastOnChain record the page's old and new chain in
     * them.
     */
    private void undo(IPageNote note, DataPage page) throws IOException {
        if (note instanceof PageChainNextNote) {
            PageChainNextNote chainNote = (PageChainNextNote)note;
            page.setChainNext(chainNote.m_oldNextPage);
            page.setChainNum(chainNote.m_oldChainNumber);
        } else if (note instanceof PageChainPrevNote) {
            PageChainPrevNote chainNote = (PageChainPrevNote)note;
            page.setChainPrev(chainNote.m_oldPrevPage);
            page.setChainNum(chainNote.m_oldChainNumber);
        } else if (note instanceof PageTypeNote) {
            PageTypeNote typeNote = (PageTypeNote)note;
            page.setPageType(typeNote.m_oldPageType);
        } else if (note instanceof RecentTransactionNote) {
            RecentTransactionNote transactionNote = (RecentTransactionNote)note;
            page.getContentBuffer().setTransactionNum(transactionNote.m_oldTransactionNum, false);
        } else {
            throw new Error("Unknown note");
        }
    }

    /**
     * Mirror of undo that applies the new values recorded in the note.
     */
    private void redo(IPageNote note, DataPage page) throws IOException {
        if (note instanceof PageChainNextNote) {
            PageChainNextNote chainNote = (PageChainNextNote)note;
            page.setChainNext(chainNote.m_newNextPage);
            page.setChainNum(chainNote.m_newChainNumber);
        } else if (note instanceof PageChainPrevNote) {
            PageChainPrevNote chainNote = (PageChainPrevNote)note;
            page.setChainPrev(chainNote.m_newPrevPage);
            page.setChainNum(chainNote.m_newChainNumber);
        } else if (note instanceof PageTypeNote) {
            PageTypeNote typeNote = (PageTypeNote)note;
            page.setPageType(typeNote.m_newPageType);
        } else if (note instanceof RecentTransactionNote) {
            RecentTransactionNote transactionNote = (RecentTransactionNote)note;
            page.getContentBuffer().setTransactionNum(transactionNote.m_newTransactionNum, false);
        } else {
            throw new Error("Unknown note");
        }
    }

    /**
     * Passes the page number range straight to the cached file.
     */
    void deallocate(long lowestNewPageNum, long highestNewPageNum) throws IOException {
        m_cachedPagesFile.deallocate(lowestNewPageNum, highestNewPageNum);
    }

    void open(File dbDir, Logger logger, HashMap parameters, boolean initializeNewFile) throws IOException {
        // An explicit DATA_FILE path wins; otherwise the file is named data inside dbDir.
        m_fileName = (String) parameters.get(DATA_FILE_PARAMETER);
        if (null == m_fileName)
        	m_fileName = new File(dbDir, DATA_FILE_NAME).getPath();
        
        // a fresh log without an existing data file always starts a new file
        boolean initializeFile = initializeNewFile;
        // A caller's initializeNewFile of true is kept; this test can only turn initialization on.
        if (logger.getLastWrittenNoteID() == Constants.NO_NOTE && !new File(m_fileName).exists()) {
            initializeFile = true;
        }
        
        // A missing threshold is replaced by 1000 when the cached file is opened below.
        Integer writeDirtyThreshold = (Integer) parameters.get(WRITE_DIRTY_PAGES_THRESHOLD_PARAMETER);
    	Boolean doFileSync = (Boolean) parameters.get(DO_FILE_SYNC_PARAMETER);
        // File sync stays on unless the parameter is given as false.
        m_doFileSync = (doFileSync != null) ? doFileSync.booleanValue() : DO_FILE_SYNC_DEFAULT;
        m_logger = logger;
        
        Integer reusePageThreshold = (Integer) parameters.get(REUSE_PAGE_THRESHOLD_PARAMETER);
        m_reusePageThreshold = reusePageThreshold == null ? REUSE_PAGE_THRESHOLD_DEFAULT : reusePageThreshold.intValue();
        Boolean useMoreFreePages = (Boolean) parameters.get(USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS_PARAMETER);
        if ( useMoreFreePages != null ) {
            m_useMoreFreePagesForHeaderObjects = useMoreFreePages.booleanValue();
        }
        
        // The message is printed before the range check, so an out-of-range value is printed and
        // then rejected.
        if ( m_reusePageThreshold != REUSE_PAGE_THRESHOLD_DEFAULT) {
            System.out.println("REUSE_PAGE_THRESHOLD is " + m_reusePageThreshold);
        }
        
        if ( m_reusePageThreshold < 0 ||
             m_reusePageThreshold > 100) 
        {
            throw new Error("REUSE_PAGE_THRESHOLD is set to " + m_reusePageThreshold + ",  must be in the 0 to 100 range.");
        }
        
        // Worked values: no parameter gives 2000, 50 gives 100 and 5000 gives 5000.
        int asyncQueueSize = ASYNC_FILE_QUEUE_SIZE_DEFAULT;
        Integer asyncQueueSizeObject = (Integer) parameters.get(ASYNC_FILE_QUEUE_SIZE_PARAMETER);
        if ( asyncQueueSizeObject != null ) {
        	asyncQueueSize = asyncQueueSizeObject.intValue();
        	if ( asyncQueueSize < ASYNC_FILE_QUEUE_SIZE_MIN )
        		asyncQueueSize = ASYNC_FILE_QUEUE_SIZE_MIN;
        }

        String separateDataFile = (String)parameters.get(DATA_FILE_PARAMETER);
        
        // The cached file gets the path, the logger, the five cache sizes, the queue size, the
        // init flag, the sync flag and the dirty-page threshold, and reports whether it created a
        // new data file.
        boolean newDataFile = m_cachedPagesFile.open(m_fileName, logger, getCacheCapacities(parameters), 
        											 asyncQueueSize, initializeFile,
                        							 m_doFileSync, writeDirtyThreshold != null ? writeDirtyThreshold.intValue() : WRITE_DIRTY_PAGES_THRESHOLD_DEFAULT);
        if ( newDataFile )
        {
            // in case of a new data file, write out the master page and fsync the file.
            m_cachedPagesFile.allocateMasterPage();
            m_cachedPagesFile.writeMaster();
            forceToDisk();
        }
    }

    /**
     * Resolved path of the data file, or null before open.
     */
    String getFileName() {
        return m_fileName;
    }

    void setTransactionManager(TransactionManager trManager) {
        m_transactionManager = trManager;
    }

    boolean getDoFileSync() {
        return m_doFileSync;
    }

    /**
     * Each size missing from the map falls back to its own default. The array positions are fixed:
     * index 0, blobs 1, headers 2, btree 3, free pages 4.
     */
    private int[] getCacheCapacities(HashMap parameters) 
    {
        Integer indexCacheSize = (Integer) parameters.get(INDEX_CACHE_SIZE_PARAMETER);
        Integer blobsCacheSize = (Integer) parameters.get(BLOBS_CACHE_SIZE_PARAMETER);
        Integer btreesCacheSize = (Integer) parameters.get(BTREE_CACHE_SIZE_PARAMETER);
        Integer headersCacheSize = (Integer) parameters.get(HEADERS_CACHE_SIZE_PARAMETER);
        Integer freePagesCacheSize = (Integer) parameters.get(FREE_PAGES_CACHE_SIZE_PARAMETER);
        
        int[] capacities = new int[NUMBER_OF_CACHES];
        capacities[0] = (indexCacheSize != null ? indexCacheSize.intValue() : INDEX_CACHE_SIZE_DEFAULT);
        capacities[1] = (blobsCacheSize != null ? blobsCacheSize.intValue() : BLOBS_CACHE_SIZE_DEFAULT);
        capacities[3] = (btreesCacheSize != null ? btreesCacheSize.intValue() : BTREE_CACHE_SIZE_DEFAULT);
        capacities[2] = (headersCacheSize != null ? headersCacheSize.intValue() : HEADERS_CACHE_SIZE_DEFAULT);
        capacities[4] = (freePagesCacheSize != null ? freePagesCacheSize.intValue() : FREE_PAGES_CACHE_SIZE_DEFAULT);
        return capacities;
    }

    /**
     * Collects, for one data page type, the page numbers on its used chain followed by those on
     * its full chain, reading pages without taking them for write. A type with no chains raises an
     * Error from the anchor mapping.
     */
    long[] getList(byte pageType) throws IOException {
        ArrayList objectList = new ArrayList();
        MasterPage master = (MasterPage)m_cachedPagesFile.get(false, 0);
        getList(master, objectList, usedAnchorFromType(pageType));
        getList(master, objectList, fullAnchorFromType(pageType));
        long[] retVal = new long[objectList.size()];
        for (int i = 0; i < objectList.size(); i++) {
            retVal[i] = ((Long)objectList.get(i)).longValue();
        }
        return retVal;
    }

    private void getList(MasterPage master, ArrayList objectList, byte chainAnchor) throws IOException {
        // Page number 0 ends a chain, which is why the master page itself can never be linked into
        // one.
        for (long nextPageNum = master.getChainFirst(chainAnchor); nextPageNum != 0;) {
            objectList.add(new Long(nextPageNum));
            nextPageNum = ((DataPage)m_cachedPagesFile.get(false, nextPageNum)).getChainNext();
        }
    }

    /**
     * Walks anchors 0 through 8, where anchor 0 is the chain getFreePage treats as the free chain.
     * Each walk is stored as its own list and the sum of their lengths is returned.
     */
    private int getAllListsDEBUG(ArrayList chains) throws IOException {
        MasterPage master = (MasterPage)m_cachedPagesFile.get(false, 0);
        int totalPages = 0;
        for (int i = 0; i <= 8; i++) {
            ArrayList chainPages = new ArrayList();
            getList(master, chainPages, (byte)i);
            chains.add(chainPages);
            totalPages += chainPages.size();
        }
        return totalPages;
    }

    /**
     * The master page counts as allocated, so a file holding only the master page gives 0.
     */
    long getHighestAllocatedPageNum() {
        return m_cachedPagesFile.getAllocatedCount() - 1;
    }

    boolean pageConsistencyDEBUG() throws IOException {
        boolean consistent = true;
        ArrayList chains = new ArrayList();
        int totalPages = getAllListsDEBUG(chains);
        // Every allocated page except the master should sit on exactly one chain; for example 10
        // allocated pages need 9 chained ones.
        if (m_cachedPagesFile.getAllocatedCount() != totalPages + 1) {
            System.out.println("DEBUG Total allocated according to m_cachedPagesFile : " + m_cachedPagesFile.getAllocatedCount());
            System.out.println("DEBUG Total pages found in lists (plus master) : " + (totalPages + 1));
            System.out.println("ERROR: Page allocation inconsistenct.");
            consistent = false;
        }
        System.out.println("DEBUG: Total pages in chains " + totalPages);
        HashSet allPages = new HashSet();
        for (int i = 0; i <= 8; i++) {
            int currentPageCount = allPages.size();
            ArrayList chainList = (ArrayList)chains.get(i);
            allPages.addAll(chainList);
            // The set grows by less than the chain's length when a page repeats within chain i or
            // already appeared in an earlier chain; for example a chain of 5 adding only 4 new
            // entries throws.
            if (allPages.size() - currentPageCount != chainList.size()) {
                throw new Error("ERROR: Chain " + i + " has duplicate pages.");
            }
        }
        System.out.println("DEBUG: Total pages in page list " + allPages.size());
        if (totalPages != allPages.size()) {
            System.out.println("ERROR: Page Inconsistency - looking for page duplications.");
            consistent = false;
            for (int i = 0; i <= 8; i++) {
                for (int j = i + 1; j <= 8; j++) {
                    HashSet copy = new HashSet((ArrayList)chains.get(i));
                    copy.retainAll((ArrayList)chains.get(j));
                    if (!copy.isEmpty()) {
                        System.out.println("ERROR: Chain " + i + " and chain " + j + " contain duplicates: ");
                        for (Iterator iterator = copy.iterator(); iterator.hasNext();) {
                            System.out.print(iterator.next() + " ");
                        }
                        System.out.println("");
                    }
                }
            }
        }
        return consistent;
    }

    Page getForRead(long pageNumber) throws IOException {
        // Read access to a cached page.
        return m_cachedPagesFile.get(false, pageNumber);
    }

    Page getForWrite(long pageNumber) throws IOException {
        // Asks the cache with true, the flag every path in this class uses before it changes a
        // page.
        return m_cachedPagesFile.get(true, pageNumber);
    }

    // anchor number of a page containing used slots
    private static byte usedAnchorFromType(byte anchor) {
      // Only the four data page types have chains; any other type, including the free type, raises
      // an Error.
      switch (anchor) {
        case Page.INDEX_PAGE :
          return MasterPage.USED_INDEX_CHAIN_ANCHOR;
        case Page.BLOBS_PAGE :
          return MasterPage.USED_BLOB_CHAIN_ANCHOR;
        case Page.HEADERS_PAGE :
          return MasterPage.USED_HEADER_CHAIN_ANCHOR;
        case Page.BTREE_PAGE :
          return MasterPage.USED_BTREE_CHAIN_ANCHOR;
        default:
            throw new Error("Illegal value " + anchor);
      }
    }

    // anchor number of page containing full slots
    private static byte fullAnchorFromType(byte anchor) {
      // Same four types as usedAnchorFromType, mapped to their full chains.
      switch (anchor) {
        case Page.INDEX_PAGE :
          return MasterPage.FULL_INDEX_CHAIN_ANCHOR;
        case Page.BLOBS_PAGE : 
          return MasterPage.FULL_BLOB_CHAIN_ANCHOR;
        case Page.HEADERS_PAGE :
          return MasterPage.FULL_HEADER_CHAIN_ANCHOR;
        case Page.BTREE_PAGE :
          return MasterPage.FULL_BTREE_CHAIN_ANCHOR;
      default:
          throw new Error("Illegal value " + anchor);
        }
    }

    DataPage.AvailablePage getAvailablePage(byte pageType, int spaceNeeded, long currentTransaction) throws IOException {
        DataPage.AvailablePage avlPage = null;
        // Example: with a threshold of 2000, a 2500-byte request skips the used chain and goes to
        // getFreePage, which also covers a used chain that is empty or unusable.
        if (spaceNeeded < m_fullPageThreshold) {
            avlPage = getUsedPage(pageType, currentTransaction);
        }
        if (avlPage == null) {
            // fall back to a free page
            avlPage = getFreePage(currentTransaction);
        }
        // Recorded whichever source supplied the page, so getUsedPage can compare the next header
        // request against it.
        if ( pageType == Page.HEADERS_PAGE ) {
            m_lastHeaderPageUsed = avlPage.m_page.getPageNum();
        }
        return avlPage;
    }

    private DataPage.AvailablePage getUsedPage(byte type, long currentTransaction) throws IOException {
        MasterPage master = (MasterPage)m_cachedPagesFile.get(true, 0);
        byte chainAnchor = usedAnchorFromType(type);
        // Only the head of the used chain is considered; a refused head is never followed past.
        long pageNum = master.getChainFirst(chainAnchor);

        // The -1 start value means that with the flag set the first header request always goes to
        // a free page.
        if ( m_useMoreFreePagesForHeaderObjects && type == Page.HEADERS_PAGE && pageNum != m_lastHeaderPageUsed ) {
            // With the flag set, only the last page handed out for this type is reused; otherwise a free page is taken.
            return null;
        }

        if (pageNum == 0) {
            return null;
        }
        // With no reserved slots the page is handed out without a slot number. Otherwise an empty
        // slot outside the reserved set must exist.
        BitSetUtil reservedSlots = m_transactionManager.reservedSlots(pageNum);
        if (reservedSlots == null) {
            DataPage dp = getForWriteAndReorgPage(pageNum, currentTransaction);
            if (dp == null) {
                return null;
            }
            return new DataPage.AvailablePage(dp);
        }
        // The page is read first and fetched for write only once a slot is found, so a page with
        // no usable slot is never marked for write here.
        DataPage page = (DataPage)getForRead(pageNum);
        byte slotNum = ((ObjectsBuffer)page.getContentBuffer()).getEmptySlot(reservedSlots);
        if (slotNum == -1) {
            return null;
        }
        page = getForWriteAndReorgPage(pageNum, currentTransaction);
        if (page == null) {
            return null;
        }
        return new DataPage.AvailablePage(page, slotNum);
    }


    /**
    * Returns the page for write, reorganized first if it needs it, or null if it needs a
    * reorganization that cannot be done for the current transaction.
    */
    private DataPage getForWriteAndReorgPage(long pageNum, long currentTransaction) throws IOException {
        // The first fetch is a read, so a page that cannot be used for this transaction is never
        // taken for write.
        DataPage dp = (DataPage) m_cachedPagesFile.get(false, pageNum);

        boolean pageCanBeUsed = false;
        
        if ( dp.needsReorg() )
        {
            if ( dp.canReorg(currentTransaction))
            {
                // Yes, page can be reorganized and reused if necessary
                pageCanBeUsed = true;
            }
        }
        else
        {
            // Page needs no reorganization
            pageCanBeUsed = true;
        }
        
        if ( pageCanBeUsed)
        {
            // Fetched again for write because the reorganization and the caller's update both
            // change the page.
            dp = (DataPage)m_cachedPagesFile.get(true, pageNum);
            // If we are going to use the page right way, reorg now
            if (dp.needsReorg()) {
              dp.doReorg();
            }
            return dp;
        }
        
        return null;
    }

    DataPage.AvailablePage getFreePage(long currentTransaction) throws IOException {
        MasterPage master = (MasterPage)m_cachedPagesFile.get(true, 0);
        // Anchor 0 is the free chain. An empty chain or an unusable head leads to a newly
        // allocated page, so this never returns null.
        long pageNum = master.getChainFirst((byte)0);
        if (pageNum == 0) {
            return new DataPage.AvailablePage(m_cachedPagesFile.allocate());
        }
        // A head with reserved slots is not reused, and the file grows instead.
        if (m_transactionManager.reservedSlots(pageNum) == null) {
        	DataPage dp = getForWriteAndReorgPage(pageNum, currentTransaction);
            if (dp == null) {
                dp = m_cachedPagesFile.allocate();
            }
            return new DataPage.AvailablePage(dp);
        }
        return new DataPage.AvailablePage(m_cachedPagesFile.allocate());
    }

    /**
     * Unlinks a page by writing a note for each neighbour or anchor and then changing it. Example:
     * on the chain 3, 7, 9, removing 7 sets 9's prev to 3 and 3's next to 9, and removing 9 sets
     * the last anchor to 7. The removed page's own link fields are left as they were, and
     * putFirstOnChain or putLastOnChain overwrite them when doneUpdate relinks it. Only a NO_CHAIN
     * page is rejected; the anchor updated is anchorNum.
     */
    private DataPage removeFromChain(long pageNum, byte anchorNum) throws IOException {
        MasterPage master = (MasterPage)m_cachedPagesFile.get(true, 0);
        DataPage page = (DataPage)m_cachedPagesFile.get(false, pageNum);
        byte chainNum = page.getChainNum();
        if (chainNum == Page.NO_CHAIN) {
            throw new Error("Not on chain");
        }
        long next = page.getChainNext();
        long prev = page.getChainPrev();
        DataPage nextPage = null;
        if (next != 0) {
            nextPage = (DataPage)m_cachedPagesFile.get(true, next);
        }
        DataPage prevPage = null;
        if (prev != 0) {
            prevPage = (DataPage)m_cachedPagesFile.get(true, prev);
        }
        long noteID;
        // No next page means this page was last, so the anchor's last entry moves back to prev.
        if (nextPage == null) {
            m_chainAnchorNote.initNote(anchorNum, false, master.getChainLast(anchorNum), prev);
            noteID = m_logger.writeNote(m_chainAnchorNote);
            master.setChainLast(anchorNum, prev);
            master.setNoteID(noteID);
        } else {
            byte nextPageChain = nextPage.getChainNum();
            m_pageChainPrevNote.initNote(nextPage.getPageNum(), nextPage.getChainPrev(), prev, nextPageChain, nextPageChain);
            noteID = m_logger.writeNote(m_pageChainPrevNote);
            nextPage.setChainPrev(prev);
            nextPage.setNoteID(noteID);
        }
        // No previous page means this page was first, so the anchor's first entry moves forward to
        // next.
        if (prevPage == null) {
            m_chainAnchorNote.initNote(anchorNum, true, master.getChainFirst(anchorNum), next);
            noteID = m_logger.writeNote(m_chainAnchorNote);
            master.setChainFirst(anchorNum, next);
            master.setNoteID(noteID);
        } else {
            byte prevPageChain = prevPage.getChainNum();
            m_pageChainNextNote.initNote(prevPage.getPageNum(), prevPage.getChainNext(), next, prevPageChain, prevPageChain);
            noteID = m_logger.writeNote(m_pageChainNextNote);
            prevPage.setChainNext(next);
            prevPage.setNoteID(noteID);
        }
        return page;
    }

    /**
     * Links the page in front of the chain's current head. Its prev and next notes are both
     * written before any change, and the page carries the later note ID. Both notes record the old
     * and new chain number so undo restores it. Example: on an empty chain, first is 0, so the
     * page gets next 0 and prev 0 and becomes both first and last.
     */
    private void putFirstOnChain(DataPage page, byte chainNum) throws IOException {
        MasterPage master = (MasterPage)m_cachedPagesFile.get(true, 0);
        DataPage currentFirst = null;
        long currentFirstNum = master.getChainFirst(chainNum);
        if (currentFirstNum != 0) {
            currentFirst = (DataPage)m_cachedPagesFile.get(true, currentFirstNum);
        }

        m_pageChainPrevNote.initNote(page.getPageNum(), page.getChainPrev(), 0, page.getChainNum(), chainNum);
        long noteID = m_logger.writeNote(m_pageChainPrevNote);

        m_pageChainNextNote.initNote(page.getPageNum(), page.getChainNext(), currentFirstNum, page.getChainNum(), chainNum);
        noteID = m_logger.writeNote(m_pageChainNextNote);
        page.setChainNext(currentFirstNum);
        page.setChainPrev(0);
        page.setChainNum(chainNum);
        page.setNoteID(noteID);

        m_chainAnchorNote.initNote(chainNum, true, master.getChainFirst(chainNum), page.getPageNum());
        noteID = m_logger.writeNote(m_chainAnchorNote);
        master.setChainFirst(chainNum, page.getPageNum());
        master.setNoteID(noteID);
        // An old head gets the page as its prev. On an empty chain the last anchor must also point
        // at the page.
        if (currentFirst != null) {
            byte crntChainNum = currentFirst.getChainNum();
            m_pageChainPrevNote.initNote(currentFirst.getPageNum(), currentFirst.getChainPrev(), page.getPageNum(),
                crntChainNum, crntChainNum);
            noteID = m_logger.writeNote(m_pageChainPrevNote);
            currentFirst.setChainPrev(page.getPageNum());
            currentFirst.setNoteID(noteID);
        } else {
            m_chainAnchorNote.initNote(chainNum, false, master.getChainLast(chainNum), page.getPageNum());
            noteID = m_logger.writeNote(m_chainAnchorNote);
            master.setChainLast(chainNum, page.getPageNum());
            master.setNoteID(noteID);
        }
    }

    /**
     * Mirror of putFirstOnChain at the tail: the page's prev becomes the old last page and its
     * next becomes 0.
     */
    private void putLastOnChain(DataPage page, byte chainNum) throws IOException {
        MasterPage master = (MasterPage)m_cachedPagesFile.get(true, 0);
        DataPage currentLast = null;
        long currentLastNum = master.getChainLast(chainNum);
        if (currentLastNum != 0) {
            currentLast = (DataPage)m_cachedPagesFile.get(true, currentLastNum);
        }

        m_pageChainPrevNote.initNote(page.getPageNum(), page.getChainPrev(), currentLastNum, page.getChainNum(), chainNum);
        long noteID = m_logger.writeNote(m_pageChainPrevNote);

        m_pageChainNextNote.initNote(page.getPageNum(), page.getChainNext(), 0, page.getChainNum(), chainNum);
        noteID = m_logger.writeNote(m_pageChainNextNote);
        page.setChainPrev(currentLastNum);
        page.setChainNext(0);
        page.setChainNum(chainNum);
        page.setNoteID(noteID);

        m_chainAnchorNote.initNote(chainNum, false, master.getChainLast(chainNum), page.getPageNum());
        noteID = m_logger.writeNote(m_chainAnchorNote);
        master.setChainLast(chainNum, page.getPageNum());
        master.setNoteID(noteID);
        // An old tail gets the page as its next. On an empty chain the first anchor must also
        // point at the page.
        if (currentLast != null) {
            byte crntChainNum = currentLast.getChainNum();
            m_pageChainNextNote.initNote(currentLast.getPageNum(), currentLast.getChainNext(), page.getPageNum(),
                crntChainNum, crntChainNum);
            noteID = m_logger.writeNote(m_pageChainNextNote);
            currentLast.setChainNext(page.getPageNum());
            currentLast.setNoteID(noteID);
        } else {
            m_chainAnchorNote.initNote(chainNum, true, master.getChainFirst(chainNum), page.getPageNum());
            noteID = m_logger.writeNote(m_chainAnchorNote);
            master.setChainFirst(chainNum, page.getPageNum());
            master.setNoteID(noteID);
        }
    }

    void doneUpdate(DataPage page, byte newPageTypeParam, long transactionNum) throws IOException {
        // Same as the four-argument form with fromDelete false.
        doneUpdate(page, newPageTypeParam, transactionNum, false);                
    }
    
    /**
     * Chooses the page's chain from its contents. A free page goes to the free chain and takes the
     * free type. A page isFull judges full goes to the type's full chain. Any other page goes to
     * the used chain.
     */
    void doneUpdate(DataPage page, byte newPageTypeParam, long transactionNum, boolean fromDelete) throws IOException {

        byte oldPageType = page.getPageType();

        byte oldChainNum = page.getChainNum();
        byte newChainNum;
        
        byte newPageType = newPageTypeParam;
        
        boolean putLast = false;
        if (page.isFree()) {
            newChainNum = MasterPage.FREE_CHAIN_ANCHOR;
            newPageType = Page.FREE_PAGE;
            // A free page that needs a reorganization or still has reserved slots goes to the
            // tail, keeping the head that getFreePage examines more likely usable.
            if (page.needsReorg() || m_transactionManager.reservedSlots(page.getPageNum()) != null) {
                putLast = true;
            }
        } else if (page.isFull(fromDelete, m_reusePageThreshold)) {
            newChainNum = fullAnchorFromType(newPageType);
        } else {
            newChainNum = usedAnchorFromType(newPageType);
            // A used page that needs a reorganization goes to the tail, away from the head that
            // getUsedPage examines.
            if (page.needsReorg()) {
                putLast = true;
            }
        }
        
        // the transaction number is set on every update, even if the page stays on its chain
        page.getContentBuffer().setTransactionNum(transactionNum);
        
        // The type change is logged before it is applied, and the page is stamped so redo can skip
        // it.
        if (newPageType != oldPageType) {
            // set type
            m_pageTypeNote.initNote(page.getPageNum(), page.getPageType(), newPageType);
            long noteID = m_logger.writeNote(m_pageTypeNote);
            page.setPageType(newPageType);
            page.setNoteID(noteID);
        }
        
        // A page on no chain has nothing to remove from. A page whose chain does not change is
        // neither moved nor repositioned, so putLast has an effect only on a move.
        if (oldChainNum != Page.NO_CHAIN && oldChainNum != newChainNum) {
            // if need to change chain remove from old
            removeFromChain(page.getPageNum(), oldChainNum);
        }
        if (newChainNum != Page.NO_CHAIN && oldChainNum != newChainNum) {
            if (putLast) {
                putLastOnChain(page, newChainNum);
            } else {
                putFirstOnChain(page, newChainNum);
            }
        }
        // Called with true, leaving it to the cached file whether dirty pages are written now.
        writePagesIfNeeded(true);
    }

    void writePagesIfNeeded(boolean forceLog) throws IOException {
        // Delegates to the cached file with the caller's forceLog flag.
        m_cachedPagesFile.writePagesIfNeeded(forceLog);
    }

    void clearCache() {
        m_cachedPagesFile.clearCache();
    }
    
    void forceToDisk() throws IOException {
    	// Phase 1 writes the cached pages and then the master page; phase 2 syncs the file
    	// buffers. The split lets callers run the two phases separately.
    	forceToDiskPhase1();
    	forceToDiskPhase2();
    }
    
    void forceToDiskPhase1() throws IOException {
        m_cachedPagesFile.writePages(true);
        m_cachedPagesFile.writeMaster();
    }
    
    void forceToDiskPhase2() throws IOException {
    	m_cachedPagesFile.syncBuffers();
    }

    long getFileSize() throws IOException {
        // Size as reported by the cached file.
        return m_cachedPagesFile.getFileSize();
    }

    void close() throws IOException {
        // Closes the cached file.
        m_cachedPagesFile.close();
    }
}
