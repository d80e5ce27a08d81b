package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.metrics.IMetricIdentity;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * A component hosted by a container: its life cycle, its management interface (attributes,
 * operations and notifications of its MBean), metrics, tracing and the configuration changes the
 * container passes on to it. AbstractComponent is the usual base.
 */
public interface IComponent
{
    /**
     * The context passed here gives the component its container services for configuration,
     * logging, notifications and scheduled tasks.
     */
    public void init(IComponentContext context);

    public void start();

    public void stop();

    public void destroy();

    /**
     * The state is a Short code, and getStateString gives its readable form.
     */
    public Short getState();

    public String getStateString();

    public Long getUptime();

    public void enableMetrics(IMetricIdentity[] metricIDs);

    public void disableMetrics(IMetricIdentity[] metricIDs);

    public String[] getInstanceMetricNames(IMetricIdentity metricID);

    public IManagementInfo[] getManagementInfo();

    public MBeanAttributeInfo[] getAttributeInfos();

    public MBeanOperationInfo[] getOperationInfos();

    public MBeanNotificationInfo[] getNotificationInfos();

    public Integer getTraceMask();

    public void setTraceMask(Integer traceMask);

    public String getTraceMaskValues();

    /**
     * These callbacks deliver directory service element changes, file system naming changes, and
     * changes to files registered through registerFileChangeInterest.
     */
    public void handleElementChange(IElementChange elementChange);

    public void handleFSNamingNotification(INamingNotification namingNotification);

    public void handleFileChange(IFSElementChange fsChange);
}
