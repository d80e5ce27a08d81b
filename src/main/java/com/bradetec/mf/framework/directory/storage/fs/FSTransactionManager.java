package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Gives the file system storage atomic transactions by an undo journal.
 * <p>
 * While a transaction is open every change is recorded in the transaction file before it is
 * made on disk:
 * <ul>
 *   <li>a new element or directory is recorded by name; undoing it removes the file or the
 *       directory;</li>
 *   <li>an element about to be overwritten or deleted is renamed into the backup directory
 *       (the transaction file's name with "_backup" appended) once per transaction, and its
 *       record names the backup; undoing it renames the backup back;</li>
 *   <li>a deleted directory is recorded by name; undoing it creates the directory again.</li>
 * </ul>
 * Commit empties the transaction file (the commit point) and then removes the backups.
 * Rollback undoes the records from the last to the first. A transaction file found not empty
 * when the storage opens belongs to a transaction that never committed, and is rolled back.
 * <p>
 * Outside a transaction, changes are made directly and nothing is recorded. The transaction file
 * is created by the first transaction only.
 */
public class FSTransactionManager
{
    /**
     * These bytes are stored in the journal. Changing them breaks the recovery of journals already
     * on disk.
     */
    private static final byte NEW_ELEMENT = 1;
    private static final byte DELETED_ELEMENT = 2;
    private static final byte NEW_DIRECTORY = 3;
    private static final byte DELETED_DIRECTORY = 4;

    private static final String BACKUP_DIR_POSTFIX = "_backup";

    private File m_transactionsFile;
    private File m_dataDir;
    private File m_backupDir;
    private boolean m_doSync;

    // open handle on the transaction file, null while the files are closed
    private RandomAccessFile m_journal;

    private boolean m_inTransaction;

    // records of the open transaction, in order
    private ArrayList m_records;

    // names of the elements already saved into the backup directory by this transaction
    private ArrayList m_savedElements;

    private int m_nextBackup;

    /**
     * @param transactionsFile the transaction file
     * @param dataDir the directory that is the root of the entity tree
     * @param doSync if true, the transaction file and the element files are forced to disk
     */
    public FSTransactionManager(File transactionsFile, File dataDir, boolean doSync) throws StorageException
    {
        m_transactionsFile = transactionsFile;
        m_dataDir = dataDir;
        m_backupDir = new File(transactionsFile.getPath() + BACKUP_DIR_POSTFIX);
        m_doSync = doSync;
        m_inTransaction = false;
        m_records = new ArrayList();
        m_savedElements = new ArrayList();
        recover();
    }

    boolean doSync()
    {
        return m_doSync;
    }

    /**
     * Rolls back a transaction that was left unfinished in the transaction file.
     */
    private void recover() throws StorageException
    {
        if (m_transactionsFile.exists() && m_transactionsFile.length() > 0)
        {
            try
            {
                RandomAccessFile journal = new RandomAccessFile(m_transactionsFile, "r");
                try
                {
                    while (true)
                    {
                        byte type = journal.readByte();
                        String name = journal.readUTF();
                        int backup = -1;
                        if (type == DELETED_ELEMENT)
                        {
                            // This must read back exactly what record() writes: a type byte, a UTF
                            // name, and the backup number only for DELETED_ELEMENT.
                            backup = journal.readInt();
                        }
                        m_records.add(new Record(type, name, backup));
                    }
                }
                catch (EOFException e)
                {
                    // end of the journal; a record cut short was never acted on
                }
                finally
                {
                    journal.close();
                }
            }
            catch (IOException e)
            {
                throw new StorageException("Cannot read the transaction file '" + m_transactionsFile.getPath() + "': " + e.toString(), e);
            }
            undo();
            // m_journal is still null here, so the file is opened just for the truncation.
            truncateJournal();
        }
        // Records and backups are cleared even when there was no journal, so a backup directory
        // left by a crash after the commit point is removed.
        m_records.clear();
        clearBackups();
    }

    public synchronized void startTransaction() throws StorageException
    {
        // Transactions do not nest.
        if (m_inTransaction)
        {
            throw new StorageException("A transaction is already in progress.");
        }
        // The first transaction creates the transaction file. openFiles never creates it.
        openJournal();
        m_records.clear();
        m_savedElements.clear();
        m_nextBackup = 0;
        m_inTransaction = true;
    }

    public synchronized void commit() throws StorageException
    {
        if (!m_inTransaction)
        {
            // Commit and rollback without an open transaction do nothing.
            return;
        }
        // emptying the journal is the commit point
        truncateJournal();
        m_inTransaction = false;
        m_records.clear();
        m_savedElements.clear();
        clearBackups();
    }

    public synchronized void rollback() throws StorageException
    {
        if (!m_inTransaction)
        {
            return;
        }
        try
        {
            undo();
            truncateJournal();
        }
        finally
        {
            m_inTransaction = false;
            m_records.clear();
            m_savedElements.clear();
        }
        // This runs only if undo succeeded. When a restore throws, the backups stay on disk.
        clearBackups();
    }

    /**
     * Records a file about to be created for an element or a blob.
     */
    public synchronized void newElement(String name) throws StorageException
    {
        newFile(new File(m_dataDir, name.substring(1)));
    }

    /**
     * Records a file about to be overwritten or deleted: the file is moved into the backup
     * directory, from where a rollback brings it back.
     */
    public synchronized void deleteElement(EntityName name) throws StorageException
    {
        saveFile(new File(m_dataDir, name.getName().substring(1)));
    }

    /**
     * Records a file about to be created (a file of a packed directory holds several elements).
     */
    synchronized void newFile(File file) throws StorageException
    {
        // An existing file is not recorded as new, since undoing the record would delete it.
        if (m_inTransaction && !file.exists())
        {
            record(new Record(NEW_ELEMENT, nameOf(file), -1));
        }
    }

    /**
     * Moves a file about to be overwritten or deleted into the backup directory, once per
     * transaction.
     */
    synchronized void saveFile(File file) throws StorageException
    {
        String name = nameOf(file);
        // Only the first save keeps the content from before the transaction. A file recreated and
        // overwritten later in the same transaction keeps that first backup.
        if (!m_inTransaction || !file.exists() || m_savedElements.contains(name))
        {
            return;
        }
        // mkdir does not create parents, so the directory holding the transaction file must exist.
        if (!m_backupDir.exists() && !m_backupDir.mkdir())
        {
            throw new StorageException("Cannot create the backup directory '" + m_backupDir.getPath() + "'.");
        }
        // Backup names are 0, 1, 2… within one transaction. They cannot collide with older ones,
        // because the backup directory is cleared at every commit, rollback and recovery.
        int backup = m_nextBackup++;
        record(new Record(DELETED_ELEMENT, name, backup));
        // The record is written and synced before the rename, so a crash between the two leaves a
        // record whose backup is missing, which undo skips.
        if (!file.renameTo(new File(m_backupDir, Integer.toString(backup))))
        {
            throw new StorageException("Cannot save '" + name + "' for the transaction.");
        }
        m_savedElements.add(name);
    }

    /**
     * Records a directory about to be created; one that exists already is left out, since the
     * creation fails and a rollback must not remove it.
     */
    public synchronized void newDirectory(String name) throws StorageException
    {
        if (m_inTransaction && !new File(m_dataDir, name.substring(1)).exists())
        {
            record(new Record(NEW_DIRECTORY, name, -1));
        }
    }

    public synchronized void deleteDirectory(String name) throws StorageException
    {
        if (m_inTransaction)
        {
            // The record is written whether or not the directory exists. Undoing it creates the
            // directory in either case.
            record(new Record(DELETED_DIRECTORY, name, -1));
        }
    }

    /**
     * Closes the transaction file; the next transaction opens it again.
     */
    public synchronized void closeFiles() throws StorageException
    {
        if (m_journal != null)
        {
            try
            {
                m_journal.close();
            }
            catch (IOException e)
            {
                throw new StorageException(e.toString(), e);
            }
            m_journal = null;
        }
    }

    public synchronized void openFiles() throws StorageException
    {
        if (m_transactionsFile.exists())
        {
            openJournal();
        }
    }

    /**
     * Rolls back an open transaction and closes the transaction file.
     */
    public synchronized void close() throws StorageException
    {
        // An open transaction is rolled back, never committed, on close.
        rollback();
        closeFiles();
    }

    // the name of a file of the data directory, in the form of an entity name
    private String nameOf(File file)
    {
        // For a data directory /store and file /store/a/b.xml this gives "/a/b.xml". The leading
        // "/" matches the substring(1) used to turn names back into files.
        return "/" + m_dataDir.toURI().relativize(file.toURI()).getPath();
    }

    private void openJournal() throws StorageException
    {
        if (m_journal != null)
        {
            return;
        }
        try
        {
            m_journal = new RandomAccessFile(m_transactionsFile, "rw");
            // New records are appended after any bytes already in the file.
            m_journal.seek(m_journal.length());
        }
        catch (IOException e)
        {
            throw new StorageException("Cannot open the transaction file '" + m_transactionsFile.getPath() + "': " + e.toString(), e);
        }
    }

    private void record(Record record) throws StorageException
    {
        openJournal();
        try
        {
            m_journal.writeByte(record.m_type);
            // writeUTF fails with an IOException for names longer than 65535 bytes in modified
            // UTF-8.
            m_journal.writeUTF(record.m_name);
            if (record.m_type == DELETED_ELEMENT)
            {
                m_journal.writeInt(record.m_backup);
            }
            if (m_doSync)
            {
                // Syncing each record makes it reach the disk before the change it describes.
                m_journal.getFD().sync();
            }
        }
        catch (IOException e)
        {
            throw new StorageException("Cannot write the transaction file: " + e.toString(), e);
        }
        m_records.add(record);
    }

    private void truncateJournal() throws StorageException
    {
        try
        {
            if (m_journal != null)
            {
                m_journal.setLength(0);
                if (m_doSync)
                {
                    // Syncing the truncation makes the commit durable.
                    m_journal.getFD().sync();
                }
            }
            else if (m_transactionsFile.exists())
            {
                RandomAccessFile journal = new RandomAccessFile(m_transactionsFile, "rw");
                journal.setLength(0);
                journal.close();
            }
        }
        catch (IOException e)
        {
            throw new StorageException("Cannot reset the transaction file: " + e.toString(), e);
        }
    }

    /**
     * Undoes the records from the last to the first.
     */
    private void undo() throws StorageException
    {
        // Reverse order matters. A restored directory is recreated before the elements deleted
        // from it are renamed back into it, and the elements of a new directory are removed before
        // the directory itself.
        for (int i = m_records.size() - 1; i >= 0; i--)
        {
            Record record = (Record)m_records.get(i);
            File file = new File(m_dataDir, record.m_name.substring(1));
            switch (record.m_type)
            {
                case NEW_ELEMENT:
                    file.delete();
                    break;
                case DELETED_ELEMENT:
                    File backup = new File(m_backupDir, Integer.toString(record.m_backup));
                    // no backup means the record was written but the file never moved
                    if (backup.exists())
                    {
                        // The target is removed first, because renameTo may fail when the target
                        // exists.
                        file.delete();
                        if (!backup.renameTo(file))
                        {
                            throw new StorageException("Cannot restore '" + record.m_name + "' from '" + backup.getPath() + "'.");
                        }
                    }
                    break;
                case NEW_DIRECTORY:
                    // The whole tree is removed, including anything created inside the directory.
                    deleteTree(file);
                    break;
                case DELETED_DIRECTORY:
                    // This recreates only the directory. Its former files come back through their
                    // own DELETED_ELEMENT records, undone after this one.
                    file.mkdir();
                    break;
            }
        }
    }

    private static void deleteTree(File file)
    {
        File[] kids = file.listFiles();
        if (kids != null)
        {
            for (int i = 0; i < kids.length; i++)
            {
                deleteTree(kids[i]);
            }
        }
        file.delete();
    }

    private void clearBackups()
    {
        if (m_backupDir.exists())
        {
            deleteTree(m_backupDir);
        }
    }

    private static class Record
    {
        byte m_type;
        String m_name;
        /**
         * This is -1 unless the type is DELETED_ELEMENT.
         */
        int m_backup;

        Record(byte type, String name, int backup)
        {
            m_type = type;
            m_name = name;
            m_backup = backup;
        }
    }
}
