package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAggregateMetricsData;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;
import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ICollectionsMonitorProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public final class CollectionsMonitorProxy extends AbstractProxy implements ICollectionsMonitorProxy
{

    /**
     * Both arguments go to AbstractProxy, and every method below reads them back as m_connector
     * and m_objectName. All calls made through one instance therefore target that single MBean,
     * and the class declares no fields of its own.
     */
    public CollectionsMonitorProxy(JMSConnectorClient connector, ObjectName mbeanName)
    {
         super(connector, mbeanName);
    }

    /**
     * Bulk read in one round trip. The names are passed straight through, so they must match the
     * MBean's attribute names exactly and case-sensitively, such as "State" or "Uptime" as used by
     * the single-attribute getters below.
     */
    public AttributeList getAttributes(String[] attributes)
    {
        try
        {
            return m_connector.getAttributes(m_objectName, attributes);
        } catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    /**
     * Bulk write. The returned list comes from the connector; under JMX conventions it holds only
     * the attributes actually set, so compare it with the request rather than assume every entry
     * was applied.
     */
    public AttributeList setAttributes(AttributeList attributes)
    {
        try
        {
            return m_connector.setAttributes(m_objectName, attributes);
        } catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getClassname() 
    {
    	try
    	{
    		// The cast sits inside the try, so a non-String value from the server raises
    		// ClassCastException, which is wrapped like any remote failure. A null attribute value
    		// passes through as null.
    		return (String) m_connector.getAttribute(m_objectName, "Classname");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public String getClasspath() 
    {
    	try
    	{
    		return (String) m_connector.getAttribute(m_objectName, "Classpath");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public String getConfigID() 
    {
    	try
    	{
    		return (String) m_connector.getAttribute(m_objectName, "ConfigID");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public Integer getHistoryDurationHours() {
      try {
        // Remote values arrive boxed, so an int attribute casts to Integer here. A value of any
        // other boxed type, such as Long, would fail this cast and surface as
        // ProxyRuntimeException.
        return (Integer) m_connector.getAttribute(m_objectName, "HistoryDurationHours");
      } catch (Exception e) {
        throw new ProxyRuntimeException(e);
      }
    }
    
    public void setHistoryDurationHours(Integer historyDurationHours) {
      try {
        // The attribute name must stay identical to the one read by getHistoryDurationHours, or
        // the getter and setter would address different attributes. A null argument is forwarded
        // as-is, and the server decides whether to accept it.
        Attribute attribute = new Attribute("HistoryDurationHours", historyDurationHours);
        m_connector.setAttribute(m_objectName, attribute);
      } catch (Exception e) {
        throw new ProxyRuntimeException(e);
      }
    }
    
    public String getLastError() 
    {
    	try
    	{
    		return (String) m_connector.getAttribute(m_objectName, "LastError");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public Integer getLastErrorLevel() 
    {
    	try
    	{
    		// The numeric level and its string form are fetched by separate remote reads. Calling
    		// both can pair values from two different errors if the error changes in between.
    		return (Integer) m_connector.getAttribute(m_objectName, "LastErrorLevel");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public String getLastErrorLevelString() 
    {
    	try
    	{
    		return (String) m_connector.getAttribute(m_objectName, "LastErrorLevelString");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public Integer getMetricsCollectionInterval() 
    {
    	try
    	{
    		// Collection and refresh intervals are two independent attributes, each with its own
    		// getter and setter. Writing one never changes the other from this side.
    		return (Integer) m_connector.getAttribute(m_objectName, "MetricsCollectionInterval");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public void setMetricsCollectionInterval(Integer collectionInterval) 
    {
    	try
    	{
    		Attribute collectionIntervalAttr = new Attribute("MetricsCollectionInterval", collectionInterval);
    		m_connector.setAttribute(m_objectName, collectionIntervalAttr);
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public Integer getMetricsRefreshInterval()
    {
    	try
    	{
    		return (Integer) m_connector.getAttribute(m_objectName, "MetricsRefreshInterval");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public void setMetricsRefreshInterval(Integer refreshInterval)
    {
    	try
    	{
    		Attribute refreshIntervalAttr = new Attribute("MetricsRefreshInterval", refreshInterval);
    		m_connector.setAttribute(m_objectName, refreshIntervalAttr);
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public String getReleaseVersion() 
    {
    	try
    	{
    		return (String) m_connector.getAttribute(m_objectName, "ReleaseVersion");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public Boolean getRepeatMetricAlerts()
    {
    	try
    	{
    		// Boolean attributes come back as Boolean objects, not primitives, so a missing value
    		// shows up as null rather than false.
    		return (Boolean) m_connector.getAttribute(m_objectName, "RepeatMetricAlerts");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }
    
    public void setRepeatMetricAlerts(Boolean repeatAlerts)
    {
    	try
    	{
    		Attribute repeatAlertsAttr = new Attribute("RepeatMetricAlerts", repeatAlerts);
    		m_connector.setAttribute(m_objectName, repeatAlertsAttr);
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public Boolean getSaveMonitoredNotifications() {
      try {
        return (Boolean) m_connector.getAttribute(m_objectName, "SaveMonitoredNotifications");
      } catch (Exception e) {
        throw new ProxyRuntimeException(e);
      }
    }
    
    public void setSaveMonitoredNotifications(Boolean saveMonitoredNotifications) {
      try {
        // The Attribute pairs the exact name read by getSaveMonitoredNotifications with the new
        // value. The setter returns nothing, so a caller wanting confirmation must read the
        // attribute back.
        Attribute saveMonitoredNotificationsAttr = new Attribute("SaveMonitoredNotifications", saveMonitoredNotifications);
        m_connector.setAttribute(m_objectName, saveMonitoredNotificationsAttr);
      } catch (Exception e) {
        throw new ProxyRuntimeException(e);
      }
    }
    
    public Boolean getSaveThresholdNotifications() {
      try {
        return (Boolean) m_connector.getAttribute(m_objectName, "SaveThresholdNotifications");
      } catch (Exception e) {
        throw new ProxyRuntimeException(e);
      }
    }
    
    public void setSaveThresholdNotifications(Boolean saveThresholdNotifications) {
      try {
        Attribute saveThresholdNotificationsAttr = new Attribute("SaveThresholdNotifications", saveThresholdNotifications);
        m_connector.setAttribute(m_objectName, saveThresholdNotificationsAttr);
      } catch (Exception e) {
        throw new ProxyRuntimeException(e);
      }
    }

    public Short getState() 
    {
    	try
    	{
    		// Cast to Short, so the server must report State as a short. getStateString is a
    		// separate read, and the two can disagree if the state changes between calls.
    		return (Short) m_connector.getAttribute(m_objectName, "State");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    
    public String getStateString() 
    {
    	try
    	{
    		return (String) m_connector.getAttribute(m_objectName, "StateString");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    
    public Integer getTraceMask() 
    {
    	try
    	{
    		return (Integer) m_connector.getAttribute(m_objectName, "TraceMask");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public void setTraceMask(Integer mask) 
    {
    	try
    	{
    		// The mask is sent as a whole Integer, replacing the previous value rather than
    		// combining with it. To change single bits, read getTraceMask first, modify the value,
    		// then write it back.
    		Attribute maskAttr = new Attribute("TraceMask", mask);
    		m_connector.setAttribute(m_objectName, maskAttr);
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public String getTraceMaskValues() 
    {
    	try
    	{
    		return (String) m_connector.getAttribute(m_objectName, "TraceMaskValues");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

    public Long getUptime() 
    {
    	try
    	{
    		// Cast to Long; a remote int value would fail here, because boxed Integer and Long are
    		// unrelated classes.
    		return (Long) m_connector.getAttribute(m_objectName, "Uptime");
    	} catch (Exception e)
    	{
    		throw new ProxyRuntimeException(e);
    	}
    }

	public void clearError() 
	{
		try
		{
			// Zero-length arrays are used rather than null, because the parameter and signature
			// arrays must have equal length. Here both describe an operation that takes no
			// arguments.
			Object [] parameters = new Object[0];
			String [] signature = new String[0];
			
			m_connector.invoke(m_objectName, "clearError", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void clearHistory() 
	{
		try
		{
			Object [] parameters = new Object[0];
			String [] signature = new String[0];
			
			m_connector.invoke(m_objectName, "clearHistory", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void disableAlerts(IAlert[] alerts) {
		try
		{
			Object [] parameters = { alerts };
			// The signature uses the JVM binary name for an array type. For example,
			// IAlert.class.getName() yields "com.bradetec.mf.common.metrics.IAlert", so the string
			// becomes "[Lcom.bradetec.mf.common.metrics.IAlert;". This lets the server match the
			// operation that takes an IAlert array.
			String [] signature = { "[L" + IAlert.class.getName() + ";" };
			
			m_connector.invoke(m_objectName, "disableAlerts", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void disableMetrics(IMetricIdentity[] metrics) {
		try
		{
			Object [] parameters = { metrics };
			// Same array-signature form as disableAlerts, but built from IMetricIdentity. Changing
			// the parameter type means changing this string too, or the server will not find the
			// operation.
			String [] signature = { "[L" + IMetricIdentity.class.getName() + ";" };
			
			m_connector.invoke(m_objectName, "disableMetrics", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void enableAlerts(IAlert[] alerts) {
		try
		{
			Object [] parameters = { alerts };
			String [] signature = { "[L" + IAlert.class.getName() + ";" };
			
			m_connector.invoke(m_objectName, "enableAlerts", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}


	public void enableMetrics(IMetricIdentity[] metrics) {
		try
		{
			Object [] parameters = { metrics };
			String [] signature = { "[L" + IMetricIdentity.class.getName() + ";" };
			
			m_connector.invoke(m_objectName, "enableMetrics", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}


	public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metrics) {
		try
		{
			Object [] parameters = { metrics };
			String [] signature = { "[L" + IMetricIdentity.class.getName() + ";" };
			
			// The cast happens after the call returns. A null result stays null, while an array of
			// any other component type raises ClassCastException, which the catch wraps.
			return (IMetricIdentity[]) m_connector.invoke(m_objectName, "getActiveMetrics", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}


	public IAggregateMetricsData getAggregateMetricsData(String aggregationName, IMetricIdentity[] metrics, Long startTime, Long endTime) {
		try
		{
			Object [] parameters = { aggregationName, metrics, startTime, endTime };
			// Entry i of the signature names the type of entry i of the parameters, so the two
			// arrays must be reordered together. Long.class.getName() gives "java.lang.Long", so
			// the remote operation must declare boxed Long parameters, not primitive long. Null
			// start or end times are passed through unchanged.
			String [] signature = { String.class.getName(), "[L" + IMetricIdentity.class.getName() + ";", Long.class.getName(), Long.class.getName() };
			
			return (IAggregateMetricsData) m_connector.invoke(m_objectName, "getAggregateMetricsData", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}


	public IAlert[] getEnabledAlerts(IMetricIdentity[] metrics) {
		try
		{
			Object [] parameters = { metrics };
			String [] signature = { "[L" + IMetricIdentity.class.getName() + ";" };
			
			// Takes identities but returns alerts, so the result length need not match the number
			// of identities passed in.
			return (IAlert[]) m_connector.invoke(m_objectName, "getEnabledAlerts", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metrics) {
		try
		{
			Object [] parameters = { metrics };
			String [] signature = { "[L" + IMetricIdentity.class.getName() + ";" };
			
			return (IMetricIdentity[]) m_connector.invoke(m_objectName, "getEnabledMetrics", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public MBeanNotificationInfo[] getForwardedNotificationsInfo(String collectionName) {
		try
		{
			Object [] parameters = { collectionName };
			String [] signature = { String.class.getName() };
			
			// Only the collection name is sent. The returned notification descriptions are
			// whatever the server reports for that collection, cast to MBeanNotificationInfo[].
			return (MBeanNotificationInfo[]) m_connector.invoke(m_objectName, "getForwardedNotificationsInfo", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String[] getInstanceMetricNames(String aggregationName, IMetricIdentity metric) {
		try
		{
			Object [] parameters = { aggregationName, metric };
			// Here a single IMetricIdentity is passed, so its signature entry is the plain class
			// name. It has no "[L...;" wrapper, unlike the array-taking methods.
			String [] signature = { String.class.getName(), IMetricIdentity.class.getName() };
			
			return (String[]) m_connector.invoke(m_objectName, "getInstanceMetricNames", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public IMetricsData getMetricHistory(String aggregationName, IMetricIdentity[] metrics, Long startTime, Long endTime) {
		try
		{
			Object [] parameters = { aggregationName, metrics, startTime, endTime };
			// Same four-argument shape and signature as getAggregateMetricsData but a different
			// operation name and return cast. Keep the two signatures in step if either
			// operation's parameters change.
			String [] signature = { String.class.getName(), "[L" + IMetricIdentity.class.getName() + ";", Long.class.getName(), Long.class.getName() };
			
			return (IMetricsData) m_connector.invoke(m_objectName, "getMetricHistory", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public IMetricsData getMetricsData(IMetricIdentity[] metrics, Boolean exclusive) {
		try
		{
			Object [] parameters = { metrics, exclusive };
			// The flag is sent as a boxed Boolean with signature "java.lang.Boolean", so it may be
			// null; its effect is decided on the server.
			String [] signature = { "[L" + IMetricIdentity.class.getName() + ";", Boolean.class.getName() };
			
			return (IMetricsData) m_connector.invoke(m_objectName, "getMetricsData", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public IMetricInfo[] getMetricsInfo() {
		try
		{
			Object [] parameters = new Object[0];
			String [] signature = new String[0];
			
			// Takes no arguments, like clearError, so both arrays are empty.
			return (IMetricInfo[]) m_connector.invoke(m_objectName, "getMetricsInfo", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String[] getMonitoredCollections() {
		try
		{
			Object [] parameters = new Object[0];
			String [] signature = new String[0];
			
			return (String[]) m_connector.invoke(m_objectName, "getMonitoredCollections", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}

	}

	public IMetricInfo[] getMonitoredMetricsInfo(String collectionName) {
		try
		{
			Object [] parameters = { collectionName };
			String [] signature = { String.class.getName() };
			
			return (IMetricInfo[]) m_connector.invoke(m_objectName, "getMonitoredMetricsInfo", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}

	}

	public INotification[] getNotificationHistory(String collectionName, String[] filters, Long startTime, Long endTime) {
		try
		{
			Object [] parameters = { collectionName, filters, startTime, endTime };
			// For String filters the array signature becomes "[Ljava.lang.String;". The collection
			// name is a plain String and uses "java.lang.String".
			String [] signature = { String.class.getName(), "[L" + String.class.getName() + ";", Long.class.getName(), Long.class.getName() };
			
			return (INotification[]) m_connector.invoke(m_objectName, "getNotificationHistory", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public IMonitoredMetrics getStoredMetrics(String[] filters, Long startTime, Long endTime) {
		try
		{
			Object [] parameters = { filters, startTime, endTime };
			// Three arguments, with filters first: a String array followed by two Long bounds. The
			// parameter and signature arrays follow the same order.
			String [] signature = { "[L" + String.class.getName() + ";", Long.class.getName(), Long.class.getName() };
			
			return (IMonitoredMetrics) m_connector.invoke(m_objectName, "getStoredMetrics", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public IMonitoredNotifications getStoredNotifications(String[] filters, Long startTime, Long endTime) {
		try
		{
			Object [] parameters = { filters, startTime, endTime };
			// Same arguments and signature as getStoredMetrics. Only the operation name and the
			// IMonitoredNotifications result cast differ.
			String [] signature = { "[L" + String.class.getName() + ";", Long.class.getName(), Long.class.getName() };
			
			return (IMonitoredNotifications) m_connector.invoke(m_objectName, "getStoredNotifications", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
    
	public INotification[] getThresholdNotificationHistory(Long startTime, Long endTime) {
		try
		{
			// Takes only the time bounds; no collection or filter is sent.
			Object [] parameters = { startTime, endTime };
			String [] signature = { Long.class.getName(), Long.class.getName() };
			
			return (INotification[]) m_connector.invoke(m_objectName, "getThresholdNotificationHistory", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
	
	public void reload() 
	{
		try
		{
			Object [] parameters = new Object[0];
			String [] signature = new String[0];
			
			// No-argument operation, like clearError. The proxy returns nothing, and any
			// server-side failure arrives as a wrapped exception.
			m_connector.invoke(m_objectName, "reload", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void resetMetrics()
	{
		try
		{
			Object [] parameters = new Object[0];
			String [] signature = new String[0];
			
			m_connector.invoke(m_objectName, "resetMetrics", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void start() 
	{
		try
		{
			Object [] parameters = new Object[0];
			String [] signature = new String[0];
			
			// The proxy does not read State before invoking. Whether start is valid in the current
			// state is left entirely to the server.
			m_connector.invoke(m_objectName, "start", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void stop() 
	{
		try
		{
			Object [] parameters = new Object[0];
			String [] signature = new String[0];
			
			// As with start, no state check is made here. Calling stop on an already stopped MBean
			// has whatever outcome the server gives.
			m_connector.invoke(m_objectName, "stop", parameters, signature);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
	{
		try
		{
			// Registers against this proxy's MBean through the connector. The filter and handback
			// are forwarded unchanged; under JMX the handback is returned to the listener with
			// each notification.
			m_connector.addNotificationListener(m_objectName, listener, filter, handback);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void removeNotificationListener(NotificationListener listener)
	{
		try
		{
			// Removal is keyed on the listener alone. The filter and handback supplied to
			// addNotificationListener are not passed here.
			m_connector.removeNotificationListener(m_objectName, listener);
		} catch (Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

}
