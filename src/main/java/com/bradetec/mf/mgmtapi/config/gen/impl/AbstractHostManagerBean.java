/*
 * Offers a host manager's archive name, class name and classpath as String attributes stored in
 * MgmtBeanBase, each accessor passing a fixed key to an inherited typed call. Class name has a
 * getter and metadata but no setter here, so it cannot be changed through this class, and
 * classpath adds a getter overload that returns a default for a missing attribute.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.constants.IHostManagerConstants;

//! Abstract Host Manager
public abstract class AbstractHostManagerBean extends MgmtBeanBase
                            implements IHostManagerConstants,
                            IHostManagerBean
{
	//! Constructor.
	/*!
	\param factory - used to get meta-data
	*/
	public AbstractHostManagerBean ( MgmtBeanFactory factory )
	{
		super(factory);
	}


	/////////////////////
	// Beans Attributes 
	////////////////////

//	!ArchiveName
	public String getArchiveName(  ) throws MgmtException
	{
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
		// Read-only through this class: only this getter and the metadata accessor use the
		// CLASSNAME key.
		return( getStringAttribute( "CLASSNAME" ) );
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
	 * Returns defaultValue when the lookup throws AttributeNotFoundException; other MgmtException
	 * failures are not caught.
	 */
	public String getClasspath( String defaultValue ) throws MgmtException
	{
		try
		{
			return( getStringAttribute( "CLASSPATH" ) );
		}
		catch (AttributeNotFoundException e)
		{
            // The default is handed back as passed, null included.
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

}
