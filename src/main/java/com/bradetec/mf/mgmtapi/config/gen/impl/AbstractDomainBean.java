/*
 * Exposes a domain's configuration settings as typed accessors over the key-value attribute store
 * inherited from MgmtBeanBase. Each getter, setter and metadata method passes a fixed upper-case
 * attribute key to the matching typed base-class call (boolean, long, int, String or bean
 * reference), so the base class holds all state and these keys must match the ones its metadata
 * knows. Two attributes, the centralized log file and the authentication domain, also get a getter
 * overload that returns a caller-supplied fallback when the attribute is not found. The class is
 * abstract, so instances come from concrete subclasses built with a bean factory.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IDomainBean;
import com.bradetec.mf.mgmtapi.config.constants.IDomainConstants;

//! Abstract Domain
public abstract class AbstractDomainBean extends MgmtBeanBase
                            implements IDomainConstants,
                            IDomainBean
{
	//! Constructor.
	/*!
	\param factory - used to get meta-data
	*/
	public AbstractDomainBean ( MgmtBeanFactory factory )
	{
		// The class keeps no fields of its own; every accessor below reads and writes through the
		// state the base class sets up from this factory.
		super(factory);
	}


	/////////////////////
	// Beans Attributes 
	////////////////////

//	!AuditConfigureEvents
	public boolean getAuditConfigureEvents(  ) throws MgmtException
	{
		// No fallback overload exists for this key, so whatever the base lookup throws reaches the
		// caller as the declared MgmtException.
		return( getBooleanAttribute( "AUDIT_CONFIGURE_EVENTS" ) );
	}
	public void setAuditConfigureEvents( boolean newValue ) throws MgmtException
	{
		setBooleanAttribute( "AUDIT_CONFIGURE_EVENTS", newValue);
	}
	public IMgmtAttributeMetaData getAuditConfigureEventsMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "AUDIT_CONFIGURE_EVENTS" ) );
	}

//	!LogFileRolloverSizeThreshold
	public long getLogFileRolloverSizeThreshold(  ) throws MgmtException
	{
		// Held as a long, unlike the int rollover time interval below, so the value can go past
		// the int range; the setter writes with setLongAttribute under the same key.
		return( getLongAttribute( "LOG_FILE_ROLLOVER_SIZE_THRESHOLD" ) );
	}
	public void setLogFileRolloverSizeThreshold( long newValue ) throws MgmtException
	{
		setLongAttribute( "LOG_FILE_ROLLOVER_SIZE_THRESHOLD", newValue);
	}
	public IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "LOG_FILE_ROLLOVER_SIZE_THRESHOLD" ) );
	}

//	!LogFileRolloverTimeInterval
	public int getLogFileRolloverTimeInterval(  ) throws MgmtException
	{
		// An int attribute, read and written with the integer base calls; mixing it with the long
		// calls would address the same key under a different type.
		return( getIntegerAttribute( "LOG_FILE_ROLLOVER_TIME_INTERVAL" ) );
	}
	public void setLogFileRolloverTimeInterval( int newValue ) throws MgmtException
	{
		setIntegerAttribute( "LOG_FILE_ROLLOVER_TIME_INTERVAL", newValue);
	}
	public IMgmtAttributeMetaData getLogFileRolloverTimeIntervalMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "LOG_FILE_ROLLOVER_TIME_INTERVAL" ) );
	}

//	!ForceCentralizedLogging
	public boolean getForceCentralizedLogging(  ) throws MgmtException
	{
		return( getBooleanAttribute( "FORCE_CENTRALIZED_LOGGING" ) );
	}
	public void setForceCentralizedLogging( boolean newValue ) throws MgmtException
	{
		setBooleanAttribute( "FORCE_CENTRALIZED_LOGGING", newValue);
	}
	public IMgmtAttributeMetaData getForceCentralizedLoggingMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "FORCE_CENTRALIZED_LOGGING" ) );
	}

//	!EnableCentralizedAudit
	public boolean getEnableCentralizedAudit(  ) throws MgmtException
	{
		return( getBooleanAttribute( "ENABLE_CENTRALIZED_AUDIT" ) );
	}
	public void setEnableCentralizedAudit( boolean newValue ) throws MgmtException
	{
		setBooleanAttribute( "ENABLE_CENTRALIZED_AUDIT", newValue);
	}
	public IMgmtAttributeMetaData getEnableCentralizedAuditMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "ENABLE_CENTRALIZED_AUDIT" ) );
	}

//	!CentralizedLogFile

	public String getCentralizedLogFile( ) throws MgmtException
	{
		// Plain form with no default: if the base lookup throws, the caller gets the exception,
		// and the overload below exists to turn a missing attribute into a value instead.
		return( getStringAttribute( "CENTRALIZED_LOG_FILE" ) );
	}

	public String getCentralizedLogFile( String defaultValue ) throws MgmtException
	{
		try
		{
			// Uses the same key as the no-arg getter; only AttributeNotFoundException is turned
			// into the fallback, and any other MgmtException still propagates.
			return( getStringAttribute( "CENTRALIZED_LOG_FILE" ) );
		}
		catch (AttributeNotFoundException e)
		{
            // The fallback is returned exactly as passed, so getCentralizedLogFile(null) on a bean
            // without the attribute yields null.
            return( defaultValue );
		}
	}
	public void setCentralizedLogFile(String newValue ) throws MgmtException
	{
		setStringAttribute( "CENTRALIZED_LOG_FILE", newValue);
	}
	public IMgmtAttributeMetaData getCentralizedLogFileMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "CENTRALIZED_LOG_FILE" ) );
	}

//	!DefaultManagementAuditConfig
	public String getDefaultManagementAuditConfig(  ) throws MgmtException
	{
		return( getStringAttribute( "DEFAULT_MANAGEMENT_AUDIT_CONFIG" ) );
	}
	public void setDefaultManagementAuditConfig( String newValue ) throws MgmtException
	{
		setStringAttribute( "DEFAULT_MANAGEMENT_AUDIT_CONFIG", newValue);
	}
	public IMgmtAttributeMetaData getDefaultManagementAuditConfigMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "DEFAULT_MANAGEMENT_AUDIT_CONFIG" ) );
	}

//	!AuthenticationDomain

	public IMgmtBeanBase getAuthenticationDomain( ) throws MgmtException
	{
		// The result is typed only as IMgmtBeanBase, so callers that need a specific bean
		// interface must cast it themselves.
		return( getReferenceAttribute( "AUTHENTICATION_DOMAIN" ) );
	}

	public IMgmtBeanBase getAuthenticationDomain( IMgmtBeanBase defaultValue) throws MgmtException
	{
		try
		{
			// Same lookup as the no-arg form; a missing attribute becomes the supplied default,
			// while other failures still propagate.
			return( getReferenceAttribute( "AUTHENTICATION_DOMAIN") );
		}
		catch (AttributeNotFoundException e)
		{
            return( defaultValue );
		}
	}
	public void setAuthenticationDomain(IMgmtBeanBase newValue ) throws MgmtException
	{
		// Written through setReferenceAttribute, the counterpart of getReferenceAttribute, so a
		// later getAuthenticationDomain reads back whatever that pair stores under this key.
		setReferenceAttribute( "AUTHENTICATION_DOMAIN", newValue);
	}
	public IMgmtAttributeMetaData getAuthenticationDomainMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "AUTHENTICATION_DOMAIN" ) );
	}

//	!AuditManageEvents
	public boolean getAuditManageEvents(  ) throws MgmtException
	{
		return( getBooleanAttribute( "AUDIT_MANAGE_EVENTS" ) );
	}
	public void setAuditManageEvents( boolean newValue ) throws MgmtException
	{
		setBooleanAttribute( "AUDIT_MANAGE_EVENTS", newValue);
	}
	public IMgmtAttributeMetaData getAuditManageEventsMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "AUDIT_MANAGE_EVENTS" ) );
	}

//	!LogFileSizeThreshold
	public long getLogFileSizeThreshold(  ) throws MgmtException
	{
		// A separate setting from LOG_FILE_ROLLOVER_SIZE_THRESHOLD above; the two keys are read
		// and written independently and neither affects the other here.
		return( getLongAttribute( "LOG_FILE_SIZE_THRESHOLD" ) );
	}
	public void setLogFileSizeThreshold( long newValue ) throws MgmtException
	{
		setLongAttribute( "LOG_FILE_SIZE_THRESHOLD", newValue);
	}
	public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "LOG_FILE_SIZE_THRESHOLD" ) );
	}

}
