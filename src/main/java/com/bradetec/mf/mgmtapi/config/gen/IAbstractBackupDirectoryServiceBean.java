/*
 * Declares the configuration for a backup directory service: a host directory that can be set, a
 * class name that can only be read, and a references sub-bean. The sub-bean is also read-only at
 * this level, but it holds a primary configuration element reference that can be set. Every method
 * declares MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;

public interface IAbstractBackupDirectoryServiceBean extends IMgmtBeanBase {
    interface IAbstractDsReferencesType extends IMgmtSubBeanBase {
        IMgmtBeanBase getPrimaryConfigElementRef()
            throws MgmtException;

        /**
         * Overload that receives an IMgmtBeanBase context argument; both getters return the
         * referenced element as IMgmtBeanBase.
         */
        IMgmtBeanBase getPrimaryConfigElementRef(IMgmtBeanBase context)
            throws MgmtException;

        void setPrimaryConfigElementRef(IMgmtBeanBase primaryConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getPrimaryConfigElementRefMetaData()
            throws MgmtException;
    }

    String getClassname()
        throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData()
        throws MgmtException;

    IBackupDirectoryServiceBean.IDsReferencesType getConfigElementReferences()
        throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData()
        throws MgmtException;

    String getHostDirectory()
        throws MgmtException;

    void setHostDirectory(String hostDirectory)
        throws MgmtException;

    IMgmtAttributeMetaData getHostDirectoryMetaData()
        throws MgmtException;
}
