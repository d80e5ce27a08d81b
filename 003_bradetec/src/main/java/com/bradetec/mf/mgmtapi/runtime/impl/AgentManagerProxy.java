/*
 * Exposes one remote management object, the agent manager, as typed Java methods, by sending every
 * read, write, operation call and listener change through the connector to a single object name.
 * Both values are handed to the superclass at construction and are read back as m_connector and
 * m_objectName; no other state is kept here. Getters fetch a named attribute and cast it to the
 * declared return type. Setters wrap the value in a JMX Attribute. Operations build matching
 * parameter and signature arrays for the connector's invoke. Every method turns any exception,
 * including a failed cast, into the unchecked ProxyRuntimeException, so callers handle no checked
 * exceptions.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * AgentManager Proxy
 * 
 */
public final class AgentManagerProxy extends AbstractProxy implements IAgentManagerProxy
{
    /**
     * Constructor
     * @param connector
     * @param objectName
     */
    public AgentManagerProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        // Stores the connector and object name in the superclass, where every method here reads
        // them as m_connector and m_objectName. Each call in this class targets only that one
        // object name.
        super(connector, objectName);
    }
   
    public AttributeList getAttributes(String[] attributes)
    {
        try
        {
            // The requested names are passed through unchanged in one connector call. The returned
            // list is whatever the connector reports, so callers should not assume it matches the
            // request entry for entry.
            return m_connector.getAttributes(m_objectName, attributes);
        }
        catch(Exception e)
        {
            // The catch takes Exception, not only the connector's checked exceptions, so runtime
            // errors from the connector are also wrapped. Callers see ProxyRuntimeException for
            // every failure path in this method.
            throw new ProxyRuntimeException(e);
        }
    }  
    
    public AttributeList setAttributes(AttributeList attributes)
    {
        try
        {
            // Sends the whole list in a single call and returns the connector's result list rather
            // than the input.
            return m_connector.setAttributes(m_objectName, attributes);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public Boolean getAllowFailover()
    {
        try
        {
            // The attribute name is a literal that must match the remote attribute exactly; a
            // wrong name fails only at run time. If the remote value is not a Boolean, the
            // ClassCastException is thrown inside the try, so it also surfaces as
            // ProxyRuntimeException. A null value casts to null and is returned as null.
            return (java.lang.Boolean)m_connector.getAttribute(m_objectName, "AllowFailover");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public void setAllowFailover(java.lang.Boolean value)
    {
        try
        {
            // The name must be the same literal the getter reads, or the write and read would
            // address different attributes. The boxed value, including null, is placed into the
            // Attribute unchanged.
            Attribute attribute = new Attribute("AllowFailover", value);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public String getClassname()
    {
        try
        {
            // The cast is to String, so a remote value of any other type surfaces as
            // ProxyRuntimeException rather than ClassCastException.
            return (java.lang.String)m_connector.getAttribute(m_objectName, "Classname");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public String getClasspath()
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
     
    public String getConfigID()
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
     
    public String getFaultToleranceRole()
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
     
    public Short getFaultTolerantState()
    {
        try
        {
            // This numeric form is read separately from the string form read by
            // getFaultTolerantStateString. The two are independent remote reads, so a change on
            // the remote side between the calls can make them disagree.
            return (java.lang.Short)m_connector.getAttribute(m_objectName, "FaultTolerantState");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public String getFaultTolerantStateString()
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
     
    public String getLastError()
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
     
    public Integer getLastErrorLevel()
    {
        try
        {
            // A numeric level paired with getLastErrorLevelString; as with the state pair, each is
            // its own round trip.
            return (java.lang.Integer)m_connector.getAttribute(m_objectName, "LastErrorLevel");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public String getLastErrorLevelString()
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
     
    public String getLogFile()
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
     
    public void setLogFile(String value)
    {
        try
        {
            // The value goes across as given; the proxy does no validation of the path, and null
            // is not rejected here.
            Attribute attribute = new Attribute("LogFile", value);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public Long getLogFileRolloverSizeThreshold()
    {
        try
        {
            // Read as a boxed Long, so the remote attribute must be a long type; an Integer would
            // fail the cast and come back wrapped.
            return (java.lang.Long)m_connector.getAttribute(m_objectName, "LogFileRolloverSizeThreshold");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public void setLogFileRolloverSizeThreshold(java.lang.Long value)
    {
        try
        {
            // Any range rules for the threshold, such as zero or negative values, are left to the
            // remote side; the proxy applies none.
            Attribute attribute = new Attribute("LogFileRolloverSizeThreshold", value);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public Long getLogFileSize()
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
     
    public Long getLogFileSizeThreshold()
    {
        try
        {
            // Separate from LogFileRolloverSizeThreshold above; each has its own attribute name
            // and its own getter and setter.
            return (java.lang.Long)m_connector.getAttribute(m_objectName, "LogFileSizeThreshold");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public void setLogFileSizeThreshold(java.lang.Long value)
    {
        try
        {
            Attribute attribute = new Attribute("LogFileSizeThreshold", value);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public Integer getMaxPollingThreads()
    {
        try
        {
            // Only a getter exists here for the polling thread bounds; no setter for
            // MaxPollingThreads or MinPollingThreads is offered by this proxy.
            return (java.lang.Integer)m_connector.getAttribute(m_objectName, "MaxPollingThreads");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public Integer getMetricsCollectionInterval()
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
     
    public void setMetricsCollectionInterval(java.lang.Integer value)
    {
        try
        {
            // The Integer is sent unchecked; any unit or range for the interval is decided
            // remotely.
            Attribute attribute = new Attribute("MetricsCollectionInterval", value);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public Integer getMetricsRefreshInterval()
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
     
    public void setMetricsRefreshInterval(java.lang.Integer value)
    {
        try
        {
            Attribute attribute = new Attribute("MetricsRefreshInterval", value);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public Integer getMinPollingThreads()
    {
        try
        {
            return (java.lang.Integer)m_connector.getAttribute(m_objectName, "MinPollingThreads");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public String getReleaseVersion()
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
     
    public Boolean getRepeatMetricAlerts()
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
     
    public void setRepeatMetricAlerts(java.lang.Boolean value)
    {
        try
        {
            Attribute attribute = new Attribute("RepeatMetricAlerts", value);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public Short getState()
    {
        try
        {
            // Numeric state code; getStateString reads the text form with a separate call.
            return (java.lang.Short)m_connector.getAttribute(m_objectName, "State");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public String getStateString()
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
    
    public Integer getTraceMask()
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
     
    public void setTraceMask(java.lang.Integer value)
    {
        try
        {
            // The mask is passed as one Integer; getTraceMaskValues reads a separate String
            // attribute, and the proxy does not convert between the two.
            Attribute attribute = new Attribute("TraceMask", value);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
     
    public String getTraceMaskValues()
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
    
    public Long getUptime()
    {
        try
        {
            // Cast to Long; a remote value of another numeric type fails the cast and is wrapped.
            return (java.lang.Long)m_connector.getAttribute(m_objectName, "Uptime");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void attemptLogFileRollover()
    {
        try
        {
            // An operation with no arguments still needs both arrays, empty and of equal length,
            // so the connector can select the zero-argument form of the named operation.
            Object[] params = new Object[] { };
            String[] signature = new String[] { };
            m_connector.invoke(m_objectName, "attemptLogFileRollover", params, signature);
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
            Object[] params = new Object[] { };
            String[] signature = new String[] { };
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
            // Same empty-argument pattern as above. The operation name literal must match the
            // remote operation exactly.
            Object[] params = new Object[] { };
            String[] signature = new String[] { };
            m_connector.invoke(m_objectName, "clearLogFile", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void disableAlerts(IAlert[] alerts)
    {
        try
        {
            // Wrapping the array in a new Object[] makes it a single argument. The params array
            // then has length 1, matching the one-entry signature, instead of holding the alerts
            // spread out as separate arguments.
            Object[] params = new Object[] { alerts };
            // The signature entry is the JVM binary name of the array class, the form
            // Class.getName() returns for IAlert[]. It must match the remote parameter type
            // exactly, so renaming or moving IAlert means updating this string.
            String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IAlert;" };
            m_connector.invoke(m_objectName, "disableAlerts", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void disableMetrics(IMetricIdentity[] identities)
    {
        try
        {
            // As with alerts, the identity array is one argument. A null array is still a single
            // null entry, keeping params and signature the same length.
            Object[] params = new Object[] { identities };
            String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            m_connector.invoke(m_objectName, "disableMetrics", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void enableAlerts(IAlert[] alerts)
    {
        try
        {
            Object[] params = new Object[] { alerts };
            String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IAlert;" };
            m_connector.invoke(m_objectName, "enableAlerts", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void enableMetrics(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[] { identities };
            String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            m_connector.invoke(m_objectName, "enableMetrics", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[] { identities };
            String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            // Returns the remote result cast to IMetricIdentity[]; a null result casts to null. An
            // array of a different runtime component type fails the cast and is rethrown wrapped.
            return (IMetricIdentity[])m_connector.invoke(m_objectName, "getActiveMetrics", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public IState[] getCollectiveState(String[] types)
    {
        try
        {
            // The String[] becomes the single element of params, so the call has one argument of
            // array type.
            Object[] params = new Object[] { types };
            // Three getCollectiveState overloads share one remote operation name. Only this
            // signature entry, a String array rather than a single String or nothing, tells the
            // connector which overload to run.
            String[] signature = new String[] { "[Ljava.lang.String;" };
            return (IState[])m_connector.invoke(m_objectName, "getCollectiveState", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public IState[] getCollectiveState(String qualifier)
    {
        try
        {
            Object[] params = new Object[] { qualifier };
            // A plain String signature selects the qualifier overload. For example, passing "x"
            // sends params {"x"} with signature {"java.lang.String"}, not the array form above.
            String[] signature = new String[] { "java.lang.String" };
            return (IState[])m_connector.invoke(m_objectName, "getCollectiveState", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public IState[] getCollectiveState()
    {
        try
        {
            // Empty arrays select the no-argument overload of the same remote operation.
            Object[] params = new Object[] {};
            String[] signature = new String[] {};
            return (IState[]) m_connector.invoke(m_objectName, "getCollectiveState", params, signature);
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public IAlert[] getEnabledAlerts(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[] { identities };
            String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            return (IAlert[])m_connector.invoke(m_objectName, "getEnabledAlerts", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[] { identities };
            String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            return (IMetricIdentity[])m_connector.invoke(m_objectName, "getEnabledMetrics", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public String getLogExtract(Long start, Long end)
    {
        try
        {
            // Both bounds are boxed Longs sent in start, end order, matching the two signature
            // entries. Nulls are passed through as they are.
            Object[] params = new Object[] { start, end };
            String[] signature = new String[] { "java.lang.Long", "java.lang.Long" };
            return (String)m_connector.invoke(m_objectName, "getLogExtract", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public CompositeData getLogExtractAndLogFileSize(Long start, Long end)
    {
        try
        {
            Object[] params = new Object[] { start, end };
            String[] signature = new String[] { "java.lang.Long", "java.lang.Long" };
            // Same arguments as getLogExtract, but the result is cast to CompositeData, and the
            // proxy does not look into its items.
            return (CompositeData)m_connector.invoke(m_objectName, "getLogExtractAndLogFileSize", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public IMetricsData getMetricsData(IMetricIdentity[] identities, Boolean update)
    {
        try
        {
            // Order matters: identities first, then update, matching the signature positions.
            // Swapping either array alone would mismatch types on the remote side.
            Object[] params = new Object[] { identities, update };
            String[] signature = new String[] { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Boolean" };
            return (IMetricsData)m_connector.invoke(m_objectName, "getMetricsData", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public IMetricInfo[] getMetricsInfo()
    {
        try
        {
            Object[] params = new Object[] { };
            String[] signature = new String[] { };
            // Takes no arguments and casts the result to IMetricInfo[]; a null result is returned
            // as null.
            return (IMetricInfo[])m_connector.invoke(m_objectName, "getMetricsInfo", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public Object invoke(String containerType, String method, Object[] params, String[] signature, Boolean collective, Long timeout)
    {
        try
        {
            // This forwards a generic call to the remote operation named "invoke". The caller's
            // method name, params and signature travel as values inside newParams and are not used
            // by the connector to pick an operation. The caller's params array stays one element
            // here, so its own entries are not spread out.
            Object[] newParams = new Object[] { containerType, method, params, signature, collective, timeout };
            String[] newSignature = new String[] { "java.lang.String", "java.lang.String", "[Ljava.lang.Object;", "[Ljava.lang.String;", "java.lang.Boolean", "java.lang.Long" };
            // The result is returned as plain Object with no cast, so a type mismatch cannot fail
            // here. The caller must cast it, and that cast happens outside the try.
            return m_connector.invoke(m_objectName, "invoke", newParams, newSignature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void reload()
    {
        try
        {
            Object[] params = new Object[] { };
            String[] signature = new String[] { };
            // Another zero-argument operation; the same empty-array pattern applies to
            // resetMetrics, start and stop below.
            m_connector.invoke(m_objectName, "reload", params, signature);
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
            Object[] params = new Object[] { };
            String[] signature = new String[] { };
            m_connector.invoke(m_objectName, "resetMetrics", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void saveLogFile(String fileName)
    {
        try
        {
            Object[] params = new Object[] { fileName };
            // A single String argument; the file name is sent as given.
            String[] signature = new String[] { "java.lang.String" };
            m_connector.invoke(m_objectName, "saveLogFile", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public ICollectiveOpStatus setAttribute(String target, String name, Object value, Boolean collective, Long timeout)
    {
        try
        {
            // This calls the remote operation named "setAttribute" with five arguments, which is
            // not the connector-level setAttribute used by the plain setters. Declaring the value
            // as java.lang.Object in the signature lets a value of any type match.
            Object[] params = new Object[] { target, name, value, collective, timeout };
            String[] signature = new String[] { "java.lang.String", "java.lang.String", "java.lang.Object", "java.lang.Boolean", "java.lang.Long" };
            return (ICollectiveOpStatus) m_connector.invoke(m_objectName, "setAttribute", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public ICollectiveOpStatus setAttributes(String target, String[] names, Object[] values, Boolean collective, Long timeout)
    {
        try
        {
            // The names and values arrays are each one argument. The proxy does not check that
            // they have equal lengths or are non-null.
            Object[] params = new Object[] { target, names, values, collective, timeout };
            String[] signature = new String[] { "java.lang.String", "[Ljava.lang.String;", "[Ljava.lang.Object;", "java.lang.Boolean", "java.lang.Long" };
            return (ICollectiveOpStatus) m_connector.invoke(m_objectName, "setAttributes", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void start()
    {
        try
        {
            Object[] params = new Object[] { };
            String[] signature = new String[] { };
            m_connector.invoke(m_objectName, "start", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void stop()
    {
        try
        {
            // Same empty-argument call as start, differing only in the operation name.
            Object[] params = new Object[] { };
            String[] signature = new String[] { };
            m_connector.invoke(m_objectName, "stop", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void suspendActiveRole(Integer duration)
    {
        try
        {
            // The duration is one boxed Integer; null is passed through, and its unit is not
            // defined by this proxy.
            Object[] params = new Object[] { duration };
            String[] signature = new String[] { "java.lang.Integer" };
            m_connector.invoke(m_objectName, "suspendActiveRole", params, signature);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
        try
        {
            // The listener is registered against this proxy's object name only. The filter and
            // handback are passed to the connector unchanged, and either may be null.
            m_connector.addNotificationListener(m_objectName, listener, filter, handback);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public void removeNotificationListener(NotificationListener listener)
    {
        try
        {
            // Only the listener is given, without the filter or handback used at registration, so
            // removal is keyed on the listener object itself. Failures, such as a listener that
            // was never added, surface as ProxyRuntimeException.
            m_connector.removeNotificationListener(m_objectName, listener);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
}
