/*
 * Builds typed proxies for the remote management components, each bound to a connector and the
 * component's ObjectName. The agent manager, agent and directory service factories first parse the
 * ObjectName's canonical form into a CanonicalName and reject names whose component name does not
 * match. The activation daemon, collections monitor and host manager factories pass the name on
 * unchecked.
 */
package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.impl.ActivationDaemonProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.AgentManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.AgentProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.CollectionsMonitorProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.DirectoryServiceProxy;
import com.bradetec.mf.mgmtapi.runtime.impl.HostManagerProxy;

import javax.management.ObjectName;

public final class MFProxyFactory
{
	private MFProxyFactory() {
		// non-constructable
	}

	/**
	 * No component name check here: any non-null ObjectName is accepted, and the proxy constructor
	 * only rejects nulls.
	 */
	public static IActivationDaemonProxy createActivationDaemonProxy(JMSConnectorClient connector, ObjectName name) {
		return new ActivationDaemonProxy(connector, name);
	}                

	public static IAgentManagerProxy createAgentManagerProxy(JMSConnectorClient connector, ObjectName name) {
        
        // A null name fails on this line with a NullPointerException, before the base
        // constructor's IllegalArgumentException check. The component name must equal the literal
        // exactly and is case-sensitive. For example, a name whose component part is AGENT passes
        // createAgentProxy but is rejected by createAgentManagerProxy.
        CanonicalName id = new CanonicalName( name.getCanonicalName() );
        if ( !id.getComponentName().equals( "AGENT MANAGER" ) ) {
        	throw new IllegalArgumentException ( "ID must equal \"AGENT MANAGER\"" );
        }        
		return new AgentManagerProxy(connector, name);
	}
    
	public static IAgentProxy createAgentProxy(JMSConnectorClient connector, ObjectName name) {
        
        CanonicalName id = new CanonicalName( name.getCanonicalName() );
        if ( !id.getComponentName().equals( "AGENT" ) ) {
        	throw new IllegalArgumentException ( "ID must equal \"AGENT\"" );
        }
        
		return new AgentProxy(connector, name);
	}

	/**
	 * Like the activation daemon and host manager factories, this one does no component name
	 * check.
	 */
	public static ICollectionsMonitorProxy createCollectionsMonitorProxy(JMSConnectorClient connector, ObjectName name) {
		return new CollectionsMonitorProxy(connector, name);
	}

	public static IDirectoryServiceProxy createDirectoryServiceProxy (JMSConnectorClient connector, ObjectName name) {
        
        CanonicalName id = new CanonicalName( name.getCanonicalName() );
        if ( !id.getComponentName().equals( "DIRECTORY SERVICE" ) ) {
        	throw new IllegalArgumentException ( "ID must equal \"DIRECTORY SERVICE\"" );
        }
        
		return new DirectoryServiceProxy(connector, name);
	}

    public static IHostManagerProxy createHostManagerProxy (JMSConnectorClient connector, ObjectName name) {
        return new HostManagerProxy(connector, name);
    }
}
