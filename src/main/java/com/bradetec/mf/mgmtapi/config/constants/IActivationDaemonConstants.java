/*
 * Declares the attribute key strings of an activation daemon configuration element, with defaults
 * for some of them and named values for the action and occurrence types. Interface fields are
 * implicitly public, static and final, and as compile-time constants they are copied into each
 * class that reads them, so a changed value needs those classes recompiled.
 */
package com.bradetec.mf.mgmtapi.config.constants;

public interface IActivationDaemonConstants extends IVersion
{
    public static final String DS_TYPE="MF_ACTIVATION_DAEMON";
    
    public static final String ARCHIVE_NAME_ATTR="ARCHIVE_NAME";
    public static final String CLASSNAME_ATTR="CLASSNAME";
    public static final String CLASSNAME_FIXED
       = "com.bradetec.mf.framework.daemon.ActivationDaemon";
    public static final String CLASSPATH_ATTR="CLASSPATH";
    /**
     * Upper-case plural key paired with the lower-case singular key on the next line; SCHEDULES
     * and schedule pair up the same way.
     */
    public static final String CONTAINERS_ATTR = "CONTAINERS";
    public static final String CONTAINER_ATTR = "container";
    public static final String SCHEDULES_ATTR = "SCHEDULES";
    public static final String SCHEDULE_ATTR = "schedule";

    public static final String OCCURS_VALUE_ATTR = "OCCURS_VALUE";
    public static final String OCCURS_VALUE_DEFAULT = "12:30";

    public static final String ACTION_TYPE_ATTR = "ACTION_TYPE";
    public static final String ACTION_TYPE_stop = "stop";
    public static final String ACTION_TYPE_start = "start";

    public static final String OCCURS_TYPE_ATTR = "OCCURS_TYPE";
    /**
     * The default holds the same string as OCCURS_TYPE_daily, so it is one of the four named
     * occurrence types below.
     */
    public static final String OCCURS_TYPE_DEFAULT = "daily";
    public static final String OCCURS_TYPE_daily = "daily";
    public static final String OCCURS_TYPE_weekly = "weekly";
    public static final String OCCURS_TYPE_monthly = "monthly";
    public static final String OCCURS_TYPE_yearly = "yearly";

    public static final String RETRY_INTERVAL_SECONDS_ATTR = "RETRY_INTERVAL_SECONDS";
    public static final long RETRY_INTERVAL_SECONDS_DEFAULT = 0;

    public static final String CONTAINER_REF_ATTR = "CONTAINER_REF";

    public static final String RETRY_TIMES_ATTR = "RETRY_TIMES";
    public static final int RETRY_TIMES_DEFAULT = 0;

    
} // end of class IActivationDaemonConstants
