package com.bradetec.mf.common.view;

import java.util.ArrayList;

/**
 * Told of the naming changes (INamingNotification: folders created or deleted, renames, meta
 * attribute changes) of the logical name space, in batches.
 */
public interface INamingListener
{
    /**
     * The list is handed over and not reused, because the sender starts a new list after each
     * call.
     */
    public void onNotifications(ArrayList notifications);
}
