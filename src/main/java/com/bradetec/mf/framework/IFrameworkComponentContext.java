package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.ILogger;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.INotification;

/**
 * The context the container gives to its framework components (subclasses of
 * AbstractFrameworkComponent): the component context plus access to the container, its security
 * managers, the other components of the domain and the container's notification routing.
 */
public interface IFrameworkComponentContext extends IComponentContext, ILogger
{
    /**
     * The same container that AbstractFrameworkComponent.init stores in m_container.
     */
    public IContainer getContainer();

    public IPermissionsManager getPermissionsManager();

    public IAuditManager getAuditManager();

    /**
     * Invokes an operation of a component, in this container or any other of the domain.
     *
     * @param target the canonical name of the component (domain.container:ID=id)
     * @param sync false to send the request one-way (null is returned)
     * @param timeout the time (ms) to wait for the reply; 0 for the container's request timeout
     */
    public Object invoke(String target, String operationName, Object[] params, String[] signature,
                         boolean sync, long timeout)
        throws Exception;

    /**
     * Invokes an operation of several components at once.
     *
     * @return the result of each target, or null when sent one-way
     */
    public ICollectiveOpStatus invoke(String[] targets, String operationName, Object[] params, String[] signature,
                                      boolean sync, long timeout);

    /**
     * Reads attributes of a component, in this container or another.
     */
    public Object[] getAttributeValues(String target, String[] attributeNames)
        throws Exception;

    /**
     * Sets attributes of a component, in this container or another.
     *
     * @return the attribute list the component answered, or null when sent one-way
     */
    public Object setAttributes(String target, String[] attributeNames, Object[] attributeValues, boolean sync)
        throws Exception;

    /**
     * Loads the component id with the configuration configID into this container.
     */
    public void loadComponent(String id, String configID, boolean start, int traceMask)
        throws Exception;

    /**
     * Counterpart of loadComponent, taking the same id.
     */
    public void unloadComponent(String id)
        throws Exception;

    /**
     * Sends the global component globalComponentID a one-way uniquenessCheck with this container's
     * ID and the callID (IGlobalFrameworkComponent.uniquenessCheck).
     */
    public void makeGlobalComponentUniquenessCall(String globalComponentID, String callID)
        throws Exception;

    /**
     * As above, for the instance (e.g. fault-tolerant role) instanceID of the global component.
     */
    public void makeGlobalComponentUniquenessCall(String globalComponentID, String callID, String instanceID)
        throws Exception;

    /**
     * Subscribes the handler, inside this container, to the notifications of the given types sent
     * by the component source (canonical name); replaces the types of an earlier subscription of
     * the same handler to the same source.
     */
    public void addNotificationHandler(String source, INotificationHandler handler, String[] notificationTypes);

    /**
     * Takes the same source and handler that were passed to addNotificationHandler.
     */
    public void removeNotificationHandler(String source, INotificationHandler handler);

    /**
     * The interval (ms) at which this component's notification subscriptions are renewed.
     */
    public void setNotificationSubscriptionRenewalInterval(Long interval);

    /**
     * @return the logical (file system) name of a configuration storage name, or null when it
     *         has none
     */
    public String storageToLogical(String storageName);

    /**
     * Forwards a notification received from another component to the subscribers of this
     * component's notifications, keeping its source (util.NotificationForwarder).
     */
    public void forwardNotification(INotification notification);
}
