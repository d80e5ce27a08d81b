/*
 * Tracks the total byte size of blob files kept under the host directory's _MFArchive folder and
 * deletes files to keep that total under a maximum. Each file is keyed by its path with the
 * archive prefix stripped, and its size sits in a map that is serialized to archive_list after
 * every change and read back by the constructor, so sizes survive a restart. Callers register
 * files with addFile, flag files with markInUse so makeRoom skips them, call makeRoom before
 * storing a file, and call addRoom when a cached file is dropped.
 */
package com.bradetec.mf.framework.agent.cache.impl;

import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class BlobStorageSizeManager
{
    /**
     * Sum of all sizes in m_fileList, kept in step by addFile, makeRoom and addRoom, and rebuilt
     * by initFileList on load.
     */
    private long m_cacheSize = 0;
    /**
     * Upper bound in bytes; zero means no limit, so makeRoom deletes nothing.
     */
    private long m_maxCacheSize = 0;
    private HashMap<String, Long> m_fileList;
    private File m_fileListFile;
    /**
     * Stripped names that makeRoom must not delete; held only in memory, so it starts empty on
     * each construction.
     */
    private HashSet<String> m_inUse;
    /**
     * Keeps the too-small warning to at most one print per instance.
     */
    private boolean spaceWarningLogged = false;
    private int m_fileNamesPrefixLength;
    private String m_fileNamePrefix = "";

    private static final String FILE_LIST_FILE = "archive_list";

    private boolean DEBUG = false;

    BlobStorageSizeManager(String hostDirName, String domainName, String dataDirName, String password, boolean doSync, long maxSize)
    throws PersistentCacheException
    {

        // Length of hostDirName plus separator plus "_MFArchive": a host of "/c" gives 2 + 1 + 10
        // = 13, so "/c/_MFArchive/x" is stored as "/x" with its leading separator kept.
        this.m_fileNamesPrefixLength = hostDirName.length()
            + "_MFArchive".length() + 1; // 1 is for the path separator
        this.m_fileNamePrefix = hostDirName + System.getProperty("file.separator") +
            "_MFArchive";

        m_maxCacheSize = maxSize;

        if (DEBUG)
            System.out.println("Initializing BlobStorageSizeManager, maxSize == " + maxSize);

        m_fileListFile = new File(hostDirName, FILE_LIST_FILE);

        // If the file list file exists, read the existing list
        if (m_fileListFile.exists())
        {
            // Loading also rebuilds m_cacheSize from the stored sizes.
            initFileList();
        }
        else // start with a newly created empty cache
        {
            // the file list is persisted across container restarts
            m_fileList = new HashMap<String, Long>();
        }

        // m_inUse is not persisted
        m_inUse = new HashSet<String>();
    }


    void markInUse(String fileName)
    {
        if (DEBUG)
            System.out.println("BlobStorageSizeManager.markInUse " + fileName);
        synchronized (m_inUse)
        {
            // add file name (after removing the prefix) to cache
            m_inUse.add(removeFileNamePrefix(fileName));
        }
    }


    /**
     * Replacing an existing key adds the new size and subtracts the old, so a 100-byte entry
     * re-added at 150 raises the total by 50.
     */
    void addFile(String fileName, long size)
        throws PersistentCacheException
    {
        Long oldSize = m_fileList.put(removeFileNamePrefix(fileName), new Long(size));
        m_cacheSize += size;

        if (oldSize != null)
            m_cacheSize -= oldSize.longValue();

        persistFileList();

        if (DEBUG)
            System.out.println("BlobStorageSizeManager.addFile " + fileName +
                ", size " +size +
                ", new cache size " + m_cacheSize);
    }


    private void initFileList()
        throws PersistentCacheException
    {
        if (DEBUG)
            System.out.println("BlobStorageSizeManager.initFileList from file: "
                    + m_fileListFile);

        try
        {
            BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(m_fileListFile));

            ObjectInputStream inS = new ObjectInputStream (fileIn);

            m_fileList = (HashMap<String, Long>)inS.readObject();

            if (DEBUG)
                System.out.println("BlobStorageSizeManager.initFileList, read the file list from the stream");

            fileIn.close();

            Long size;

            for (Object o : m_fileList.values())
            {
                size = (Long)o;
               m_cacheSize += size.longValue();
            }

            if (DEBUG)
                System.out.println("BlobStorageSizeManager.initFileList, the size of the re-constructed cache in bytes == " + m_cacheSize);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any read or cast failure, such as a damaged archive_list, makes construction fail
            // with PersistentCacheException.
            throw new PersistentCacheException(e.toString(), e);
        }
    }


    private void spaceExceeded()
    {
        if (!spaceWarningLogged)
        {
            System.out.println(ContainerUtil.createLogMessage(null, "Persistent cache size is too small. You must increase the current size of " +
                                    m_maxCacheSize + " bytes", 2));
            spaceWarningLogged = true;
        }
    }

    /**
     * Free enough space to store a file of the desired size
     * @param size the size of the file for which to make room
     */
    void makeRoom(long size)
        throws PersistentCacheException
    {
        ArrayList<String> deletionList = new ArrayList<String>();

        // Unlimited size; no need to delete files
        if (m_maxCacheSize == 0)
            return;

        if (DEBUG)
        {
            System.out.println("BlobStorageSizeManager.makeRoom " + size + ", printing all files in use");
            for (String fn : m_inUse) {
				System.out.println(fn);
			}
        }

        // Candidates are taken in the map's hash iteration order, not by age or use.
        Iterator<String> files = m_fileList.keySet().iterator();

        while (files.hasNext() &&
                ((size + m_cacheSize) > m_maxCacheSize))
        {
            String deleteCandidateName = null;
            while (deleteCandidateName == null && files.hasNext())
            {
                String fn = files.next();
                if (!m_inUse.contains(fn))
                {
                    deleteCandidateName = fn;
                    break;
                }
            }

            // Every remaining name is in use, so the new file cannot fit; the warning is logged
            // and the loop stops.
            if (deleteCandidateName == null)  // no file names left and new file still doesn't fit
            {
                spaceExceeded ();
                break;
            }

            if (DEBUG)
                System.out.println("BlobStorageSizeManager.makeRoom deleting the physical file " + deleteCandidateName);

            // this "archive" refers to the container storage file
            deleteArchiveFile(deleteCandidateName);
            deletionList.add(deleteCandidateName);
            // With a max of 1000, a total of 900 and a size of 300, files are deleted until the
            // total is at most 700.
            m_cacheSize -= m_fileList.get(deleteCandidateName).longValue();
        }

        // Entries are removed only after iterating, because removing from m_fileList while its
        // keySet iterator is live would throw ConcurrentModificationException.
        if (!deletionList.isEmpty()) {
            for (String fn : deletionList) {
                m_fileList.remove(fn);
            }
            persistFileList();
        }

        // Also reached when the names ran out before enough was freed.
        if ((size + m_cacheSize) > m_maxCacheSize)
            spaceExceeded();

    }

    /**
     * Drops a file's entry and its bytes, looked up by canonical path; a file not in the list
     * changes nothing.
     */
    void addRoom(File cachedFile)
        throws PersistentCacheException
    {
        String fileName = removeFileNamePrefix(ConfigCache.getCanonicalPath(cachedFile));
        Long fileSize =  m_fileList.get(fileName);

        if (fileSize != null)
        {
            if (DEBUG)
                System.out.println("BlobStorageSizeManager.addRoom removing "+fileName+" and subtracting "+fileSize+" bytes from the size");
            m_fileList.remove(fileName);
            m_cacheSize -= fileSize.longValue();
            persistFileList();
        }
    }


    /**
     * Precondition: fileName starts with the archive prefix; a string shorter than the prefix
     * length throws StringIndexOutOfBoundsException.
     */
    private String removeFileNamePrefix(String fileName)
    {
        return fileName.substring(m_fileNamesPrefixLength);
    }


    /**
     * Rebuilds the full path from a stripped name, inserting a separator only when the name does
     * not already begin with one.
     */
    private void deleteArchiveFile(String deleteThis)
    {
    	File deleteFile;
		if (deleteThis.startsWith(System.getProperty("file.separator")))
		{
			deleteFile = new File(m_fileNamePrefix + deleteThis);
		}
		else
		{
			deleteFile = new File(m_fileNamePrefix + System.getProperty("file.separator") + deleteThis);
		}

        if (DEBUG)
            System.out.println("BlobStorageSizeManager.deleteArchiveFile file == " + deleteFile.getAbsolutePath());

        // Children are deleted first, recursively through their stripped names, because
        // File.delete does not remove a non-empty directory.
        if (deleteFile.isDirectory())
        {
            String[] files = deleteFile.list();
            for (int i = 0; i < files.length; i++)
            {
                deleteArchiveFile(deleteThis + System.getProperty("file.separator") + files[i]);
            }
            deleteFile.delete();
        }
        else
        {
            boolean deleted = deleteFile.delete();
            if (DEBUG)
                System.out.println("BlobStorageSizeManager.deleteArchiveFile " + deleteThis + " deleted == " + deleted);
        }
    }


    private void persistFileList()
            throws PersistentCacheException
    {
        if (DEBUG)
        {
            System.out.println("BlobStorageSizeManager.persistFileList");
        }
        try
        {
            // Overwrites archive_list with the serialized map; I/O errors surface as
            // PersistentCacheException.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(m_fileListFile));
            oos.writeObject(m_fileList);
            oos.close();
        }
        catch (IOException e)
        {
            throw new PersistentCacheException(e.toString(), e);
        }
    }
}
