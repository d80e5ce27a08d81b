package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractDirectoryServiceBean;

/**
 * Directory Service configuration bean. Its nested types only re-export the generated abstract
 * types, so members are declared in the gen base.
 */
public interface IDirectoryServiceBean extends IAbstractDirectoryServiceBean
{
    /**
     * Use this interface to retrieve and process SSL connection parameters.
     */
    public static interface ISslParametersType extends IAbstractDirectoryServiceBean.IAbstractSslParametersType
    {
        
    }
    /**
     * Use this interface to retrieve and process directory storage paramenters.
     */
    public static interface IStorageType extends IAbstractDirectoryServiceBean.IAbstractStorageType
    {
    }
    /**
     * Use this interface to retrieve and process directory replication settings.
     */
    public static interface IReplicationParametersType extends IAbstractDirectoryServiceBean.IAbstractReplicationParametersType
    {
    }
    /**
     * Use this interface to retrieve and process a list of backup Directory Servers.
     */
    public static interface IDsReferencesType extends IAbstractDirectoryServiceBean.IAbstractDsReferencesType
    {
    }
}
