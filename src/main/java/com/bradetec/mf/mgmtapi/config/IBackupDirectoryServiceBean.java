package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupDirectoryServiceBean;

/**
 *  Interface for the Backup Directory Service bean
 *
 */
public interface IBackupDirectoryServiceBean extends IAbstractBackupDirectoryServiceBean
{
    /**
     * Directory Service references interface.
     */
    public interface IDsReferencesType extends IAbstractDsReferencesType
    {}

    /**
     * Generates the boot file.
     *
     * @return the generated boot file
     *
     * @throws MgmtException
     */
    public String generateBootFile() throws MgmtException;
}
