/*
 * Adds one check to saving a component collection bean: every monitor in its notification monitors
 * set must have at least one notification, or the save is refused before the base save runs. The
 * nested classes bind the generated element types to the IComponentCollectionBean interfaces and
 * only forward their constructors.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractComponentCollectionBean;

import java.util.List;

public class ComponentCollectionBean extends AbstractComponentCollectionBean 
    implements IComponentCollectionBean
{
    public ComponentCollectionBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);        
    }
    
    protected void saveBean() throws Exception
    {
        // This flag marks that an exception came from the empty-list check, so the catch below can
        // tell it apart from other failures while the monitors are walked.
        boolean notificationListEmptyException = false;

        try
        {
            IMonitorsSet monitorSets = getNotificationMonitors();
		    // The key names are cast to a list of strings without a check, and each key is then
		    // looked up again to get its monitor.
		    List<String> names = (List<String>) monitorSets.getKeyNames();
		    for (String sName : names)
		    {
                IMonitorType mt = monitorSets.getMonitor(sName);
                // A key that has no monitor is skipped.
                if (mt != null)
                {
                    INotifList nl = mt.getMonitorNotifications();
                    // The loop stops at the first monitor whose notification list has a count of
                    // zero.
                    if (nl.getCount() == 0)
                    {
                        notificationListEmptyException = true;
                        throw new Exception("Monitor error: Notification list can't be empty. At least one notification required.");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Only the empty-list exception is rethrown, as a new Exception with the same message.
            // Any other exception from this loop is caught and not rethrown, so the base save
            // still runs.
            if (notificationListEmptyException)
            {
                throw new Exception(e.getMessage());
            }
        }
        
        // Reached whenever no empty notification list was found.
        super.saveBean();
    }
    
	/**
	 * Each nested type below passes the parent, property name and empty-element flag straight to
	 * its generated base.
	 */
	public static class NotifListType extends AbstractComponentCollectionBean.AbstractNotifListType
		implements IComponentCollectionBean.INotifListType
	{	    		
		public NotifListType(IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}
    
	public static class ComponentsSet extends AbstractComponentCollectionBean.AbstractComponentsSet
		implements IComponentCollectionBean.IComponentsSet
	{	    	    
		public ComponentsSet(IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}    

	public static class MonitorsSet extends AbstractComponentCollectionBean.AbstractMonitorsSet
		implements IComponentCollectionBean.IMonitorsSet
	{	    	    
		public MonitorsSet(IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}    

	public static class MetricListType extends AbstractComponentCollectionBean.AbstractMetricListType
		implements IComponentCollectionBean.IMetricListType
	{	    	    
		public MetricListType(IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}    
    
	public static class Component extends AbstractComponentCollectionBean.AbstractComponent
		implements IComponentCollectionBean.IComponent
	{	    	    
		public Component( IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag )
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}
    
	public static class MonitorType extends AbstractComponentCollectionBean.AbstractMonitorType
		implements IComponentCollectionBean.IMonitorType
	{	    	    
		public MonitorType( IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag )
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
    }
    
	public static class NotifList extends AbstractComponentCollectionBean.AbstractNotifList
		implements IComponentCollectionBean.INotifList
	{	    	    
		public NotifList( IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag )
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
    }
}
