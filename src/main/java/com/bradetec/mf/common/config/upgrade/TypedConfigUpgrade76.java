/*
 * Upgrades stored configuration elements to the release "104" layout, with one method per element
 * type; only container and broker elements are actually changed. For a container,
 * upgradeMF_CONTAINER reads threshold alerts from each component's runtime directory and hands
 * them, component by component, to transferMetrics to build ENABLED_METRICS sets. It also drops
 * WORKING_DIRECTORY and copies central-connection properties from the upgrade environment. For a
 * broker, upgradeMQ_BROKER removes database parameters that are not inherited from a template,
 * then calls migrateToJSSE to rewrite the SSL settings. migrateToJSSE reads the environment held
 * in m_upgradeEnv, so upgradeMQ_BROKER must store it before making that call.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.security.ssl.CipherSuiteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class TypedConfigUpgrade76 implements IVersionedConfigUpgrade, IMigrationProcess  {

	/**
	 * Set only by upgradeMQ_BROKER and read only by migrateToJSSE for its debug flag; it stays
	 * null until a broker element has been upgraded.
	 */
	private UpgradeEnv m_upgradeEnv = null;
	
	public String basicConfigUpgrade(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	/**
	 * Release version that this upgrade step reports as its target.
	 */
	public String getUpgradedReleaseVersion() {
		return "104";
	}

	public String upgradeMF_ACTIVATION_DAEMON(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_AGENT_MANAGER(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_COLLECTION_MONITOR(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_CONTAINER(IDirElement element, UpgradeEnv env) throws Exception {
        IAttributeSet config  = element.getAttributes();        
        String container_name = (String)config.getAttribute("CONTAINER_NAME");
        IAttributeSet enabledMetricsSet = (IAttributeSet)config.getAttribute("ENABLED_METRICS");
        IAttributeSet centralConnectionSet = (IAttributeSet)config.getAttribute("CENTRAL_CONNECTION");

        //delete the attributes we no longer need to set.
        IAttributeMetaData md;
        // WORKING_DIRECTORY is removed when it has no metadata at all, or when it is set locally
        // (not inherited from a template) and holds a value; a value inherited from a template is
        // kept.
        md = config.getAttributeMetaData("WORKING_DIRECTORY");
        if (md == null || (!md.isFromTemplate() && config.getAttribute("WORKING_DIRECTORY") != null)) {
            config.deleteAttribute("WORKING_DIRECTORY");
        }

        String domain = (String)env.getProp("ds.domain");
        // Runtime data for the container sits under a path built from the domain property and the
        // container name; for example, domain "D1" and container "c1" give "/_MFRuntime/D1.c1".
        String runtime = "/_MFRuntime/" + domain + "." + config.getAttribute("CONTAINER_NAME");

        IDirIdentity[] cis = null;
        Object defaultThresholdValue = null;
        
        try {
            // If that runtime directory does not exist, the method returns at once. The
            // WORKING_DIRECTORY removal above has already happened, but the metrics transfer and
            // the central-connection and system-property copying below are all skipped for this
            // container.
            cis = env.dsAdmin.listDirectories(runtime);
        } catch (DirectoryDoesNotExistException dne) {
            return null;
        }
        
        // allAlerts maps each component nickname to a map from metric name to a map of
        // "highThresholds"/"lowThresholds" to lists of Long.
        HashMap allAlerts = new HashMap();
        for (int i = 0; i < cis.length; i++) {
            IDirIdentity ci = cis[i];
            // get the component's nickname
            String nick = ci.getName().substring(ci.getName().lastIndexOf('/')+1);
            HashMap thisAlertHash = new HashMap();
            allAlerts.put(nick, thisAlertHash);

            IDirElement[] elements = env.dsAdmin.getAllElements(ci.getName(), true);
            // Only the first two elements of each component directory are read; the length check
            // lets a directory hold fewer.
            for (int j = 0; j < 2; j++) {
                if (elements.length > j) {
                    IAttributeSet cfg = elements[j].getAttributes();
                    // Every attribute of those elements is treated as a metric whose value is
                    // itself an attribute set of alert settings.
                    Set metrics = cfg.getAttributes().keySet();
                    Iterator itr2 = metrics.iterator();

                    while (itr2.hasNext()) {
                        String metricName = (String)itr2.next();
                        IAttributeSet metricContents = (IAttributeSet)cfg.getAttribute(metricName);

                        HashMap alertHashMap = metricContents.getAttributes();
                        HashMap attrMap = null;
                        // Reusing the map already stored for this metric merges the two elements,
                        // so a threshold kind found in the second element replaces the same kind
                        // taken from the first.
                        attrMap = (HashMap)thisAlertHash.get(metricName);
                        if (attrMap == null) {
                            attrMap = new HashMap();
                        }
                        if (alertHashMap.size() > 0) {
                            IAttributeList alList = (IAttributeList)alertHashMap.get("highThresholds");
                            if (alList != null && alList.getCount() > 0) {
                                ArrayList list2 = alList.getItems();
                                ArrayList list = new ArrayList();
                                Iterator itr3 = list2.iterator();
                                while (itr3.hasNext()) {
                                    Long alertVal = (Long) itr3.next();
                                    // Builds a new list of new Long values instead of keeping the
                                    // list returned by getItems.
                                    list.add(new Long(alertVal.longValue()));
                                }
                                attrMap.put("highThresholds", list);
                            }
                            alList = null;
                            alList = (IAttributeList)alertHashMap.get("lowThresholds");
                            if (alList != null && alList.getCount() > 0) {
                                ArrayList list2 = alList.getItems();
                                ArrayList list = new ArrayList();
                                Iterator itr3 = list2.iterator();
                                while (itr3.hasNext()) {
                                    Long alertVal = (Long) itr3.next();
                                    list.add(new Long(alertVal.longValue()));
                                }
                                attrMap.put("lowThresholds", list);
                            }
                        }
                        // A metric with no alert settings is still recorded, with an empty map, so
                        // it still gets its own entry when the metrics are transferred.
                        thisAlertHash.put(metricName, attrMap);
                    } 
                }
            }
        }

        Iterator componentsIter = allAlerts.keySet().iterator();
        IAttributeSet components = (IAttributeSet)config.getAttribute("COMPONENTS");

        while (componentsIter.hasNext()) {
            String compName = (String)componentsIter.next();
            HashMap metrics = (HashMap)allAlerts.get(compName);
            
            // Metrics under the nickname "AGENT" go to the container-level ENABLED_METRICS set,
            // which is created here if the container had none.
            if (compName.equals("AGENT")) {
                if (metrics != null) {
                    if (enabledMetricsSet == null) {
                        enabledMetricsSet = config.createAttributeSet("ENABLED_METRICS");
                    }
                }
                transferMetrics(metrics, enabledMetricsSet);
            } else {
                // Other nicknames are matched by name against the COMPONENTS set. A nickname with
                // no matching child is skipped, and a matching child gets a newly created
                // ENABLED_METRICS set.
                IAttributeSet child = (IAttributeSet)components.getAttribute(compName);
                if (metrics != null && child != null) {
                    IAttributeSet childMetricsSet = child.createAttributeSet("ENABLED_METRICS");
                    transferMetrics(metrics, childMetricsSet);

                }
            }
        }

        // tweak central connection settings
        String tmp = null;
        // Each central.connection property found for this container is copied in, and
        // CENTRAL_CONNECTION is created when the first one is found. An absent property leaves the
        // existing attribute unchanged.
        tmp = (String)env.getContainerProp(container_name, "central.connection.url");
        if (tmp != null) {
            if (centralConnectionSet == null) {
                centralConnectionSet = config.createAttributeSet("CENTRAL_CONNECTION");
            }
            centralConnectionSet.setStringAttribute("ConnectionURLs", tmp);
        }
        tmp = (String)env.getContainerProp(container_name, "central.connection.username");
        if (tmp != null) {
            if (centralConnectionSet == null) {
                centralConnectionSet = config.createAttributeSet("CENTRAL_CONNECTION");
            }
            centralConnectionSet.setStringAttribute("DefaultUser", tmp);
        }
        tmp = (String)env.getContainerProp(container_name, "central.connection.password");
        if (tmp != null) {
            if (centralConnectionSet == null) {
                centralConnectionSet = config.createAttributeSet("CENTRAL_CONNECTION");
            }
            centralConnectionSet.setStringAttribute("DefaultPassword", tmp);
        }
        tmp = (String)env.getContainerProp(container_name, "central.connection.request.timeout");
        if (tmp != null) {
            if (centralConnectionSet == null) {
                centralConnectionSet = config.createAttributeSet("CENTRAL_CONNECTION");
            }
            // Timeout properties are parsed as decimal integers by the Integer constructor; a
            // non-numeric value throws NumberFormatException out of the method.
            centralConnectionSet.setIntegerAttribute("REQUEST_TIMEOUT", new Integer(tmp));
        }
        tmp = (String)env.getContainerProp(container_name, "central.connection.connect.timeout");
        if (tmp != null) {
            if (centralConnectionSet == null) {
                centralConnectionSet = config.createAttributeSet("CENTRAL_CONNECTION");
            }
            centralConnectionSet.setIntegerAttribute("CONNECT_TIMEOUT", new Integer(tmp));
        }
        tmp = (String)env.getContainerProp(container_name, "central.connection.socket.connect");
        if (tmp != null) {
            if (centralConnectionSet == null) {
                centralConnectionSet = config.createAttributeSet("CENTRAL_CONNECTION");
            }
            centralConnectionSet.setIntegerAttribute("SOCKET_CONNECT_TIMEOUT", new Integer(tmp));
        }
        tmp = (String)env.getContainerProp(container_name, "central.connection.load.balancing");
        if (tmp != null) {
            if (centralConnectionSet == null) {
                centralConnectionSet = config.createAttributeSet("CENTRAL_CONNECTION");
            }
            // The Boolean constructor yields true only for "true" in any letter case; any other
            // text gives false.
            centralConnectionSet.setBooleanAttribute("LoadBalancing", new Boolean(tmp));
        }
        tmp = (String)env.getContainerProp(container_name, "central.connection.system.properties");
        if (tmp != null) {
            IAttributeSet sysPropSet = (IAttributeSet)config.getAttribute("SYSTEM_PROPERTIES");
            if (sysPropSet == null) {
                sysPropSet = config.createAttributeSet("SYSTEM_PROPERTIES");
            }
            // Both ',' and '=' act as delimiters and tokens are taken in pairs, so "a=1,b=2" sets
            // system property a to "1" and b to "2".
            StringTokenizer tok = new StringTokenizer(tmp, ",=", false);
            while (tok.hasMoreTokens()) {
                String key = tok.nextToken();
                String value = tok.nextToken();
                sysPropSet.setStringAttribute(key, value);
            }
        }
		return null;
	}

	public String upgradeMF_DIRECTORY_SERVICE(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_BACKUP_DIRECTORY_SERVICE(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMF_LOGGER(IDirElement element, UpgradeEnv env) throws Exception {
		return null;
	}

	public String upgradeMQ_BROKER(IDirElement element, UpgradeEnv env) throws Exception {
		
        this.m_upgradeEnv = env;
        
		IAttributeSet config  = element.getAttributes();

		//	delete the attributes we no longer need to set.
		IAttributeSet brparams = (IAttributeSet)config.getAttribute("BROKER_DATABASE_PARAMETERS");
		
		IAttributeMetaData brAttMD 	= config.getAttributeMetaData("BROKER_DATABASE_PARAMETERS");
		
		// When the set is null there is nothing to delete, so this step is skipped.
		if (brparams != null && (brAttMD == null || !brAttMD.isFromTemplate())) {
	        
			// Each database attribute is checked against metadata looked up on the top-level
			// config under the same name, not on the nested set. It is deleted when that metadata
			// is missing, or when the attribute is not template-inherited and the nested value is
			// non-null.
			String attrb1 = (String)brparams.getAttribute("JDBC_DRIVER");
			IAttributeMetaData md = config.getAttributeMetaData("JDBC_DRIVER");
	        
			if (md == null || (!md.isFromTemplate() && attrb1 != null)) {
			    brparams.deleteAttribute("JDBC_DRIVER");			          
	        }                    
			String attrb2 = (String)brparams.getAttribute("DB_USER");
			md = config.getAttributeMetaData("DB_USER");
	        
			if (md == null || (!md.isFromTemplate() && attrb2 != null)) {
			    brparams.deleteAttribute("DB_USER");
	        }                    
			attrb1 = (String)brparams.getAttribute("DB_PASSWORD");
			md = config.getAttributeMetaData("DB_PASSWORD");
	        
			if (md == null || (!md.isFromTemplate() && attrb1 != null)) {
			    brparams.deleteAttribute("DB_PASSWORD");
	        }                    
			attrb2 = (String)brparams.getAttribute("DB_CONNECT");
			md = config.getAttributeMetaData("DB_CONNECT");
	        
			if (md == null || (!md.isFromTemplate() && attrb2 != null)) {
			    brparams.deleteAttribute("DB_CONNECT");
	        }                    
			attrb1 = (String)brparams.getAttribute("DB_PROPERTIES");
			md = config.getAttributeMetaData("DB_PROPERTIES");
	        
			if (md == null || (!md.isFromTemplate() && attrb1 != null)) {
			    brparams.deleteAttribute("DB_PROPERTIES");
	        }                    
			attrb2 = (String)brparams.getAttribute("DB_CHECK_INTERVAL");
			md = config.getAttributeMetaData("DB_CHECK_INTERVAL");
	        
			if (md == null || (!md.isFromTemplate() && attrb2 != null)) {
			    brparams.deleteAttribute("DB_CHECK_INTERVAL");
	        }                    
		}
        
        // migrate settings related to SSL for support of JSSE.
		migrateToJSSE(config, element.getIdentity().getType());

		return null;
	}
	
	/**
	 * If CA_LIST holds any entries, the method changes nothing. Otherwise, when
	 * BROKER_SSL_PARAMETERS exists and is not inherited from a template, it sets the provider
	 * class for MQ_BROKER elements and translates each configured cipher suite name.
	 */
	private void migrateToJSSE(IAttributeSet config, String elem_type) throws ReadOnlyException, AttributeSetTypeException, ConfigException {
	    IAttributeSet sslParms = (IAttributeSet)config.getAttribute("BROKER_SSL_PARAMETERS");
		IAttributeMetaData md = config.getAttributeMetaData("BROKER_SSL_PARAMETERS");
		
		if (sslParms != null) {
			IAttributeSet caSet = (IAttributeSet) sslParms.getAttribute("CA_LIST");
			if ((caSet != null) && (caSet.getAttributes().size() > 0)) {
				return;
			}
		}
		
		if ((md == null || !md.isFromTemplate()) && sslParms != null) {
			IAttributeMetaData md2 = sslParms.getAttributeMetaData("SSL_PROVIDER_CLASS");
			if (elem_type.equals("MQ_BROKER")) {
				// The provider class is overwritten unless the set inherits it from a template.
				if (md2 == null || (!md2.isFromTemplate() )) {
					sslParms.setStringAttribute("SSL_PROVIDER_CLASS", "progress.message.net.ssl.jsse.jsseSSLImpl");
				}
			}			

			String attrb = (String)sslParms.getAttribute("SSL_CIPHER_SUITES");
			// md is reused here for the cipher-suite attribute's own metadata inside the SSL set,
			// replacing the metadata of the whole set.
			md = sslParms.getAttributeMetaData("SSL_CIPHER_SUITES");
	        
			if ((md == null || !md.isFromTemplate()) && attrb != null) {
				
				if ( m_upgradeEnv.isDEBUG()) {
					System.out.println("TypesConfigUpgrade76.migrateToJSSE original ciphers " + attrb);
				}				
				
				String new_ciphers = "";
				// Each comma-separated name is mapped through CipherSuiteUtil, and names without a
				// mapping are kept as they are. Commas go only between names, so "A,B" with A
				// mapping to "A2" and B unmapped becomes "A2,B".
				StringTokenizer ciphers = new StringTokenizer(attrb, ",", false);
				while ( ciphers.hasMoreTokens()) {
					String cipher = ciphers.nextToken();
					String newcipher = CipherSuiteUtil.getJSSECipherSuiteFromRSA(cipher);
					if (newcipher == null) {
						new_ciphers += cipher;
					} else {
						new_ciphers += newcipher;
					}
					
					if ( ciphers.hasMoreTokens() ) {
						new_ciphers += ",";
					}
				}

				if (m_upgradeEnv.isDEBUG()) {
					System.out.println("TypesConfigUpgrade76.migrateToJSSE new ciphers " + new_ciphers);
				}				
	           sslParms.setStringAttribute("SSL_CIPHER_SUITES", new_ciphers);
	        }              
		}
		
	}

	/**
	 * Writes each metric as a nested attribute set of as, storing only the first value of each
	 * threshold list as a string; for example, highThresholds [90, 95] becomes HIGH_THRESHOLDS
	 * "90". Keys other than the two threshold kinds are ignored, and a metric with no thresholds
	 * yields an empty set.
	 */
	private void transferMetrics(HashMap metrics, IAttributeSet as) throws ReadOnlyException, AttributeSetTypeException, ConfigException {
        Iterator metricsIter = metrics.keySet().iterator();
        while (metricsIter.hasNext()) {
            String metricName = (String)metricsIter.next();
            // this is the name of the metric key
            IAttributeSet metric = as.createAttributeSet(metricName);

            HashMap thresholds = (HashMap) metrics.get(metricName);
            Iterator thresholdsIter = thresholds.keySet().iterator();
            while (thresholdsIter.hasNext()) {
                String thresholdMethod = (String)thresholdsIter.next();
                ArrayList vals = (ArrayList)thresholds.get(thresholdMethod);
                if (thresholdMethod.equals("highThresholds")) {
                    String value = ((Long)vals.get(0)).toString();
                    metric.setStringAttribute("HIGH_THRESHOLDS", value);
                } else if (thresholdMethod.equals("lowThresholds")) {
                    String value = ((Long)vals.get(0)).toString();
                    metric.setStringAttribute("LOW_THRESHOLDS", value);
                }
            }
        }
		
	}

	public String upgradeMQ_CLUSTER(IDirElement element, UpgradeEnv env) throws Exception {		
		return null;
	}

	public String upgradeXQ_CONTAINER(IDirElement element, UpgradeEnv env) throws Exception {		
		return null;
	}
}
