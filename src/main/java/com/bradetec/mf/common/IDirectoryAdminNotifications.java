package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChangeHandler;

/**
 * Registration of handlers told of the changes of directory service elements.
 */
public interface IDirectoryAdminNotifications
{
    public void registerElementChangeHandler(IElementChangeHandler handler);

    /**
     * To stop notifications, pass the same handler instance that was registered.
     */
    public void unregisterElementChangeHandler(IElementChangeHandler handler);
}
