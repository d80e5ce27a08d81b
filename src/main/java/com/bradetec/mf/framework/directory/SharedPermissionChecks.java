package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.directory.impl.DiskFileDSHandler;

import java.util.HashMap;

/**
 * The configure permission checks of the directory service's logical (file system style)
 * operations, made through the container's permissions manager before the operation runs: reading
 * needs the read permission (1), writing the write permission (4) and removing the delete
 * permission (16). A folder is checked under its path with a trailing '/'; a new entry is checked
 * as a write into its parent folder. Internal paths (/_MFContext) and the disk file handler's
 * paths are not checked, nor anything while permissions checking is off.
 */
class SharedPermissionChecks
{
    private static final int READ = 1;
    private static final int WRITE = 4;
    private static final int DELETE = 16;

    private IFrameworkComponentContext m_context;
    private IDirectoryService m_ds;

    SharedPermissionChecks(IFrameworkComponentContext context, IDirectoryService ds)
    {
        m_context = context;
        m_ds = ds;
    }

    /**
     * A rename removes the old entry and adds one under the new parent. It therefore needs delete
     * on the old entry and write on the new parent folder.
     */
    void renameCheck(String oldPath, String newPath) throws MFException
    {
        check(entryPath(oldPath), DELETE);
        check(parentFolder(newPath), WRITE);
    }

    void createFolderCheck(String folderPath, boolean existingOk) throws MFException
    {
        check(parentFolder(folderPath), WRITE);
    }

    /**
     * The folder is checked in its trailing-'/' form, whether or not the caller gave the slash.
     */
    void deleteFolderCheck(String folderPath) throws MFException
    {
        check(folder(folderPath), DELETE);
    }

    void setMetaAttributesCheck(String path) throws MFException
    {
        check(entryPath(path), WRITE);
    }

    /**
     * Each element is checked against its own parent folder, one at a time, in array order.
     */
    void createFSElementsCheck(IDirElement[] elements) throws MFException
    {
        for (int i = 0; i < elements.length; i++)
        {
            check(parentFolder(elements[i].getIdentity().getName()), WRITE);
        }
    }

    void updateFSElementCheck(String elementPath) throws MFException
    {
        check(elementPath, WRITE);
    }

    void deleteFSElementCheck(String elementPath) throws MFException
    {
        check(elementPath, DELETE);
    }

    /**
     * A clone reads the source and creates a new entry, hence read on the source and write on the
     * target's parent folder.
     */
    void cloneFSElementCheck(String elementPath, String newElementPath) throws MFException
    {
        check(elementPath, READ);
        check(parentFolder(newElementPath), WRITE);
    }

    void subclassFSElementCheck(String elementPath, String newElementPath) throws MFException
    {
        cloneFSElementCheck(elementPath, newElementPath);
    }

    void attachFSBlobCheck(String elementPath) throws MFException
    {
        check(elementPath, WRITE);
    }

    void appendFSBlobCheck(String elementPath) throws MFException
    {
        check(elementPath, WRITE);
    }

    void detachFSBlobCheck(String elementPath) throws MFException
    {
        check(elementPath, DELETE);
    }

    /**
     * Whether checking is enabled is asked on every call, so switching it on or off applies from
     * the next check.
     */
    private void check(String path, int permission)
    {
        if (path.startsWith("/_MFContext") || path.startsWith(DiskFileDSHandler.getHandlerName()))
        {
            return;
        }
        IPermissionsManager permissionsManager = m_context.getPermissionsManager();
        if (permissionsManager.isPermissionsCheckingEnabled())
        {
            permissionsManager.configurePermissionCheck(m_context, m_ds.getPermissionsPath(path), true, permission);
        }
    }

    /**
     * Example: "/a/b" gives "/a/b/", and "/a/b/" is returned unchanged.
     */
    private static String folder(String path)
    {
        return path.endsWith("/") ? path : path + "/";
    }

    // the folder that holds a new entry at path
    private static String parentFolder(String path) throws DirectoryServiceException
    {
        // Any failure from EntityName, such as a malformed path, becomes a
        // DirectoryServiceException naming the path.
        try
        {
            return folder(new EntityName(path).getParent());
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException("Unable to check permissions for " + path + ": " + e.toString());
        }
    }

    // an existing entry: a folder in its folder form
    private String entryPath(String path) throws MFException
    {
        // A path whose meta attributes hold _FOLDER_NAME is checked in folder form. With no meta
        // attributes it is checked as given.
        HashMap attributes = m_ds.getMetaAttributes(path);
        return attributes != null && attributes.get("_FOLDER_NAME") != null ? folder(path) : path;
    }
}
