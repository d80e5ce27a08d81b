/*
 * Declares the typed management view of an activation daemon configuration: archive name, class
 * name, classpath, and a named set of containers. Each child in that set carries a named schedule
 * list, a referenced container bean and retry settings. Most attributes come as a getter, a setter
 * and a getXMetaData call returning their attribute metadata, and every call may throw
 * MgmtException. Nested entries are reached through the map interfaces: the containers set holds
 * child entries, and each child's schedule list holds schedule entries. The signatures return the
 * types declared in IActivationDaemonBean, not the IAbstract nested interfaces here.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;

/**
 * Bean definition for Activation Daemon
 */

public interface IAbstractActivationDaemonBean
    extends IMgmtBeanBase
{
    public String getArchiveName() throws MgmtException;

    public void setArchiveName(String archiveName) throws MgmtException;

    public IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;	
	
    /**
     * Class name has only a getter and its metadata, with no setter, so it cannot be changed
     * through this interface.
     */
    public String getClassname() throws MgmtException;

    public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;
    
    public String getClasspath() throws MgmtException;

    /**
     * Among the top-level attributes, only classpath has an overload taking a defaultValue.
     */
    public String getClasspath(String defaultValue) throws MgmtException;

    public void setClasspath(String classpath) throws MgmtException;

    public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;
    
    /**
     * Containers has no setter or create method on this bean; entries are added or removed through
     * the returned set's addContainer and deleteContainer.
     */
    public IActivationDaemonBean.IContainersSet getContainers() throws MgmtException;

    public IMgmtAttributeMetaData getContainersMetaData() throws MgmtException;
    
    	/**
    	 * Nested interfaces in an interface are implicitly public and static, so the static
    	 * modifier here changes nothing.
    	 */
    	static interface IAbstractScheduleType  extends IMgmtSubBeanBase 
        {
            
            public String getOccursValue() throws MgmtException;

            public void setOccursValue(String occursValue) throws MgmtException;

            public IMgmtAttributeMetaData getOccursValueMetaData() throws MgmtException;
            
            public String getActionType() throws MgmtException;

            public void setActionType(String actionType) throws MgmtException;

            public IMgmtAttributeMetaData getActionTypeMetaData() throws MgmtException;
            
            public String getOccursType() throws MgmtException;

            public void setOccursType(String occursType) throws MgmtException;

            public IMgmtAttributeMetaData getOccursTypeMetaData() throws MgmtException;
        }
        
    	static interface IAbstractScheduleList extends IMgmtMapBase {
    	    
    	    public IActivationDaemonBean.IScheduleType getSchedule(String scheduleName) throws MgmtException;

    	    /**
    	     * createSchedule takes no name; a name is given only when the result is passed to
    	     * addSchedule, so placing a new schedule under a key takes those two calls in that
    	     * order.
    	     */
    	    public IActivationDaemonBean.IScheduleType createSchedule() throws MgmtException;

    	    public void addSchedule(String scheduleName, IActivationDaemonBean.IScheduleType schedule) throws MgmtException;
    	    
    	    public void deleteSchedule(String scheduleName) throws MgmtException;

    	    public IMgmtAttributeMetaData getScheduleMetaData() throws MgmtException;
    	}
    	
    	static interface IAbstractChildType  extends IMgmtSubBeanBase 
        {
            
            public IActivationDaemonBean.IScheduleList getSchedules() throws MgmtException;
            
            public void setSchedules(IActivationDaemonBean.IScheduleList schedules) throws MgmtException;

            public IActivationDaemonBean.IScheduleList createSchedules() throws MgmtException;		
            
            public IMgmtAttributeMetaData getSchedulesMetaData() throws MgmtException;
            
            /**
             * The retry interval is a long, while the retry count below is an int.
             */
            public long getRetryIntervalSeconds() throws MgmtException;

            public void setRetryIntervalSeconds(long retryIntervalSeconds) throws MgmtException;

            public IMgmtAttributeMetaData getRetryIntervalSecondsMetaData() throws MgmtException;
            
            /**
             * The container reference is typed only as IMgmtBeanBase, so the signature does not
             * restrict which bean kind is stored.
             */
            public IMgmtBeanBase getContainerRef() throws MgmtException;

            public void setContainerRef(IMgmtBeanBase containerRef) throws MgmtException;

            public IMgmtAttributeMetaData getContainerRefMetaData() throws MgmtException;
            
            public int getRetryTimes() throws MgmtException;

            public void setRetryTimes(int retryTimes) throws MgmtException;

            public IMgmtAttributeMetaData getRetryTimesMetaData() throws MgmtException;
            
        }
        
    	static interface IAbstractContainersSet extends IMgmtMapBase {
    	    
    	    public IActivationDaemonBean.IChildType getContainer(String containerName) throws MgmtException;

    	    public IActivationDaemonBean.IChildType createContainer() throws MgmtException;

    	    public void addContainer(String containerName, IActivationDaemonBean.IChildType container) throws MgmtException;

    	    public void deleteContainer(String containerName) throws MgmtException;

    	    public IMgmtAttributeMetaData getContainerMetaData() throws MgmtException;
    	}
}
