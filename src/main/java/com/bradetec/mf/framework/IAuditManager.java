package com.bradetec.mf.framework;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * Records the configure and manage events of a container in the audit log
 * (security.AuditManager).
 */
public interface IAuditManager
{
    /**
     * Records one batch of configure events, passed as separate arrays of paths, actions and
     * details.
     */
    public void recordConfigureEvent(String[] logicalPaths, String[] storagePaths, int[] actions, String[] details);

    /**
     * requiredPermission is the permission the request lacked for this one path.
     */
    public void recordConfigurePermissionDeniedEvent(String logicalPath, String storagePath, int requiredPermission);

    /**
     * Records one manage operation together with its parameters and return value.
     */
    public void recordManageEvent(ObjectName objectName, MBeanInfo mBeanInfo, String operationName, Object[] params,
                                  Object returnValue);

    public void recordManagePermissionDeniedEvent(ObjectName objectName, String operationName, int requiredPermission);

    /**
     * Records an event that arrived from another container under the given audit logger name.
     */
    public void recordEvent(String loggerName, String eventMessage);

    /**
     * Tells whether configure events are audited at all.
     */
    public boolean configureAuditingEnabled();
}
