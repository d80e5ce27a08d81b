package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A group of directory service operations that is executed as one unit
 * (IDirectoryFileSystemService.executeTransaction).
 */
public interface IDSTransaction
{
    /**
     * Each add call only queues an operation, and the whole group takes effect when the
     * transaction is executed.
     */
    public void addCreateElement(IDirElement element);

    public void addUpdateElement(IDeltaDirElement delta);

    public void addUpdateElement(IDeltaDirElement delta, boolean doNotUpdateIfEmpty);

    public void addDeleteElement(String name);

    public void addCreateFolder(String name);

    public void addCreateFolder(String name, boolean existingOk);

    /**
     * metaAtrs is a raw HashMap, so this signature does not fix its key and value types.
     */
    public void addSetAttributes(String name, HashMap metaAtrs);

    /**
     * IOException can already be thrown when the blob is attached, not only when the transaction
     * runs.
     */
    public void addAttachBlob(IBasicElement element, InputStream blobStream) throws IOException;
}
