/*
 * Declares the configuration for a backup agent manager: an archive name, a class name, a
 * classpath and a references sub-bean that points at a primary configuration element. The archive
 * name and the classpath can be set. The class name and the references sub-bean have only getters
 * and metadata accessors, so they cannot be replaced through this interface.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;

public interface IAbstractBackupAgentManagerBean extends IMgmtBeanBase {
    String getArchiveName()
        throws MgmtException;

    void setArchiveName(String archiveName)
        throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData()
        throws MgmtException;

    String getClassname()
        throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData()
        throws MgmtException;

    String getClasspath()
        throws MgmtException;

    /**
     * Overload of getClasspath that takes a String id; both forms return the classpath as a
     * String.
     */
    String getClasspath(String id)
        throws MgmtException;

    void setClasspath(String classpath)
        throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData()
        throws MgmtException;

    interface IAbstractAMReferences extends IMgmtSubBeanBase {
        IMgmtBeanBase getPrimaryAmConfigElementRef()
            throws MgmtException;

        /**
         * Overload that also receives an IMgmtBeanBase context; both forms return the referenced
         * element as IMgmtBeanBase.
         */
        IMgmtBeanBase getPrimaryAmConfigElementRef(IMgmtBeanBase context)
            throws MgmtException;

        void setPrimaryAmConfigElementRef(IMgmtBeanBase primaryAmConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getPrimaryAmConfigElementRefMetaData()
            throws MgmtException;
    }

    IBackupAgentManagerBean.IAMReferences getConfigElementReferences()
        throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData()
        throws MgmtException;
}
