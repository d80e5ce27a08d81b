package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.constants.IAgentManagerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.AgentManagerBean;

/**
 * Typed accessors over the agent manager's configuration attributes. Each getter and setter maps
 * to one attribute key from the underlying bean.
 */
public abstract class AbstractAgentManagerBean extends MgmtBeanBase implements IAgentManagerConstants, IAgentManagerBean
{

	
	public AbstractAgentManagerBean(MgmtBeanFactory factory)
	{
		super(factory);
	}
	

	/**
	 * provides access to the minPollThreads attribute.
	 * @return int
	 */
	public int getMinPollThreads() throws MgmtException
	{
		// Reads the stored attribute. A missing attribute is left to getIntegerAttribute and is
		// not defaulted here.
		int val	= getIntegerAttribute("MIN_POLL_THREADS");
		return val;
	}

	/**
	 * provides access to the minPollThreads attribute.
	 */
	public void setMinPollThreads(int value) throws MgmtException
	{
		setIntegerAttribute("MIN_POLL_THREADS", value);
	}

	/**
	 * provides access to the meta-data for the minPollThreads attribute.
	 */
	public IMgmtAttributeMetaData getMinPollThreadsMetaData() throws MgmtException
	{
		return getAttributeMetaData("MIN_POLL_THREADS");
	}


	/**
	 * provides access to the archiveName attribute.
	 * @return String
	 */
	public String getArchiveName() throws MgmtException
	{
		String val	= getStringAttribute("ARCHIVE_NAME");
		return val;
	}

	/**
	 * provides access to the archiveName attribute.
	 */
	public void setArchiveName(String value) throws MgmtException
	{
		setStringAttribute("ARCHIVE_NAME", value);
	}

	/**
	 * provides access to the meta-data for the archiveName attribute.
	 */
	public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException
	{
		return getAttributeMetaData("ARCHIVE_NAME");
	}


	/**
	 * provides access to the classname attribute.
	 * @return String
	 */
	public String getClassname() throws MgmtException
	{
		// No setter is defined here for CLASSNAME, so this class only reads it.
		String val	= getStringAttribute("CLASSNAME");
		return val;
	}

	/**
	 * provides access to the meta-data for the classname attribute.
	 */
	public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLASSNAME");
	}


	
	/**
	* provides access to the Metrics sub-element
	* 
	* @return IMetricsCollectionType
	*/
	public IAgentManagerBean.IMetricsCollectionType getMetrics() throws MgmtException
	{
		// create=false wraps the existing METRICS sub-element, while createMetrics passes true to
		// make a new default one.
		IAgentManagerBean.IMetricsCollectionType rv = new AgentManagerBean.MetricsCollectionType(this, "METRICS", false);
		
		return rv;
	}

	
	/**
	 * provides access to the Metrics sub-element
	 *
	 * @param value metric type
	 */
	public void setMetrics(IAgentManagerBean.IMetricsCollectionType value) throws MgmtException
	{
		super.setAttribute("METRICS", value);
	}
	
		
	/** 
	 * Create a default MetricsCollectionType and add it to the
	 * instance of AgentManagerBean this method was called on.
	 * @return the MetricsCollectionType just created
	 */
	public IAgentManagerBean.IMetricsCollectionType createMetrics() throws MgmtException
	{
		// Same wrapper as getMetrics, but create=true builds a fresh default METRICS sub-element
		// on this bean.
		IAgentManagerBean.IMetricsCollectionType rv = new AgentManagerBean.MetricsCollectionType(this, "METRICS", true);
		
		return rv;
	}
		
	/**
	 * provides access to the meta-data for this sub-element.
	 *
	 * @return IMgmtAttributeMetaData
	 */
	public IMgmtAttributeMetaData getMetricsMetaData() throws MgmtException
	{
		return getAttributeMetaData("METRICS");
	}


	/**
	 * provides access to the classpath attribute.
	 * @return String
	 */
	public String getClasspath() throws MgmtException
	{
		String val	= getStringAttribute("CLASSPATH");
		return val;
	}

	/**
	 * provides access to the classpath attribute. Use
	 * the default if the value does not exist.
	 * @return String
	 */
	public String getClasspath(String defaultStr) throws MgmtException
	{
		String val;
		try
		{
			val = getStringAttribute("CLASSPATH");
		}
		catch(AttributeNotFoundException e)
		{
			val = defaultStr;
		}
		return val;
	}

	/**
	 * provides access to the classpath attribute.
	 */
	public void setClasspath(String value) throws MgmtException
	{
		setStringAttribute("CLASSPATH", value);
	}

	/**
	 * provides access to the meta-data for the classpath attribute.
	 */
	public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException
	{
		return getAttributeMetaData("CLASSPATH");
	}


	/**
	 * provides access to the maxPollThreads attribute.
	 * @return int
	 */
	public int getMaxPollThreads() throws MgmtException
	{
		int val	= getIntegerAttribute("MAX_POLL_THREADS");
		return val;
	}

	/**
	 * provides access to the maxPollThreads attribute.
	 */
	public void setMaxPollThreads(int value) throws MgmtException
	{
		setIntegerAttribute("MAX_POLL_THREADS", value);
	}

	/**
	 * provides access to the meta-data for the maxPollThreads attribute.
	 */
	public IMgmtAttributeMetaData getMaxPollThreadsMetaData() throws MgmtException
	{
		return getAttributeMetaData("MAX_POLL_THREADS");
	}

	
	/**
	* provides access to the AMReferences sub-element
	* 
	* @return IAMReferences
	*/
	public IAgentManagerBean.IAMReferences getConfigElementReferences() throws MgmtException
	{
		// There is no setter or create method for this sub-element here. It is always opened with
		// create=false.
		IAgentManagerBean.IAMReferences rv = new AgentManagerBean.AMReferences(this, "CONFIG_ELEMENT_REFERENCES", false);
		
		return rv;
	}

	
	/**
	 * provides access to the meta-data for this sub-element.
	 *
	 * @return IMgmtAttributeMetaData
	 */
	public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException
	{
		return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
	}

	
	/**
	 * provides access to the faultDetectionInterval attribute.
	 * @return int
	 */
	public int getFaultDetectionInterval() throws MgmtException
	{
		int val	= getIntegerAttribute("FAULT_DETECTION_INTERVAL");
		return val;
	}

	/**
	 * provides access to the faultDetectionInterval attribute.
	 */
	public void setFaultDetectionInterval(int value) throws MgmtException
	{
		setIntegerAttribute("FAULT_DETECTION_INTERVAL", value);
	}

	/**
	 * provides access to the meta-data for the faultDetectionInterval attribute.
	 */
	public IMgmtAttributeMetaData getFaultDetectionIntervalMetaData() throws MgmtException
	{
		return getAttributeMetaData("FAULT_DETECTION_INTERVAL");
	}
	
	
	//================== BEGIN Class AbstractMetricsCollectionType ================//
	
	/**
	 * abstract implementation of MetricsCollectionType
	 */
	public static class AbstractMetricsCollectionType extends MgmtSubBeanBase implements IAbstractAgentManagerBean.IAbstractMetricsCollectionType
	{
		public AbstractMetricsCollectionType(IMgmtBase bean, String attributeName, boolean create)
					throws MgmtException
		{
			// The create flag is passed through unchanged. Callers use false to read existing data
			// and true to build defaults.
			super(bean, attributeName, create);
		}

	
		/**
		 * provides access to the refreshInterval attribute.
		 * @return int
		 */
		public int getRefreshInterval() throws MgmtException
		{
			int val	= getIntegerAttribute("REFRESH_INTERVAL");
			return val;
		}

		/**
		 * provides access to the refreshInterval attribute.
		 */
		public void setRefreshInterval(int value) throws MgmtException
		{
			setIntegerAttribute("REFRESH_INTERVAL", value);
		}

		/**
		 * provides access to the meta-data for the refreshInterval attribute.
		 */
		public IMgmtAttributeMetaData getRefreshIntervalMetaData() throws MgmtException
		{
			return getAttributeMetaData("REFRESH_INTERVAL");
		}

		
		/**
		 * provides access to the repeatAlertNotifications attribute.
		 */
		public boolean getRepeatAlertNotifications() throws MgmtException
		{
			boolean val	= getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
			return val;
		}

		/**
		 * provides access to the repeatAlertNotifications attribute.
		 */
		public void setRepeatAlertNotifications(boolean value) throws MgmtException
		{
			setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", value);
		}

		/**
		 * provides access to the meta-data for the repeatAlertNotifications attribute.
		 */
		public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData() throws MgmtException
		{
			return getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");
		}

		
		/**
		 * provides access to the collectionInterval attribute.
		 */
		public int getCollectionInterval() throws MgmtException
		{
			int val	= getIntegerAttribute("COLLECTION_INTERVAL");
			return val;
		}

		/**
		 * provides access to the collectionInterval attribute.
		 */
		public void setCollectionInterval(int value) throws MgmtException
		{
			setIntegerAttribute("COLLECTION_INTERVAL", value);
		}

		/**
		 * provides access to the meta-data for the collectionInterval attribute.
		 */
		public IMgmtAttributeMetaData getCollectionIntervalMetaData() throws MgmtException
		{
			return getAttributeMetaData("COLLECTION_INTERVAL");
		}
	}
	//==================END Class AbstractMetricsCollectionType ================//

		
	//================== BEGIN Class AbstractAMReferences ================//

	/**
	 * abstract implementation of AMReferences
	 */
	public static class AbstractAMReferences extends MgmtSubBeanBase implements IAbstractAgentManagerBean.IAbstractAMReferences
	{
		public AbstractAMReferences(IMgmtBase bean, String attributeName, boolean create)
							throws MgmtException
		{
			super(bean, attributeName, create);
		}

	
		/**
		 * provides access to the backupAmConfigElementRef attribute.
		 *
		 * @return IMgmtBeanBase
		 */
		public IMgmtBeanBase getBackupAmConfigElementRef() throws MgmtException
		{
			IMgmtBeanBase val	= getReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");
			return val;
		}

		/**
		 * provides access to the backupAmConfigElementRef attribute. Use
		 * the default if the value does not exist.
		 *
		 * @param defaultMgmtBean returned when the attribute is not found
		 */
		public IMgmtBeanBase getBackupAmConfigElementRef(IMgmtBeanBase defaultMgmtBean) throws MgmtException
		{
			IMgmtBeanBase val;
			try
			{
				val	= getReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");
			}
			catch(AttributeNotFoundException e)
			{
				val	= defaultMgmtBean;
			}
			return val;
		}

		/**
		 * provides access to the backupAmConfigElementRef attribute.
		 *
		 * @param value the referenced bean
		 */
		public void setBackupAmConfigElementRef(IMgmtBeanBase value) throws MgmtException
		{
			setReferenceAttribute("BACKUP_AM_CONFIG_ELEMENT_REF", value);
		}

		/**
		 * provides access to the meta-data for the backupAmConfigElementRef attribute.
		 *
		 * @return IMgmtAttributeMetaData
		 */
		public IMgmtAttributeMetaData getBackupAmConfigElementRefMetaData() throws MgmtException
		{
			return getAttributeMetaData("BACKUP_AM_CONFIG_ELEMENT_REF");
		}
	}

	//================== END Class AbstractAMReferences ================//
}
