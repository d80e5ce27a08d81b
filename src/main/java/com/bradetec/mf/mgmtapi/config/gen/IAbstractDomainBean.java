/*
 * Declares the management contract for a domain-wide bean. It covers audit switches, log file
 * rollover and size thresholds, centralized logging and audit settings, a default management audit
 * configuration and a link to an authentication domain bean. Every attribute has a getter, a
 * setter and a metadata accessor. Only the centralized log file and the authentication domain also
 * have a getter overload taking a defaultValue parameter, and every method declares MgmtException.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

public interface IAbstractDomainBean extends IMgmtBeanBase {
    public boolean getAuditConfigureEvents() throws MgmtException;
    public void setAuditConfigureEvents(boolean auditConfigureEvents) throws MgmtException;
    public IMgmtAttributeMetaData getAuditConfigureEventsMetaData() throws MgmtException;
    /**
     * Size thresholds are longs, so they can hold values above the int limit of 2147483647, while
     * the rollover time interval is an int.
     */
    public long getLogFileRolloverSizeThreshold() throws MgmtException;
    public void setLogFileRolloverSizeThreshold(long logFileRolloverSizeThreshold) throws MgmtException;
    public IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData() throws MgmtException;
    public int getLogFileRolloverTimeInterval() throws MgmtException;
    public void setLogFileRolloverTimeInterval(int logFileRolloverTimeInterval) throws MgmtException;
    public IMgmtAttributeMetaData getLogFileRolloverTimeIntervalMetaData() throws MgmtException;
    public boolean getForceCentralizedLogging() throws MgmtException;
    public void setForceCentralizedLogging(boolean forceCentralizedLogging) throws MgmtException;
    public IMgmtAttributeMetaData getForceCentralizedLoggingMetaData() throws MgmtException;
    public boolean getEnableCentralizedAudit() throws MgmtException;
    public void setEnableCentralizedAudit(boolean enableCentralizedAudit) throws MgmtException;
    public IMgmtAttributeMetaData getEnableCentralizedAuditMetaData() throws MgmtException;
    public java.lang.String getCentralizedLogFile() throws MgmtException;
    public java.lang.String getCentralizedLogFile(java.lang.String defaultValue) throws MgmtException;
    public void setCentralizedLogFile(java.lang.String centralizedLogFile) throws MgmtException;
    public IMgmtAttributeMetaData getCentralizedLogFileMetaData() throws MgmtException;
    public java.lang.String getDefaultManagementAuditConfig() throws MgmtException;
    public void setDefaultManagementAuditConfig(java.lang.String defaultManagementAuditConfig) throws MgmtException;
    public IMgmtAttributeMetaData getDefaultManagementAuditConfigMetaData() throws MgmtException;
    /**
     * The authentication domain is typed as the generic IMgmtBeanBase, so any management bean
     * satisfies the signature.
     */
    public IMgmtBeanBase getAuthenticationDomain() throws MgmtException;
    public IMgmtBeanBase getAuthenticationDomain(IMgmtBeanBase defaultValue) throws MgmtException;
    public void setAuthenticationDomain(IMgmtBeanBase authenticationDomain) throws MgmtException;
    public IMgmtAttributeMetaData getAuthenticationDomainMetaData() throws MgmtException;
    public boolean getAuditManageEvents() throws MgmtException;
    public void setAuditManageEvents(boolean auditManageEvents) throws MgmtException;
    public IMgmtAttributeMetaData getAuditManageEventsMetaData() throws MgmtException;
    /**
     * LogFileSizeThreshold is a separate long attribute from LogFileRolloverSizeThreshold; the
     * interface does not relate the two.
     */
    public long getLogFileSizeThreshold() throws MgmtException;
    public void setLogFileSizeThreshold(long logFileSizeThreshold) throws MgmtException;
    public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData() throws MgmtException;
}
