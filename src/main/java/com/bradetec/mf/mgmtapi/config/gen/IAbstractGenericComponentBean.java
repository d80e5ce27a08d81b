/*
 * Declares the management contract for a generic component bean with four String attributes:
 * archive name, classname, classpath and application shared namespace. Each has a getter, a setter
 * and a metadata accessor. Classpath and the shared namespace also have a getter overload taking a
 * defaultValue parameter, and every method declares MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public interface IAbstractGenericComponentBean extends IMgmtBeanBase {
    public java.lang.String getArchiveName() throws MgmtException;
    public void setArchiveName(java.lang.String archiveName) throws MgmtException;
    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;
    /**
     * Unlike the directory service, host manager and logger beans in this package, this bean
     * declares a setter for classname.
     */
    public java.lang.String getClassname() throws MgmtException;
    public void setClassname(java.lang.String classname) throws MgmtException;
    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;
    public java.lang.String getClasspath() throws MgmtException;
    public java.lang.String getClasspath(java.lang.String defaultValue) throws MgmtException;
    public void setClasspath(java.lang.String classpath) throws MgmtException;
    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;
    public java.lang.String getApplicationSharedNamespace() throws MgmtException;
    public java.lang.String getApplicationSharedNamespace(java.lang.String defaultValue) throws MgmtException;
    public void setApplicationSharedNamespace(java.lang.String applicationSharedNamespace) throws MgmtException;
    public IMgmtAttributeMetaData getApplicationSharedNamespaceMetaData() throws MgmtException;
}
