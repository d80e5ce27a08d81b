/*
 * Component collection bean whose save checks notification monitors before writing. Every monitor
 * present must have at least one notification, or the save stops with an error. The nested types
 * bind the generated component, monitor, metric and notification wrappers to their interfaces
 * without adding behaviour.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractComponentCollectionBean;

import java.util.Collection;
import java.util.Iterator;

public class ComponentCollectionBean extends AbstractComponentCollectionBean implements IComponentCollectionBean
{

    public ComponentCollectionBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * Walks each monitor key; if a monitor has zero notifications it throws and super.saveBean is
     * never reached. For monitors A with 2 notifications and B with 0, the check fails at B.
     */
    protected void saveBean() throws Exception
    {
        boolean throwException = false;
        Collection monitorMaps = null;
        // throwException tells the validation error apart from other failures in this block, such
        // as errors reading the monitors.
        try {
            IMonitorsSet notificationMonitors = getNotificationMonitors();
            monitorMaps = notificationMonitors.getKeyNames();
            for (Iterator i = monitorMaps.iterator(); i.hasNext();)
            {
                IMonitorType monitor = notificationMonitors.getMonitor((String) i.next());
                // Keys that give no monitor are skipped.
                if(monitor != null){
                    if (monitor.getMonitorNotifications().getCount() == 0){
                        throwException = true;
                        throw new Exception("Monitor error: Notification list can't be empty. At least one notification required.");
                    }
                }
            }
        } catch (Exception e) {
            // Only the validation error is rethrown, as a new Exception with the same message; any
            // other exception here is dropped and the save goes ahead.
            if(throwException){
                throw new Exception(e.getMessage());
            }
        }

        // Reached when every monitor has notifications, or when reading them failed for another
        // reason.
        super.saveBean();
    }

    /**
     * Each nested type below only forwards parent, name and virtual flag to its generated base.
     */
    public static class Component extends AbstractComponent implements IComponent
    {

        public Component(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }


    public static class ComponentsSet extends AbstractComponentsSet implements IComponentsSet
    {

        public ComponentsSet(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }

    public static class MetricListType extends AbstractMetricListType implements IMetricListType
    {

        public MetricListType(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }

    public static class MonitorsSet extends AbstractMonitorsSet implements IMonitorsSet
    {

        public MonitorsSet(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }

    public static class MonitorType extends AbstractMonitorType implements IMonitorType
    {

        public MonitorType(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }

    public static class NotifList extends AbstractNotifList implements INotifList
    {

        public NotifList(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }

    public static class NotifListType extends AbstractNotifListType implements INotifListType
    {

        public NotifListType(IMgmtBase parent, String name, boolean isVirtual) throws MgmtException
        {
            super(parent, name, isVirtual);
        }
    }
}
