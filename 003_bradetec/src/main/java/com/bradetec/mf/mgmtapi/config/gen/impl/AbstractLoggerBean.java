package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.ILoggerBean;
import com.bradetec.mf.mgmtapi.config.constants.ILoggerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractLoggerBean;
import com.bradetec.mf.mgmtapi.config.impl.LoggerBean;

/**
 * Typed accessors for logger attributes; every getter, setter and metadata call goes through the
 * MgmtBeanBase attribute methods keyed by the literal attribute name, so a misspelt key changes
 * which attribute is read, not a compile error.
 */
public abstract class AbstractLoggerBean extends MgmtBeanBase implements ILoggerConstants, ILoggerBean
{
	   
	  
/**
 * AbstractLoggerBean constructor.
 * @param factory com.bradetec.ma.mgmtapi.config.MgmtBeanFactory
 */
public AbstractLoggerBean (MgmtBeanFactory factory) { super(factory); }              


/**
 * Map-valued attribute whose entries are keyed by string; each entry is a generic bean rather than
 * a typed one, so callers cast to the type they expect.
 */
public static class AbstractComponentCollectionsType extends MgmtMapBase implements IAbstractLoggerBean.IAbstractComponentCollectionsType

{
	

	/**
	 * The create flag is passed straight to MgmtMapBase; false here means the map attaches to an
	 * existing attribute, true that it is built new under the parent.
	 */
	public AbstractComponentCollectionsType(IMgmtBase parent, String name, boolean create)  throws MgmtException  
	{
		super(parent, name, create);
	}


    // "entry" attribute
    public com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getEntry(String key) throws MgmtException 
   {   
       // The cast is unchecked at compile time; a stored value of another type fails here with
       // ClassCastException rather than inside the base class.
       return (com.bradetec.ma.mgmtapi.config.IMgmtBeanBase)super.getAttribute(key);   
   }   
   
   /**
    * Adding under a key that is already present is handled by MgmtMapBase.add; no duplicate check
    * is made here.
    */
   public void addEntry(String key, com.bradetec.ma.mgmtapi.config.IMgmtBeanBase entry) throws MgmtException 
   {   
        super.add(key, entry);   
   }   
   
   public void deleteEntry(String key) throws MgmtException 
   {   
        super.delete(key);   
   }   
   
   public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException 
   {   
       // Metadata is looked up under the element name "entry", not under the map's own name, so
       // all entries share one description.
       return this.getAttributeMetaData("entry");   
   }   
   


} // Class



/**
 * Nested bean holding the collection settings; it reads and writes through its parent rather than
 * as a separate config element.
 */
public static class AbstractMetricsCollectionType extends MgmtSubBeanBase implements IAbstractLoggerBean.IAbstractMetricsCollectionType

{
	

	public AbstractMetricsCollectionType(IMgmtBase parent, String name, boolean create)  throws MgmtException  
	{
		super(parent, name, create);
	}


  
/**
 * Get "REFRESH_INTERVAL" attribute
 * @return Refresh interval.
 */
 public int getRefreshInterval() throws MgmtException 
 {
	// Returns a primitive int, so an unset attribute cannot come back as null; that case is left
	// to getIntegerAttribute.
	return this.getIntegerAttribute("REFRESH_INTERVAL");	 
 }
 

  
/**
 * Set "REFRESH_INTERVAL" attribute
 * @param v Refresh interval.
 */
 public void setRefreshInterval(int v) throws MgmtException 
 {
 	this.setIntegerAttribute("REFRESH_INTERVAL", v); 	 
 }
 

 
/** 
 * @return the meta data of "REFRESH_INTERVAL" attribute  
*/  
public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException 
{  
	  return this.getAttributeMetaData("REFRESH_INTERVAL");   
}  
 

  
/**
 * Get "REPEAT_ALERT_NOTIFICATIONS" attribute
 * @return Determines whether alert notifications are repeated.
 */
 public boolean getRepeatAlertNotifications() throws MgmtException 
 {
	return this.getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");	 
 }
 

  
/**
 * Set "REPEAT_ALERT_NOTIFICATIONS" attribute
 * @param v Determines whether alert notifications are repeated.
 */
 public void setRepeatAlertNotifications(boolean v) throws MgmtException 
 {
 	this.setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", v); 	 
 }
 

 
/** 
 * @return the meta data of "REPEAT_ALERT_NOTIFICATIONS" attribute  
*/  
public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException 
{  
	  return this.getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");   
}  
 

  
/**
 * Get "COLLECTION_INTERVAL" attribute
 * @return Specifies the rate at which metrics are collected.
 */
 public int getCollectionInterval() throws MgmtException 
 {
	// The return type is an int with no unit attached; the unit is whatever the attribute metadata
	// defines.
	return this.getIntegerAttribute("COLLECTION_INTERVAL");	 
 }
 

  
/**
 * Set "COLLECTION_INTERVAL" attribute
 * @param v Specifies the rate at which metrics are collected.
 */
 public void setCollectionInterval(int v) throws MgmtException 
 {
 	this.setIntegerAttribute("COLLECTION_INTERVAL", v); 	 
 }
 

 
/** 
 * @return the meta data of "COLLECTION_INTERVAL" attribute  
*/  
public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException 
{  
	  return this.getAttributeMetaData("COLLECTION_INTERVAL");   
}  
 

	



} // Class



 

/** 
 * @return the metaData of CLASSNAME attribute  
*/  
public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException 
{  
   // CLASSNAME has a getter and metadata here but no setter, so through this class it can only be
   // read.
   return this.getAttributeMetaData("CLASSNAME");   
}  

  
/**
 * Get "CLASSNAME" attribute
 * @return Specifies the class that collects and logs the metrics.
 */
 public java.lang.String getClassname() throws MgmtException 
 {
	// Unlike CLASSPATH and the delimiter, this getter has no default overload, so a missing
	// attribute surfaces as the base class's exception.
	return this.getStringAttribute("CLASSNAME");	 
 }
 

 

/** 
 * @return the metaData of ARCHIVE_NAME attribute  
*/  
public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("ARCHIVE_NAME");   
}  

  
/**
 * Get "ARCHIVE_NAME" attribute
 * @return Specifies the name of the file where metrics are stored.
 */
 public java.lang.String getArchiveName() throws MgmtException 
 {
	return this.getStringAttribute("ARCHIVE_NAME");	 
 }
 

  
/**
 * Set "ARCHIVE_NAME" attribute
 * @param v Specifies the name of the file where metrics are stored.
 */
 public void setArchiveName(java.lang.String v) throws MgmtException 
 {
 	this.setStringAttribute("ARCHIVE_NAME", v); 	 
 }
 

 

/** 
 * @return the metaData of MAX_LOOKBACK_PERIOD attribute  
*/  
public IMgmtAttributeMetaData getMaxLookbackPeriodMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("MAX_LOOKBACK_PERIOD");   
}  

  
/**
 * Get "MAX_LOOKBACK_PERIOD" attribute
 * @return Specifies the amount of time that the metric logger is guaranteed to keep metrics.
 */
 public int getMaxLookbackPeriod() throws MgmtException 
 {
	// The lookback period is kept as an int; any limit on its range comes from the attribute
	// metadata, not from this method.
	return this.getIntegerAttribute("MAX_LOOKBACK_PERIOD");	 
 }
 

  
/**
 * Set "MAX_LOOKBACK_PERIOD" attribute
 * @param v Specifies the amount of time that the metric logger is guaranteed to keep metrics.
 */
 public void setMaxLookbackPeriod(int v) throws MgmtException 
 {
 	this.setIntegerAttribute("MAX_LOOKBACK_PERIOD", v); 	 
 }
 

   

/** 
 * @return the metaData of METRICS attribute  
*/  
public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("METRICS");   
}  

  
/**
 * Get "METRICS" attribute
 * @return Defines the metrics to collect and their collection frequency.
 */
 public com.bradetec.mf.mgmtapi.config.ILoggerBean.IMetricsCollectionType getMetrics() throws MgmtException 
 {
	// Passing false wraps the existing METRICS sub-bean; each call builds a fresh wrapper object,
	// so two calls do not return the same instance.
	return new LoggerBean.MetricsCollectionType(this, "METRICS", false); 
 }
 

  
/**
 * Set "METRICS" attribute
 * @param v Defines the metrics to collect and their collection frequency.
 */
 public void setMetrics(com.bradetec.mf.mgmtapi.config.ILoggerBean.IMetricsCollectionType v) throws MgmtException 
 {
	 // Uses the generic setAttribute because the value is a sub-bean, not a primitive or string.
	 super.setAttribute("METRICS", v);
 }
 
   
/**
 * Create "METRICS" attribute
 * @return Defines the metrics to collect and their collection frequency.
 */
public com.bradetec.mf.mgmtapi.config.ILoggerBean.IMetricsCollectionType createMetrics() throws MgmtException
{
  // Passing true builds a new METRICS sub-bean; it must still be handed to setMetrics before it
  // becomes the stored value.
  return new LoggerBean.MetricsCollectionType(this, "METRICS", true);
}

 

/** 
 * @return the metaData of CLASSPATH attribute  
*/  
public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("CLASSPATH");   
}  

  
/**
 * Get "CLASSPATH" attribute
 * @return Specifies the jars that contain the classes for collecting and logging the metrics.
 */
 public java.lang.String getClasspath() throws MgmtException 
 {
	return this.getStringAttribute("CLASSPATH");	 
 }
 
 
  
/**
 * Get "CLASSPATH" attribute, or the given default if it isn't set
 * @param defValue value returned when the attribute isn't found
 * @return Specifies the jars that contain the classes for collecting and logging the metrics.
 */
 public java.lang.String getClasspath(java.lang.String defValue) throws MgmtException 
 {
  // AttributeNotFoundException is the only error turned into the default; any other MgmtException
  // still reaches the caller.
  try 
  {
	return this.getStringAttribute("CLASSPATH");	 
  }
  catch (AttributeNotFoundException e)
  {
	  return defValue;
  }  
 }
 

  
/**
 * Set "CLASSPATH" attribute
 * @param v Specifies the jars that contain the classes for collecting and logging the metrics.
 */
 public void setClasspath(java.lang.String v) throws MgmtException 
 {
 	this.setStringAttribute("CLASSPATH", v); 	 
 }
 

 

/** 
 * @return the metaData of COLLECTIONS_MONITOR_RUNTIME_ID attribute  
*/  
public IMgmtAttributeMetaData getCollectionsMonitorRuntimeIdMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("COLLECTIONS_MONITOR_RUNTIME_ID");   
}  

  
/**
 * Get "COLLECTIONS_MONITOR_RUNTIME_ID" attribute
 * @return Specifies the Runtime Container where the Enterprise Manager reads the metrics stored in the database.
 */
 public java.lang.String getCollectionsMonitorRuntimeId() throws MgmtException 
 {
	return this.getStringAttribute("COLLECTIONS_MONITOR_RUNTIME_ID");	 
 }
 

  
/**
 * Set "COLLECTIONS_MONITOR_RUNTIME_ID" attribute
 * @param v Specifies the Runtime Container where the Enterprise Manager reads the metrics stored in the database.
 */
 public void setCollectionsMonitorRuntimeId(java.lang.String v) throws MgmtException 
 {
 	this.setStringAttribute("COLLECTIONS_MONITOR_RUNTIME_ID", v); 	 
 }
 

 
/** 
 * @return the metaData of COMPONENT_COLLECTIONS attribute  
*/  
public IMgmtAttributeMetaData getComponentCollectionsMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("COMPONENT_COLLECTIONS");   
}  

  
/**
 * Get "COMPONENT_COLLECTIONS" attribute
 * @return A map associating each component to a metric collection.
 */
 public com.bradetec.mf.mgmtapi.config.ILoggerBean.IComponentCollectionsType getComponentCollections() throws MgmtException 
 {
	// No setter or create method exists for COMPONENT_COLLECTIONS here; callers change the map
	// through the returned wrapper.
	return new LoggerBean.ComponentCollectionsType(this, "COMPONENT_COLLECTIONS", false); 
 }
 

 

/** 
 * @return the metaData of LOG4J_CONFIGURATION_FILE_PATH attribute  
*/  
public IMgmtAttributeMetaData getLog4jConfigurationFilePathMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("LOG4J_CONFIGURATION_FILE_PATH");   
}  

  
/**
 * Get "LOG4J_CONFIGURATION_FILE_PATH" attribute
 * @return Specifies the path to the configuration file for log4j.
 */
 public java.lang.String getLog4jConfigurationFilePath() throws MgmtException 
 {
	return this.getStringAttribute("LOG4J_CONFIGURATION_FILE_PATH");	 
 }
 

  
/**
 * Set "LOG4J_CONFIGURATION_FILE_PATH" attribute
 * @param v Specifies the path to the configuration file for log4j.
 */
 public void setLog4jConfigurationFilePath(java.lang.String v) throws MgmtException 
 {
 	this.setStringAttribute("LOG4J_CONFIGURATION_FILE_PATH", v); 	 
 }
 

 

/** 
 * @return the metaData of L0G_TEXT_DELIMITER attribute  
*/  
public IMgmtAttributeMetaData getL0gTextDelimiterMetaData() throws MgmtException 
{  
   // The key is spelled with a digit zero, L0G, in the attribute name, the method names and the
   // metadata lookup alike; all three must change together.
   return this.getAttributeMetaData("L0G_TEXT_DELIMITER");   
}  

  
/**
 * Get "L0G_TEXT_DELIMITER" attribute
 * @return Specifies a single character for separating columns in the metrics output file.
 */
 public java.lang.String getL0gTextDelimiter() throws MgmtException 
 {
	return this.getStringAttribute("L0G_TEXT_DELIMITER");	 
 }
 
 
  
/**
 * Get "L0G_TEXT_DELIMITER" attribute, or the given default if it isn't set
 * @param defValue value returned when the attribute isn't found
 * @return Specifies a single character for separating columns in the metrics output file.
 */
 public java.lang.String getL0gTextDelimiter(java.lang.String defValue) throws MgmtException 
 {
  // Same default rule as getClasspath: only a missing attribute yields defValue.
  try 
  {
	return this.getStringAttribute("L0G_TEXT_DELIMITER");	 
  }
  catch (AttributeNotFoundException e)
  {
	  // The default is returned even when it is null; no check is made on the length of the
	  // delimiter.
	  return defValue;
  }  
 }
 

  
/**
 * Set "L0G_TEXT_DELIMITER" attribute
 * @param v Specifies a single character for separating columns in the metrics output file.
 */
 public void setL0gTextDelimiter(java.lang.String v) throws MgmtException 
 {
 	this.setStringAttribute("L0G_TEXT_DELIMITER", v); 	 
 }
 

 

/** 
 * @return the metaData of COLLECTIONS_MONITOR_POLL_INTERVAL attribute  
*/  
public IMgmtAttributeMetaData getCollectionsMonitorPollIntervalMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("COLLECTIONS_MONITOR_POLL_INTERVAL");   
}  

  
/**
 * Get "COLLECTIONS_MONITOR_POLL_INTERVAL" attribute
 * @return Specifies how frequently the Logger polls the collections database for new metric data.
 */
 public int getCollectionsMonitorPollInterval() throws MgmtException 
 {
	return this.getIntegerAttribute("COLLECTIONS_MONITOR_POLL_INTERVAL");	 
 }
 

  
/**
 * Set "COLLECTIONS_MONITOR_POLL_INTERVAL" attribute
 * @param v Specifies how frequently the Logger polls the collections database for new metric data.
 */
 public void setCollectionsMonitorPollInterval(int v) throws MgmtException 
 {
 	this.setIntegerAttribute("COLLECTIONS_MONITOR_POLL_INTERVAL", v); 	 
 }
 

 

/** 
 * @return the metaData of LOG_FORMAT attribute  
*/  
public IMgmtAttributeMetaData getLogFormatMetaData() throws MgmtException 
{  
   return this.getAttributeMetaData("LOG_FORMAT");   
}  

  
/**
 * Get "LOG_FORMAT" attribute
 * @return Specifies the file type of the metric archive.
 */
 public java.lang.String getLogFormat() throws MgmtException 
 {
	return this.getStringAttribute("LOG_FORMAT");	 
 }
 

  
/**
 * Set "LOG_FORMAT" attribute
 * @param v Specifies the file type of the metric archive.
 */
 public void setLogFormat(java.lang.String v) throws MgmtException 
 {
 	this.setStringAttribute("LOG_FORMAT", v); 	 
 }
 

	





} // Class
