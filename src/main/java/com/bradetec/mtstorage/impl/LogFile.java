package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.SyncFailedException;

/**
 *  Type used to manage a single log file.
 */
final class LogFile
{
    /**
     * Capacity of the file buffer in pages; with the default 8192-byte page this is 819200 bytes.
     */
    private static  int LOG_FILE_BUFFER_IN_LOG_PAGE_UNITS = 100;
    static long NO_FILE = -1;

    // null indicates that no file is opened, either because it was
    // never opened or because it was already closed.
    private BufferedRandomAccessFile m_file;

    // The log file number that is opened currently.  There is an invariant
    // between this member and m_file. If m_logNum is NO_FILE then there
    // is no opened file. If m_logNum is not NO_FILE then there is an opened
    // file that is on this log number.
    private long m_logNum;

    // The next position to read or write when sequentially reading and
    // writing byte after byte to the file.
    private long m_currentPos;

    // Were the pages are red-> true or blue-> false
    private boolean m_pagesAreRed;

    //If the user set the RWD mode then the changes really happen
    //immediately in the disk and we dont need to sync the file.
    private boolean m_syncNeeded;

    private File m_dbDir;

    //-----------------------------------------------------------------------------

    LogFile(File dbDir)
    {
        // A new LogFile starts with no file open, which keeps the m_logNum/m_file invariant from
        // the start.
        m_dbDir = dbDir;
        m_file = null;
        m_logNum = NO_FILE;
        m_currentPos = 0;
    }

    //-----------------------------------------------------------------------------

    /**
     * Preallocate the file and set the logNum of the file.
     *
     * @param logNum The log number of the new opened file.
     * @param fileMaxSize The preallocate length of the new created file.
     * @param defaultIsRed The color of the pages red-> true or blue ->false
     *                     when the file is new and empty.
     */
    void create(long logNum, int fileMaxSize, boolean defaultIsRed)
            throws IOException
    {
        // Passing newLog=true makes openInternal reject a preallocated file that is not marked
        // empty, and gives the file the colour opposite to its old one.
        openInternal(logNum, VirtualLogFile.READ_WRITE_OPEN_MODE,
                     fileMaxSize, true, defaultIsRed);
        // A created log is written from the first page, whatever length the file already has.
        m_currentPos = 0;
    }

    //-----------------------------------------------------------------------------

    void recycle(long newNum, int pagesPerLog)
            throws IOException
    {
        // Captured before close(), because close() resets m_logNum to NO_FILE.
        long oldNum = m_logNum;
        // The empty mark and colour are written while the file is still open under its old number;
        // the rename happens only after close.
        markEmptyOrReallocate(pagesPerLog);
        close();
        // rename the file to its new log number
        if (oldNum != newNum)
        {
            // File.renameTo reports failure by returning false, so the result is checked and
            // turned into an exception.
            if (!logNumToFile(oldNum).renameTo(logNumToFile(newNum)))
                throw new IOException("Could not rename log file " + oldNum + " to log file " + newNum);
        }
    }


    /**
     * Rewrites every page with a blank LogPage in the given colour and the empty flag set.
     * Afterwards the position is just past page pagesPerLog-1.
     */
    void reallocateAll(int pagesPerLog, boolean isRed)
            throws IOException
    {
        LogPage page = new LogPage();
        m_pagesAreRed = isRed;
        // write every page to also set the color immediately
        setInitialPosition(0);
        for (int i = 0 ; i < pagesPerLog ; i++)
        {
            writeNext(page, true /*final write*/, true);
        }
    }

    /**
     * Marks the log empty for reuse. A short log, or one whose last page has a different colour
     * than page 0, is rewritten entirely. Otherwise only page 0 is rewritten with the empty flag.
     */
    private void markEmptyOrReallocate(int pagesPerLog)
            throws IOException
    {
        boolean curentEDgeIsRed, emptyEDgeIsRed, doReallocate;
        long   lastPage;
        LogPage page = new LogPage();
        // The colour of page 0 is the colour the file keeps after recycling.
        read(page, 0);
        curentEDgeIsRed = page.pageIsRed();
        doReallocate = false;

        // Find an empty edge
        lastPage = getCurrentPageNum() - 1;

        // Example: with pagesPerLog 500 and the position at page 300, the file never reached full
        // length, so every page is rewritten to pad it.
        if ((lastPage + 1) < pagesPerLog)
        {
            //Log not full, we just fill to the end and still passed the edge
            reallocateAll(pagesPerLog, curentEDgeIsRed);
            return;
        }


        // With lastPage 0 the only page is page 0, so there is nothing to compare and doReallocate
        // stays false.
        if (lastPage > 0)
        {
            read(page, lastPage);
            emptyEDgeIsRed = page.pageIsRed();
            if (curentEDgeIsRed != emptyEDgeIsRed)
            {
                doReallocate = true;
            }
        }
        if (doReallocate == true)
        {
            reallocateAll(pagesPerLog, curentEDgeIsRed);
        }
        else
        {
            setInitialPosition(0);
            m_pagesAreRed = curentEDgeIsRed;
            // Writes back the content of page lastPage (or page 0), now placed at page 0 with the
            // empty flag set.
            writeNext(page, true, true);
        }
    }

    //-----------------------------------------------------------------------------

    /**
     * Return the opened file log number.
     *
     * @return the opened file log number, or NO_FILE if no file is opened
     */
    long getLogNum()
    {
        return m_logNum;
    }

    //-----------------------------------------------------------------------------

    /**
     * Return the current page number that is being used in the file numbers from 0
     */
    long getCurrentPageNum()
    {
        // Integer division. Example: with 8192-byte pages, position 24576 gives page 3.
        return m_currentPos / LogPage.PAGE_LENGTH;
    }

    //-----------------------------------------------------------------------------

    /**
     * Open a log file.
     *
     * @param logNum The log number of the opened file.
     * @param openMode The open mode of the file that may be rw or rwd or rws
     * @param fileMaxSize The preallocate length of the new created file.
     */
    void open(long logNum, String openMode, int fileMaxSize)
            throws IOException
    {
        openInternal(logNum, openMode, fileMaxSize, false, false);
        // m_currentPos now a meaningful value
        m_currentPos = m_file.length();
    }

    //-----------------------------------------------------------------------------

    /**
     * Set the position pointing to the beggining of the pageNum page.
     *
     * @param pageNum The page where to set the position.
     */
    void setInitialPosition(long pageNum)
            throws IOException
    {
        // The multiply is done in long, so large page numbers do not overflow int.
        m_currentPos = pageNum * LogPage.PAGE_LENGTH;
        m_file.seek(m_currentPos);
    }

    //-----------------------------------------------------------------------------

    /**
     * Write a page content to the current position pointer of the file.
     *
     * @param page The page to be write
     * @param finalWrite True if this is the final write of the page.
     *                   In that case the position pointer is update to
     *                   the begining of the next page,otherwise it stays the
     *                   same.
     */
    void writeNext(LogPage page, boolean finalWrite, boolean emptyFileFlag)
            throws IOException
    {
        // The flags are set in the caller's buffer before the write, so the page object is changed
        // by this call.
        page.setFileEmpty(emptyFileFlag);
        page.setPageColor(m_pagesAreRed);

        // The write goes to the file pointer, which is expected to equal m_currentPos;
        // setInitialPosition, read and the seek after a non-final write all keep them equal.
        writeUnInterrupted(m_currentPos, page.getBuffer());

        // A non-final write leaves the page in place so it can be rewritten; the seek moves the
        // pointer back over the bytes just written.
        if (finalWrite)
            m_currentPos += LogPage.PAGE_LENGTH;
        else
            m_file.seek(m_currentPos);
    }


    //-----------------------------------------------------------------------------

    private void writeUnInterrupted(long position, byte[] data)
            throws IOException
    {
        // The write is retried from the same position until it finishes without
        // InterruptedIOException. There is no retry limit.
        boolean interrupted = false;
        do
        {
            interrupted = false;
            try
            {
                m_file.write(data);
            }
            catch (InterruptedIOException e)
            {
                interrupted = true;
                // After interrupted all open channels is closed, and the
                // pointer position is lost
                m_file.seek(position);
            }
        } while (interrupted);
    }

    //-----------------------------------------------------------------------------

    private void readUnInterrupted(long position, byte[] buffer)
            throws IOException
    {
        boolean interrupted = false;
        do
        {
            interrupted = false;
            try
            {
                // The seek is inside the loop because an interruption loses the file pointer, so
                // every retry must seek again.
                m_file.seek(position);
                // The byte count returned by read is not checked, so a short read leaves the rest
                // of the buffer as it was.
                m_file.read(buffer);
            }
            catch (InterruptedIOException e)
            {
                interrupted = true;
                // After interrupted all open channels is closed, and the
                // pointer position is lost
            }
        } while (interrupted);
    }

    //-----------------------------------------------------------------------------

    /**
     * Read into page the content of the given pageNum page.
     *
     * @param page The page where the data from the log will be located.
     * @param pageNum The page number to read. The number is based on the
     *                page 0  been the beggining of the log. The LogNumber==0
     *                is not associated with the page numbers.
     */
    void read(LogPage page, long pageNum)
            throws IOException
    {
        // Page 0 starts at byte 0. The multiply is done in long.
        long position = pageNum * LogPage.PAGE_LENGTH;

        readUnInterrupted(position, page.getBuffer());
        // After a read, move the current position to its previous position.
        m_file.seek(m_currentPos);
    }

    //-----------------------------------------------------------------------------

    void close()
            throws IOException
    {
        // Calling close() twice does nothing the second time.
        if (m_file == null)
            return;
        m_file.close();

        // set to nonsense values
        m_logNum = NO_FILE;
        m_currentPos = 0;
        m_file = null;
    }

    //-----------------------------------------------------------------------------

    boolean sync()
            throws IOException, SyncFailedException
    {
        // When the file was opened in rwd mode and preallocated, m_syncNeeded is false. The return
        // value tells the caller whether a sync was asked for.
        m_file.sync(m_syncNeeded);
        return m_syncNeeded;
    }

    //-----------------------------------------------------------------------------
    // Private methods
    //-----------------------------------------------------------------------------

    private File logNumToFile(long num)
    {
        return logNumToFile(m_dbDir, num);
    }

    //-----------------------------------------------------------------------------

    private static File logNumToFile(File dbDir, long num)
    {
        // Example: log number 12 maps to file "LOG12" inside dbDir.
        return new File(dbDir, "LOG" + num);
    }

    //-----------------------------------------------------------------------------

    private void openInternal(long logNum, String mode, int fileMaxSize,
                              boolean newLog, boolean defaultIsRed)
            throws IOException
    {
        // file to open
        File logFile = logNumToFile(logNum);
        // Set before the file is opened, so if the constructor throws, m_logNum is not NO_FILE
        // while m_file stays null.
        m_logNum = logNum;

        // create a new file is necesary
        if (!logFile.exists())
            mode = "rw";

        // true if the file is preallocated
        boolean preAllocated = false;

        // Decided before the mode is forced to "rw" for a missing file, so a new file in rwd mode
        // takes the reopen path below.
        boolean rwdMode = mode.equals("rwd");
        m_syncNeeded = rwdMode ? false : true;

        // open file and determine type.
        m_file = new BufferedRandomAccessFile(logFile, mode,
                                    LogPage.PAGE_LENGTH*LOG_FILE_BUFFER_IN_LOG_PAGE_UNITS);
        LogPage page = new LogPage();
        // A zero-length file has no page 0 to read, so the page keeps its zeroed buffer.
        long fileLength = m_file.length();
        if (fileLength > 0)
            read(page, 0);

        // Only a file of exactly fileMaxSize bytes counts as preallocated. A shorter or longer
        // file takes its colour from page 0 instead.
        if (fileLength == fileMaxSize)
        {
            preAllocated = true;

            // log reuse
            if (!page.fileIsEmpty() && newLog)
                throw new IOException("Tried to reuse the non empty log file " + logNum);

            // determine real pages colors for a preallocated log file.
            // For existing logs, we set the file color to match the color at the edge, as we rotate the file
            // until we find an empty spot, all the other colors are the same at the beginning of the file
            m_pagesAreRed = newLog ?  !page.pageIsRed() : page.pageIsRed();
        }
        else if (fileLength > 0)
        {
            // determine color from first page
            m_pagesAreRed = page.pageIsRed();
        }
        else
            // determine real pages colors for a empty log file
            m_pagesAreRed = defaultIsRed;

        // if the mode is "rwd" and the file was not preallocated, we close it, and reopen it
        // in "rw" mode, so the file needs to be synced
        if (rwdMode && !preAllocated)
        {
            // Growing a file in rwd mode syncs on every write, so a file that is not preallocated
            // is reopened in rw mode and synced explicitly.
            m_file.close();
            m_file = new BufferedRandomAccessFile(logNumToFile(logNum), "rw",
                                    LogPage.PAGE_LENGTH*LOG_FILE_BUFFER_IN_LOG_PAGE_UNITS);
            m_syncNeeded = true;
        }
    }
}
