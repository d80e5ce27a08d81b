/*
 * Binds the generated collections-monitor bean and its nested element types to their
 * ICollectionsMonitorBean interfaces, adding no behaviour of its own. Each nested class only
 * forwards its constructor to its generated abstract base.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractCollectionsMonitorBean;

public class CollectionsMonitorBean extends AbstractCollectionsMonitorBean 
    implements ICollectionsMonitorBean
{
    public CollectionsMonitorBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }
    
    
	/**
	 * These concrete types give the interface types declared in ICollectionsMonitorBean
	 * implementing classes. Being static, they can be created without an outer bean instance.
	 */
	public static class MetricsCollectionType extends AbstractCollectionsMonitorBean.AbstractMetricsCollectionType
		implements ICollectionsMonitorBean.IMetricsCollectionType
	{	    		
		/**
		 * The parent object, property name and empty-element flag pass unchanged to the generated
		 * base, and each nested type below follows the same pattern.
		 */
		public MetricsCollectionType(IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}
    
	public static class CollectionList extends AbstractCollectionsMonitorBean.AbstractCollectionList
		implements ICollectionsMonitorBean.ICollectionList
	{	    	    
		public CollectionList(IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}    

	public static class JdbcStorageType extends AbstractCollectionsMonitorBean.AbstractJdbcStorageType
		implements ICollectionsMonitorBean.IJdbcStorageType
	{	    	    
		public JdbcStorageType(IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}    

	public static class FsStorageType extends AbstractCollectionsMonitorBean.AbstractFsStorageType
		implements ICollectionsMonitorBean.IFsStorageType
	{	    	    
		public FsStorageType(IMgmtBase parentMgmtObject, String propertyName, boolean createEmptyElementFlag)
			throws MgmtException
		{
			super(parentMgmtObject, propertyName, createEmptyElementFlag);
		}			
	}    
}
