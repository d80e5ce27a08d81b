/*
 * Exposes one remote managed agent, named by an ObjectName, as a typed Java object. Each getter or
 * setter forwards to the connector's JMX attribute calls under a fixed attribute name, and each
 * operation forwards to the connector's invoke with an argument array plus a matching array of
 * type-name strings. The connector and the object name are inherited from AbstractProxy and set
 * once in the constructor, so every call on one instance goes to the same MBean over the same
 * connection. Any exception from the connector, or from casting its reply, is rethrown as
 * ProxyRuntimeException, which must be unchecked since no method here declares a throws clause.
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
 * Final, so the name-to-method mapping below is fixed; which remote object answers depends only on
 * the ObjectName given at construction.
 */
public final class AgentManagerProxy extends AbstractProxy implements IAgentManagerProxy
{
	
	public AgentManagerProxy( JMSConnectorClient connector, ObjectName objectName )
	{
		// Both arguments are handed to the superclass unchanged; nothing here checks them for
		// null, so a bad connector or name only shows up on the first remote call.
		super( connector, objectName );
	}

	// -----------------------------------------------------------------------
	// Public Methods / Attributes
	// -----------------------------------------------------------------------

    public AttributeList getAttributes( String[] attributeNames )
    {
    	try
    	{
    		// Reads several attributes in one round trip. Under the JMX contract the returned list
    		// can hold fewer entries than names asked for, since attributes that cannot be read
    		// are left out rather than failing the whole call.
    		return m_connector.getAttributes( m_objectName, attributeNames );
    	}
    	catch( Exception e )
    	{
    		// Every method below repeats this pattern: catching Exception also catches runtime
    		// errors such as ClassCastException, so callers see a single exception type whatever
    		// went wrong.
    		throw new ProxyRuntimeException( e );
    	}
    }
    

    public AttributeList setAttributes( AttributeList attributes )
    {
    	
    	try
    	{
    		// The returned list holds the attributes the server actually set, which may be a
    		// subset of those sent, so callers should compare rather than assume all were applied.
    		return m_connector.setAttributes( m_objectName, attributes );
    	}
    	catch (Exception e)
    	{
    		throw new ProxyRuntimeException( e );
    	}
    }
    
    public Boolean getAllowFailover() 
    {
    	try 
    	{	     
    		 // The cast sits inside the try, so if the server reports a value of another type the
    		 // ClassCastException is wrapped like a transport error. A null attribute value passes
    		 // through the cast and is returned as null.
    		 return (Boolean)m_connector.getAttribute(m_objectName, "AllowFailover" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}
    
    public void setAllowFailover(Boolean value) 
    {
        try 
         {
        	 // The Attribute pairs the name with the boxed value; the name must match the string
        	 // the matching getter reads, or the two will address different attributes.
        	 Attribute a = new Attribute("AllowFailover", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}
    
    public String getClassname() 
    {
    	try 
    	{	     
    		 // Read-only from this class: no setter for Classname exists here, and the same holds
    		 // for Classpath, ConfigID and FaultToleranceRole below.
    		 return (String)m_connector.getAttribute(m_objectName, "Classname" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    
      
    public String getClasspath() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "Classpath" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    	 
    
    public String getConfigID() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "ConfigID" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    	 
    
    public String getFaultToleranceRole() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "FaultToleranceRole" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    	 
    
    public Short getFaultTolerantState() 
    {
    	try 
    	{	     
    		 // The numeric state and its string form are fetched as separate attributes in
    		 // separate calls, so reading both can observe two different moments on the server.
    		 return (Short)m_connector.getAttribute(m_objectName, "FaultTolerantState" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public String getFaultTolerantStateString() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "FaultTolerantStateString" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    	 
    
    public String getLastError() 
    {
    	try 
    	{	     
    		 // LastError, LastErrorLevel and LastErrorLevelString are three independent reads;
    		 // clearError further down is the operation that acts on this error state.
    		 return (String)m_connector.getAttribute(m_objectName, "LastError" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public Integer getLastErrorLevel() 
    {
    	try 
    	{	     
    		 return (Integer)m_connector.getAttribute(m_objectName, "LastErrorLevel" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public String getLastErrorLevelString() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "LastErrorLevelString" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}     
    
    public String getLogFile() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "LogFile" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public void setLogFile(String value) 
    {
        try 
         {
        	 // Sends the new value as-is; a null value is forwarded unchanged and it is up to the
        	 // server to accept or reject it.
        	 Attribute a = new Attribute("LogFile", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}
    
    
    public Long getLogFileRolloverSizeThreshold() 
    {
    	try 
    	{	     
    		 // Returned as Long, so the server must report this attribute as a long; an Integer
    		 // reply would fail the cast and surface as ProxyRuntimeException.
    		 return (Long)m_connector.getAttribute(m_objectName, "LogFileRolloverSizeThreshold" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public void setLogFileRolloverSizeThreshold(Long value) 
    {
        try 
         {
        	 Attribute a = new Attribute("LogFileRolloverSizeThreshold", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}
       
    public Integer getLogFileRolloverTimeInterval() 
    {
    	try 
    	{	     
    		 // The getter and the setter below use this exact string, and JMX attribute names are
    		 // matched case-sensitively, so renaming it in one place means renaming it in the
    		 // other.
    		 return (Integer)m_connector.getAttribute(m_objectName, "logFileRolloverTimeInterval" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public void setLogFileRolloverTimeInterval(Integer value) 
    {
        try 
         {
        	 // Must stay identical to the name read in getLogFileRolloverTimeInterval.
        	 Attribute a = new Attribute("logFileRolloverTimeInterval", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}
    
    public Long getLogFileSize() 
    {
    	try 
    	{	     
    		 // LogFileSize has no setter here; LogFileSizeThreshold just below is the writable
    		 // value.
    		 return (Long)m_connector.getAttribute(m_objectName, "LogFileSize" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public Long getLogFileSizeThreshold() 
    {
    	try 
    	{	     
    		 return (Long)m_connector.getAttribute(m_objectName, "LogFileSizeThreshold" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}       
    
    public void setLogFileSizeThreshold(Long value) 
    {
        try 
         {
        	 Attribute a = new Attribute("LogFileSizeThreshold", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}

    public Integer getMaxPollingThreads() 
    {
    	try 
    	{	     
    		 // MaxPollingThreads and MinPollingThreads are only readable through this class; no
    		 // setter for either is offered.
    		 return (Integer)m_connector.getAttribute(m_objectName, "MaxPollingThreads" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public Integer getMetricsCollectionInterval() 
    {
    	try 
    	{	     
    		 return (Integer)m_connector.getAttribute(m_objectName, "MetricsCollectionInterval" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    
        
    public void setMetricsCollectionInterval(Integer value) 
    {
        try 
         {
        	 // Writes through the same connection as every other call; the interval is boxed as
        	 // Integer and the server's MBean must declare the attribute with that type for the
        	 // set to succeed.
        	 Attribute a = new Attribute("MetricsCollectionInterval", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}
    
    public Integer getMetricsRefreshInterval() 
    {
    	try 
    	{	     
    		 return (Integer)m_connector.getAttribute(m_objectName, "MetricsRefreshInterval" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}   
    
    public void setMetricsRefreshInterval(Integer value) 
    {
        try 
         {
        	 Attribute a = new Attribute("MetricsRefreshInterval", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}

    public Integer getMinPollingThreads() 
    {
    	try 
    	{	     
    		 return (Integer)m_connector.getAttribute(m_objectName, "MinPollingThreads" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	} 
    
    public String getReleaseVersion() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "ReleaseVersion" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	} 
    public Boolean getRepeatMetricAlerts() 
    {
    	try 
    	{	     
    		 // Boolean attribute fetched and cast like the others; its setter follows.
    		 return (Boolean)m_connector.getAttribute(m_objectName, "RepeatMetricAlerts" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	} 
    
    public void setRepeatMetricAlerts(Boolean value) 
    {
        try 
         {
        	 Attribute a = new Attribute("RepeatMetricAlerts", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}

    public Short getState() 
    {
    	try 
    	{	     
    		 // State comes back as a Short code; getStateString reads the text form separately.
    		 return (Short)m_connector.getAttribute(m_objectName, "State" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    
    
    public String getStateString() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "StateString" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}
    
    public Integer getTraceMask() 
    {
    	try 
    	{	     
    		 // TraceMask is an Integer; getTraceMaskValues below is a separate String attribute
    		 // read on its own.
    		 return (Integer)m_connector.getAttribute(m_objectName, "TraceMask" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    
    
    public void setTraceMask(Integer value) 
    {
        try 
         {
        	 Attribute a = new Attribute("TraceMask", value );
        	 
             m_connector.setAttribute(m_objectName, a );            
        }
        catch (Exception e) 
        {
        	throw new ProxyRuntimeException( e );
        }	  
   	 	
   	}
    public String getTraceMaskValues() 
    {
    	try 
    	{	     
    		 return (String)m_connector.getAttribute(m_objectName, "TraceMaskValues" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}
    
    public Long getUptime() 
    {
    	try 
    	{	     
    		 // Uptime is returned as Long; a missing value comes back as null rather than zero,
    		 // since no unboxing happens here.
    		 return (Long)m_connector.getAttribute(m_objectName, "Uptime" );
		} 
    	catch (Exception e) 
    	{
    		throw new ProxyRuntimeException( e );
    	}	  
	}    

    // -----------------------------------------------------------------------
    // Public Methods / Operations
    // -----------------------------------------------------------------------
   public void attemptLogFileRollover()
	 {
    	try 
    	{
    		// No-argument operations pass empty arrays rather than null; JMX matches arguments to
    		// signature entries by position, so both arrays must have the same length, here zero.
    		Object[] params = {};
    		String[] signature = {};
    		
    		// The return value of a void operation is ignored; only a failure is reported, through
    		// the wrapped exception.
    		m_connector.invoke(m_objectName, "attemptLogFileRollover", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
 	 }  
   
   public void clearError()
	 {
    	try 
    	{
    		Object[] params = {};
    		String[] signature = {};
    		
    		// Same empty-argument pattern as attemptLogFileRollover, only the operation name
    		// differs.
    		m_connector.invoke(m_objectName, "clearError", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
  
     
     public void clearLogFile()
	 {
    	try 
    	{
    		Object[] params = {};
    		String[] signature = {};
    		
    		m_connector.invoke(m_objectName, "clearLogFile", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
   
   
     public void disableAlerts(IAlert[] alert)
	 {
    	try 
    	{
    		// The whole array is one element of params, so the server sees a single argument of
    		// array type rather than one argument per alert.
    		Object[] params = {alert};
    		// The signature uses the JVM binary name of an IAlert array, the form Class.getName
    		// gives for arrays, so the server can pick the right overload even when the argument
    		// is null.
    		String[] signature = {"[Lcom.bradetec.mf.common.metrics.IAlert;"};
    		
    		m_connector.invoke(m_objectName, "disableAlerts", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
   
     public void disableMetrics( IMetricIdentity[] metricID)
	 {
    	try 
    	{
    		Object[] params = {metricID};
    		// Same array-descriptor form as for alerts, here naming an IMetricIdentity array.
    		String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    		
    		m_connector.invoke(m_objectName, "disableMetrics", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
     
     
     public void enableAlerts(IAlert[] alert)
	 {
    	try 
    	{
    		Object[] params = {alert};
    		String[] signature = {"[Lcom.bradetec.mf.common.metrics.IAlert;"};
    		
    		// Mirrors disableAlerts exactly, with the same one-element params and signature; only
    		// the operation name differs.
    		m_connector.invoke(m_objectName, "enableAlerts", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
   
     public void enableMetrics( IMetricIdentity[] metricID)
	 {
    	try 
    	{
    		Object[] params = {metricID};
    		// Mirrors disableMetrics; the two stay symmetric, so a change to one signature usually
    		// belongs in the other too.
    		String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    		
    		m_connector.invoke(m_objectName, "enableMetrics", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
     
     public IMetricIdentity[] getActiveMetrics( IMetricIdentity[] metricID)
	 {
    	try 
    	{
    		Object[] params = {metricID};
    		String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    		
    		// The reply is cast to an IMetricIdentity array; a null reply is returned as null.
    		return (IMetricIdentity[]) m_connector.invoke(m_objectName, "getActiveMetrics", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     public IState[] getCollectiveState( String[] runtimeIds)
	 {
    	try 
    	{
    		Object[] params = {runtimeIds};
    		// Three methods share the remote name getCollectiveState; only the signature tells
    		// them apart. Here a String array is described as [Ljava.lang.String; whereas the next
    		// overload sends a single java.lang.String.
    		String[] signature = {"[Ljava.lang.String;"};
    		
    		return (IState[]) m_connector.invoke(m_objectName, "getCollectiveState", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public IState[] getCollectiveState( String configId)
	 {
    	try 
    	{
    		Object[] params = {configId};
    		// A single config id selects the String-parameter overload on the server.
    		String[] signature = {"java.lang.String"};
    		
    		return (IState[]) m_connector.invoke(m_objectName, "getCollectiveState", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     
     public IState[] getCollectiveState()
	 {
    	try 
    	{
    		Object[] params = {};
    		// Empty params and signature select the no-argument overload.
    		String[] signature = {};
    		
    		return (IState[]) m_connector.invoke(m_objectName, "getCollectiveState", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public IAlert[] getEnabledAlerts( IMetricIdentity[] metricID)
	 {
    	try 
    	{
    		Object[] params = {metricID};
    		String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    		
    		// Returns the alerts the server reports as enabled for the given metric identities,
    		// cast to an IAlert array.
    		return (IAlert[]) m_connector.invoke(m_objectName, "getEnabledAlerts", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public IMetricIdentity[] getEnabledMetrics( IMetricIdentity[] metricID)
	 {
    	try 
    	{
    		Object[] params = {metricID};
    		String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    		
    		// Same argument shape as getActiveMetrics, but asks the remote getEnabledMetrics
    		// operation.
    		return (IMetricIdentity[]) m_connector.invoke(m_objectName, "getEnabledMetrics", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public String getLogExtract( Long fromPosition, Long readLength)
	 {
    	try 
    	{
    		Object[] params = {fromPosition, readLength};
    		// Both positions are declared as java.lang.Long, the boxed type, so the server
    		// operation must take Long parameters, not primitive long.
    		String[] signature = {"java.lang.Long","java.lang.Long"};
    		
    		return (String) m_connector.invoke(m_objectName, "getLogExtract", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public CompositeData getLogExtractAndLogFileSize( Long fromPosition, Long readLength)
	 {
    	try 
    	{
    		Object[] params = {fromPosition, readLength};
    		String[] signature = {"java.lang.Long","java.lang.Long"};
    		
    		// One call returns both the extract and the current file size packed in a
    		// CompositeData, so the caller gets them from the same moment instead of making two
    		// calls.
    		return (CompositeData) m_connector.invoke(m_objectName, "getLogExtractAndLogFileSize", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public IMetricsData getMetricsData( IMetricIdentity[] metricID, Boolean returnTriggeredAlerts)
	 {
    	try 
    	{
    		// Two arguments in order: the metric identities, then the flag; the signature lists
    		// their types in the same order.
    		Object[] params = {metricID,returnTriggeredAlerts};
    		String[] signature = {"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;","java.lang.Boolean"};
    		
    		return (IMetricsData) m_connector.invoke(m_objectName, "getMetricsData", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public IMetricInfo[] getMetricsInfo()
	 {
    	try 
    	{
    		Object[] params = {};
    		String[] signature = {};
    		
    		// Takes no arguments and returns IMetricInfo descriptions cast from the reply.
    		return (IMetricInfo[]) m_connector.invoke(m_objectName, "getMetricsInfo", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public Object invoke( String configId, String operationName, Object[] params, String[] signature, Boolean sync, Long timeout )
	 {
    	try 
    	{
    		// Forwards an invocation meant for another target: the inner operation's own params
    		// and signature ride along as plain Object and String arrays inside this six-element
    		// argument list, next to the config id, sync flag and timeout.
    		Object[] opargs = {configId, operationName, params, signature, sync, timeout};
    		// This outer signature describes only the six forwarding arguments; the inner
    		// signature is data, passed through without being checked here.
    		String[] opsignature = {"java.lang.String","java.lang.String", "[Ljava.lang.Object;","[Ljava.lang.String;","java.lang.Boolean","java.lang.Long"};
    		
    		// The reply is returned uncast as Object, since its type depends on whichever inner
    		// operation was called.
    		return  m_connector.invoke(m_objectName, "invoke", opargs, opsignature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }   
     
     
     public void reload()
	 {
    	try 
    	{
    		Object[] params = {};
    		String[] signature = {};
    		
    		// reload, resetMetrics, start and stop all use this same zero-argument invoke; only
    		// the operation name sent differs.
    		m_connector.invoke(m_objectName, "reload", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
     
     public void resetMetrics()
	 {
    	try 
    	{
    		Object[] params = {};
    		String[] signature = {};
    		
    		m_connector.invoke(m_objectName, "resetMetrics", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }

     public void saveLogFile(String filePath)
	 {
    	try 
    	{
    		Object[] params = {filePath};
    		String[] signature = {"java.lang.String"};
    		
    		// The path goes to the server as a plain String argument; nothing here checks or
    		// rewrites it.
    		m_connector.invoke(m_objectName, "saveLogFile", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
     
     public ICollectiveOpStatus setAttribute(String configID, String name, 
             Object value, Boolean sync, Long timeout)
	 {
    	try 
    	{
    		Object[] params =  {configID, name, value, sync, timeout};
    		// The value is declared as java.lang.Object, so any value type is accepted by the
    		// signature; the returned ICollectiveOpStatus carries the server's report on the
    		// collective set.
    		String[] signature = {"java.lang.String","java.lang.String","java.lang.Object","java.lang.Boolean","java.lang.Long"};
    		
    		return (ICollectiveOpStatus) m_connector.invoke(m_objectName, "setAttribute", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }    
     
     public ICollectiveOpStatus setAttributes(String configID, String[] names, 
             Object[] values, Boolean sync, Long timeout)
	 {
    	try 
    	{
    		Object[] params =  {configID, names, values, sync, timeout};
    		// names and values are sent as parallel arrays; nothing here checks that they are the
    		// same length, so a mismatch is left to the server.
    		String[] signature = {"java.lang.String","[Ljava.lang.String;","[Ljava.lang.Object;","java.lang.Boolean","java.lang.Long"};
    		
    		return (ICollectiveOpStatus) m_connector.invoke(m_objectName, "setAttributes", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }  
     
     public void start()
	 {
    	try 
    	{
    		Object[] params = {};
    		String[] signature = {};
    		
    		// Starts the remote agent through the same zero-argument pattern; any failure,
    		// including a refused start, arrives as ProxyRuntimeException.
    		m_connector.invoke(m_objectName, "start", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
     
     public void stop()
	 {
    	try 
    	{
    		Object[] params = {};
    		String[] signature = {};
    		
    		// Counterpart of start, built the same way.
    		m_connector.invoke(m_objectName, "stop", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
     
     public void suspendActiveRole(Integer seconds)
	 {
    	try 
    	{
    		// seconds is boxed as Integer and declared as java.lang.Integer to match.
    		Object[] params = { seconds };
    		String[] signature = {"java.lang.Integer"};
    		
    		m_connector.invoke(m_objectName, "suspendActiveRole", params, signature );
    	}
    	catch (Exception e) 
		{
			throw new ProxyRuntimeException( e );
		}	  
	 }
	 
	 
     // -----------------------------------------------------------------------
     // Notification subscribe / unsubscribe
     // -----------------------------------------------------------------------
    		
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
	{
		try
		{
			// Listener, filter and handback are forwarded to the connector unchanged, bound to
			// this proxy's object name.
			m_connector.addNotificationListener( m_objectName, listener, filter, handback );
		}
		catch( Exception e ) 
		{
			throw new ProxyRuntimeException( e );
		}
	}
	
	public void removeNotificationListener(NotificationListener listener)
	{
		try
		{
			// Removal is by listener alone, with no filter or handback to tell two registrations
			// of the same listener apart.
			m_connector.removeNotificationListener( m_objectName, listener );
		}
		catch( Exception e ) 
		{
			throw new ProxyRuntimeException( e );
		}
	}

	
	
	
}
