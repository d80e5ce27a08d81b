/*
 * Presents a logger's settings as typed accessors over MgmtBeanBase attributes, plus two nested
 * types for its structured values. Plain settings pass a fixed key to inherited typed calls, while
 * the metrics attribute is wrapped in a sub-bean and the component collections in a keyed map,
 * each built on request around this bean and the attribute name. The nested abstract types supply
 * those wrappers' typed members, and the getters here create LoggerBean's MetricsCollectionType
 * and ComponentCollectionsType. Class name and component collections have only a getter and
 * metadata here, so this class gives no way to change them.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.ILoggerBean;
import com.bradetec.mf.mgmtapi.config.constants.ILoggerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractLoggerBean;
import com.bradetec.mf.mgmtapi.config.impl.LoggerBean;

//! Abstract Logger
public abstract class AbstractLoggerBean extends MgmtBeanBase
                            implements ILoggerConstants,
                            ILoggerBean
{
	//! Constructor.
	/*!
	\param factory - used to get meta-data
	*/
	public AbstractLoggerBean ( MgmtBeanFactory factory )
	{
		// All attribute state lives in the base class set up here; the nested wrappers reach it
		// through this bean as their parent.
		super(factory);
	}


	/////////////////////
	// Beans Attributes 
	////////////////////

//	!Classname
	public String getClassname(  ) throws MgmtException
	{
		// Read-only through this class: only this getter and its metadata accessor use the
		// CLASSNAME key.
		return( getStringAttribute( "CLASSNAME" ) );
	}
	public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "CLASSNAME" ) );
	}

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

//	!MaxLookbackPeriod
	public int getMaxLookbackPeriod(  ) throws MgmtException
	{
		// An int attribute read with getIntegerAttribute; there is no default overload, so a
		// lookup failure reaches the caller.
		return( getIntegerAttribute( "MAX_LOOKBACK_PERIOD" ) );
	}
	public void setMaxLookbackPeriod( int newValue ) throws MgmtException
	{
		setIntegerAttribute( "MAX_LOOKBACK_PERIOD", newValue);
	}
	public IMgmtAttributeMetaData getMaxLookbackPeriodMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "MAX_LOOKBACK_PERIOD" ) );
	}

//	!Metrics

	public ILoggerBean.IMetricsCollectionType getMetrics( ) throws MgmtException
	{
		// Builds a new wrapper on every call, passing this bean, the METRICS key and false;
		// createMetrics differs only in passing true, so two calls return two distinct wrapper
		// objects over the same key.
		return( new LoggerBean.MetricsCollectionType(this, "METRICS", false) );
	}
	public void setMetrics(ILoggerBean.IMetricsCollectionType newValue ) throws MgmtException
	{
		// Skips the typed setters and hands the wrapper object itself to the base setAttribute, so
		// a value obtained from getMetrics or createMetrics can be stored under METRICS.
		super.setAttribute( "METRICS", newValue );
	}
	public ILoggerBean.IMetricsCollectionType createMetrics( ) throws MgmtException
	{
		// Same construction as getMetrics, but with true as the last argument.
		return( new LoggerBean.MetricsCollectionType(this, "METRICS", true) );
	}
	public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "METRICS" ) );
	}

//	!Classpath

	public String getClasspath( ) throws MgmtException
	{
		return( getStringAttribute( "CLASSPATH" ) );
	}

	public String getClasspath( String defaultValue ) throws MgmtException
	{
		try
		{
			return( getStringAttribute( "CLASSPATH" ) );
		}
		catch (AttributeNotFoundException e)
		{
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

//	!CollectionsMonitorRuntimeId
	public String getCollectionsMonitorRuntimeId(  ) throws MgmtException
	{
		return( getStringAttribute( "COLLECTIONS_MONITOR_RUNTIME_ID" ) );
	}
	public void setCollectionsMonitorRuntimeId( String newValue ) throws MgmtException
	{
		setStringAttribute( "COLLECTIONS_MONITOR_RUNTIME_ID", newValue);
	}
	public IMgmtAttributeMetaData getCollectionsMonitorRuntimeIdMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "COLLECTIONS_MONITOR_RUNTIME_ID" ) );
	}

//	!ComponentCollections

	public ILoggerBean.IComponentCollectionsType getComponentCollections( ) throws MgmtException
	{
		// A fresh map wrapper is built on each call with false as its last argument; no setter or
		// create method exists for this key in the class.
		return( new LoggerBean.ComponentCollectionsType(this, "COMPONENT_COLLECTIONS", false) );
	}
	public IMgmtAttributeMetaData getComponentCollectionsMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "COMPONENT_COLLECTIONS" ) );
	}

//	!Log4jConfigurationFilePath
	public String getLog4jConfigurationFilePath(  ) throws MgmtException
	{
		return( getStringAttribute( "LOG4J_CONFIGURATION_FILE_PATH" ) );
	}
	public void setLog4jConfigurationFilePath( String newValue ) throws MgmtException
	{
		setStringAttribute( "LOG4J_CONFIGURATION_FILE_PATH", newValue);
	}
	public IMgmtAttributeMetaData getLog4jConfigurationFilePathMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "LOG4J_CONFIGURATION_FILE_PATH" ) );
	}

//	!L0gTextDelimiter
	/*!
	\param defaultValue - value to return if attribute not found
	*/
	public String getL0gTextDelimiter(  ) throws MgmtException
	{
		// No fallback here; the overload below returns a default when the attribute is not found.
		return( getStringAttribute( "L0G_TEXT_DELIMITER" ) );
	}

	/**
	 * Only AttributeNotFoundException is turned into defaultValue, which is returned unchanged;
	 * other failures propagate.
	 */
	public String getL0gTextDelimiter( String defaultValue ) throws MgmtException
	{
		try
		{
			return( getStringAttribute( "L0G_TEXT_DELIMITER" ) );
		}
		catch (AttributeNotFoundException e)
		{
            return( defaultValue );
		}
	}
	public void setL0gTextDelimiter( String newValue ) throws MgmtException
	{
		setStringAttribute( "L0G_TEXT_DELIMITER", newValue);
	}
	public IMgmtAttributeMetaData getL0gTextDelimiterMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "L0G_TEXT_DELIMITER" ) );
	}

//	!CollectionsMonitorPollInterval
	public int getCollectionsMonitorPollInterval(  ) throws MgmtException
	{
		// Held as an int, read and written only through the integer base calls under this key.
		return( getIntegerAttribute( "COLLECTIONS_MONITOR_POLL_INTERVAL" ) );
	}
	public void setCollectionsMonitorPollInterval( int newValue ) throws MgmtException
	{
		setIntegerAttribute( "COLLECTIONS_MONITOR_POLL_INTERVAL", newValue);
	}
	public IMgmtAttributeMetaData getCollectionsMonitorPollIntervalMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "COLLECTIONS_MONITOR_POLL_INTERVAL" ) );
	}

//	!LogFormat
	public String getLogFormat(  ) throws MgmtException
	{
		return( getStringAttribute( "LOG_FORMAT" ) );
	}
	public void setLogFormat( String newValue ) throws MgmtException
	{
		setStringAttribute( "LOG_FORMAT", newValue);
	}
	public IMgmtAttributeMetaData getLogFormatMetaData() throws MgmtException
	{
		return( getAttributeMetaData( "LOG_FORMAT" ) );
	}

	//! metrics
	public static class AbstractMetricsCollectionType extends MgmtSubBeanBase
							implements IAbstractLoggerBean.IAbstractMetricsCollectionType
	{
		/**
		 * parent is the owning bean and attributeName the key the sub-bean sits under there
		 * (METRICS when built by getMetrics); bNew is passed through to MgmtSubBeanBase unchanged.
		 */
		public AbstractMetricsCollectionType(IMgmtBase parent, String attributeName, boolean bNew)  throws MgmtException
		{
			super(parent, attributeName, bNew);
		}

	//	!RefreshInterval
		public int getRefreshInterval(  ) throws MgmtException
		{
			// Called on the sub-bean, so the key is looked up through MgmtSubBeanBase inside the
			// METRICS value, not on the parent logger directly.
			return( getIntegerAttribute( "REFRESH_INTERVAL" ) );
		}
		public void setRefreshInterval( int newValue ) throws MgmtException
		{
			setIntegerAttribute( "REFRESH_INTERVAL", newValue);
		}
		public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException
		{
			return( getAttributeMetaData( "REFRESH_INTERVAL" ) );
		}

	//	!RepeatAlertNotifications
		public boolean getRepeatAlertNotifications(  ) throws MgmtException
		{
			// Boolean member of the metrics sub-bean, read and written with the boolean base calls
			// under the same key.
			return( getBooleanAttribute( "REPEAT_ALERT_NOTIFICATIONS" ) );
		}
		public void setRepeatAlertNotifications( boolean newValue ) throws MgmtException
		{
			setBooleanAttribute( "REPEAT_ALERT_NOTIFICATIONS", newValue);
		}
		public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException
		{
			return( getAttributeMetaData( "REPEAT_ALERT_NOTIFICATIONS" ) );
		}

	//	!CollectionInterval
		public int getCollectionInterval(  ) throws MgmtException
		{
			// An int member kept apart from REFRESH_INTERVAL above; the two keys are read and
			// written independently.
			return( getIntegerAttribute( "COLLECTION_INTERVAL" ) );
		}
		public void setCollectionInterval( int newValue ) throws MgmtException
		{
			setIntegerAttribute( "COLLECTION_INTERVAL", newValue);
		}
		public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException
		{
			return( getAttributeMetaData( "COLLECTION_INTERVAL" ) );
		}

	}

	//! componentCollections
	public static class AbstractComponentCollectionsType extends MgmtMapBase
							implements IAbstractLoggerBean.IAbstractComponentCollectionsType
	{
		/**
		 * Same arguments as the metrics wrapper, but the base is MgmtMapBase, so members are
		 * addressed by arbitrary caller keys instead of fixed names.
		 */
		public AbstractComponentCollectionsType(IMgmtBase parent, String attributeName, boolean bNew)  throws MgmtException
		{
			super(parent, attributeName, bNew);
		}

		public IMgmtBeanBase getEntry(String key) throws MgmtException
		{
			// Whatever the base map holds for key is cast to IMgmtBeanBase, so entries must be
			// beans; what an absent key yields is decided by the base getAttribute.
			return( (IMgmtBeanBase) super.getAttribute(key) );
		}

		public void addEntry(String key, IMgmtBeanBase value) throws MgmtException
		{
			// Whether an existing key is replaced or rejected is decided by the base add, not
			// here.
			super.add(key, value);
		}

		public void deleteEntry(String key) throws MgmtException
		{
			// Removes the entry through the base map; the handling of an unknown key is left to
			// the base delete.
			super.delete(key);
		}

		public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException
		{
			// Looks up metadata under the lower-case name entry, with no key parameter, so all
			// entries in the map share one description.
			return( getAttributeMetaData("entry") );
		}

	}

}
