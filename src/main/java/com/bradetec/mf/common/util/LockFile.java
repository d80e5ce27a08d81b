/*
 * Guards a file path with an exclusive O/S lock held through a RandomAccessFile channel, so a
 * second process, or a second LockFile in this JVM, cannot take it while it is held. lock() opens
 * the file and tries the lock without blocking, and unlock() deletes the file before releasing.
 * Both methods share m_raf and m_fileLock under the instance monitor, and cleanup() returns both
 * fields to null.
 */
package com.bradetec.mf.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.logging.Logger;

/**
 * Provide lock file functionality using an O/S file lock held by this
 * java process.
 */
public class LockFile
{
    private final File m_lockFile ;

    private RandomAccessFile m_raf ;
    private FileLock m_fileLock ;

    private static final Logger log = Logger.getLogger(LockFile.class.getName());

    public LockFile( String filePath )
    {
        m_lockFile = new File(filePath);
    }

    public synchronized boolean lock()
    {
        // m_raf stays non-null only while a lock is held, so a repeated call reports success
        // without locking again.
        if( m_raf != null ) return true ;

        try
        {
            m_raf = new RandomAccessFile(m_lockFile,"rw");
            m_fileLock = m_raf.getChannel().tryLock();
            return m_fileLock != null;
        }
        catch ( IOException|OverlappingFileLockException e )
        {
            log.warning("Unable to lock file: " + m_lockFile.getAbsolutePath());
            return false;
        }
        finally
        {
            // Runs on every failed path, including a null result from tryLock when another process
            // holds the lock, so the handle is closed and m_raf reset.
            if( m_fileLock == null ) cleanup();
        }
    }

    public synchronized void unlock()
    {
        try
        {
            // Only the holder removes the file, and does so while the lock is still held.
            if( m_fileLock != null ) m_lockFile.delete();
        }
        finally
        {
            cleanup();
        }
    }

    private void cleanup()
    {
        try
        {
            if( m_fileLock != null )
            {
                m_fileLock.release();
            }
        }
        catch ( IOException e )
        {
            log.warning("Unable to release lock: " + m_lockFile.getAbsolutePath());
        }
        finally
        {
            try
            {
                if( m_raf != null )
                {
                    m_raf.close();
                    m_raf = null;
                }
            }
            catch ( IOException e )
            {
                // safe to ignore
            }
            m_fileLock = null;
        }
    }
}
