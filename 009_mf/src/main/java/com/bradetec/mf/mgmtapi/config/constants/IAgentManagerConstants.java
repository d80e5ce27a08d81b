/*
 * Names the attributes of the agent manager configuration element, with its type name, versions
 * and fixed manager class. It also sets numeric defaults for polling threads, refresh, collection
 * and fault detection intervals.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IAgentManagerConstants
{
        
    //--- attributes ---
    String DS_TYPE = "MF_AGENT_MANAGER";
    String DS_C_VERSION = "102";
    String DS_P_VERSION = "7.5";

    String MIN_POLL_THREADS_ATTR = "MIN_POLL_THREADS";
    /**
     * Poll threads default to a minimum of 0 and a maximum of 50.
     */
    int MIN_POLL_THREADS_DEFAULT = 0;
    
	String ARCHIVE_NAME_ATTR = "ARCHIVE_NAME";
    String CLASSNAME_ATTR = "CLASSNAME";
    String CLASSNAME_FIXED = "com.bradetec.mf.framework.manager.AgentManager";
    String METRICS_ATTR = "METRICS";
    String REFRESH_INTERVAL_ATTR = "REFRESH_INTERVAL";
    int REFRESH_INTERVAL_DEFAULT = 20;
    String COLLECTION_INTERVAL_ATTR = "COLLECTION_INTERVAL";
    int COLLECTION_INTERVAL_DEFAULT = 10;
    String CLASSPATH_ATTR = "CLASSPATH";
    String MAX_POLL_THREADS_ATTR = "MAX_POLL_THREADS";
    int MAX_POLL_THREADS_DEFAULT = 50;
    String CONFIG_ELEMENT_REFERENCES_ATTR = "CONFIG_ELEMENT_REFERENCES";
    /**
     * The backup reference here pairs with the primary reference attribute of the backup agent
     * manager element.
     */
    String BACKUP_AM_CONFIG_ELEMENT_REF_ATTR = "BACKUP_AM_CONFIG_ELEMENT_REF";
	String FAULT_DETECTION_INTERVAL_ATTR = "FAULT_DETECTION_INTERVAL";
	int FAULT_DETECTION_INTERVAL_DEFAULT = 5;

}
