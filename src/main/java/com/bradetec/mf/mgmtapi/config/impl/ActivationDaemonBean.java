/*
 * Concrete activation daemon bean that pairs the generated abstract base with the
 * IActivationDaemonBean interface. Its nested classes pass the parent, name and new-object flag
 * straight to their generated parents and add no behaviour of their own.
 */
package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;

public class ActivationDaemonBean
extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractActivationDaemonBean
implements IActivationDaemonBean
{
	public ActivationDaemonBean( MgmtBeanFactory _factory )
	{
		super( _factory );
	}






   /**
    * Typing this class by IContainersSet lets callers work with the set through the interface, not
    * the generated base.
    */
   public static class ContainersSet extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractActivationDaemonBean.AbstractContainersSet implements IActivationDaemonBean.IContainersSet
{
    public ContainersSet( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}

    /**
     * Concrete child entry type with no added logic.
     */
    public static class ChildType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractActivationDaemonBean.AbstractChildType implements IActivationDaemonBean.IChildType
{
    public ChildType( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}

    /**
     * Concrete schedule list with no added logic.
     */
    public static class ScheduleList extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractActivationDaemonBean.AbstractScheduleList implements IActivationDaemonBean.IScheduleList
{
    public ScheduleList( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}

    /**
     * Concrete schedule entry type; all behaviour comes from AbstractScheduleType.
     */
    public static class ScheduleType extends com.bradetec.mf.mgmtapi.config.gen.impl.AbstractActivationDaemonBean.AbstractScheduleType implements IActivationDaemonBean.IScheduleType
{
    public ScheduleType( IMgmtBase _parent, String _name, boolean _newObject ) throws MgmtException
    {
        super( _parent, _name, _newObject );
    }
}
}
