package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IDomainBean;
import com.bradetec.mf.mgmtapi.config.constants.IDomainConstants;

/**
 * Base for the domain configuration bean. Every accessor reads or writes one named attribute
 * through the MgmtBeanBase helpers, so the string keys here must match the attribute names the
 * factory's schema defines.
 */
public abstract class AbstractDomainBean
        extends MgmtBeanBase
        implements IDomainConstants, IDomainBean
{

	public AbstractDomainBean( MgmtBeanFactory factory )
	{
		// The factory is handed to MgmtBeanBase, which does all attribute lookup and storage for
		// this bean.
		super(factory);
	}


	/**
	 * Returns true if the domain is configured to audit configuration events.
	 * This is equivalent to getting the AUDIT_CONFIGURE_EVENTS attribute value. <br>
	 *
	 * @return the audit Configure Events value
	 * @exception MgmtException if an error occurs
	 */
	public boolean getAuditConfigureEvents( ) throws MgmtException
	{
		// Any failure to read the attribute, including an absent value, is raised as
		// MgmtException. No default is substituted here.
		return getBooleanAttribute( "AUDIT_CONFIGURE_EVENTS" );
	}

	/**
	 * Configures whether the domain should audit configuration events.
	 * This is equivalent to setting the AUDIT_CONFIGURE_EVENTS attribute.
	 *
	 * @param value the audit Configure Events value
	 * @exception MgmtException if an error occurs
	 */
	public void setAuditConfigureEvents( boolean value ) throws MgmtException
	{
		setBooleanAttribute( "AUDIT_CONFIGURE_EVENTS", value );
	}

	/**
	 * Returns the meta data for Audit Configure Events attribute.
	 *
	 * @return the audit Configure Events meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getAuditConfigureEventsMetaData( ) throws MgmtException
	{
		// Metadata is looked up by the same key as the value accessors. Renaming one without the
		// other breaks the pairing.
		return getAttributeMetaData( "AUDIT_CONFIGURE_EVENTS" );
	}

	/**
	 * Returns the size of the log file (in bytes) at which it will be rolled over.
	 * This is equivalent to getting the LOG_FILE_ROLLOVER_SIZE_THRESHOLD attribute value. <br>
	 *
	 * @return the log File Rollover Size Threshold value
	 * @exception MgmtException if an error occurs
	 */
	public long getLogFileRolloverSizeThreshold( ) throws MgmtException
	{
		// This key is separate from LOG_FILE_SIZE_THRESHOLD below. Reading or writing one never
		// changes the other, even though both describe a rollover size.
		return getLongAttribute( "LOG_FILE_ROLLOVER_SIZE_THRESHOLD" );
	}

	/**
	 * Configures the size of the log file (in bytes) at which it will be rolled over.
	 * This is equivalent to setting the LOG_FILE_ROLLOVER_SIZE_THRESHOLD attribute.
	 *
	 * @param value the log File Rollover Size Threshold value
	 * @exception MgmtException if an error occurs
	 */
	public void setLogFileRolloverSizeThreshold( long value ) throws MgmtException
	{
		// The value is passed through unchanged. Any range check on the size is left to the
		// attribute's metadata and the base class.
		setLongAttribute( "LOG_FILE_ROLLOVER_SIZE_THRESHOLD", value );
	}

	/**
	 * Returns the meta data for Log File Rollover Size Threshold attribute.
	 *
	 * @return the log File Rollover Size Threshold meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData( ) throws MgmtException
	{
		return getAttributeMetaData( "LOG_FILE_ROLLOVER_SIZE_THRESHOLD" );
	}

	/**
	 * Returns true if the containers in this domain are configured to centralize
	 * all their logs/audits along with their alerts.
	 * This is equivalent to getting the FORCE_CENTRALIZED_LOGGING attribute value. <br>
	 *
	 * @return the force Centralized Logging value
	 * @exception MgmtException if an error occurs
	 */
	public boolean getForceCentralizedLogging( ) throws MgmtException
	{
		return getBooleanAttribute( "FORCE_CENTRALIZED_LOGGING" );
	}

	/**
	 * Controls whether the containers in this domain should centralize
	 * all their logs/audits along with their alerts.
	 * This is equivalent to setting the FORCE_CENTRALIZED_LOGGING attribute.
	 *
	 * @param value the force Centralized Logging value
	 * @exception MgmtException if an error occurs
	 */
	public void setForceCentralizedLogging( boolean value ) throws MgmtException
	{
		setBooleanAttribute( "FORCE_CENTRALIZED_LOGGING", value );
	}

	/**
	 * Returns the meta data for Force Centralized Logging attribute.
	 *
	 * @return the force Centralized Logging meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getForceCentralizedLoggingMetaData( ) throws MgmtException
	{
		return getAttributeMetaData( "FORCE_CENTRALIZED_LOGGING" );
	}

	/**
	 * Returns whether centralized audit is enabled for this domain.
	 * This is equivalent to getting the ENABLE_CENTRALIZED_AUDIT attribute value. <br>
	 *
	 * @return the enable Centralized Audit value
	 * @exception MgmtException if an error occurs
	 */
	public boolean getEnableCentralizedAudit( ) throws MgmtException
	{
		return getBooleanAttribute( "ENABLE_CENTRALIZED_AUDIT" );
	}

	/**
	 * Controls whether centralized audit is enabled for this domain.
	 * This is equivalent to setting the ENABLE_CENTRALIZED_AUDIT attribute.
	 *
	 * @param value the enable Centralized Audit value
	 * @exception MgmtException if an error occurs
	 */
	public void setEnableCentralizedAudit( boolean value ) throws MgmtException
	{
		setBooleanAttribute( "ENABLE_CENTRALIZED_AUDIT", value );
	}

	/**
	 * Returns the meta data for Enable Centralized Audit attribute.
	 *
	 * @return the enable Centralized Audit meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getEnableCentralizedAuditMetaData( ) throws MgmtException
	{
		return getAttributeMetaData( "ENABLE_CENTRALIZED_AUDIT" );
	}

	/**
	 * Returns the name of the centralized log file.
	 * This is equivalent to getting the CENTRALIZED_LOG_FILE attribute value. <br>
	 *
	 * @return the centralized Log File value
	 * @exception MgmtException if an error occurs
	 */
	public String getCentralizedLogFile( ) throws MgmtException
	{
		return getStringAttribute( "CENTRALIZED_LOG_FILE" );
	}

	/**
	 * Returns the name of the centralized log file.
	 * This is equivalent to getting the CENTRALIZED_LOG_FILE attribute value.
	 * If there is no value set, then defValue is returned. <br>
	 *
	 * @param defValue the default value to return if no value is set
	 * @return the centralized Log File value
	 * @exception MgmtException if an error occurs
	 */
	public String getCentralizedLogFile( String defValue ) throws MgmtException
	{
		// Only AttributeNotFoundException is turned into defValue. Every other MgmtException still
		// reaches the caller.
		try
		{
			return getStringAttribute( "CENTRALIZED_LOG_FILE" );
		}
		catch ( AttributeNotFoundException exc )
		{
			// defValue may be null. In that case an absent attribute and a null argument give the
			// same result.
			return defValue;
		}
	}

	/**
	 * Configures the name of the centralized log file that is used with <code>ForceCentralizedLogging</code>.
	 * This is equivalent to setting the CENTRALIZED_LOG_FILE attribute.
	 *
	 * @param value the centralized Log File value
	 * @exception MgmtException if an error occurs
	 */
	public void setCentralizedLogFile( String value ) throws MgmtException
	{
		// This name is meant for use with FORCE_CENTRALIZED_LOGGING. The two attributes are stored
		// separately, and setting one does not change the other.
		setStringAttribute( "CENTRALIZED_LOG_FILE", value );
	}

	/**
	 * Returns the meta data for Centralized Log File attribute.
	 *
	 * @return the centralized Log File meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getCentralizedLogFileMetaData( ) throws MgmtException
	{
		return getAttributeMetaData( "CENTRALIZED_LOG_FILE" );
	}

	/**
	 * Returns the filter configuration to be used for logging all manage commands
	 * executed through this domain.
	 * This is equivalent to getting the DEFAULT_MANAGEMENT_AUDIT_CONFIG attribute value. <br>
	 *
	 * @return the default Management Audit Config value
	 * @exception MgmtException if an error occurs
	 */
	public String getDefaultManagementAuditConfig( ) throws MgmtException
	{
		return getStringAttribute( "DEFAULT_MANAGEMENT_AUDIT_CONFIG" );
	}

	/**
	 * Configures the filter configuration to be used for logging all manage commands
	 * executed through this domain.
	 * This is equivalent to setting the DEFAULT_MANAGEMENT_AUDIT_CONFIG attribute.
	 *
	 * @param value the default Management Audit Config value
	 * @exception MgmtException if an error occurs
	 */
	public void setDefaultManagementAuditConfig( String value ) throws MgmtException
	{
		setStringAttribute( "DEFAULT_MANAGEMENT_AUDIT_CONFIG", value );
	}

	/**
	 * Returns the meta data for Default Management Audit Config attribute.
	 *
	 * @return the default Management Audit Config meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getDefaultManagementAuditConfigMetaData( ) throws MgmtException
	{
		return getAttributeMetaData( "DEFAULT_MANAGEMENT_AUDIT_CONFIG" );
	}

	/**
	 * Returns the authentication domain associated with this domain.
	 * This is equivalent to getting the AUTHENTICATION_DOMAIN attribute value. <br>
	 *
	 * @return the authentication Domain value
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtBeanBase getAuthenticationDomain( ) throws MgmtException
	{
		// This returns the referenced bean, not a name. An absent reference throws, unlike the
		// overload that takes a default.
		return getReferenceAttribute( "AUTHENTICATION_DOMAIN" );
	}

	/**
	 * Returns the authentication domain associated with this domain.
	 * This is equivalent to getting the AUTHENTICATION_DOMAIN attribute value.
	 * If there is no value set, then defValue is returned. <br>
	 *
	 * @param defValue the default value to return if no value is set
	 * @return the authentication Domain value
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtBeanBase getAuthenticationDomain( IMgmtBeanBase defValue ) throws MgmtException
	{
		try
		{
			// As in the string overload, only a missing attribute falls back to defValue. Other
			// errors propagate.
			return getReferenceAttribute( "AUTHENTICATION_DOMAIN" );
		}
		catch ( AttributeNotFoundException exc )
		{
			return defValue;
		}
	}

	/**
	 * Configures the authentication domain associated with this domain.
	 * This is equivalent to setting the AUTHENTICATION_DOMAIN attribute.
	 *
	 * @param value the authentication Domain value
	 * @exception MgmtException if an error occurs
	 */
	public void setAuthenticationDomain( IMgmtBeanBase value ) throws MgmtException
	{
		// This stores a reference to another configuration bean rather than a copy of its values.
		setReferenceAttribute( "AUTHENTICATION_DOMAIN", value );
	}

	/**
	 * Returns the meta data for Authentication Domain attribute.
	 *
	 * @return the authentication Domain meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getAuthenticationDomainMetaData( ) throws MgmtException
	{
		return getAttributeMetaData( "AUTHENTICATION_DOMAIN" );
	}

	/**
	 * Returns true if the domain is configured to audit manage events
	 * This is equivalent to getting the AUDIT_MANAGE_EVENTS attribute value. <br>
	 *
	 * @return the audit Manage Events value
	 * @exception MgmtException if an error occurs
	 */
	public boolean getAuditManageEvents( ) throws MgmtException
	{
		return getBooleanAttribute( "AUDIT_MANAGE_EVENTS" );
	}

	/**
	 * Configures whether the domain should audit manage events
	 * This is equivalent to setting the AUDIT_MANAGE_EVENTS attribute.
	 *
	 * @param value the audit Manage Events value
	 * @exception MgmtException if an error occurs
	 */
	public void setAuditManageEvents( boolean value ) throws MgmtException
	{
		setBooleanAttribute( "AUDIT_MANAGE_EVENTS", value );
	}

	/**
	 * Returns the meta data for Audit Manage Events attribute.
	 *
	 * @return the audit Manage Events meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getAuditManageEventsMetaData( ) throws MgmtException
	{
		return getAttributeMetaData( "AUDIT_MANAGE_EVENTS" );
	}

	/**
	 * Returns the size of the log file (in bytes) at which it will be rolled over.
	 * This is equivalent to getting the LOG_FILE_SIZE_THRESHOLD attribute value. <br>
	 *
	 * @return the log File Size Threshold value
	 * @exception MgmtException if an error occurs
	 */
	public long getLogFileSizeThreshold( ) throws MgmtException
	{
		// This reads the LOG_FILE_SIZE_THRESHOLD key, not LOG_FILE_ROLLOVER_SIZE_THRESHOLD.
		// Callers must pick the key the consuming code reads.
		return getLongAttribute( "LOG_FILE_SIZE_THRESHOLD" );
	}

	/**
	 * Configures the size of the log file (in bytes) at which it will be rolled over.
	 * This is equivalent to setting the LOG_FILE_SIZE_THRESHOLD attribute.
	 *
	 * @param value the log File Size Threshold value
	 * @exception MgmtException if an error occurs
	 */
	public void setLogFileSizeThreshold( long value ) throws MgmtException
	{
		setLongAttribute( "LOG_FILE_SIZE_THRESHOLD", value );
	}

	/**
	 * Returns the meta data for Log File Size Threshold attribute.
	 *
	 * @return the log File Size Threshold meta data
	 * @exception MgmtException if an error occurs
	 */
	public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData( ) throws MgmtException
	{
		return getAttributeMetaData( "LOG_FILE_SIZE_THRESHOLD" );
	}

}
