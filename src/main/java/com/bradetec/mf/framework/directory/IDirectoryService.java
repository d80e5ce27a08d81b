package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The directory service engine: the configuration store of a domain on its storage (fs or pse).
 * It serves both the admin (storage names) and the file system (logical names) interfaces;
 * the members below are those the DS component and the tools use beyond them.
 * Instances come from DirectoryServiceFactory.
 */
public interface IDirectoryService
    extends IDirectoryAdminService, IDirectoryFileSystemService, IDirectoryCacheService, IContainerlessDS
{
    // opening, closing, tracing

    /**
     * @param flush false when the container goes down at once: the storage is closed without
     *              waiting for the pending work
     */
    public void close(boolean flush) throws DirectoryServiceException;

    /**
     * The mask is a sum of IDebuggingMasks bits. TRACE_STARTUP | TRACE_UPDATES gives 48, and code
     * tests a bit with & as DistributedLockManager does with TRACE_ALL_ACCESS.
     */
    public void setTraceMask(int traceMask);

    // change notifications

    public INotificationConsumer subscribeAll(IArrayElementNotificationListener listener);

    public void subscribeNaming(INamingListener listener);

    public boolean areNotificationsSuspended(String path);

    public boolean isFSInterfaceInUse();

    public IBasicElement[] translateElementsToLogical(IBasicElement[] elements);

    // configuration reloads (validators, handlers, authentication domains, types)

    public void newTriggerValidator();

    public void newDSHandlers();

    public void newAuthenticationDescriptor(IElement descriptor);

    public String[] getExternalDomainsDescriptors() throws DirectoryServiceException;

    public void setHierarchicalTypes(HashMap hierarchicalTypes) throws DirectoryServiceException;

    // reads

    public IElement getElementByLogicalName(String logicalName) throws DirectoryServiceException;

    public HashMap getStorageToLogicalMap();

    public HashMap getUpdatedLogicalNames(HashMap logicalNames) throws DirectoryServiceException;

    public boolean isHandlerPath(String path);

    /**
     * forUpdate is a Boolean here but a boolean in getBlob and getFSBlob, so only this call
     * accepts null.
     */
    public IBlob getEntireBlob(String path, Boolean forUpdate) throws DirectoryServiceException;

    /**
     * getBlob and getFSBlob read from an offset into the blob, matching the offset and last flag
     * that appendBlob and appendFSBlob take when writing.
     */
    public IBlob getBlob(String path, boolean forUpdate, int offset) throws DirectoryServiceException;

    public IBlob getFSBlob(String path, boolean forUpdate, int offset) throws DirectoryServiceException;

    public ArrayList<HashMap> listFSAll(String folderPath, boolean getFolders, boolean getElements, String extension)
        throws DirectoryServiceException;

    public IDirElement getDomainElement(Boolean forUpdate) throws DirectoryServiceException;

    // cache reconciliation of the containers

    public long getBackupTimestamp();

    public IDirElement[] getUpdatedList(IElementIdentity[] identities, HashMap deletedConfs, long callerBackupVersion)
        throws DirectoryServiceException;

    public IDirElement[] getNewElements(String dirName, IElementIdentity[] identities) throws DirectoryServiceException;

    public IDirElement[][] getCacheElements(long callerBackupVersion, IElementIdentity[] identities, HashMap deletedConfs,
                                            String[] dirNames) throws DirectoryServiceException;

    // writes

    public void appendBlob(IBasicElement element, byte[] blob, int offset, boolean last, IDeltaView view)
        throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Unlike appendBlob, this takes no IDeltaView.
     */
    public void appendFSBlob(IBasicElement element, byte[] blob, int offset, boolean last)
        throws DirectoryServiceException, VersionOutofSyncException;

    public void setDomainElement(IDeltaDirElement delta) throws DirectoryServiceException;

    /**
     * @param context the context of the calling component (null outside a container)
     */
    public INextVersionToken executeTransaction(IDSTransaction transaction, IComponentContext context)
        throws DirectoryServiceException, VersionOutofSyncException;

    // management permissions

    public boolean isPermissionsCheckingEnabled();

    public String getPermissionsPath(String path);

    public void setManagementPermissions(String[] elementPaths, String methodName, IManagementPermission[][] permissions,
                                         IComponentContext context) throws DirectoryServiceException;

    /**
     * The overloads differ only in principals. Of the permission calls, only the remove and get
     * calls take the check flag; setManagementPermissions has none.
     */
    public void removeManagementPermissions(String[] elementPaths, String methodName, String[][] principals,
                                            IComponentContext context, boolean check) throws DirectoryServiceException;

    public void removeManagementPermissions(String[] elementPaths, String methodName, IComponentContext context,
                                            boolean check) throws DirectoryServiceException;

    public IManagementPermission[][] getManagementPermissions(String[] elementPaths, String methodName,
                                                              IComponentContext context, boolean check)
        throws DirectoryServiceException;

    public void removeAllManagementPermissions() throws DirectoryServiceException;

    public void setDefaultManagementPermissions() throws DirectoryServiceException;
}
