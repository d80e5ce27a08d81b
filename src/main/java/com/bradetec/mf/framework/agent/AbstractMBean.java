package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.jmx.client.MFNotification;
import com.bradetec.mx.util.IEmptyArray;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.jar.Attributes;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;

/**
 * The MBean through which a container manages one of its components: the component's management
 * interface (its attribute, operation and notification infos, plus the standard ones below),
 * reached by reflection on the component; the services of the component's context (its
 * configuration with change reporting, logging and error conditions, notifications, tasks); and
 * the container-internal notification subscriptions (IFrameworkComponentContext
 * addNotificationHandler): the subscribing MBean asks the source MBean, through the
 * "addNotificationHandler" operation, for the notifications of some types, and the source sends
 * each of them back with a one-way "handleNotification" (NotificationHandlerDelegate).
 */
abstract class AbstractMBean implements DynamicMBean, NotificationEmitter
{
    /**
     * Shared defaults, copied into each MBean's own lists by the constructor so that component
     * infos never reach these statics. Only the attribute list is filled below; the operation and
     * notification defaults stay empty.
     */
    static final ArrayList DEFAULT_ATTRIBUTE_INFOS = new ArrayList();
    static final ArrayList DEFAULT_OPERATION_INFOS = new ArrayList();
    static final ArrayList DEFAULT_NOTIFICATION_INFOS = new ArrayList();

    /** The internal subscription operations (subscriber to source). */
    static final String ADD_NOTIFICATION_HANDLER = "addNotificationHandler";
    static final String REMOVE_NOTIFICATION_HANDLER = "removeNotificationHandler";
    /**
     * These must match what internalInvoke tests. Add takes three arguments, remove takes one. The
     * timeout travels as a boxed Long, because internalInvoke casts params[2] to Long.
     */
    private static final String[] ADD_NOTIFICATION_HANDLER_SIGNATURE =
        { String.class.getName(), String[].class.getName(), Long.class.getName() };
    private static final String[] REMOVE_NOTIFICATION_HANDLER_SIGNATURE = { String.class.getName() };

    /**
     * In ms. The timeout sent with each subscription is three times this, so 90000 ms by default.
     */
    private static final long DEFAULT_SUBSCRIPTION_RENEWAL_INTERVAL = 30000L;

    static
    {
        // All are read-only except TraceMask. Classname, Classpath, ConfigID, ReleaseVersion and
        // the LastError ones are answered by getAttribute itself. The rest reach the component by
        // reflection, for example getState or getTraceMask.
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("Classname", String.class.getName(), "Class name of the component.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("Classpath", String.class.getName(), "Private classpath of the component.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("ConfigID", String.class.getName(), "Configuration identity of the component.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("ReleaseVersion", String.class.getName(), "Release version of the component.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("State", Short.class.getName(), "Execution state of the component.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("StateString", String.class.getName(), "Execution state of the component, as text.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("Uptime", Long.class.getName(), "Time (ms) since the component was last started.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("TraceMask", Integer.class.getName(), "Bit mask of the diagnostic output of the component.", true, true, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("TraceMaskValues", String.class.getName(), "Meaning of the trace mask bits.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LastError", String.class.getName(), "Last error condition registered by the component.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LastErrorLevel", Integer.class.getName(), "Severity of the last error condition.", true, false, false));
        DEFAULT_ATTRIBUTE_INFOS.add(new MBeanAttributeInfo("LastErrorLevelString", String.class.getName(), "Severity of the last error condition, as text.", true, false, false));
    }

    ContainerImpl m_container;
    IComponent m_component;
    IComponentContext m_componentContext;
    CanonicalName m_componentName;
    ClassLoader m_componentClassLoader;
    ArrayList m_attributes;
    ArrayList m_operations;
    ArrayList m_notifications;

    private String m_configID;
    private ObjectName m_objectName;
    private NotificationBroadcasterSupport m_broadcaster = new NotificationBroadcasterSupport();
    /**
     * Per-MBean counter, incremented under this object's monitor; the first notification gets 1.
     */
    private long m_sequenceNumber = 0;
    /**
     * Set by cleanup. Pending timer tasks read it to decide whether to hand their task to the
     * scheduler. Once set, throwWrappedExceptionOnUnload reports the component as not active.
     */
    private boolean m_cleanedUp = false;

    private String m_lastError = null;
    private int m_lastErrorLevel = 0;

    /** element names the component accepts changes of, and parent folders it accepts all of */
    private HashSet m_changeNames = new HashSet();
    /** storage names the component asked for by logical name / as files */
    private HashSet m_logicalNames = new HashSet();
    private HashSet m_fileNames = new HashSet();
    /** logical name -> storage name of the file change interests */
    private HashMap m_fileInterests = new HashMap();

    private HashMap m_attributeChangeHandlers = new HashMap();
    private HashMap m_scheduledTasks = new HashMap();

    /** subscriber side: source canonical name -> (INotificationHandler -> String[] types) */
    private HashMap m_notificationHandlers = new HashMap();
    /**
     * Guarded by m_notificationHandlers, as is m_subscriptionRenewer.
     */
    private long m_subscriptionRenewalInterval = DEFAULT_SUBSCRIPTION_RENEWAL_INTERVAL;
    private TimerTask m_subscriptionRenewer;
    /** source side: subscriber canonical name -> NotificationHandlerDelegate */
    private HashMap m_handlerDelegates = new HashMap();

    /**
     * Order matters: the context exists before component.init, and the component's infos are read
     * only after init, so the component may build them there. The ObjectName is the canonical name
     * of domain, container and id; a name that is not a valid ObjectName fails construction.
     */
    AbstractMBean(ContainerImpl container, IComponent component, String id, String configID)
        throws Exception
    {
        m_container = container;
        m_component = component;
        m_configID = configID;
        IContainerIdentity identity = container.getContainerIdentity();
        m_componentName = new CanonicalName(identity.getDomainName(), identity.getContainerName(), id);
        m_objectName = new ObjectName(m_componentName.getCanonicalName());
        m_componentClassLoader = component.getClass().getClassLoader();

        m_attributes = new ArrayList(DEFAULT_ATTRIBUTE_INFOS);
        m_operations = new ArrayList(DEFAULT_OPERATION_INFOS);
        m_notifications = new ArrayList(DEFAULT_NOTIFICATION_INFOS);

        // Called from the constructor, so a subclass's own field initializers have not run yet
        // when getContext executes.
        m_componentContext = getContext();
        component.init(m_componentContext);

        // Appended after the defaults without a duplicate check. getAttributeInfo and
        // getOperationInfo return the first match, so a component info with a default's name is
        // shadowed.
        addInfos(m_attributes, component.getAttributeInfos());
        addInfos(m_operations, component.getOperationInfos());
        addInfos(m_notifications, component.getNotificationInfos());
    }

    /**
     * @return the context handed to the component at init
     */
    abstract IComponentContext getContext();

    private static void addInfos(ArrayList infos, Object[] componentInfos)
    {
        // A null array from the component means it adds no infos.
        if (componentInfos != null)
        {
            for (int i = 0; i < componentInfos.length; i++)
            {
                infos.add(componentInfos[i]);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Identity and state
    //--------------------------------------------------------------------------

    IComponent getManagedComponent()
    {
        return m_component;
    }

    ObjectName getObjectName()
    {
        return m_objectName;
    }

    String getConfigID()
    {
        return m_configID;
    }

    IComponentState getComponentState()
    {
        // With no configuration found, the state carries a null config identity.
        IElement config = m_container.getConfiguration(m_configID);
        return new ComponentState(m_componentName, config == null ? null : config.getIdentity(),
                                  m_component.getState().shortValue(), m_lastError, m_lastErrorLevel);
    }

    /**
     * Releases what the MBean holds for its component (scheduled tasks, subscriptions).
     */
    void cleanup()
    {
        // Set first so that timer tasks firing from now on no longer hand their Runnable to the
        // scheduler.
        m_cleanedUp = true;
        synchronized (m_scheduledTasks)
        {
            for (Iterator it = m_scheduledTasks.values().iterator(); it.hasNext(); )
            {
                ((TimerTask)it.next()).cancel();
            }
            m_scheduledTasks.clear();
        }
        String[] sources;
        // The renewer is stopped and the sources are snapshotted and cleared under the lock. The
        // removals are sent outside it, and not at all while the container is closing.
        synchronized (m_notificationHandlers)
        {
            if (m_subscriptionRenewer != null)
            {
                m_subscriptionRenewer.cancel();
                m_subscriptionRenewer = null;
            }
            sources = (String[])m_notificationHandlers.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
            m_notificationHandlers.clear();
        }
        if (!m_container.isClosing())
        {
            for (int i = 0; i < sources.length; i++)
            {
                sendSubscription(sources[i], null);
            }
        }
    }

    //--------------------------------------------------------------------------
    // DynamicMBean
    //--------------------------------------------------------------------------

    public MBeanInfo getMBeanInfo()
    {
        // Built anew on each call from the current lists; the MBean declares no constructors.
        return new MBeanInfo(m_component.getClass().getName(), "Component " + m_componentName.getComponentName(),
                             (MBeanAttributeInfo[])m_attributes.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY),
                             new MBeanConstructorInfo[0],
                             (MBeanOperationInfo[])m_operations.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY),
                             getNotificationInfo());
    }

    public Object getAttribute(String name)
        throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        MBeanAttributeInfo info = getAttributeInfo(name);
        // Unknown and write-only names both fail here, before any special case is tried.
        if (info == null || !info.isReadable())
        {
            throw new AttributeNotFoundException(name + " is not a readable attribute.");
        }
        if (name.equals("Classname"))
        {
            return m_component.getClass().getName();
        }
        if (name.equals("Classpath"))
        {
            return getClasspath();
        }
        if (name.equals("ConfigID"))
        {
            return m_configID;
        }
        if (name.equals("ReleaseVersion"))
        {
            return Version.getReleaseName();
        }
        if (name.equals("LastError"))
        {
            return m_lastError;
        }
        if (name.equals("LastErrorLevel"))
        {
            return new Integer(m_lastErrorLevel);
        }
        if (name.equals("LastErrorLevelString"))
        {
            // Indexed by the recorded level, which is 0 when no error is recorded. Every severity
            // passed to registerErrorCondition must therefore be a valid LEVEL_TEXT index.
            return Level.LEVEL_TEXT[m_lastErrorLevel];
        }
        try
        {
            // The accessor must be a public no-argument method; getMethod also finds inherited
            // ones. Boolean attributes marked isIs use the "is" prefix.
            Method getter = findMethod((info.isIs() ? "is" : "get") + name, new Class[0]);
            if (getter == null)
            {
                throw new AttributeNotFoundException(name + " has no accessor in " + m_component.getClass().getName());
            }
            // The name passed is always "get" + name, even for "is" accessors. Since
            // internalInvoke does not trace names starting with "get", attribute reads are never
            // traced.
            return internalInvoke(m_component, "get" + name, getter, IEmptyArray.EMPTY_OBJECT_ARRAY);
        }
        catch (AttributeNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new MBeanException(e, "Failed to get attribute " + name);
        }
    }

    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
    {
        String name = attribute.getName();
        // Unknown, read-only, null and wrongly typed values are all rejected before the component
        // is touched.
        MBeanAttributeInfo info = validateAttribute(name);
        Object value = getAttributeValue(attribute, info);
        Object originalValue = null;
        int traceMask = m_component.getTraceMask().intValue();
        // With trace bits 1 and 2 both set, the current value is read first so it can be logged
        // beside the new one. A failing read here ends the set before it happens.
        if ((traceMask & 3) == 3)
        {
            originalValue = info.isReadable() ? getAttribute(name) : null;
        }
        try
        {
            if (name.equals("TraceMask"))
            {
                // Set directly rather than by reflection; getAttributeValue has already checked
                // the value is an Integer.
                m_component.setTraceMask((Integer)value);
            }
            else
            {
                // The setter must take exactly the declared type. A type of "int" needs set(int),
                // while java.lang.Integer needs set(Integer).
                Method setter = findMethod("set" + name, new Class[] { loadClass(info.getType()) });
                if (setter == null)
                {
                    throw new AttributeNotFoundException(name + " has no mutator in " + m_component.getClass().getName());
                }
                internalInvoke(m_component, "set" + name, setter, new Object[] { value });
            }
        }
        catch (AttributeNotFoundException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new MBeanException(e, "Failed to set attribute " + name);
        }
        // Bit 2 logs the attribute name, and bit 1 adds the old and new values.
        if ((traceMask & 2) > 0)
        {
            StringBuffer msg = new StringBuffer("Set attribute [" + name + "]");
            if ((traceMask & 1) > 0)
            {
                msg.append(", values...");
                msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(originalValue);
                msg.append(IContainer.NEWLINE).append("\tNew value      = ").append(value);
            }
            logMessage(msg.toString(), 7);
        }
    }

    public AttributeList getAttributes(String[] names)
    {
        AttributeList list = new AttributeList();
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                // An attribute that fails is silently left out, so the list may be shorter than
                // names.
                list.add(new Attribute(names[i], getAttribute(names[i])));
            }
            catch (Exception e)
            {
                // attributes that cannot be read are left out, as the JMX contract has it
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList attributes)
    {
        AttributeList list = new AttributeList();
        for (Iterator it = attributes.iterator(); it.hasNext(); )
        {
            Attribute attribute = (Attribute)it.next();
            try
            {
                setAttribute(attribute);
                // Readable attributes are reported as read back after the set; the others as
                // given.
                if (getAttributeInfo(attribute.getName()).isReadable())
                {
                    list.add(new Attribute(attribute.getName(), getAttribute(attribute.getName())));
                }
                else
                {
                    list.add(attribute);
                }
            }
            catch (Exception e)
            {
                // attributes that cannot be set are left out, as the JMX contract has it
            }
        }
        return list;
    }

    public Object invoke(String operationName, Object[] params, String[] signature)
        throws MBeanException, ReflectionException
    {
        // Null arrays are treated as empty so that the length tests in internalInvoke work.
        if (params == null)
        {
            params = IEmptyArray.EMPTY_OBJECT_ARRAY;
        }
        if (signature == null)
        {
            signature = IEmptyArray.EMPTY_STRING_ARRAY;
        }
        try
        {
            return internalInvoke(operationName, params, signature);
        }
        catch (ReflectionException e)
        {
            throw e;
        }
        catch (MBeanException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new MBeanException(e, e.toString());
        }
    }

    /**
     * Linear search; the first info with the name wins.
     */
    MBeanAttributeInfo getAttributeInfo(String name)
    {
        for (int i = 0; i < m_attributes.size(); i++)
        {
            MBeanAttributeInfo info = (MBeanAttributeInfo)m_attributes.get(i);
            if (info.getName().equals(name))
            {
                return info;
            }
        }
        return null;
    }

    /**
     * @return the info of a writable attribute
     */
    MBeanAttributeInfo validateAttribute(String name)
        throws AttributeNotFoundException
    {
        MBeanAttributeInfo info = getAttributeInfo(name);
        if (info == null)
        {
            throw new AttributeNotFoundException(name + " is not a valid attribute.");
        }
        if (!info.isWritable())
        {
            throw new AttributeNotFoundException(name + " is not a writable attribute.");
        }
        return info;
    }

    /**
     * @return the attribute's value, checked against the attribute's type
     */
    Object getAttributeValue(Attribute attribute, MBeanAttributeInfo info)
        throws InvalidAttributeValueException
    {
        Object value = attribute.getValue();
        if (value == null)
        {
            throw new InvalidAttributeValueException("Null value for attribute " + attribute.getName());
        }
        try
        {
            if (!toWrapperClass(loadClass(info.getType())).isInstance(value))
            {
                throw new InvalidAttributeValueException("Attribute " + attribute.getName() + " takes a " + info.getType()
                                                         + ", not a " + value.getClass().getName());
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new InvalidAttributeValueException("Unknown type " + info.getType() + " of attribute " + attribute.getName());
        }
        return value;
    }

    boolean isOperationExported(String operationName, String[] signature)
    {
        return getOperationInfo(operationName, signature) != null;
    }

    private MBeanOperationInfo getOperationInfo(String operationName, String[] signature)
    {
        for (int i = 0; i < m_operations.size(); i++)
        {
            MBeanOperationInfo info = (MBeanOperationInfo)m_operations.get(i);
            if (!info.getName().equals(operationName))
            {
                continue;
            }
            MBeanParameterInfo[] parameters = info.getSignature();
            // A match needs the same name and the same parameter type names, in the same order.
            if (parameters.length != signature.length)
            {
                continue;
            }
            boolean matches = true;
            for (int j = 0; j < parameters.length && matches; j++)
            {
                matches = parameters[j].getType().equals(signature[j]);
            }
            if (matches)
            {
                return info;
            }
        }
        return null;
    }

    /**
     * Runs an operation: the MBean's own (start, stop, its management info, the attribute
     * accessors, the internal notification subscriptions) or the component's public method of that name and signature
     * (exported in its operation infos or not: the container checks the export of the requests
     * that must be exported).
     */
    Object internalInvoke(String operationName, Object[] params, String[] signature)
        throws Exception
    {
        // Built-in operations are matched by name and argument count only. They take precedence,
        // so a component method with the same name and count is never reached. A wrong argument
        // type surfaces from invoke as a wrapped ClassCastException.
        if (operationName.equals("start") && signature.length == 0)
        {
            m_component.start();
            return null;
        }
        if (operationName.equals("stop") && signature.length == 0)
        {
            m_component.stop();
            return null;
        }
        if (operationName.equals(ContainerImpl.GET_ATTRIBUTE_METHOD_NAME) && signature.length == 1)
        {
            return getAttribute((String)params[0]);
        }
        if (operationName.equals(ContainerImpl.GET_ATTRIBUTES_METHOD_NAME) && signature.length == 1)
        {
            return getAttributes((String[])params[0]);
        }
        if (operationName.equals("getMBeanInfo") && signature.length == 0)
        {
            return getMBeanInfo();
        }
        if (operationName.equals(ContainerImpl.SET_ATTRIBUTE_METHOD_NAME) && signature.length == 1)
        {
            setAttribute((Attribute)params[0]);
            return null;
        }
        if (operationName.equals(ContainerImpl.SET_ATTRIBUTES_METHOD_NAME) && signature.length == 1)
        {
            return setAttributes((AttributeList)params[0]);
        }
        // Arguments are the subscriber's canonical name, the notification types, and the timeout
        // in ms.
        if (operationName.equals(ADD_NOTIFICATION_HANDLER) && signature.length == 3)
        {
            addHandlerDelegate((String)params[0], (String[])params[1], ((Long)params[2]).longValue());
            return null;
        }
        if (operationName.equals(REMOVE_NOTIFICATION_HANDLER) && signature.length == 1)
        {
            removeHandlerDelegate((String)params[0]);
            return null;
        }

        // Signature names resolve through the component's class loader; an unknown one ends in a
        // ClassNotFoundException, which invoke wraps.
        Class[] types = new Class[signature.length];
        for (int i = 0; i < signature.length; i++)
        {
            types[i] = loadClass(signature[i]);
        }
        Method method = findMethod(operationName, types);
        if (method == null)
        {
            // Builds, for example, "reset(java.lang.String,int)" for the message and the
            // NoSuchMethodException.
            StringBuffer sb = new StringBuffer(operationName).append('(');
            for (int i = 0; i < signature.length; i++)
            {
                sb.append(i == 0 ? "" : ",").append(signature[i]);
            }
            throw new ReflectionException(new NoSuchMethodException(sb.append(')').toString()),
                                          '(' + m_objectName.getCanonicalName() + ") Unknown operation: " + sb);
        }
        return internalInvoke(m_component, operationName, method, params);
    }

    /**
     * Invokes the method on the target, rethrowing what the method throws.
     */
    Object internalInvoke(Object target, String operationName, Method method, Object[] params)
        throws Exception
    {
        int traceMask = m_component.getTraceMask().intValue();
        // Trace bit 4 logs invoked operations, except those whose name starts with "get".
        if ((traceMask & 4) > 0 && !operationName.startsWith("get"))
        {
            logMessage("Operation invoked [" + operationName + "]", 7);
        }
        try
        {
            return method.invoke(target, params);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapped so that callers see the component's own exception rather than the
            // reflection wrapper.
            Throwable t = e.getTargetException();
            if (t instanceof Exception)
            {
                throw (Exception)t;
            }
            throw (Error)t;
        }
    }

    /**
     * Rethrows the exception; once the component has been unloaded, as a service-not-active
     * exception.
     */
    void throwWrappedExceptionOnUnload(Exception e)
        throws Exception
    {
        if (m_cleanedUp)
        {
            // The original exception stays reachable as the linked exception.
            MFServiceNotActiveException snae =
                new MFServiceNotActiveException(m_componentName.getCanonicalName() + " is not active");
            snae.setLinkedException(e);
            throw snae;
        }
        throw e;
    }

    private Method findMethod(String name, Class[] types)
    {
        try
        {
            // Finds only public methods, inherited ones included. A missing method gives null
            // rather than an exception.
            return m_component.getClass().getMethod(name, types);
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    private Class loadClass(String name)
        throws ClassNotFoundException
    {
        // Class.forName cannot resolve primitive names, so they are mapped here. "void" and
        // java.lang.Void both give Void.class.
        if (name.equals("int")) return int.class;
        if (name.equals("long")) return long.class;
        if (name.equals("short")) return short.class;
        if (name.equals("boolean")) return boolean.class;
        if (name.equals("byte")) return byte.class;
        if (name.equals("char")) return char.class;
        if (name.equals("float")) return float.class;
        if (name.equals("double")) return double.class;
        if (name.equals("void") || name.equals(Void.class.getName())) return Void.class;
        // The lookup does not initialise the class. The loader falls back to this class's own when
        // the component's class has a null loader.
        return Class.forName(name, false, m_componentClassLoader == null ? getClass().getClassLoader() : m_componentClassLoader);
    }

    private static Class toWrapperClass(Class type)
    {
        // isInstance is always false for a primitive class, so a type of "int" is checked against
        // Integer.
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return type;
    }

    private String getClasspath()
    {
        // Only a URLClassLoader exposes its URLs; for any other loader the classpath is empty.
        if (!(m_componentClassLoader instanceof URLClassLoader))
        {
            return "";
        }
        URL[] urls = ((URLClassLoader)m_componentClassLoader).getURLs();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < urls.length; i++)
        {
            // Joined with the platform path separator, for example "file:/a.jar:file:/b.jar" on
            // Unix.
            sb.append(i == 0 ? "" : File.pathSeparator).append(urls[i].toExternalForm());
        }
        return sb.toString();
    }

    //--------------------------------------------------------------------------
    // Notifications
    //--------------------------------------------------------------------------

    public MBeanNotificationInfo[] getNotificationInfo()
    {
        return (MBeanNotificationInfo[])m_notifications.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
    }

    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
        m_broadcaster.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener)
        throws ListenerNotFoundException
    {
        m_broadcaster.removeNotificationListener(listener);
    }

    public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
        throws ListenerNotFoundException
    {
        m_broadcaster.removeNotificationListener(listener, filter, handback);
    }

    INotification createNotification(short category, String subCategory, String eventName, int severityLevel)
    {
        MFNotification notification = new MFNotification(m_objectName, category, subCategory, eventName, severityLevel);
        IElement config = m_container.getConfiguration(m_configID);
        // The source identity carries a null config identity when the component has no
        // configuration.
        notification.setSourceIdentity(new ComponentIdentity(m_componentName, config == null ? null : config.getIdentity()));
        return notification;
    }

    /**
     * Sends the component's notification, through the container's notification publisher, to its
     * listeners (remote clients) and to the container-internal subscribers.
     */
    void sendNotification(INotification notification)
    {
        // Only MFNotification instances are accepted. Numbers follow the order of the calls, not
        // the order of delivery.
        final MFNotification mfNotification = (MFNotification)notification;
        synchronized (this)
        {
            mfNotification.setSequenceNumber(++m_sequenceNumber);
        }
        int traceMask = m_component.getTraceMask().intValue();
        // Trace bit 8 logs each notification sent, except log message notifications.
        if ((traceMask & 8) > 0 && !notification.getEventName().equals(Agent.LOG_MESSAGE_NOTIFICATION_TYPE))
        {
            logMessage("Notification sent [" + notification.getType() + "]", 7);
        }
        Runnable publisher = new Runnable()
        {
            public void run()
            {
                publish(mfNotification);
            }
        };
        // Delivery is asynchronous through the container's publisher queue, with an expiry of now
        // plus NOTIFICATION_TTL.
        m_container.getNotificationPublisher().enqueueNotificationTask(
            publisher, System.currentTimeMillis() + JMSConnectorServer.NOTIFICATION_TTL);
    }

    private void publish(MFNotification notification)
    {
        // Remote listeners get the notification first, then the container-internal subscribers.
        m_broadcaster.sendNotification(notification);

        NotificationHandlerDelegate[] delegates;
        synchronized (m_handlerDelegates)
        {
            // Snapshot under the lock, so that delivery and removals happen outside it.
            delegates = (NotificationHandlerDelegate[])m_handlerDelegates.values().toArray(new NotificationHandlerDelegate[0]);
        }
        for (int i = 0; i < delegates.length; i++)
        {
            // A subscription not renewed in time is dropped at the next publish, and its cached
            // copy is deleted as well.
            if (delegates[i].hasExpired())
            {
                removeHandlerDelegate(delegates[i].getDestination());
            }
            else
            {
                delegates[i].handleNotification(notification, m_container);
            }
        }
    }

    /**
     * Hands a notification received from another component to the listeners of this component's
     * notifications (util.NotificationForwarder), marked as forwarded by this component.
     */
    void forwardNotification(final INotification notification)
    {
        // This changes the notification itself. It goes only to the JMX listeners, not to the
        // internal subscribers, and keeps its sequence number.
        notification.setAttribute("ForwardedBy", m_componentName.getCanonicalName());
        Runnable forwarder = new Runnable()
        {
            public void run()
            {
                m_broadcaster.sendNotification((MFNotification)notification);
            }
        };
        m_container.getNotificationPublisher().enqueueNotificationTask(
            forwarder, System.currentTimeMillis() + JMSConnectorServer.NOTIFICATION_TTL);
    }

    /**
     * A notification of a source this component subscribed to inside the framework
     * (IFrameworkComponentContext addNotificationHandler), handed to the handlers of its type.
     */
    void handleNotification(INotification notification)
    {
        // Handlers are found by the source's canonical name, so a notification without a source
        // identity cannot be routed.
        if (notification.getSourceIdentity() == null)
        {
            return;
        }
        String source = notification.getSourceIdentity().getCanonicalName();
        // Handlers are collected under the lock and called outside it. A handler may then add or
        // remove handlers without disturbing the iteration.
        ArrayList handlers = new ArrayList();
        synchronized (m_notificationHandlers)
        {
            HashMap sourceHandlers = (HashMap)m_notificationHandlers.get(source);
            if (sourceHandlers == null)
            {
                return;
            }
            for (Iterator it = sourceHandlers.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)it.next();
                if (NotificationHandlerDelegate.matches((String[])entry.getValue(), notification.getType()))
                {
                    handlers.add(entry.getKey());
                }
            }
        }
        for (int i = 0; i < handlers.size(); i++)
        {
            try
            {
                ((INotificationHandler)handlers.get(i)).handleNotification(notification);
            }
            catch (Throwable t)
            {
                logMessage("Failed to handle notification [" + notification.getType() + "] from " + source + ", trace follows...", t, 2);
            }
        }
    }

    /**
     * Subscriber side: the handler gets the notifications of these types from the source
     * (replacing its earlier types for that source).
     */
    void addNotificationHandler(String source, INotificationHandler handler, String[] notificationTypes)
    {
        String[] types;
        synchronized (m_notificationHandlers)
        {
            HashMap sourceHandlers = (HashMap)m_notificationHandlers.get(source);
            if (sourceHandlers == null)
            {
                sourceHandlers = new HashMap();
                m_notificationHandlers.put(source, sourceHandlers);
            }
            // Adding the same handler again replaces its types. The copy keeps later changes to
            // the caller's array out of the subscription.
            sourceHandlers.put(handler, notificationTypes.clone());
            // The source is sent the union of all its handlers' types, so one subscription per
            // source serves every handler.
            types = getSubscribedTypes(sourceHandlers);
            if (m_subscriptionRenewer == null)
            {
                // The first handler of any source starts the periodic renewal.
                scheduleSubscriptionRenewal();
            }
        }
        // Sent outside the lock; every change resends the whole type set.
        sendSubscription(source, types);
    }

    void removeNotificationHandler(String source, INotificationHandler handler)
    {
        String[] types;
        synchronized (m_notificationHandlers)
        {
            HashMap sourceHandlers = (HashMap)m_notificationHandlers.get(source);
            // An unknown source or handler sends nothing. Removing a source's last handler sends
            // the removal.
            if (sourceHandlers == null || sourceHandlers.remove(handler) == null)
            {
                return;
            }
            if (sourceHandlers.isEmpty())
            {
                m_notificationHandlers.remove(source);
                types = null;
            }
            else
            {
                types = getSubscribedTypes(sourceHandlers);
            }
        }
        sendSubscription(source, types);
    }

    void setNotificationSubscriptionRenewalInterval(long interval)
    {
        synchronized (m_notificationHandlers)
        {
            // Zero, negative and unchanged intervals are ignored. The interval also sets the
            // timeout sent, three times its value.
            if (interval == m_subscriptionRenewalInterval || interval <= 0)
            {
                return;
            }
            m_subscriptionRenewalInterval = interval;
            // A running renewer is restarted with the new period; otherwise the interval applies
            // once renewal starts.
            if (m_subscriptionRenewer != null)
            {
                m_subscriptionRenewer.cancel();
                scheduleSubscriptionRenewal();
            }
        }
    }

    private void scheduleSubscriptionRenewal()
    {
        // Each run resends every current subscription, keeping the sources from timing them out.
        // The copy is made under the lock and sent outside it.
        m_subscriptionRenewer = new TimerTask()
        {
            public void run()
            {
                HashMap subscriptions = new HashMap();
                synchronized (m_notificationHandlers)
                {
                    for (Iterator it = m_notificationHandlers.entrySet().iterator(); it.hasNext(); )
                    {
                        Map.Entry entry = (Map.Entry)it.next();
                        subscriptions.put(entry.getKey(), getSubscribedTypes((HashMap)entry.getValue()));
                    }
                }
                for (Iterator it = subscriptions.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    sendSubscription((String)entry.getKey(), (String[])entry.getValue());
                }
            }
        };
        // Runs on the container's shared timer, first after one interval and then at that period.
        m_container.getTimer().schedule(m_subscriptionRenewer, m_subscriptionRenewalInterval, m_subscriptionRenewalInterval);
    }

    private static String[] getSubscribedTypes(HashMap sourceHandlers)
    {
        HashSet types = new HashSet();
        for (Iterator it = sourceHandlers.values().iterator(); it.hasNext(); )
        {
            String[] handlerTypes = (String[])it.next();
            for (int i = 0; i < handlerTypes.length; i++)
            {
                types.add(handlerTypes[i]);
            }
        }
        // A union without duplicates, in no particular order.
        return (String[])types.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }

    /**
     * Sends the source the subscription (types null: the end of it), one-way.
     */
    private void sendSubscription(String source, String[] types)
    {
        // Nothing is sent while the container is closing.
        if (m_container.isClosing())
        {
            return;
        }
        try
        {
            if (types == null)
            {
                m_container.invokeRemote(source, REMOVE_NOTIFICATION_HANDLER, new Object[] { m_componentName.getCanonicalName() },
                                         REMOVE_NOTIFICATION_HANDLER_SIGNATURE, m_subscriptionRenewalInterval, false);
            }
            else
            {
                // the source drops the subscription when no renewal comes within three intervals
                m_container.invokeRemote(source, ADD_NOTIFICATION_HANDLER,
                                         new Object[] { m_componentName.getCanonicalName(), types,
                                                        new Long(3 * m_subscriptionRenewalInterval) },
                                         ADD_NOTIFICATION_HANDLER_SIGNATURE, m_subscriptionRenewalInterval, false);
            }
        }
        catch (Exception e)
        {
            // A failed send is logged only with trace bit 8, at level 7; the next renewal sends it
            // again.
            if ((m_component.getTraceMask().intValue() & 8) > 0)
            {
                logMessage("Failed to send the notification subscription to " + source + ", trace follows...", e, 7);
            }
        }
    }

    /**
     * Source side: a subscriber asks for (or renews) the notifications of these types.
     */
    private void addHandlerDelegate(String destination, String[] types, long timeout)
    {
        NotificationHandlerDelegate delegate;
        synchronized (m_handlerDelegates)
        {
            // The first request creates the delegate, and later ones renew its types and timeout.
            // The cache is updated after each, outside the lock, so the subscription can be
            // restored at load.
            delegate = (NotificationHandlerDelegate)m_handlerDelegates.get(destination);
            if (delegate == null)
            {
                delegate = new NotificationHandlerDelegate(m_objectName, destination, types, timeout);
                m_handlerDelegates.put(destination, delegate);
            }
            else
            {
                delegate.renew(types, timeout);
            }
        }
        m_container.storeNotificationHandlerSubscriptionsInCache(m_objectName, delegate);
    }

    private void removeHandlerDelegate(String destination)
    {
        NotificationHandlerDelegate delegate;
        synchronized (m_handlerDelegates)
        {
            delegate = (NotificationHandlerDelegate)m_handlerDelegates.remove(destination);
        }
        // Only a subscription that existed is deleted from the cache.
        if (delegate != null)
        {
            m_container.deleteNotificationHandlerSubscriptionsFromCache(m_objectName, delegate);
        }
    }

    /**
     * Source side: a subscription read back from the container's cache at load.
     */
    void restoreNotificationHandler(NotificationHandlerDelegate delegate)
    {
        synchronized (m_handlerDelegates)
        {
            // Not written back to the cache, which it came from. It replaces any delegate held for
            // the same destination.
            m_handlerDelegates.put(delegate.getDestination(), delegate);
        }
    }

    //--------------------------------------------------------------------------
    // Configuration
    //--------------------------------------------------------------------------

    IElement getConfiguration(String configID, boolean acceptsChanges)
    {
        return getConfiguration(configID, acceptsChanges, false);
    }

    IElement getConfiguration(String configID, boolean acceptsChanges, boolean alwaysFromDS)
    {
        // A null id means the component's own configuration. The change interest is recorded even
        // when no configuration is found.
        String id = configID == null ? m_configID : configID;
        IElement config = m_container.getConfiguration(id, alwaysFromDS);
        if (acceptsChanges)
        {
            synchronized (m_changeNames)
            {
                m_changeNames.add(id);
            }
        }
        return config;
    }

    IElement[] getConfigurations(String[] configIDs, boolean[] acceptsChanges)
    {
        IElement[] configs = m_container.getConfigurations(configIDs);
        synchronized (m_changeNames)
        {
            for (int i = 0; i < configIDs.length; i++)
            {
                // A null or short acceptsChanges array means no change interest for the ids it
                // does not cover.
                if (acceptsChanges != null && i < acceptsChanges.length && acceptsChanges[i])
                {
                    m_changeNames.add(configIDs[i]);
                }
            }
        }
        return configs;
    }

    /**
     * @return the elements of the folder
     */
    IElement[] getConfigurations(String folder, boolean acceptsChanges)
    {
        IElement[] configs = m_container.getConfigurations(folder, new Boolean(acceptsChanges));
        if (acceptsChanges)
        {
            synchronized (m_changeNames)
            {
                // Recording the folder makes acceptChanges match every element whose parent is
                // that folder.
                m_changeNames.add(folder);
            }
        }
        return configs;
    }

    IElement getContainerConfiguration(boolean acceptsChanges)
    {
        return getConfiguration(m_container.getContainerIdentity().getConfigIdentity().getName(), acceptsChanges);
    }

    int checkFSConfiguration(String filename)
    {
        return m_container.checkFSConfiguration(filename);
    }

    IElement getFSConfiguration(String filename, boolean acceptsChanges)
    {
        return getFSConfiguration(filename, acceptsChanges, false);
    }

    IElement getFSConfiguration(String filename, boolean acceptsChanges, boolean alwaysFromDS)
    {
        IElement config = m_container.getFSConfiguration(filename, alwaysFromDS);
        // The interest is recorded under the storage name from the element's identity, not the
        // filename given. Nothing is recorded when the file is not found.
        if (config != null && acceptsChanges)
        {
            String storageName = config.getIdentity().getName();
            synchronized (m_changeNames)
            {
                m_changeNames.add(storageName);
                m_logicalNames.add(storageName);
            }
        }
        return config;
    }

    IElement registerFileChangeInterest(String filename)
    {
        IElement config = m_container.getFSConfiguration(filename);
        if (config != null)
        {
            String storageName = config.getIdentity().getName();
            synchronized (m_changeNames)
            {
                m_changeNames.add(storageName);
                m_fileNames.add(storageName);
                // Keyed by the filename as given, so unregistering must use that same filename.
                m_fileInterests.put(filename, storageName);
            }
        }
        return config;
    }

    void unregisterFileChangeInterest(String filename)
    {
        // The m_changeNames monitor guards all four interest collections.
        synchronized (m_changeNames)
        {
            String storageName = (String)m_fileInterests.remove(filename);
            if (storageName != null)
            {
                m_fileNames.remove(storageName);
                m_changeNames.remove(storageName);
            }
        }
    }

    /**
     * @return true when the component asked for changes of the element or of its folder
     */
    boolean acceptChanges(String elementName, String parentName)
    {
        synchronized (m_changeNames)
        {
            return m_changeNames.contains(elementName) || m_changeNames.contains(parentName);
        }
    }

    boolean isLogicalRequest(String storageName)
    {
        synchronized (m_changeNames)
        {
            return m_logicalNames.contains(storageName);
        }
    }

    boolean isFileRequest(String storageName)
    {
        synchronized (m_changeNames)
        {
            return m_fileNames.contains(storageName);
        }
    }

    File getLocalFile(String path)
        throws MFException
    {
        return m_container.getLocalFile(path);
    }

    String getPrivateSubDir(String baseDir)
    {
        return m_container.getPrivateSubDir(m_configID, baseDir);
    }

    void setRuntimeConfiguration(IDirElement configuration)
    {
        m_container.setRuntimeConfiguration(configuration);
    }

    Context getInitialContext()
    {
        return m_container.getInitialContext();
    }

    /**
     * @return the main attributes of the manifest of the component's archive (its deployment
     *         parameters), or null when the component has none
     */
    IAttributeSet getDeploymentParameters()
    {
        IElement config = m_container.getConfiguration(m_configID);
        // Null when there is no configuration or it names no archive.
        String archiveName = config == null ? null : (String)config.getAttributes().getAttribute("ARCHIVE_NAME");
        if (archiveName == null)
        {
            return null;
        }
        try
        {
            IElement containerConfig = m_container.getConfiguration(m_container.getContainerIdentity().getConfigIdentity().getName());
            // The archive is looked up along the container's ARCHIVE_SEARCH_PATH. Any failure
            // below is logged at level 2 and gives null.
            File archive = m_container.m_fileManager.getLocalFile(
                (String)containerConfig.getAttributes().getAttribute("ARCHIVE_SEARCH_PATH"), archiveName);
            Attributes manifestAttributes = archive == null ? null : new ExpandedSonicArchive(archive).getMainAttributes();
            if (manifestAttributes == null)
            {
                return null;
            }
            IAttributeSet parameters =
                ElementFactory.createElement(m_configID, "DEPLOYMENT_PARAMETERS", "1").getAttributes();
            for (Iterator it = manifestAttributes.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry entry = (Map.Entry)it.next();
                // Manifest main attributes are copied as string attributes, keyed by the attribute
                // name's text.
                parameters.setStringAttribute(entry.getKey().toString(), (String)entry.getValue());
            }
            return parameters;
        }
        catch (Exception e)
        {
            logMessage("Failed to read the deployment parameters of archive " + archiveName + ", trace follows...", e, 2);
            return null;
        }
    }

    /**
     * Hands a configuration change to the component, first to the attribute change handlers of
     * the element.
     */
    void handleElementChange(IElementChange change)
    {
        // Attribute change handlers of the element run before the component sees the change.
        fireAttributeChangeHandlers(change.getElement().getIdentity().getName());
        m_component.handleElementChange(change);
    }

    void handleFileChange(IFSElementChange change)
    {
        m_component.handleFileChange(change);
    }

    void handleFSNamingNotification(INamingNotification notification)
    {
        m_component.handleFSNamingNotification(notification);
    }

    void registerAttributeChangeHandler(AttributeName name, IAttributeChangeHandler handler)
    {
        synchronized (m_attributeChangeHandlers)
        {
            // One handler per attribute name; registering again replaces the handler.
            m_attributeChangeHandlers.put(name, handler);
        }
        synchronized (m_changeNames)
        {
            // Unregistering a handler leaves this element interest in place.
            m_changeNames.add(name.getElementName());
        }
    }

    void unregisterAttributeChangeHandler(AttributeName name)
    {
        synchronized (m_attributeChangeHandlers)
        {
            m_attributeChangeHandlers.remove(name);
        }
    }

    void fireAttributeChangeHandlers()
    {
        fireAttributeChangeHandlers(null);
    }

    /**
     * Tells each handler (of the element, or all when null) the attribute's current value, or
     * that it is deleted.
     */
    private void fireAttributeChangeHandlers(String elementName)
    {
        Object[] entries;
        synchronized (m_attributeChangeHandlers)
        {
            // Snapshot, so that handlers may register or unregister during their callbacks.
            entries = m_attributeChangeHandlers.entrySet().toArray();
        }
        for (int i = 0; i < entries.length; i++)
        {
            Map.Entry entry = (Map.Entry)entries[i];
            AttributeName name = (AttributeName)entry.getKey();
            if (elementName != null && !elementName.equals(name.getElementName()))
            {
                continue;
            }
            IAttributeChangeHandler handler = (IAttributeChangeHandler)entry.getValue();
            IElement element = m_container.getConfiguration(name.getElementName());
            // A missing or deleted element makes every handler of it report a deletion.
            Object value = element == null || element.isDeleted() ? null : element.getAttributes();
            // The name is walked step by step: a String selects from an attribute set, an Integer
            // from a list. For example, ("QUEUES", 2) on a two-item QUEUES list gives null. Null,
            // a missing attribute or a mismatched step counts as deleted.
            for (int c = 0; c < name.getComponentCount() && value != null; c++)
            {
                Object component = name.getComponent(c);
                if (value instanceof IAttributeSet && component instanceof String)
                {
                    value = ((IAttributeSet)value).getAttribute((String)component);
                }
                else if (value instanceof IAttributeList && component instanceof Integer)
                {
                    int position = ((Integer)component).intValue();
                    IAttributeList list = (IAttributeList)value;
                    value = position < list.getCount() ? list.getItem(position) : null;
                }
                else
                {
                    value = null;
                }
            }
            try
            {
                if (value == null)
                {
                    handler.itemDeleted();
                }
                else
                {
                    handler.itemModified(value);
                }
            }
            catch (Throwable t)
            {
                logMessage("Failed to handle the change of " + name + ", trace follows...", t, 2);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Logging, errors and tasks
    //--------------------------------------------------------------------------

    void logMessage(String message, int severityLevel)
    {
        m_container.logMessage(m_componentName.getComponentName(), message, severityLevel);
    }

    void logMessage(String message, Throwable exception, int severityLevel)
    {
        m_container.logMessage(m_componentName.getComponentName(), message, exception, severityLevel);
    }

    void logMessage(Throwable exception, int severityLevel)
    {
        m_container.logMessage(m_componentName.getComponentName(), exception, severityLevel);
    }

    /**
     * Records the error condition unless a more severe one (lower level) is already recorded.
     *
     * @return true when recorded
     */
    synchronized boolean registerErrorCondition(String error, int severity)
    {
        // Lower numbers are more severe, and 0 means nothing is recorded. With 3 recorded, 5 is
        // refused while 3 or 2 replaces it.
        if (m_lastErrorLevel != 0 && m_lastErrorLevel < severity)
        {
            return false;
        }
        m_lastError = error;
        m_lastErrorLevel = severity;
        return true;
    }

    public synchronized void clearError()
    {
        m_lastError = null;
        m_lastErrorLevel = 0;
    }

    /**
     * Runs the task on the container's task scheduler at the given time (now when past).
     */
    void scheduleTask(final Runnable task, Date startTime, final boolean higherPriority)
    {
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                synchronized (m_scheduledTasks)
                {
                    // Removes the entry only if it is still this timer task; a later scheduleTask
                    // of the same Runnable may have replaced it.
                    if (m_scheduledTasks.get(task) == this)
                    {
                        m_scheduledTasks.remove(task);
                    }
                }
                // After cleanup the Runnable is dropped instead of reaching the scheduler.
                if (!m_cleanedUp)
                {
                    m_container.getTaskScheduler().scheduleTask(task, higherPriority);
                }
            }
        };
        synchronized (m_scheduledTasks)
        {
            // Keyed by the Runnable's equals and hashCode, so only one start is pending per task.
            // Scheduling it again cancels the earlier one.
            TimerTask previous = (TimerTask)m_scheduledTasks.put(task, timerTask);
            if (previous != null)
            {
                previous.cancel();
            }
        }
        // A null start time means now, and a past time gives a delay of 0; Timer rejects negative
        // delays.
        long delay = startTime == null ? 0 : startTime.getTime() - System.currentTimeMillis();
        m_container.getTimer().schedule(timerTask, delay < 0 ? 0 : delay);
    }

    void cancelTask(Runnable task)
    {
        synchronized (m_scheduledTasks)
        {
            // Once the timer task has fired, its entry is gone, so a task already handed to the
            // scheduler is not recalled.
            TimerTask timerTask = (TimerTask)m_scheduledTasks.remove(task);
            if (timerTask != null)
            {
                timerTask.cancel();
            }
        }
    }
}
