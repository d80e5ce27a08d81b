/*
 * Declares how management security settings are read and written: the domain directory element,
 * and the permission entries for a set of principals under a given security type. Methods that
 * take principal names pair them with two-dimensional arrays of permissions or permission names,
 * and directory failures surface as DirectoryServiceException.
 */
package com.bradetec.mf.common.security;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

public interface IManagementSecurityConfigurator {

    public IDirElement getDomainElement(boolean bIncludeDeleted) throws DirectoryServiceException;

    public void setDomainElement(IDeltaDirElement domainElement) throws DirectoryServiceException;

    public void setManagementPermissions(String principalNames[], String securityType, IManagementPermission[] permissions[])
        throws DirectoryServiceException, InvalidManagementPermissionException;

    public IManagementPermission[][] getManagementPermissions(String[] principalNames, String securityType)
        throws DirectoryServiceException;

    /**
     * Unlike the two-argument overload, this one names the specific permissions to remove and can
     * reject them with InvalidManagementPermissionException.
     */
    public void removeManagementPermissions(String[] principalNames, String securityType, String[] permissionNames[])
        throws DirectoryServiceException, InvalidManagementPermissionException;

    public void removeManagementPermissions(String[] principalNames, String securityType)
        throws DirectoryServiceException;

    public void removeAllManagementPermissions()
        throws DirectoryServiceException;

    public void setDefaultManagementPermissions()
        throws DirectoryServiceException;
}
