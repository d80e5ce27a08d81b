package com.bradetec.jmx.remote.sonic;

import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.io.IOException;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * An object of this class is returned by SonicConnector.getMBeanServerConnection(). It implements 
 * MBeanServerConnection interface and must do all its operations to server side.
 */
public class SonicConnection implements MBeanServerConnection {

    /**
     * Every call on this connection is delegated to this client. It is set once in the constructor
     * and is never replaced or cleared here, so calls made after SonicConnector.close() still
     * reach the disconnected client.
     */
    private JMSConnectorClient m_jmsConnectorClient;

    /**
     * Creates a SonicConnection instance. The SonicConnection constructor should be called after
     * connect() method of JMSConnectorClient is successfully returned.     
     * @param jmsConnectorClient A JMSConnectorClient object which has established connection 
     *                           to server side and will do operations on behalf of 
     *                           SonicConnection.
     */
    SonicConnection(JMSConnectorClient jmsConnectorClient) {
        m_jmsConnectorClient = jmsConnectorClient;
    }

    /**
     * Adds listener to receive notifications from the specified MBean at server side. 
     * @see javax.management.MBeanServerConnection#addNotificationListener(javax.management.ObjectName,
     * javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
     */
    public void addNotificationListener(ObjectName name, NotificationListener listener, 
                                        NotificationFilter filter, Object handback) 
                   throws InstanceNotFoundException, IOException {
    	
        // Every delegating method follows the same pattern. The checked JMX exceptions declared by
        // the interface are rethrown unchanged, and any other Throwable is wrapped in an
        // IOException with the original kept as the cause. Without the wrapping, a runtime failure
        // in the client would leave this method undeclared.
        try {
            m_jmsConnectorClient.addNotificationListener(name, listener, filter, handback);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            // This also catches Errors and RuntimeExceptions from the client, such as a connection
            // failure. They all reach the caller as an IOException, and the real failure is
            // available from getCause().
            IOException t = new IOException("Failed to add notification listener");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Registers an MBean as a notification listener. (NOT SUPPORTED for the version) 
     * @see javax.management.MBeanServerConnection#addNotificationListener(javax.management.ObjectName, 
     * javax.management.ObjectName, javax.management.NotificationFilter, java.lang.Object)
     */
    public void addNotificationListener(ObjectName name, ObjectName listener, 
                                        NotificationFilter filter, Object handback) 
                   throws InstanceNotFoundException, IOException {
        
        // Listeners identified by ObjectName are not supported. This always fails with an
        // IOException, whatever the arguments.
        throw new IOException("Method not supported in this version");
    }
    
    /**
     * Creates an MBean and has it loaded by the default loader repository. (Same as
     * JMX specification)
     * @see javax.management.MBeanServerConnection#createMBean(java.lang.String,
     * javax.management.ObjectName)
     */
    public ObjectInstance createMBean(String className, ObjectName name) 
                   throws ReflectionException, InstanceAlreadyExistsException, 
                          MBeanRegistrationException, MBeanException, 
                          NotCompliantMBeanException, IOException {
        
        // The catch order only matters for subclasses. Every specific JMX exception must be caught
        // before Throwable, or it would be wrapped as an IOException and lose its declared type.
        try {
            return m_jmsConnectorClient.createMBean(className, name);
        } catch (ReflectionException e) {
            throw e;
        } catch (InstanceAlreadyExistsException e) {
            throw e;
        } catch (MBeanRegistrationException e) {
            throw e;
        } catch (MBeanException e) {
            throw e;
        } catch (NotCompliantMBeanException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to create MBean");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Creates an MBean and has it loaded by the specified MBean loader. (Same as
     * JMX specification)
     * @see javax.management.MBeanServerConnection#createMBean(java.lang.String,
     * javax.management.ObjectName, javax.management.ObjectName)
     */
    public ObjectInstance createMBean(String className, ObjectName name, 
                                      ObjectName loaderName) 
    				throws ReflectionException, InstanceAlreadyExistsException, 
                           MBeanRegistrationException, MBeanException, 
                           NotCompliantMBeanException, InstanceNotFoundException, 
                           IOException {
        
        // Unlike the overload without a loader, this one also passes InstanceNotFoundException
        // through, because the named loader MBean may not exist.
        try {
            return m_jmsConnectorClient.createMBean(className, name, loaderName);
        } catch (ReflectionException e) {
            throw e;
        } catch (InstanceAlreadyExistsException e) {
            throw e;
        } catch (MBeanRegistrationException e) {
            throw e;
        } catch (MBeanException e) {
            throw e;
        } catch (NotCompliantMBeanException e) {
            throw e;
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to create MBean");
            t.initCause(e);
            throw t;
        }
    }
    
    /**
     * Creates an MBean with the specified parameters and has it loaded by the
     * default loader repository. (Same as JMX specification)
     * @see javax.management.MBeanServerConnection#createMBean(java.lang.String,
     * javax.management.ObjectName, java.lang.Object[], java.lang.String[])
     */
    public ObjectInstance createMBean(String className, ObjectName name, 
                                      Object[] params, String[] signature) 
                   throws ReflectionException, InstanceAlreadyExistsException, 
                          MBeanRegistrationException, MBeanException, 
                          NotCompliantMBeanException, IOException {
        
        // Same exception mapping as the two-argument createMBean. The params and signature arrays
        // are handed to the client as they are.
        try {
            return m_jmsConnectorClient.createMBean(className, name, params, signature);
        } catch (ReflectionException e) {
            throw e;
        } catch (InstanceAlreadyExistsException e) {
            throw e;
        } catch (MBeanRegistrationException e) {
            throw e;
        } catch (MBeanException e) {
            throw e;
        } catch (NotCompliantMBeanException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to create MBean");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Creates an MBean with the specified parameters and has it loaded by the 
     * specified MBean loader.
     * @see javax.management.MBeanServerConnection#createMBean(java.lang.String,
     * javax.management.ObjectName, javax.management.ObjectName,
     * java.lang.Object[], java.lang.String[])
     */
    public ObjectInstance createMBean(String className, ObjectName name, 
                                      ObjectName loaderName, Object[] params,
    		                          String[] signature) 
                   throws ReflectionException, InstanceAlreadyExistsException, 
                          MBeanRegistrationException, MBeanException, 
                          NotCompliantMBeanException, InstanceNotFoundException,
                          IOException {
        
        // Same exception mapping as the loader overload, InstanceNotFoundException included.
        try {
            return m_jmsConnectorClient.createMBean(className, name, loaderName, params, signature);
        } catch (ReflectionException e) {
            throw e;
        } catch (InstanceAlreadyExistsException e) {
            throw e;
        } catch (MBeanRegistrationException e) {
            throw e;
        } catch (MBeanException e) {
            throw e;
        } catch (NotCompliantMBeanException e) {
            throw e;
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to create MBean");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Returns the value of a specified attribute of a named MBean
     * @see javax.management.MBeanServerConnection#getAttribute(javax.management.
     * ObjectName, java.lang.String)
     */
    public Object getAttribute(ObjectName name, String attributeName) 
                  throws MBeanException, AttributeNotFoundException, 
                         InstanceNotFoundException, ReflectionException, 
                         IOException {
        
        // Four checked exceptions pass through here: MBeanException for a getter that throws,
        // AttributeNotFoundException for an unknown attribute, InstanceNotFoundException for an
        // unknown MBean, and ReflectionException. Anything else becomes an IOException.
        try {
            return m_jmsConnectorClient.getAttribute(name, attributeName);
        } catch (MBeanException e) {
            throw e;
        } catch (AttributeNotFoundException e) {
            throw e;
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to get attribute");
            t.initCause(e);
            throw t;
        }
    }
    
    /**
     * Returns the values of several attributes of a named MBean.
     * @see javax.management.MBeanServerConnection#getAttributes(javax.management.
     * ObjectName, java.lang.String[])
     */
    public AttributeList getAttributes(ObjectName name, String[] attributes) 
                         throws InstanceNotFoundException, ReflectionException, 
                                IOException {
        
        // Per the MBeanServerConnection contract, attributes that cannot be read are left out of
        // the returned list rather than failing the whole call.
        try {
            return m_jmsConnectorClient.getAttributes(name, attributes);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to get attributes");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Returns the default domain used for naming an MBean
     * @see javax.management.MBeanServerConnection#getDefaultDomain()
     */
    public String getDefaultDomain() throws IOException {
        // No checked JMX exception is declared, so every failure here becomes an IOException.
        try {
            return m_jmsConnectorClient.getDefaultDomain();
        } catch (Throwable e) {
            IOException t = new IOException("Failed to get defaul domain");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Returns all the domains in which an MBean is registered.(NOT SUPPORTED for the version)
     * @see javax.management.MBeanServerConnection#getDomains()
     */
    public String[] getDomains() throws IOException {
        // Not supported. This always fails with an IOException, even on a live connection.
        throw new IOException("Method not supported in this version");
    }

    /**
     * Returns the number of the registered MBeans.
     * @see javax.management.MBeanServerConnection#getMBeanCount()
     */
    public Integer getMBeanCount() throws IOException {
        // The Integer is returned exactly as the client produced it. Any failure, including a null
        // client, becomes an IOException.
        try {
            return m_jmsConnectorClient.getMBeanCount();
        } catch (Throwable e) {
            IOException t = new IOException("Failed to get MBean count");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Returns the MBeanInfo of the specified MBean.
     * @see javax.management.MBeanServerConnection#getMBeanInfo(javax.management.ObjectName)
     */
    public MBeanInfo getMBeanInfo(ObjectName name) 
                     throws InstanceNotFoundException, IntrospectionException, 
                            ReflectionException, IOException {
        
        // IntrospectionException is passed through as well, because the server may fail while
        // building the MBeanInfo.
        try {
            return m_jmsConnectorClient.getMBeanInfo(name);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (IntrospectionException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to get MBeanInfo");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Returns the ObjectInstance for a specified MBean
     * @see javax.management.MBeanServerConnection#getObjectInstance(javax.management.ObjectName)
     */
    public ObjectInstance getObjectInstance(ObjectName name) 
                          throws InstanceNotFoundException, IOException {
        
        // Only InstanceNotFoundException passes through. Every other failure is reported as an
        // IOException.
        try {
            return m_jmsConnectorClient.getObjectInstance(name);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to get object instance");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Invokes an operation on an MBean.
     * @see javax.management.MBeanServerConnection#invoke(javax.management.ObjectName,
     * java.lang.String, java.lang.Object[], java.lang.String[])
     */
    public Object invoke(ObjectName name, String operationName, 
                         Object[] params, String[] signature) 
                  throws InstanceNotFoundException, MBeanException, 
                         ReflectionException, IOException {
        
        // MBeanException wraps an exception thrown by the operation itself. ReflectionException
        // covers a method that cannot be found or invoked. Both reach the caller unchanged.
        try {
            return m_jmsConnectorClient.invoke(name, operationName, params, signature);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (MBeanException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to invoke operation");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Tests whether an MBean implementing the given className has the management 
     * interface matching the one implemented by the MBean identified by name. 
     * @see javax.management.MBeanServerConnection#isInstanceOf(javax.management.ObjectName,
     * java.lang.String)
     */
    public boolean isInstanceOf(ObjectName name, String className) 
    				 throws InstanceNotFoundException, IOException {
        
        // An unknown MBean name gives InstanceNotFoundException, not false.
        try {
            return m_jmsConnectorClient.isInstanceOf(name, className);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to check is instance of");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Checks whether an MBean is registered with the MBeanServer.
     * @see javax.management.MBeanServerConnection#isRegistered(javax.management.ObjectName)
     */
    public boolean isRegistered(ObjectName name) throws IOException {
        
        // An unknown name gives false, not an exception. Only communication failures turn into an
        // IOException.
        try {
            return m_jmsConnectorClient.isRegistered(name);
        } catch (Throwable e) {
            IOException t = new IOException("Failed to check if registered");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Gets the MBeans controlled by the MBeanServer. This method allows any of 
     * the following to be obtained: All MBeans, a set of MBeans specified by pattern matching on the ObjectName 
     * and/or a Query expression, a specific MBean. When the object name is null or no domain 
     * and key properties are specified, all objects are to be selected (and filtered if a 
     * query expression is specified). It returns the set of ObjectInstance objects 
     * (containing the ObjectName and the Java Class name) for the selected MBeans.
     * @see javax.management.MBeanServerConnection#queryMBeans(javax.management.ObjectName,
     * javax.management.QueryExp)
     */
    public Set queryMBeans(ObjectName name, QueryExp exp) throws IOException {
        
        // A null name or null query selects all MBeans, as described above. Both values are handed
        // to the client without being checked.
        try {
            return m_jmsConnectorClient.queryMBeans(name, exp);
        } catch (Throwable e) {
            IOException t = new IOException("Failed to query MBeans");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Gets the names of the MBeans controlled by the MBeanServer. This method 
     * allows any of the following to be obtained: All registered MBeans names, a 
     * single registered MBeans name specified by pattern matching on the ObjectName 
     * and/or a Query expression. When the object name is null or no domain and key 
     * properties are specified, all objects are to be selected (and filtered if a query
     * expression is specified). It returns the set of registered MBeans names (including 
     * the default naming domain) for the selected MBeans. An object name pattern may be used
     * to select a set of MBeans, but selection of a specific MBean is also supported.
     * @see javax.management.MBeanServerConnection#queryNames(javax.management.ObjectName,
     * javax.management.QueryExp)
     */
    public Set queryNames(ObjectName name, QueryExp exp) throws IOException {
        
        // Same null handling as queryMBeans. The result holds ObjectNames rather than
        // ObjectInstances.
        try {
            return m_jmsConnectorClient.queryNames(name, exp);
        } catch (Throwable e) {
            IOException t = new IOException("Failed to query MBean names");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Removes a listener registered to receive notifications from an MBean.
     * @see javax.management.MBeanServerConnection#removeNotificationListener(javax.management.
     * ObjectName, javax.management.NotificationListener)
     */
    public void removeNotificationListener(ObjectName name, NotificationListener listener)
                         throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        
        // ListenerNotFoundException is passed through so callers can tell that the listener was
        // never added from a failed call.
        try {
            m_jmsConnectorClient.removeNotificationListener(name, listener);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (ListenerNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to remove notification listener");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Removes a listener from the list of listeners an MBean,
     * filtered by the listeners associated filter and handback objects.
     * @see javax.management.MBeanServerConnection#removeNotificationListener(javax.management.
     * ObjectName, javax.management.NotificationListener, javax.management.NotificationFilter, 
     * java.lang.Object)
     */
    public void removeNotificationListener(ObjectName name, NotificationListener listener, 
                                            NotificationFilter filter, Object handback) 
                         throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        
        // This removes only the registration whose listener, filter and handback all match, so the
        // same three values used in addNotificationListener must be passed.
        try {
	        m_jmsConnectorClient.removeNotificationListener(name, listener, filter, handback);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (ListenerNotFoundException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to remove notification listener");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Removes a listener registered to receive notifications from an MBean. (NOT SUPPORTED in this version)
     * @see javax.management.MBeanServerConnection#removeNotificationListener(javax.management.
     * ObjectName, javax.management.ObjectName)
     */
    public void removeNotificationListener(ObjectName name, ObjectName listener) 
    				   throws InstanceNotFoundException, ListenerNotFoundException, 
    				   		  IOException {
        
        // Not supported, to match the unsupported ObjectName listener add. This always fails with
        // an IOException.
        throw new IOException("Method not supported in this version");
    }
    
    /**
     * Removes the specified listener, with the same name, filter and handback, from the MBean. (NOT SUPPORTED in this version)
     * Allows an object listener to be removed in the case where
     * the same named notification listener is added more than once, with different filter or handback.
     * @see javax.management.MBeanServerConnection#removeNotificationListener(javax.management.
     * ObjectName, javax.management.ObjectName, javax.management.NotificationFilter, java.lang.Object)
     */
    public void removeNotificationListener(ObjectName name, ObjectName listener,
                                           NotificationFilter filter, Object handback) 
                   throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        
        // Not supported. This always fails with an IOException.
        throw new IOException("Method not supported in this version");
    }

    /**
     * Sets the value of a specific attribute of a named MBean. 
     * @see javax.management.MBeanServerConnection#setAttribute(javax.management.ObjectName,
     * javax.management.Attribute)
     */
     public void setAttribute(ObjectName name, Attribute attribute) 
                    throws InstanceNotFoundException, AttributeNotFoundException, 
                    	   InvalidAttributeValueException, MBeanException, ReflectionException, 
                    	   IOException {
        
        // All five checked exceptions declared by setAttribute pass through unchanged, so
        // validation errors such as InvalidAttributeValueException keep their type.
        try {
        	m_jmsConnectorClient.setAttribute(name, attribute);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (AttributeNotFoundException e) {
            throw e;
        } catch (InvalidAttributeValueException e) {
            throw e;
        } catch (MBeanException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to set attribute");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Sets the values of several attributes of a named MBean. 
     * @see javax.management.MBeanServerConnection#setAttributes(javax.management.ObjectName,
     * javax.management.AttributeList)
     */
    public AttributeList setAttributes(ObjectName name, AttributeList attributes) 
                         throws InstanceNotFoundException, ReflectionException, IOException {
        
        // Per the MBeanServerConnection contract, the returned list holds only the attributes that
        // were actually set. Callers must compare it with the input to find any that failed.
        try {
            return m_jmsConnectorClient.setAttributes(name, attributes);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (ReflectionException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to set attributes");
            t.initCause(e);
            throw t;
        }
    }

    /**
     * Unregisters an MBean from the MBeanServer. 
     * @see javax.management.MBeanServerConnection#unregisterMBean(javax.management.
     * ObjectName)
     */
    public void unregisterMBean(ObjectName name) 
    				throws InstanceNotFoundException, MBeanRegistrationException, 
    					   IOException {
        
        // MBeanRegistrationException covers a failure in the MBean's own deregistration code. It
        // reaches the caller unchanged.
        try {
            m_jmsConnectorClient.unregisterMBean(name);
        } catch (InstanceNotFoundException e) {
            throw e;
        } catch (MBeanRegistrationException e) {
            throw e;
        } catch (Throwable e) {
            IOException t = new IOException("Failed to unregister MBean");
            t.initCause(e);
            throw t;
        }
    }
}
