// Stand-in for the broker's management API (com.bradetec.mq.mgmtapi.runtime.MQProxyFactory), part of
// the broker host and not built here: makes the runtime proxy of a broker component. Like the
// framework's own proxies (com.bradetec.mf.mgmtapi.runtime.MFProxyFactory) the proxy reaches the
// component's MBean through the management connector, so a listener gets the notifications that the
// component publishes in its container. The ActiveMQ broker behind the broker client stand-in has no
// MBean in a container; its own events are not reachable through the connector.
package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public final class MQProxyFactory
{
    private MQProxyFactory()
    {
        // non-constructable
    }

    public static IBrokerProxy createBrokerProxy(JMSConnectorClient connector, ObjectName name)
    {
        return new BrokerProxy(connector, name);
    }

    private static final class BrokerProxy implements IBrokerProxy
    {
        private JMSConnectorClient m_connector;
        private ObjectName m_objectName;

        BrokerProxy(JMSConnectorClient connector, ObjectName name)
        {
            if (connector == null)
            {
                throw new IllegalArgumentException("Connector cannot be null");
            }
            if (name == null)
            {
                throw new IllegalArgumentException("ObjectName cannot be null");
            }
            m_connector = connector;
            m_objectName = name;
        }

        public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
        {
            try
            {
                m_connector.addNotificationListener(m_objectName, listener, filter, handback);
            }
            catch (Exception e)
            {
                throw new ProxyRuntimeException(e);
            }
        }
    }
}
