package com.bradetec.mf.framework.util;

import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.INotificationHandler;

/**
 * A notification handler that hands each notification it receives on to the subscribers of the
 * component that owns it (the agent manager forwards the state notifications of the domain, a
 * collection monitor those of its collection), keeping the notification's own source.
 */
public class NotificationForwarder implements INotificationHandler
{
    private IFrameworkComponentContext m_context;
    private boolean m_debug = false;

    public NotificationForwarder(IFrameworkComponentContext context)
    {
        m_context = context;
    }

    public void handleNotification(INotification notification)
    {
        if (m_debug)
        {
            // Built only while debug is on, so the string work is skipped otherwise. It reads the
            // notification's type and source identity, which must then be non-null.
            m_context.logMessage("Forwarding notification [" + notification.getType() + "] from "
                                 + notification.getSourceIdentity().getCanonicalName(), 7);
        }
        m_context.forwardNotification(notification);
    }

    /**
     * Takes effect from the next notification handled.
     */
    public void setDebug(boolean debug)
    {
        m_debug = debug;
    }
}
