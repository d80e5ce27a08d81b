package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.INameChangeHandler;

/**
 * Registration of handlers told of the changes of the directory file system: element changes and
 * naming (folder, rename) changes.
 */
public interface IDirectoryFileSystemNotifications
{
    /**
     * File system element changes have their own registration, separate from
     * IDirectoryAdminNotifications, although both take IElementChangeHandler.
     */
    public void registerFSElementChangeHandler(IElementChangeHandler handler);

    public void unregisterFSElementChangeHandler(IElementChangeHandler handler);

    public void registerNameChangeHandler(INameChangeHandler handler);

    public void unregisterNameChangeHandler(INameChangeHandler handler);
}
