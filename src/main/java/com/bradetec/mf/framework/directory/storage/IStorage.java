package com.bradetec.mf.framework.directory.storage;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.ILogger;

import java.io.File;

/**
 * Persistent storage of the directory service: a tree of directories holding elements, each
 * element optionally carrying a blob. Names are full entity paths ("/a/b/c").
 */
public interface IStorage
{
    /**
     * @return the domain this storage holds
     */
    public String getDomain();

    /**
     * Sets the logger for messages, debugging and trace information.
     */
    public void setLogger(ILogger logger);

    /**
     * @return the element with the given name or null if it does not exist
     */
    public IDirElement getElement(EntityName elementName) throws StorageException;

    /**
     * @return the elements stored together with the given one (the element alone when its
     * directory is not packed), or an empty array if it does not exist
     */
    public IDirElement[] getElements(EntityName elementName) throws StorageException;

    /**
     * @return all the elements of the directory
     * @throws StorageException if the directory does not exist
     */
    public IDirElement[] getAllElements(EntityName dirName) throws StorageException;

    /**
     * @return the identities of the elements of the directory
     * @throws StorageException if the directory does not exist
     */
    public IElementIdentity[] listElements(EntityName dirName) throws StorageException;

    /**
     * @return the identities of the sub-directories of the directory, with full names
     * @throws StorageException if the directory does not exist
     */
    public IDirIdentity[] listDirectories(EntityName dirName) throws StorageException;

    /**
     * @return the identities of the sub-directories and of the elements of the directory
     * @throws StorageException if the directory does not exist
     */
    public IIdentity[] listAll(EntityName dirName) throws StorageException;

    /**
     * Deletes an element.
     * @return the identity of the element that was deleted or null if it was not found
     */
    public IElementIdentity deleteElement(EntityName elementName) throws StorageException;

    /**
     * Deletes an element; force lets a storage remove what the regular deletion could not.
     * @return the identity of the element that was deleted or null
     */
    public IElementIdentity deleteElement(EntityName elementName, boolean force) throws StorageException;

    /**
     * Deletes elements of one directory.
     * @return the identities of the elements that were deleted
     */
    public IElementIdentity[] deleteElements(EntityName[] elementNames) throws StorageException;

    /**
     * Creates a directory.
     * @throws ParentDirDoesNotExistException if the parent directory does not exist
     */
    public void createDirectory(EntityName dirName) throws StorageException;

    /**
     * No checked exception is declared, so an implementation must report a name it cannot resolve
     * as false or as an unchecked error.
     */
    public boolean directoryExists(EntityName dirName);

    /**
     * Deletes a directory that holds no elements; does nothing if it does not exist.
     */
    public void deleteDirectory(EntityName dirName) throws StorageException;

    /**
     * Stores an element, replacing any element of that name.
     */
    public void setElement(EntityName elementName, IDirElement element) throws StorageException;

    /**
     * Stores an element, creating its parent directories first if createPath is true.
     */
    public void setElement(EntityName elementName, IDirElement element, boolean createPath) throws StorageException;

    /**
     * Stores elements of one directory, each under the name of its identity.
     */
    public void setElements(IDirElement[] elements, boolean createPath) throws StorageException;

    /**
     * Closes the storage.
     */
    public void close() throws StorageException;

    /**
     * Copies the storage into the given backup location.
     */
    public void backup(String backupDir);

    /**
     * Stores the bytes as the blob of the named entity, replacing any existing blob.
     */
    public void setBlob(EntityName blobName, byte[] blob) throws StorageException;

    /**
     * Appends bytes to a blob: from 0 starts a new blob, any other value must be the current size.
     */
    public void appendBlob(EntityName entityName, byte[] blobBytes, int from) throws StorageException;

    /**
     * @return a file holding the blob's bytes; to be read only
     */
    public File blobToFile(EntityName blobName);

    /**
     * @return the size of the blob in bytes, 0 if there is none
     */
    public long getBlobSize(EntityName blobName) throws StorageException;

    /**
     * @return the first chunk of the blob or null if there is none
     */
    public byte[] getBlob(EntityName blobName) throws StorageException;

    /**
     * @return the given part of the blob or null if there is none
     */
    public byte[] getBlob(EntityName blobName, int offset, int length) throws StorageException;

    /**
     * Removes the blob of the named entity. The file storage also calls this from appendBlob when
     * an append starts at 0 and a blob already exists.
     */
    public void deleteBlob(EntityName blobName) throws StorageException;

    /**
     * Copies the blob of fromBlobName into toBlobName, replacing what toBlobName had.
     */
    public void copyBlob(EntityName fromBlobName, EntityName toBlobName) throws StorageException;

    /**
     * Changes made after this call and before commitTransaction or rollbackTransaction belong to
     * one transaction.
     */
    public void startTransaction() throws StorageException;

    /**
     * Makes the changes of the current transaction permanent.
     */
    public void commitTransaction() throws StorageException;

    /**
     * Cancels the changes of the current transaction.
     */
    public void rollbackTransaction() throws StorageException;

    /**
     * closeFiles and openFiles come as a pair. The file storage passes both straight to its
     * transaction manager.
     */
    public void closeFiles() throws StorageException;

    public void openFiles() throws StorageException;

    /**
     * Ends the storage's transaction management.
     */
    public void closeTransactionManager() throws StorageException;

    /**
     * @return the items of the collection, an empty array if it has none
     * @throws StorageException if the collection does not exist
     */
    public String[] collectionToStringArray(String collectionName) throws StorageException;

    /**
     * Collections are named sets of strings. The file storage supports none of these calls and
     * throws StorageException for each of them.
     */
    public void removeFromCollection(String collectionName, String item) throws StorageException;

    public void removeFromCollection(String collectionName, String[] items) throws StorageException;

    public void addToCollection(String collectionName, String item) throws StorageException;

    /**
     * Creates the collection unless it exists already.
     */
    public void createCollectionIfNotCreated(String collectionName) throws StorageException;
}
