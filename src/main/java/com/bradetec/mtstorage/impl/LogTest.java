/*
 * Benchmarks raw log-style file writing: it empties the target directory, optionally extends each
 * file to its full size first, then times writing every file page by page with the chosen
 * RandomAccessFile open mode and a forced sync every given number of writes, and prints the
 * throughput. The preallocate flag is read twice, once in main to choose the steps and once into
 * m_preAllocate for the report.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class LogTest
{
    // 4MB for each log
    private static long LOG_FILE_SIZE = 4096000;

    private File m_dbDir;
    boolean m_preAllocate;
    private int m_numFiles;
    private int m_pageSize;
    private String m_openMode;
    private int m_numWriteBeforeSync;

    public static void usage() {
        System.out.println("Usage: Must pass 6 args: preallocate(true/false) dirName num-log-files page-size openMode num-writes-before-sync");
    }

    public static void main(String[] args) throws IOException {
        LogTest logTest = new LogTest(args);
        if(args[0].equalsIgnoreCase("true")) {
            logTest.cleanup();
            logTest.createLogs();
        } else {
            logTest.cleanup();
        }
        logTest.writeLogs();
    }

    //--------------------------------------------------------------------------

    LogTest(String[] args) {
        // A missing or unparsable argument, such as too few args or a non-numeric count, prints
        // the usage text and ends the process with status 1.
        try {
            m_preAllocate = args[0].equalsIgnoreCase("true");
            m_dbDir = new File(args[1]);
            m_numFiles = new Integer(args[2]).intValue();
            m_pageSize = new Integer(args[3]).intValue();
            m_openMode = args[4];
            m_numWriteBeforeSync = new Integer(args[5]).intValue();
        } catch (Exception e) {
            usage();
            System.exit(1);
        }
    }

    //--------------------------------------------------------------------------

    public void cleanup()
    {
        // The directory must already exist, because listFiles returns null for a path that is not
        // a directory; every file in it is deleted, not only the log files.
        File[] files = m_dbDir.listFiles();
        for(int i = 0 ; i < files.length ; i++)
            files[i].delete();
    }

    //--------------------------------------------------------------------------

    private void writeLogs() throws IOException
    {
        byte buffer[] = new byte[m_pageSize];
        // Integer division drops any partial page; with a page size of 8192 each file gets
        // 4096000/8192 = 500 writes.
        int pagesPerLog = (int)(LOG_FILE_SIZE/m_pageSize);

        long startT = System.currentTimeMillis();
        for(int i = 0 ; i < m_numFiles ; i++)
        {
            File file = new File(m_dbDir, "log" + i);
            RandomAccessFile randomFile = new RandomAccessFile(file, m_openMode);

            int syncCounter = 0;
            for(int j = 0 ; j < pagesPerLog ; j++)
            {
                randomFile.write(buffer);
                syncCounter++;

                // The counter restarts for each file, so writes left after the last full group are
                // not synced before close; a setting of zero or less never matches and never
                // syncs.
                if (syncCounter == m_numWriteBeforeSync)
                {
                    randomFile.getFD().sync();
                    syncCounter = 0;
                }
            }

            randomFile.close();
        }

        long totalTime = System.currentTimeMillis()-startT;
        long totalBits = (LOG_FILE_SIZE * m_numFiles) * 8;
        System.out.println("\n\nPreallocate " + m_preAllocate);
        System.out.println("Directory " + m_dbDir.getCanonicalPath());
        System.out.println(m_numFiles + " files");
        System.out.println("open mode " + m_openMode);
        System.out.println("Sync every " + m_numWriteBeforeSync);
        System.out.println("Page size " + m_pageSize);
        System.out.println("Test total time, " + totalTime + " millis ");
        // Bits divided by milliseconds times 1000 gives megabits per second; for example, two
        // files (65536000 bits) in 1000 ms print 65.
        System.out.println("Mbits/second  " + totalBits/(totalTime * 1000));
    }

    //--------------------------------------------------------------------------

    private void createLogs() throws IOException
    {
        for(int i = 0 ; i < m_numFiles ; i++)
        {
            File file = new File(m_dbDir, "log" + i);
            RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
            // Extend the file to its full size before the timed writes.
            randomFile.setLength(LOG_FILE_SIZE);
            randomFile.close();
        }
    }
}
