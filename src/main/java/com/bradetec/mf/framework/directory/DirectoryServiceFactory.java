package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.framework.directory.impl.DirectoryService;

import java.util.Hashtable;

/**
 * Opens the directory service of a domain on the storage its environment names.
 * <p>
 * Environment keys:
 * <ul>
 * <li>STORAGE_TYPE_ATTRIBUTE: "PSE_STORAGE" (default) or "FS_STORAGE"</li>
 * <li>HOST_DIRECTORY_ATTRIBUTE: the folder holding the domain folder (default: current folder);
 *     FS_HOST_DIRECTORY_ATTRIBUTE, the older place of it, is used when it is not given</li>
 * <li>PASSWORD: the password that encrypts the storage</li>
 * <li>IS_RESTRICTED_BACKUP (Boolean): a backup that only reads</li>
 * <li>IS_SHARED_STORAGE, CI_FIRST_PHASE (Boolean), _TRACE_MASK (Integer)</li>
 * </ul>
 */
public class DirectoryServiceFactory
{
    public static final String STORAGE_TYPE_ATTRIBUTE = "STORAGE_TYPE_ATTRIBUTE";
    public static final String PSE_STORAGE = "PSE_STORAGE";
    public static final String FS_STORAGE = "FS_STORAGE";
    public static final String HOST_DIRECTORY_ATTRIBUTE = "HOST_DIRECTORY_ATTRIBUTE";
    public static final String FS_HOST_DIRECTORY_ATTRIBUTE = "FS_HOST_DIRECTORY_ATTRIBUTE";
    public static final String PASSWORD_ATTRIBUTE = "PASSWORD";
    public static final String IS_RESTRICTED_BACKUP_ATTRIBUTE = "IS_RESTRICTED_BACKUP";

    private Hashtable m_environment;

    public DirectoryServiceFactory(Hashtable environment)
    {
        // A null environment becomes an empty table, so every key takes its default. The given
        // table is kept, not copied: later changes to it reach services created afterwards.
        m_environment = environment == null ? new Hashtable() : environment;
    }

    /**
     * Opens the directory service outside a container; messages go to the standard streams.
     */
    public IDirectoryService createDirectoryService(String domainName) throws DirectoryServiceException
    {
        return createDirectoryService(domainName, null);
    }

    public IDirectoryService createDirectoryService(String domainName, com.bradetec.mf.common.ILogger logger)
        throws DirectoryServiceException
    {
        // No class loader and no component context outside a container. This is the same as
        // createDirectoryServiceInContainer with null for both.
        return new DirectoryService(m_environment, domainName, logger, null, null);
    }

    /**
     * Opens the directory service of the DS component.
     *
     * @param context        the component's context (permissions, the container)
     * @param classLoader    loads triggers, validators, handlers and authentication SPIs
     * @param loggingContext where the messages go
     */
    public IDirectoryService createDirectoryServiceInContainer(String domainName, IComponentContext context,
                                                               IClassLoaderUtility classLoader,
                                                               final IComponentContext loggingContext)
        throws DirectoryServiceException
    {
        // With no loggingContext the logger stays null, the same case as the containerless
        // overloads.
        com.bradetec.mf.common.ILogger logger = null;
        if (loggingContext != null)
        {
            // Wraps the context as an ILogger, forwarding both logMessage forms with the level
            // unchanged.
            logger = new com.bradetec.mf.common.ILogger()
            {
                public void logMessage(String message, Throwable cause, int level)
                {
                    loggingContext.logMessage(message, cause, level);
                }

                public void logMessage(String message, int level)
                {
                    loggingContext.logMessage(message, level);
                }
            };
        }
        // Each call opens a new DirectoryService on the shared environment table. The factory
        // keeps no instance, so the caller owns and closes the result.
        return new DirectoryService(m_environment, domainName, logger, classLoader, context);
    }
}
