/*
 * Provides the concrete binding for the generated component collection bean. The outer class and
 * its seven nested types each extend a generated abstract base, implement the matching interface
 * and add no behaviour of their own. Each constructor only passes its arguments to the base, so
 * all state and logic live in the generated classes. The nested types cover components, monitors,
 * metric lists and notification lists.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractComponentCollectionBean;

/**
 * Bean used to abstract the details of Component Collection.
 */
public class ComponentCollectionBean extends AbstractComponentCollectionBean implements IComponentCollectionBean
{

	/**
	 * The factory is passed straight to the generated base; nothing else is set up here.
	 */
	public ComponentCollectionBean(MgmtBeanFactory fact)
	{
		super(fact);

	}


    /**
     * Like every nested type here, it is built from a parent, a name and a createProperties flag,
     * all forwarded unchanged.
     */
    public static class NotifListType extends AbstractComponentCollectionBean.AbstractNotifListType implements IComponentCollectionBean.INotifListType
    {
        public NotifListType(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }

    public static class ComponentsSet extends AbstractComponentCollectionBean.AbstractComponentsSet implements IComponentCollectionBean.IComponentsSet
    {
        public ComponentsSet(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }

    public static class MonitorsSet extends AbstractComponentCollectionBean.AbstractMonitorsSet implements IComponentCollectionBean.IMonitorsSet
    {
        public MonitorsSet(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }

    public static class MetricListType extends AbstractComponentCollectionBean.AbstractMetricListType implements IComponentCollectionBean.IMetricListType
    {
        public MetricListType(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }
    
    /**
     * Adds no behaviour beyond its generated base; the constructor only forwards parent, name and
     * createProperties.
     */
    public static class Component extends AbstractComponentCollectionBean.AbstractComponent implements IComponentCollectionBean.IComponent
    {
        public Component(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }

    public static class MonitorType extends AbstractComponentCollectionBean.AbstractMonitorType implements IComponentCollectionBean.IMonitorType
    {
        public MonitorType(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }

    /**
     * As with the other nested types, only the constructor arguments are forwarded to the
     * generated base.
     */
    public static class NotifList extends AbstractComponentCollectionBean.AbstractNotifList implements IComponentCollectionBean.INotifList
    {
        public NotifList(IMgmtBase parent, String name, boolean createProperties)
                throws MgmtException
            {
                super(parent, name, createProperties);
            }
    }

}
