/*
 * Upgrades typed configuration elements to release "103"; only the broker and cluster methods do
 * anything, and the rest return null and leave their element untouched. Broker upgrades record,
 * per referenced cluster, the broker's routing node name in m_nodeNames, and cluster upgrades copy
 * that name into the cluster's ROUTING_NODE_NAME. All brokers must therefore pass through the same
 * instance before the clusters, or each cluster falls back to its CLUSTER_NAME.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.HashMap;

public class TypedConfigUpgrade75 implements IVersionedConfigUpgrade{

    /**
     * Maps a cluster's element name to the routing node name of the first broker seen that
     * references it; filled by saveRoutingNodeName and read by upgradeMQ_CLUSTER.
     */
    HashMap 		m_nodeNames = new HashMap();
    UpgradeEnv      m_upgradeEnv = null;

    public String getUpgradedReleaseVersion() {
        return "103";
    }  

    public String upgradeMF_CONTAINER(IDirElement configElement, UpgradeEnv env) throws Exception
    {
        return null;
    }
    public String upgradeMQ_BROKER(IDirElement configElement, UpgradeEnv env) throws Exception {
        m_upgradeEnv = env;
        IAttributeSet attribs = configElement.getAttributes();
        saveRoutingNodeName(attribs);
        return null;
    }
    
    public String upgradeMQ_CLUSTER(IDirElement configElement, UpgradeEnv env) throws Exception {
        m_upgradeEnv = env;
        String name = configElement.getIdentity().getName();
        IAttributeSet attribs = configElement.getAttributes();
        // The key is the cluster element's own name, looked up against names taken from brokers'
        // CLUSTER_CONFIG_ELEMENT_REF; e.g. a broker referencing cluster C with node N makes C's
        // ROUTING_NODE_NAME N, and with no such broker C gets its CLUSTER_NAME value.
        String routingNodeName = (String) m_nodeNames.get(name);
        if (routingNodeName != null)
            attribs.setStringAttribute("ROUTING_NODE_NAME", routingNodeName);
        else  // use cluster name as default one
            attribs.setStringAttribute("ROUTING_NODE_NAME", (String)attribs.getAttribute("CLUSTER_NAME"));
        
        return null;
    }
    
    public String upgradeMF_ACTIVATION_DAEMON(IDirElement configElement, UpgradeEnv env) throws Exception {
        return null;
    }
    public String upgradeMF_DIRECTORY_SERVICE(IDirElement configElement, UpgradeEnv env) throws Exception {
        return null;
    }
    public String upgradeMF_BACKUP_DIRECTORY_SERVICE (IDirElement configElement, UpgradeEnv env) throws Exception{
        return null;
    }
    public String upgradeMF_AGENT_MANAGER(IDirElement configElement, UpgradeEnv env) throws Exception{
        return null;
    }

    private void saveRoutingNodeName(IAttributeSet attribs) {
        String clusterName = null;
        IAttributeSet refs= (IAttributeSet) attribs.getAttribute("CONFIG_ELEMENT_REFERENCES");
        // A broker with no CONFIG_ELEMENT_REFERENCES set, or no cluster reference in it, records
        // nothing.
        if (refs != null) {
            Reference clusterReference = (Reference)refs.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
            if (clusterReference != null)
                clusterName = clusterReference.getElementName();
        }
        if (clusterName != null) {
            // When several brokers reference one cluster, the first name recorded wins and later
            // brokers are ignored.
            if (m_nodeNames.get(clusterName) != null)
                return; // has been set, pick the first one
            else {
                String nodeName = (String)((IAttributeSet)attribs.getAttribute("BROKER_ROUTING_PARAMETERS")).getAttribute("ROUTING_NODE_NAME");
                m_nodeNames.put(clusterName,nodeName);
            }
        }
        return;
    }
    
    
    public String upgradeXQ_CONTAINER(IDirElement configElement, UpgradeEnv env) throws Exception{
        return null;
    }
    public String upgradeMF_LOGGER(IDirElement configElement, UpgradeEnv env) throws Exception{
        return null;
    }
    public String upgradeMF_COLLECTION_MONITOR(IDirElement configElement, UpgradeEnv env) throws Exception{
        return null;
    }    
    public String basicConfigUpgrade(IDirElement configElement, UpgradeEnv env) throws Exception{
        return null;
    }   
}
