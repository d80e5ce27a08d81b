/*
 * Typed accessors for a generic component configuration bean: archive name, class name, classpath
 * and application shared namespace. Each one reads or writes a single string attribute, or fetches
 * its metadata, through the inherited MgmtBeanBase calls. Classpath and namespace also have
 * overloads that return a caller-supplied default when the attribute is absent.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IGenericComponentBean;
import com.bradetec.mf.mgmtapi.config.constants.IGenericComponentConstants;

/**
 * Unlike the directory service bean, every attribute here is a flat string with a getter, a setter
 * and metadata; there are no nested sub-beans.
 */
public abstract class AbstractGenericComponentBean extends MgmtBeanBase implements IGenericComponentConstants,  IGenericComponentBean{

 public AbstractGenericComponentBean(MgmtBeanFactory mgmtFactory) {
    super(mgmtFactory);
 }
	
	public String getArchiveName() throws MgmtException{
		return getStringAttribute("ARCHIVE_NAME");
	}

	public void setArchiveName(String attr) throws MgmtException{
		setStringAttribute("ARCHIVE_NAME", attr);
	}

	public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException{
		return getAttributeMetaData("ARCHIVE_NAME");
	}

	public String getClassname() throws MgmtException{
		return getStringAttribute("CLASSNAME");
	}

	public void setClassname(String attr) throws MgmtException{
		setStringAttribute("CLASSNAME", attr);
	}

	public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException{
		return getAttributeMetaData("CLASSNAME");
	}

	public String getClasspath() throws MgmtException{
		return getStringAttribute("CLASSPATH");
	}
	
	/**
	 * Only AttributeNotFoundException is swallowed and replaced by defaultValue; any other
	 * MgmtException is still thrown to the caller.
	 */
	public String getClasspath(String defaultValue) throws MgmtException {
		try {
			return getStringAttribute("CLASSPATH");
		} catch (AttributeNotFoundException anf) {
			return defaultValue;
		}
	}

	public void setClasspath(String attr) throws MgmtException{
		setStringAttribute("CLASSPATH", attr);
	}

	public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException{
		return getAttributeMetaData("CLASSPATH");
	}

	public String getApplicationSharedNamespace() throws MgmtException{
		return getStringAttribute("APPLICATION_SHARED_NAMESPACE");
	}
	
	/**
	 * Same fallback rule as getClasspath(String): an absent namespace attribute yields
	 * defaultValue, other failures propagate.
	 */
	public String getApplicationSharedNamespace(String defaultValue) throws MgmtException {
		try {
			return getStringAttribute("APPLICATION_SHARED_NAMESPACE");
		} catch (AttributeNotFoundException anf) {
			return defaultValue;
		}
	}

	public void setApplicationSharedNamespace(String attr) throws MgmtException{
		setStringAttribute("APPLICATION_SHARED_NAMESPACE", attr);
	}

	public IMgmtAttributeMetaData getApplicationSharedNamespaceMetaData() throws MgmtException{
		return getAttributeMetaData("APPLICATION_SHARED_NAMESPACE");
	}

}
