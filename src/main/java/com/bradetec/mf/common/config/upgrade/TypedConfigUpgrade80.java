/*
 * Upgrades stored configuration elements to the release "105" layout; container, logger, broker
 * and cluster elements are changed. For a container, modifyMetrics rebuilds ENABLED_METRICS, first
 * on the container and then on each component, turning each metric into a plain name entry and
 * moving its thresholds into a separate ENABLED_ALERTS set. For a clustered broker,
 * upgradeMQ_BROKER records the old FLOW_TO_DISK value in m_ftdValues and switches it off.
 * upgradeMQ_CLUSTER later checks those recorded values, falling back to each member's stored
 * element, to set CLUSTER_FLOW_TO_DISK. The recorded values are only found if brokers are upgraded
 * on the same instance before their cluster.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class TypedConfigUpgrade80 implements IVersionedConfigUpgrade, IMigrationProcess  {
	
	private UpgradeEnv m_upgradeEnv = null;
	/**
	 * Maps a broker element's name to the FLOW_TO_DISK value it held before upgradeMQ_BROKER
	 * forced it to false; the stored value is null when the broker had none set.
	 */
	private HashMap<String, Boolean> m_ftdValues = new HashMap<String, Boolean>();
	
	public String basicConfigUpgrade(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String getUpgradedReleaseVersion() {
		return "105";
	}

	public String upgradeMF_ACTIVATION_DAEMON(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_AGENT_MANAGER(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_BACKUP_DIRECTORY_SERVICE(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_COLLECTION_MONITOR(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_CONTAINER(IDirElement element, UpgradeEnv env) throws Exception {
		
		upgradeContainerMetrics(element, env);
		upgradeComponentMetrics(element, env);

		return null;
	}

	public String upgradeMF_DIRECTORY_SERVICE(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_LOGGER(IDirElement element, UpgradeEnv env) throws Exception {
		
		this.m_upgradeEnv = env;
        
		IAttributeSet config  = element.getAttributes();

		IAttributeSet brparams = (IAttributeSet)config.getAttribute("PRODUCT_INFORMATION");
		
		IAttributeMetaData brAttMD 	= config.getAttributeMetaData("PRODUCT_INFORMATION");
		
		// PRODUCT_INFORMATION is deleted only when it is present and not inherited from a
		// template.
		if ((brAttMD == null || !brAttMD.isFromTemplate()) && brparams != null) {
	        config.deleteAttribute("PRODUCT_INFORMATION");
		}                    
		 
		return null;
	}

	public String upgradeMQ_BROKER(IDirElement element, UpgradeEnv env) throws Exception {
        this.m_upgradeEnv = env;
        
		IAttributeSet config  = element.getAttributes();

		// clean up duplicate ciphers
		IAttributeSet brokerSslParameters = (IAttributeSet)config.getAttribute("BROKER_SSL_PARAMETERS");
		IAttributeMetaData md = config.getAttributeMetaData("BROKER_SSL_PARAMETERS");
		
		if ((md == null || !md.isFromTemplate()) && brokerSslParameters != null) {
	        
			String attrb = (String)brokerSslParameters.getAttribute("SSL_CIPHER_SUITES");
			String cipherList = "";
			
			md = brokerSslParameters.getAttributeMetaData("SSL_CIPHER_SUITES");
	        
			if ((md == null || !md.isFromTemplate()) && attrb != null) {
				
				if ( m_upgradeEnv.isDEBUG()) {
					System.out.println("TypesConfigUpgrade80.migrateToJSSE original ciphers " + attrb);
				}				
				
				// Removes repeated ciphers and keeps first-seen order. The check compares whole
				// cipher names, so only exact repeats are dropped.
				StringTokenizer result = new StringTokenizer(attrb, ",");
				while (result.hasMoreTokens()) {
					String cipher = result.nextToken();
					// The list and the token are padded with commas so that "A" cannot match
					// inside a longer name such as "AB". For example, "A,B,A" builds ",A" and then
					// ",A,B", and the third token is skipped because ",A,B," already contains
					// ",A,".
					if ((cipherList + ",").indexOf("," + cipher + ",") < 0) {
						cipherList += ("," + cipher);
					}
				}
				
				// Strips the comma that was added before the first cipher, so ",A,B" becomes
				// "A,B"; an empty input stays "".
				if (cipherList.indexOf(",") >= 0) {
					cipherList = cipherList.substring(cipherList.indexOf(",") + 1);
				}
				
				brokerSslParameters.setStringAttribute("SSL_CIPHER_SUITES", cipherList);
	        }              
		}
		
		// If no cluster ref, leave the value alone.
		IAttributeSet refSet = (IAttributeSet)config.getAttribute("CONFIG_ELEMENT_REFERENCES");
		Reference ref = null;
		
		if (refSet != null) {
			ref = (Reference)refSet.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
		}
		
		if (ref != null) {
			IAttributeMetaData clusterMetaData = refSet.getAttributeMetaData("CLUSTER_CONFIG_ELEMENT_REF");
			// cl_temp is true only when the cluster reference has metadata marking it as
			// template-inherited; pubsub_temp below follows the same rule for the pub/sub set.
			boolean cl_temp = (clusterMetaData != null) && (clusterMetaData.isFromTemplate()) ? true : false;
			
			IAttributeSet pubsubParameters = (IAttributeSet)config.getAttribute("BROKER_PUBSUB_PARAMETERS");
			IAttributeMetaData pubsubMetaData = config.getAttributeMetaData("BROKER_PUBSUB_PARAMETERS");
			boolean pubsub_temp = (pubsubMetaData != null) && (pubsubMetaData.isFromTemplate()) ? true : false;
			
			// Unless both the cluster reference and the pub/sub set are template-inherited, the
			// old FLOW_TO_DISK value is saved under this element's name and then set to false.
			if ((!cl_temp) || (!pubsub_temp)) {
				if (pubsubParameters != null) {
					m_ftdValues.put(element.getIdentity().getName(), (Boolean)pubsubParameters.getAttribute("FLOW_TO_DISK"));
					
					pubsubParameters.setBooleanAttribute("FLOW_TO_DISK", Boolean.FALSE);
				}
			}
			clusterMetaData = null;
		}
		return null;
	}

	public String upgradeMQ_CLUSTER(IDirElement element, UpgradeEnv env) throws Exception {
		boolean isPersistent = false;
		Boolean ftd = null;
		
		IAttributeSet config  = element.getAttributes();

		IAttributeSet members = (IAttributeSet)config.getAttribute("CLUSTER_MEMBERS");
		
		IAttributeMetaData refSetMeta = config.getAttributeMetaData("CLUSTER_MEMBERS");
		
		if (refSetMeta == null || (!refSetMeta.isFromTemplate() )) {
			Iterator it = members.getAttributes().values().iterator();
			
			while (it.hasNext()) {
				Reference ref = (Reference) it.next();
				
				// The recorded value is looked up under the reference's element name, so it is
				// found only if upgradeMQ_BROKER stored it under that same name.
				ftd  = m_ftdValues.get(ref.getElementName());
				
				if (ftd != null && ftd.booleanValue()) {
					isPersistent = true;
					break;
				}
				
				// unless the broker elements haven't been upgraded otherwise, this should not happen. 
				// but to be on the safe side.
				IDirElement elem = env.dsFileSystem.getFSElement(ref.getElementName(), false);
				IAttributeSet attrs = elem.getAttributes();
				
				IAttributeSet pubsubParameters = (IAttributeSet)attrs.getAttribute("BROKER_PUBSUB_PARAMETERS");
				if (pubsubParameters == null) {
					continue;
				}
				
				Boolean ftd2 = (Boolean)pubsubParameters.getAttribute("FLOW_TO_DISK");
				
				if (ftd2 != null && ftd2.booleanValue()) {
					isPersistent = true;
					break;
				}
			}
			
			// CLUSTER_FLOW_TO_DISK becomes true as soon as any member had FLOW_TO_DISK true,
			// whether recorded or read from its stored element, and false otherwise. Members
			// without a pub/sub set count as false.
			config.setBooleanAttribute("CLUSTER_FLOW_TO_DISK", isPersistent);
		}
		return null;
	}

	public String upgradeXQ_CONTAINER(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	private void upgradeContainerMetrics(IDirElement element, UpgradeEnv env) throws ConfigException {
		IAttributeSet config = element.getAttributes();
		
		modifyMetrics(config);		
	}
	
	/**
	 * Runs modifyMetrics on each entry of COMPONENTS, so every entry must be an attribute set.
	 */
	private void upgradeComponentMetrics(IDirElement element, UpgradeEnv env) throws ConfigException {
		IAttributeSet config = element.getAttributes();
		
		IAttributeSet components = (IAttributeSet) config.getAttribute("COMPONENTS");
		
		// components may be null if there are no components to be found. this is valid
		if ((components != null) && !(components.getAttributes().isEmpty())) {
			Iterator it = components.getAttributes().keySet().iterator();
			
			while (it.hasNext()) {
				IAttributeSet as = (IAttributeSet) components.getAttribute((String) it.next());
				modifyMetrics(as);
			}
		}		
	}
	
	/**
	 * Reads the existing entries of ENABLED_METRICS, deletes the set and creates a fresh one. Each
	 * metric is then added as a string entry whose value is its own name, and every metric with
	 * non-empty contents is collected for ENABLED_ALERTS.
	 */
	private void modifyMetrics(IAttributeSet as) throws ConfigException {
		IAttributeSet metricsSet = (IAttributeSet)as.getAttribute("ENABLED_METRICS");
		
		if (metricsSet != null) {
			
			HashMap alertedMetrics = new HashMap();
			
			HashMap metrics = metricsSet.getAttributes();
			as.deleteAttribute("ENABLED_METRICS");
			
			
			metricsSet = as.createAttributeSet("ENABLED_METRICS");
			
			Iterator it = metrics.keySet().iterator();
			
			while (it.hasNext()) {
				String metricName = (String)it.next();
				IAttributeSet metricSet = (IAttributeSet) metrics.get(metricName);
				
				if (!metricSet.getAttributes().isEmpty()) {
					alertedMetrics.put(metricName, metricSet);					
				}
				
				// a wildcard metric such as "name.*" replaces the plain "name" entry
				if (metricName.endsWith("*")) {
					// Drops the last two characters, ".*", so "cpu.*" gives "cpu".
					String name = metricName.substring(0, metricName.length() - 2);

					if (metricsSet.getAttribute(name) != null) {
						metricsSet.deleteAttribute(name);
					}
					
				}

				// "cpu" is not added once "cpu.*" is present. If "cpu" comes first, it is added
				// and then deleted when "cpu.*" arrives, so either order leaves only "cpu.*".
				if (metricsSet.getAttribute(metricName + ".*") == null) {					
					metricsSet.setStringAttribute(metricName, metricName);
				}				
			}
			
			IAttributeSet alertsSet = null;

			// ENABLED_ALERTS is created only when at least one metric had contents. Each such
			// metric gets a nested set holding whichever of HIGH_THRESHOLDS and LOW_THRESHOLDS it
			// had, the string values that TypedConfigUpgrade76.transferMetrics writes.
			if (!alertedMetrics.isEmpty()) {
				alertsSet = as.createAttributeSet("ENABLED_ALERTS");
				
				Iterator its = alertedMetrics.keySet().iterator();
				
				while (its.hasNext()) {
					String metricName = (String)its.next();
					IAttributeSet alertedSet = (IAttributeSet) alertedMetrics.get(metricName);
					IAttributeSet alertSet = alertsSet.createAttributeSet(metricName);					
					
					String hi = null;
					String low = null;
					
					if ((hi = (String)alertedSet.getAttribute("HIGH_THRESHOLDS")) != null) {
						alertSet.setStringAttribute("HIGH_THRESHOLDS", hi);
					}					
					
					if ((low = (String)alertedSet.getAttribute("LOW_THRESHOLDS")) != null) {
						alertSet.setStringAttribute("LOW_THRESHOLDS", low);
					}
				}				
			} 		       
        }
	}
}
