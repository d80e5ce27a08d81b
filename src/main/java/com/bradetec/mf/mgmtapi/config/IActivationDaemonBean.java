package com.bradetec.mf.mgmtapi.config;

/**
 * Management Fabric Configuration Interface: Activation Daemon Component
 */
public interface IActivationDaemonBean
	extends com.bradetec.mf.mgmtapi.config.gen.IAbstractActivationDaemonBean
{
    /**
     * Interface representing the <i>ScheduleType</i> element type
     */
	public static interface IScheduleType 	
		extends com.bradetec.mf.mgmtapi.config.gen.IAbstractActivationDaemonBean.IAbstractScheduleType
    {
    }

    /**
     * Interface representing the <i>ScheduleList</i> element type
     */
	public static interface IScheduleList 	
		extends com.bradetec.mf.mgmtapi.config.gen.IAbstractActivationDaemonBean.IAbstractScheduleList
    {
    }

//-----------------------------------------------------------------------------

    /**
     * Interface representing the <i>ChildType</i> element type
     */
	public static interface IChildType 	
		extends com.bradetec.mf.mgmtapi.config.gen.IAbstractActivationDaemonBean.IAbstractChildType
    {
    }

    /**
     * Interface representing the <i>ContainersSet</i> element type
     */
	public static interface IContainersSet	
		extends com.bradetec.mf.mgmtapi.config.gen.IAbstractActivationDaemonBean.IAbstractContainersSet
    {
    }

}
