package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.impl.CollectiveOpStatus;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * Checks the configure and manage permissions of the user of the current request
 * (security.PermissionsManager).
 */
public interface IPermissionsManager
{
    public boolean isPermissionsCheckingEnabled();

    /**
     * isLogicalPath tells whether path is a logical path or a storage path. The method throws when
     * the permission is lacking.
     */
    public void configurePermissionCheck(IComponentContext context, String path, boolean isLogicalPath,
                                         int requiredPermission)
        throws ManagementPermissionDeniedException;

    /**
     * Throws rather than returning when the operation is denied.
     */
    public void managePermissionCheck(ObjectName objectName, String operationName, MBeanInfo mBeanInfo)
        throws ManagementPermissionDeniedException;

    /**
     * @return null when no check applies, else the denied results
     */
    public CollectiveOpStatus managePermissionCheck(ObjectName[] objectNames, String operationName);
}
