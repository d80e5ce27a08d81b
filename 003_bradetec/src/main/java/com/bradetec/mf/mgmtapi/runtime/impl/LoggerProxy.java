/*
 * Gives local code a typed view of one remote logger management bean. Each getter, setter and
 * operation becomes a single call on the JMS connector client, always against the object name
 * fixed at construction. Getters fetch one named attribute and cast it to the declared Java type.
 * Setters wrap the value in a JMX Attribute. Operations pass an argument array alongside a
 * matching array of type names. No state is kept here beyond the connector and object name, so
 * calls may come in any order, and any failure inside a proxy method, including a bad cast, is
 * rethrown as ProxyRuntimeException.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ILoggerProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Declared final, so no subclass can change which remote attribute or operation name each method
 * maps to; callers normally work through the ILoggerProxy interface it implements.
 */
final public class LoggerProxy extends AbstractProxy implements ILoggerProxy
{
	public LoggerProxy(JMSConnectorClient connector, ObjectName on)
	{
		// Hands the connector and object name to the superclass, which is where the m_connector
		// and m_objectName fields used by every method below come from. Nothing in this class
		// checks either for null, so a null would first surface on a remote call, wrapped as
		// ProxyRuntimeException.
		super(connector, on);
	}

	/*
	 * implements JMX interface
	 */

	public AttributeList getAttributes(String[] attributes)
	{
		try
		{
			// Bulk read in one round trip with the names sent as given. Under the usual JMX
			// contract the returned list holds only the attributes that could be read, so a
			// misspelt name drops out of the result rather than failing the call.
			return m_connector.getAttributes(m_objectName, attributes);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public AttributeList setAttributes(AttributeList attributes)
	{
		try
		{
			// Under the usual JMX contract the returned list names only the attributes actually
			// set, which may be fewer than were passed; compare it with the input to detect a
			// partial write.
			return m_connector.setAttributes(m_objectName, attributes);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	/*
	 * implements JMX attribute contract
	 */

	public String getClassname()
	{
		try
		{
			// The attribute name string must match the remote bean's name exactly, including case.
			// The cast sits inside the try, so if the remote side returns another type, the
			// ClassCastException is wrapped like any connector failure. A null value passes the
			// cast and is returned as null.
			return (String) m_connector.getAttribute(m_objectName, "Classname");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getClasspath()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "Classpath");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Integer getCollectionsMonitorPollInterval()
	{
		try
		{
			// Boxed return type: a null remote value comes back as null, and unboxing it into an
			// int at the call site would throw NullPointerException outside this wrapper.
			return (Integer) m_connector.getAttribute(m_objectName, "CollectionsMonitorPollInterval");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setCollectionsMonitorPollInterval(Integer val)
	{
		try
		{
			// Builds a name/value pair for one attribute write. The boxed Integer lets null be
			// sent as the value, and how a null is handled is left to the remote bean.
			Attribute attrib = new Attribute("CollectionsMonitorPollInterval", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getCollectionsMonitorRuntimeID()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "CollectionsMonitorRuntimeID");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setCollectionsMonitorRuntimeID(String val)
	{
		try
		{
			Attribute attrib = new Attribute("CollectionsMonitorRuntimeID", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String[] getComponentCollections()
	{
		try
		{
			// Cast to a String array; a value of any other array type fails the cast and is
			// wrapped as ProxyRuntimeException.
			return (String[]) (String[]) m_connector.getAttribute(m_objectName, "ComponentCollections");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setComponentCollections(String[] val)
	{
		try
		{
			// The whole array travels as one attribute value in a single write, unlike the add and
			// remove operations further down, which each make their own remote call.
			Attribute attrib = new Attribute("ComponentCollections", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getConfigID()
	{
		try
		{
			// Read-only from this proxy: ConfigID has only a getter, as do Classname, Classpath,
			// LastError, LastErrorLevel, LastErrorLevelString, ReleaseVersion, State, StateString,
			// TraceMaskValues and Uptime.
			return (String) m_connector.getAttribute(m_objectName, "ConfigID");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getControlNumber()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "ControlNumber");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setControlNumber(String val)
	{
		try
		{
			Attribute attrib = new Attribute("ControlNumber", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Boolean getEvaluationMode()
	{
		try
		{
			return (Boolean) m_connector.getAttribute(m_objectName, "EvaluationMode");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setEvaluationMode(Boolean val)
	{
		try
		{
			Attribute attrib = new Attribute("EvaluationMode", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getLastError()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "LastError");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Integer getLastErrorLevel()
	{
		try
		{
			// The numeric level and its string form are fetched in two separate remote calls, so
			// they can disagree if the remote error changes between the reads.
			return (Integer) m_connector.getAttribute(m_objectName, "LastErrorLevel");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getLastErrorLevelString()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "LastErrorLevelString");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getLog4jConfigurationFilePath()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName,
					"Log4jConfigurationFilePath");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setLog4jConfigurationFilePath(String val)
	{
		try
		{
			Attribute attrib = new Attribute("Log4jConfigurationFilePath", val);
			// The path is not checked or resolved here; it is sent to the remote bean exactly as
			// given.
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getLogFormat()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "LogFormat");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setLogFormat(String val)
	{
		try
		{
			Attribute attrib = new Attribute("LogFormat", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getLogTextDelimiter()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "LogTextDelimiter");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setLogTextDelimiter(String val)
	{
		try
		{
			Attribute attrib = new Attribute("LogTextDelimiter", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Integer getMaxLookbackPeriod()
	{
		try
		{
			return (Integer) m_connector.getAttribute(m_objectName, "MaxLookbackPeriod");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setMaxLookbackPeriod(Integer val)
	{
		try
		{
			Attribute attrib = new Attribute("MaxLookbackPeriod", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Integer getMetricsCollectionInterval()
	{
		try
		{
			return (Integer) m_connector.getAttribute(m_objectName, "MetricsCollectionInterval");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setMetricsCollectionInterval(Integer val)
	{
		try
		{
			Attribute attrib = new Attribute("MetricsCollectionInterval", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Integer getMetricsRefreshInterval()
	{
		try
		{
			return (Integer) m_connector.getAttribute(m_objectName, "MetricsRefreshInterval");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setMetricsRefreshInterval(Integer val)
	{
		try
		{
			Attribute attrib = new Attribute("MetricsRefreshInterval", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getReleaseVersion()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "ReleaseVersion");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Boolean getRepeatMetricAlerts()
	{
		try
		{
			return (Boolean) m_connector.getAttribute(m_objectName, "RepeatMetricAlerts");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setRepeatMetricAlerts(Boolean val)
	{
		try
		{
			Attribute attrib = new Attribute("RepeatMetricAlerts", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Short getState()
	{
		try
		{
			// Cast to Short rather than Integer, so the remote attribute must really be a Short;
			// StateString is a separate round trip, so reading both can straddle a state change.
			return (Short) m_connector.getAttribute(m_objectName, "State");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getStateString()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "StateString");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Integer getTraceMask()
	{
		try
		{
			return (Integer) m_connector.getAttribute(m_objectName, "TraceMask");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void setTraceMask(Integer val)
	{
		try
		{
			Attribute attrib = new Attribute("TraceMask", val);
			m_connector.setAttribute(m_objectName, attrib);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public String getTraceMaskValues()
	{
		try
		{
			return (String) m_connector.getAttribute(m_objectName, "TraceMaskValues");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Long getUptime()
	{
		try
		{
			// Cast to Long. Boxed types are never widened, so an Integer coming back from the
			// remote side would fail this cast and be wrapped.
			return (Long) m_connector.getAttribute(m_objectName, "Uptime");
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	/*
	 * implements public operational API
	 */

	public void addComponentCollectionID(String[] componentCollections)
	{
		try
		{
			// Operation arguments travel as two parallel arrays, the values and their type names,
			// which must match in order and length. JMX uses the type names to choose among remote
			// operations that share a name.
			Object[] params = new Object[] { componentCollections };
			// "[Ljava.lang.String;" is the JVM binary name for String[], the form JMX expects in
			// an operation signature; writing "String[]" would not match the remote operation.
			String[] signature = new String[] { "[Ljava.lang.String;" };
			m_connector.invoke(m_objectName, "addComponentCollectionID", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void clearError()
	{
		try
		{
			// No-argument operations still pass empty arrays, not nulls, for both the values and
			// the signature.
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			m_connector.invoke(m_objectName, "clearError", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void disableAlerts(IAlert[] alertIdentities)
	{
		try
		{
			Object[] params = new Object[] { alertIdentities };
			// The signature names the IAlert interface array, so the remote operation must be
			// declared with an IAlert[] parameter for the call to resolve.
			String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IAlert;" };
			m_connector.invoke(m_objectName, "disableAlerts", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void disableMetrics(IMetricIdentity[] metricIdentities)
	{
		try
		{
			Object[] params = new Object[] { metricIdentities };
			String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
			m_connector.invoke(m_objectName, "disableMetrics", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void enableAlerts(IAlert[] alertIdentities)
	{
		try
		{
			Object[] params = new Object[] { alertIdentities };
			String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IAlert;" };
			m_connector.invoke(m_objectName, "enableAlerts", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void enableMetrics(IMetricIdentity[] metricIdentities)
	{
		try
		{
			Object[] params = new Object[] { metricIdentities };
			String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
			m_connector.invoke(m_objectName, "enableMetrics", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metricIdentities)
	{
		try
		{
			Object[] params = new Object[] { metricIdentities };
			String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
			// The reply arrives as Object and is cast to the interface array type; a null reply
			// passes the cast and is returned as null.
			return (IMetricIdentity[]) (IMetricIdentity[]) m_connector.invoke(m_objectName,
					"getActiveMetrics", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public IAlert[] getEnabledAlerts(IMetricIdentity[] metricIdentities)
	{
		try
		{
			Object[] params = new Object[] { metricIdentities };
			String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
			return (IAlert[]) (IAlert[]) m_connector.invoke(m_objectName, "getEnabledAlerts", params,
					signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metricIdentities)
	{
		try
		{
			Object[] params = new Object[] { metricIdentities };
			String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
			return (IMetricIdentity[]) (IMetricIdentity[]) m_connector.invoke(m_objectName,
					"getEnabledMetrics", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public IMetricsData getMetricsData(IMetricIdentity[] metricIdentities, Boolean autoMetricSubscribe)
	{
		try
		{
			Object[] params = new Object[] { metricIdentities, autoMetricSubscribe };
			// Two arguments, so the signature lists two type names in the same order as params.
			// The boxed java.lang.Boolean name is used because the primitive name "boolean" would
			// describe a different signature.
			String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;",
					"java.lang.Boolean" };
			return (IMetricsData) m_connector.invoke(m_objectName, "getMetricsData", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public IMetricInfo[] getMetricsInfo()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			return (IMetricInfo[]) (IMetricInfo[]) m_connector.invoke(m_objectName, "getMetricsInfo",
					params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void reload()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			m_connector.invoke(m_objectName, "reload", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public Boolean removeComponentCollectionID(String[] componentCollections)
	{
		try
		{
			Object[] params = new Object[] { componentCollections };
			String[] signature = new String[] { "[Ljava.lang.String;" };
			// The remote operation's Boolean reply is returned as is. A null reply stays null, so
			// callers that unbox it must check for null first.
			return (Boolean) m_connector.invoke(m_objectName, "removeComponentCollectionID", params,
					signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void resetMetrics()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			m_connector.invoke(m_objectName, "resetMetrics", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void start()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			// start and stop are plain no-argument remote operations. This proxy does not read
			// State before or after either call, so any rule about calling order is left to the
			// remote bean.
			m_connector.invoke(m_objectName, "start", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void stop()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			m_connector.invoke(m_objectName, "stop", params, signature);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	/*
	 * notification listener registration
	 */
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter,
			Object handback)
	{
		try
		{
			// Listener, filter and handback are handed unchanged to the connector for this object
			// name. Under the JMX contract the handback is given back to the listener with each
			// notification.
			m_connector.addNotificationListener(m_objectName, listener, filter, handback);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

	public void removeNotificationListener(NotificationListener listener)
	{
		try
		{
			// Only the listener is passed, so under the JMX contract every registration of this
			// listener on the bean is removed, whatever filter or handback it was added with.
			m_connector.removeNotificationListener(m_objectName, listener);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(ex);
		}
	}

}
