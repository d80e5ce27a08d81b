/*
 * Forwards every call to a remote directory service MBean through a JMSConnectorClient. Property
 * getters and setters become reads and writes of named attributes, and the other methods become
 * named operations. Each operation is invoked with an argument array and a matching array of
 * parameter type names. Every method wraps whatever the connector throws in the unchecked
 * ProxyRuntimeException, including a ClassCastException when a remote value has an unexpected
 * type, so callers never handle checked exceptions. The class declares no fields, and every
 * request goes to the connector and object name it passes to AbstractProxy.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Proxy wrapper for remote access on Directory Service Proxy
 */
 
public final class DirectoryServiceProxy extends AbstractProxy implements IDirectoryServiceProxy 
{
    //the following are to make initialization of proxies easy
    public DirectoryServiceProxy(JMSConnectorClient connector, ObjectName name)
    {
        // Passes the connector and MBean name to AbstractProxy; each method below sends its
        // request through the inherited m_connector, addressed to m_objectName.
        super(connector, name);
    }

    /**
     * Reads several attributes in one round trip; the names go through unchanged and the list
     * comes back straight from the connector.
     */
    public AttributeList getAttributes(String[] attributes)
    {
        try
        {
            return m_connector.getAttributes(m_objectName, attributes);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }        
    }
    
    /**
     * Writes all given attributes in one request and returns the connector's result list without
     * inspecting it.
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

    public Boolean getAllowFailover()
    {
        try
        {
            // The cast sits inside the try, so a value that is not a Boolean fails with
            // ClassCastException and is wrapped like a transport error; a null value is returned
            // as null.
            return (Boolean)m_connector.getAttribute(m_objectName, "AllowFailover");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setAllowFailover(Boolean attr)
    {
        try
        {
            // The attribute name must match the remote MBean exactly and is the same name
            // getAllowFailover reads.
            Attribute a = new Attribute("AllowFailover", attr);    
            m_connector.setAttribute(m_objectName, a);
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
            return (String)m_connector.getAttribute(m_objectName, "Classname");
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
            return (String)m_connector.getAttribute(m_objectName, "Classpath");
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
            return (String)m_connector.getAttribute(m_objectName, "ConfigID");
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
            return (String)m_connector.getAttribute(m_objectName, "FaultToleranceRole");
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
            // The numeric state and its text form below are two separate round trips, so they can
            // disagree if the state changes between the calls.
            return (Short)m_connector.getAttribute(m_objectName, "FaultTolerantState");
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
            return (String)m_connector.getAttribute(m_objectName, "FaultTolerantStateString");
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
            return (String)m_connector.getAttribute(m_objectName, "LastError");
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
            // Read as Integer; the readable form comes from the separate LastErrorLevelString
            // attribute.
            return (Integer)m_connector.getAttribute(m_objectName, "LastErrorLevel");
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
            return (String)m_connector.getAttribute(m_objectName, "LastErrorLevelString");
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
            return (String)m_connector.getAttribute(m_objectName, "ReleaseVersion");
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
            // Same pairing as the fault tolerant state: State is a Short and StateString is
            // fetched by its own call.
            return (Short)m_connector.getAttribute(m_objectName, "State");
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
            return (String)m_connector.getAttribute(m_objectName, "StateString");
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
            return (Integer)m_connector.getAttribute(m_objectName, "TraceMask");
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    public void setTraceMask(Integer attr)
    {
        try
        {
            // Writes the same TraceMask attribute that getTraceMask reads; a null attr is sent as
            // null.
            Attribute a = new Attribute("TraceMask", attr);    
            m_connector.setAttribute(m_objectName, a);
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
            return (String)m_connector.getAttribute(m_objectName, "TraceMaskValues");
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
            // Returned as Long, so the remote attribute must be a Long, not an int, or the cast is
            // wrapped as a failure.
            return (Long)m_connector.getAttribute(m_objectName, "Uptime");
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
            // A no-argument operation still needs an argument array and a signature array, both
            // empty, because the two are matched position by position.
            Object[] params = new Object[] {};
            
            
            
            String[] sig = new String[] {};
                  
            // Any return value of clearError is discarded; the caller only learns of failure
            // through ProxyRuntimeException.
            m_connector.invoke(m_objectName, "clearError",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    public IBackupStatus getBackupStatus()
    {
        try
        {
            Object[] params = new Object[] {};
            
            
            
            String[] sig = new String[] {};
                  
            // The remote result must implement IBackupStatus; anything else fails the cast inside
            // the try and is wrapped.
            return (IBackupStatus) m_connector.invoke(m_objectName, "getBackupStatus",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    public Integer getDirectoryServiceVersion()
    {
        try
        {
            Object[] params = new Object[] {};
            
            
            
            String[] sig = new String[] {};
                  
            return (Integer) m_connector.invoke(m_objectName, "getDirectoryServiceVersion",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    public String getDomain()
    {
        try
        {
            Object[] params = new Object[] {};
            
            
            
            String[] sig = new String[] {};
                  
            return (String) m_connector.invoke(m_objectName, "getDomain",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    public Boolean leaseLock(String name, String who, Integer leaseTime)
    {
        try
        {
            // Arguments go in the same order as the signature entries below; a null leaseTime is
            // sent as null.
            Object[] params = new Object[] {name, who, leaseTime};
            
            
            
            // The entries name wrapper types, so the call matches a remote leaseLock declared with
            // String, String and Integer parameters, not a primitive int.
            String[] sig = new String[] {"java.lang.String", "java.lang.String", "java.lang.Integer"};
                  
            // A null result passes the cast and is returned as null, not false.
            return (Boolean) m_connector.invoke(m_objectName, "leaseLock",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    public String[] listExternalDomainWithManagementSPI()
    {
        try
        {
            Object[] params = new Object[] {};
            
            
            
            String[] sig = new String[] {};
                  
            return (String[]) (String[])m_connector.invoke(m_objectName, "listExternalDomainWithManagementSPI",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    public void releaseLock(String name, String who)
    {
        try
        {
            // Takes the same name and holder strings as leaseLock but no lease time, and returns
            // nothing.
            Object[] params = new Object[] {name, who};
            
            
            
            String[] sig = new String[] {"java.lang.String", "java.lang.String"};
                  
            m_connector.invoke(m_objectName, "releaseLock",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    public Boolean reloadExternalAuthenticationDomain(String domainName)
    {
        try
        {
            Object[] params = new Object[] {domainName};
            
            
            
            String[] sig = new String[] {"java.lang.String"};
                  
            // The Boolean result is returned without checking; a null result stays null.
            return (Boolean) m_connector.invoke(m_objectName, "reloadExternalAuthenticationDomain",
                params, sig);        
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
            Object[] params = new Object[] {};
            
            
            
            String[] sig = new String[] {};
                  
            // start and stop each invoke a no-argument operation and discard any result.
            m_connector.invoke(m_objectName, "start",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    public void startBackup(String folder, Boolean compress)
    {
        try
        {
            Object[] params = new Object[] {folder, compress};
            
            
            
            // The compress flag is declared as java.lang.Boolean, so a null compress is sent as
            // null.
            String[] sig = new String[] {"java.lang.String", "java.lang.Boolean"};
                  
            m_connector.invoke(m_objectName, "startBackup",
                params, sig);        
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
            Object[] params = new Object[] {};
            
            
            
            String[] sig = new String[] {};
                  
            m_connector.invoke(m_objectName, "stop",
                params, sig);        
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

	public void addNotificationListener( NotificationListener listener,
									     NotificationFilter filter,
									     Object handback) 
	{
        try
        {
        	// Filter and handback go to the connector unchanged, together with this proxy's object
        	// name.
        	m_connector.addNotificationListener(m_objectName, listener, filter, handback);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
	}

	public void removeNotificationListener( NotificationListener listener ) 
	{
        try
        {
        	// Only the listener is passed, not the filter or handback it was added with.
        	m_connector.removeNotificationListener(m_objectName, listener);
        }
        catch(Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
	}
	                     
}
