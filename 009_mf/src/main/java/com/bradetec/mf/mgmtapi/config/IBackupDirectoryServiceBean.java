package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupDirectoryServiceBean;

/**
 * Backup Directory Service configuration bean. It adds only the named references type to the
 * generated base.
 */
public interface IBackupDirectoryServiceBean extends IAbstractBackupDirectoryServiceBean
{
    /**
     * Use this interface to obtain references to Directory Servers.
     */
    public static interface IDsReferencesType extends IAbstractBackupDirectoryServiceBean.IAbstractDsReferencesType
    {
    }
}
