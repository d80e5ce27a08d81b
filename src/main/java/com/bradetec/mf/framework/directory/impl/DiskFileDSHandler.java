package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.AbstractDSHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves the files of a folder on the disk of the directory service (the blob copies folder of
 * the domain) under the logical folder getHandlerName(): each file is an MF_FILE element whose
 * blob is the file's content.
 */
public final class DiskFileDSHandler extends AbstractDSHandler implements IChunkedBlobStreamer
{
    private static final String HANDLER_NAME = "/_MFDiskFiles";
    private static final String FILE_TYPE = "MF_FILE";
    private static final String FILE_RELEASE_VERSION = "100";
    private static final int CHUNK_SIZE = 1000000;

    private File m_root;

    public DiskFileDSHandler(String rootDir)
    {
        m_root = new File(rootDir);
        setHandlerName(HANDLER_NAME);
    }

    /**
     * @return the logical folder the handler serves
     */
    public static String getHandlerName()
    {
        return HANDLER_NAME;
    }

    /**
     * The file of a logical path under the handler's folder.
     */
    private File toFile(String path) throws DirectoryServiceException
    {
        String name = DirectoryService.validateName(path).getName();
        // The "/" in the prefix check refuses sibling names such as "/_MFDiskFilesX"; the handler
        // folder itself maps to m_root.
        if (!name.equals(HANDLER_NAME) && !name.startsWith(HANDLER_NAME + "/"))
        {
            throw new DirectoryServiceException(path + " is not under " + HANDLER_NAME);
        }
        String relative = name.substring(HANDLER_NAME.length());
        // Drops the leading "/" of the remainder, so "/_MFDiskFiles/a/b" becomes the file "a/b"
        // under m_root.
        return relative.length() == 0 ? m_root : new File(m_root, relative.substring(1));
    }

    private static String childPath(String folder, String child) throws DirectoryServiceException
    {
        return DirectoryService.validateName(folder).createKidName(child);
    }

    private IDirElement fileElement(String path, File file) throws DirectoryServiceException
    {
        ElementIdentity id = new ElementIdentity(DirectoryService.validateName(path).getName(), FILE_TYPE, FILE_RELEASE_VERSION);
        // Files keep no version history: each reports version 1 and its modification time as its
        // creation time.
        id.setVersion(1);
        id.setCreationTimestamp(file.lastModified());
        Element element = new Element(id, false);
        try
        {
            IAttributeSet attributes = element.getAttributes();
            attributes.setLongAttribute("LAST_MODIFIED_TIME", new Long(file.lastModified()));
            attributes.setIntegerAttribute("SIZE", new Integer((int)file.length()));
            IAttributeSet system = attributes.createAttributeSet("_MF_SYSTEM_ATTRIBUTES");
            // The element mirrors a file that can change on disk at any time, so it is marked not
            // to be cached.
            system.setBooleanAttribute("DO_NOT_CACHE", Boolean.TRUE);
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString(), e);
        }
        // The element is built afresh on every call, so edits to it would never reach the file.
        element.setReadOnly(true);
        return element;
    }

    /**
     * Folders are listed by name only; files carry an element identity and their type in
     * TOOL_ATTRIBUTES.
     */
    private HashMap entry(String path, File file) throws DirectoryServiceException
    {
        HashMap entry = new HashMap();
        if (file.isDirectory())
        {
            entry.put("_FOLDER_NAME", path);
        }
        else
        {
            entry.put("_ELEMENT_IDENTITY", fileElement(path, file).getIdentity());
            entry.put("TOOL_ATTRIBUTES", "TYPE=" + FILE_TYPE);
        }
        return entry;
    }

    private File[] kids(String folderPath) throws DirectoryServiceException
    {
        File dir = toFile(folderPath);
        if (!dir.isDirectory())
        {
            throw new DirectoryServiceException(folderPath + " is not a folder.");
        }
        File[] kids = dir.listFiles();
        // listFiles returns null on an I/O error; that case gives an empty listing instead.
        return kids == null ? new File[0] : kids;
    }

    public ArrayList listFSAll(String path, boolean getFolders, boolean getElements, String extension)
        throws DirectoryServiceException
    {
        ArrayList result = new ArrayList();
        File[] kids = kids(path);
        for (int i = 0; i < kids.length; i++)
        {
            boolean folder = kids[i].isDirectory();
            // The extension filter applies to files only; folders are kept whenever getFolders is
            // set. A null extension keeps every file.
            if ((folder && getFolders) || (!folder && getElements && (extension == null || kids[i].getName().endsWith(extension))))
            {
                result.add(entry(childPath(path, kids[i].getName()), kids[i]));
            }
        }
        return result;
    }

    public HashMap[] listFSAll(String path) throws DirectoryServiceException
    {
        ArrayList list = listFSAll(path, true, true, null);
        return (HashMap[])list.toArray(new HashMap[list.size()]);
    }

    public HashMap[] listFolders(String path) throws DirectoryServiceException
    {
        ArrayList list = listFSAll(path, true, false, null);
        return (HashMap[])list.toArray(new HashMap[list.size()]);
    }

    public HashMap[] listFSElements(String path) throws DirectoryServiceException
    {
        ArrayList list = listFSAll(path, false, true, null);
        return (HashMap[])list.toArray(new HashMap[list.size()]);
    }

    public HashMap getMetaAttributes(String path) throws DirectoryServiceException
    {
        File file = toFile(path);
        // A missing path gives null rather than an exception; the entry carries the validated
        // name.
        return file.exists() ? entry(DirectoryService.validateName(path).getName(), file) : null;
    }

    public IDirElement getFSElement(String path, boolean forUpdate) throws DirectoryServiceException
    {
        File file = toFile(path);
        // Folders and missing paths give null; only regular files are elements.
        return file.isFile() ? fileElement(path, file) : null;
    }

    public IDirElement getFSElement(String path, boolean forUpdate, boolean getSubclassingDelta)
        throws DirectoryServiceException
    {
        // getSubclassingDelta plays no part for disk files.
        return getFSElement(path, forUpdate);
    }

    public IDirElement[] getFSElements(String path, boolean forUpdate) throws DirectoryServiceException
    {
        ArrayList result = new ArrayList();
        File[] kids = kids(path);
        for (int i = 0; i < kids.length; i++)
        {
            if (kids[i].isFile())
            {
                result.add(fileElement(childPath(path, kids[i].getName()), kids[i]));
            }
        }
        return (IDirElement[])result.toArray(new IDirElement[result.size()]);
    }

    public IElementIdentity getFSIdentity(String path) throws DirectoryServiceException
    {
        IDirElement element = getFSElement(path, false);
        return element == null ? null : element.getIdentity();
    }

    public IBlob getFSBlob(String path, boolean forUpdate) throws DirectoryServiceException
    {
        return getFSBlob(path, forUpdate, 0);
    }

    /**
     * A piece of the file: at most 1000000 bytes from the offset, the element marked PARTIAL or
     * END.
     */
    public IBlob getFSBlob(String path, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        File file = toFile(path);
        if (!file.isFile())
        {
            return null;
        }
        IDirElement element = fileElement(path, file);
        try
        {
            // An offset past the end leaves nothing to read: the chunk is empty and marked END.
            // For a 2500000-byte file, offsets 0 and 1000000 give PARTIAL chunks, and offset
            // 2000000 gives the last 500000 bytes marked END.
            long remaining = Math.max(0, file.length() - offset);
            byte[] chunk = new byte[(int)Math.min(CHUNK_SIZE, remaining)];
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try
            {
                in.seek(offset);
                in.readFully(chunk);
            }
            finally
            {
                in.close();
            }
            // END once this chunk reaches the end of the file, so the caller knows to stop asking
            // for further offsets.
            Blob.markBlobState((Element)element, offset + chunk.length >= file.length() ? IBlob.END : IBlob.PARTIAL,
                               "BLOB_TRANSFER_STATE");
            Blob blob = new Blob(element, chunk, this);
            blob.setLogical(true);
            return blob;
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException("Could not read " + file.getPath() + ": " + e.toString(), e);
        }
    }

    public IBlob getBlob(String path, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        return getFSBlob(path, forUpdate, offset);
    }

    public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException
    {
        return getFSBlob(logicalName, false, 0);
    }

    public void attachFSBlob(IBasicElement element, InputStream blobStream) throws DirectoryServiceException
    {
        File file = toFile(element.getIdentity().getName());
        try
        {
            // The result of mkdirs is ignored: an existing parent is fine, and a real failure
            // shows up when the output stream opens.
            file.getParentFile().mkdirs();
            // An existing file is overwritten from its start.
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = blobStream.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new DirectoryServiceException("Could not write " + file.getPath() + ": " + e.toString(), e);
        }
    }

    public void attachFSBlob(IBasicElement element, byte[] value) throws DirectoryServiceException
    {
        attachFSBlob(element, new java.io.ByteArrayInputStream(value));
    }

    public IElementIdentity deleteFSElement(String path) throws DirectoryServiceException
    {
        File file = toFile(path);
        if (!file.isFile())
        {
            return null;
        }
        // The identity is built before deleting, because lastModified of a file that no longer
        // exists reads 0.
        IElementIdentity id = fileElement(path, file).getIdentity();
        if (!file.delete())
        {
            throw new DirectoryServiceException("Could not delete " + file.getPath());
        }
        return id;
    }

    public void createFolder(String path) throws DirectoryServiceException
    {
        createFolder(path, false);
    }

    public void createFolder(String path, boolean existingOk) throws DirectoryServiceException
    {
        File dir = toFile(path);
        if (dir.isDirectory())
        {
            if (!existingOk)
            {
                throw new DirectoryServiceException(path + " already exists.");
            }
            return;
        }
        // With existingOk, missing parents are created too; without it, the parent must already
        // exist.
        if (!(existingOk ? dir.mkdirs() : dir.mkdir()))
        {
            throw new DirectoryServiceException("Could not create " + dir.getPath());
        }
    }

    public void deleteFolder(String path) throws DirectoryServiceException
    {
        File dir = toFile(path);
        // The root can never be deleted, and File.delete fails on a non-empty folder, so only
        // empty folders below the root go.
        if (dir.equals(m_root) || !dir.isDirectory() || !dir.delete())
        {
            throw new DirectoryServiceException("Could not delete the folder " + path + " (it must be an empty folder).");
        }
    }
}
