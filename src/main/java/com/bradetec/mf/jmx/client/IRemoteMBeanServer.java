/*
 * Defines the client-side view of a remote MBean server: a standard JMX MBeanServerConnection with
 * connect, disconnect and isConnected added to manage the link, built from a JMSConnectorAddress.
 * Every inherited connection method is redeclared with a throws list that leaves out the
 * IOException the base interface declares. Callers holding this type therefore need not catch
 * IOException, but implementations cannot throw it as a checked exception, so remote failures must
 * surface as unchecked exceptions or as one of the listed JMX types.
 */
package com.bradetec.mf.jmx.client;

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
 * An MBean server connection for use over a remote connection.
 */
public interface IRemoteMBeanServer extends MBeanServerConnection 
{

    /**
     * The address carries the environment table plus the management node and server identity;
     * setServerIdentity has already rejected any identity that is not exactly one non-empty
     * domain, a dot and one non-empty container.
     */
    public String connect( JMSConnectorAddress address );

    public void disconnect();

    /**
     * Lets callers check the link before issuing MBean calls; the contract here does not say what
     * those calls do while disconnected.
     */
    public boolean isConnected();

    
    
    /**
     * Of the four createMBean overloads, only the two taking a loader ObjectName add
     * InstanceNotFoundException, thrown when that loader is not registered.
     */
    @Override
    public abstract ObjectInstance createMBean(java.lang.String className,  ObjectName name)
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException ;

    /**
     * params and signature are parallel arrays: signature[i] holds the class name of params[i] and
     * selects the constructor to call.
     */
    @Override
    public abstract ObjectInstance createMBean(java.lang.String className,  ObjectName name, Object[] params, java.lang.String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException ;

    @Override
    public abstract ObjectInstance createMBean(java.lang.String className,  ObjectName name,  ObjectName loader)
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException ;

    @Override
    public abstract ObjectInstance createMBean(java.lang.String className,  ObjectName name,  ObjectName loader,  Object[] params,   java.lang.String[] signature)
        throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException ;

    @Override
    public abstract java.lang.Object getAttribute(ObjectName name, java.lang.String attribute)
        throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException ;

    @Override
    public abstract AttributeList getAttributes(ObjectName name,  java.lang.String[] attributes)
        throws InstanceNotFoundException, ReflectionException ;

    @Override
    public abstract java.lang.String getDefaultDomain() ;

    @Override
    public abstract java.lang.Integer getMBeanCount() ;
    
    @Override
    public abstract MBeanInfo getMBeanInfo(ObjectName name)
        throws InstanceNotFoundException, IntrospectionException, ReflectionException ;

    @Override
    public abstract ObjectInstance getObjectInstance(ObjectName name)
        throws InstanceNotFoundException ;

    /**
     * As with createMBean, signature names the parameter types, which picks out one operation
     * among any overloads sharing operationName.
     */
    @Override
    public abstract java.lang.Object  invoke(ObjectName name,
									         java.lang.String operationName,
					                         java.lang.Object[] params, 
					                         java.lang.String[] signature)
        throws InstanceNotFoundException, MBeanException, ReflectionException ;

    @Override
    public abstract boolean isInstanceOf(ObjectName name,  java.lang.String className)
        throws InstanceNotFoundException ;

    @Override
    public abstract boolean isRegistered(ObjectName name) ;
        
    /**
     * Returns a raw Set, so callers must cast its elements themselves; in JMX they are
     * ObjectInstance values here and ObjectName values in queryNames.
     */
    @Override
    public abstract Set queryMBeans(ObjectName name,  QueryExp query) ;

    @Override
    public abstract Set queryNames(ObjectName name,  QueryExp query) ;

    @Override
    public abstract void setAttribute(ObjectName name,  Attribute attribute)
        throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException ;

    /**
     * The returned list holds only the attributes that were actually set, so a caller compares it
     * with the input to find any that failed.
     */
    @Override
    public abstract AttributeList setAttributes(ObjectName name,  AttributeList attributes)
        throws InstanceNotFoundException, ReflectionException ;

    @Override
    public abstract void unregisterMBean(ObjectName name)
        throws InstanceNotFoundException, MBeanRegistrationException ;

    /**
     * Registers another MBean, named by its ObjectName, as the listener, rather than a local
     * NotificationListener object as in the next overload.
     */
    @Override
    public abstract void addNotificationListener(ObjectName name,  ObjectName listener,  NotificationFilter filter,  java.lang.Object handback)
        throws InstanceNotFoundException ;

    @Override
    public abstract void addNotificationListener(ObjectName name,  NotificationListener listener,  NotificationFilter filter,  java.lang.Object handback)
            throws InstanceNotFoundException ;

    /**
     * The two-argument removals drop every registration of the listener, whatever filter and
     * handback it was added with.
     */
    @Override
    public abstract void removeNotificationListener(ObjectName name,  ObjectName listener)
        throws InstanceNotFoundException, ListenerNotFoundException ;

    /**
     * Removes only the registration whose listener, filter and handback all match those given, and
     * throws ListenerNotFoundException if none does.
     */
    @Override
    public abstract void removeNotificationListener(ObjectName name,  NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException ;

    @Override
    public abstract void removeNotificationListener(ObjectName name,  ObjectName listener,  NotificationFilter filter,
							       java.lang.Object handback)
        throws InstanceNotFoundException, ListenerNotFoundException ;
    
    @Override
    public abstract void removeNotificationListener(ObjectName name,  NotificationListener listener)
        throws InstanceNotFoundException, ListenerNotFoundException ;

}
