package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.jmx.client.JMSConnectorClient;

import javax.management.ObjectName;

/**
 * Base class for all MBean Proxies.
 *
 */
public abstract class AbstractProxy
{
    /**
     * Connector used to reach the MBean.
     */
    protected JMSConnectorClient m_connector;
	
    /**
     * MBean ObjectName.
     */
	protected ObjectName m_objectName;
                                   

    /**
     * Constructor
     * @param connector the connector used to reach the MBean.
     * @param name the ObjectName of this MBean.
     */
    protected AbstractProxy( 	JMSConnectorClient connector, ObjectName name) {
		// Both checks run before any field is set, so a proxy never exists without a connector and
		// an ObjectName.
		if ( connector == null ) {
			throw new IllegalArgumentException("Connector cannot be null");
		}
        if (name == null)
        {
            throw new IllegalArgumentException("ObjectName cannot be null");
        }
        
        m_connector = connector;
        m_objectName = name;
    }
}
