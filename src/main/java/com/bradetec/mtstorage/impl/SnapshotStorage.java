/*
 * Wraps a private Storage rooted in a snapshot subdirectory of a host directory. open wipes
 * whatever that directory still holds, opens a fresh storage there with a fixed parameter map, and
 * begins one transaction that getTransaction hands out for the snapshot's writes. getBTreeManager
 * exposes that storage's B-tree manager, and close destroys the storage. open must run first,
 * since m_storage and m_transaction stay null until then.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

// This class encapsulate an EXCLUSIVE Storage instance to execute a static snapshot
// operation
final class SnapshotStorage
{
    /**
     * Subdirectory name under the host directory that open wipes and reuses.
     */
    static String SNAPSHOT_DIR = "snapshot";

    private Long                    m_transaction;
    private Storage                 m_storage;


    // - initialize the snapshot storage.
    //      cleanup snapshot directory
    //      start begin transaction
    void open(File hostDir) throws IOException
    {
        File snapshotDir = new File(hostDir, SNAPSHOT_DIR);
        // Wiping first means each open starts from an empty directory; delete results are ignored,
        // so a failed removal goes unreported.
        cleanup(snapshotDir);

        m_storage = new Storage();

        HashMap parameters = new HashMap();
        {
            // do not write log
            parameters.put("NO_LOGGING", Boolean.TRUE);
            parameters.put("NO_CHECKPOINT", Boolean.TRUE);
            parameters.put("ASYNC_PAGE_WRITING", Boolean.FALSE);
            parameters.put("SNAPSHOT_STORAGE_PARAMETER", Boolean.TRUE);

            // tune cache

            parameters.put("INDEX_CACHE_SIZE", new Integer(1));
            parameters.put("BLOBS_CACHE_SIZE", new Integer(1));
            parameters.put("HEADERS_CACHE_SIZE", new Integer(1));

            parameters.put("FREE_PAGES_CACHE_SIZE", new Integer(500));
            parameters.put("BTREE_CACHE_SIZE", new Integer(500));
            parameters.put("WRITE_DIRTY_PAGES_THRESHOLD", new Integer(1000));
        }

        m_storage.open(snapshotDir.getAbsolutePath(), true, parameters);

        // the transaction used for every update in the snapshot storage
        m_transaction =  m_storage.begin();
    }

    Long getTransaction()
    {
        return m_transaction;
    }

    void close()
    {
        try {
            // Any IOException from destroy is swallowed, so close never throws it.
            m_storage.destroy();
        } catch (IOException ignored) {
        }
    }

    BTreeManager getBTreeManager() throws IOException
    {
        return (BTreeManager)m_storage.getBTreeManager();
    }

    /**
     * Depth-first delete: a plain file is removed at once, a directory is emptied by recursion
     * before it is removed, and a missing path returns with nothing done.
     */
    private static void cleanup(File file)
    {
        if (!file.exists()) {
            return;
        }

        if (!file.isDirectory()) {
            file.delete();
            return;
        }

        File [] files = file.listFiles();

        for (int i = 0; i < files.length; i++) {
            cleanup(files[i]);
        }

        file.delete();
    }
}
