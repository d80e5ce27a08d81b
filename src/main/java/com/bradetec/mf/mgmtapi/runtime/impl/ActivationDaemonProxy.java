/*
 * Gives typed local access to a remote activation daemon MBean by sending each call through the
 * shared connector against the ObjectName stored in AbstractProxy. Attribute getters fetch one
 * named attribute and cast it to the declared type. Operations call invoke with an argument array
 * and a matching array of parameter type names. Every failure, whether from the connector or from
 * a cast, is caught as Exception and rethrown unchecked as ProxyRuntimeException with the original
 * as its cause.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IActivationDaemonProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public final class ActivationDaemonProxy extends AbstractProxy implements IActivationDaemonProxy
{
// constructors
	
    public ActivationDaemonProxy(JMSConnectorClient connector, ObjectName name)
    {
        // The base constructor rejects a null connector or name, so every method here can use both
        // fields without null checks.
        super(connector, name);
    }

// public methods


    public AttributeList getAttributes(java.lang.String[] attrNames) {
    	// Bulk access passes the attribute names or the list straight to the connector and returns
    	// its AttributeList unchanged. There is no cast, so only connector failures are wrapped.
    	try {
			return m_connector.getAttributes( m_objectName, attrNames );
    	}
    	catch( Exception e ) {
			throw new ProxyRuntimeException( e );
        }        
    }
    
    public AttributeList setAttributes(AttributeList attrList) {
    	try {
			return m_connector.setAttributes( m_objectName, attrList );
    	}
    	catch( Exception e ) {
			throw new ProxyRuntimeException( e );
        }
    }

    public java.lang.String getClassname() 
    {
        try {
            // The cast sits inside the try, so a remote attribute of an unexpected type surfaces
            // as a ProxyRuntimeException wrapping a ClassCastException rather than as a bare
            // ClassCastException. The attribute name string must match the remote MBean's
            // attribute name exactly.
            return (String)m_connector.getAttribute(m_objectName, "Classname");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }	
	
    public java.lang.String getClasspath() 
    {
        try {
            return (String)m_connector.getAttribute(m_objectName, "Classpath");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public java.lang.String getConfigID() 
    {
        try {
            return (String)m_connector.getAttribute(m_objectName, "ConfigID");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }	
	
    public java.lang.String getLastError() 
    {
        try {
            return (String)m_connector.getAttribute(m_objectName, "LastError");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public java.lang.Integer getLastErrorLevel() 
    {
        try {
            return (Integer)m_connector.getAttribute(m_objectName, "LastErrorLevel");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public java.lang.String getLastErrorLevelString() 
    {
        try {
            return (String)m_connector.getAttribute(m_objectName, "LastErrorLevelString");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public java.lang.String getReleaseVersion() 
    {
        try {
            return (String)m_connector.getAttribute(m_objectName, "ReleaseVersion");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public java.lang.Short getState() 
    {
        try {
            // State is read as a Short, so the remote value must be a Short; an Integer here would
            // fail the cast.
            return (Short)m_connector.getAttribute(m_objectName, "State");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public java.lang.String getStateString() 
    {
        try {
            return (String)m_connector.getAttribute(m_objectName, "StateString");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public java.lang.Integer getTraceMask() 
    {
        try {
            return (Integer)m_connector.getAttribute(m_objectName, "TraceMask");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }	
	
    public void setTraceMask( java.lang.Integer TraceMask ) 
    {
        try {
            // The setter wraps the value in a JMX Attribute named TraceMask, the same name the
            // getter reads, so a value set here is read back by getTraceMask.
            Attribute attr = new Attribute("TraceMask",TraceMask);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public java.lang.String getTraceMaskValues() 
    {
        try {
            return (String)m_connector.getAttribute(m_objectName, "TraceMaskValues");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public java.lang.Long getUptime() 
    {
        try {
            return (Long)m_connector.getAttribute(m_objectName, "Uptime");
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void activate(  java.lang.String configID ) 
    {
        try {
            // The signature array must line up one-to-one with the argument array. Here one
            // java.lang.String entry describes configID, so the remote side can resolve the
            // operation by name and parameter types. Adding a parameter means extending both
            // arrays in the same order.
            Object[] oparms = { configID };
            String[] sparms   = {"java.lang.String"};
            m_connector.invoke(m_objectName, "activate", oparms, sparms);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }	
	
    public void clearError(  ) 
    {
        try {
            // Operations without parameters still send empty, not null, argument and signature
            // arrays.
            Object[] oparms = { };
            String[] sparms   = { };
			m_connector.invoke(m_objectName, "clearError", oparms, sparms);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
	
    public void deactivate(  java.lang.String configID ) 
    {
        try {
            Object[] oparms = { configID };
            String[] sparms   = {"java.lang.String"};
            m_connector.invoke(m_objectName, "deactivate", oparms, sparms);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }	

    public IChildContainerState[] getChildStates( ) 
    {
        try {
            Object[] oparms = { };
            String[] sparms   = { };
            // The invoke result is cast to an IChildContainerState array inside the try. A result
            // of any other type becomes a wrapped ClassCastException.
            return (IChildContainerState[])m_connector.invoke(m_objectName, "getChildStates", oparms, sparms);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }        
    }

    public void launch(  java.lang.String configID ) 
    {
        try {
            Object[] oparms = { configID };
            String[] sparms   = {"java.lang.String"};
            m_connector.invoke(m_objectName, "launch", oparms, sparms);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }	
	
    public void reload(  ) 
    {
        try {
            Object[] oparms = { };
            String[] sparms   = { };
            m_connector.invoke(m_objectName, "reload", oparms, sparms);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }        
    }

    public void start() 
    {
        try {
            Object[] oparms = { };
            String[] sparms   = { };
            m_connector.invoke(m_objectName, "start", oparms, sparms);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void stop() 
    {
        try {
            Object[] oparms = { };
            String[] sparms   = { };
            m_connector.invoke(m_objectName, "stop", oparms, sparms);
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void addNotificationListener( NotificationListener listener, NotificationFilter filter, Object userData ) {
        try {
			// The listener is registered on this proxy's ObjectName through the connector, and the
			// filter and userData are passed along as given.
			m_connector.addNotificationListener( m_objectName, listener, filter, userData );
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

    public void removeNotificationListener( NotificationListener listener ) {
        try {
			// A ProxyRuntimeException thrown by the connector would itself be caught here and
			// wrapped again, so callers may need to unwrap more than one level through
			// getTargetException.
			m_connector.removeNotificationListener( m_objectName, listener );
        }
        catch(Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }
}
