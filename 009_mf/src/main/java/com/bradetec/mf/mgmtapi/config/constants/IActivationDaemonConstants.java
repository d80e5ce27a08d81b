/*
 * Names the attributes of the activation daemon configuration element, along with its type name,
 * versions and fixed daemon class. It also gives the allowed start and stop actions and the daily
 * to yearly recurrence types. Defaults are set for occurrence and retries.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IActivationDaemonConstants
{

	//--- attributes ---	
    String DS_TYPE = "MF_ACTIVATION_DAEMON";
    String DS_C_VERSION = "102";
    String DS_P_VERSION = "7.5";

	
    String ARCHIVE_NAME_ATTR = "ARCHIVE_NAME";
    String CLASSNAME_ATTR = "CLASSNAME";
    String CLASSNAME_FIXED = "com.bradetec.mf.framework.daemon.ActivationDaemon";
    String CLASSPATH_ATTR = "CLASSPATH";
    String CONTAINERS_ATTR = "CONTAINERS";
    String CONTAINER_ATTR = "container";
    String SCHEDULES_ATTR = "SCHEDULES";
    String SCHEDULE_ATTR = "schedule";
    String OCCURS_VALUE_ATTR = "OCCURS_VALUE";
    /**
     * The default occurrence value is a clock-time string, used together with the daily default
     * type below.
     */
    String OCCURS_VALUE_DEFAULT = "12:30";
    String ACTION_TYPE_ATTR = "ACTION_TYPE";
    String ACTION_TYPE_stop = "stop";
    String ACTION_TYPE_start = "start";
    String OCCURS_TYPE_ATTR = "OCCURS_TYPE";
    String OCCURS_TYPE_DEFAULT = "daily";
    String OCCURS_TYPE_daily = "daily";
    String OCCURS_TYPE_weekly = "weekly";
    String OCCURS_TYPE_monthly = "monthly";
    String OCCURS_TYPE_yearly = "yearly";
    String RETRY_INTERVAL_SECONDS_ATTR = "RETRY_INTERVAL_SECONDS";
    /**
     * Both retry defaults are zero: the interval in seconds here and the retry count below.
     */
    long RETRY_INTERVAL_SECONDS_DEFAULT = 0;
    String CONTAINER_REF_ATTR = "CONTAINER_REF";
    String RETRY_TIMES_ATTR = "RETRY_TIMES";
    int RETRY_TIMES_DEFAULT = 0;

}
