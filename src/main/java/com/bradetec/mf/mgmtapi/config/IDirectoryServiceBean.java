package com.bradetec.mf.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractDirectoryServiceBean;

/**
 * Interface for the Directory Service bean.
 */
public interface IDirectoryServiceBean extends IAbstractDirectoryServiceBean
{
    /**
     * Represents a storage type.
     */
    public interface IStorageType extends IAbstractStorageType
    {
    }

    /**
     * Represents Directory Service references.
     */
    public interface IDsReferencesType extends IAbstractDsReferencesType
    {
    }

    /**
     * Represents the SSL parameters.
     */
    public interface ISslParametersType extends IAbstractSslParametersType
    {
    }

    /**
     * Represents replication parameters setting.
     */
    public interface IReplicationParametersType extends IAbstractReplicationParametersType
    {
    }

    /**
     * Generates the boot file.
     * @return the generated bootfile.
     *
     * @throws MgmtException
     */
    public String generateBootFile() throws MgmtException;
}
