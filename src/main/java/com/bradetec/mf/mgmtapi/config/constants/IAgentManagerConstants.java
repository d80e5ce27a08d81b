/*
 * Declares the attribute key strings of an agent manager configuration element, with defaults for
 * its numeric and boolean settings: the poll thread range and the refresh, collection and fault
 * detection intervals.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IAgentManagerConstants extends IVersion
{
    public static final String DS_TYPE="MF_AGENT_MANAGER";
    
    public static final String MIN_POLL_THREADS_ATTR="MIN_POLL_THREADS";
    /**
     * Lower bound of the default poll thread range; with MAX_POLL_THREADS_DEFAULT at 50, the
     * default range runs from 0 to 50 threads.
     */
    public static final int MIN_POLL_THREADS_DEFAULT=0;

    public static final String ARCHIVE_NAME_ATTR="ARCHIVE_NAME";
    public static final String CLASSNAME_ATTR="CLASSNAME";
    public static final String CLASSNAME_FIXED
        = "com.bradetec.mf.framework.manager.AgentManager";

    public static final String METRICS_ATTR="METRICS";
    public static final String REFRESH_INTERVAL_ATTR="REFRESH_INTERVAL";
    public static final int REFRESH_INTERVAL_DEFAULT = 20;
    public static final String REPEAT_ALERT_NOTIFICATIONS_ATTR="REPEAT_ALERT_NOTIFICATIONS";
    public static final boolean REPEAT_ALERT_NOTIFICATIONS_DEFAULT = false;
    public static final String COLLECTION_INTERVAL_ATTR="COLLECTION_INTERVAL";
    public static final int COLLECTION_INTERVAL_DEFAULT = 10;
    public static final String CLASSPATH_ATTR="CLASSPATH";
    public static final String MAX_POLL_THREADS_ATTR="MAX_POLL_THREADS";
    public static final int MAX_POLL_THREADS_DEFAULT=50;

    public static final String CONFIG_ELEMENT_REFERENCES_ATTR="CONFIG_ELEMENT_REFERENCES";
    /**
     * Key for a reference to another configuration element; the backup agent manager constants
     * hold the matching PRIMARY_AM_CONFIG_ELEMENT_REF key, which points the other way.
     */
    public static final String BACKUP_AM_CONFIG_ELEMENT_REF_ATTR="BACKUP_AM_CONFIG_ELEMENT_REF";
    public static final String FAULT_DETECTION_INTERVAL_ATTR="FAULT_DETECTION_INTERVAL";
    public static final int FAULT_DETECTION_INTERVAL_DEFAULT=5;

} // end of class IAgentManagerConstants
