package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.CollectiveOpStatus;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.IPermissionsManager;

import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;

/**
 * The MBean of a framework component (a subclass of AbstractFrameworkComponent): its context is an
 * IFrameworkComponentContext, which reaches the container, its security managers, the other
 * components of the domain and the container-internal notification subscriptions.
 */
final class FrameworkComponentMBean extends ComponentMBean
{
    /**
     * Each signature lists the single parameter type of the bulk getAttributes or setAttributes
     * operation, and must match the params arrays built below.
     */
    private static final String[] GET_ATTRIBUTES_SIGNATURE = { String[].class.getName() };
    private static final String[] SET_ATTRIBUTES_SIGNATURE = { AttributeList.class.getName() };

    FrameworkComponentMBean(ContainerImpl container, IComponent component, String id, String configID)
        throws Exception
    {
        super(container, component, id, configID);
    }

    IComponentContext getContext()
    {
        // A new context object is created on every call.
        return new FrameworkContextImpl();
    }

    /**
     * Invokes the operation on the target: directly when this container hosts it (a framework
     * request, exported or not, as the agent's own local requests), else through the management
     * broker.
     */
    private Object invokeTarget(String target, String operationName, Object[] params, String[] signature,
                                boolean sync, long timeout)
        throws Exception
    {
        CanonicalName name = new CanonicalName(target);
        String thisContainer = m_container.getContainerIdentity().getCanonicalName();
        // The call is local only when the target's domain and container match this container and
        // the component is hosted here; any other target goes through invokeRemote.
        if (thisContainer.equals(name.getDomainName() + '.' + name.getContainerName())
            && m_container.isHostingComponent(name.getComponentName()))
        {
            return m_container.invokeLocal(target, operationName, params, signature, false);
        }
        // A timeout of 0 means the connector server's request timeout. The sync flag and timeout
        // apply only on this remote path, since the local call above takes neither.
        return m_container.invokeRemote(target, operationName, params, signature,
                                        timeout == 0 ? m_container.getConnectorServer().getRequestTimeout() : timeout, sync);
    }

    final class FrameworkContextImpl extends ContextImpl implements IFrameworkComponentContext
    {
        public IContainer getContainer()
        {
            return ContainerImpl.getContainer();
        }

        /**
         * Framework components may create notifications of any category (the system ones
         * included).
         */
        public INotification createNotification(short category, String subCategory, String eventName, int severityLevel)
        {
            // Qualified with FrameworkComponentMBean.this because an unqualified call would
            // resolve to this inner method of the same name and recurse; the same applies to the
            // notification handler, renewal interval and forwarding methods below.
            return FrameworkComponentMBean.this.createNotification(category, subCategory, eventName, severityLevel);
        }

        public IPermissionsManager getPermissionsManager()
        {
            return m_container.m_agent.getPermissionsManager();
        }

        public IAuditManager getAuditManager()
        {
            return m_container.m_agent.getAuditManager();
        }

        public Object invoke(String target, String operationName, Object[] params, String[] signature, boolean sync,
                             long timeout)
            throws Exception
        {
            return invokeTarget(target, operationName, params, signature, sync, timeout);
        }

        public ICollectiveOpStatus invoke(String[] targets, String operationName, Object[] params, String[] signature,
                                          boolean sync, long timeout)
        {
            // Every target is invoked in order. A failure, even an Error, is recorded for that
            // target and does not stop the rest.
            CollectiveOpStatus status = new CollectiveOpStatus(targets.length);
            for (int i = 0; i < targets.length; i++)
            {
                try
                {
                    status.addResult(targets[i], invokeTarget(targets[i], operationName, params, signature, sync, timeout), null);
                }
                catch (Throwable t)
                {
                    status.addResult(targets[i], null, t);
                }
            }
            // When not sync the status is discarded and null is returned, although every target
            // was still invoked.
            return sync ? status : null;
        }

        public Object[] getAttributeValues(String target, String[] attributeNames)
            throws Exception
        {
            // Always requested sync with timeout 0, which means the default request timeout.
            AttributeList list = (AttributeList)invokeTarget(target, ContainerImpl.GET_ATTRIBUTES_METHOD_NAME,
                                                             new Object[] { attributeNames }, GET_ATTRIBUTES_SIGNATURE, true, 0);
            // Values line up with attributeNames by index. A name not returned stays null, and
            // repeated names all receive the same value.
            Object[] values = new Object[attributeNames.length];
            for (Iterator it = list.iterator(); it.hasNext(); )
            {
                Attribute attribute = (Attribute)it.next();
                for (int i = 0; i < attributeNames.length; i++)
                {
                    if (attributeNames[i].equals(attribute.getName()))
                    {
                        values[i] = attribute.getValue();
                    }
                }
            }
            return values;
        }

        public Object setAttributes(String target, String[] attributeNames, Object[] attributeValues, boolean sync)
            throws Exception
        {
            AttributeList list = new AttributeList();
            // Values pair with names by index, so attributeValues must be at least as long as
            // attributeNames.
            for (int i = 0; i < attributeNames.length; i++)
            {
                list.add(new Attribute(attributeNames[i], attributeValues[i]));
            }
            return invokeTarget(target, ContainerImpl.SET_ATTRIBUTES_METHOD_NAME, new Object[] { list },
                                SET_ATTRIBUTES_SIGNATURE, sync, 0);
        }

        public void loadComponent(String id, String configID, boolean start, int traceMask)
            throws Exception
        {
            m_container.loadComponent(id, configID, start, traceMask, false);
        }

        public void unloadComponent(String id)
            throws Exception
        {
            m_container.unloadComponent(id);
        }

        public void makeGlobalComponentUniquenessCall(String globalComponentID, String callID)
            throws Exception
        {
            m_container.makeGlobalComponentUniquenessCall(globalComponentID, callID);
        }

        public void makeGlobalComponentUniquenessCall(String globalComponentID, String callID, String instanceID)
            throws Exception
        {
            m_container.makeGlobalComponentUniquenessCall(globalComponentID, callID, instanceID);
        }

        public void addNotificationHandler(String source, INotificationHandler handler, String[] notificationTypes)
        {
            FrameworkComponentMBean.this.addNotificationHandler(source, handler, notificationTypes);
        }

        public void removeNotificationHandler(String source, INotificationHandler handler)
        {
            FrameworkComponentMBean.this.removeNotificationHandler(source, handler);
        }

        public void setNotificationSubscriptionRenewalInterval(Long interval)
        {
            // interval must not be null; unboxing it would throw NullPointerException.
            FrameworkComponentMBean.this.setNotificationSubscriptionRenewalInterval(interval.longValue());
        }

        public String storageToLogical(String storageName)
        {
            return m_container.storageToLogical(storageName);
        }

        public void forwardNotification(INotification notification)
        {
            FrameworkComponentMBean.this.forwardNotification(notification);
        }
    }
}
