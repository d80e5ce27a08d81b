/*
 * Sorts operation names used against MBeans into fixed categories by exact, case-sensitive lookup
 * in static name lists. The categories are server information calls, server create and unregister
 * actions, lifecycle, metrics and alerts, attribute setting, notification subscription, and a set
 * of checked directory operations. Static initializers fill the lists when the class loads, so
 * every predicate sees them complete. A separate check uses an MBean's own metadata to decide
 * whether a named operation is declared as an action.
 */
package com.bradetec.mf.framework.security;

import java.util.ArrayList;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

public class CheckedAPI {

    /**
     * Each list is raw-typed but holds only the String names added in its static block; contains
     * uses String.equals, so "GetAttribute" does not match "getAttribute".
     */
    private static final ArrayList MBEANSERVER_INFO_NAMES = new ArrayList<String>();
    static {
        MBEANSERVER_INFO_NAMES.add("getAttribute");
        MBEANSERVER_INFO_NAMES.add("getAttributes");
        MBEANSERVER_INFO_NAMES.add("getMBeanInfo");
    }

    private static final ArrayList MBEANSERVER_ACTION_NAMES = new ArrayList<String>();
    static {
        MBEANSERVER_ACTION_NAMES.add("createMBean");
        MBEANSERVER_ACTION_NAMES.add("unregisterMBean");
    }

    private static final ArrayList LIFE_CYCLE_OPERATION_NAMES = new ArrayList<String>();
    static {
        LIFE_CYCLE_OPERATION_NAMES.add("shutdown");
        LIFE_CYCLE_OPERATION_NAMES.add("restart");
        LIFE_CYCLE_OPERATION_NAMES.add("stop");
        LIFE_CYCLE_OPERATION_NAMES.add("start");
        LIFE_CYCLE_OPERATION_NAMES.add("reload");
        LIFE_CYCLE_OPERATION_NAMES.add("invokeLifecycleMethod");
        LIFE_CYCLE_OPERATION_NAMES.add("stopServices");
        LIFE_CYCLE_OPERATION_NAMES.add("startServices");
        LIFE_CYCLE_OPERATION_NAMES.add("abortServices");
        LIFE_CYCLE_OPERATION_NAMES.add("reloadServices");
        LIFE_CYCLE_OPERATION_NAMES.add("stopProcesses");
        LIFE_CYCLE_OPERATION_NAMES.add("startProcesses");
        LIFE_CYCLE_OPERATION_NAMES.add("abortProcesses");
        LIFE_CYCLE_OPERATION_NAMES.add("reloadProcesses");
        LIFE_CYCLE_OPERATION_NAMES.add("abortContainer");
    }

    private static final ArrayList ENABLE_DISABLE_METRICS_OPERATION_NAMES = new ArrayList<String>();
    static {
        ENABLE_DISABLE_METRICS_OPERATION_NAMES.add("enableMetrics");
        ENABLE_DISABLE_METRICS_OPERATION_NAMES.add("disableMetrics");
        ENABLE_DISABLE_METRICS_OPERATION_NAMES.add("resetMetrics");
        ENABLE_DISABLE_METRICS_OPERATION_NAMES.add("enableAlerts");
        ENABLE_DISABLE_METRICS_OPERATION_NAMES.add("disableAlerts");
    }
    
    private static final ArrayList SET_ATTRIBUTES_OPERATION_NAMES = new ArrayList<String>();
    static {
        SET_ATTRIBUTES_OPERATION_NAMES.add("setAttributes");
        SET_ATTRIBUTES_OPERATION_NAMES.add("setAttribute");
    }
    
    private static final ArrayList NOTIFICATION_SUBSCRIPTION_OPERATION_NAMES = new ArrayList<String>();
    static {
        NOTIFICATION_SUBSCRIPTION_OPERATION_NAMES.add("addNotificationListener");
        NOTIFICATION_SUBSCRIPTION_OPERATION_NAMES.add("removeNotificationListener");
    }
    
    private static final ArrayList CHECKED_DS_OPERATION_NAMES = new ArrayList<String>();
    static {
        CHECKED_DS_OPERATION_NAMES.add("clearError");
        CHECKED_DS_OPERATION_NAMES.add("getDomain");
        CHECKED_DS_OPERATION_NAMES.add("exportDirectoryToXML");
        CHECKED_DS_OPERATION_NAMES.add("dumpContentsToXML");
        CHECKED_DS_OPERATION_NAMES.add("importFromXML");
        CHECKED_DS_OPERATION_NAMES.add("reloadExternalAuthenticationDomain");
        CHECKED_DS_OPERATION_NAMES.add("startBackup");
        CHECKED_DS_OPERATION_NAMES.add("getBackupStatus");
        CHECKED_DS_OPERATION_NAMES.add("leaseLock");
        CHECKED_DS_OPERATION_NAMES.add("releaseLock");
        CHECKED_DS_OPERATION_NAMES.add("hasManagementPermissions");
    }


    /**
     * The predicates are package-private and independent, so one name can be tested against each
     * list. A name found in none of them makes every predicate return false, and a null name also
     * returns false because no list holds null.
     */
    static boolean isMBeanServerInfo(String operationName) {
        return MBEANSERVER_INFO_NAMES.contains(operationName);
    }

    static boolean isMBeanServerAPI(String operationName) {
        return MBEANSERVER_ACTION_NAMES.contains(operationName);
    }

    static boolean isLifeCycleAPI(String operationName) {
        return LIFE_CYCLE_OPERATION_NAMES.contains(operationName);
    }

    static boolean isEnableDisableMetricsAPI(String operationName) {
        return ENABLE_DISABLE_METRICS_OPERATION_NAMES.contains(operationName);
    }

    static boolean isSetAttributesAPI(String operationName) {
        return SET_ATTRIBUTES_OPERATION_NAMES.contains(operationName);
    }

    static boolean isNotificationSubscriptionAPI(String operationName) {
        return NOTIFICATION_SUBSCRIPTION_OPERATION_NAMES.contains(operationName);
    }
    
    static boolean isCheckedDSAPI(String operationName) {
        return CHECKED_DS_OPERATION_NAMES.contains(operationName);
    }

    /**
     * Scans the MBean's declared operations for the name. With overloads, any one declared as
     * ACTION or ACTION_INFO is enough. Operations declared INFO or UNKNOWN, such as a getStatus
     * with impact INFO, give false, as does a name that is not declared at all.
     */
    static boolean isMBeanActionAPI(MBeanInfo mBeanInfo, String operationName) {
        MBeanOperationInfo[] operationInfos = mBeanInfo.getOperations();
        for (int i = 0; i < operationInfos.length; i++) {
            if (operationInfos[i].getName().equals(operationName)) {
                // ACTION_INFO counts because such an operation changes state as well as returning
                // information.
                if (operationInfos[i].getImpact() == MBeanOperationInfo.ACTION || operationInfos[i].getImpact() == MBeanOperationInfo.ACTION_INFO) {
                    return true;
                }
            }
        }
        // Reached when no declared operation with this name is an action, including when
        // getOperations returns an empty array.
        return false;
    }

}
