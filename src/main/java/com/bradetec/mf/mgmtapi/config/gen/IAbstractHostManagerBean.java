/*
 * Declares the management contract for a host manager bean with archive name, classname and
 * classpath attributes, each read through a getter with a matching metadata accessor. Classname
 * has no setter here, while archive name and classpath do. Only classpath has a defaultValue
 * overload.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public interface IAbstractHostManagerBean extends IMgmtBeanBase {
    public java.lang.String getArchiveName() throws MgmtException;
    public void setArchiveName(java.lang.String archiveName) throws MgmtException;
    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;
    public java.lang.String getClassname() throws MgmtException;
    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;
    public java.lang.String getClasspath() throws MgmtException;
    public java.lang.String getClasspath(java.lang.String defaultValue) throws MgmtException;
    public void setClasspath(java.lang.String classpath) throws MgmtException;
    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;
}
