/*
 * Gives a generic component's archive name, class name, classpath and application shared namespace
 * as String accessors over attributes held by MgmtBeanBase. Each method passes a fixed key to an
 * inherited typed call, and the metadata methods return the base description for that same key.
 * The classpath and shared namespace getters also have an overload that returns a supplied default
 * when the attribute is not found.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IGenericComponentBean;
import com.bradetec.mf.mgmtapi.config.constants.IGenericComponentConstants;

//! Abstract Generic Component
public abstract class AbstractGenericComponentBean extends MgmtBeanBase
                            implements IGenericComponentConstants,
                            IGenericComponentBean
{
	//! Constructor.
	/*!
	\param factory - used to get meta-data
	*/
	public AbstractGenericComponentBean ( MgmtBeanFactory factory )
	{
		// The class stores nothing itself; all values live in the base class set up here.
		super(factory);
	}


	/////////////////////
	// Beans Attributes 
	////////////////////

//	!ArchiveName
	public String getArchiveName(  ) throws MgmtException
	{
		// No default overload for this key, so a lookup failure reaches the caller.
		return( getStringAttribute( "ARCHIVE_NAME" ) );
	}
	public void setArchiveName( String newValue ) throws MgmtException
	{
		setStringAttribute( "ARCHIVE_NAME", newValue);
	}
	public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "ARCHIVE_NAME" ) );
	}

//	!Classname
	public String getClassname(  ) throws MgmtException
	{
		return( getStringAttribute( "CLASSNAME" ) );
	}
	public void setClassname( String newValue ) throws MgmtException
	{
		setStringAttribute( "CLASSNAME", newValue);
	}
	public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "CLASSNAME" ) );
	}

//	!Classpath

	public String getClasspath( ) throws MgmtException
	{
		return( getStringAttribute( "CLASSPATH" ) );
	}

	/**
	 * Lets callers treat an absent classpath as optional without catching the exception
	 * themselves.
	 */
	public String getClasspath( String defaultValue ) throws MgmtException
	{
		try
		{
			// Only AttributeNotFoundException is caught below; other MgmtException failures from
			// this call still propagate.
			return( getStringAttribute( "CLASSPATH" ) );
		}
		catch (AttributeNotFoundException e)
		{
            // The default is returned unchanged, including null if that is what the caller passed.
            return( defaultValue );
		}
	}
	public void setClasspath(String newValue ) throws MgmtException
	{
		setStringAttribute( "CLASSPATH", newValue);
	}
	public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "CLASSPATH" ) );
	}

//	!ApplicationSharedNamespace

	public String getApplicationSharedNamespace( ) throws MgmtException
	{
		return( getStringAttribute( "APPLICATION_SHARED_NAMESPACE" ) );
	}

	/**
	 * Same pattern as the classpath overload: a missing attribute yields defaultValue, any other
	 * failure propagates.
	 */
	public String getApplicationSharedNamespace( String defaultValue ) throws MgmtException
	{
		try
		{
			return( getStringAttribute( "APPLICATION_SHARED_NAMESPACE" ) );
		}
		catch (AttributeNotFoundException e)
		{
            return( defaultValue );
		}
	}
	public void setApplicationSharedNamespace(String newValue ) throws MgmtException
	{
		setStringAttribute( "APPLICATION_SHARED_NAMESPACE", newValue);
	}
	public IMgmtAttributeMetaData getApplicationSharedNamespaceMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "APPLICATION_SHARED_NAMESPACE" ) );
	}

}
