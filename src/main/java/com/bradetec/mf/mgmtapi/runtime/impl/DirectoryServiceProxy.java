/*
 * Forwards every management call for one remote component through a JMSConnectorClient, addressed
 * by the object name given to the constructor. Attribute getters read one named attribute and cast
 * it to the declared type. Setters wrap the value in a javax.management.Attribute. Operations go
 * through invoke with an argument array and a matching array of parameter class names. All methods
 * share the inherited m_connector and m_objectName fields, and the class keeps no state of its
 * own, so calls need no particular order. Any exception, including a failed cast, is rethrown as
 * the unchecked ProxyRuntimeException.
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
 *
 * Implementation of management component of DS.
 *
 */
public final class DirectoryServiceProxy extends AbstractProxy implements IDirectoryServiceProxy
{
    /**
     * Passes the connector and object name to the superclass, whose m_connector and m_objectName
     * fields every method below uses as the target of its remote call.
     */
    public DirectoryServiceProxy( JMSConnectorClient connector, ObjectName objectName )
    {
        super( connector, objectName );
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getAttributes(String[])
     */
    @Override
    public AttributeList getAttributes( String[] attributeNames )
    {
        try
        {
        	// Reads all requested attributes in one connector call instead of one getAttribute
        	// call per name, and returns the list as received without checking which names came
        	// back.
        	return  m_connector.getAttributes( m_objectName, attributeNames );
        }
        catch( Exception e )
        {
            // Checked JMX and transport exceptions are wrapped so callers of the interface only
            // ever see the unchecked ProxyRuntimeException; every method in this class ends with
            // the same wrapping.
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#setAttributes(AttributeList)
     */
    @Override
    public AttributeList setAttributes( AttributeList attributes )
    {
        try
        {
        	// Sends the whole list in one call and hands back the connector's resulting list
        	// unchanged.
        	return  m_connector.setAttributes( m_objectName, attributes );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getAllowFailover()
     */
    @Override
    public Boolean getAllowFailover() {
		// Stays null only when the remote attribute value itself is null; on any failure the
		// method throws rather than returning null.
		Boolean ret = null;
		
        try
        {
        	// The cast sits inside the try, so a value of another type reaches the caller as a
        	// ProxyRuntimeException wrapping the ClassCastException. The attribute name must match
        	// the remote attribute exactly, including case.
        	ret = ( Boolean ) 
        	m_connector.getAttribute ( m_objectName, "AllowFailover" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }    

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#setAllowFailover( Boolean )
     */
    @Override
    public void setAllowFailover( Boolean value ) {
    	
        try
        {
            // A null value is not rejected here; it is sent as the Attribute's value as is.
            Attribute attribute = new Attribute ( "AllowFailover",value );
            m_connector.setAttribute( m_objectName, attribute );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }    

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getClassname()
     */
    @Override
    public String getClassname() {
		// A null remote value is returned as null; nothing here substitutes a default.
		String ret = null;
		
        try
        {
        	ret = ( String ) 
            m_connector.getAttribute ( m_objectName, "Classname" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getClasspath()
     */
    @Override
    public String getClasspath() {
		String ret = null;
		
        try
        {
        	ret = ( String ) 
            m_connector.getAttribute ( m_objectName, "Classpath" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getConfigID()
     */
    @Override
    public String getConfigID() {
		String ret = null;
		
        try
        {
        	ret = ( String ) 
        	m_connector.getAttribute ( m_objectName, "ConfigID" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getFaultToleranceRole()
     */
    @Override
    public String getFaultToleranceRole() {
		String ret = null;
		
        try
        {
        	// Returned as the raw String the remote side reports; no mapping to a fixed set of
        	// roles is done here.
        	ret = ( String ) 
        	m_connector.getAttribute ( m_objectName, "FaultToleranceRole" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getFaultTolerantState()
     */
    @Override
    public Short getFaultTolerantState() {
		Short ret = null;
		
        try
        {
        	// The value must arrive boxed as a Short; a remote value of another numeric type, for
        	// example an Integer, fails the cast even when the number would fit in a short.
        	ret = ( Short ) 
            m_connector.getAttribute ( m_objectName, "FaultTolerantState" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getFaultTolerantStateString()
     */
    @Override
    public String getFaultTolerantStateString() {
		String ret = null;
		
        try
        {
        	// This text form and the numeric FaultTolerantState are separate attributes read in
        	// separate calls, so a change between the two reads can make them disagree.
        	ret = ( String ) 
        	m_connector.getAttribute ( m_objectName, "FaultTolerantStateString" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getLastError()
     */
    @Override
    public String getLastError() {
		String ret = null;
		
        try
        {
        	// Only reads the attribute; clearing is done through the separate clearError
        	// operation.
        	ret = ( String ) 
            m_connector.getAttribute ( m_objectName, "LastError" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getLastErrorLevel()
     */
    @Override
    public Integer getLastErrorLevel() {
		Integer ret = null;
		
        try
        {
        	// The level arrives as an Integer, while its text form is the separate
        	// LastErrorLevelString attribute.
        	ret = ( Integer ) 
            m_connector.getAttribute ( m_objectName, "LastErrorLevel" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getLastErrorLevelString()
     */
    @Override
    public String getLastErrorLevelString() {
		String ret = null;
		
        try
        {
        	ret = ( String ) 
        	m_connector.getAttribute ( m_objectName, "LastErrorLevelString" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getReleaseVersion()
     */
    @Override
    public String getReleaseVersion() {
		String ret = null;
		
        try
        {
        	ret = ( String ) 
        	m_connector.getAttribute ( m_objectName, "ReleaseVersion" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getState()
     */
    @Override
    public Short getState() {
		Short ret = null;
		
        try
        {
        	// Read separately from StateString, so the numeric state and its text come from two
        	// calls and may disagree if the state changes in between.
        	ret = ( Short ) 
        	m_connector.getAttribute ( m_objectName, "State" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getStateString()
     */
    @Override
    public String getStateString() {
		String ret = null;
		
        try
        {
        	ret = ( String ) 
        	m_connector.getAttribute ( m_objectName, "StateString" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getTraceMask()
     */
    @Override
    public Integer getTraceMask() {
		Integer ret = null;
		
        try
        {
        	// Returned boxed; a caller that unboxes it must handle a null value.
        	ret = ( Integer ) 
        	m_connector.getAttribute ( m_objectName, "TraceMask" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }    

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#setTraceMask( Integer )
     */
    @Override
    public void setTraceMask( Integer value ) {
    	
        try
        {
            // Same pattern as setAllowFailover: the boxed Integer becomes the attribute value, and
            // a null value is sent as is.
            Attribute attribute = new Attribute ( "TraceMask",value );
            m_connector.setAttribute( m_objectName, attribute );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }    

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getTraceMaskValues()
     */
    @Override
    public String getTraceMaskValues() {
		String ret = null;
		
        try
        {
        	ret = ( String ) 
        	m_connector.getAttribute ( m_objectName, "TraceMaskValues" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getUptime()
     */
    @Override
    public Long getUptime() {
		Long ret = null;
		
        try
        {
        	// Uptime must arrive as a Long; an Integer value is not widened by the cast and fails.
        	ret = ( Long ) 
        	m_connector.getAttribute ( m_objectName, "Uptime" );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#clearError()
     */
    @Override
    public void clearError() {
		
        try
        {
            Object[] params;
            String[] signature;

            // An operation without arguments still passes two arrays; parameters and signature
            // must have equal length, here zero, for the remote operation to be matched by name
            // and signature.
            params    = new Object[] {};
            signature = new String[] {};

            // Any value the operation returns is discarded.
            m_connector.invoke( m_objectName, "clearError", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getBackupStatus()
     */
    @Override
    public IBackupStatus getBackupStatus() {
		IBackupStatus ret = null;
		
        try
        {
            Object[] params;
            String[] signature;

            params    = new Object[] {};
            signature = new String[] {};

            // The returned object has to be of a class implementing IBackupStatus on this side, or
            // the cast fails and is wrapped.
            ret = ( IBackupStatus ) 
            m_connector.invoke( m_objectName, "getBackupStatus", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getDirectoryServiceVersion()
     */
    @Override
    public Integer getDirectoryServiceVersion() {
		Integer ret = null;
		
        try
        {
            Object[] params;
            String[] signature;

            params    = new Object[] {};
            signature = new String[] {};

            // Unlike the getters above, this value comes from invoking an operation named
            // getDirectoryServiceVersion rather than from reading an attribute, so the name must
            // match a remote operation, not an attribute. getDomain below works the same way.
            ret = ( Integer ) 
            m_connector.invoke( m_objectName, "getDirectoryServiceVersion", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getDomain()
     */
    @Override
    public String getDomain() {
		String ret = null;
		
        try
        {
            Object[] params;
            String[] signature;

            params    = new Object[] {};
            signature = new String[] {};

            ret = ( String ) 
            m_connector.invoke( m_objectName, "getDomain", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#leaseLock(String, String, Integer)
     */
    @Override
    public Boolean leaseLock( String lockName, String key, Integer leaseDuration )
    {
		Boolean ret = null;
		
        try
        {
            Object[] params;
            String[] signature;

            // Arguments and their class names are positional: entry i of params is described by
            // entry i of signature, so reordering one array without the other would target a
            // different or missing operation.
            params    = new Object[] { lockName, key, leaseDuration };
            // The signature names java.lang.Integer rather than int, so the remote operation is
            // matched with a boxed Integer parameter; a null leaseDuration is sent as null.
            signature = new String[] { "java.lang.String", "java.lang.String", "java.lang.Integer" };

            // The Boolean result is returned as received; a null result passes the cast and
            // reaches the caller.
            ret = ( Boolean ) 
            m_connector.invoke( m_objectName, "leaseLock", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#listExternalDomainWithManagementSPI()
     */
    @Override
    public String[] listExternalDomainWithManagementSPI() {
		String[] ret = null;
		
        try
        {
            Object[] params;
            String[] signature;

            params    = new Object[] {};
            signature = new String[] {};

            // The String array is returned as received; a null response gives null, not an empty
            // array.
            ret = ( String[] ) 
            m_connector.invoke( m_objectName, "listExternalDomainWithManagementSPI", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#releaseLock( String, String )
     */
    @Override
    public void releaseLock( String lockName, String key )
    {
        try
        {
            Object[] params;
            String[] signature;

            // Takes the same lockName and key pair as leaseLock; nothing on this side checks that
            // a lease is held before asking for its release.
            params    = new Object[] { lockName, key };

            signature = new String[] { "java.lang.String", "java.lang.String" };

            m_connector.invoke( m_objectName, "releaseLock", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#reloadExternalAuthenticationDomain( String )
     */
    @Override
    public Boolean reloadExternalAuthenticationDomain( String mfDomainDescriptor )
    {
		Boolean ret = null;
		
        try
        {
            Object[] params;
            String[] signature;

            // The single argument is sent with the signature entry java.lang.String, and the
            // Boolean answer is returned unchanged.
            params    = new Object[] { mfDomainDescriptor };

            signature = new String[] { "java.lang.String" };

            ret = ( Boolean ) 
            m_connector.invoke( m_objectName, "reloadExternalAuthenticationDomain", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
 
		return ret;
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#start()
     */
    @Override
    public void start() {
		
        try
        {
            Object[] params;
            String[] signature;

            params    = new Object[] {};
            signature = new String[] {};

            // Invokes the remote operation named start with no arguments; any result it returns is
            // discarded. stop below mirrors it.
            m_connector.invoke( m_objectName, "start", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#startBackup( String, Boolean )
     */
    @Override
    public void startBackup( String backupDir, Boolean overwrite )
    {
        try
        {
            Object[] params;
            String[] signature;

            // overwrite is already a Boolean object and goes out as is, matching the
            // java.lang.Boolean signature entry; null is not replaced with a default.
            params    = new Object[] { backupDir, overwrite };

            signature = new String[] { "java.lang.String", "java.lang.Boolean" };

            m_connector.invoke( m_objectName, "startBackup", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#stop()
     */
    @Override
    public void stop() {
		
        try
        {
            Object[] params;
            String[] signature;

            params    = new Object[] {};
            signature = new String[] {};

            // Parameterless invoke of the remote stop operation; like start, nothing is returned
            // to the caller.
            m_connector.invoke( m_objectName, "stop", params, signature );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    } 
     
    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#addNotificationListener( NotificationListener, NotificationFilter,  Object )
     */
    @Override
    public void addNotificationListener(NotificationListener listener,
                                        NotificationFilter filter,
                                        Object handback) {
        try
        {
			// Registers the listener against this proxy's object name; filter and handback are
			// passed on unchanged.
			m_connector.addNotificationListener( m_objectName, 
						                         listener,
						                         filter,
						                         handback );
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }

    /**
     * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#removeNotificationListener( NotificationListener )
     */
    @Override
    public void removeNotificationListener(NotificationListener listener) {
        try
        {
	        // The registration to remove is identified by object name and listener alone, with no
	        // filter or handback.
	        m_connector.removeNotificationListener(m_objectName, 
	                                               listener);
        }
        catch( Exception e )
        {
            throw new ProxyRuntimeException( e );
        }
    }        
}
