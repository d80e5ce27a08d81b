package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Final, so the forwarding contract below cannot be changed by a subclass. Every remote name used
 * here is a string literal. A misspelled attribute or operation name still compiles and only fails
 * at call time, as a wrapped ProxyRuntimeException.
 */
public final class AgentProxy extends AbstractProxy
                        implements IAgentProxy
{
    /**
     * Hands both arguments straight to the superclass and checks neither of them, so a bad
     * connector or name shows up only on the first remote call.
     */
    public AgentProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        super(connector, objectName);
    }
    

    /**
     * Reads several attributes in one connector call instead of one call per getter. The names are
     * the same literals the single getters below use, for example {"LogFile", "LogToFile"}, and
     * the returned list comes back from the connector unchanged.
     */
    public AttributeList getAttributes(String[] attributes) 
    {
        try
        {
            return m_connector.getAttributes(m_objectName, attributes);
        }
        catch (Exception e)
        {
            // The original exception becomes the cause, so callers can unwrap it to tell a
            // transport failure from a remote-side error.
            throw new ProxyRuntimeException(e);
        }
    }
    
    /**
     * Bulk counterpart of the single setters. The list the connector reports back is returned as
     * is, so callers should check it rather than assume every entry was applied.
     */
    public AttributeList setAttributes(AttributeList list)
    {
        try
        {
            return m_connector.setAttributes(m_objectName, list);
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    
    
    /**
     * Getters follow one pattern: fetch by literal name, then cast to the declared wrapper type. A
     * null value casts without error and is returned as null. A value of another type throws
     * inside the try and is wrapped like a transport error.
     */
    public Boolean getActionalLogInterceptor() 
    {
        try 
        {
            return (Boolean) m_connector.getAttribute(m_objectName,"ActionalLogInterceptor");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setActionalLogInterceptor(Boolean value) 
    {
        try 
        {
            // The name given to the Attribute must be exactly the one the matching getter reads,
            // or the setter and getter would address different remote attributes.
            Attribute attr = new Attribute("ActionalLogInterceptor", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    
    public Boolean getAllowFailover() 
    {
        try 
        {
            // Returned as a Boolean object rather than a primitive, so a null reply reaches the
            // caller instead of failing on unboxing here.
            return (Boolean) m_connector.getAttribute(m_objectName,"AllowFailover");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setAllowFailover(Boolean value) 
    {
        try 
        {
            // Same name-and-value wrapping as the other setters. Any rejection from the remote
            // side reaches the caller only as ProxyRuntimeException.
            Attribute attr = new Attribute("AllowFailover", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    /**
     * Classname and Classpath have getters only. This proxy exposes no way to change them.
     */
    public String getClassname() 
    {
        try 
        {
            return (String) m_connector.getAttribute(m_objectName,"Classname");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getClasspath() 
    {
        try 
        {
            return (String) m_connector.getAttribute(m_objectName,"Classpath");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Boolean getCommandLine() 
    {
        try 
        {
            // Although the name suggests text, the value is cast to Boolean, so the remote
            // attribute must hold a Boolean or this call fails with a wrapped ClassCastException.
            return (Boolean) m_connector.getAttribute(m_objectName,"CommandLine");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setCommandLine(Boolean value) 
    {
        try 
        {
            Attribute attr = new Attribute("CommandLine", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getConfigID() 
    {
        try 
        {
            // Read-only here. No setter for ConfigID exists in this class.
            return (String) m_connector.getAttribute(m_objectName,"ConfigID");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getFaultToleranceRole() 
    {
        try 
        {
            // The role comes back as a String, unlike FaultTolerantState below, which is numeric.
            return (String) m_connector.getAttribute(m_objectName,"FaultToleranceRole");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Short getFaultTolerantState() 
    {
        try 
        {
            // The numeric state is cast to Short. getFaultTolerantStateString reads a separate
            // attribute, and nothing in this class links the two values.
            return (Short) m_connector.getAttribute(m_objectName,"FaultTolerantState");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getFaultTolerantStateString() 
    {
        try 
        {
            return (String) m_connector.getAttribute(m_objectName,"FaultTolerantStateString");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getHostname() 
    {
        try 
        {
            return (String) m_connector.getAttribute(m_objectName,"Hostname");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getLastError() 
    {
        try 
        {
            // Paired with getLastErrorLevel and getLastErrorLevelString below. Each is a separate
            // remote read, so the three values can come from different moments if the error
            // changes between calls.
            return (String) m_connector.getAttribute(m_objectName,"LastError");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
        
    }
    
    
    public Integer getLastErrorLevel() 
    {
        try 
        {
            // Numeric level as an Integer. Its text form is a separate attribute read by the next
            // getter.
            return (Integer) m_connector.getAttribute(m_objectName,"LastErrorLevel");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getLastErrorLevelString() 
    {
        try 
        {
            return (String) m_connector.getAttribute(m_objectName,"LastErrorLevelString");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getLogFile() 
    {
        try 
        {
            // getLogFile and setLogFile address the same "LogFile" attribute, so a value set here
            // should be what a later get returns, as far as the remote side allows.
            return (String) m_connector.getAttribute(m_objectName,"LogFile");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setLogFile(String value) 
    {
        try 
        {
            Attribute attr = new Attribute("LogFile", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Long getLogFileRolloverSizeThreshold() 
    {
        try 
        {
            // Size values in this group are cast to Long. A remote Integer would not convert
            // automatically and would fail the cast.
            return (Long) m_connector.getAttribute(m_objectName,"LogFileRolloverSizeThreshold");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setLogFileRolloverSizeThreshold(Long value) 
    {
        try 
        {
            Attribute attr = new Attribute("LogFileRolloverSizeThreshold", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Long getLogFileSize() 
    {
        try 
        {
            // LogFileSize has a getter only. getLogExtractAndLogFileSize further down returns a
            // size together with an extract in one call.
            return (Long) m_connector.getAttribute(m_objectName,"LogFileSize");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Long getLogFileSizeThreshold() 
    {
        try 
        {
            return (Long) m_connector.getAttribute(m_objectName,"LogFileSizeThreshold");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setLogFileSizeThreshold(Long value) 
    {
        try 
        {
            // Uses a different attribute from the rollover threshold above, even though the names
            // are similar. Setting one does not set the other.
            Attribute attr = new Attribute("LogFileSizeThreshold", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public Boolean getLogToConsole() 
    {
        try 
        {
            // LogToConsole and LogToFile are independent Boolean attributes, each with its own
            // getter and setter.
            return (Boolean) m_connector.getAttribute(m_objectName,"LogToConsole");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setLogToConsole(Boolean value) 
    {
        try 
        {
            Attribute attr = new Attribute("LogToConsole", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public Boolean getLogToFile() 
    {
        try 
        {
            return (Boolean) m_connector.getAttribute(m_objectName,"LogToFile");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setLogToFile(Boolean value) 
    {
        try 
        {
            Attribute attr = new Attribute("LogToFile", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Integer getMaxThreads() 
    {
        try 
        {
            // MaxThreads and MinThreads are read-only through this proxy. Neither has a setter.
            return (Integer) m_connector.getAttribute(m_objectName,"MaxThreads");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Integer getMetricsCollectionInterval() 
    {
        try 
        {
            // MetricsCollectionInterval and MetricsRefreshInterval are separate Integer
            // attributes, each with its own getter and setter.
            return (Integer) m_connector.getAttribute(m_objectName,"MetricsCollectionInterval");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setMetricsCollectionInterval(Integer value) 
    {
        try 
        {
            // The Integer is sent as is. No range or sign check happens on this side, so any
            // validation is up to the remote bean.
            Attribute attr = new Attribute("MetricsCollectionInterval", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public Integer getMetricsRefreshInterval() 
    {
        try 
        {
            return (Integer) m_connector.getAttribute(m_objectName,"MetricsRefreshInterval");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setMetricsRefreshInterval(Integer value) 
    {
        try 
        {
            Attribute attr = new Attribute("MetricsRefreshInterval", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Integer getMinThreads() 
    {
        try 
        {
            return (Integer) m_connector.getAttribute(m_objectName,"MinThreads");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getReleaseVersion() 
    {
        try 
        {
            // The version is cast to String exactly as the remote side reports it.
            return (String) m_connector.getAttribute(m_objectName,"ReleaseVersion");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }
    

    public Boolean getRepeatMetricAlerts() 
    {
        try 
        {
            return (Boolean) m_connector.getAttribute(m_objectName,"RepeatMetricAlerts");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setRepeatMetricAlerts(Boolean value)
    {
        try 
        {
            // Wraps the flag under the same "RepeatMetricAlerts" name its getter reads.
            Attribute attr = new Attribute("RepeatMetricAlerts", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }


    public Boolean getStartupComplete() 
    {
        try 
        {
            // A plain remote read. This proxy does not wait or poll, so callers that need
            // completion must call it repeatedly themselves.
            return (Boolean) m_connector.getAttribute(m_objectName,"StartupComplete");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Short getState() 
    {
        try 
        {
            // State is a Short, and StateString is read separately by the next method.
            return (Short) m_connector.getAttribute(m_objectName,"State");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public String getStateString() 
    {
        try 
        {
            return (String) m_connector.getAttribute(m_objectName,"StateString");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Integer getTraceMask() 
    {
        try 
        {
            // TraceMask is an Integer that can be written. TraceMaskValues below is a read-only
            // String.
            return (Integer) m_connector.getAttribute(m_objectName,"TraceMask");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    public void setTraceMask(Integer value) 
    {
        try 
        {
            // The mask is sent unchanged, with no check here against any allowed bit pattern.
            Attribute attr = new Attribute("TraceMask", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public String getTraceMaskValues() 
    {
        try 
        {
            return (String) m_connector.getAttribute(m_objectName,"TraceMaskValues");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    
    public Long getUptime() 
    {
        try 
        {
            // Cast to Long. Units are whatever the remote attribute reports.
            return (Long) m_connector.getAttribute(m_objectName,"Uptime");
        }
        catch (Exception e)
        {
             throw new ProxyRuntimeException(e);
        }
    }

    

    
    /**
     * Operations with no arguments still send two empty arrays rather than null. Throughout the
     * class the arrays are parallel: types[i] is the class name of params[i], and the remote side
     * uses the operation name plus this signature to pick the method.
     */
    public void attemptLogFileRollover() 
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };
            
            // The operation's return value, if any, is discarded. Only a failure reaches the
            // caller.
            m_connector.invoke(m_objectName, "attemptLogFileRollover", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * cleanRestart, clearError and clearLogFile all share this zero-argument, no-result pattern.
     */
    public void cleanRestart() 
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };
            
            m_connector.invoke(m_objectName, "cleanRestart", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }

    
    public void clearError() 
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };
            
            m_connector.invoke(m_objectName, "clearError", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }

    
    public void clearLogFile() 
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };
            
            m_connector.invoke(m_objectName, "clearLogFile", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }

    
    /**
     * One String argument, declared as "java.lang.String". The remote result is cast to String, so
     * a null reply comes back as null.
     */
    public String diagnose(String server1) 
    {
        try
        {
            Object[] params = new Object[]{
                server1
            };

            String[] types = new String[]{
                "java.lang.String"
            };
            
            return (String)m_connector.invoke(m_objectName, "diagnose", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }

    
    public void disableAlerts(IAlert[] alerts)
    {
        try
        {
            Object[] params = new Object[]{
                alerts
            };

            // The signature entry uses the JVM's binary name for an array type, which is exactly
            // what IAlert[].class.getName() returns. Writing "IAlert[]" instead would not match
            // the remote signature.
            String[] types = new String[]{
                "[Lcom.bradetec.mf.common.metrics.IAlert;"
            };

            // The whole array is sent as the single element of params. It is not spread into
            // separate arguments, and it is not checked for null or empty here.
            m_connector.invoke(m_objectName, "disableAlerts", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    

    public void disableMetrics(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[]{
                identities
            };

            // Same array-binary-name form as in disableAlerts, but for IMetricIdentity[].
            String[] types = new String[]{
                "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"
            };

            m_connector.invoke(m_objectName, "disableMetrics", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    
            
    
    /**
     * This overload sends a two-String signature. The no-argument overload below invokes the same
     * operation name with an empty signature, so the remote side tells the two apart by signature
     * alone.
     */
    public void downloadArchives(String archiveName, String location)
    {
        try
        {
            Object[] params = new Object[]{
                archiveName, location
            };

            String[] types = new String[]{
                "java.lang.String","java.lang.String"
            };

            m_connector.invoke(m_objectName, "downloadArchives", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    
    
    
    /**
     * Empty-signature variant of downloadArchives. It must be present remotely as its own
     * operation.
     */
    public void downloadArchives( )
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };

            m_connector.invoke(m_objectName, "downloadArchives", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    
        
    public void downloadFile(String fileName)
    {
        try
        {
            Object[] params = new Object[]{
                fileName
            };

            // One String argument. The file name is passed through without any path check here.
            String[] types = new String[]{
                "java.lang.String"
            };

            m_connector.invoke(m_objectName, "downloadFile", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    

    
    /**
     * Mirror of disableAlerts, sending the same IAlert[] signature to "enableAlerts".
     */
    public void enableAlerts(IAlert[] alerts)
    {
        try
        {
            Object[] params = new Object[]{
                alerts
            };

            String[] types = new String[]{
                "[Lcom.bradetec.mf.common.metrics.IAlert;"
            };

            m_connector.invoke(m_objectName, "enableAlerts", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }

    
    public void enableMetrics(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[]{
                identities
            };

            String[] types = new String[]{
                "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"
            };

            // Mirror of disableMetrics, sending the same IMetricIdentity[] signature to
            // "enableMetrics".
            m_connector.invoke(m_objectName, "enableMetrics", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[]{
                identities
            };

            String[] types = new String[]{
                "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"
            };

            // The result is cast straight to IMetricIdentity[]. A remote array of another
            // component type, such as Object[], would fail the cast even if every element were an
            // identity.
            return (IMetricIdentity[])m_connector.invoke(m_objectName, "getActiveMetrics", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public IContainerState getContainerState()
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };

            // A zero-argument query whose result is cast to IContainerState.
            return (IContainerState)m_connector.invoke(m_objectName, "getContainerState", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public IAlert[] getEnabledAlerts(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[]{
                identities
            };

            String[] types = new String[]{
                "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"
            };

            // Takes identities and returns alerts. The argument type and the result type differ,
            // unlike getEnabledMetrics below.
            return (IAlert[])m_connector.invoke(m_objectName, "getEnabledAlerts", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    
    
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] identities)
    {
        try
        {
            Object[] params = new Object[]{
                identities
            };

            String[] types = new String[]{
                "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"
            };

            return (IMetricIdentity[])m_connector.invoke(m_objectName, "getEnabledMetrics", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    
    public Properties getJVMProperties()
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };

            // The result is cast to java.util.Properties. Whatever object arrives through the
            // connector is returned directly to the caller.
            return (Properties)m_connector.invoke(m_objectName, "getJVMProperties", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    /**
     * Both positions are declared as "java.lang.Long", not "long", so the remote method must take
     * wrapper types. For example, fromPosition 0 and readLength 1024 go out as two Long objects in
     * that order.
     */
    public String getLogExtract(Long fromPosition, Long readLength)
    {
        try
        {
            Object[] params = new Object[]{
                fromPosition, readLength
            };

            String[] types = new String[]{
            	"java.lang.Long", "java.lang.Long"
            };

            // The extract text is cast to String. Null arguments are not checked here and go to
            // the remote side as is.
            return (String)m_connector.invoke(m_objectName, "getLogExtract", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    /**
     * Same Long, Long signature as getLogExtract, but the reply is open-type CompositeData, which
     * the caller reads by item name.
     */
    public CompositeData getLogExtractAndLogFileSize(Long fromPosition, Long readLength)
    {
        try
        {
            Object[] params = new Object[]{
                fromPosition, readLength
            };

            String[] types = new String[]{
            	"java.lang.Long", "java.lang.Long"
            };

            return (CompositeData)m_connector.invoke(m_objectName, "getLogExtractAndLogFileSize", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public IMetricsData getMetricsData(IMetricIdentity[] identities, Boolean returnTriggeredAlerts)
    {
        try
        {
            Object[] params = new Object[]{
                identities, returnTriggeredAlerts
            };

            // Two parallel entries: an IMetricIdentity array, then a Boolean. Keep the order of
            // this array in step with params.
            String[] types = new String[]{
                "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Boolean"
            };

            // The remote result is cast to IMetricsData with no further processing.
            return (IMetricsData)m_connector.invoke(m_objectName, "getMetricsData", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public IMetricInfo[] getMetricsInfo()
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };

            // A zero-argument query. Casting to IMetricInfo[] requires the remote side to return
            // an array of exactly that component type.
            return (IMetricInfo[])m_connector.invoke(m_objectName, "getMetricsInfo", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    
    public void loadComponent(String id, String configID, String archiveName, Boolean start, Integer traceMask)
    {
        try
        {
            // Five arguments in a fixed order. Swapping id and configID would still match the
            // signature, because both are Strings, so a mix-up is not caught here.
            Object[] params = new Object[]{
                id, configID, archiveName, start, traceMask
            };

            // Wrapper type names are used for start and traceMask, matching the Boolean and
            // Integer parameters of this method.
            String[] types = new String[]{
                "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Boolean", "java.lang.Integer"
            };

            m_connector.invoke(m_objectName, "loadComponent", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public String ping(String pingMessage)
    {
        try
        {
            Object[] params = new Object[]{
                pingMessage
            };

            String[] types = new String[]{
                "java.lang.String"
            };

            // The reply is cast to String and returned. Its content depends entirely on the remote
            // ping operation.
            return (String)m_connector.invoke(m_objectName, "ping", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public void reloadComponent(String id)
    {
        try
        {
            Object[] params = new Object[]{
                id
            };

            String[] types = new String[]{
                "java.lang.String"
            };

            // reloadComponent and unloadComponent share this one-String signature and differ only
            // in operation name.
            m_connector.invoke(m_objectName, "reloadComponent", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    

    public void resetMetrics()
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };

            // resetMetrics, restart and shutdown use the zero-argument pattern and discard any
            // result.
            m_connector.invoke(m_objectName, "resetMetrics", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public void restart()
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };

            m_connector.invoke(m_objectName, "restart", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public void saveLogFile(String fileName)
    {
        try
        {
            Object[] params = new Object[]{
                fileName
            };

            String[] types = new String[]{
                "java.lang.String"
            };

            // One String argument. Where the file ends up is decided by the remote side.
            m_connector.invoke(m_objectName, "saveLogFile", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    
    }
    

    public void shutdown()
    {
        try
        {
            Object[] params = new Object[]{
            };

            String[] types = new String[]{
            };

            m_connector.invoke(m_objectName, "shutdown", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public void suspendActiveRole(Integer seconds)
    {
        try
        {
            Object[] params = new Object[]{
                seconds
            };

            // The duration is sent as an Integer with no range check here. The meaning of zero or
            // a negative value is left to the remote operation.
            String[] types = new String[]{
                "java.lang.Integer"
            };

            m_connector.invoke(m_objectName, "suspendActiveRole", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    
    public void terminate(Integer exitCode)
    {
        try
        {
            Object[] params = new Object[]{
                exitCode
            };

            String[] types = new String[]{
                "java.lang.Integer"
            };

            // The exit code is passed through unchanged as an Integer.
            m_connector.invoke(m_objectName, "terminate", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    
    

    public void unloadComponent(String id)
    {
        try
        {
            Object[] params = new Object[]{
                id
            };

            String[] types = new String[]{
                "java.lang.String"
            };

            m_connector.invoke(m_objectName, "unloadComponent", params, types);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }    



    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
        try
        {
            // Registration goes through the connector, not a local list, so this proxy keeps no
            // record of its listeners. The handback object is passed along unchanged.
            m_connector.addNotificationListener(m_objectName,listener, filter, handback);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    
    public void removeNotificationListener (NotificationListener listener)
    {
        try
        {
            // Only the listener is passed, not the filter or handback, so removal cannot target
            // one specific registration made with a particular filter.
            m_connector.removeNotificationListener (m_objectName,listener);
        }
        catch ( Exception e )
        {
            throw new ProxyRuntimeException(e);
        }
    }
    

}
