/*
 * Gives typed client-side access to one remote management object, named by an ObjectName and
 * reached through a JMSConnectorClient. Attribute getters read one named attribute through the
 * connector and cast it to the declared wrapper type, setters wrap the value in a
 * javax.management.Attribute, and operations pack arguments into an Object array with a parallel
 * array of type names before calling invoke. The connector and object name come from the
 * constructor and are held by AbstractProxy as m_connector and m_objectName, and every method uses
 * that same pair. Any exception raised inside a call, cast failures included, is rethrown
 * unchecked as ProxyRuntimeException, so callers never handle checked exceptions.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Declared final, so the remote mapping below cannot be changed by subclassing; a new remote
 * attribute or operation needs a new method here and in IAgentProxy.
 */
final public class AgentProxy extends AbstractProxy implements IAgentProxy
{
	/**
	 * Passes the connector and object name to AbstractProxy, which holds them as the m_connector
	 * and m_objectName used by every method below; the shown code makes no remote call here.
	 */
	public AgentProxy(JMSConnectorClient connector, ObjectName oName)
	{
		super(connector, oName);
	}

	/**
	 * Reads several attributes in one connector call rather than one call per getter; the entries
	 * are attribute names exactly as used by the getters below, for example "LogFile" or "Uptime".
	 */
	public AttributeList getAttributes(String[] attributes)
	{
		try
		{
			return m_connector.getAttributes(m_objectName, attributes);
		}
		catch(Exception e)
		{
			// Wrapping the cause keeps the original exception available while letting the
			// interface methods declare no checked exceptions.
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Returns whatever list the connector hands back, unchanged; the proxy does not compare it
	 * with the list that was sent.
	 */
	public AttributeList setAttributes(AttributeList attributes)
	{
		try
		{
			return m_connector.setAttributes(m_objectName, attributes);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Every getter follows this pattern: fetch by name, then cast. The cast sits inside the try,
	 * so if the remote side returns, say, a String for "ActionalLogInterceptor", the
	 * ClassCastException is also turned into a ProxyRuntimeException.
	 */
	public java.lang.Boolean getActionalLogInterceptor()
	{
		try
		{
			// The attribute name is a plain string, so a misspelling compiles and only fails at
			// run time when the connector is called; keep it identical to the getter, setter and
			// any name passed to getAttributes.
			return (java.lang.Boolean)m_connector.getAttribute(m_objectName, "ActionalLogInterceptor");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Every setter follows this pattern: pair the name with the value in an Attribute and send it;
	 * the value, null included, is passed on as is with no local check.
	 */
	public void setActionalLogInterceptor(java.lang.Boolean actionalLogInterceptor)
	{
		try
		{
			// The same name string as in the getter is required, otherwise the getter and setter
			// would address two different attributes.
			Attribute attribute = new Attribute("ActionalLogInterceptor", actionalLogInterceptor);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Boolean getAllowFailover()
	{
		try
		{
			return (java.lang.Boolean)m_connector.getAttribute(m_objectName, "AllowFailover");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setAllowFailover(java.lang.Boolean allowFailover)
	{
		try
		{
			Attribute attribute = new Attribute("AllowFailover", allowFailover);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Classname, Classpath, ConfigID and several other attributes get only a getter here; the
	 * proxy offers no way to write them.
	 */
	public java.lang.String getClassname()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "Classname");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getClasspath()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "Classpath");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Boolean getCommandLine()
	{
		try
		{
			return (java.lang.Boolean)m_connector.getAttribute(m_objectName, "CommandLine");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setCommandLine(java.lang.Boolean commandLine)
	{
		try
		{
			Attribute attribute = new Attribute("CommandLine", commandLine);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getConfigID()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "ConfigID");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getFaultToleranceRole()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "FaultToleranceRole");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * FaultTolerantState and FaultTolerantStateString are fetched by separate remote calls, so
	 * nothing here ties the Short code and its text together if the state changes between the two
	 * reads.
	 */
	public java.lang.Short getFaultTolerantState()
	{
		try
		{
			return (java.lang.Short)m_connector.getAttribute(m_objectName, "FaultTolerantState");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getFaultTolerantStateString()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "FaultTolerantStateString");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getHostname()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "Hostname");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getLastError()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "LastError");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Same split as the fault tolerant state: LastErrorLevel as an Integer and
	 * LastErrorLevelString as text, each its own remote read.
	 */
	public java.lang.Integer getLastErrorLevel()
	{
		try
		{
			return (java.lang.Integer)m_connector.getAttribute(m_objectName, "LastErrorLevel");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getLastErrorLevelString()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "LastErrorLevelString");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getLogFile()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "LogFile");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setLogFile(java.lang.String logFile)
	{
		try
		{
			Attribute attribute = new Attribute("LogFile", logFile);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * LogFileRolloverSizeThreshold and LogFileSizeThreshold further below are distinct attribute
	 * names with their own getter and setter pair; mixing the strings up would silently target the
	 * other setting.
	 */
	public java.lang.Long getLogFileRolloverSizeThreshold()
	{
		try
		{
			return (java.lang.Long)m_connector.getAttribute(m_objectName, "LogFileRolloverSizeThreshold");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The value is a Long; because Attribute takes an Object, the compiler cannot catch a mismatch
	 * with the remote type, so the boxed type in the signature must match what the remote
	 * attribute holds.
	 */
	public void setLogFileRolloverSizeThreshold(java.lang.Long logFileRolloverSizeThreshold)
	{
		try
		{
			Attribute attribute = new Attribute("LogFileRolloverSizeThreshold", logFileRolloverSizeThreshold);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Unlike the size thresholds, this interval is an Integer, so changing its type means changing
	 * both the cast in the getter and the parameter of the setter.
	 */
	public java.lang.Integer getLogFileRolloverTimeInterval()
	{
		try
		{
			return (java.lang.Integer)m_connector.getAttribute(m_objectName, "LogFileRolloverTimeInterval");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setLogFileRolloverTimeInterval(java.lang.Integer logFileRolloverTimeInterval)
	{
		try
		{
			Attribute attribute = new Attribute("LogFileRolloverTimeInterval", logFileRolloverTimeInterval);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Long getLogFileSize()
	{
		try
		{
			return (java.lang.Long)m_connector.getAttribute(m_objectName, "LogFileSize");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Long getLogFileSizeThreshold()
	{
		try
		{
			return (java.lang.Long)m_connector.getAttribute(m_objectName, "LogFileSizeThreshold");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setLogFileSizeThreshold(java.lang.Long logFileSizeThreshold)
	{
		try
		{
			Attribute attribute = new Attribute("LogFileSizeThreshold", logFileSizeThreshold);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Boolean getLogToConsole()
	{
		try
		{
			return (java.lang.Boolean)m_connector.getAttribute(m_objectName, "LogToConsole");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setLogToConsole(java.lang.Boolean logToConsole)
	{
		try
		{
			Attribute attribute = new Attribute("LogToConsole", logToConsole);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Boolean getLogToFile()
	{
		try
		{
			return (java.lang.Boolean)m_connector.getAttribute(m_objectName, "LogToFile");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setLogToFile(java.lang.Boolean logToFile)
	{
		try
		{
			Attribute attribute = new Attribute("LogToFile", logToFile);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * MaxThreads and MinThreads are read-only through this proxy, each an Integer fetched by its
	 * own call.
	 */
	public java.lang.Integer getMaxThreads()
	{
		try
		{
			return (java.lang.Integer)m_connector.getAttribute(m_objectName, "MaxThreads");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * MetricsCollectionInterval and MetricsRefreshInterval are separate Integer attributes with
	 * separate setters.
	 */
	public java.lang.Integer getMetricsCollectionInterval()
	{
		try
		{
			return (java.lang.Integer)m_connector.getAttribute(m_objectName, "MetricsCollectionInterval");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setMetricsCollectionInterval(java.lang.Integer metricsCollectionInterval)
	{
		try
		{
			Attribute attribute = new Attribute("MetricsCollectionInterval", metricsCollectionInterval);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Integer getMetricsRefreshInterval()
	{
		try
		{
			return (java.lang.Integer)m_connector.getAttribute(m_objectName, "MetricsRefreshInterval");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setMetricsRefreshInterval(java.lang.Integer metricsRefreshInterval)
	{
		try
		{
			Attribute attribute = new Attribute("MetricsRefreshInterval", metricsRefreshInterval);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Integer getMinThreads()
	{
		try
		{
			return (java.lang.Integer)m_connector.getAttribute(m_objectName, "MinThreads");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getReleaseVersion()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "ReleaseVersion");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Boolean getRepeatMetricAlerts()
	{
		try
		{
			return (java.lang.Boolean)m_connector.getAttribute(m_objectName, "RepeatMetricAlerts");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setRepeatMetricAlerts(java.lang.Boolean repeatMetricAlerts)
	{
		try
		{
			Attribute attribute = new Attribute("RepeatMetricAlerts", repeatMetricAlerts);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.Boolean getStartupComplete()
	{
		try
		{
			return (java.lang.Boolean)m_connector.getAttribute(m_objectName, "StartupComplete");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * State and StateString are again two independent reads, a Short code and a text form.
	 */
	public java.lang.Short getState()
	{
		try
		{
			return (java.lang.Short)m_connector.getAttribute(m_objectName, "State");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getStateString()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "StateString");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * TraceMask is read and written as an Integer, while TraceMaskValues is a separate read-only
	 * String attribute.
	 */
	public java.lang.Integer getTraceMask()
	{
		try
		{
			return (java.lang.Integer)m_connector.getAttribute(m_objectName, "TraceMask");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setTraceMask(java.lang.Integer traceMask)
	{
		try
		{
			Attribute attribute = new Attribute("TraceMask", traceMask);
			m_connector.setAttribute(m_objectName, attribute);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public java.lang.String getTraceMaskValues()
	{
		try
		{
			return (java.lang.String)m_connector.getAttribute(m_objectName, "TraceMaskValues");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Uptime comes back as a Long, so a null result is possible only if the remote attribute
	 * itself is null; the cast of null succeeds.
	 */
	public java.lang.Long getUptime()
	{
		try
		{
			return (java.lang.Long)m_connector.getAttribute(m_objectName, "Uptime");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Every operation follows this pattern: params holds the argument values and signature holds
	 * their type names in the same order; for a no-argument operation both arrays are empty and
	 * must stay the same length.
	 */
	public void attemptLogFileRollover()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			// The operation name string must match the remote operation exactly, just as attribute
			// names must.
			m_connector.invoke(m_objectName, "attemptLogFileRollover", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void cleanRestart()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke(m_objectName, "cleanRestart", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void clearError()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke(m_objectName, "clearError", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void clearLogFile()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke(m_objectName, "clearLogFile", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * One argument means one signature entry; the String result is cast like a getter result, so
	 * an unexpected return type also ends as ProxyRuntimeException.
	 */
	public java.lang.String diagnose(java.lang.String instructions)
	{
		try
		{
			Object[] params = {instructions};
			String[] signature = {"java.lang.String"};
			return (java.lang.String)m_connector.invoke(m_objectName, "diagnose", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Array parameters use the JVM binary name of the array type, the form Class.getName() yields
	 * for an array: "[L", the element class name, then ";".
	 */
	public void disableAlerts(com.bradetec.mf.common.metrics.IAlert[] alerts)
	{
		try
		{
			Object[] params = {alerts};
			// Writing this as "IAlert[]" would not match that form, so keep the bracket-prefix
			// spelling when adding array parameters.
			String[] signature = {"[Lcom.bradetec.mf.common.metrics.IAlert;"};
			m_connector.invoke(m_objectName, "disableAlerts", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void disableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
		try
		{
			Object[] params = {metricIDs};
			String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
			m_connector.invoke(m_objectName, "disableMetrics", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * downloadArchives is overloaded; the two-string signature here and the empty one below are
	 * what let the remote side tell the two operations apart, since both send the same name.
	 */
	public void downloadArchives(java.lang.String archivesRootDs, java.lang.String tag)
	{
		try
		{
			Object[] params = {archivesRootDs, tag};
			String[] signature = {"java.lang.String", "java.lang.String"};
			m_connector.invoke(m_objectName, "downloadArchives", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The no-argument form of downloadArchives, chosen on the remote side by its empty signature.
	 */
	public void downloadArchives()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke(m_objectName, "downloadArchives", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void downloadFile(java.lang.String dsFilepath)
	{
		try
		{
			Object[] params = {dsFilepath};
			String[] signature = {"java.lang.String"};
			m_connector.invoke(m_objectName, "downloadFile", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void enableAlerts(com.bradetec.mf.common.metrics.IAlert[] alerts)
	{
		try
		{
			Object[] params = {alerts};
			String[] signature = {"[Lcom.bradetec.mf.common.metrics.IAlert;"};
			m_connector.invoke(m_objectName, "enableAlerts", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void enableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
		try
		{
			Object[] params = {metricIDs};
			String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
			m_connector.invoke(m_objectName, "enableMetrics", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Sends one array of metric identities and casts the reply to the same array type; the result
	 * array type must match exactly, as a cast to an array type does not convert elements.
	 */
	public com.bradetec.mf.common.metrics.IMetricIdentity[] getActiveMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
		try
		{
			Object[] params = {metricIDs};
			String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
			return (com.bradetec.mf.common.metrics.IMetricIdentity[])m_connector.invoke(m_objectName, "getActiveMetrics", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Returns the remote IContainerState object cast to that interface.
	 */
	public com.bradetec.mf.common.runtime.IContainerState getContainerState()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			return (com.bradetec.mf.common.runtime.IContainerState)m_connector.invoke(m_objectName, "getContainerState", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Takes metric identities but returns alerts, so the parameter signature and the cast use
	 * different array types.
	 */
	public com.bradetec.mf.common.metrics.IAlert[] getEnabledAlerts(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
		try
		{
			Object[] params = {metricIDs};
			String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
			return (com.bradetec.mf.common.metrics.IAlert[])m_connector.invoke(m_objectName, "getEnabledAlerts", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public com.bradetec.mf.common.metrics.IMetricIdentity[] getEnabledMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
		try
		{
			Object[] params = {metricIDs};
			String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
			return (com.bradetec.mf.common.metrics.IMetricIdentity[])m_connector.invoke(m_objectName, "getEnabledMetrics", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The JVM properties come back as a java.util.Properties object cast from the invoke result.
	 */
	public java.util.Properties getJVMProperties()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			return (java.util.Properties)m_connector.invoke(m_objectName, "getJVMProperties", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The signature names the boxed type "java.lang.Long" to match the Long wrappers passed in
	 * params, so both the offset and the length must be given as objects of that type.
	 */
	public java.lang.String getLogExtract(java.lang.Long offset, java.lang.Long length)
	{
		try
		{
			Object[] params = {offset, length};
			String[] signature = {"java.lang.Long", "java.lang.Long"};
			return (java.lang.String)m_connector.invoke(m_objectName, "getLogExtract", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Same two arguments as getLogExtract, but the result is an open-MBean CompositeData rather
	 * than a plain String, so callers read its items by key.
	 */
	public javax.management.openmbean.CompositeData getLogExtractAndLogFileSize(java.lang.Long offset, java.lang.Long length)
	{
		try
		{
			Object[] params = {offset, length};
			String[] signature = {"java.lang.Long", "java.lang.Long"};
			return (javax.management.openmbean.CompositeData)m_connector.invoke(m_objectName, "getLogExtractAndLogFileSize", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Two arguments of different kinds: the metric identity array first and the Boolean second,
	 * with the signature entries in the same order.
	 */
	public com.bradetec.mf.common.metrics.IMetricsData getMetricsData(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs, java.lang.Boolean getAlertState)
	{
		try
		{
			Object[] params = {metricIDs, getAlertState};
			String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Boolean"};
			return (com.bradetec.mf.common.metrics.IMetricsData)m_connector.invoke(m_objectName, "getMetricsData", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public com.bradetec.mf.common.metrics.IMetricInfo[] getMetricsInfo()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			return (com.bradetec.mf.common.metrics.IMetricInfo[])m_connector.invoke(m_objectName, "getMetricsInfo", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Five arguments; the order in params must line up entry by entry with signature, since
	 * swapping alias and classname would still type-check but pass the wrong values.
	 */
	public void loadComponent(java.lang.String alias, java.lang.String classname, java.lang.String configID, java.lang.Boolean commandLine, java.lang.Integer traceMask)
	{
		try
		{
			Object[] params = {alias, classname, configID, commandLine, traceMask};
			String[] signature = {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Boolean", "java.lang.Integer"};
			m_connector.invoke(m_objectName, "loadComponent", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Sends the echo string and returns the String the remote side replies with.
	 */
	public java.lang.String ping(java.lang.String echo)
	{
		try
		{
			Object[] params = {echo};
			String[] signature = {"java.lang.String"};
			return (java.lang.String)m_connector.invoke(m_objectName, "ping", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Takes only the alias, unlike loadComponent, which also needs classname, configID,
	 * commandLine and traceMask.
	 */
	public void reloadComponent(java.lang.String alias)
	{
		try
		{
			Object[] params = {alias};
			String[] signature = {"java.lang.String"};
			m_connector.invoke(m_objectName, "reloadComponent", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void resetMetrics()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke(m_objectName, "resetMetrics", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * restart, cleanRestart and shutdown all send no arguments and return nothing, so any result
	 * they produce remotely is dropped.
	 */
	public void restart()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke(m_objectName, "restart", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void saveLogFile(java.lang.String filename)
	{
		try
		{
			Object[] params = {filename};
			String[] signature = {"java.lang.String"};
			m_connector.invoke(m_objectName, "saveLogFile", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void shutdown()
	{
		try
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke(m_objectName, "shutdown", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The seconds value travels as an Integer with a matching "java.lang.Integer" signature entry;
	 * suspendActiveRole and terminate share this shape.
	 */
	public void suspendActiveRole(java.lang.Integer seconds)
	{
		try
		{
			Object[] params = {seconds};
			String[] signature = {"java.lang.Integer"};
			m_connector.invoke(m_objectName, "suspendActiveRole", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void terminate(java.lang.Integer seconds)
	{
		try
		{
			Object[] params = {seconds};
			String[] signature = {"java.lang.Integer"};
			m_connector.invoke(m_objectName, "terminate", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Counterpart to loadComponent, addressed by alias alone.
	 */
	public void unloadComponent(java.lang.String alias)
	{
		try
		{
			Object[] params = {alias};
			String[] signature = {"java.lang.String"};
			m_connector.invoke(m_objectName, "unloadComponent", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

  	/**
  	 * Registration is delegated to the connector with this proxy's object name; the filter and
  	 * handback are passed through without inspection.
  	 */
  	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
  	{
  		try
  		{
		  m_connector.addNotificationListener(m_objectName, listener, filter, handback);
		} catch(Exception e)
		{
		  throw new ProxyRuntimeException(e); 
		}
	}

  	/**
  	 * Removal passes only the listener, not a filter or handback, so it cannot single out one of
  	 * several registrations of the same listener with different filters.
  	 */
  	public void removeNotificationListener(NotificationListener listener)
  	{
  	  	try
  	  	{
		  m_connector.removeNotificationListener(m_objectName, listener);
		} catch(Exception e)
		{
		  throw new ProxyRuntimeException(e); 
		}
	}

}
