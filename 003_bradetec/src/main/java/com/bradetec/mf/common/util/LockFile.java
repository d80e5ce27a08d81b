package com.bradetec.mf.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Inter-process locking of a file mechanism.
 * 
 * On systems other than Windows, an NIO file lock is used where available,
 * otherwise the creation of a java.io.File.
 * 
 * On Windows, a different technique is used involving 2 java.io.File instances.
 * The 1st file is the lock file and used by all processes to downlevel the lock mechanism to a file on the O/S.
 * The 2nd file is used as a monitor to control serialization of all access.
 */
public class LockFile {
    private File m_lockFile;
    private File m_processFile;
    private RandomAccessFile m_raf;
    /**
     * Holds the FileLock as a plain Object so that this class never refers to NIO types directly.
     */
    private Object m_fileLock;              // only used when using NIO
    
    private static boolean m_canUseNIO = false;
    private static boolean m_isWindowsOS = false;

    //
    // initialization tasks
    //
    static {
        // check if NIO is available
        try {
            // attempt to load a NIO class
            // will use this to decide which approach to use
            Class.forName("java.nio.channels.FileLock");
            // NIO is used only where FileLock loads; otherwise creating the file is the only lock.
            m_canUseNIO = true;
        }
        catch (Throwable t) {
            m_canUseNIO = false;
        }
        
        // determine if running on Windows
        m_isWindowsOS = (File.pathSeparatorChar == ';');
        
    }
    
    
    /**
     * Construct a lock file instance
     * @param file_name the name of the file to lock
     */
    public LockFile(String file_name) {
        m_lockFile = new File(file_name);
        // The .tmp file acts as a short-lived mutex around creating and deleting the lock file.
        m_processFile = new File(file_name + ".tmp");
    }
    
    /**
     * Lock the file.
     * If this is turns true, the file is now locked for use by this process.
     * If this returns false, the file is locked for use by another process.
     * 
     * This uses NIO on JVMs where this is available.
     * On Windows systems, it attempts to down level to the Windows operating system
     * @return boolean true if the file is locked
     */
    public synchronized boolean lock() {
        // if this process has already locked the file, return true
        if (m_raf != null) return true;

        // Returns early only when m_raf is open; in the non-NIO branch m_raf stays null, so a
        // repeat call tries to create the file again.
        if (m_isWindowsOS) {
            boolean createdProcessFile = false;
            try {
                // serialize process level
                // check to see if there is a temp file, in which case we return false
                if (m_processFile.exists()) return false;
                
                // if a new file was not successfully created, then return false
                if (!(createdProcessFile = m_processFile.createNewFile())) return false;
                
                // delete the old lock file if it is there
                m_lockFile.delete();
                
                // if the new lock file already exists, return false
                if (m_lockFile.exists()) return false;

                // create lock file
                try {
                    if (!m_lockFile.createNewFile()) return false;
                    
                } catch (IOException exc) {
                    // creation failed, return false for this
                    return false;
                }
                try {
                    // attempt to open the lockedFile -- this should be good, otherwise something is wrong and return false
                    m_raf = new RandomAccessFile(m_lockFile, "rw");
                    // return true... file is locked and open
                    return true;
                }
                catch (FileNotFoundException fnfe) {
                    // this should never happen because we created it above
                    return false;
                }
            }
            catch (IOException ioexcept) {
                // do nothing, fall through and return false
                return false;
            } finally {
                // now we can release the temp lock file, only if this process created it
                if (createdProcessFile) m_processFile.delete();
            }
        }
        
        else if (m_canUseNIO) {
            // On failure m_raf is not kept open, because the finally block below runs cleanup.
            try {
                // open lock file
                m_raf = new RandomAccessFile(m_lockFile, "rw");
                // get file lock using an FileChannel.tryLock()
                try {
                    // use reflection so that this class does not directly reference
                    // the NIO classes, call : return m_raf.getChannel().tryLock();
                    Class c = m_raf.getClass();

                    // get the return value of FileChannel type
                    Method m1 = c.getMethod("getChannel");
                    Object ch = m1.invoke(m_raf);
                    
                    // get the return value of FileLock type
                    c = ch.getClass();
                    Method m2 = c.getMethod("tryLock");
                    // tryLock returns null when another process holds the lock, and throws if this
                    // JVM already holds an overlapping lock.
                    m_fileLock = m2.invoke(ch);
                    
                    // check if m_fileLock not null
                    return (m_fileLock != null);
                }
                catch (InvocationTargetException exc) {
                    // An IOException from the channel simply means the lock was not obtained, so
                    // it is not printed.
                    if (!(exc.getTargetException() instanceof IOException) )
                        exc.getTargetException().printStackTrace();
                    // indicate it was NOT successful
                    return false;
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    return false;
                }
                finally {
                    if (m_fileLock == null) {
                        // clear stuff if not set
                        cleanup();
                    }
                }
            }
            // it might be that there is a permissions problem
            catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                return false;
            }
        }
        
        // lock file w/o NIO
        else {
            // if we were able to create the new lock file then this process locked it
            // if the IO fails, then return false because someone else locked it
            try {
                // A file left behind by a process that crashed keeps this lock held until it is
                // removed.
                return ( m_lockFile.createNewFile() );
            }
            catch (IOException exc) {
                // lock failed, file io exception.  This means that it is
                // locked by another process
                return false;
            }
        }
    }
    
    /**
     * Unlock the file so that someone else can acquire the lock.
     */
    public synchronized void unlock() {
        if (m_isWindowsOS) {
            // serialize process level
            while (true) {
                boolean exitWhile = false;
                try {
                    // check to see if there is a temp file, in which case we sleep and retry
                    if (!m_processFile.exists()) {
                        // if a new file was successfully created, we can continue
                        if (m_processFile.createNewFile()) {
                            try {
                                cleanup();
                            } finally {
                                // delete the lock file here so that others will know we are not locked
                                m_lockFile.delete();
                                // now we can release the temp lock file
                                m_processFile.delete();
                            }
                            exitWhile = true;  // this should return unless something went wrong
                        }
                    }
                }
                catch (IOException ioexcept) {
                    // an unexpected error has occurred, sleep and retry
                    ioexcept.printStackTrace();
                }
                
                if (exitWhile)
                    break;
                
                // If we got here then we want to sleep just a little bit and retry
                try {
                    // An interrupt stops the retry loop and is passed on to the caller.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        else {
            try {
                // Only the holder removes the file, and does so while the lock is still held.
                if (m_fileLock != null || !m_canUseNIO) m_lockFile.delete();
            } finally {
                cleanup();
            }
        }
    }
    
    /**
     * consolidate cleanup code
     * 
     * NOTE: this does NOT delete the lock file (m_lockFile), that should be done
     *       after this call through a finally block
     */
    private void cleanup() {
        // The lock is released before the file is closed, and closing in finally happens even if
        // release fails.
        try {
            if (m_fileLock != null) {
                // only set when using NIO
                // use reflection to do so, call : m_fileLock.release();
                Class c = m_fileLock.getClass();
                try {
                    Method m = c.getMethod("release");
                    m.invoke(m_fileLock);
                    // no return value 
                } catch(Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        finally {
            try {
                if (m_raf != null) {
                    // close the file
                    m_raf.close();
                    m_raf = null;
                }
            }
            catch (IOException e) {
                // ignored
            }
            m_fileLock = null;
        }
    }
    
}
